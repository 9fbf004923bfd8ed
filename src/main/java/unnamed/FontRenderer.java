/*
 * Draws the game's text on one shared Graphics. load must run first, to read the glyph string and
 * pick the font, and setTarget must run before any drawing. wrapText turns text into lines of
 * glyph indices, and drawLines turns those back into characters and draws each one through
 * drawText.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font. Resource res/font holds the characters it shows as one UTF string; a glyph
 * byte is a character's index there. Glyphs are drawn with the device's small system font.
 */
public final class FontRenderer {
	private static Graphics target=null;
	public int lineHeight;
	private String glyphs="";
	private Font systemFont;
	public static void setTarget(Graphics graphics) {
		target=graphics;
	}
	public static DataInputStream openStream(InputStream stream) {
		return new DataInputStream(stream);
	}
	/**
	 * Throws when the font can't be read.
	 */
	public final void load(String name) throws IOException {
		DataInputStream in=openStream(getClass().getResourceAsStream("res/"+name));
		glyphs=in.readUTF();
		in.close();
		systemFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight=systemFont.getHeight();
	}
	/**
	 * Anchors as in Graphics, worked out here so that any of them can be given.
	 */
	public final void drawText(String text, int x, int y, int anchor) {
		// Offsets are applied here and the string is always drawn TOP|LEFT. For example, with
		// HCENTER a 40 px wide text at x 100 starts at 80.
		int width=systemFont.stringWidth(text);
		if ((anchor&Graphics.HCENTER)!=0) x-=width/2;
		if ((anchor&Graphics.RIGHT)!=0) x-=width;
		if ((anchor&Graphics.VCENTER)!=0) y-=lineHeight/2;
		if ((anchor&Graphics.BOTTOM)!=0) y-=lineHeight;
		if ((anchor&Graphics.BASELINE)!=0) y-=systemFont.getBaselinePosition();
		int color=target.getColor();
		target.setFont(systemFont);
		target.setColor(0xffffff);
		target.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
		target.setColor(color);
	}
	/**
	 * Breaks at '\n' and between words so that each line fits width px.
	 */
	public final byte[][] wrapText(String text, int width) {
		Vector wrapped=new Vector();
		int start=0;
		while (start<text.length()) {
			int end=text.indexOf('\n', start);
			if (end<0) end=text.length();
			String line=null;
			// The condition start<=end lets the last word of a paragraph be taken, and
			// start=space+1 then steps over the '\n' itself.
			while (start<=end) {
				int space=text.indexOf(' ', start);
				if (space<0||space>end) space=end;
				String word=text.substring(start, space);
				// A word that is wider than width on its own is not split; it gets a line of its
				// own.
				if (line!=null&&systemFont.stringWidth(line+" "+word)>width) {
					wrapped.addElement(line);
					line=null;
				}
				line=(line==null)?word:line+" "+word;
				start=space+1;
			}
			// An empty paragraph, as between two '\n', still adds an empty line. A final '\n' adds
			// none, because the outer loop stops at the end of the text.
			wrapped.addElement(line);
		}
		byte lines[][]=new byte[wrapped.size()][];
		for (int j=0; j<lines.length; j++) {
			String line=(String)wrapped.elementAt(j);
			lines[j]=new byte[line.length()];
			for (int n=0; n<line.length(); n++)
				lines[j][n]=(byte)glyphs.indexOf(line.charAt(n));
		}
		return lines;
	}
	/**
	 * Lines stand one lineHeight apart from y+offset; offset is 0 or negative when scrolled. The
	 * anchor aligns each line across; with clip set, nothing is drawn outside y to y+height.
	 */
	public final void drawLines(byte[][] lines, int x, int y, int height, int offset, int anchor, boolean clip) {
		int clipX=target.getClipX(), clipY=target.getClipY();
		int clipWidth=target.getClipWidth(), clipHeight=target.getClipHeight();
		if (clip) target.clipRect(clipX, y, clipWidth, height);
		for (int j=0; j<lines.length; j++) {
			String line="";
			for (int n=0; n<lines[j].length; n++)
				line+=glyphs.charAt(lines[j][n]&0xff);
			// The vertical anchor bits are dropped for TOP, so y always marks the top of the first
			// line. With offset -2*lineHeight, the third line sits at y.
			drawText(line, x, y+offset+j*lineHeight, (anchor&(Graphics.LEFT|Graphics.HCENTER|Graphics.RIGHT))|Graphics.TOP);
		}
		target.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
