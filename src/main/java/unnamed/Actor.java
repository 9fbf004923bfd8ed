/*
 * Base of the player and the moving enemies, each updated and drawn once a frame. drawImage maps
 * level coordinates to the screen by subtracting the camera. hitPlayer tests a 16 by 16 box
 * standing on the feet against the player's body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Anything that moves in the level. x and y are its feet: the tile centre and bottom, in level px.
 */
public abstract class Actor {
	/**
	 * Shared by every actor and read by drawImage and hitPlayer, so it has to be set before the
	 * first update or draw.
	 */
	public static GameView game;
	public int x, y;
	public boolean dead=false;
	/**
	 * A time on game.now's clock that subclasses use: Hopper's next jump and the end of Player's
	 * hurt state.
	 */
	public long activeTime=0;
	Actor(int x, int y) {
		this.x=x;
		this.y=y;
	}
	public abstract void update();
	public abstract void draw(Graphics graphics);
	/**
	 * One of the sprite images named in GameView, from unnamed/res.
	 */
	static Image loadImage(String name) {
		try {
			return Image.createImage(Actor.class.getResourceAsStream("res/"+name+".png"));
		} catch (Exception e) {
			throw new RuntimeException("Actor image "+name+" "+e);
		}
	}
	final void drawImage(Graphics graphics, Image image) {
		graphics.drawImage(image, x-game.cameraX, y-game.cameraY, Graphics.HCENTER|Graphics.BOTTOM);
	}
	/**
	 * Hurts the player on touch. Creatures are about 16 px wide and tall.
	 */
	final void hitPlayer(int damage) {
		if (game.player.touches(x, y-8, 8, 8))
			game.player.hurt(damage);
	}
}
