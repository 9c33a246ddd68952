/*
 * Death popup. drawMenu paints two choices with a highlight bar and a scrolling hint line, and
 * handleKey moves the highlight or acts on it. Choice 0 leaves, either for the village or for the
 * world map, reloads saved data and applies an experience penalty. Choice 1 shows one of two
 * popups depending on whether item 202 is held. revive restores the player's health, mana and
 * visibility and starts the blink.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DeathMenu {

	GameCanvas game;
	Graphics graphics;
	// 当前选项
	int selectedIndex;
	// 文字滚动量
	int textScroll;
	// 滚动显示的文本
	String deadMenuText[];

	/**
	 * Images 1 and 2 of the hotMenuSkill sheet, placed at the two ends of the highlight bar.
	 */
	Image[] menuIcons;

	public DeathMenu(GameCanvas gc) {
		game = gc;
		graphics = GameCanvas.graphics;

		// One hint line per choice, indexed by selectedIndex.
		deadMenuText = GameCanvas.readLinesResource("deadMenu");
		menuIcons = new Image[2];
		Image icons[] = GameCanvas.loadImageSheet("hotMenuSkill");
		menuIcons[0] = icons[1];
		menuIcons[1] = icons[2];
		icons = null;
	}

	public void drawMenu() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		game.drawPopUpFrame(168, 88);
		// 设置
		graphics.setColor(0xE9C157);
		// Three rectangles of 21, 19 and 17 px, each starting 1 px lower, form an edged bar;
		// choices are 22 px apart.
		graphics.fillRect(GameCanvas.centerX - 73,
				GameCanvas.centerY - 38 + selectedIndex * 22, 146, 21);
		graphics.setColor(0xB81E58);
		graphics.fillRect(GameCanvas.centerX - 73,
				GameCanvas.centerY - 37 + selectedIndex * 22, 146, 19);
		graphics.setColor(0xF81A6E);
		graphics.fillRect(GameCanvas.centerX - 73,
				GameCanvas.centerY - 36 + selectedIndex * 22, 146, 17);
		// The TOP|LEFT and TOP|RIGHT anchors put the icons at both ends of the bar.
		graphics.drawImage(menuIcons[0], GameCanvas.centerX - 73, GameCanvas.centerY - 38
				+ selectedIndex * 22, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(menuIcons[1], GameCanvas.centerX + 73, GameCanvas.centerY - 38
				+ selectedIndex * 22, Graphics.TOP | Graphics.RIGHT);
		if (WorldMap.mapStage == 0) {
			game.textRenderer.drawText("村庄", GameCanvas.centerX - 68,
					GameCanvas.centerY - 36, false);
		} else {
			game.textRenderer.drawText("世界地图", GameCanvas.centerX - 68, GameCanvas.centerY
					- 36, false);
		}
		game.textRenderer.drawText("使用复活药("+game.getItemCount(202)+"个)", GameCanvas.centerX
				- 68, GameCanvas.centerY - 14, false);
		graphics.setColor(0x210000);
		game.fillBox(GameCanvas.centerX - 72, GameCanvas.centerY + 15, 144, 21, 2);
		game.textRenderer.setMargins(GameCanvas.centerX - 70, GameCanvas.centerX - 70);
		// The clip keeps the scrolling hint inside its box; it is reset below because graphics is
		// shared.
		graphics.setClip(GameCanvas.centerX - 68, GameCanvas.centerY + 16, 136, 21);
		// 显示滚动文本
		game.textRenderer.drawText(deadMenuText[selectedIndex], GameCanvas.centerX + 68
				- textScroll, GameCanvas.centerY + 16, true);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		game.textRenderer.setMargins(0, 0);

		// 文字滚动量
		if (GameCanvas.centerX + 68 - textScroll
				+ GameCanvas.textWidth(deadMenuText[selectedIndex]) < GameCanvas.centerX
				- 68 - 100) {
			textScroll = 0;
		}
		textScroll += 5;
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case -1:
			textScroll = 0;
			// Both keys add 1 modulo 2, which toggles between the two choices; the scroll is reset
			// so the new hint starts at the right edge.
			selectedIndex = ++selectedIndex % 2;
			break;
		case Canvas.KEY_NUM8:
		case -2:
			textScroll = 0;
			selectedIndex = ++selectedIndex % 2;
			break;
		case Canvas.KEY_NUM5:
		case -5:
			if (selectedIndex == 0) {
				if(WorldMap.mapStage==0){
					returnToVillage();
				}else{
					returnToWorldMap();
				}
				// Story jump flags and the HUD are cleared before the saved data is reloaded.
				game.storyScheme.jumpRequested = false;
				game.storyScheme.busy = false;
				game.hudHidden = false;
				// 如果自动存档关闭
				if (!game.autoSaveEnabled) {
					game.loadProgress(false);
					game.loadDragon(false);
				} else {
					game.loadAll();
				}
				// exp is zeroed, then minus a tenth of getExpToNextLevel() is passed to addExp. For
				// example, 1000 gives -100.
				GameCanvas.party[WorldMap.mapStage].exp = 0;
				GameCanvas.party[WorldMap.mapStage].addExp(-GameCanvas.party[WorldMap.mapStage].getExpToNextLevel() / 10);
			} else if (selectedIndex == 1) {
				// Popup 82 shows when none of item 202 is held, and 36 otherwise; no revive
				// happens here.
				if (game.getItemCount(202)==0) {
					game.showPopUp(82);
				} else {
					game.showPopUp(36);
				}
			}
			break;
		}
	}

	public void returnToVillage() {
		// Stats sync before any pending story jump is cancelled and the map is switched.
		GameCanvas.syncStageStats();
		// 清空同伴
        if (game.storyScheme.hasPendingJump()) {
			game.storyScheme.cancelJump();
        }
		// The current and cursor maps both become the town map, and then the scene switches to
		// state 3.
		game.nextMapId = game.townMapId;
		WorldMap.currentMap = game.nextMapId;
		WorldMap.cursorMap = WorldMap.currentMap;
		System.out.println("11 WorldMap.beforeWorldCursor // "
				+ WorldMap.currentMap);
		game.scene.setState(3);
	}

	public void returnToWorldMap() {
		GameCanvas.syncStageStats();
		if (game.storyScheme.hasPendingJump()) {
			game.storyScheme.cancelJump();
		}
		WorldMap.cursorMap = WorldMap.currentMap;
		// Restores the stage saved before the map opened and zeroes nextMapId.
		GameCanvas.stage = game.prevStage;
		game.nextMapId = 0;
		// Switches the scene to state 10, then changes the active dragon's stat 0 by -10 and stat
		// 2 by +10.
		game.scene.setState(10);
		GameCanvas.dragonStates[game.activeDragon].addStat(0, -10);
		GameCanvas.dragonStates[game.activeDragon].addStat(2, 10);
	}

	public void revive() {
		// 重置玩家数据
		GameCanvas.player.visible = true;
		GameCanvas.player.attackTimer = 0;
		// Health is set from world.maxHealth and mana from world.clipY.
		GameCanvas.player.setHealth(GameCanvas.player.world.maxHealth);
		GameCanvas.player.setMana(GameCanvas.player.world.clipY);

		// 复活后闪烁，期间不受伤害
		game.blinkCounter = 1;
		if (WorldMap.mapStage == 0) {
			GameCanvas.player.reset();
		}
		game.showPopUp(130);
	}

}
