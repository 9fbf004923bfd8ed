/*
 * Boots the real MIDlet under MicroEmulator, pushes keys into the running GameView and reads its
 * public state. All tests share one running game and run in name order, so each job continues from
 * the screen the previous one left. fontThatCannotBeReadThrows sorts first, job01 walks the
 * startup screens, and job99 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the phone would, and drives the GameView
 * through its public members. Its classes come from the emulator's class loader, so by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static Object game;
	/**
	 * Key codes as the emulator delivers them: negative for the arrows and fire, and the character
	 * codes of '*' and '#' for STAR and POUND.
	 */
	static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, STAR=42, POUND=35;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		if (game!=null) return;
		System.setProperty("java.awt.headless", "true");
		// The memory option keeps the record store inside this run, so every run starts with empty
		// scores and no unlocks.
		Headless.main(new String[] {"--rms", "memory", "Container.GameMIDlet"});
		// Polls up to 100 times at 100 ms for the MIDlet's current screen, which is the GameView.
		for (int k=0; k<100&&game==null; k++) {
			Thread.sleep(100);
			if (MIDletBridge.getCurrentMIDlet()!=null)
				game=Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}
	static Object get(Object target, String name) throws Exception {
		Field field=target.getClass().getField(name);
		return field.get(target);
	}
	static Object get(String name) throws Exception {
		return get(game, name);
	}
	static int num(Object target, String name) throws Exception {
		return ((Number)get(target, name)).intValue();
	}
	static int num(String name) throws Exception {
		return num(game, name);
	}
	static void set(Object target, String name, Object value) throws Exception {
		target.getClass().getField(name).set(target, value);
	}
	static void set(String name, Object value) throws Exception {
		set(game, name, value);
	}
	static Object call(Object target, String name, Object... args) throws Exception {
		// Picks the first public method with this name and argument count. invoke unboxes the
		// boxed ints, and an exception thrown inside arrives wrapped in InvocationTargetException.
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name)&&method.getParameterTypes().length==args.length)
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}
	/** A key press as the emulator gives it, held for three frames. */
	static void press(int key) throws Exception {
		hold(key, 200);
	}
	static void hold(int key, int millis) throws Exception {
		call(game, "keyPressed", key);
		Thread.sleep(millis);
		call(game, "keyReleased", key);
		// The pause after release keeps back-to-back presses from merging into one held key.
		Thread.sleep(80);
	}
	static void waitState(int state) throws Exception {
		// Gives the view up to 200 times 50 ms, 10 s in all, to reach the state.
		for (int k=0; k<200&&num("state")!=state; k++)
			Thread.sleep(50);
		assertEquals(state, num("state"));
	}

	/** Starts level n from level select, with n unlocked. */
	static Object playLevel(int n) throws Exception {
		((byte[])get(get("highScores"), "unlocks"))[2]=(byte)n;
		// Writing unlocks[2] first makes level n selectable. setState 110 jumps straight to level
		// select, and state 2 means play has begun.
		call(game, "setState", 110);
		set("menuSelection", n);
		press(FIRE);
		waitState(2);
		assertEquals(n, num("level"));
		return get("player");
	}
	/** Puts the player's feet at x, y and lets a few frames run. */
	static Object placePlayer(int x, int y) throws Exception {
		Object player=get("player");
		set(player, "x", x);
		set(player, "y", y);
		// The 200 ms lets a few frames run the platform, creature and exit checks at the new
		// place.
		Thread.sleep(200);
		return player;
	}

	@Test
	public void fontThatCannotBeReadThrows() throws Exception {
		try {
			// Calls load on the live font with a name that has no resource; reflection wraps
			// whatever load throws.
			call(get("font"), "load", "missing");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof Exception);
		}
	}

	@Test
	public void job01StartShowsLogosLoadingAndMenu() throws Exception {
		// Startup: state 112 waits for FIRE, 115 follows, and the menu, state 1, comes once
		// loading reaches 100.
		waitState(112);
		press(FIRE);
		assertEquals(115, num("state"));
		press(FIRE);
		waitState(1);
		assertEquals(100, num("loadPercent"));
		assertEquals(0, num("menuIndex"));
	}

	@Test
	public void job02MenuCyclesAndWraps() throws Exception {
		// The menu has five entries: UP from 0 wraps to 4, and DOWN from 4 comes back to 0.
		press(UP);
		assertEquals(4, num("menuIndex"));
		press(DOWN);
		assertEquals(0, num("menuIndex"));
		press(DOWN);
		assertEquals(1, num("menuIndex"));
	}

	@Test
	public void job03RulesAndAboutScrollWithinLimits() throws Exception {
		set("menuIndex", 1);
		press(FIRE);
		assertEquals(103, num("state"));
		// Holding DOWN long enough scrolls to the end and stops at lines minus visibleRows;
		// holding UP stops at 0.
		hold(DOWN, 1500);
		int lines=((byte[][])get("textPageLines")).length;
		assertTrue(lines>num("visibleRows"));
		assertEquals(lines-num("visibleRows"), num("textScroll"));
		hold(UP, 1500);
		assertEquals(0, num("textScroll"));
		press(POUND);
		assertEquals(1, num("state"));
		set("menuIndex", 3);
		press(FIRE);
		assertEquals(104, num("state"));
		press(FIRE);
		assertEquals(1, num("state"));
	}

	@Test
	public void job05LevelSelectWrapsAndKeepsLockedLevels() throws Exception {
		set("menuIndex", 0);
		press(FIRE);
		assertEquals(110, num("state"));
		// The selection wraps from 0 to 7. unlocks[2] is still 0 from the empty store, so STAR on
		// level 1 leaves this screen unchanged.
		press(UP);
		assertEquals(7, num("menuSelection"));
		press(DOWN);
		press(DOWN);
		assertEquals(1, num("menuSelection"));
		press(STAR);
		assertEquals(110, num("state"));
		press(POUND);
		assertEquals(1, num("state"));
	}

	@Test
	public void job06LevelLoadsImagesMapDialogsAndObjects() throws Exception {
		// Every level from 7 down to 1 loads a player and more than one sprite; level 0 is checked
		// in detail last.
		for (int n=7; n>0; n--)
			assertTrue(playLevel(n)!=null&&((Vector)get("sprites")).size()>1);
		Object player=playLevel(0);
		assertEquals(100, num("loadPercent"));
		assertEquals('+', ((byte[][])get("levelMap"))[4][38]);
		// 90 is the centre of tile column 4: 4*20+10.
		assertEquals(90, num(player, "x"));
		assertTrue(((Vector)get("platforms")).size()>20);
		assertEquals(1, num("dialogCount"));
		assertTrue(get("backgroundTile")!=null&&get("bonusImage")!=null);
	}

	@Test
	public void job07PlayerWalksJumpsAndLandsOnLedges() throws Exception {
		Object player=playLevel(0);
		// Level 0 starts with the feet on a ledge top at 780, which is tile row 39.
		assertEquals(780, num(player, "y"));
		assertEquals(1, num(player, "state"));
		hold(LEFT, 600);
		assertTrue(num(player, "x")<60);
		press(UP);
		assertEquals(4, num(player, "state"));
		Thread.sleep(1500);
		// After the jump the player stands two rows higher, at 740.
		assertEquals(740, num(player, "y"));
		assertEquals(1, num(player, "state"));
		// the camera follows upward
		placePlayer(110, 300);
		assertTrue(num("cameraY")<300);
	}

	/** The first element of a Vector field whose class has the given name. */
	static Object find(String vector, String className) throws Exception {
		for (Object element : (Vector)get(vector))
			if (element.getClass().getSimpleName().equals(className)) return element;
		return null;
	}

	@Test
	public void job07PlatformsMoveAndCrumble() throws Exception {
		playLevel(1);
		Object moving=null;
		for (Object platform : (Vector)get("platforms"))
			if (num(platform, "kind")==1) moving=platform;
		int x=num(moving, "x");
		Thread.sleep(300);
		assertTrue(num(moving, "x")!=x);
		for (int k=0; k<60; k++) {
			Thread.sleep(62);
			// Over about 3.7 s, the moving platform of level 1 stays between 0 and 160 px.
			assertTrue(num(moving, "x")>=0&&num(moving, "x")<=160);
		}
		playLevel(0);
		Object crumbling=null;
		for (Object platform : (Vector)get("platforms"))
			if (num(platform, "kind")==2) crumbling=platform;
		// x+10 is the middle of the 20 px platform, and its y is where feet stand.
		int px=num(crumbling, "x")+10, py=num(crumbling, "y");
		placePlayer(px, py);
		assertEquals(1, num(crumbling, "cycle"));
		// 1.2 s is past readyTime, one second after the step, so the platform has fallen away.
		Thread.sleep(1200);
		assertEquals(null, call(game, "platformAt", px, py));
		// 4.7 s after the step is past readyTime+3000, so the platform is back.
		Thread.sleep(3500);
		assertEquals(0, num(crumbling, "cycle"));
		assertEquals(crumbling, call(game, "platformAt", px, py));
	}

	@Test
	public void job08CreaturesHurtBonusesScoreAndRestartRule() throws Exception {
		playLevel(0);
		Object roamer=find("sprites", "Roamer");
		Object player=placePlayer(num(roamer, "x"), num(roamer, "y"));
		// The Roamer hits for 10, so 100 becomes 90, and the player is flashing in hurt state 6.
		assertEquals(90, num(player, "energy"));
		assertEquals(6, num(player, "state"));
		assertTrue(num("flashTimer")>0);
		placePlayer(90, 700);
		// The type 1 bonus at 90,700 adds 10 points, sets lifeTimer to 10 and puts its spawnTime
		// in the future.
		assertEquals(10, num("score"));
		assertEquals(10, num("lifeTimer"));
		long back=0;
		for (Object creature : (Vector)get("enemies"))
			back=Math.max(back, ((Long)get(creature, "spawnTime")).longValue());
		assertTrue(back>System.currentTimeMillis());
		// energy 0 on level 0 goes on to level 4, a fall there to level 6, and anywhere else to the menu
		set(player, "energy", 5);
		set("flashTimer", 0);
		// With energy at 5 the next hit is fatal, and clearing flashTimer lets it count at once.
		roamer=find("sprites", "Roamer");
		placePlayer(num(roamer, "x"), num(roamer, "y"));
		waitState(2);
		assertEquals(4, num("level"));
		// y 1300 is below the level, which counts as falling out.
		placePlayer(90, 1300);
		assertEquals(6, num("level"));
		placePlayer(90, 1300);
		waitState(1);
	}

	@Test
	public void job08ProjectilesHurtAndDie() throws Exception {
		playLevel(4);
		Object player=placePlayer(110, 900);
		// Level 4 fires one projectile; within 4.5 s it reaches the player, costs 20 energy and is
		// removed.
		assertEquals(1, ((Vector)get("projectiles")).size());
		Thread.sleep(4500);
		assertEquals(0, ((Vector)get("projectiles")).size());
		assertEquals(80, num(player, "energy"));
	}

	@Test
	public void job09DialogsPageScrollAndResumeWithShiftedTimers() throws Exception {
		Object player=playLevel(0);
		// 30,740 holds the level's dialog trigger; state 120 shows the dialog page with the rock
		// image.
		placePlayer(30, 740);
		assertEquals(120, num("state"));
		assertEquals(get("rockImage"), get("pageImage"));
		long active=((Long)get(player, "activeTime")).longValue();
		press(FIRE);
		assertTrue(((byte[][])get("dialogLines")).length>6);
		press(DOWN);
		// Scrolling down makes the offset negative, as drawLines expects, and UP returns it to 0.
		assertTrue(num("dialogScroll")<0);
		press(UP);
		assertEquals(0, num("dialogScroll"));
		press(FIRE);
		assertEquals(2, num("state"));
		// Resuming moves timers on by the time spent in the dialog, so activeTime is later than
		// before.
		assertTrue(((Long)get(player, "activeTime")).longValue()>active);
	}

	@Test
	public void job10ExitEndsLevelAndLastDialogStartsNext() throws Exception {
		playLevel(1);
		set("score", 0);
		// A ledge in the top rows opens the exit, and FIRE there ends the level, adding 10 to the
		// score of 0.
		placePlayer(90, 20);
		assertTrue(((Boolean)get("exitAvailable")).booleanValue());
		press(FIRE);
		assertEquals(10, num("score"));
		press(FIRE);
		assertEquals(120, num("state"));
		// The second FIRE opens the last dialog, whose id equals dialogCount; POUND then starts
		// level 2 and unlocks it.
		assertEquals(num("dialogCount"), num("dialogId"));
		press(POUND);
		waitState(2);
		assertEquals(2, num("level"));
		assertEquals(2, ((byte[])get(get("highScores"), "unlocks"))[2]);
	}

	@Test
	public void job11PauseResumesAndLeaves() throws Exception {
		playLevel(0);
		press(POUND);
		// POUND pauses, state 119, and POUND again resumes. POUND then STAR asks to leave, state
		// 333, where POUND returns to play and a second STAR goes to the menu.
		assertEquals(119, num("state"));
		press(POUND);
		assertEquals(2, num("state"));
		press(POUND);
		press(STAR);
		assertEquals(333, num("state"));
		press(POUND);
		assertEquals(2, num("state"));
		press(POUND);
		press(STAR);
		press(STAR);
		assertEquals(1, num("state"));
	}

	@Test
	public void job12TimeUpOpensDialogThenLevelEnd() throws Exception {
		playLevel(3);
		assertTrue(((Boolean)get("timedLevel")).booleanValue());
		set("levelTimeLeft", 2L);
		Thread.sleep(3000);
		assertEquals(120, num("state"));
		assertEquals(1, num("dialogId"));
		press(FIRE);
		press(FIRE);
		assertEquals(121, num("state"));
	}

	@Test
	public void job13NameEntryStoresTheName() throws Exception {
		set("score", 500);
		// From the level end, a score of 500 makes the table, so STAR opens name entry, state 201.
		press(STAR);
		assertEquals(201, num("state"));
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		// RIGHT moves the letter choice and each FIRE adds it, giving two equal letters.
		assertEquals("ББ", get("nameInput"));
		press(POUND);
		press(POUND);
		press(STAR);
		waitState(202);
		Object scores=get("highScores");
		assertEquals(500, ((int[])get(scores, "scores"))[0]);
		// After the POUNDs and STAR, the stored name's first byte indexes a space in texts[0], so
		// names are kept as indices into that text.
		assertEquals(' ', ((String[])get("texts"))[0].charAt(((byte[][])get(scores, "names"))[0][0]));
	}

	@Test
	public void job14HighScoresKeepOrderAndOutliveARestart() throws Exception {
		Object scores=get("highScores");
		int[] table=(int[])get(scores, "scores");
		for (int score : new int[] {300, 700, 100, 300, 50, 20})
			call(scores, "add", score, new byte[] {(byte)(score/100)});
		assertEquals("[700, 500, 300, 300, 100]", java.util.Arrays.toString(table));
		assertEquals(3, ((byte[][])get(scores, "names"))[2][0]);
		call(scores, "save");
		Object loaded=scores.getClass().newInstance();
		call(loaded, "load");
		assertEquals(java.util.Arrays.toString(table), java.util.Arrays.toString((int[])get(loaded, "scores")));
		assertEquals(((byte[])get(scores, "unlocks"))[2], ((byte[])get(loaded, "unlocks"))[2]);
		// a score below the fifth goes straight to the table
		call(game, "setState", 121);
		set("score", 10);
		// Score 10 is below the fifth entry, 100, so STAR skips name entry and shows the table,
		// state 202.
		press(STAR);
		assertEquals(202, num("state"));
		press(POUND);
		set("menuIndex", 2);
		// Menu entry 2 opens the same table, and FIRE closes it to the menu.
		press(FIRE);
		assertEquals(202, num("state"));
		press(FIRE);
		assertEquals(1, num("state"));
	}

	@Test
	public void job15WinningShowsWinScreenFinalTextThenTable() throws Exception {
		// Finishing level 7, the last, sets winGame; STAR then shows the win screen, state 500,
		// and FIRE shows the table.
		playLevel(7);
		placePlayer(90, 20);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(121, num("state"));
		assertTrue(((Boolean)get("winGame")).booleanValue());
		press(STAR);
		assertEquals(500, num("state"));
		press(FIRE);
		assertEquals(202, num("state"));
	}

	@Test
	public void job16HidingMidLevelReturnsToMenu() throws Exception {
		playLevel(0);
		// Calls hideNotify as the host does when the canvas is hidden.
		call(game, "hideNotify");
		assertEquals(1, num("state"));
	}

	@Test
	public void job99ExitAsksThenSavesAndEnds() throws Exception {
		// Named to sort last because confirming exit saves and ends the MIDlet.
		call(game, "setState", 1);
		set("menuIndex", 4);
		press(FIRE);
		// Menu entry 4 asks to exit, state 203; POUND cancels, and STAR later confirms.
		assertEquals(203, num("state"));
		press(POUND);
		assertEquals(1, num("state"));
		press(FIRE);
		((byte[])get(get("highScores"), "unlocks"))[2]=5;
		press(STAR);
		// After confirming, state 100 is set, and the unlock written just before is found in the
		// store.
		assertEquals(100, num("state"));
		Object loaded=get("highScores").getClass().newInstance();
		call(loaded, "load");
		assertEquals(5, ((byte[])get(loaded, "unlocks"))[2]);
	}
}
