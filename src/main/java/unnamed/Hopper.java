/*
 * Bounces straight up and back onto baseY under a gravity of 1 a frame, and hurts for 10 on touch.
 * Starting at speed -9, it rises 9+8+...+1 = 45 px over nine frames and is back on baseY about ten
 * frames later. Only then can the next jump start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Jumps up from where it stands once activeTime has passed, every two seconds.
 */
public final class Hopper extends Actor {
	private int baseY, speedY=0;
	private Image left, right;
	public Hopper(int x, int y, GameView game) {
		super(x, y);
		baseY=y;
		left=loadImage("kuka_move_left");
		right=loadImage("kuka_move_right");
	}
	public final void update() {
		if (y==baseY&&activeTime<game.now) {
			speedY=-9;
			activeTime=game.now+2000;
		}
		y+=speedY;
		speedY++;
		if (y>=baseY) {
			y=baseY;
			speedY=0;
		}
		hitPlayer(10);
	}
	public final void draw(Graphics graphics) {
		drawImage(graphics, (game.player.x<x)?left:right);
	}
}
