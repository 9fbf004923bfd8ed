/*
 * Follows the player's x at 2 px a frame, stops at minX and maxX, and hurts for 15 on touch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves toward the player, between minX and maxX (px).
 */
public final class Seeker extends Actor {
	public int minX, maxX;
	private Image image;
	public Seeker(int x, int y, GameView game) {
		super(x, y);
		image=loadImage("spider");
	}
	public final void update() {
		int target=game.player.x;
		if (target<x&&x>minX) x-=2;
		if (target>x&&x<maxX) x+=2;
		hitPlayer(15);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, image);
	}
}
