/*
 * Common base for screens: subclasses draw in render, react in onKey, set up in onEnter and expose
 * an int state, while the metric fields copy GameCanvas values once, when each screen is
 * constructed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
	
	GameCanvas game;
	Graphics graphics = GameCanvas.graphics;
	int tickCount;
	boolean active; 
	Image[] images;
	int phase; 
	int screenWidth = GameCanvas.screenWidth;
	int screenHeight = GameCanvas.screenHeight;
	int centerX = GameCanvas.centerX;
	int centerY = GameCanvas.centerY;
	
	public abstract void render();
	public abstract void onKey(int keyCode);
	public abstract void onEnter();
	public abstract int getState();
	public abstract void setState(int state);
}
