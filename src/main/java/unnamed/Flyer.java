package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Flies up and down between homeX (upper) and homeY (lower), in px. While inactive it neither
 * moves nor hurts.
 */
public final class Flyer extends Actor {
	public int homeX, homeY;
	public boolean active=true;
	private int dir=-1;
	private Image image;
	public Flyer(int x, int y, GameView game) {
		super(x, y);
		image=loadImage("fly");
	}
	public final void update() {
		if (!active) return;
		y+=dir*2;
		if (y<=homeX) dir=1;
		if (y>=homeY) dir=-1;
		hitPlayer(10);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, image);
	}
}
