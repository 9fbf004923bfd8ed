/*
 * Level geometry, updated once a frame. The moving kinds step by speed and carry a standing
 * player, and the crumbling kind runs a timed cycle. draw picks its image by kind from GameView
 * and places the top-left corner at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something to stand on, in tiles: its top is where feet stand. kind 0 a fixed ledge; 1 moves
 * across between columns a and b; 3 moves up and down between rows a and b; 2 crumbles under the
 * player and comes back; 6 a ceiling block.
 */
public final class Platform {
	public static GameView game;
	public int x, y, width=20, height=10, kind, cycle=0;
	public long readyTime=0;
	private int low, high, speed;
	public Platform(int cx, int cy, int a, int b, int speed, int kind) {
		x=cx*20;
		y=cy*20;
		// The limits are in px; for kind 1 they bound x, and for kind 3 they bound y.
		low=a*20;
		high=b*20;
		this.speed=speed;
		this.kind=kind;
	}
	public final void update() {
		Player player=game.player;
		if (kind==1||kind==3) {
			int position=(kind==1)?x:y;
			// Turns before a step would leave low..high. With high 160, speed 2 and x 160, the
			// step to 162 is refused and speed becomes -2.
			if (position+speed<low||position+speed>high) speed=-speed;
			// The player standing here rides along.
			if (player.ground==this) {
				if (kind==1) player.x+=speed;
				else player.y+=speed;
			}
			if (kind==1) x+=speed;
			else y+=speed;
		}
		if (kind==2) {
			// Falls away a second after the player steps on it, and is back three seconds later.
			if (cycle==0&&player.ground==this) {
				cycle=1;
				readyTime=game.now+1000;
			}
			// Setting cycle back to 0 lets the player's next step start the cycle again.
			if (cycle>0&&readyTime+3000<game.now)
				cycle=0;
		}
	}
	public final void draw(Graphics graphics) {
		if (kind==2&&cycle>0&&readyTime<game.now) return;
		Image image=game.groundImage;
		if (kind==1||kind==3) image=game.platformImages[1];
		if (kind==2) image=game.platformImages[2];
		if (kind==6) image=game.ceilingTile;
		graphics.drawImage(image, x-game.cameraX, y-game.cameraY, 0);
	}
}
