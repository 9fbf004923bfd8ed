/*
 * Moves the hero each frame, sideways from moveDir and vertically from its own speed, and finds
 * ground through game.platformAt. It sets restartLevel and exitAvailable for the view to act on.
 * Platform.update reads ground to carry the player, and Actor.hitPlayer, Creature and Projectile
 * call touches and hurt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero. state is 1 standing, 4 in the air, 6 hurt until activeTime.
 */
public final class Player extends Actor {
	public int moveDir=0;
	public int state=4;
	public int energy=100;
	public int spawnMode=0;
	public Platform ground=null;
	private int dir, speedY=0;
	private Image moveLeft, moveRight, jump, fall;
	public Player(int x, int y, int dir, GameView game) {
		super(x, y);
		this.dir=dir;
		moveLeft=loadImage("luntik_move_left");
		moveRight=loadImage("luntik_move_right");
		jump=loadImage("luntik_jump");
		fall=loadImage("luntik_fall");
	}
	/**
	 * A jump: force is the upward speed.
	 */
	public final void applyForce(int force) {
		speedY=force;
	}
	/**
	 * Whether the box centred on cx, cy, half w wide and half h high, touches the player's body.
	 */
	public final boolean touches(int cx, int cy, int w, int h) {
		// The body is 12 px wide and 20 px tall, standing on the feet.
		return GameView.rectsOverlap(cx, cy, w, h, x, y-10, 6, 10);
	}
	/**
	 * Costs energy and flashes. Walking is blocked for half a second, and no hit counts while the
	 * flash lasts, so the player can walk away from what hurt it.
	 */
	public final void hurt(int damage) {
		if (game.flashTimer>0) return;
		energy-=damage;
		if (energy<=0) {
			energy=0;
			game.restartLevel=true;
		}
		game.flashTimer=16;
		state=6;
		activeTime=game.now+500;
	}
	public final void update() {
		if (moveDir!=0) dir=moveDir;
		x+=moveDir*4;
		// Walking moves 4 px a frame, and x is kept 10 px inside the level edges.
		if (x<10) x=10;
		if (x>game.levelWidth*20-10) x=game.levelWidth*20-10;
		// Gravity adds 1 a frame, up to a fall speed of 10.
		if (speedY<10) speedY++;
		ground=null;
		// Feet move down a pixel at a time, so a fast fall can't pass through a ledge.
		for (int k=0; k<=speedY&&ground==null; k++) {
			Platform platform=game.platformAt(x, y+k);
			if (platform!=null) {
				ground=platform;
				y=platform.y;
				speedY=0;
			}
		}
		// While speedY is negative the scan above runs no step, so a rising jump passes up through
		// ledges.
		if (ground==null) y+=speedY;
		if (state!=6||activeTime<game.now) state=(ground==null)?4:1;
		// The exit opens only while the player stands on a ledge in the top two rows, y 0 or 20.
		game.exitAvailable=ground!=null&&ground.y<40;
		if (y>game.levelHeightPx+20) game.restartLevel=true;
	}
	public final void draw(Graphics graphics) {
		// blinks while hurt
		if ((game.flashTimer&2)!=0) return;
		Image image=(dir<0)?moveLeft:moveRight;
		if (state==4) image=(speedY<0)?jump:fall;
		drawImage(graphics, image);
	}
}
