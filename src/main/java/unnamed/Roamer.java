/*
 * Paces its ledge 2 px a frame and probes for a platform 10 px ahead at its feet. When there is
 * none, it turns and stays put that frame. A touch costs 10 energy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Walks its platform and turns at its ends.
 */
public final class Roamer extends Actor {
	private int dir=1;
	private Image left, right;
	public Roamer(int x, int y, GameView game) {
		super(x, y);
		left=loadImage("creature_move_left");
		right=loadImage("creature_move_right");
	}
	public final void update() {
		if (game.platformAt(x+dir*10, y)==null) dir=-dir;
		else x+=dir*2;
		hitPlayer(10);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, (dir<0)?left:right);
	}
}
