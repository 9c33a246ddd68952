/*
 * Runs one story event at a time from data files. loadEvent reads event/event<eventId> into
 * eventConditions, where -1 marks an unused slot, and the hasCondition and meets checks compare
 * those slots with level, dragon stats, kills, held items and gold. updateEvent either shows
 * pending reward popups or, when no dialog is active, refreshes the progress rows and starts
 * playScenario once canShowEvent passes. Key presses page through DialogView until resetEvent
 * closes the dialog and applies the outcome; finishEvent then charges costs, moves to a new map or
 * saves, and loads the next event id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class StoryEvent
{
    GameCanvas game;
    Graphics graphics;
    int savedChapter;
    int eventId;
    boolean running;       //是否允许剧本事件
    boolean rewardPending;
    boolean busy;          //剧本事件是否冲突
    boolean active;        // 剧本事件开启标志
    boolean jumpRequested;        // 剧本中地图跳转
    boolean hasRewards;
    boolean eventSoundOn;
    boolean pendingFinish;
    boolean pendingMapCheck;		// 本剧本是否完成
    boolean locked;	// 本剧本是否演出屏蔽
    boolean pendingLock;
    boolean hasTriggers;
    boolean choiceShown; // 剧情分歧标志
    int choiceIndex;          // 剧情分歧
    int branchState;        // 剧情分歧所在剧本
    int nextEventId;       // 下一剧情条目选择
    int rewardItemId;     // 宝物id
    /**
     * Kills counted by countKill toward the goal in slot 10; applyCosts clears it.
     */
    int killCount;       //pursueCount
    /**
     * Held counts for the up to three sought items in slots 11, 13 and 15, refreshed by
     * buildInfoRows and refreshInfoRows.
     */
    int[] itemCounts;      //pursueInfos
    /**
     * Set by computeQuestStage to a value from -1 to 3; countKill counts only at 0 or -1, and
     * rollEncounter needs a value below 3.
     */
    int questStage;		// 分支到达的任务时刻
    int bonusLevel;		// 额外升级记录数
    String[] scenarioLines;
    String[] titles;      //剧本概要
    String[][] infoRows;      //剧本概要
    /**
     * Number of filled rows at the front of infoRows.
     */
    int infoRowCount;
    int[] eventConditions;      //剧本内容
    /**
     * Column 0 of row choiceIndex holds the script line at which a branch choice appears.
     */
    int[][] choiceTable;
    /**
     * 2000 marks a reward that updateEvent has yet to show; 0 marks one already shown.
     */
    int[] rewardPopupIds;
    String[] rewardTexts;
//===========================================================
    public StoryEvent(GameCanvas game) {
        this.game= game;
        graphics= GameCanvas.graphics;
        // Starts at -2, which differs from the -1 that finishEvent copies from an unset slot 35.
        nextEventId= -2;

    }
//===========================================================
    public void playScenario()
    {																							//剧本开始
        // Event 174 only switches the scene state and opens no dialog.
        if (eventId == 174) { 	// 动画174
            game.scene.setState(100);
            return;
        }

        running = true;																	//剧本运行
        active = true;																	//剧本开启
        game.dialogView.loadImages();

        scenarioLines= GameCanvas.readLinesResource("scenario/scenario" + eventId);	// 读入剧本
        game.textRenderer.setText(scenarioLines[0], 12, GameCanvas.screenHeight - 62, 3);
    	// A follow-up map in slot 1 that differs from the start map is entered; otherwise the
    	// start map is entered unless stage is already 1.
    	if (hasCondition(1) && (eventConditions[0] != eventConditions[1])) //是否跳新地图
    		{ enterStage(eventConditions[1]);	}
    	else                 	//在第2张地图全免
    	if (GameCanvas.stage != 1) enterStage(eventConditions[0]);
    }

    public void enterStage(int mapId) {

        // Map 0 picks state 10, ids of 399 and above pick state 3, and others pick state 5; for
        // example map 12 gives state 5.
        if (mapId == 0) {   // 村里进入世界地图运动
            game.scene.setState(10);
        } else if (mapId >= 399) { // 开幕
            game.scene.setState(3);
        } else { // 直接进入世界地图
            game.scene.setState(5);
        }
        // nextMapId is set before the early returns, so isAtStartMap sees the destination even
        // when no map data loads.
        game.nextMapId = mapId;											//改为目的地图
        // With a follow-up map set, or for id 399, only the scene state and nextMapId change: no
        // map data loads and stage is untouched.
        if (hasCondition(1)) return;										//有后续地图
        if (mapId == 399) return; 	// 新游戏开始时先不进入

        loadWorldMap(mapId);	//显示地图名字

        if (mapId != 0) { //0是村落地图
            GameCanvas.stage = 1;										//确保在地图1
        }
    }

    public void loadWorldMap(int mapId) //显示地图名字
    {
        // Map 0 gets no name or level; ids of 399 and above read the lists at mapId - 50, so 399
        // reads entry 349.
        if(mapId == 0) return;
        String[] mapNames= GameCanvas.readLinesResource("mapName");
        int[] mapLevels= GameCanvas.readIntList("mapLevel", true);
        // The base is levelBase * 99 + levelBase / 2 before the map's own level is added; for
        // example a levelBase of 2 gives 198 + 1 = 199.
        GameCanvas.mapLevel = game.levelBase * 99 + game.levelBase / 2;
      	if(mapId >= 399) 			//新游戏开幕剧本
      	  {	GameCanvas.mapLevel += mapLevels[mapId - 50];
      		game.mapTitle = mapNames[mapId - 50];}
      	else
      	  {	GameCanvas.mapLevel +=  mapLevels[mapId];
      		game.mapTitle = mapNames[mapId];	}
        WorldMap.cursorMap = mapId;
        System.out.println("55 WorldMap.beforeWorldCursor // " + WorldMap.currentMap);
        WorldMap.mapZone = game.getAreaIndex(mapId);
        game.loadTownIndex();
        mapNames = null; mapLevels = null;
    }

    /**
     * eventSoundOn makes the looping track start once when the scheme becomes active (and
     * game.mode is above 1) and stop once when it turns inactive, rather than on every call.
     */
    public void updateEventMusic()
    {
        if (game.storyScheme.active) {
            if (eventSoundOn == false && game.mode > 1) {
                GameCanvas.sound.play("event", true);
                eventSoundOn= true;
            }
        } else {
            if (eventSoundOn == true) {
                GameCanvas.sound.stop();
                eventSoundOn= false;
            }
        }
    }

    /**
     * Slots 17, 18 and 19 hold the maps for stages 0, 1 and 2, and the first one matching the
     * current map wins. A set slot that fails, followed by an unset one, leaves 3; the result is
     * -1 when slot 19 is reached set but unmatched, or when all three are unset.
     */
    public void computeQuestStage()
    {
		questStage = 3; //结束
        if (hasCondition(17) && game.currentMapId == eventConditions[17]) {
			questStage = 0; //开始
            return;
        } else
        if (hasCondition(18)) {
            if (game.currentMapId == eventConditions[18]) {
				questStage = 1; //时间
            	return;
            }
        } else if (hasCondition(17)) return;
        if (hasCondition(19)) {
            if (game.currentMapId == eventConditions[19]) {
				questStage = 2; //发现
            	return;
            }
        } else if (hasCondition(18)) return;
        questStage = -1;	//战斗
    }

    public boolean hasCondition(int conditionIndex) //条件开启
    {
        // -1 is the only unset marker; any other value, including 0 (the village map), counts as
        // set.
        if (eventConditions[conditionIndex] != -1) return true;
        return false;
    }

    public boolean isAtStartMap() //剧本开启 完成
    {
        // nextMapId is written by enterStage and tryJumpToWorld.
        if (eventConditions[0] == game.nextMapId) return true;
        return false;
    }
    /**
     * Fails while verifyTimerA is true. With slot 2 set, it passes only if slot 0 is set too and
     * slot 2 equals game.selectedSlot.
     */
    public boolean meetsStageRequirements() {
        // 剧本是否时效完成
        if (GameCanvas.verifyTimerA() ) {
            return false;
        }
        if (hasCondition(2)) {
            if (hasCondition(0)) {
                if (eventConditions[2] == game.selectedSlot)
                    return true;
            }
            return false;
        }
        return true;
    }

    public boolean meetsLevelRequirement()
    {
		if (hasCondition(3) //等级
        && (GameCanvas.party[1].level < eventConditions[3]))
			{return false;}
        return true;
    }

    public boolean meetsStatRequirements()
    {
        // Stats 0..2 in slots 4..6 are upper limits and stat 3 in slot 7 is a lower limit; for
        // example slot 4 = 30 fails when stats[0] is 31.
        for (int i= 0; i < 3; i++) { //转职压力m[1]
            if (hasCondition(4+i)
                && GameCanvas.dragonStates[0].stats[i] > eventConditions[4+i])
                {return false;}
        }
        if (hasCondition(7) //体力
        && (GameCanvas.dragonStates[0].stats[3] < eventConditions[7]))
            {return false;}
        return true;
    }

    public void updateBonusLevel() //升级自增
    {
        // An hp of 0 resets the value to 0; otherwise it becomes 1 when kind is above 1 and is
        // left as it was in any other case.
        if (GameCanvas.party[1].hp == 0) { // 濒死状态
            bonusLevel= 0;
        } else // 正常
        if (GameCanvas.dragonStates[0].kind > 1) //等级
        { bonusLevel= 1; }
    }

    public boolean meetsBonusRequirement()
    {
		// The slot needs an exact match, not a minimum.
		if (hasCondition(8) //额外升级记录次数
		&& (bonusLevel != eventConditions[8]))
			{ return false; }
        return true;
    }

    public void countKill(int enemyId) //计数杀怪
    {
		// An id above 100 matches slot 9 on any stage; on stage 1 any id must equal slot 9, and on
		// stage 2 ids are compared with slot 9 minus 1000, so a slot value of 1005 counts enemy 5.
		// The count stops at slot 10.
		if (hasCondition(9) //怪物编号
		&& ( questStage == 0 || questStage == -1 )) //进行中
		if (( enemyId == eventConditions[9] && enemyId > 100 ) //除普通小怪
			|| ( GameCanvas.stage == 1 && (enemyId == eventConditions[9]) ) //普通小怪
			|| ( GameCanvas.stage == 2 && (enemyId == eventConditions[9] - 1000) ))
			{ if (killCount < eventConditions[10]) killCount++; }	//追击次数
    }

    public boolean meetsKillGoal()
    {
        // When slot 33 equals 1, the kill goal is not checked.
        if (!(eventConditions[33] == 1)) { //小怪
    		if (hasCondition(9) //次数
    		&& (killCount < eventConditions[10]))
    			return false;
        }
        return  true;
    }

    public boolean meetsItemGoals()
    {
		for (int i= 0; i < 3; i++) { //追击3
            // Items sit in the slot pairs (11,12), (13,14) and (15,16), each an item id followed
            // by the count needed.
            if (hasCondition(11+i*2) //物品
            && (itemCounts[i] < eventConditions[12 + i*2])) //追击数量
                return false;
        }
        return true;
    }

    public boolean meetsHoldingRequirement()
    {
        if (hasCondition(26) //宝物寻找
        && (GameCanvas.gold < eventConditions[26]))
            return false;
        return true;
    }
//-----------------------------------------------------------------------
    public void finishEvent() //结束
    {
        // Costs are charged before any move or save, so a save taken here comes after the charges.
        applyCosts(); // 最终完成时规算支出
        if (hasCondition(35)) { // 下一个地图是否指定
            enterStage(eventConditions[35]);
        } else {                                   // 直接存档
            game.autoSave();
        }
        running = false;
        infoRows= null;
        game.textRenderer.reset();
        // Copies slot 35, which is -1 when unset; eventId then advances by one and the next
        // event's data loads at once.
        nextEventId= eventConditions[35];
        eventId += 1;
        loadEvent();
    }

    /** A stage left without clearing it cancels the event's pending map jump. */
    public boolean hasPendingJump()
    {
        return jumpRequested;
    }

    public void cancelJump()
    {
        jumpRequested = false;
    }

    public boolean rollEncounter()
    {
        // A roll from randomBelow(100) must fall below slot 20 + stage, for example slot 22 on
        // stage 2, and only while questStage is below 3 and the item goals are still unmet.
        return GameCanvas.randomBelow(100) < eventConditions[20 + GameCanvas.stage] //遭遇几率
        && (questStage < 3)
        && !meetsItemGoals();
    }

    /**
     * Closes the dialog and frees DialogView's images before the outcome is applied; the outcome
     * may call finishEvent and load the next event, so computeQuestStage then uses the conditions
     * loaded at that point.
     */
    public void resetEvent() //完成剧本
    {
        choiceIndex= 0; //剧情分歧编号
        game.dialogView.currentLine= 0; //台词指向
        choiceShown= false; //剧情分歧编号
        game.dialogView.releaseImages();
        scenarioLines= null; //剧本台词
        game.selectedSlot = - 1; //当前剧情完成
        active= false;
        busy= false;
        choiceTable= null;
        applyEventOutcome();
        computeQuestStage();
    }

    public void applyEventOutcome()
    {
        // With any reward slot 27..30 set, rewards are granted now and shown later by updateEvent,
        // which calls finishEvent after the last one. Slot 33 sets its game.tutorialDone entry to
        // 1 with popup 1 + id, raising rewardPending only when the entry was 0; slot 34 sets its
        // entry to 2 with popup 7 + id.
        if (hasRewardOptions()) {
            hasRewards = true;
            buildRewardTexts();
        } else {			    //赋于奖励
			if (hasCondition(33)) { //道具
    			if (game.tutorialDone[eventConditions[33]] == 0) {
                    rewardPending= true;
                    rewardItemId= eventConditions[33];
                }
                game.tutorialDone[eventConditions[33]]= 1;
                game.showPopUp(1 + eventConditions[33]);
			} else if (hasCondition(34)) { //武器
                game.tutorialDone[eventConditions[34]]= 2;
                game.showPopUp(7 + eventConditions[34]);
			}
            // A jump in slot 31 returns without finishing; the jump fires here only when slot 33
            // is unset.
            if (hasCondition(31)) { //特殊地图跳转
                if (!hasCondition(33)) {
                    tryJumpToWorld();
                }
                return;
            }
            finishEvent();  // 没有跳转则直接完成剧本
        }
    }

    public boolean tryJumpToWorld()
    {
        // Stage comes from slot 31 and the destination from slot 32, which goes into both
        // cursorMap and nextMapId; the scene state is 4 + stage, for example 5 on stage 1.
        // jumpRequested keeps canShowEvent false until cancelJump or loadEvent clears it.
        if (hasCondition(31)) { // 特殊地图跳转
            jumpRequested = true;
            GameCanvas.stage = eventConditions[31];
            System.out.println("44-1 WorldMap.beforeWorldCursor // " + WorldMap.currentMap);
            WorldMap.cursorMap = game.nextMapId = eventConditions[32];
            System.out.println("44 WorldMap.beforeWorldCursor // " + WorldMap.currentMap);
            game.scene.setState(4 + GameCanvas.stage);
            loadWorldMap(game.nextMapId);
            return true;
        }
        return false;
    }

	public void buildRewardTexts() { //奖励记录
        // Slots 27, 29 and 30 size the arrays, and slot 28 is skipped because it is the amount
        // paired with slot 27; for example an item plus gold gives 2 entries.
        int nRewardCount= 0;
        int nIndex= 0;
        for (int i= 0; i < 4; i++) {
            if (i==1) continue;
            if (hasCondition(27+i)) nRewardCount++;
        }
        rewardPopupIds= new int[nRewardCount];
        rewardTexts= new String[nRewardCount];

        if (hasCondition(27)) { // 得到道具
            game.addItem(eventConditions[27], eventConditions[28]);
            String[] itemInfo= GameCanvas.readLinesResource("item/item"+eventConditions[27]);
        	rewardTexts[nIndex]="[" + itemInfo[0]+ "] ";
            // Item ids below 100 show without a count; others show the amount from slot 28.
            if (eventConditions[27] < 100)
				{rewardTexts[nIndex]= "获得" + rewardTexts[nIndex];}
            else
				{rewardTexts[nIndex]+= "获得"+ eventConditions[28] +"个";}
            rewardPopupIds[nIndex]=2000;
            nIndex++;
        }
        if (hasCondition(29)) { // 得到经验
            GameCanvas.party[0].addExp(eventConditions[29]);
            game.applySlotStats();
            rewardTexts[nIndex]=("获得"+ eventConditions[29] +"经验");
            rewardPopupIds[nIndex]=2000;
            nIndex++;
        }
        if (hasCondition(30)) { // 得到金币
            game.addCoins(eventConditions[30]);
            rewardTexts[nIndex]=("获得"+ eventConditions[30] +"金");
            // Gold is the last possible entry, so nIndex is not advanced.
            rewardPopupIds[nIndex]=2000;
        }
    }

    public void applyCosts() //支出
    {
		// Nothing is charged while verifyTimerB is true. Slot 25 = 1 removes the counts that were
		// needed, and 2 removes everything held of each sought item; the gold in slot 26 is
		// deducted only when slot 25 is set.
		if ( GameCanvas.verifyTimerB() ) { return; }
        killCount = 0; //杀怪
        itemCounts= null; //寻找物品
        game.hud.labels = null; //记忆泉
        rewardPopupIds = null;
		if( hasCondition(25) ) { 			//道具消失
			if( eventConditions[25] == 1 ) {
				if( hasCondition(11) ) game.removeItem(eventConditions[11], eventConditions[12]);
				if( hasCondition(13) ) game.removeItem(eventConditions[13], eventConditions[14]);
				if( hasCondition(15) ) game.removeItem(eventConditions[15], eventConditions[16]);}
			else if( eventConditions[25] == 2 ) {
				if( hasCondition(11) ) game.removeItem(eventConditions[11], game.getItemCount(eventConditions[11]));
				if( hasCondition(13) ) game.removeItem(eventConditions[13], game.getItemCount(eventConditions[13]));
				if( hasCondition(15) ) game.removeItem(eventConditions[15], game.getItemCount(eventConditions[15]));}
			if( hasCondition(26) )	//寻宝
			    GameCanvas.gold -= eventConditions[26];}
    }

    public boolean hasAnyCondition()
    {
        // Checks slots 3..26, the requirement slots.
        for (int i= 0; i < 24; i++) {
            if (hasCondition(3+i))
                return true;
        }
        return false;
    }

	public boolean hasRewardOptions() { //奖励总数
        // Checks slots 27..30, the reward slots.
        for (int i= 0; i < 4; i++) {
            if (hasCondition(27+i))
                return true;
        }
        return false;
    }

    public void updateEvent() //事件
    {
        // Each call shows at most one reward and returns, and the next call waits for that popup
        // to close; once no entry is left at 2000, finishEvent runs.
        if (game.popUpOpen) return; //弹出窗口操作
		if (hasRewards) {    //是否有奖励
			for (int i= 0; i < rewardPopupIds.length; i++)
	            if (rewardPopupIds[i] >= 2000) {
                	game.statusText=rewardTexts[i];
					game.showPopUp(rewardPopupIds[i]);
                	rewardPopupIds[i] = 0;
                	rewardTexts[i]=null; return; }
			hasRewards = false;
			finishEvent(); return; }
        // Progress rows are refreshed and a new scenario is considered only when no dialog is
        // active.
        if (!active) {
        refreshInfoRows();
        updateBonusLevel(); //升级自增
        updateBranchState(); //剧情自动分歧
        if (canShowEvent()) playScenario(); } //剧本开启

    }

    public boolean isBlockedByEvent() //阻止剧本
    {
        if (game.castleMode && game.storyScheme.hasCondition(27)) { // 平台里
            return true;
        }
        return false;
    }

    public void updateBranchState() //剧情自动分歧
    {
		// 0 with a jump map, 1 when every requirement holds, 2 otherwise; left unchanged for an
		// event with no requirement slots.
		if (hasTriggers) { //有剧本
	        if (hasCondition(31)) //是否有跳转地图编号
	            branchState = 0;
	        else if (meetsAllRequirements())
	            branchState = 1;
	        else
	            branchState = 2;
        }
    }

    //===================================================画面
    public void updateEventScene() //事件模式
    {
        // Drawing is skipped while verifyTimerA is true or the event is locked.
        if (GameCanvas.verifyTimerA()) return;
		if (active && !locked) { //剧本开启
		game.dialogView.draw(); }
    }

	public void onKeyPressed(int keyCode)//=======================================
	{
		switch (keyCode) {
		    // Key -5 acts the same as KEY_NUM5.
		    case -5:
		    case Canvas.KEY_NUM5:
		        if (choiceShown) {	                 // 分歧则切换为单条剧情条目
		        } else if (game.dialogView.isTextFinished()) {			// 打开下个条目
		            // The press after the final page of the last line closes the dialog; for
		            // example a 4-line script closes when currentLine is 3.
		            if (game.dialogView.currentLine >= scenarioLines.length - 1) {
		                resetEvent();
		            } else {
		                game.dialogView.reset();
		                game.dialogView.currentLine++;
		                game.textRenderer.setText(scenarioLines[ game.dialogView.currentLine ], 12, GameCanvas.screenHeight - 62, 3);
		                // Once the branch line is reached, choiceShown stops this handler from
		                // advancing any further.
		                if (choiceTable != null && choiceTable[choiceIndex][0] == game.dialogView.currentLine) {
		                    choiceShown= true;
		                }
		            }
		        } else {
		            // Each press turns to the next three-line page (see isTextFinished).
		            game.dialogView.pageIndex++;		// 逐字显示
		        }
		        return;
		    // Skips the rest of the dialog and applies the outcome at once.
		    case '#':
		        resetEvent();
		        return;
			}
	}

//===================================================画面
    public boolean canShowEvent() {
        // A pending jump, an open sub-scene, a lock or a castle block each hold the event back
        // even when its conditions are met.
        return meetsStartConditions() && !game.subSceneActive && !locked && !jumpRequested && !isBlockedByEvent();
    }

    public boolean meetsStartConditions()
    {
        // The start map is checked first; the stage check and the full requirement list follow.
        if (!isAtStartMap()) return false;                  //是否开始
        if (!meetsStageRequirements()) return false;      //是否完成
        if (!meetsAllRequirements()) return false; //确认是否可以开启
		return true;
    }

    public boolean meetsAllRequirements() //确认是否可以开启
    {
        if (!meetsLevelRequirement()) return false; //等级
        if (!meetsStatRequirements()) return false; //转职压力m[1]
        if (!meetsBonusRequirement()) return false; //额外升级记录次数
        if (!meetsKillGoal()) return false; //怪物击杀次数
        if (!meetsItemGoals()) return false; //追寻道具是否持有
        if (!meetsHoldingRequirement()) return false; //箱子数量
        return true;
    }

//===============================================
    public void loadEvent()
    {
        jumpRequested = false;
        eventConditions= GameCanvas.readIntList("event/event" + eventId, true);
        String[] eventsTitles = GameCanvas.readLinesResource("title");
        titles = new String[2];
        titles[0] = eventsTitles[eventId * 2];	//剧本概要
        titles[1] = eventsTitles[eventId * 2 + 1];	//剧本概要
		eventsTitles = null;
		// itemCounts is allocated only when slot 11 is set.
		if (hasCondition(11))
    		itemCounts= new int[3]; //追击
        if (hasAnyCondition()) {				//有剧本
            hasTriggers= true;
            game.textRenderer.setIndent(0);	//文字体积重置此剧本结束播放时
        } else {
            hasTriggers= false;
        }
        buildInfoRows();
        // branchState and bonusLevel restart at 0 for each loaded event.
        branchState = 0;
        bonusLevel = 0;
    }

    public void buildInfoRows() //剧本概要
    {
        // Five rows at most; the slot order here must match refreshInfoRows, which rewrites column
        // 1 in the same order.
        infoRows= new String[5][3];// 记录剧本条件,0名字,1当前,2目标
        int nIndex= 0;
        if (hasCondition(3)) {
    		infoRows[nIndex][0]= "龙 等级";
        	infoRows[nIndex][1]= "" + GameCanvas.party[1].level;
        	infoRows[nIndex++][2]= "/" + eventConditions[3];
        }
        if (hasCondition(4)) {
    		infoRows[nIndex][0]= "龙 压力";
        	infoRows[nIndex][1]= "" + GameCanvas.dragonStates[0].stats[0];
        	infoRows[nIndex++][2]= "/" + eventConditions[4];
        }
        if (hasCondition(5)) {
    		infoRows[nIndex][0]= "龙 饥饿";
        	infoRows[nIndex][1]= "" + GameCanvas.dragonStates[0].stats[1];
        	infoRows[nIndex++][2]= "/" + eventConditions[5];
        }
        if (hasCondition(6)) {
    		infoRows[nIndex][0]= "龙 疲劳";
        	infoRows[nIndex][1]= "" + GameCanvas.dragonStates[0].stats[2];
        	infoRows[nIndex++][2]= "/" + eventConditions[6];
        }
        if (hasCondition(7)) {
    		infoRows[nIndex][0]= "龙 健康";
        	infoRows[nIndex][1]= "" + GameCanvas.dragonStates[0].stats[3];
        	infoRows[nIndex++][2]= "/" + eventConditions[7];
        }
        if (hasCondition(9)) { //怪物击杀次数
            String[] mobNames;
            // Ids above 1000 index air names at id - 1001, ids above 100 index boss names at id -
            // 101, and the rest index ground names at id - 1. The name is copied into mobNames[0].
            if (eventConditions[9] > 1000) { //空中小怪
                mobNames = GameCanvas.readLinesResource("airMobName");
                mobNames[0] = mobNames[eventConditions[9] - 1001];
            } else if (eventConditions[9] > 100) { //除普通小怪
                mobNames = GameCanvas.readLinesResource("bossName");
                mobNames[0] = mobNames[eventConditions[9] - 101];
            } else {	//地面小怪
                mobNames = GameCanvas.readLinesResource("groundMobName");
                mobNames[0] = mobNames[eventConditions[9] - 1];
            }

    		infoRows[nIndex][0]= mobNames[0];
        	infoRows[nIndex][1]= "" + killCount;
        	infoRows[nIndex++][2]= "/" + eventConditions[10];
        	mobNames=null;
        }
        // Each item row also stores the current held count in itemCounts, which meetsItemGoals
        // reads.
        for (int i= 0; i < 3; i++) {
            if (hasCondition(11+i*2)) { //物品追寻
                itemCounts[i]= game.getItemCount(eventConditions[11+i*2]);
                String[] itemInfo= GameCanvas.readLinesResource("item/item" + eventConditions[11+i*2]);
        		infoRows[nIndex][0]= itemInfo[0];
            	infoRows[nIndex][1]= "" + itemCounts[i];
            	infoRows[nIndex++][2]= "/" + eventConditions[12+i*2];
           		itemInfo=null;
            }
        }
        if (hasCondition(26)) { //持有数量
    		infoRows[nIndex][0]= "持有";
        	infoRows[nIndex][1]= "" + GameCanvas.gold;
        	infoRows[nIndex++][2]= " / " + eventConditions[26];
        }
        // Rows from infoRowCount onward are set to null, so readers stop at infoRowCount.
        infoRowCount= nIndex;
        for (nIndex= infoRowCount; nIndex < infoRows.length; nIndex++)
        	for (int n= 0; n < infoRows[0].length; n++) infoRows[nIndex][n]= null;

    }

    public void refreshInfoRows()
    {
		// With slot 36 set, only itemCounts is updated, and the displayed rows keep the values
		// from buildInfoRows.
		if (hasCondition(36)) {
		    for (int i= 0; i < 3; i++) {
        		if (hasCondition(11+i*2)) //物品追寻
            		itemCounts[i]= game.getItemCount(eventConditions[11+i*2]);
			}
			return;
		}
        // j walks the rows in the order buildInfoRows filled them, so each count lands in its own
        // row.
        int j= 0;
        if (hasCondition(3)) infoRows[j++][1]= "" + GameCanvas.party[1].level;
        if (hasCondition(4)) infoRows[j++][1]= "" + GameCanvas.dragonStates[0].stats[0];
        if (hasCondition(5)) infoRows[j++][1]= "" + GameCanvas.dragonStates[0].stats[1];
        if (hasCondition(6)) infoRows[j++][1]= "" + GameCanvas.dragonStates[0].stats[2];
        if (hasCondition(7)) infoRows[j++][1]= "" + GameCanvas.dragonStates[0].stats[3];
        if (hasCondition(9)) infoRows[j++][1]= "" + killCount;
        for (int i= 0; i < 3; i++) {
            if (hasCondition(11+i*2)) { //物品追寻
                itemCounts[i]= game.getItemCount(eventConditions[11+i*2]);
            	infoRows[j++][1]= "" + itemCounts[i];
            }
        }
        if (hasCondition(26)) {
	    	infoRows[j++][1]= "" + GameCanvas.gold;
	    }
    }
}
