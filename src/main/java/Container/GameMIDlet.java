/*
 * Entry point the device runs. The constructor publishes the instance for getInstance, and
 * startApp builds the GameView and starts its thread. setDisplayable puts a screen on this
 * MIDlet's display, and quit ends the MIDlet by calling destroyApp and then notifyDestroyed.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

public final class GameMIDlet extends MIDlet {
	private static GameMIDlet instance=null;
	private GameView view=null;
	public GameMIDlet() {
		instance=this;
	}
	public static GameMIDlet getInstance() {
		return instance;
	}
	public final void setDisplayable(Displayable displayable) {
		Display.getDisplay(this).setCurrent(displayable);
	}
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
	protected final void startApp() {
		// The host calls startApp again after a pause, so the view is made once.
		if (view==null) {
			view=new GameView(this);
			view.startGameThread();
		}
	}
	protected final void pauseApp() {
		// GameView's hideNotify already takes a level back to the menu.
	}
	protected final void destroyApp(boolean unconditional) {
		// GameView saves the high scores before it calls quit.
	}
}
