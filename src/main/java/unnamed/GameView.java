/*
 * Runs the whole game on one canvas. A fixed-rate loop in run reads key flags set by keyPressed
 * and keyReleased, advances an integer state machine (logos, loading, menus, play, pause, dialogs,
 * score entry), then paints the matching screen through paintScreen and flushes it. startLevel
 * resets the object lists, loadLevel reads images from the resource pack in a fixed block order
 * and parses the tile map and dialog text, and buildLevel turns map bytes into platforms, actors
 * and creatures. Actor and Platform get this view as a static reference when run starts. Pause and
 * dialog time is later added to object timers by shiftObjectsByTime, so their schedules resume
 * where they stopped.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, Updatable {
	/**
	 * Off-screen buffer graphics obtained once from GameCanvas; every frame is painted here and
	 * made visible by flushGraphics in renderFrame.
	 */
	public Graphics screenGraphics=null;
	private GameMIDlet midlet = null;
	public HighScores highScores;
	public Thread gameThread = null;
	/**
	 * The run loop keeps going only while this is false and gameThread still refers to the running
	 * thread, so changing either ends it at the next pass.
	 */
	private boolean stopRequested = false;
	/**
	 * When set, the next FIRE press is swallowed and the flag is cleared, so it cancels exactly
	 * one press.
	 */
	public boolean ignoreFire = false;
	public boolean levelDone = false;
	public boolean restartLevel = false;
	/**
	 * Current screen code driving both run and paintScreen: 1 main menu, 2 playing, 103 rules, 104
	 * about, 108 logo loading, 109 blank after a string load failure, 110 level select, 112 and
	 * 115 logos, 116 image loading, 117 loading screen, 119 pause, 120 dialog, 121 level end, 201
	 * name entry, 202 high scores, 203 quit prompt, 333 leave-level prompt, 500 final text.
	 */
	public int state;
	public int level= 0;
	/**
	 * Shared by all code through randomInt; the constructor reseeds it from the clock again.
	 */
	public static Random random=new Random(System.currentTimeMillis());
	public ResourceLoader resources= new ResourceLoader();
	/**
	 * Passed unchanged to every resources.open call.
	 */
	public byte packFlag=1;
	/**
	 * Holds one pack block's bytes only while it is decoded into an image, then is cleared.
	 */
	public byte buffer[];
	public int flashTimer = 0;
	public boolean exitAvailable=false;
	public final FontRenderer font = new FontRenderer();
	/**
	 * -1 means no hint; startHintTimer sets it three seconds ahead, and run resets it to -1 once
	 * that moment passes during play.
	 */
	public long hintUntil=0;
	public boolean pendingFlag=false;
	public int levelHeightPx=0;
	/**
	 * Indexed [column][row], levelWidth by levelHeight, one raw byte per tile as read from the
	 * level file.
	 */
	public byte[][] levelMap;
	public long pauseTime; // moment the level was paused
	/**
	 * Text of the current dialog entry wrapped to 150 px, one byte array per line as returned by
	 * the font.
	 */
	public byte dialogLines[][];
	/**
	 * Top-left pixel of the 176 by 204 view within the level; prevCameraY keeps last frame's value
	 * so the background can scroll by the difference.
	 */
	public int cameraX = 0;
	public int cameraY = 0;
	public int prevCameraY = 0;
	/**
	 * Level n uses entries 2n and 2n+1: level 2 reads 9 and 80, giving a 180 by 1600 px map.
	 */
	public int[] levelSizes={9,40,9,40,9,80,9,50,9,60,9,40,9,40,9,70};// width and height of each level in tiles
	public int levelWidth=9;
	public int levelHeight=40;
	/**
	 * -1 means none; starting level 0 sets it to 1, and the first playing frame clears it back.
	 */
	public int pendingTransition=-1;
	/**
	 * Y of the single visible main-menu label; drawSpecialScreen puts the arrows 8 px above and 11
	 * px below it.
	 */
	public int menuY = 179;
	public Vector menuItems = new Vector();
	/**
	 * Milliseconds per frame; 62 gives roughly 16 frames a second.
	 */
	public long frameDelay = 62;
	public long now = 0;
	public long sleepTime = 0;
	public long nextFrameTime = 0;
	/**
	 * Seconds of boost left. drawWorld lowers it once a second during play, and while it is above
	 * zero the jump force is -15 instead of -10 and the HUD shows lifeIcon.
	 */
	public long lifeTimer=0;
	public long frameCount=0;
	/**
	 * Direction and fire flags: keyPressed sets them and keyReleased clears them. Many loop states
	 * also clear one after a single use, so a held key acts once.
	 */
	public boolean leftHeld = false;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public boolean rightHeld = false;
	public boolean fireHeld = false;
	/**
	 * Soft-key flags. Nothing clears them on release, so each stays set until the loop state that
	 * reads it consumes it.
	 */
	public boolean okPressed = false;
	public boolean backPressed = false;
	public boolean winGame=false;
	/**
	 * Index of the one menu item shown; up and down wrap it around both ends of menuItems.
	 */
	public int menuIndex = 0;
	public String packPath = "res/res.pak";
	public String interfacePackPath="res/interface.pak";
	/**
	 * Filled in order from the first 32 records of the menu string file. texts[0] is the alphabet
	 * that name entry shows, and high-score names are stored as indexes into it.
	 */
	public String texts[]= new String[32];
	public Image backgroundImage,arrowsImage,iconImage,menuIcon,logo0Image,logo1Image,backgroundTile,cloudTile,midTile;
	public Image levelBackground,ceilingTile, altBackground;
	public Image[] wallImages= new Image[4];
	public Image[] stoneImages= new Image[2];
	public Image extraImage1;
	public Image[] waterImages= new Image[2];
	public Image extraImage2;
	public Image[] platformImages= new Image[3];
	public Image groundImage=null;
	public Image rockImage;
	public Image lifeIcon=null;
	public Image bushImage=null;
	public Image treeImage=null;
	public Image signImage=null;
	public Image bridgeImage=null;
	public Image bonusImage=null;
	public Image ropeImage=null;
	public Image[] extraImages= new Image[4];
	/**
	 * Seconds left on a timed level; updateObjects lowers it once per second.
	 */
	public long levelTimeLeft;
	public int imagesLoaded=0;
	public int fadeLevel=0;
	/**
	 * Drives logo timing and is reset to 0 whenever a logo state is entered.
	 */
	public int fadeStep;
	public int loadPercent=0;
	/**
	 * loadLevel fills only indexes 1 to 4, and each marks an optional image group the level needs.
	 */
	public byte levelFlags[]= new byte[6];
	/**
	 * Index into lines of the header for the dialog entry being shown; entries are two slots
	 * apart.
	 */
	public int lineIndex=0;
	public Image pageImage=null;
	public String currentLine="";
	/**
	 * Dialog being shown. When it equals dialogCount it is the level's last dialog, and its end
	 * moves on to the next level.
	 */
	public int dialogId=-1;
	/**
	 * Frames since the dialog entry appeared, capped at 5 by drawDialog; its low bit bobs the
	 * portrait one pixel during those first frames.
	 */
	public int scrollStep=0;
	/**
	 * scrollPos counts dialog or text scroll steps; markerStep is the marker's movement per step
	 * in hundredths of a pixel.
	 */
	public int scrollPos=0;
	public int markerStep=0;
	/**
	 * Alternating slots from readDialogs: even indexes hold text, odd indexes hold the "//" header
	 * that follows it.
	 */
	public Vector lines= new Vector();
	/**
	 * Index of the level's last "// - DIALOG" block, or -1 when there is none.
	 */
	public int dialogCount=0;
	/**
	 * Actors are updated and drawn in this order; buildLevel moves the player to the end.
	 */
	public Vector sprites= new Vector();
	public Player player=null;
	public Vector platforms = new Vector();
	/**
	 * Scratch reference reused by buildLevel for each platform it creates.
	 */
	public Platform p=null;
	public Vector enemies= new Vector();
	public Vector projectiles= new Vector();
	public int spareCounter=0;
	/**
	 * Score shown in the HUD; it climbs by one per playing frame until it reaches score.
	 */
	public int shownScore=0;
	public int score=0;
	public boolean timeUp=false;
	public boolean timedLevel=false;
	public long spareTime = 0;
	public long lastSecondTime = 0; 
	public int tileX = 0;
	public int tileY = 0;
	/**
	 * Background scroll offset, kept by drawWorld within one tile height at or below zero.
	 */
	public int bgScrollOffset = 0;
	public long lifeTickTime=0;
	/**
	 * Three layers of 20 stars, each an [x, y] pair within the 176 by 204 screen.
	 */
	public int starLayers[][][] = new int[3][20][2];
	public String minutesText;
	public String secondsText;
	public int animPhase = 0;
	public int dialogScroll;
	public String nameInput="";
	public int menuSelection=0;
	/**
	 * 0 draws the dialog portrait at the left, anything else at the right.
	 */
	public int imageSide=0;
	/**
	 * Name-entry cursor cell in a 10-column grid over texts[0].
	 */
	public int cursorCol=0;
	public int cursorRow=0;
	/**
	 * Written by drawNameEntry: gridRows ends as the last row index of the alphabet grid and
	 * bounds cursorRow in run.
	 */
	public int gridRows=0;
	public int gridCol=0;
	public int imageWidth=0;
	public int imageHeight=0;
	public Graphics currentGraphics;
	public String panelTexts[]= new String[20];
	public int rowOffsets[]= new int[6];
	public int rowCounters[]= new int[6];
	public int rowFlags[]= new int[6];
	/**
	 * While nonzero, up and down in the main menu stop moving menuIndex.
	 */
	public int menuLocked=0;
	/**
	 * Advances 50 per playing frame and wraps at 300, so the exit hint, shown while blinkPhase/100
	 * is at most 1, is on for 4 of every 6 frames.
	 */
	public int blinkPhase=0;
	public int textScroll=0;
	public int visibleRows=0;
	public boolean canScrollDown;
	public boolean canScrollUp;
	/**
	 * Highest level index the level select allows; copied from highScores.unlocks[2] on entering
	 * it and raised by startLevel.
	 */
	public int unlockedLevel;
	public byte textPageLines[][];
	/**
	 * Picks the layout drawTextPage uses: 0 for rules, 1 for about.
	 */
	public int textMode=0;
	/**
	 * 100 particle slots. Only slots with particleAlive set are moved, and each dies when its life
	 * counter reaches zero.
	 */
	public int[] particleX=new int[100];
	public int[] particleY=new int[100];
	public int[] particleVX=new int[100];
	public int[] particleVY=new int[100];
	public boolean[] particleAlive=new boolean[100];
	public int[] particleLife=new int[100];
	public int randomVY = 10;
	public int randomVX = 5;
	/**
	 * Particle velocity is scaled by physicsFactor/physicsDivisor each frame: a velocity of 20
	 * moves 20*15/100 = 3 px.
	 */
	public int physicsDivisor=100;
	public int physicsFactor=15;
public GameView(GameMIDlet midlet) {
	// Key events are not suppressed, so keyPressed and keyReleased are called.
	super(false);
	String[] imageNames={"moff","logo_0","logo_1","load1","load2","splash","nums","arrows","backicon","icona",
		"night","selector","empty","fon","luntik_move_left","luntik_move_right","luntik_jump",
		"luntik_fall","fly","kuka_move_left","kuka_move_right","spider","creature_move_left",
		"creature_move_right","plat0","plat1"};
	setFullScreenMode(true);
	screenGraphics=getGraphics();
	this.midlet = midlet;
	random.setSeed(System.currentTimeMillis());
	highScores=new HighScores();
	// Saved scores and unlocks are loaded before the level select reads them.
	highScores.load();
	try {
		font.load("font");
		loadStrings();
		// The third argument is the action code selectMenuItem switches on; this order is the
		// order the menu cycles through.
		menuItems.addElement(new MenuItem(this, texts[2], 0));
		menuItems.addElement(new MenuItem(this, texts[3], 1));
		menuItems.addElement(new MenuItem(this, texts[21], 7));
		menuItems.addElement(new MenuItem(this, texts[6], 4));
		menuItems.addElement(new MenuItem(this, texts[7], 5));
		// The first loop frame in state 108 loads the logos.
		setState(108);
	} catch (Exception e) {
		System.out.println("" + e);
		// State 109 has no loop handler and draws nothing, so the screen stays blank.
		setState(109);
	}
	GameMIDlet.getInstance().setDisplayable(this);
	}
	/**
	 * Paints into the off-screen buffer and pushes it to the display. Loading code calls it
	 * directly because the loop is blocked until loading returns.
	 */
	private void renderFrame() {
		paintScreen(screenGraphics);
		flushGraphics();
	}
	/**
	 * A fresh thread each time; run only continues while gameThread is the thread running it.
	 */
	public final void startGameThread() {
		gameThread = new Thread(this);
		stopRequested = false;
		gameThread.start();
	}
	/**
	 * Clearing gameThread also ends the loop, since run compares it with the current thread.
	 */
	private void stopGame() {
		stopRequested = true;
		gameThread = null;
		setState(100);
	}
	/**
	 * The logos are the first two blocks of the interface pack; state 112 then fades the first
	 * one.
	 */
	private void loadLogos() {
		imagesLoaded=0;
		resources.open(interfacePackPath,packFlag);
		logo0Image=loadImage();
		logo1Image=loadImage();
		resources.close();
		fadeLevel=0;
		setState(112);
		}
	/**
	 * Reopens the interface pack from its start, so the two logo blocks are skipped before the
	 * menu images are read. On any failure it still goes to the main menu.
	 */
	private void loadImages() {
		try {
			logo0Image=null;
			logo1Image=null;
			System.gc();
			setState(117);
			resources.open(interfacePackPath,packFlag);
			skipBlock(2);
			renderFrame();
			backgroundImage=loadImage();
			loadPercent=35;
			renderFrame();
			arrowsImage=loadImage();
			loadPercent=40;
			renderFrame();
			iconImage=loadImage();
			loadPercent=50;
			renderFrame();
			menuIcon=loadImage();
			loadPercent=100;
			renderFrame();
			resources.close();
		} catch (Exception e) {
			System.out.println("catched "+e);
		}
		setState(1);
		}
	private void skipBlock(int blocks) {
		resources.skip(blocks);
	}
	/**
	 * Decodes the next pack block as an image. Each call consumes one block, so call order must
	 * match the pack's block order.
	 */
	private Image loadImage() {
		buffer=resources.readBlock();
		Image image=Image.createImage(buffer,0,buffer.length);
		imagesLoaded++;
		buffer=null;
		return image;
	}
	/**
	 * Same as loadImage; loadLevel uses this one.
	 */
	private Image loadNextImage() {
		buffer=resources.readBlock();
		Image image=Image.createImage(buffer,0,buffer.length);
		imagesLoaded++;
		buffer=null;
		return image;
		}
	/**
	 * Shows progress at once, because the loading screen only refreshes through these calls while
	 * the loop is inside loadLevel.
	 */
	private void setLoadPercent(int loadPercent) {
		this.loadPercent=loadPercent;
		renderFrame();
		}	
	/**
	 * Reads level images from the main pack in a fixed block order; every optional group is either
	 * read or skipped so later reads stay aligned. The tile map and dialogs load next, then
	 * buildLevel creates the objects.
	 */
	private void loadLevel() {
		levelFlags=new byte[6];
		// which optional image sets the level needs
		switch (level) {
			case 1: levelFlags[4]=1; break;
			case 2: levelFlags[4]=1; levelFlags[1]=1; break;
			case 3: levelFlags[2]=1; levelFlags[4]=1; break;
			case 4: levelFlags[2]=1; levelFlags[1]=1; break;
			case 5: levelFlags[4]=1; levelFlags[1]=1; break;
			case 6: levelFlags[4]=1; levelFlags[3]=1; break;
			case 7: levelFlags[2]=1; levelFlags[1]=1; levelFlags[3]=1; levelFlags[4]=1; break;
			default: break;
		}
		sprites= new Vector();
		// The loading screen shows while this runs.
		setState(117);
		resources.open(packPath,packFlag);
		// Each of the three background branches consumes exactly six blocks (1+5, 1+3+2, 4+2), so
		// the wall images always start at the same block.
		if (level>=0&&level<3) {
			setLoadPercent(0);
			backgroundTile=loadNextImage();
			skipBlock(5);
			setLoadPercent(5);
			setLoadPercent(20);
			setLoadPercent(22);
			setLoadPercent(27);
			setLoadPercent(30);
		}
		if (level>2&&level<=5) {
			skipBlock(1);
			cloudTile=loadNextImage();
			midTile=loadNextImage();
			ceilingTile=loadNextImage();
			skipBlock(2);
		}
		if (level>5) {
			skipBlock(4);
			levelBackground=loadNextImage();
			altBackground=loadNextImage();
		}
		wallImages[0]=loadNextImage();
		wallImages[1]=loadNextImage();
		wallImages[2]=loadNextImage();
		wallImages[3]=loadNextImage();
		setLoadPercent(35);
		setLoadPercent(40);
		setLoadPercent(42);
		setLoadPercent(50);
		// Skipping unneeded groups keeps the block position in step.
		if (levelFlags[1]==1)
			extraImage1=loadNextImage();
		else skipBlock(1);
		setLoadPercent(60);
		if (levelFlags[2]==1)
			stoneImages[0]=loadNextImage();
		else skipBlock(1);
			setLoadPercent(75);
		if (levelFlags[3]==1)
			extraImage2=loadNextImage();
		else skipBlock(1);	
			setLoadPercent(80);
		if (levelFlags[4]==1) {
			waterImages[0]=loadNextImage();
			waterImages[1]=loadNextImage();
		} else skipBlock(2);
		setLoadPercent(85);
		platformImages[1] = loadNextImage(); 
		platformImages[2] = loadNextImage();
		groundImage=loadNextImage();
		rockImage=loadNextImage();
		lifeIcon=loadNextImage();
		bushImage=loadNextImage();
		signImage=loadNextImage();
		bridgeImage=loadNextImage();
		bonusImage=loadNextImage();
		treeImage=loadNextImage();
		ropeImage=loadNextImage();	
		// These four blocks come last, so levels below 5 need not skip them.
		if (level>=5)
			for (int k=0; k<4; k++)
				extraImages[k]=loadNextImage();
		// Random star positions for the starfield drawn in levels 3 to 5.
		for (int n=0; n<20; n++) {
			starLayers[0][n][0]=randomInt(176); starLayers[0][n][1]=randomInt(204);
			starLayers[1][n][0]=randomInt(176); starLayers[1][n][1]=randomInt(204);
			starLayers[2][n][0]=randomInt(176); starLayers[2][n][1]=randomInt(204);
			}
		try {
			// Sized from levelWidth and levelHeight, which startLevel sets before calling here.
			levelMap= new byte[levelWidth][levelHeight];
			String levelFile= "/levels/"+level+".lvl";
			// The path starts with "/", so it is looked up from the root of the class path.
			DataInputStream dis= new DataInputStream(levelFile.getClass().getResourceAsStream(levelFile));
			// Each row is levelWidth tile bytes plus two line-break bytes, so a 9-wide, 40-row map
			// is 40*11 = 440 bytes. A read error stops parsing and leaves the remaining tiles at
			// 0.
			for (int j=0; j<levelHeight; j++) {
				for (int n=0; n<levelWidth; n++) {
					levelMap[n][j]=dis.readByte();
				}
				// skip the line break
				dis.readByte();
				dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("LoadLevel: "+e);
		}
		resources.close();
		// buildLevel needs the map filled and ceilingTile loaded, so it comes after both.
		readDialogs();
		buildLevel();
		setLoadPercent(90);
		setLoadPercent(100);
	}	
	/**
	 * Opens dialog newId by counting "// -" headers in lines up to the newId-th one. Navigation
	 * flags are cleared so the key that triggered it does not also scroll or close it, and
	 * pauseTime is set so shiftObjectsByTime can later add the time spent here.
	 */
	public final void enterDialog(int newId) {
		upHeld=false;
		downHeld=false;
		okPressed=false;
		backPressed=false;
		pauseTime=now;
		dialogId=newId;
		setState(120);
		dialogScroll=0;
		int dialogNumber=0;
		for (int k=0; k<lines.size(); k++) {
			String line= (String)lines.elementAt(k);
			if (line.startsWith("// -")) {
				if (newId==dialogNumber) {
					// k+2 passes the dialog header and its text slot to reach the first speaker
					// header: with lines "", "// - DIALOG 0", "", "// X", "hi", "// - DIALOG 1",
					// enterDialog(0) matches k=1 and sets 3.
					lineIndex=k+2;
					break;
				}
				dialogNumber++;
			}
		}
		showDialogLine(0);
	}
	/**
	 * Moves shift entries of two slots each, and returns false when it lands on the next "// -"
	 * header, meaning the dialog is over. In that example, index 3 shows "hi", and shift 1 moves
	 * to 5, a "// -" header, so it returns false.
	 */
	private boolean showDialogLine(int shift) {
		scrollStep=0;
		lineIndex+=2*shift;
		String line= (String)lines.elementAt(lineIndex);
		if (line.startsWith("// -")) return false;
		currentLine=(String)lines.elementAt(lineIndex+1);
		dialogLines=font.wrapText(currentLine, 150);
		markerStep=dialogLines.length-6;
		scrollPos=0;
		markerStep=(markerStep>0)?6000/markerStep:0;
		// currentLine ends as the header, which picks the portrait: one speaker tag selects
		// rockImage, and other headers leave pageImage as it was.
		currentLine=(String)lines.elementAt(lineIndex);
		if (currentLine.startsWith("// LUNTIK"))
			pageImage=rockImage;
		return true;
	}
	/**
	 * Reads UTF records until the stream ends, which leaves the loop through the exception.
	 * Records starting "//" are headers: each stores the text gathered since the previous header,
	 * then itself. Other records are joined with newlines.
	 */
	private void readDialogs() {
		dialogCount=-1;
		lines.removeAllElements();
		String filename="/levels/"+level+".utf";
		DataInputStream strings=new DataInputStream(filename.getClass().getResourceAsStream(filename));
		try {
			String line="";
			while (true) {
				String s=strings.readUTF();
				if (s.startsWith("// - DIALOG"))
					dialogCount++;
				if (s.startsWith("//")) {
					lines.addElement(line);
					lines.addElement(s);
					line="";
				} else {
					if (line.length()>0) line+='\n';
					line=line+s;
				}
				}
			} catch (Exception e) {
			System.out.println("Dialogs "+e);
			}
		try {
			strings.close();
		} catch (Exception e) {
			System.out.println("Dialogs "+e);
		}
	}
	/**
	 * Inclusive test, true when on both axes the distance between the positions is at most the sum
	 * of the extents: ax=10, bx=25, aw=bw=8 gives 15 <= 16, so the x test passes.
	 */
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return Math.abs(ax-bx)<=aw+bw
			&&Math.abs(ay-by)<=ah+bh;
	}
	/**
	 * Turns each map byte into objects using 20 px tiles. Actors get (cx*20+10, cy*20+20), the
	 * centre-bottom of their tile: tile (3,5) gives (70,120). Ranges for moving objects come from
	 * the nearest 126 marker bytes in their row or column.
	 */
	private void buildLevel() {
		for (int cy=0; cy<levelHeight; cy++) {
			for (int cx=0; cx<levelWidth; cx++) {
				byte ch=levelMap[cx][cy];
				switch (ch) {
					case -113:
						p=new Platform(cx,cy,0,0,0,6);
						platforms.addElement(p);
						// This projectile starts left of the screen at a height taken from
						// ceilingTile, which loadLevel loads only for levels 3 to 5.
						projectiles.addElement(new Projectile(-27,
							cy*20+(ceilingTile.getHeight()-4),1,this));
						break;
					case ' ':
					case '/':
						break;
					case '#':
						sprites.addElement(new Roamer(cx*20+10,
							cy*20+20,this));
						break;
					case '$': {
						Seeker s= new Seeker(cx*20+10,
							cy*20+20,this);
						sprites.addElement(s);
						int leftX=findMarkerLeft(cx,cy);
						int rightX=findMarkerRight(cx,cy);
						s.minX=leftX*20+10;
						s.maxX=rightX*20+10;
						break;
					}
					case '&':
						sprites.addElement(new Hopper(cx*20+10,
							cy*20+20,this));
						break;
					case '+':
						player=new Player(cx*20+10,
							cy*20+20,0,this);
						player.spawnMode=1;
						sprites.addElement(player);
						break;
					case '-':
						p=new Platform(cx,cy,0,0,0,0);
						platforms.addElement(p);
						break;
					case '1':
						enemies.addElement(new Creature(cx,cy,1,this));
						break;
					case '2':
						enemies.addElement(new Creature(cx,cy,2,this));
						break;
					case '3':
						enemies.addElement(new Creature(cx,cy,3,this));
						break;
					case '4':
						enemies.addElement(new Creature(cx,cy,4,this));
						break;
					case '5':
						enemies.addElement(new Creature(cx,cy,5,this));
						break;
					case '6':
						enemies.addElement(new Creature(cx,cy,6,this));
						break;
					case '7':
						enemies.addElement(new Creature(cx,cy,7,this));
						break;
					case '=':
						p=new Platform(cx,cy,0,0,0,2);
						platforms.addElement(p);
						break;
					case '@': {
						int leftX=findMarkerLeft(cx,cy);
						int rightX=findMarkerRight(cx,cy);
						p=new Platform(cx,cy,leftX,rightX,3,1);
						platforms.addElement(p);
						break;
					}
					case '^': {
						Flyer f= new Flyer(cx*20+10,
							cy*20+20,this);
						sprites.addElement(f);
						// In level 1, the flyer that makes the sprite list four long starts
						// inactive.
						if (level==1&&sprites.size()==4) f.active=false;
						int upY=findMarkerUp(cx,cy);
						int downY=findMarkerDown(cx,cy);
						f.minY=upY*20+10;
						f.maxY=downY*20+10;
						break;
					}
					case '}': {
						int upY=findMarkerUp(cx, cy);
						int downY=findMarkerDown(cx, cy);
						p=new Platform(cx, cy, upY-1,
							downY,2,3);
						platforms.addElement(p);
						break;
					}
					default:
						// letters mark creatures
						if (ch>='A'&&ch<'[') {
							Creature c=new Creature(cx,cy,0,this);
							c.letter=ch-65;
							enemies.addElement(c);
						}
						break;
					}	
			}
		}
		// the player is updated and drawn last
		sprites.removeElement(player);
		sprites.addElement(player);
		}
	/**
	 * Scans upward from the tile itself and returns the first row holding 126, or row 0 if none; a
	 * marker at row 2 above an object at row 6 gives 2.
	 */
	private int findMarkerUp(int cx, int cy) {
		int cy1=cy;
		for (int j=cy; j>=0; j--) {
			cy1=j;
			if (levelMap[cx][j]==126) break;
		}
		return cy1;
	}
	/**
	 * Same scan downward; without a marker it returns the last row.
	 */
	private int findMarkerDown(int cx, int cy) {
		int cy1=cy;
		for (int j=cy; j<levelMap[0].length; j++) {
			cy1=j;
			if (levelMap[cx][j]==126) break;
		}
		return cy1;
	}
	/**
	 * Leftward scan along the row; it returns column 0 without a marker.
	 */
	private int findMarkerLeft(int cx, int cy) {
		int cx1=cx;
		for (int n=cx; n>=0; n--) {
			cx1=n;
			if (levelMap[n][cy]==126) break;
		}
		return cx1;
	}
	/**
	 * Rightward scan; it returns the last column without a marker.
	 */
	private int findMarkerRight(int cx, int cy) {
		int cx1=cx;
		for (int n=cx; n<levelMap.length; n++) {
			cx1=n;
			if (levelMap[n][cy]==126) break;
		}
		return cx1;
	}
	/**
	 * Returns the first platform whose box, edges included, holds the point, or null. Kind 2
	 * platforms with a nonzero cycle are passed over once their readyTime is behind now.
	 */
	public final Platform platformAt(int x, int y) {
		for (int k=0; k<platforms.size(); k++) {
			Platform platform=(Platform)platforms.elementAt(k);
			if (platform.kind==2&&platform.cycle>0&&platform.readyTime<now) continue;
			if (x>=platform.x && y>=platform.y && x<=platform.x+platform.width && y<=platform.y+platform.height)
				return platform;
		}
		return null;
	}
	/**
	 * Adds the time since pauseTime to every timed field, so scheduled events resume as if no time
	 * passed: paused at 10000 ms and resumed at 13500 ms, each timer moves 3500 ms later. It must
	 * run on the resume frame, while now is still that frame's time.
	 */
	private void shiftObjectsByTime() {
		for (int k=0; k<platforms.size(); k++) {
			Platform platform=(Platform) platforms.elementAt(k);
			if (platform.cycle!=0)
				platform.readyTime+=now-pauseTime; }
		for (int n=0; n<sprites.size(); n++) {
			Actor actor= (Actor)sprites.elementAt(n);
			actor.activeTime+=now-pauseTime; }
		for (int s=0; s<enemies.size(); s++) {
			Creature creature= (Creature)enemies.elementAt(s);
			creature.spawnTime+=now-pauseTime; }
		}
	/**
	 * Size and timer fields must be set before loadLevel, which allocates levelMap from them, and
	 * the four lists are emptied first because buildLevel only appends. Levels 3 and 4 get 240 s,
	 * level 5 gets 120 s.
	 */
	private void startLevel(int levelno) {
		levelWidth=levelSizes[levelno*2];
		levelHeight=levelSizes[levelno*2+1];
		levelHeightPx=levelHeight*20;
		winGame=false;
		timedLevel=false;
		if (levelno==5) {
			timedLevel=true;
			levelTimeLeft=120;
		}
		if (levelno==3) {
			timedLevel=true;
			levelTimeLeft=240;
		}
		if (levelno==4) {
			timedLevel=true;
			levelTimeLeft=240;
		}
		timeUp=false;
		hintUntil=-1;
		levelDone=false;
		this.level=levelno;
		sprites.removeAllElements();
		platforms.removeAllElements();
		enemies.removeAllElements();
		projectiles.removeAllElements();
		loadLevel();
		// Places the camera on the player before the first frame.
		if (this.level==0) updateCamera();
		setState(2);
		// Unlock progress goes into the score record, which highScores.save writes out on
		// quitting.
		if (levelno>unlockedLevel){
			unlockedLevel=levelno;
			highScores.unlocks[2]=(byte)unlockedLevel;
		}
		pendingTransition=-1;
		if (this.level==0) pendingTransition=1; 
	}
	private MenuItem getMenuItem(int id) {
		return (MenuItem) menuItems.elementAt(id);
	}
	/**
	 * Each pass runs at most one frame, once nextFrameTime is reached, then sleeps until the next
	 * one for at least 1 ms. Actor and Platform get this view as their shared game before any
	 * update.
	 */
	public final void run() {
		Actor.game=this;
		Platform.game=this;
		Thread thread = Thread.currentThread();
		while (thread == gameThread && !stopRequested) {
			now = System.currentTimeMillis();
			if (now >= nextFrameTime) {
				nextFrameTime = now + frameDelay;
				frameCount++;
				if (state==2&&hintUntil>=0&&hintUntil<now)
					hintUntil=-1;
				switch (state) {
					case 1: // main menu
						if (downHeld) {
							downHeld=false;
							// The wrap checks run even when menuLocked stops the move.
							if (menuLocked==0) menuIndex++;
							if (menuIndex==menuItems.size()) menuIndex=0;
						}
						if (upHeld) {
							upHeld=false;
							if (menuLocked==0) menuIndex--;
							if (menuIndex<0) menuIndex=menuItems.size()-1;
						}
						if (fireHeld) {
							selectMenuItem();
							fireHeld=false;
							}
						break;
					case 2: // playing
						// Reset every frame, so the player only moves while a direction is held;
						// right wins over left when both are held.
						player.moveDir=0;
						if (!levelDone) {
							if (player.state!=6) {
								if (leftHeld) {
									player.moveDir=-1;
								}
								if (rightHeld) {
									player.moveDir=1;
								}
							}
							if (fireHeld) {
								// Leaving through the exit adds level*10 to score: level 3 gives
								// 30.
								if (exitAvailable) {
									if (!levelDone) {
										levelDone=true;
										fireHeld=false;
										score+=level*10;
										lifeTimer=0;
									}
								}
							}
							// upHeld is cleared after one jump so holding up does not jump every
							// frame.
							if (player.state!=4&&
								upHeld) {
								int jumpForce=-10;
								if (lifeTimer>0) jumpForce=-15;
								player.applyForce(jumpForce);
								upHeld=false;
							}
						} else {
							// After the level is done, fire opens the level's last dialog, whose
							// end starts the next level.
							if (fireHeld) {
								enterDialog(dialogCount);
								fireHeld=false;
							}
							if (player.state==1)
								player.applyForce(-5);
						}
						updateObjects();
						updateParticles();
						// the shown score counts up to the real one
						if (score>shownScore)
							shownScore++;
						if (backPressed&&state!=119) {
							// Direct assignment skips setState's side effects when pausing.
							pauseTime=now;state=119;
							backPressed=false;
						}
						if (pendingTransition==1) {
							pendingTransition=-1;
						}
						break;
					case 103: // rules
					case 104: // about
						if (upHeld&&canScrollUp)
							textScroll--;
						// canScrollDown is worked out by drawTextPage on the previous frame.
						if (downHeld&&canScrollDown) {
							textScroll++;
							if (textScroll+visibleRows>textPageLines.length+1)
								textScroll=textPageLines.length-visibleRows-1;
						}
						if (backPressed||fireHeld) {	
							setState(1);
							backPressed=false;
							fireHeld=false;
						}
						break;
					case 108:
						loadLogos();
						break;
					case 110: // level select
						if (backPressed) {
							backPressed=false;
							setState(1);
							resetRows();
							}
						if (okPressed||fireHeld) {
							okPressed=false;
							fireHeld=false;
							// Locked levels can be highlighted but not started.
							if (menuSelection<=unlockedLevel)
								startLevel(menuSelection);
						}
						if (downHeld) {
							downHeld=false;
							menuSelection++;
						}
						if (upHeld) {
							upHeld=false;
							menuSelection--;
						}
						// Eight levels, 0 to 7, with wraparound.
						if (menuSelection==8) menuSelection=0;
						if (menuSelection==-1) menuSelection=7;
						break;
					case 116:
						loadImages();
						break;
					case 118:
						renderFrame();
						break;
					case 119: // pause
						if (backPressed) {
							shiftObjectsByTime();
							state=2;
							backPressed=false;
						}
						if (okPressed) {
							okPressed=false;
							setState(333);
						}
						break;
					case 120: // dialog
						// previousScroll lets scrollPos follow the net move: a step down makes
						// dialogScroll smaller, so scrollPos rises.
						int previousScroll=dialogScroll;
						if (upHeld) {
							dialogScroll+=font.lineHeight;
							if (dialogScroll>=0) dialogScroll=0;
							upHeld=false;
						}
						if (downHeld) {
							if (dialogLines.length>6) {
								// dialogScroll is 0 or negative. Six lines are visible, so the
								// lowest it goes is -(lines-6)*lineHeight.
								dialogScroll-=font.lineHeight;
								if (dialogScroll<=-((dialogLines.length-6)*font.lineHeight))
									dialogScroll=-(dialogLines.length-6)*font.lineHeight;
							}
							downHeld=false;
							
						}
						if (previousScroll>dialogScroll) scrollPos++;
						if (previousScroll<dialogScroll) scrollPos--;
						// Back skips the rest of the dialog and takes the same exits as reaching
						// its end.
						if (backPressed) {
							backPressed=false;
							if (dialogId==dialogCount&&level<7) {
								startLevel(level+1);
							} else if (dialogId==dialogCount&&level==7) {
								setState(121);
								winGame=true;
								System.out.println("hey");
							} else if (!timeUp) {
								setState(2);
								shiftObjectsByTime();
							}
							if (timeUp) {
								setState(121);
								System.out.println("hoy");
							}
						}
						if (okPressed||fireHeld) {
							// Advances one entry; dialogScroll is reset afterwards so each entry
							// starts at its top.
							boolean endDialog=!showDialogLine(1);
							if (endDialog) {
								if (dialogId==dialogCount&&level<7) {
									startLevel(level+1);
								} else if (dialogId==dialogCount&&level==7) {
									setState(121);
									winGame=true;
								} else {
									setState(2);
									shiftObjectsByTime();
									startHintTimer();
								}
								// A time-out overrides the chosen exit and goes to the level-end
								// screen.
								if (timeUp) setState(121);
							}
							dialogScroll=0;
							okPressed=false;
							fireHeld=false;
						}
						break;
					case 121: // level end
						if (okPressed&&!winGame) {
							// A score at least equal to the fifth stored score gets name entry;
							// otherwise the table is shown.
							if (score>=highScores.scores[4])
								setState(201);
							else
								setState(202);
							okPressed=false;
						}
						if (okPressed&&winGame) {
							setState(500);
							textScroll=0;
							textPageLines=font.wrapText(panelTexts[3], 140);
							okPressed=false;
							
						}
						break;
					case 201: // name input
						// The move is tried on copies and kept only if it stays within 10 columns
						// and rows 0 to gridRows.
						int gcol=cursorCol;
						int grow=cursorRow;
						if (upHeld) {
							grow--;
							upHeld=false;
						}
						if (downHeld) {
							grow++;
							downHeld=false;
						}
						if (leftHeld) {
							gcol--;
							leftHeld=false;
						}
						if (rightHeld) {
							gcol++;
							rightHeld=false;
						}
						if (gcol>=0&&gcol<10&&grow>=0&&grow<=gridRows) {
							cursorCol=gcol;
							cursorRow=grow;
						}
						if (fireHeld) {
							appendNameChar();
							fireHeld=false;
						}
						if (backPressed) {
							backPressed=false;
							if (nameInput.length()>0)
								nameInput=nameInput.substring(0,
									nameInput.length()-1);
						}
						if (okPressed) {
							okPressed=false;
							// The stored score is the real one even if the counter has not caught
							// up.
							if (score>shownScore)
								shownScore=score;
							// An empty name is stored as a single space.
							if (nameInput.length()==0) {
								nameInput=" ";
								}
								highScores.add(shownScore,encodeText(nameInput));
							setState(202); 
						}
						break;
					case 202: // high scores
						if (backPressed||fireHeld) {
							backPressed=false;
							fireHeld=false;
							resetRows();
							setState(1);
						}
						break;
					case 203: // quit confirmation
						if (backPressed) {
							state=1;
							backPressed=false;
						}
						if (okPressed) {
							// Scores and unlocks are written before the MIDlet quits.
							highScores.save();
							stopGame();
							midlet.quit();
						}
						break;
					case 333: // leave level confirmation
						if (backPressed) {
							shiftObjectsByTime();
							state=2;
							backPressed=false;
						}
						if (okPressed) {
							state=1;
							okPressed=false;
						}
						break;
					case 500: // final text
						if (upHeld&&canScrollUp)
							textScroll--;
						if (downHeld&&canScrollDown) {
							textScroll++;
							if (textScroll+visibleRows>textPageLines.length+1)
								textScroll=textPageLines.length-visibleRows-1;
						}
						if (backPressed||fireHeld) {
							if (score>=highScores.scores[4])
								setState(201);
							else
								setState(202);
							backPressed=false;
							fireHeld=false;
						}
						break;	
					default:
						break;
					}
				if (!stopRequested) {
					renderFrame();
				}
				}
			// Checked on every pass, not only on frame passes: level 0 leads to 4, level 4 to 6,
			// and anything else back to the menu.
			if (restartLevel) {
				restartLevel=false;
				if (level==0) startLevel(4);
				else if (level==4) startLevel(6);
				else setState(1);
			}
			now = System.currentTimeMillis();
			sleepTime = nextFrameTime - now;
			if (sleepTime<1) sleepTime=1;
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				System.out.println("Run timing"+ e);
			}
		}
	}
	/**
	 * Only dialog 17 of level 0 starts the three-second hint after it closes.
	 */
	private void startHintTimer() {
		if (level==0&&dialogId==17) hintUntil=now+3000;
	}
	/**
	 * Centres the player, since 88 and 102 are half the 176 by 204 view. Vertically the camera
	 * stays inside the level: a 40-row level is 800 px tall, so cameraY runs from 0 to 596.
	 */
	public final void updateCamera() {
		cameraX = player.x - 88;
		cameraY = player.y - 102;
		if (cameraX < 0) cameraX = 0;
		if (cameraX > levelWidth*20-176) cameraX = levelWidth*20-176;
		// no horizontal scrolling
		cameraX=0;
		if (cameraY < 0) cameraY = 0;
		if (cameraY > levelHeight*20-204) cameraY = levelHeight*20-204;
		}
		/**
		 * Per playing frame: counts down timed levels once per second, then updates sprites,
		 * projectiles and creatures in that order, dropping dead ones. It then moves the camera
		 * and finally updates the platforms.
		 */
		private void updateObjects() {
			if (now-lastSecondTime>1000&&timedLevel) {
				lastSecondTime=now;
				levelTimeLeft--;
				// At zero, timeUp is set and dialog 1 opens; closing it leads to the level-end
				// screen.
				if (levelTimeLeft==0){
					timeUp=true;
					enterDialog(1);
				}
			}
			blinkPhase+=50;
			if (blinkPhase/100==3) blinkPhase=0;
			prevCameraY=cameraY;
			for (int i=0; i<sprites.size(); i++) {
				Actor actor = (Actor)sprites.elementAt(i);
				actor.update();
				if (actor.dead) {
					sprites.removeElementAt(i);
					// i-- keeps the element shifted into slot i from being skipped.
					i--;
				}
			}
			for (int i=0; i<projectiles.size(); i++) {
				Projectile projectile = (Projectile)projectiles.elementAt(i);
				projectile.update();
				if (projectile.dead) {
					projectiles.removeElementAt(i);
					i--;
				}
			}
			for (int i=0; i<enemies.size(); i++) {
				Creature creature = (Creature)enemies.elementAt(i);
				creature.update();
				if (creature.dead) {
					enemies.removeElementAt(i);
					i--;
				}
			}
			animPhase+=50;
			if (animPhase==400) animPhase=0;
			updateCamera();
			// The background moves opposite to the camera change.
			bgScrollOffset-=cameraY-prevCameraY;
			for (int i=0; i<platforms.size(); i++) {
				((Platform) platforms.elementAt(i)).update();
			}
		}
	/**
	 * Draws the number as text 2 px above y through the shared font.
	 */
	private void drawNumber(Graphics graphics,int number,int x,int y) {
			font.drawText(""+number,x,y-2,24);
		}
	/**
	 * Draws one playing frame: the background by level group (0 to 2 a tiled image, 3 to 5 a
	 * starfield and cloud column, 6 and up a fixed picture), then platforms, projectiles,
	 * creatures, actors and the HUD. The boost countdown lives here, so it only advances while
	 * play frames are painted.
	 */
	private void drawWorld(Graphics graphics) {
		if (lifeTickTime < now&&state==2) {
			lifeTickTime =now+1000;
			if (lifeTimer>0)
				lifeTimer--;
		}
		graphics.setClip(0, 0, 176, 204);
		if (level>2&&level<=5) {
			while (bgScrollOffset>0)
				bgScrollOffset-=cloudTile.getHeight();
			while (bgScrollOffset<-cloudTile.getHeight())
				bgScrollOffset+=cloudTile.getHeight();
			// The background moves at half camera speed: in an 800 px level with cameraY 596,
			// bgOffset is 102, and with a 150 px tile the three copies sit at -48, 102 and 252.
			int bgOffset=(levelHeight*20-cameraY)/2;
			int tileOffset=(bgOffset%cloudTile.getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 204);
			// three star layers falling at different speeds
			for (int n=0; n<20; n++) {
				graphics.setColor(50, 50, 50);
				graphics.fillRect(starLayers[0][n][0], starLayers[0][n][1], 2, 2);
				// Each layer falls 1, 2 or 3 px per frame and wraps to the top after passing 204.
				starLayers[0][n][1]++;
				if (starLayers[0][n][1]>204)
					starLayers[0][n][1]-=204;
			}
			for (int n=0; n<20; n++) {
				graphics.setColor(130, 130, 130);
				graphics.fillRect(starLayers[1][n][0], starLayers[1][n][1], 2, 2);
				starLayers[1][n][1]+=2;
				if (starLayers[1][n][1]>204)
					starLayers[1][n][1]-=204;
			}
			for (int n=0; n<20; n++) {
				graphics.setColor(220, 220, 220);
				graphics.fillRect(starLayers[2][n][0], starLayers[2][n][1], 2, 2);
				starLayers[2][n][1]+=3;
				if (starLayers[2][n][1]>204)
					starLayers[2][n][1]-=204;
			}
			// Three copies start one tile above tileOffset. That fills 204 px only if the tile is at
			// least 102 px tall.
			for (int repeatImage=0; repeatImage<3; repeatImage++) {
				graphics.drawImage(cloudTile, 88, tileOffset-cloudTile.getHeight()+
					cloudTile.getHeight()*repeatImage, 0);
			}
		}
		if (level<=2) {
			while (bgScrollOffset>0)
				bgScrollOffset-=backgroundTile.getHeight();
			while (bgScrollOffset<-backgroundTile.getHeight())
				bgScrollOffset+=backgroundTile.getHeight();
			int bgOffset=(levelHeight*20-cameraY)/2;
			int tileOffset=(bgOffset%backgroundTile.getHeight());
			// The two copies, at tileOffset and one tile higher, cover the whole view whenever the
			// tile is at least 204 px tall.
			graphics.drawImage(backgroundTile, 0-cameraX, tileOffset, 0);
			graphics.drawImage(backgroundTile, 0-cameraX, tileOffset-backgroundTile.getHeight(), 0);
		}
		if (level>5&&level<=8)
			graphics.drawImage(levelBackground, 0, 0, 0);
		tileX = cameraX / 20-1;
		tileY = cameraY / 20-1;
		for (int j=tileY+13; j>=tileY; j--) {
			for (int k=tileX+11; k>=tileX; k--) {
				if (k>=0 && k<levelMap.length && j>=0 && j<levelMap[0].length) {
					switch (levelMap[k][j]) {
						case 45:
							graphics.setClip(0, 0, 176, 204);
							break;
						default:
							break;
					}
				}
			}
		}
		graphics.setClip(0,0,176,204);
		// Drawing order sets layering; actors come last, with the player at the end of their list.
		for (int n=0; n<platforms.size(); n++) {
			((Platform) platforms.elementAt(n)).draw(graphics);
		}
		for (int i=0; i<projectiles.size(); i++) {
			Projectile projectile= (Projectile)projectiles.elementAt(i);
			projectile.draw(graphics);
		}
		for (int s=0; s<enemies.size(); s++) {
			Creature c = (Creature)enemies.elementAt(s);
			c.draw(graphics);
		}
		for (int n=0; n<sprites.size(); n++) {
			Actor actor = (Actor)sprites.elementAt(n);
			actor.draw(graphics);
		}
		graphics.setClip(0,0,176,204);
		drawHud(graphics);
		drawHomeIcon(graphics);
	}	
	/**
	 * The energy bar is 50 px wide at full energy, so energy 60 fills 30 px. Timed levels show
	 * mm:ss, so 125 seconds reads 02:05.
	 */
	private void drawHud(Graphics graphics) {
		if (lifeTimer>0)
			graphics.drawImage(lifeIcon,148,25,0);
		graphics.setColor(0x00ff00);
		graphics.fillRect(62,5,52,6);
		graphics.setColor(254, 201, 49);
		graphics.fillRect(63,6,(50*player.energy/100),4);
		drawNumber(graphics,shownScore,160,5);
		if (timedLevel) {
			minutesText=""+levelTimeLeft/60;
			if (minutesText.length()==1) minutesText="0"+minutesText;
			secondsText=""+levelTimeLeft%60;
			if (secondsText.length()==1) 
				secondsText="0"+secondsText;
			font.drawText("" + minutesText + ":" + secondsText, 5, 5, 0);
		}
		// The exit hint blinks with blinkPhase and is hidden during dialogs and after a time-out.
		if (exitAvailable&&blinkPhase/100<=1&&
			state!=120&&!timeUp) {
			font.drawText("Вот и выход!",88,169,17);
			font.drawText("Нажми ОГОНЬ!",88,184,17);
		}
		// flashTimer counts down once per HUD draw.
		if (flashTimer>0) flashTimer--;
	}
	/**
	 * Adds the alphabet character under the cursor at index row*10+col (row 2, column 3 gives 23),
	 * up to 10 characters. A cell beyond the alphabet's end throws and adds a space instead.
	 */
	private void appendNameChar() {
		if (nameInput.length()==10) return;
		try {
			nameInput+=texts[0].substring(
				cursorRow*10+cursorCol,
				cursorRow*10+cursorCol+1);
		} catch (Exception e) {
			 nameInput+=" ";
		}	
	}
	/**
	 * Stores each character as its index in texts[0]; a character not found becomes -1.
	 */
	private byte[] encodeText(String name) {
		byte buffer[]=new byte[name.length()];
		for (int i=0; i<buffer.length; i++) {
			String character=name.substring(i,i+1);
			buffer[i]=(byte)texts[0].indexOf(character);
		}
		return buffer;
	}	
	/**
	 * Reverses encodeText through the same alphabet, so both depend on texts[0] staying the same.
	 */
	private String decodeText(byte[] buffer) {
		String name="";
		for (int i=0; i<buffer.length; i++)
			name+=texts[0].substring(buffer[i],buffer[i]+1);
		return name;
	}	
	/**
	 * Five rows 17 px apart, names at the left and scores at the right.
	 */
	private void drawHighScores(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(0x00000000);
		graphics.fillRect(5,34,166,150);
		graphics.setColor(0, 156, 255);
		graphics.drawRect(7,36,161,145);
		for (int j=0; j<5; j++) {
			font.drawText(decodeText(highScores.names[j]),20,60+j*17,0);
			font.drawText(""+highScores.scores[j],156,60+j*17,24);
		}
			font.drawText(texts[21],88,40,17);
		drawRightIcon(graphics);
	}
	/**
	 * Eight rows 13 px apart. Locked levels show "---", and the start label appears only when the
	 * highlighted level is unlocked.
	 */
	private void drawLevelSelect(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(5,34,166,150);
		graphics.setColor(0, 156, 255);
		graphics.drawRect(7,36,161,145);
		for (int k=0; k<8; k++) {
			String menuitem="---";
			if (k<=unlockedLevel)
				menuitem=texts[24+k];
			font.drawText(menuitem,88,55+k*13,17);
			}
		graphics.setColor(0, 156, 255);
		graphics.drawRect(10,53+menuSelection*13,156,14);
		font.drawText(texts[23],88,40,17);
		drawRightIcon(graphics);
		if (menuSelection<=unlockedLevel)
		font.drawText(texts[2],
			1,
			204-font.lineHeight-3,
			20);
	}
	/**
	 * Lays the alphabet out 10 per row on a 14 px grid. As a side effect it leaves gridRows at the
	 * last row index, which run uses to bound the cursor.
	 */
	private void drawNameEntry(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(5,34,166,150);
		graphics.setColor(0, 156, 255);
		graphics.drawRect(7,36,161,145);
		for (int n=0; n<texts[0].length(); n++) {
			gridRows=n/10;
			gridCol=n-gridRows*10;
			font.drawText(texts[0].substring(n,n+1),18+gridCol*14,
				60+gridRows*14,0);
		}
		font.drawText(texts[20],88,40,17);
		font.drawText(nameInput,88,162,17);
		font.drawText(texts[1],
			1,
			204-font.lineHeight-3,
			20);
		font.drawText("<<",
			175,
			204-font.lineHeight-3,
			24);
		graphics.setColor(0, 156, 255);
		// The cursor box starts 3 px up and left of the cell and is 15 px square.
		graphics.drawRect(18+cursorCol*14-3,60+cursorRow*14-3,15,15);
		}
	/**
	 * Needs pageImage set. The text starts below the portrait and is shifted by dialogScroll, and
	 * the scroll marker runs along a line at x 161 covering six text lines.
	 */
	private void drawDialog(Graphics graphics) {
		imageWidth=pageImage.getWidth();
		imageHeight=pageImage.getHeight();
		graphics.setColor(0);
		graphics.fillRect(5,5,166,150);
		graphics.setColor(0, 156, 255);
		graphics.drawRect(7,7,161,145);
		font.drawLines(dialogLines,12,20
			+imageHeight,60,dialogScroll,20,true);
		if (markerStep>0) {
			graphics.setColor(0, 156, 255);
			graphics.drawLine(161,15
			+imageHeight,161,13+imageHeight+6*font.lineHeight);
			font.drawText("*",160,15
				+imageHeight
					-3+scrollPos*markerStep/100,3);
		}
		graphics.setColor(0xe88a03);
		if (imageSide ==0) {
			graphics.drawImage(pageImage,15,15
				+(scrollStep&1),
				0);
			graphics.drawRect(14,14,pageImage.getWidth()+1,pageImage.getHeight()+1);
		} else {
			graphics.drawImage(pageImage,161,15
				+(scrollStep&1),
				Graphics.TOP | Graphics.RIGHT);
			graphics.drawRect(162-imageWidth,14,pageImage.getWidth()+1,pageImage.getHeight()+1);
		}
		if (scrollStep<5)
			scrollStep++;
		drawCenterIcon(graphics);
		graphics.setClip(0,0,176,204);
	}
	/**
	 * Points the shared font at this frame's graphics before drawing. The pause, dialog and leave
	 * prompts draw the world under their overlay, and other states go to drawSpecialScreen.
	 */
	private void paintScreen(Graphics graphics) {
		currentGraphics=graphics;
		FontRenderer.setTarget(currentGraphics);
		switch (state) {
			case 2:
				drawWorld(graphics);
				break;
			case 119:
			case 120:
				drawWorld(graphics);
				graphics.setClip(0, 0, 176, 204);
				if (state!=120) {
					drawMenuFrame(graphics);
					font.drawText(texts[12],88,97,3);
					font.drawText(texts[1],175,
						204-font.lineHeight-3,
						24);
					font.drawText(texts[7],
						1,
						204-font.lineHeight-3,
						20);
					break;
				}
				drawDialog(graphics);
				drawLeftIcon(graphics);
				break;
			case 121:
				drawMenuFrame(graphics);
					font.drawText(winGame?texts[19]:texts[18],88,97,3);
				font.drawText(texts[1],
						1,
						204-font.lineHeight-3,
						20);
				break;
			case 203:
				graphics.setClip(0, 0, 176, 204);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.setColor(0, 156, 255);
				graphics.drawRect(29, 88, 117, 27);
				font.drawText("выход?", 88, 97, 3);
				font.drawText("нет", 175, 204-font.lineHeight-3, 24);
				font.drawText("да", 1, 204-font.lineHeight-3, 20);
				break;
			case 333:
				drawWorld(graphics);
				graphics.setClip(0, 0, 176, 204);
				if (state!=120) {
					drawMenuFrame(graphics);
					font.drawText("выход?", 88, 97, 3);
					font.drawText("нет", 175, 204-font.lineHeight-3, 24);
					font.drawText("да", 1, 204-font.lineHeight-3, 20);
					break;
				}
				drawDialog(graphics);
				drawLeftIcon(graphics);
				break;
			default:
				drawSpecialScreen(currentGraphics);
			}
		}
/**
 * Draws the world with a centred 120 by 30 box for prompts.
 */
private void drawMenuFrame(Graphics graphics) {
	drawWorld(graphics);
	graphics.setClip(0, 0, 176, 204);
	graphics.setColor(83, 27, 34);
	graphics.fillRect(28, 87, 120, 30);
	graphics.setColor(0, 156, 255);
	graphics.drawRect(29, 88, 117, 27);
}
/**
 * Reads 32 menu strings, then joins 8 rules, 13 about and 6 closing records into panelTexts 0, 2
 * and 3, each record followed by a newline.
 */
private void loadStrings() {
	try {
				DataInputStream menus=FontRenderer.openStream(getClass().getResourceAsStream("res/menuStr.utf"));
				for (int i=0; i<texts.length; i++)
					texts[i]=menus.readUTF();
				menus.close();
				DataInputStream rules=FontRenderer.openStream(getClass().getResourceAsStream("res/rulesStr.utf"));
				for (int s=0; s<8; s++)
					 panelTexts[0]+=rules.readUTF()+'\n';
				rules.close();
				// drop the leading "null" of the unset entry
				panelTexts[0]=panelTexts[0].substring(4);
				DataInputStream abouts=FontRenderer.openStream(getClass().getResourceAsStream("res/aboutStr.utf"));
				for (int s=0; s<13; s++)
					 panelTexts[2]+=abouts.readUTF()+'\n';
				abouts.close();
				panelTexts[2]=panelTexts[2].substring(4);
				DataInputStream wins=FontRenderer.openStream(getClass().getResourceAsStream("res/winStr.utf"));
				for (int c=0; c<6; c++)
					 panelTexts[3]+=wins.readUTF()+'\n';
				wins.close();
				panelTexts[3]=panelTexts[3].substring(4);
	} catch (Exception e) {
		// The constructor falls to state 109 when the strings can't be read.
		throw new RuntimeException("hey2 "+e);
	}
}
/**
 * Fresh arrays drop the references to level images so they can be collected; setState calls this
 * on every return to the main menu.
 */
private void releaseImages() {
	wallImages= new Image[4];
	platformImages= new Image[3];
	stoneImages= new Image[2];
	waterImages= new Image[2];
	System.gc();	
}
/**
 * Puts the six rows back to staggered starting offsets 10 px apart and zeroes their counters and
 * flags.
 */
private void resetRows() {
	menuLocked=0;
	rowOffsets[0]=-90;
	rowOffsets[1]=-100;
	rowOffsets[2]=-110;
	rowOffsets[3]=-120;
	rowOffsets[4]=-130;
	rowOffsets[5]=-140;
	rowCounters[0]=0;
	rowCounters[1]=0;
	rowCounters[2]=0;
	rowCounters[3]=0;
	rowCounters[4]=0;
	rowCounters[5]=0;
	rowFlags[0]=0;
	rowFlags[1]=0;
	rowFlags[2]=0;
	rowFlags[3]=0;
	rowFlags[4]=0;
	rowFlags[5]=0;
}
/**
 * Draws the screens outside play and steps the logo fades.
 */
private void drawSpecialScreen(Graphics graphics) {
	graphics.setClip(0, 0, 176, 204);
	switch (state) {
		case 1: // main menu
					graphics.setClip(0, 0, 176, 204);
					graphics.drawImage(backgroundImage, 0, 0, 0);
					MenuItem item = getMenuItem(menuIndex);
					// Only the selected item is drawn. The arrow strip is clipped to 16 by 8
					// windows: the upper arrow shows the strip's first 16 px, and drawing it 16 px
					// further left shows the next 16 px below.
					item.draw(graphics, 88, menuY, "");
					graphics.setClip(80, menuY-8, 16, 8);
					graphics.drawImage(arrowsImage, 80, menuY-8, 0);
					graphics.setClip(80, menuY + 11, 16, 8);
					graphics.drawImage(arrowsImage, 64, menuY + 11, 0);
					break;
		case 103:
		case 104:
					drawTextPage(graphics,textPageLines);
					drawRightIcon(graphics);
					break;
		case 109:
				break;
		case 110:
					drawLevelSelect(graphics);
					break;
		case 112: // first logo
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204);
				graphics.drawImage(logo0Image, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				// fadeStep grows 8 per frame. fadeLevel falls from 255 over the first 256 steps
				// and rises again from 556, and the switch comes once it snaps to 255 past step
				// 300: at 808, 808-556 = 252 snaps to 255 and state 115 begins.
				fadeStep += 8;
				if (fadeStep >= 0 && fadeStep < 256)
					fadeLevel = 255 - fadeStep;
				if (fadeStep >= 556 && fadeStep < 850)
					fadeLevel = fadeStep - 556;
				if (fadeLevel < 8) fadeLevel = 0;
				if (fadeLevel >= 245) fadeLevel = 255;
				if (fadeStep >= 300 && fadeStep < 850 && fadeLevel >= 255)
					setState(115);
				break;
		case 115: // second logo
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 204	);
				graphics.drawImage(logo1Image, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
				// The second logo steps 8 per frame up to 272, then 1 per frame until 345, which
				// is 73 more frames before image loading.
				if (fadeStep >= 265) {
					fadeStep++;
					if (fadeStep >= 345)
						setState(116);
				} else fadeStep += 8;
				if (fadeStep >= 0 && fadeStep < 256)
					fadeLevel = 255 - fadeStep;
					break;
		case 117: // loading
					graphics.setColor(0);
					graphics.setClip(0, 0, 176, 204);
					graphics.fillRect(0, 0, 176, 204);
					font.drawText(texts[17]+" "+loadPercent+"%",88,132,17);
					break;
		case 201:
					drawNameEntry(graphics);
					break;
		case 202:
					drawHighScores(graphics);
					break;
		case 500:
					drawTextPage(graphics,textPageLines);
					drawCenterIcon(graphics);
					break;
		default:
					break;
		}
	}
	/**
	 * Shows the slice of iconImage from x 15 by offsetting the draw behind a fixed 15 px clip.
	 */
	private void drawRightIcon(Graphics graphics) {
		graphics.setClip(156,187,15,15);
		graphics.drawImage(iconImage,141,187,0);
	}
	/**
	 * Same spot as drawRightIcon but shows the slice from x 30.
	 */
	private void drawCenterIcon(Graphics graphics) {
		graphics.setClip(156,187,15,15);
		graphics.drawImage(iconImage,126,187,0);
	}
	/**
	 * Shows the first 15 px slice at the bottom left.
	 */
	private void drawLeftIcon(Graphics graphics) {
		graphics.setClip(10,187,15,15);
		graphics.drawImage(iconImage,10,187,0);
	}
	/**
	 * Drawn only during play.
	 */
	private void drawHomeIcon(Graphics graphics) {
		if (state!=2)
			return;
		graphics.setClip(0,0,176,204);
		graphics.drawImage(menuIcon,156,187,0);
	}
	/**
	 * visibleRows is 146 divided by the line height, so 12 rows for 12 px lines. canScrollUp and
	 * canScrollDown are set here and read by run on the next frame.
	 */
	private void drawTextPage(Graphics graphics,byte[][] textPageLines) {
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(5,34,166,150);
		graphics.setColor(0, 156, 255);
		graphics.drawRect(7,36,161,145);
		visibleRows=146/font.lineHeight;
		if (textMode==0)
			font.drawLines(textPageLines,18,38,146,-textScroll*font.lineHeight,68,true);
		else font.drawLines(textPageLines,86,38,146,-textScroll*font.lineHeight,1,true);	
		canScrollUp=false;
		if (textScroll>0) canScrollUp=true;
		canScrollDown=false;
		if (textScroll+visibleRows<textPageLines.length) canScrollDown=true;
		if (textPageLines.length>visibleRows) {
			// The marker track is 125 px. With 30 lines and 10 visible, markerStep is 625, and
			// scroll 20 puts the marker at 125 px.
			markerStep=12500/(textPageLines.length-visibleRows);
			scrollPos=textScroll;
			graphics.setClip(0,0,176,204);
			graphics.setColor(0, 156, 255);
			graphics.drawLine(
				164,44,164,169);
			font.drawText("*",163,39+scrollPos*markerStep/100,65);
		}
	}
		
	// GAME KEYS
	public final void keyPressed(int keyCode) {
		// During the logos any key skips ahead and returns. Soft keys 21 and 22 match either sign
		// through Math.abs, and keys 1 and 3 set a direction together with up, a diagonal jump.
		switch (state) {
			case 112:
				setState(115);
				fireHeld=false;
				upHeld=false;
				downHeld=false;
				// The skipping key does nothing else.
				return;
			case 115:
				setState(116);
				fireHeld=false;
				upHeld=false;
				downHeld=false;
				// The skipping key does nothing else.
				return;
			}
		// soft keys
		if (Math.abs(keyCode) == 21) {
			okPressed = true;
		}
		if (Math.abs(keyCode) == 22) {
			backPressed = true;
		}
		if (keyCode == Canvas.KEY_STAR)
			okPressed = true;
		if (keyCode == Canvas.KEY_POUND) {
			backPressed = true;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			leftHeld = true;
			upHeld = true;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			rightHeld = true;
			upHeld = true;
		}
		if (this.getGameAction(keyCode) == GameCanvas.LEFT)
			leftHeld = true;
		if (this.getGameAction(keyCode) == GameCanvas.RIGHT) {
			rightHeld = true;
		}
		if (this.getGameAction(keyCode) == GameCanvas.UP) {
			upHeld = true;
		}
		if (this.getGameAction(keyCode) == GameCanvas.DOWN) {
			downHeld = true;
		}
		if (this.getGameAction(keyCode) == GameCanvas.FIRE) {
			fireHeld = true;
			if (ignoreFire) {
				fireHeld = false;
				ignoreFire = false;
			}
		}
	}
	/**
	 * Only direction and fire flags clear on release; ok and back stay set until consumed.
	 */
	public final void keyReleased(int keyCode) {
		if (this.getGameAction(keyCode) == GameCanvas.LEFT)
			leftHeld = false;
		if (this.getGameAction(keyCode) == GameCanvas.RIGHT)
			rightHeld = false;
		if (this.getGameAction(keyCode) == GameCanvas.UP)
			upHeld = false;
		if (this.getGameAction(keyCode) == GameCanvas.DOWN)
			downHeld = false;
		if (this.getGameAction(keyCode) == GameCanvas.FIRE)
			fireHeld = false;
		if (keyCode == Canvas.KEY_NUM1) {
			leftHeld = false;
			upHeld = false;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			rightHeld = false;
			upHeld = false;
		}
	}
	/**
	 * Runs the action code of the shown item, as set when the items were built in the constructor.
	 */
	private void selectMenuItem() {
		MenuItem item=getMenuItem(menuIndex);
		switch (item.action) {
			case 0: // start
				shownScore=0;
				score=0;
				setState(110);
				break;
			case 1: // rules
				setState(103);
				textScroll=0;
				textPageLines=font.wrapText(panelTexts[0], 140);
				textMode=0;
				break;
			case 4: // about
				setState(104);
				textScroll=0;
				textPageLines=font.wrapText(panelTexts[2], 140);
				textMode=1;
				break;
			case 5: // quit
				// ok and back are cleared so a press still pending does not answer the prompt at
				// once.
				state = 203;
				okPressed = false;
				backPressed = false;
				break;
			case 6: // resume
				setState(2);
				break;
			case 7: // high scores
				setState(202);
				break;
			default:
				break;
		}
	}
	/**
	 * Each frame adds a random nudge to velocity, x in -2..2 and y in -1..3, so live particles
	 * drift downward on average.
	 */
	private void updateParticles() {
		for (int p=0; p<100; p++) {
		randomVX=randomInt(5)-2;
		randomVY=randomInt(5)-1;
		if (particleAlive[p]) {
			particleX[p]+=particleVX[p]*physicsFactor/
				physicsDivisor;
			particleY[p]+=particleVY[p]*physicsFactor/
				physicsDivisor;
			particleVX[p]+=randomVX;
			particleVY[p]+=randomVY;
			particleLife[p]--;
			if (particleLife[p]<=0)
				particleAlive[p]=false;
		}
	}
}
	/**
	 * The remainder lies within -(range-1)..range-1, so the result is 0..range-1. range must be
	 * positive, as zero makes % throw.
	 */
	public static int randomInt(int range) {
		return Math.abs(random.nextInt()%range);
	}
	/**
	 * Every change resets textScroll. Entering 110 loads the unlock level, entering 1 frees level
	 * images and resets the rows, and logo states restart fadeStep.
	 */
	public final void setState(int state) {
		textScroll=0;
		this.state=state;
			if (this.state==110) {
				unlockedLevel=highScores.unlocks[2];
				menuSelection=0;
			}
		if (state == 1) {
			releaseImages();
			resetRows();
			restartLevel = false;
		}
		if (this.state==115||this.state==112) fadeStep=0;
	}
	/**
	 * Leaving the screen mid-level sends the game to the main menu at its first item.
	 */
	public final void hideNotify() {
		if (state==2) {
			setState(1);
			menuIndex = 0;
		}
	}
}
