/*
 * Moves a shot 3 px a frame. Past levelWidth*20 it reappears at -27, and below -27 it reappears at
 * the right edge; with levelWidth 8, a shot at 162 jumps to -27. Touching the player's body costs
 * 20 energy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Flies across the level in dir and wraps around its width. It is dead after it hits the player.
 */
public final class Projectile {
	public boolean dead=false;
	private int x, y, dir;
	private GameView game;
	public Projectile(int x, int y, int dir, GameView game) {
		this.x=x;
		this.y=y;
		this.dir=dir;
		this.game=game;
	}
	public final void update() {
		x+=dir*3;
		if (x>game.levelWidth*20) x=-27;
		if (x<-27) x=game.levelWidth*20;
		if (game.player.touches(x, y, 3, 3)) {
			game.player.hurt(20);
			dead=true;
		}
	}
	public final void draw(Graphics graphics) {
		graphics.setColor(0xff4000);
		graphics.fillArc(x-3-game.cameraX, y-3-game.cameraY, 7, 7, 0, 360);
	}
}
