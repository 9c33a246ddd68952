/**
 * Sets menuState to 4, then starts a highest-priority thread that sets menuState to 1 and
 * saveFlag[0] to 1.
 */
public class PreloadThread extends Thread{
	private final GameCanvas game;
	public PreloadThread (GameCanvas game){
		this.game = game;
		game.menuState = 4;

		Thread t = new Thread (this);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}//close constructor
	
	public void run(){
		game.menuState = 1;
		game.saveFlag[0] = 1;
	}
}
