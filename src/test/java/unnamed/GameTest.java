package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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
	static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, STAR=42, POUND=35;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		if (game!=null) return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "Container.GameMIDlet"});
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
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name)&&method.getParameterTypes().length==args.length)
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}
	/** A key press as the emulator gives it, held for two frames. */
	static void press(int key) throws Exception {
		call(game, "keyPressed", key);
		Thread.sleep(140);
		call(game, "keyReleased", key);
		Thread.sleep(80);
	}
	static void waitState(int state) throws Exception {
		for (int k=0; k<200&&num("state")!=state; k++)
			Thread.sleep(50);
		assertEquals(state, num("state"));
	}

	/** Starts level n from level select, with n unlocked. */
	static Object playLevel(int n) throws Exception {
		((byte[])get(get("highScores"), "unlocks"))[2]=(byte)n;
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
		Thread.sleep(200);
		return player;
	}

	@Test
	public void fontThatCannotBeReadThrows() throws Exception {
		try {
			call(get("font"), "load", "missing");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof Exception);
		}
	}

	@Test
	public void job01StartShowsLogosLoadingAndMenu() throws Exception {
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
		call(game, "keyPressed", DOWN);
		Thread.sleep(1500);
		call(game, "keyReleased", DOWN);
		int lines=((byte[][])get("textPageLines")).length;
		assertTrue(lines>num("visibleRows"));
		assertEquals(lines-num("visibleRows"), num("textScroll"));
		call(game, "keyPressed", UP);
		Thread.sleep(1500);
		call(game, "keyReleased", UP);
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
		Object player=playLevel(0);
		assertEquals(100, num("loadPercent"));
		assertEquals('+', ((byte[][])get("levelMap"))[4][38]);
		assertEquals(90, num(player, "x"));
		assertTrue(((java.util.Vector)get("platforms")).size()>20);
		assertEquals(1, num("dialogCount"));
		assertTrue(get("backgroundTile")!=null&&get("bonusImage")!=null);
	}

	@Test
	public void job07PlayerWalksJumpsAndLandsOnLedges() throws Exception {
		Object player=playLevel(0);
		assertEquals(780, num(player, "y"));
		assertEquals(1, num(player, "state"));
		call(game, "keyPressed", LEFT);
		Thread.sleep(600);
		call(game, "keyReleased", LEFT);
		assertTrue(num(player, "x")<60);
		press(UP);
		assertEquals(4, num(player, "state"));
		Thread.sleep(1500);
		assertEquals(740, num(player, "y"));
		assertEquals(1, num(player, "state"));
		// the camera follows upward
		placePlayer(110, 300);
		assertTrue(num("cameraY")<300);
	}
}
