package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves toward the player, between homeX on the left and homeY on the right (px).
 */
public final class Seeker extends Actor {
	public int homeX, homeY;
	private Image image;
	public Seeker(int x, int y, GameView game) {
		super(x, y);
		image=loadImage("spider");
	}
	public final void update() {
		int target=game.player.x;
		if (target<x&&x>homeX) x-=2;
		if (target>x&&x<homeY) x+=2;
		hitPlayer(15);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, image);
	}
}
