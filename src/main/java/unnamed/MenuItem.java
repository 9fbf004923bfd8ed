/*
 * One main-menu entry: a label, the action code GameView.selectMenuItem switches on, and a flag
 * draw checks before printing the label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public boolean visible;
	public String label;
	public int action;
	private final GameView owner;
	public MenuItem (GameView game, String label, int action) {
		this.owner=game;
		visible=true;
		this.label=label;
		this.action=action;
	}
	public final void draw(Graphics graphics, int x, int y, String append) {
		if (visible) {
			owner.font.drawText(label+append, x, y,
				17);
		}
	}
}
