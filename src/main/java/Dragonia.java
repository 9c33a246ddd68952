/*
 * MIDlet entry point: the first startApp builds a GameCanvas and starts its thread, and later
 * starts go to onResume, which does nothing. initDisplay creates a canvas and makes it current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dragonia extends MIDlet
{
	GameCanvas canvas;
	Display display;

	/**
	 * Static, so a nonzero value sends every later startApp to onResume.
	 */
	public static int launchCount = 0; //启动计数器
//============================================================
	public Dragonia() {}

	public void startApp()
	{
		if (launchCount==0) {
			new GameCanvas (this, 0).startThread();
			launchCount++;
		} else {
			onResume();
		}
	}

	public void pauseApp() {}


	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}


	//===============================================================

	public void initDisplay() {
		canvas=new GameCanvas(this);
		display=Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void onResume() {}

	public void reinitDisplay() {
		initDisplay();
	}

	public void resumeFromPause() { onResume(); }
}
