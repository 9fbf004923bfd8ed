/*
 * Pickups and triggers, each tested once a frame against a 20 by 20 box at its tile centre. A
 * taken bonus adds score and hides until spawnTime, while a trigger dies and hands control to the
 * dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thing on a tile that the player takes. Type 0 with a letter is an invisible trigger that
 * opens dialog letter. Types 1 to 7 are bonuses worth type*10 that start the life bonus and come
 * back at spawnTime.
 */
public final class Creature {
	public int letter=0;
	public long spawnTime=0;
	public boolean dead=false;
	private int x, y, type;
	private GameView game;
	public Creature(int cx, int cy, int type, GameView game) {
		// Tile to pixel centre: cx 2 gives x 50.
		x=cx*20+10;
		y=cy*20+10;
		this.type=type;
		this.game=game;
	}
	public final void update() {
		if (spawnTime>game.now||!game.player.touches(x, y, 10, 10))
			return;
		if (type==0) {
			dead=true;
			game.enterDialog(letter);
		} else {
			// A type 3 bonus gives 30 points.
			game.score+=type*10;
			// seconds of the higher jump
			game.lifeTimer=10;
			spawnTime=game.now+15000;
		}
	}
	public final void draw(Graphics graphics) {
		if (type>0&&spawnTime<=game.now)
			graphics.drawImage(game.bonusImage, x-game.cameraX, y-game.cameraY, Graphics.HCENTER|Graphics.VCENTER);
	}
}
