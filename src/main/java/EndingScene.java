/*
 * Shows a four-part ending, each part an image from the "ending" sheet with lines read from
 * "ending/ending" plus its index. The confirm keys page through a line, then step to the next
 * line, then load the next part; after the fourth part, popup 152 opens. getState waits for that
 * popup's result of 3: popUpState 0 resets the world to map 0, saves and reloads story events,
 * while any other state goes to scene state 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EndingScene extends BaseScreen {
	Image[] frames;

	String[] texts;
	/**
	 * Selects both frames[endingIndex] and the text resource; reaching 4 opens the popup instead
	 * of loading more text.
	 */
	int endingIndex;

	public EndingScene(GameCanvas game) {
		System.out.println("=======================Ending===========================");

		super.game = game;
		loadEnding();
	}
	
	public void loadEnding(){
		frames = GameCanvas.loadImageSheet("ending");
		game.dialogView.loadImages();
		texts = GameCanvas.readLinesResource("ending/ending0");
		game.textRenderer.setText(this.texts[0], 12, GameCanvas.screenHeight - 62, 3);

	}
	public void onKey(int keyCode){
		if ((keyCode == -5) || (keyCode == Canvas.KEY_NUM5)){
			if (game.dialogView.isTextFinished()){
				if (game.dialogView.currentLine >= texts.length - 1){//end of text -> next script
					endingIndex++;
					if(endingIndex == 4){
						game.showPopUp(152);
					}else{
						//cleanup
						game.dialogView.reset();
						// Clearing the line first keeps currentLine in range of the newly loaded
						// texts, which may be shorter.
						game.dialogView.currentLine = 0;
						texts = GameCanvas.readLinesResource("ending/ending" + endingIndex);
						game.textRenderer.setText(this.texts[0], 12, GameCanvas.screenHeight - 62, 3);
					}

				}else{//still text to go
					game.dialogView.reset();
					game.dialogView.currentLine++;
					game.textRenderer.setText(this.texts[game.dialogView.currentLine], 12, GameCanvas.screenHeight - 62, 3);
					}
			}else{//text not finished
				// A press before the line is fully shown turns to its next page instead of
				// skipping ahead.
				game.dialogView.pageIndex++;
			}
		}

	}

	public void render() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (!active && !game.popUpOpen){
			graphics.drawImage(frames[endingIndex], centerX, centerY - 30, Graphics.HCENTER | Graphics.VCENTER);
			game.dialogView.draw();
		}
	}

	public void onEnter() {
	}
	@Override
	public int getState(){
		// While active, which setState sets, the result is 3; on every other path it is 2.
		if (active){
			return 3;
		}
		else if (game.popUpOpen || game.popUpResult == 3){
			if (game.popUpResult == 3){
				GameCanvas.sound.stop();
				if(game.popUpId == 152){
					if(game.popUpState == 0){
					game.resetWorld();
					game.nextMapId = 0;
					setState(10);
					game.commitSave();
					game.storyScheme.loadEvent();
					game.storyScheme.computeQuestStage();
					}else{
						setState(1);
					}
					game.closePopUp();
					return 2;
				}
			}
		}
		return 2;
	}

	public void setState(int newState) {
		active = true;
		tickCount = newState;

	}
}
