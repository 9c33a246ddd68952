/*
 * Shows the dialog script chosen by game.scriptId as a sub scene over the game. Construction marks
 * the sub scene active, maps scriptId to a resource index and shows one of its lines; update draws
 * the dialog each call. A confirm key turns pages until the text is finished, then releases the
 * dialog images, clears subSceneActive and sets gate, tycoon or halt flags for certain script ids.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScriptScene {
	GameCanvas game;
	Graphics graphics;
	/**
	 * Bounds the random starting line passed to randomBelow.
	 */
	final int maxLines = 4;
	int lineIndex;
	String[] lines;
        
        public ScriptScene (GameCanvas game){
		this.game = game;
		graphics = GameCanvas.graphics;
                // Set before the index check, so an unmapped scriptId still opens the sub scene
                // but loads no lines.
                this.game.subSceneActive = true;
                int scriptIndex = scriptIndexForScene();
                if (scriptIndex >= 0){
                game.dialogView.loadImages();
                // Example: scriptId 25 maps to 2 and reads "script/script2".
                lines = GameCanvas.readLinesResource("script/script" + scriptIndexForScene());
                lineIndex = GameCanvas.randomBelow(maxLines);
                if (game.scriptId == -100){
                	lineIndex = 0;//this script always starts at its first line
                }
                // Placement matches EndingScene: x 12, 62 pixels above the bottom edge.
                game.textRenderer.setText(this.lines[lineIndex], 12, GameCanvas.screenHeight - 62, 3);
                }
	}
        
        public void update(){
                game.dialogView.draw();
		}
        
        public void handleKeyInput(int keyCode){
                // Accepts one more raw key code than EndingScene does.
                if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == -7)){
                        if (game.dialogView.isTextFinished()){
                        	game.dialogView.releaseImages();
                        	game.subSceneActive = false;
                                // Script ids with no case, such as 12 or 21, get only the two
                                // steps above.
                                switch(game.scriptId){
                              	case 9:
                                case 23:
                                        game.gateState = 1;
                                        break;
                              	case 10:
                      			case 26:
                      				// Without tutorialDone[4], this only clears subSceneActive; scene
                      				// state 8 and the stored position wait for the flag.
                      				if (game.tutorialDone[4] == 1){
                      					game.tycoonFlag = true;
                      					game.gateState = 0;
                      					game.storePlayerPos();
                      					game.scene.setState(8);
                      				}
                      				break;
                              	case 20:
                              		game.gateState = 4;
                                    // Script 20 also resets the text renderer and sets its indent
                                    // to 2.
                                    game.textRenderer.reset();
                              		game.textRenderer.setIndent (2);
                              		break;
                              	case 24:
                              	case 28:
                              		game.gateState = 2;
                              		break;
                              	case 25:
                              	case 27:
                              		// The halt is set whether or not tutorialDone[5] is set; only the
                              		// finish and scene state 9 depend on it.
                              		game.scriptHalt = true;
                              		if (game.tutorialDone[5] == 1){
                              			game.scriptFinished = true;
                              			game.scene.setState(9);
                              			game.storePlayerPos();
                              		}
                              		break;
                                }
                        }else{//text not finished
                        	// Each press before the text is finished moves one page on.
                        	game.dialogView.pageIndex++;
                        }
                                
                }
        }
        
        /**
         * Maps a scriptId to its resource number; the numbers do not follow the id order, e.g. 10
         * gives 1 and -100 gives 16, and any unlisted id gives -1.
         */
        public int scriptIndexForScene(){
        	switch(game.scriptId){//match scene with script resource to read
            case 10:
                    return 1;
            case 25:
            	return 2;
            case 27:
		return 3;
            case 21:
		return 4;
            case -100:
                    return 16;
            case 22:
                    return 15;
            case 9:
                    return 10;
            case 20:
                    return 14;
            case 12:
                    return 0;
            case 28:
                    return 5;
            case 24:
                    return 7;
            case 26:
                    return 8;
            case 6:
                    return 6;
            case 11:
                    return 9;
            case 23:
                    return 13;
            case 7:
                    return 11;
            case 5:
                    return 12;
        	}
        	return -1;
        }

}
