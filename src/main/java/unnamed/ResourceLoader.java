/*
 * Reads a pack in order. open must come first; readBlock then returns the blocks in file order,
 * and skip discards the next n, so block k is reached by skipping k blocks. Read failures become
 * RuntimeException, while close failures are only printed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a pack: a sequence of blocks, each an int length and then that many bytes. Paths are
 * relative to this class, so "res/x.pak" is unnamed/res/x.pak.
 */
public final class ResourceLoader {
	private DataInputStream pack=null;
	public final void open(String path, byte flag) {
		pack=new DataInputStream(getClass().getResourceAsStream(path));
	}
	public final byte[] readBlock() {
		try {
			byte block[]=new byte[pack.readInt()];
			pack.readFully(block);
			return block;
		} catch (IOException e) {
			throw new RuntimeException("readBlock "+e);
		}
	}
	public final void skip(int blocks) {
		for (int k=0; k<blocks; k++)
			readBlock();
	}
	public final void close() {
		try {
			pack.close();
		} catch (IOException e) {
			System.out.println("close "+e);
		}
	}
}
