/*
 * Holds the score table and unlock state as the single record 1 of the store "scores". load fills
 * the arrays when that record exists, and save rewrites it whole. Both print and swallow any
 * failure, so play goes on with the values in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best scores, best first, and the highest unlocked level in unlocks[2], kept in one
 * record of the RecordStore.
 */
public final class HighScores {
	public byte[][] names=new byte[5][0];
	public int[] scores=new int[5];
	public byte[] unlocks=new byte[3];
	public final void load() {
		try {
			RecordStore store=RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords()>0) {
				// The layout matches save: three unlock bytes, then five entries, each a length
				// byte, the name bytes and an int score.
				DataInputStream in=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				in.readFully(unlocks);
				for (int j=0; j<5; j++) {
					names[j]=new byte[in.readByte()];
					in.readFully(names[j]);
					scores[j]=in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("HighScores load "+e);
		}
	}
	public final void save() {
		try {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.write(unlocks);
			for (int j=0; j<5; j++) {
				out.writeByte(names[j].length);
				out.write(names[j]);
				out.writeInt(scores[j]);
			}
			byte record[]=bytes.toByteArray();
			RecordStore store=RecordStore.openRecordStore("scores", true);
			// The first save adds record 1, and later saves overwrite it.
			if (store.getNumRecords()==0)
				store.addRecord(record, 0, record.length);
			else store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("HighScores save "+e);
		}
	}
	/**
	 * A score equal to an entry goes above it, so a score that reaches the fifth always gets in.
	 */
	public final void add(int score, byte[] name) {
		int place=5;
		// Example: with the table 700,500,300,300,100 and score 300, place falls from 5 to 2. The
		// new entry goes to index 2, the older 300s shift down, and 100 drops out.
		while (place>0&&scores[place-1]<=score)
			place--;
		if (place==5) return;
		for (int j=4; j>place; j--) {
			scores[j]=scores[j-1];
			names[j]=names[j-1];
		}
		scores[place]=score;
		names[place]=name;
	}
}
