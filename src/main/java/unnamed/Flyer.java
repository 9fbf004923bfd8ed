/*
 * Patrols vertically 2 px a frame and hurts for 10 on touch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Flies up and down between minY and maxY, in px. While inactive it neither
 * moves nor hurts.
 */
public final class Flyer extends Actor {
	public int minY, maxY;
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
		// Both bounds are checked after the step, so the direction flips on the frame y reaches or
		// passes a bound.
		if (y<=minY) dir=1;
		if (y>=maxY) dir=-1;
		hitPlayer(10);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, image);
	}
}
