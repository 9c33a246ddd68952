/*
 * Draws the dialog box for a running scenario: a tiled background strip, the current page of text
 * through game.textRenderer, a speaker portrait, a name banner, and a marker while
 * game.storyScheme is active. loadImages must run before draw, because draw reads sprites and
 * speakerNames; releaseImages drops them again. The escape character that game.textRenderer holds
 * after drawing picks the speaker name, the portrait and the side the banner goes on. pageIndex
 * and lastLine together let isTextFinished tell whether the current script line has been paged
 * through.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogView
{
    GameCanvas game;
    Graphics graphics;
    String speakerName;        // 角色名称
    /**
     * Indexed by escape character: 'A'..'Z' use entries 0..25 and 'a'..'q' use entries 26..42.
     */
    String[] speakerNames;      // 所有角色名称
    Image faceImage;
    Image[] sprites;
    Image[] faceImages;
    /**
     * Compared with the escape character so that a 'C'..'U' portrait reloads only when the speaker
     * changes; loadImages sets it to 'a', which matches no portrait, so the first such face always
     * loads.
     */
    char currentFace;        // 当前头像
    int pageIndex;           // page shown, 3 lines each
    int lastLine;          // last line drawWrapped reached
    int bannerWidth;           // 角色名称长度 
    int currentLine; 
//===========================================================
    public DialogView(GameCanvas game) {
        this.game= game;
        graphics= GameCanvas.graphics;
    }
//===========================================================
    public void updateSpeakerName()
    {
        // Any other character, including 'x', leaves the name empty; for example 'c' reads entry
        // 26 + 2 = 28.
        if (game.textRenderer.escapeChar >= 'A' && game.textRenderer.escapeChar <= 'Z') {
            speakerName= speakerNames[game.textRenderer.escapeChar - 'A'];
        } else if (game.textRenderer.escapeChar  >= 'a' && game.textRenderer.escapeChar  <= 'q') {
            speakerName= speakerNames[26 + game.textRenderer.escapeChar - 'a'];
        } else {
            speakerName= "";
        }
        // Two end caps of sprites[3]'s width plus the 100 pixels of middle pieces that
        // drawNameBanner lays down; drawNameBanner places the right cap with this value, so this
        // must run first.
        bannerWidth= sprites[3].getWidth() * 2 + 100; // 名称横幅宽度
    }

    public void drawNameBanner(int xpos)
    {
        // The middle piece is stamped at 100 one-pixel steps after the left cap; the caps are then
        // drawn over its ends, and all pieces sit just above the bottom frame sprites[0].
        for (int i= 0; i < 100; i++) {
            graphics.drawImage(sprites[4], xpos + 15 + sprites[3].getWidth() + i, GameCanvas.screenHeight - sprites[0].getHeight()  + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawImage(sprites[3], xpos + 15, GameCanvas.screenHeight - sprites[0].getHeight()  + 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(sprites[5], xpos + 15 + bannerWidth, GameCanvas.screenHeight - sprites[0].getHeight() + 1, Graphics.BOTTOM | Graphics.RIGHT);
        // sprites[6] and sprites[7] bracket a 140-pixel span that starts at xpos, the width draw
        // assumes when it centres the name.
        graphics.drawImage(sprites[6], xpos, GameCanvas.screenHeight - sprites[0].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(sprites[7], xpos + 140, GameCanvas.screenHeight - sprites[0].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void draw()
    {
        int i;
        final int MARGIN=9;

    // 导入背景图
        int len = (GameCanvas.screenWidth-MARGIN*2)/ sprites[1].getWidth() + 1;
        for (i= 0; i < len; i++) {
            graphics.drawImage(sprites[1], MARGIN + i * sprites[1].getWidth(), GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The margins apply only to the wrapped script text and are set back to zero before the
        // name is drawn below.
        game.textRenderer.setMargins(12, 16);
        // pageIndex counts 3-line pages. The returned last line drives isTextFinished.
        lastLine= game.textRenderer.drawWrapped(pageIndex * 3);
        game.textRenderer.setMargins(0,0);

        // Runs after drawWrapped so that the name and portrait use the escape character as it
        // stands after this frame's text.
        updateSpeakerName();

        // Faces 'A' and 'B' are cut from the heroFace sheet once and cached in game.iconImages.
        // The sheet itself is dropped right away.
        if (game.textRenderer.escapeChar == 'A') { // 大头像
            if (game.iconImages[0] == null){
                faceImages= GameCanvas.loadImageSheet("heroFace");
                game.iconImages[0]=faceImages[0];
                faceImages=null;
                if (currentFace != game.textRenderer.escapeChar) currentFace= game.textRenderer.escapeChar;
            }
            graphics.drawImage(game.iconImages[0], 0, GameCanvas.screenHeight - sprites[0].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } else if (game.textRenderer.escapeChar == 'B') { // 大头像
            if (game.iconImages[1] == null){
                faceImages= GameCanvas.loadImageSheet("heroFace");
                game.iconImages[1]=faceImages[1];
                faceImages=null;
                if (currentFace != game.textRenderer.escapeChar) currentFace= game.textRenderer.escapeChar;
            }
            graphics.drawImage(game.iconImages[1], -9, GameCanvas.screenHeight - sprites[0].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } else if (game.textRenderer.escapeChar >= 'C' && game.textRenderer.escapeChar <= 'U') { // 大头像
            // Portraits 'C'..'U' load from face/face0..face/face18; for example 'E' loads
            // face/face2.
            if (currentFace != game.textRenderer.escapeChar) {
                faceImage = GameCanvas.loadImage("face/face" + (game.textRenderer.escapeChar - 'C'));
                currentFace = game.textRenderer.escapeChar;
            }
            graphics.drawImage(faceImage, GameCanvas.screenWidth, GameCanvas.screenHeight - sprites[0].getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }

        // The frame is drawn after the portrait so it overlaps the portrait's lower edge.
        graphics.drawImage(sprites[0], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT); // 前左
        graphics.drawImage(sprites[2], GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        // With a left portrait the banner sits at the right and the name is centred 70 pixels in
        // from the right edge, half of the 140-pixel banner; 'x' draws no banner, and any other
        // character draws it on the left, even with an empty name.
        if (game.textRenderer.escapeChar == 'A' || game.textRenderer.escapeChar == 'B') { // 头像在左右
            drawNameBanner(GameCanvas.screenWidth - 140);	// 横幅在右
            game.textRenderer.drawText(speakerName, GameCanvas.screenWidth - 70 - GameCanvas.textWidth(speakerName) / 2, GameCanvas.screenHeight - 88, false);
        }else if (game.textRenderer.escapeChar != 'x') {
            drawNameBanner(0);	// 横幅在左
            game.textRenderer.drawText(speakerName, 70 - GameCanvas.textWidth(speakerName) / 2, GameCanvas.screenHeight - 88, false);	//名字文字
        }
        if (game.storyScheme.active)
            graphics.drawImage(sprites[8], GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 62, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public boolean isTextFinished()
    {
        // Text is done once the page's last line reaches lastLine. lastLine 10 finishes at
        // pageIndex 3 (3 * 3 + 2 = 11).
        if (pageIndex * 3 + 2 >= lastLine) return true;
        return false;
    }

    /**
     * Starts the next script line at its first page; currentLine is left to StoryEvent, which
     * advances it itself.
     */
    public void reset() {
        bannerWidth= 0;
        pageIndex= 0;
        lastLine= 0;
    }

    public void releaseImages() {
        reset();
        speakerName=null;
        sprites= GameCanvas.releaseImages(sprites);
        // Drops the cached portrait at index (mapStage + 1) % 2, for example index 0 when mapStage
        // is 1.
        game.iconImages[(WorldMap.mapStage + 1) % 2] = null;
        faceImage = null;
        faceImages= GameCanvas.releaseImages(faceImages);
        speakerNames= GameCanvas.releaseStrings(speakerNames);
        System.gc();
    }

    public void loadImages()
    {
        // Sheets load only when absent, so the repeated calls from playScenario reuse them until
        // releaseImages.
        if (sprites == null) {
            sprites= GameCanvas.loadImageSheet("script");
        }
        if (speakerNames == null) {
    		speakerNames= GameCanvas.readLinesResource("npcName");	//角色名称
        }
        currentFace= 'a';
    }
}
