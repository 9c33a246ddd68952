/*
 * Runs a side-scrolling flying stage in which the player's dragon fires rows of shots at air mobs
 * and an optional boss, while getState moves the camera 5 units per tick toward WorldMap.mapSlot.
 * The constructor's initStage builds spawnTable, loads the mob tables and images, then creates the
 * player and one ActorView template per distinct mob type. Each tick getState calls updateStage.
 * That call moves actors through updateMob and updateMobAI, resolves shots, contact and drop
 * pickups, and spawns rows once the camera is within a screen width of them. render draws the same
 * state. mobs and mobSlots are parallel arrays: mobSlots[i] is the spawnTable row shown in
 * mobs[i], or -1 when the slot is free.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShootingStage extends BaseScreen {   
	//Flying Info
    final int laneCount = 5;
    /**
     * Candidate y positions for regular mobs; buildSpawnTable picks one per row at random.
     */
    final int[] lanePositions = new int[] {20,70,120,170,220};
    /**
     * One row per scheduled spawn: [0] mob type id (below 100 regular, above 100 boss), [1] camera
     * distance at which it appears, [2] y, [3] set to 1 while a slot shows it and back to 0 by
     * releaseMob. updateStage consumes rows strictly in order.
     */
    int[][] spawnTable;
    /**
     * Flat tables read in initStage. airMobInfo holds rowStride ints per regular type, with type n
     * at row n-1. airBossInfo holds five stats per boss, with type 101 at row 0. Both are set to
     * null once the templates are built.
     */
    int[] airMobInfo, airBossInfo;
	String[] airMobNames, bossNames;
	Image[] bossMissileImages,mobInfoBoxImages,distanceImages,damageNumberImages,levelUpImages,tutorialImages;
    Image[] missileImages,deadAirImages;
    Image slowEffectImage;
    /**
     * mobTemplates holds one ActorView per distinct type in spawnTable; spawnNextMob matches them
     * by typeId.
     */
    ActorView dragonTemplate, mobTemplates[];
    PlayerState player, mobs[];
    /**
     * Column 18 of each airMobInfo row, indexed by type-1; one drop roll in updateMob adds it to
     * an item id.
     */
    int[] mobFrameIds;
    /**
     * mobSlots[i] is the spawnTable row currently shown in mobs[i], or -1 when the slot is free.
     */
    int mobSlots[];
	/**
	 * Selects the dragonFlying sheet, sprite width, hit-box offset and the dragonType*17 draw
	 * offset; onKey cycles it through 0, 1 and 2.
	 */
	int dragonType;
    int spawnIndex;
    /**
     * minY and maxY bound vertical movement. spawnMode is rerolled while the next row waits and
     * becomes the movement mode of the next regular mob. bossTimer times the boss pause after a
     * new action, endTimer counts toward stage clear, and targetIndex is the slot shown in the
     * target bar, or -1.
     */
    int minY, maxY, spawnMode, bossTimer, endTimer, targetIndex;
    boolean bossDefeated;
    boolean bossAppeared;
    boolean stageCleared;
    boolean deathMenuOpen;
    DeathMenu deathMenu;
    
    /**
     * Scratch rectangle for shot hit tests; updateStage assigns a new Rect per shot.
     */
    Rect tempRect= new Rect();
		
	/**
	 * Ints per mob type in airMobInfo: 0-4 stats, 5 stateA, 6-7 sprite size, 8 frame count
	 * (stateB), 9-17 draw triples, 18 the mobFrameIds entry, 19 offsetX, 20-24 the shot pattern.
	 */
	final int rowStride = 25;
	final int spriteOffset = 5;   
    
    public ShootingStage(GameCanvas game)
    {
    	System.out.println("=======================G_Shooting===========================");
    	super.game = game;
		// render and getState read spawnTable, mobs and player without null checks, so the whole
		// stage is built here.
		initStage();
    }

	public void loadImages()
	{
		bossNames = GameCanvas.readLinesResource("bossName");
    	airMobNames = GameCanvas.readLinesResource("airMobName");
    	levelUpImages = GameCanvas.loadImageSheet("effect/effectLevelUp");
    	mobInfoBoxImages = GameCanvas.loadImageSheet("mobInfoBox");
    	distanceImages = GameCanvas.loadImageSheet("distance");
		missileImages = GameCanvas.loadImageSheet("missile");
		deadAirImages = GameCanvas.loadImageSheet("effect/effectDeadAir");		
		damageNumberImages = GameCanvas.loadImageSheet("damageNumber");
		slowEffectImage = GameCanvas.loadImage("effectSlow");
	}
	
	/**
	 * Replaces the normal schedule with 20 type-1 mobs placed every 200 units from 300, so the
	 * last is at 4100, each at a random height. It sets mapSlot to 20000, and because initStage
	 * calls it after assigning mapSlot, this value wins.
	 */
	public void initTutorial()
	{
		super.game.dialogView.loadImages();
		super.game.tutorialLines = GameCanvas.readLinesResource("tutorial"+GameCanvas.stage);
		super.game.textRenderer.setText(super.game.tutorialLines[0], 12, GameCanvas.screenHeight - 62, 3);
		tutorialImages = GameCanvas.loadImageSheet("tutorial");
		GameCanvas.party[1] = new PlayerStats();
		super.game.currentMapId = 1;
		WorldMap.mapSlot = 20000;

		spawnTable = new int[20][4];
		for (int i=0;i<spawnTable.length;i++)
		{
			spawnTable[i][0] = 1;
			spawnTable[i][1] = 300+200*i;
			spawnTable[i][2] = GameCanvas.randomRange(0, 180);
		}
		
	}

    public void initStage()
    {
    	// Stage length in camera units: 2175 at mapLevel 1 plus 13 per further level, so level 11
    	// gives 2305. At 5 units per tick, level 1 lasts 435 ticks.
    	WorldMap.mapSlot = 2175+((GameCanvas.mapLevel-1)*13);
    	PlayerState.cameraX = 0;
    	targetIndex = -1;
    	
    	minY = 5;
    	maxY = screenHeight - 90;
    	
		// Tutorial kills roll drops too, so the drop tables are loaded in both cases.
		super.game.loadDropTables();
		if (super.game.tutorialMode)
			initTutorial();
		else
		{
			buildSpawnTable();
		}
    	
		// One slot per spawnTable row. New int arrays start at 0, not -1, so spawnMobs later
		// releases every slot to set the free marker.
		mobs = new PlayerState[spawnTable.length];
		mobSlots = new int[mobs.length];
    	airMobInfo = GameCanvas.readIntList("airMobInfo", false);
    	airBossInfo = GameCanvas.readIntList("airBossInfo", false);
    	// Room for 34 mob types; the loop writes one entry per airMobInfo row, so that table must
    	// not have more rows.
    	mobFrameIds = new int[34];
    	for (int i=0;i<airMobInfo.length/rowStride;i++)
    	{
    		mobFrameIds[i] = airMobInfo[i*rowStride+18];
    	}
    	loadImages();
    	
		// initPlayer and spawnMobs both reach setupMobType, which reads airMobInfo and
		// airBossInfo, so both must run before those tables are released below.
		initPlayer();
		spawnMobs();

		airMobInfo = null;
		airBossInfo = null;
    }
    
    public void initPlayer()
    {
    	// kind minus 2 gives the sheet index used by the switch in setupMobType.
    	dragonType = GameCanvas.dragonStates[super.game.activeDragon].kind-2;
		dragonTemplate = new ActorView();
		setupMobType(dragonTemplate,0);
		
		// The player is a PlayerState like the mobs; typeId 0 on its template selects the player
		// branches in setupShots, layoutShots and updateMob.
		GameCanvas.player = new PlayerState(dragonTemplate);
		// Centres the player vertically, since halfHeight is half its height.
		GameCanvas.player.posY = centerY-GameCanvas.player.world.halfHeight;
		super.game.applySlotStats();
		GameCanvas.syncStageStats();
		player = GameCanvas.player;

		// screenX is the draw x; it sits dragonType*17 left of posX to line up the larger
		// dragon sheets. The same offset appears in onKey, updateStage and setupShots.
		player.screenX = player.posX-(dragonType*17);
		// targetX and targetY are distances moved per tick along GameCanvas.directions[pose]. The
		// player moves 10 on each axis, while mobs spawn with 5+offsetX horizontally and 8
		// vertically.
		player.targetX = 10;
		player.targetY = 10;
		
		// setupShots reads missileImages, so loadImages must already have run.
		setupShots(player, 0);        	    	
    }
    
    public void spawnMobs()
    {
		if (GameCanvas.verifyTimerA()) return;
    	
		// Distinct type ids are packed from index 0, with 0 as the empty marker, so a type id of 0
		// would never be recorded. Example: rows of types 3, 5, 3 give mobTypes {3,5,0,...} and
		// typeCount 2.
		int[] mobTypes = new int[spawnTable.length];
		int typeCount = 0;
		int j;
		// collect the distinct mob types of the spawn table
    	for (int i=0;i<mobTypes.length;i++)
    	{
    		int mobId = spawnTable[i][0];
    		for (j=0;j<mobTypes.length;j++)
    		{
    			if (mobTypes[j] == mobId) break;
    			else if (mobTypes[j] == 0)
    			{
    				mobTypes[j] = mobId;
    				typeCount++;
    				break;
    			}
    		}
    	}
    	
		mobTemplates = new ActorView[typeCount];
		for (int i=0;i<spawnTable.length;i++)
		{
			// mobTypes is packed from index 0, so mobTypes[i] > 0 only for i < typeCount. The
			// short-circuit keeps mobTemplates[i] in range.
			if (mobTypes[i] > 0 && mobTemplates[i] == null)
			{
				mobTemplates[i] = new ActorView();
				setupMobType(mobTemplates[i],mobTypes[i]);
			}
		}
		
		GameCanvas.player.setCursorPosition(15, 7, 5);
		
		// Every slot starts at 0, so this turns each one into -1 (free) and clears column 3 of row
		// 0 on the way.
		for (int i=0;i<mobs.length;i++)
			if (mobSlots[i] > -1)
				releaseMob(i);
    }
    
    /**
     * Fills a template for mobType. 0 is the player dragon, 1-99 is a regular mob from airMobInfo
     * row mobType-1, and anything else is a boss from airBossInfo row mobType-101. The level
     * scaling at the end applies to every branch.
     */
    public void setupMobType(ActorView actor,int mobType)
    {
		actor.typeId = mobType;
		if (mobType == 0)
		{
			actor.images = GameCanvas.loadImageSheet("dragonFlying"+dragonType);
			actor.stateA = 3;
			actor.stateB = 4;
			switch (dragonType)
			{
			case 0:
				actor.spriteWidth = 41;
				actor.spriteHeight = 23;
				break;
			case 1:
				actor.spriteWidth = 46;
				actor.spriteHeight = 23;
				break;
			case 2:
				actor.spriteWidth = 56;
				actor.spriteHeight = 23;
				break;
			}
		}
		else if (mobType < 100)
		{
			actor.images = GameCanvas.loadImageSheet("airMob"+"/"+"airMob"+mobType);
			actor.setStats(airMobInfo[(mobType-1)*rowStride], airMobInfo[(mobType-1)*rowStride+1], airMobInfo[(mobType-1)*rowStride+2],
					airMobInfo[(mobType-1)*rowStride+3], airMobInfo[(mobType-1)*rowStride+4]);
			// stateA offsets the sheet index of the dying frame that drawMob draws.
			actor.stateA = airMobInfo[(mobType-1)*rowStride+5];
			actor.spriteWidth = airMobInfo[(mobType-1)*rowStride+6];
			actor.spriteHeight = airMobInfo[(mobType-1)*rowStride+7];
			// stateB is the frame count; updateMob wraps frame back to 0 when it reaches it.
			actor.stateB = airMobInfo[(mobType-1)*rowStride+8];
			actor.offsetX = airMobInfo[(mobType-1)*rowStride+19];
			// Three (sheet index, dx, dy) triples, one per animation frame; drawMob subtracts dx
			// and dy from the draw position.
			actor.values = new int[9];
			for (int j=0;j<actor.values.length;j++)
				actor.values[j] = airMobInfo[(mobType-1)*rowStride+9+j];
			// The type's shot pattern; layoutShots explains each entry.
			actor.slotCounts = new int[5];
			for (int j=0;j<actor.slotCounts.length;j++)
				actor.slotCounts[j] = airMobInfo[(mobType-1)*rowStride+20+j];
			if (super.game.tutorialMode)
			{
				// Tutorial mobs get fixed low stats, set before the mapLevel scaling below.
				actor.setStats(2, 1, 1, 20, 2);
			}
		}
		else 
		{
			actor.images = GameCanvas.loadImageSheet("boss"+(mobType-100));
			actor.setStats(airBossInfo[(mobType-101)*5], airBossInfo[(mobType-101)*5+1], 
					 	airBossInfo[(mobType-101)*5+2], airBossInfo[(mobType-101)*5+3], airBossInfo[(mobType-101)*5+4]);

			// Gives 2 for types 101-102, 1 for 103-104 and 2 for 105-106. The division by 2 pairs
			// the bosses and the %2 alternates the pairs.
			actor.stateA = ((mobType-101)/2 + 1)%2 + 1;
			actor.stateB = actor.stateA;
			actor.spriteWidth = actor.images[0].getWidth();
			actor.spriteHeight = actor.images[0].getHeight();
		}
		// Stats scale with mapLevel. attack, used as shot damage, is multiplied by level/5+1, so
		// level 12 gives x3. defense and maxHealth (also contact damage) use level/10+1.
		// gold (coin drop) and experience are multiplied by the level itself, so
		// level 0 makes them 0.
		actor.attack = actor.attack * ((GameCanvas.mapLevel/5)+1);
		actor.defense = actor.defense * ((GameCanvas.mapLevel/10)+1);
		actor.maxHealth = actor.maxHealth * ((GameCanvas.mapLevel/10)+1);
		actor.gold = actor.gold * (GameCanvas.mapLevel);
		actor.experience = actor.experience * (GameCanvas.mapLevel);
    	// Integer halves, so a 23-pixel sprite gives halfHeight 11.
    	actor.halfHeight = (actor.spriteHeight/2);
    	actor.halfWidth = (actor.spriteWidth/2);
    }
    
    /**
     * mobSlots[mobIndex] must be a valid row. Callers release only occupied slots, apart from the
     * initial 0 in spawnMobs.
     */
    public void releaseMob(int mobIndex)
    {
    	spawnTable[mobSlots[mobIndex]][3] = 0;
    	mobSlots[mobIndex] = -1;
    }

	public void onEnter()
	{
		super.game.clearDropTables();
	}
    
    public void onKey(int code)
    {
    	// While the death menu is open, every key goes to it and the dragon ignores input.
    	if (deathMenuOpen)
    	{
    		deathMenu.handleKey(code);
    		return;
    	}
    	// No input once the end countdown has started or the player has died.
    	if (endTimer != 0 || !player.visible)
    		return;

		// Clearing the flag lets updateStage keep moving the player along the chosen pose each
		// tick. Once the flag is set again, the player stops in state 0.
		super.game.keyReleasedFlag = false;
    	switch (code)
    	{
    		case Canvas.KEY_NUM8:
    		case -2:
    			setMobPose(player,3);
    			break;
    		case Canvas.KEY_NUM6:
    		case -4:
    			setMobPose(player,1);
    			break;
    		case Canvas.KEY_NUM4:
    		case -3:
    			setMobPose(player, 0);
    			break;
    		case Canvas.KEY_NUM2:
    		case -1:
    			setMobPose(player, 2);
    			break;
    		case -6:
    			super.game.openOverlay();
    			break;
    		// Key 1 always selects the single shot. Key 3 gives the three-way spread only when
    		// missileLevel is odd, and key 7 gives the piercing type 2 shot only when missileLevel
    		// is above 1. Example: missileLevel 2 allows keys 1 and 7, missileLevel 3 all three.
    		case Canvas.KEY_NUM1:
    			setupShots(player, 0);
    			break;
    		case Canvas.KEY_NUM3:
    			if (super.game.missileLevel%2 == 0) break;
    			setupShots(player, 1);
    			break;
    		case Canvas.KEY_NUM7:
    			if (super.game.missileLevel <= 1) break;
    			setupShots(player, 2);
    			break;
    		// In phase 2, key code 131 cycles the dragon sheet and keeps screenX's dragonType*17
    		// offset and the width in step. Height is 23 for all three sheets, so only the width
    		// changes.
    		case 131:
    			if (GameCanvas.phase != 2) break;
    			dragonType = (dragonType+1)%3;
    			player.world.images = GameCanvas.loadImageSheet("dragonFlying"+dragonType);
    			player.screenX = player.posX-(dragonType*17);
    			switch (dragonType)
    			{
    			case 0:
    				player.world.spriteWidth = 41;
    				break;
    			case 1:
    				player.world.spriteWidth = 46;
    				break;
    			case 2:
    				player.world.spriteWidth = 56;
    				break;
    			}
    			break;
    	}
    }
    
    /**
     * Places row spawnIndex in the first free slot. Nothing happens if that row already has a slot
     * or if every slot is busy.
     */
    public void spawnNextMob()
    {
    	for (int i=0;i<mobs.length;i++)
    		if (mobSlots[i] > -1 && spawnIndex == mobSlots[i]) return;
    	
    	for (int i=0;i<mobs.length;i++)
    	{
    		if (mobSlots[i] == -1)
    		{
    			for (int j=0;j<mobTemplates.length;j++)
    			{
    				if (spawnTable[spawnIndex][0] == mobTemplates[j].typeId)
    				{
    					mobs[i] = new PlayerState(mobTemplates[j]);
	    				if (mobTemplates[j].typeId > 100) bossAppeared = true;
	    				break;
    				}
	    		}
	    		if (mobs[i] == null) return;

	    		// Rows spawn once cameraX+screenWidth passes column 1, so the mob starts just
	    		// inside the right edge. Example: distance 300, screenWidth 240 and cameraX 65
	    		// give screenX 235.
	    		mobs[i].screenX = spawnTable[spawnIndex][1] - PlayerState.cameraX;
	    		mobs[i].posX = mobs[i].screenX;
	    		mobs[i].posY = spawnTable[spawnIndex][2];
	    		mobs[i].state = 0;
	    		mobs[i].facingLeft = true;

	    		spawnTable[spawnIndex][3] = 1;
	    		mobSlots[i] = spawnIndex;
	    		mobs[i].targetY = 8;
	    		mobs[i].setHealth(mobs[i].world.maxHealth);
	    		
	    		// Regular mobs keep their template's shot pattern and take spawnMode as their
	    		// movement mode. Mode 1 flies diagonally with pose 7 or 4, which updateMobAI
	    		// reflects at the bounds, and other modes start with pose 0. Horizontal speed is 5
	    		// plus the table's offsetX.
	    		if (mobs[i].world.typeId > 0 && mobs[i].world.typeId < 100)
	    		{
	    			setupShots(mobs[i],-1);
		    		mobs[i].glideTime = spawnMode;
		    		if (mobs[i].glideTime == 1)
		    		{
		    			if (GameCanvas.randomBelow(2) == 0)
		    				mobs[i].pose = 7;
		    			else
		    				mobs[i].pose = 4;
		    		}
		    		else
		    			mobs[i].pose = 0;
		    		mobs[i].targetX = 5 + mobs[i].world.offsetX;
	    		}
	    		else
	    		{
		    		// Bosses reuse offsetX as 1 or 2 from the map zone's parity, and setMobAttack
		    		// turns it into a missile range. glideTime -1 marks the entry phase in
		    		// updateMobAI.
		    		mobs[i].world.offsetX = (WorldMap.mapZone%2)+1;
		    		mobs[i].glideTime = -1;
	    			setMobAttack(i, 0);
	    			mobs[i].keysHeld[0] = false;
		    		mobs[i].targetX = 5;
		    		mobs[i].pose = 0;
		    		mobs[i].state = 1;
	    		}
    		
    			return;
    		}
    	}
    }
    
    /**
     * Rebuilds a boss's shot pattern for aim 0-3. The default is ten rows of single shots; aims 1
     * and 2 fire 3 or 5 shots per row, and aim 3 fires one row of boss missiles (type 10). Entry 2
     * is (5-offsetX)*5, so offsetX 1 gives 20 and 2 gives 15.
     */
    public void setMobAttack(int mobIndex, int aim)
    {
    	mobs[mobIndex].aimY = aim;
    	mobs[mobIndex].world.slotCounts = new int[5];
    	mobs[mobIndex].world.slotCounts[0] = 7;
    	mobs[mobIndex].world.slotCounts[1] = 10;
    	mobs[mobIndex].world.slotCounts[2] = (5-mobs[mobIndex].world.offsetX)*5;
    	mobs[mobIndex].world.slotCounts[3] = 1;
    	mobs[mobIndex].world.slotCounts[4] = 20;
    	
    	switch (mobs[mobIndex].aimY)
    	{
    		case 1:
    			mobs[mobIndex].world.slotCounts[3] = 3;
    			break;
    		case 2:
    			mobs[mobIndex].world.slotCounts[3] = 5;
    			break;
    		case 3:
    			mobs[mobIndex].world.slotCounts[0] = 10;
    			mobs[mobIndex].world.slotCounts[1] = 1;
    			break;
    	}
    	setupShots(mobs[mobIndex], -1);
    }
    
    /**
     * Starts boss action 'action' from pose 8 with cleared counters. updateMobAI runs 0 as hover,
     * 1 as sweeps, 2 as bounces and 3 as a charge. Setting bossTimer to 1 holds the boss for 29 AI
     * ticks first.
     */
    public void startMobAction(int mobIndex, int action)
    {
    	mobs[mobIndex].glideTime = action;
    	mobs[mobIndex].pose = 8;
    	mobs[mobIndex].climbState = 0;
    	mobs[mobIndex].airTime = 0;
    	mobs[mobIndex].cursorY = 0;
    	bossTimer = 1;
    	
    	chooseMobAction(mobIndex);
    }
    
    /**
     * Chooses an attack aim for the action: 0-3 for actions 0 and 1, 0-2 for action 2, and
     * randomRange(1,2) for the charge.
     */
    public void chooseMobAction(int mobIndex)
    {
    	switch (mobs[mobIndex].glideTime)
    	{
    		case 0:
    		case 1:
    			setMobAttack(mobIndex,GameCanvas.randomBelow(4));
    			break;
    		case 2:
    			setMobAttack(mobIndex,GameCanvas.randomBelow(3));
    			break;
    		case 3:
    			setMobAttack(mobIndex,GameCanvas.randomRange(1,2));
    			break;
    	}
    }
    
    public void setMobPose(PlayerState actor, int pose)
    {
    	actor.state = 1;
    	actor.pose = pose;
    }
    
    /**
     * Returns 3 once setState has marked the stage finished, otherwise 2. Open pop-ups pause the
     * stage. For death-menu pop-up 36, state 0 spends item 202 and revives the player.
     */
    public int getState()
    {
		int result = 2;

		if (active) return 3;

		if (super.game.popUpOpen || super.game.popUpResult == 3)
		{
			if (super.game.popUpResult == 3)
			{
				switch (super.game.popUpId)
				{
				case 36:
					if (super.game.popUpState == 0)
					{
						super.game.removeItem(202,1);
						closeDeathMenu();
					}
					else
						super.game.closePopUp();
					return 2;
				case 116:
					if (super.game.popUpState == 0)
						super.game.showPopUp(118);
					else
						super.game.closePopUp();
					return 2;
				default:
					super.game.closePopUp();
					break;
				}
			}
			// Pop-up 118 is the only open pop-up that lets the stage keep running.
			if (super.game.popUpId != 118)
				return 2;
		}
		if (super.game.popUpId == 118)
		{
				
		}

		// In tutorial mode the stage advances only while tutorialPaused is true.
		if (super.game.tutorialMode && !super.game.tutorialPaused)
			return 2;
		if (deathMenuOpen) return 2;
    	
	 	// updateStage runs before the camera moves, so this tick's spawns and hits use the
	 	// previous cameraX.
	 	result = updateStage();
        PlayerState.cameraX += 5;
        GameCanvas.syncStageStats();
        
        // The stage ends only after the camera has passed mapSlot and every slot is free,
        // including dying mobs whose drops are still out.
        if (PlayerState.cameraX > WorldMap.mapSlot && endTimer == 0)
        {
        	boolean wipeOut = true;
        	for (int i=0;i<mobs.length;i++)
        	{
        		if (mobSlots[i] > -1)
        		{
        			wipeOut = false;
        			break;
        		}
        	}
        	
        	if (wipeOut)
        	{
	        	endTimer = 1;
	        	result = 3;
        	}
        }
    	
        // Outside the tutorial, endTimer counts up each tick once set. It is already 2 after this
        // tick's increment, so stageCleared follows 13 ticks later at 15. In the tutorial it stays
        // at 1, which only blocks input in onKey.
        if (!super.game.tutorialMode && (result == 3 || endTimer > 0))
        {
        	endTimer++;
        	
	    	if  (endTimer == 15)
	    	{
	    		stageCleared = true;
	    		endTimer = 0;
	    	}
        }
    	
        // setState makes every later getState call return 3 at its top, so this block runs once.
        if (stageCleared)
        {
        	super.game.prevStage = GameCanvas.stage;
        	WorldMap.currentMap = WorldMap.cursorMap;
        	super.game.nextMapId = 0;
			setState(10);
        	GameCanvas.dragonStates[super.game.activeDragon].addStat(2,10);
        	
    		if (super.game.storyScheme.jumpRequested)
    		{
    			super.game.storyScheme.jumpRequested = false;
    			super.game.storyScheme.finishEvent();
    		}
    		else
    			super.game.checkEventMap();
        	GameCanvas.syncStageStats();
        	return 3;
        }
    	
    	return 2;
    }

	/**
	 * Sets active, after which getState returns 3 at its top; tickCount gets the given timer.
	 */
	public void setState(int timer) { active = true; tickCount = timer; }
    
    /**
     * Regular mobs (type below 100) follow their spawn mode. Bosses run a state machine keyed by
     * glideTime, with climbState counting steps and airTime timing pauses.
     */
    public void updateMobAI(int mobIndex)
    {
    	if (mobs[mobIndex].world.typeId < 100)
    	{
	    	if (mobs[mobIndex].glideTime == 1)
	    	{
	    		// Mode 1 zigzags: at the top bound the mob turns to pose 7, and at the bottom
	    		// bound to pose 4.
	    		if (mobs[mobIndex].posY <= minY)
	    		{
	    			mobs[mobIndex].posY = minY;
	    			mobs[mobIndex].pose = 7;
	    		}
	    		else if (mobs[mobIndex].posY >= maxY)
	    		{
	    			mobs[mobIndex].posY = maxY;
	    			mobs[mobIndex].pose = 4;
	    		}
	    	}
	    	else if (mobs[mobIndex].glideTime == 2)
	    	{
				// Mode 2 stops 50 pixels inside the right edge and waits until airTime reaches 30,
				// which takes 29 ticks. It then resumes at speed 5.
				if (mobs[mobIndex].airTime == 0)
				{
					if (mobs[mobIndex].posX < screenWidth-50)
					{
						mobs[mobIndex].state = 0;
						mobs[mobIndex].targetX = 0;
						mobs[mobIndex].airTime = 1;
					}
				}
				else
				{
					mobs[mobIndex].airTime++;
					if (mobs[mobIndex].airTime == 30)
					{
						mobs[mobIndex].state = 0;
						mobs[mobIndex].targetX = 5;
					}
				}
	    	}
	    	return;
    	}
    	
    	// bossTimer is one field shared by all slots. While it runs from 1 up to 30, the boss
    	// keeps its current pose.
    	if (bossTimer > 0)
    	{
    		bossTimer++;
    		if (bossTimer == 30)
    			bossTimer = 0;
    	}
    	else
    	{
    		// Entry: the boss flies in until posX+halfWidth is at most screenWidth-10, then starts
    		// with the hover action.
    		if (mobs[mobIndex].glideTime == -1)
    		{
    			if (mobs[mobIndex].posX <= screenWidth - mobs[mobIndex].world.halfWidth-10)
    			{
	    			startMobAction(mobIndex,0);
	    			mobs[mobIndex].pose = 8;
    			}
    		}
			else if (mobs[mobIndex].glideTime == 1)
	    	{
				// Sweep (action 1) moves from coins, the start y, until it has travelled cursorY
				// or hits a bound, then pauses with airTime counting. cursorY is a random 50-200.
				// Example: start y 100 and cursorY 80, moving with pose 2, stops once posY drops
				// below 20.
				if ((mobs[mobIndex].pose == 2 && (mobs[mobIndex].posY < mobs[mobIndex].coins-mobs[mobIndex].cursorY
								|| mobs[mobIndex].posY <= minY)) || 
						(mobs[mobIndex].pose == 3 && (mobs[mobIndex].posY > mobs[mobIndex].coins+mobs[mobIndex].cursorY
								|| mobs[mobIndex].posY >= maxY)))
		    	{
					mobs[mobIndex].pose = 8;
					mobs[mobIndex].airTime = 1;
		    	}
				else if (mobs[mobIndex].cursorY == 0)
		    	{
	    			// The direction comes from comparing posY with centerX: above it the sweep
	    			// uses pose 2, otherwise pose 3.
	    			if (mobs[mobIndex].posY > centerX)
	    				mobs[mobIndex].pose = 2;
	    			else
	    				mobs[mobIndex].pose = 3;
		    		mobs[mobIndex].cursorY = GameCanvas.randomRange(50,200);
		    		mobs[mobIndex].coins = mobs[mobIndex].posY;
		    	}
		    	else if (mobs[mobIndex].airTime > 0)
		    		mobs[mobIndex].airTime++;

				// Each pause ends at airTime 50 and clears cursorY, so the next tick begins a new
				// sweep. After the fifth pause, a new random action starts.
				if (mobs[mobIndex].climbState == 5)
		    	{
		    		startMobAction(mobIndex,GameCanvas.randomBelow(4));
		    	}
		    	else if (mobs[mobIndex].airTime == 50)
		    	{
		    		mobs[mobIndex].pose = 8;
		    		mobs[mobIndex].climbState++;
		    		mobs[mobIndex].airTime = 0;
		    		mobs[mobIndex].cursorY = 0;
		    	}
	    	}
	    	else if (mobs[mobIndex].glideTime == 2)
	    	{
	    		// Bounce (action 2) runs between minY and maxY. 2+((pose+1)%2) maps pose 2 to 3
	    		// and 3 to 2 at each bound. After ten direction changes, counting the first
	    		// choice, a new action starts.
	    		if (mobs[mobIndex].climbState == 10)
		    	{
		    		startMobAction(mobIndex,GameCanvas.randomBelow(4));
		    	}
	    		else if (mobs[mobIndex].climbState == 0 || (mobs[mobIndex].pose == 2 && mobs[mobIndex].posY <= minY)
	    				|| (mobs[mobIndex].pose == 3 && mobs[mobIndex].posY >= maxY))
	    		{
	    			if (mobs[mobIndex].climbState == 0)
	    			{
		    			if (mobs[mobIndex].posY < centerX)
		    				mobs[mobIndex].pose = 2;
		    			else
		    				mobs[mobIndex].pose = 3;
	    			}
	    			else
	    				mobs[mobIndex].pose = 2+((mobs[mobIndex].pose+1)%2);
		    		mobs[mobIndex].climbState++;
	    		}
	    	} 
	    	else if (mobs[mobIndex].glideTime == 3)
	    	{
	    		// Charge (action 3) flies left with pose 0 to x 10, then right with pose 1 until
	    		// back near the right edge.
	    		if (mobs[mobIndex].climbState == 0)
		    	{
	    			mobs[mobIndex].pose = 0;
		    		mobs[mobIndex].climbState++;
		    	}
	    		else if (mobs[mobIndex].climbState == 1)
	    		{
	    			if (mobs[mobIndex].posX <= 10)
	    			{
	    				mobs[mobIndex].pose = 1;
	    				mobs[mobIndex].climbState++;
	    			}
	    		}
	    		else if (mobs[mobIndex].posX >= screenWidth - mobs[mobIndex].world.spriteWidth-10)
		    	{
		    		startMobAction(mobIndex,GameCanvas.randomBelow(4));
		    	}
	    	} 
	    	else
	    	{
		    	// Hover (action 0) holds pose 8 for 50 ticks.
		    	if (mobs[mobIndex].airTime == 0)
		    		mobs[mobIndex].pose = 8;
	    		mobs[mobIndex].airTime++;
	    		if (mobs[mobIndex].airTime == 50)
		    	{
		    		startMobAction(mobIndex,GameCanvas.randomBelow(4));
		    	}
	    	}
    	}
    }
    
    /**
     * Keeps a dead mob's dropped item bouncing inside the play area; facingLeft with deathTimer
     * above 1 means the drop is still out. At each edge the diagonal pose (4-7) is reflected.
     * Width comes from the item sprite, since that is what drawMob shows.
     */
    public void clampMob(PlayerState actor)
    {
    	if (actor.facingLeft && actor.deathTimer > 1)
    	{
    		if (actor.posX <= 0)
    		{
    			actor.posX = 0;
    			if (actor.pose == 4)
    				actor.pose = 5;
    			else
    				actor.pose = 6;
    		}
    		else if (actor.posX >= screenWidth - actor.sprite.getWidth())
    		{
    			actor.posX = screenWidth - actor.sprite.getWidth();
    			if (actor.pose == 6)
    				actor.pose = 7;
    			else
    				actor.pose = 4;
    		}
    		
    		if (actor.posY <= minY)
    		{
    			actor.posY = minY;
    			if (actor.pose == 4)
    				actor.pose = 7;
    			else
    				actor.pose = 6;
    		}
    		else if (actor.posY >= maxY)
    		{
    			actor.posY = maxY;
    			if (actor.pose == 7)
    				actor.pose = 4;
    			else
    				actor.pose = 5;
    		}
    	}
    }
    
    /**
     * Advances an actor's shots one step. slotCounts holds [0] missile image (10 is boss missile),
     * [1] rows, [2] extra range, [3] shots per row and [4] pixels per step. Slot row*[3]+radial
     * keeps age in tileIndices, x in stateDurations, y in stateFrames and a live flag in keysHeld.
     * A row launches once the row before it has aged past 1, and row 0 relaunches once the last
     * row has aged past entry 2.
     */
    public void layoutShots(PlayerState actor)
    {
    	if (!actor.visible) return;
    	
    	int slot;
    	boolean spaceOpen = false;
    	
    	for (int row=0;row<actor.world.slotCounts[1];row++)
    	{
    		// With more than two shots per row, the launch guard is cleared at each row. With one
    		// or two, it stays set once a row's last shot starts, so later rows wait for the next
    		// call.
    		if (actor.world.slotCounts[3] > 2) spaceOpen = false;
    		for (int radial=0;radial<actor.world.slotCounts[3];radial++)
    		{
    			slot = row*actor.world.slotCounts[3]+radial;
    			
    			// A shot expires at age [1]+[2] for missile types below 10 and at age [2] for boss
    			// missiles. Example: the player's single shot has 15 rows and range 0, so each
    			// shot expires after 15 steps.
    			if ((actor.world.slotCounts[0] == 10 && actor.tileIndices[slot] >= actor.world.slotCounts[2])
    					|| (actor.world.slotCounts[0] < 10 && actor.tileIndices[slot] >= 
    						actor.world.slotCounts[1]+actor.world.slotCounts[2]))
    			{
					actor.tileIndices[slot] = 0;
					actor.stateDurations[slot] = 0;
					actor.stateFrames[slot] = 0;
					actor.keysHeld[slot] = false;
    			}
    			else if (actor.tileIndices[slot] > 0)
    				actor.tileIndices[slot]++;
    			else if (actor.keysHeld[slot] && actor.tileIndices[slot] == 0)
    				actor.tileIndices[slot]++;
    			else if (!spaceOpen && ((row==0 && 
    					actor.tileIndices[(actor.world.slotCounts[1]-1)*actor.world.slotCounts[3]+radial] > actor.world.slotCounts[2])
    						|| (row > 0 && actor.tileIndices[(row-1)*actor.world.slotCounts[3]+radial] > 1)))
    			{
    				// spinAngle records the launch y shared by the row; a pair of shots sits
    				// reloadTimer apart, centred on the shooter.
    				if (radial == actor.world.slotCounts[3]-1) spaceOpen = true;
					actor.keysHeld[slot] = true;
					if (actor.world.slotCounts[3] == 2)
						actor.spinAngle = actor.stateFrames[slot] = actor.posY+(actor.world.images[0].getHeight()/2)-actor.blinkTimer/2
						-actor.reloadTimer/2+radial*actor.reloadTimer;
					else
						actor.spinAngle = actor.stateFrames[slot] = actor.posY+(actor.world.images[0].getHeight()/2)-actor.blinkTimer/2;
    			}
    			// x is recomputed from age every step. Player shots go right from posX+spriteWidth
    			// and mob shots go left from screenX-10, since actionIndex is 1 or -1. Example:
    			// posX 10, width 41, age 3 and step 15 give x 96.
    			if (actor.keysHeld[slot])
    			{
    				if (actor.world.typeId == 0)
   						actor.stateDurations[slot] = actor.posX+(actor.world.spriteWidth+actor.tileIndices[slot]*actor.world.slotCounts[4])*actor.actionIndex;
    				else
    					actor.stateDurations[slot] = actor.screenX+(10+actor.tileIndices[slot]*actor.world.slotCounts[4])*actor.actionIndex;
    				// Wider rows fan out with age around spinAngle. With three shots and
    				// reloadTimer 8, the offsets are -(16+8*age), 0 and +(16+8*age), so at age 2
    				// they are -32, 0 and 32.
    				if (actor.world.slotCounts[3] > 2)
    				{	
    					actor.stateFrames[slot] = actor.spinAngle+(radial-(actor.world.slotCounts[3]/2))
    												*(((radial+1)%2+1)*actor.reloadTimer+actor.reloadTimer*actor.tileIndices[slot]);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Sets the shot pattern and reallocates the slot arrays, which drops every shot in flight. For
     * the player, type picks the pattern. For mobs, type is ignored, slotCounts must already be
     * set, and entry 3 chooses the spacing reloadTimer. The first row launches at once.
     */
    public void setupShots(PlayerState actor,int type)
    {
    	if (actor.world.typeId == 0)
    	{
    		actor.world.slotCounts = new int[5];
			actor.world.slotCounts[0] = type;
			actor.world.slotCounts[1] = 15;
			actor.world.slotCounts[2] = 0;
	
    		// All player patterns use 15 rows and range 0. Type 0 fires one shot per row at step
    		// 15, type 1 three per row at step 15 with spacing 8, and type 2 one per row at step
    		// 7.
    		switch (type)
    		{
	    		case 0:
	    			actor.world.slotCounts[3] = 1;
			    	actor.world.slotCounts[4] = 15;
			    	actor.reloadTimer = 0;
			    	break;
	    		case 1:
					actor.world.slotCounts[3] = 3;
					actor.world.slotCounts[4] = 15;
					actor.reloadTimer = 8;
					break;
				case 2:
					actor.world.slotCounts[3] = 1;
			    	actor.world.slotCounts[4] = 7;
			    	actor.reloadTimer = 10;
			    	break;
			}
    	}
    	else
    	{
    		switch (actor.world.slotCounts[3])
    		{    			
    			case 1:
    				actor.reloadTimer = 0;
    				break;
    			case 2:
    				actor.reloadTimer = 20;
    				break;
    			case 3:
    				actor.reloadTimer = 10;
    				break;
    			case 5:
    				if (actor.world.typeId > 100) actor.reloadTimer = 10;
    				else actor.reloadTimer = 5;
    				break;
    		}
    	}
		
    	// bounceCount and blinkTimer hold the missile's width and height, which updateStage uses
    	// as the shot hit box. bossMissileImages is loaded only by buildSpawnTable when a boss row
    	// exists.
    	if (actor.world.slotCounts[0] == 10)
		{
			actor.bounceCount = bossMissileImages[0].getWidth();
			actor.blinkTimer = bossMissileImages[0].getHeight();
		}
		else
		{
			actor.bounceCount = missileImages[actor.world.slotCounts[0]].getWidth();
			actor.blinkTimer = missileImages[actor.world.slotCounts[0]].getHeight();
		}

		actor.keysHeld = new boolean[actor.world.slotCounts[1]*actor.world.slotCounts[3]];
		actor.stateDurations = new int[actor.world.slotCounts[1]*actor.world.slotCounts[3]];
		actor.stateFrames = new int[actor.world.slotCounts[1]*actor.world.slotCounts[3]];
		actor.tileIndices = new int[actor.world.slotCounts[1]*actor.world.slotCounts[3]];
		
		if (actor.world.typeId == 0)
			actor.actionIndex = 1;
		else
			actor.actionIndex = -1;

		for (int i=0;i<actor.world.slotCounts[3];i++)
		{
			actor.keysHeld[i] = true;
			if (actor.world.typeId == 0)
			{
				// First-row x starts just past the sprite and shares the dragonType*17 shift of
				// screenX.
				actor.stateDurations[i] = actor.posX + actor.world.images[0].getWidth() + 5;
				actor.stateDurations[i]-= dragonType*17;
				
			}
			else
				actor.stateDurations[i] = actor.screenX-10;
			if (actor.world.slotCounts[3] == 2)
				actor.stateFrames[i] = actor.posY+(actor.world.images[0].getHeight()/2)-actor.blinkTimer/2
				-actor.reloadTimer/2+i*actor.reloadTimer;
			else
				actor.stateFrames[i] = actor.posY+(actor.world.images[0].getHeight()/2)-actor.blinkTimer/2;
		}
    }
    
    /**
     * Removes every shot of a dying mob, so its missiles stop drawing and hitting.
     */
    public void clearShots(int mobIndex)
    {
    	for (int i=0;i<mobs[mobIndex].keysHeld.length;i++)
    		mobs[mobIndex].keysHeld[i] = false;
    }
    
    /**
     * Each damageNumbers entry is [value, x, y, age]. Ages 1-5 are drawn, rising each step by a
     * third of the sprite height for the player and 10 pixels for mobs, and then the entry is
     * freed. Boss numbers sit 30 lower, because typeId/100 is 1 for them and 0 for regular mobs.
     */
    public void drawDamageNumbers(PlayerState actor)
    {
    	for (int i=0;i<3;i++)
    	{
	    	if (actor.damageNumbers[i][0] > 0)
	    	{	
	    		if (actor.world.typeId == 0)
	    			super.game.drawNumber(actor.screenX+actor.world.spriteWidth, actor.damageNumbers[i][2]+actor.world.halfHeight-((actor.damageNumbers[i][3]-1)*actor.world.spriteHeight/3), 
	    					actor.damageNumbers[i][0], damageNumberImages[0]);
	    		else
	    			super.game.drawNumber(actor.damageNumbers[i][1]+actor.world.halfWidth-10, actor.damageNumbers[i][2]+(actor.world.typeId/100*30)-((actor.damageNumbers[i][3]-1)*10), 
	    					actor.damageNumbers[i][0], damageNumberImages[1]);
				actor.damageNumbers[i][3]++;
				if (actor.damageNumbers[i][3] > 5)
				{
					actor.damageNumbers[i][3] = 0;
					actor.damageNumbers[i][0] = 0;
				}
	    	}
    	}
    }
    
    public void drawPlayer()
    {
    	if (player.visible)
    	{
    		if (super.game.blinkCounter%2==1) return;
				// With stateB 4, frame 0..3 maps to frames 0,1,2,1. Hurt state 6 adds 3.
				graphics.drawImage(player.world.images[player.frame-(player.frame/3)*2+(player.state/6)*3], 
					player.screenX, player.posY, Graphics.TOP | Graphics.LEFT);
    	}
    	else
    	{
			// A dead player shows sheet frame 6 with two slow-effect images behind it, which shift
			// 2 pixels on alternate ticks.
			graphics.drawImage(player.world.images[6], 
						player.screenX, player.posY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(slowEffectImage, player.screenX-10-((player.ticks%2)*2), player.posY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(slowEffectImage, player.screenX-12-((player.ticks%2)*2), player.posY, Graphics.TOP | Graphics.LEFT);
    	}
    }
    
    /**
     * A visible mob draws its animation frame. A dead mob with deathTimer set shows only its drop,
     * while facingLeft holds. Otherwise attackTimer 0 and 1 draw the explosion frames from
     * deadAirImages, with the body drawn only on 0.
     */
    public void drawMob(int mob)
    {
    	if (mobs[mob].visible)
    	{
    		if (mobs[mob].world.typeId < 100)
    		{
    		    if (mobs[mob].frame == 3)
    		    {
    		    	// values holds three (frame, dx, dy) triples. frame 3 reuses the second
    		    	// triple, which gives a 0,1,2,1 cycle and stays inside the nine entries. The
    		    	// (state/6) term picks hurt frames from the second half of the sheet.
    		    	graphics.drawImage(mobs[mob].world.images[mobs[mob].world.values[3]+(mobs[mob].state/6)*mobs[mob].world.images.length/2], 
    						mobs[mob].screenX-mobs[mob].world.values[4], mobs[mob].posY-mobs[mob].world.values[5], Graphics.TOP | Graphics.LEFT);
    		    }
    		    else
    		    {
    		    	graphics.drawImage(mobs[mob].world.images[mobs[mob].world.values[mobs[mob].frame*3]
   		    	      		    	+(mobs[mob].state/6)*mobs[mob].world.images.length/2], 
   						mobs[mob].screenX-mobs[mob].world.values[mobs[mob].frame*3+1],
   						mobs[mob].posY-mobs[mob].world.values[mobs[mob].frame*3+2],
   						Graphics.TOP | Graphics.LEFT);
    		    }
    		}
    		else
    		{
    			// Bosses cycle frame modulo stateB; their dying frame below comes from the second
    			// half of the sheet.
    			graphics.drawImage(mobs[mob].world.images[mobs[mob].frame%mobs[mob].world.stateB], 
    						mobs[mob].screenX, mobs[mob].posY, 
    						Graphics.TOP | Graphics.LEFT);
    		}
    	}
    	else if (mobs[mob].deathTimer >= 1)
    	{
    		if (mobs[mob].facingLeft)
    		{
				graphics.drawImage(mobs[mob].sprite, 
    					mobs[mob].screenX, mobs[mob].posY, Graphics.TOP | Graphics.LEFT);
    		}
    	}
    	else if (mobs[mob].attackTimer < 2)
    	{
    		if (mobs[mob].attackTimer == 0)
    		{
    			if (mobs[mob].world.typeId < 100)
    		    {
    		    	if (mobs[mob].frame == 3)
    		    		graphics.drawImage(mobs[mob].world.images[mobs[mob].world.values[3]+mobs[mob].world.stateA], 
    		    				mobs[mob].screenX-mobs[mob].world.values[4], mobs[mob].posY-mobs[mob].world.values[5], 
    		    				Graphics.TOP | Graphics.LEFT);
    		    	else 
    		    		graphics.drawImage(mobs[mob].world.images[mobs[mob].world.values[mobs[mob].frame*3]+mobs[mob].world.stateA], 
    		    				mobs[mob].screenX-mobs[mob].world.values[mobs[mob].frame*3+1],
    		    				mobs[mob].posY-mobs[mob].world.values[mobs[mob].frame*3+2], Graphics.TOP | Graphics.LEFT);
    		    }
    		    else
    		    {
    		    	graphics.drawImage(mobs[mob].world.images[mobs[mob].frame%mobs[mob].world.images.length+mobs[mob].world.images.length/2], 
    							mobs[mob].screenX, mobs[mob].posY, 
    							Graphics.TOP | Graphics.LEFT);
    		    }
    		}
			graphics.drawImage(deadAirImages[mobs[mob].attackTimer], mobs[mob].screenX+mobs[mob].world.halfWidth, mobs[mob].posY+mobs[mob].world.halfHeight, 
					Graphics.HCENTER | Graphics.VCENTER);
    	}
    }
    
    public void drawPlayerShots()
    {	
    	// Type 2 shots alternate missile images 2 and 3 by slot parity.
    	for (int i=0;i<player.keysHeld.length;i++)
		{
    		if (player.keysHeld[i])
    		{
    			if (player.world.slotCounts[0] == 2)
    				graphics.drawImage(missileImages[2+(i%2)], player.stateDurations[i], player.stateFrames[i], Graphics.TOP | Graphics.LEFT);
    			else
    				graphics.drawImage(missileImages[player.world.slotCounts[0]], player.stateDurations[i], player.stateFrames[i], Graphics.TOP | Graphics.LEFT);
    		}
		}
    }
    
    public void drawMobShots(int mob)
    {
    	for (int i=0;i<mobs[mob].keysHeld.length;i++)
		{
    		if (mobs[mob].keysHeld[i])
    		{
    			// Boss missiles animate with the parity of the boss's frame.
    			if (mobs[mob].world.slotCounts[0] == 10)
    				graphics.drawImage(bossMissileImages[mobs[mob].frame%2], mobs[mob].stateDurations[i], mobs[mob].stateFrames[i], Graphics.TOP | Graphics.LEFT);
    			else
    				graphics.drawImage(missileImages[mobs[mob].world.slotCounts[0]], mobs[mob].stateDurations[i], mobs[mob].stateFrames[i], Graphics.TOP | Graphics.LEFT);
    		}
		}
    }
    
    public void drawHud()
    {
		if (GameCanvas.verifyTimerB()) return;
    	
    	graphics.drawImage(distanceImages[0], 2, 5, Graphics.TOP | Graphics.LEFT);
    	graphics.setColor(251, 247, 155);
    	// The yellow bar is the distance still to go, out of 216 pixels. Example: cameraX 1000 and
    	// mapSlot 2000 give a 108-pixel bar from x 111, with the marker centred at x 110.
    	graphics.fillRect(3+(PlayerState.cameraX*216)/WorldMap.mapSlot, 6, 216-(PlayerState.cameraX*216)/WorldMap.mapSlot, 3);
    	// Past mapSlot the marker stays at x 216.
    	if (PlayerState.cameraX < WorldMap.mapSlot)
    		graphics.drawImage(distanceImages[1], 2+(PlayerState.cameraX*216)/WorldMap.mapSlot, 3, Graphics.TOP | Graphics.HCENTER);
    	else
    		graphics.drawImage(distanceImages[1], 216, 3, Graphics.TOP | Graphics.LEFT);
    	graphics.drawImage(distanceImages[2], screenWidth-18, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    public void drawTargetBar()
    {
    	// targetIndex is set by the last shot to hit; the bar hides and resets it once that slot
    	// is freed or the mob dies.
    	if (targetIndex > -1 && mobSlots[targetIndex] > -1 && mobs[targetIndex].visible)
    	{
    		String mobName;
    		if (mobs[targetIndex].world.typeId > 100)
    			mobName = bossNames[mobs[targetIndex].world.typeId-101];
    		else
    			mobName = airMobNames[mobs[targetIndex].world.typeId-1];
			// barSize covers the name plus the icon space. The middle tile repeats across it, the
			// left cap is right-aligned at its start, and the right cap sits at screenWidth-7.
			int barSize = 2+mobInfoBoxImages[3].getWidth()+GameCanvas.textWidth(mobName);
			for (int i=0;i<barSize/mobInfoBoxImages[1].getWidth()+1;i++)
				graphics.drawImage(mobInfoBoxImages[1], screenWidth-7-barSize+i*mobInfoBoxImages[1].getWidth(), 15, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(mobInfoBoxImages[0], screenWidth-7-barSize, 15, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(mobInfoBoxImages[2], screenWidth-7, 15, Graphics.TOP | Graphics.LEFT);
			super.game.textRenderer.drawText(mobName, screenWidth-18-GameCanvas.textWidth(mobName), 20, false);
			// A spriteIndex above 0 adds the icon mobInfoBoxImages[2+spriteIndex].
			if (mobs[targetIndex].world.spriteIndex > 0)
				graphics.drawImage(mobInfoBoxImages[2+mobs[targetIndex].world.spriteIndex], 
						screenWidth-7-mobInfoBoxImages[3].getWidth(), 20, Graphics.TOP | Graphics.LEFT);
	    	graphics.setColor(0xFF0000);
	    	// health is shown against maxHealth, so the red bar shrinks in proportion.
	    	graphics.fillRect(screenWidth-7-barSize, 19, (barSize*mobs[targetIndex].health)/mobs[targetIndex].world.maxHealth, 2);
    	}
    	else
    		targetIndex = -1;
    }
    
    public void drawLevelUpEffect()
    {
    	int x;
    	// levelUpTimer is static on PlayerState and counts down here once per drawn frame, so the
    	// effect's length follows render calls.
    	if (PlayerState.levelUpTimer > 0)
    	{
    		x = player.screenX+player.world.halfWidth;
    		if (PlayerState.levelUpTimer > 6)
    		{
    			// Rising frames run while levelUpTimer is above 6, cycling through sprites 0-2.
    			int sprite = (9-PlayerState.levelUpTimer)%3;
    			if (sprite == 0)
        			graphics.drawImage(levelUpImages[sprite], x, player.posY-(9-PlayerState.levelUpTimer)*16+30, Graphics.BOTTOM | Graphics.HCENTER);
    			else
    				graphics.drawImage(levelUpImages[sprite], x, player.posY-(9-PlayerState.levelUpTimer)*16+21, Graphics.BOTTOM | Graphics.HCENTER);
    		}

			// Two more sprites move on every remaining frame: sprite 3 rises 7 pixels per step and
			// sprite 4 rises 9.
			graphics.drawImage(levelUpImages[3], x, player.posY-((9-PlayerState.levelUpTimer)*7+10), Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(levelUpImages[4], x, player.posY-(10-PlayerState.levelUpTimer)*9+30, Graphics.TOP | Graphics.HCENTER);
			
    		PlayerState.levelUpTimer--;
    	}
    }
    
    /**
     * Builds spawnTable from the map's mob list, which holds up to three type ids per mapIndex in
     * the airMob resource, with empty cells skipped. Spawn points lie spawnRate apart from 300,
     * each with one mob plus 0 to maxCompany companions. Every 50th map adds a boss row at the
     * end.
     */
    public void buildSpawnTable()
    {
    	// Spacing between spawn points. Example: mapLevel 20 gives (240-10)*3/4 = 172.
    	int spawnRate = (240-(GameCanvas.mapLevel/2))*3/4;
    	int beginPoint = 300;
    	String[] possible = GameCanvas.readTsvResource("airMob");
    	int[] mobArray = new int[3];
    	int mobCount = 0, i, j;
    	
    	// The copy below keeps the first mobCount entries, so positive ids must come before empty
    	// ones.
    	for (i=0;i<mobArray.length;i++)
    		if (possible[super.game.mapIndex*3+i].length() == 0)
				mobArray[i] = -1;
    		else
				mobArray[i] = Integer.parseInt(possible[super.game.mapIndex*3+i]);
    		
    	for (i=0;i<mobArray.length;i++)
    		if (mobArray[i] > 0)
    			mobCount++;

    	int[] mobArray2 = new int[mobCount];
    	for (i=0;i<mobArray2.length;i++)
			mobArray2[i] = mobArray[i];
		mobArray = mobArray2;
    	mobArray2 = null;
    	
    	// Example: mapLevel 1 gives mapSlot 2175 and spawnRate 180, so (2175-300)/180 = 10 points.
    	// maxCompany is (mapZone+1)/4, which is 0 for zones below 3.
    	int spawnPoints = ((WorldMap.mapSlot-beginPoint)/spawnRate);
    	int maxCompany = (WorldMap.mapZone+1)/4;
    	// Room for three mobs per point plus one row, which the boss row uses.
    	int[][] tempSpawnTable = new int[spawnPoints*3+1][4];
    	
    	int sum = 0;
    	// each spawn point gets one mob plus a random number of companions on distinct lanes
    	for (i=0,j=0;j<tempSpawnTable.length && i<spawnPoints;i++)
    	{
    		int company = GameCanvas.randomBelow(maxCompany+1);
    		for (int k=0;k<company+1;k++,j++)
    		{
    			tempSpawnTable[j][0] = mobArray[GameCanvas.randomBelow(mobCount)];
    			tempSpawnTable[j][1] = beginPoint+spawnRate*i;
    			tempSpawnTable[j][2] = lanePositions[GameCanvas.randomBelow(lanePositions.length)];
    			// The retry compares only with the row just written, so the first and third mob of
    			// a point may share a lane.
    			if (k > 0)
    				while (tempSpawnTable[j][2] == tempSpawnTable[j-1][2])
    					tempSpawnTable[j][2] = lanePositions[GameCanvas.randomBelow(lanePositions.length)];
    			if (i == spawnPoints) break;
    		}
    	}
    	
    	// Every 50th map reserves one extra row for a boss.
    	if (super.game.currentMapId%50 == 0 && !super.game.bossDefeated)
    		j++;
    	
    	spawnTable = new int[j][4];
    	// Copies references to the first j rows. With a boss, the extra row is still zeros from
    	// tempSpawnTable and is filled below.
    	System.arraycopy(tempSpawnTable, 0, spawnTable, 0, spawnTable.length);
    	
    	if (super.game.currentMapId%50 == 0 && !super.game.bossDefeated)
    	{
    		bossMissileImages = GameCanvas.loadImageSheet("bossMissile");
    		// The boss type id comes from getProductCode; spawnNextMob treats ids above 100 as
    		// bosses, and the row's distance puts it after every regular row.
    		spawnTable[spawnTable.length-1][0] = super.game.getProductCode();
			spawnTable[spawnTable.length-1][1] = WorldMap.mapSlot-spawnRate;
			spawnTable[spawnTable.length-1][2] = centerY;
    	}
    	
    	tempSpawnTable = null;
    	mobArray = null;
    	possible = null;
    }
    
    /**
     * Draws back to front: mobs and their shots, then the player and its shots, damage numbers,
     * and finally the HUD, level-up effect and target bar.
     */
    public void render()
    {
		if (GameCanvas.verifyTimerB()) return;
		
		// Once the death menu is open and the fall has passed attackTimer 5, only the menu is
		// drawn.
		if (player.attackTimer > 5 && deathMenuOpen)
		{
    		deathMenu.drawMenu();
    		return;
		}    		
		
		int mob;
		
		for (mob=0;mob<mobs.length;mob++)
			if (mobSlots[mob] > -1)
			{
				drawMob(mob);
				drawMobShots(mob);
			}
		
		drawPlayer();
		drawPlayerShots();
		
		for (mob=0;mob<mobs.length;mob++)
			if (mobSlots[mob] > -1)
				drawDamageNumbers(mobs[mob]);
		drawDamageNumbers(player);
		
		drawHud();
		drawLevelUpEffect();
		drawTargetBar();
    }
    
    /**
     * Revives through the death menu and clears endTimer so input works again, then recentres the
     * player.
     */
    public void closeDeathMenu()
    {
    	deathMenuOpen = false;
    	endTimer = 0;
    	deathMenu.revive();
		deathMenu = null;
		player.posY = centerY-GameCanvas.player.world.halfHeight;
    }
    
    /**
     * Advances one actor by a tick and rebuilds its hitRect, which updateStage needs before
     * testing collisions. Returns 3 when the caller should act: a dead player, a drop ready, or a
     * mob that has finished dying. Otherwise returns 2.
     */
    public int updateMob(PlayerState actor)
    {
       	actor.ticks++;
		int result = 2;
		actor.frame++;
		
		if (actor.world.typeId > 0)
		{
			actor.posX+=GameCanvas.directions[actor.pose][0]*actor.targetX;
			actor.posY+=GameCanvas.directions[actor.pose][1]*actor.targetY;
			actor.screenX = actor.posX;
			// Mob shots advance only while the mob is on screen, and a boss's only on even ticks,
			// so boss shots move at half rate.
			if (actor.posX < screenWidth && (actor.world.typeId < 100 || (actor.world.typeId > 100 && actor.ticks%2 == 0)))
				layoutShots(actor);
		}

		if (actor.visible)
		{
	    	if (actor.dirty == 1)
	    		actor.dirty = 2;
	    	
	    	if (actor.world.typeId > 0)
			{	
		    	// Hurt state 6 lasts five ticks for mobs.
		    	if (actor.state == 6)
			    {
			    	actor.slideTimer++;
			    	if (actor.slideTimer == 5)
			    	{
			    		actor.slideTimer = 0;
			    		actor.state = 0;
			    	}
			    }
			}
	    	
	    	if (actor.frame >= actor.world.stateB)
	    		actor.frame = 0;
		}
		else
		{
			// Once attackTimer has passed 80, the actor returns 3 and facingLeft is cleared, so
			// any remaining drop disappears.
			if (actor.attackTimer++ > 80)
			{
				result = 3;
				actor.facingLeft = false;
			}
			
			// The dead player falls faster each tick, by attackTimer*8.
			if (actor.world.typeId == 0)
			{
				if (actor.state != 7)
					actor.state = 7;
				actor.posY+=actor.attackTimer*8;
			}
			else if (actor.deathTimer >= 1)
			{
				result = 3;
				if (actor.deathTimer == 1)
					actor.deathTimer = 2;
			}
			else
			{
		    	if (actor.dirty == 1)
		    		actor.dirty = 2;
		    	else
		    	{
			    	// The drop is rolled once, after frame passes 1, and only if facingLeft is
			    	// still set. A contact kill clears that flag, so such a mob leaves nothing.
			    	if (actor.frame > 1 && actor.facingLeft)
					{
			    		// choose the drop left behind by the defeated mob
			    		actor.deathTimer = 1;
			    		actor.pickupAmount = 0;
						actor.frame = 2;
						// Each boss type has a fixed drop, except that type 105's depends on the
						// map zone.
						if (actor.world.typeId > 100)
						{
							switch (actor.world.typeId)
							{
								case 101:
									actor.pickupId = 225;
									break;
								case 102:
									actor.pickupId = 166;
									break;
								case 103:
									actor.pickupId = 161;
									break;
								case 104:
									actor.pickupId = 176;
									break;
								case 105:
									if (WorldMap.mapZone == 2)
										actor.pickupId = 171;
									else
										actor.pickupId = 181;
									break;
								case 106:
									actor.pickupId = 186;
									break;
							}
						}
						else
						{
							// A story encounter replaces the random roll with a quest item from
							// eventConditions, chosen by questStage.
							if (super.game.storyScheme.rollEncounter())
							{
								if (super.game.storyScheme.questStage == -1)
									actor.pickupId = super.game.storyScheme.eventConditions[11];
								else
									actor.pickupId = super.game.storyScheme.eventConditions[11+super.game.storyScheme.questStage*2];
							}
							else
							{
								// Drop roll out of 100: below 50 coins (id 275, amount from
								// gold); 50-64 a random sellList0 item; 65-69 one of two items;
								// 70 rollSellItem; 71-99 nothing.
								int dropRoll = GameCanvas.randomBelow(100);
								if (dropRoll < 50)
								{
									actor.pickupId = 275;
									actor.pickupAmount = actor.world.gold;
								}
								else if (dropRoll < 65)
									actor.pickupId = super.game.sellList0[GameCanvas.randomBelow(super.game.sellList0.length)];
								else if (dropRoll < 70)
								{
									// Half the time the item id is 188 plus the mob type's
									// mobFrameIds entry.
									if (GameCanvas.randomBelow(2) == 0)
										actor.pickupId = 188+mobFrameIds[actor.world.typeId-1];
									else
										actor.pickupId = 221;
								}
								else if (dropRoll < 71)
								{
									int sellItem = super.game.rollSellItem();
									// -1 from rollSellItem means no drop.
									if (sellItem == -1)
									{
										actor.facingLeft = false;
										actor.frame = 0;
									}
									else
										actor.pickupId = sellItem;
								}
								else
								{
									actor.facingLeft = false;
									actor.frame = 0;
								}
							}
						}

						// Only a real drop gets a sprite; the no-drop branches have already
						// cleared facingLeft.
						if (actor.facingLeft)
							actor.sprite = GameCanvas.itemImage(actor.pickupId);
					}
			    	result = 3;
		    	}
			}
		}
		
		if (actor.hurt)
		{

			// At most three damage numbers show per actor. A hit with all three busy is not shown,
			// and damageTaken is cleared either way.
			for (int i=0;i<3;i++)
			{
				if (actor.damageNumbers[i][0] == 0)
				{
					actor.damageNumbers[i][0] = actor.damageTaken;
					actor.damageNumbers[i][1] = actor.posX;
					actor.damageNumbers[i][2] = actor.posY-actor.world.spriteHeight;
					actor.damageNumbers[i][3] = 1;
					break;
				}
			}
		}
		actor.damageTaken = 0;
		actor.hurt = false;
		
		// The dragon's hit box shifts by a per-sheet offset of (0,10), (14,22) or (28,30) and
		// keeps the sprite size. A dead mob's box is 42x42 offset by -10, the same box updateStage
		// sets on a kill.
		if (actor.world.typeId == 0)
		{
			int x = 0;
			int y = 0;
			
			switch (dragonType)
			{
			case 0:
				x = 0;
				y = 10;
				break;
			case 1:
				x = 14;
				y = 22;
				break;
			case 2:
				x = 28;
				y = 30;
				break;
			}
			actor.hitRect = new Rect(actor.screenX+x, actor.posY+y, actor.world.spriteWidth, actor.world.spriteHeight);
		}
		else if (actor.visible)
			actor.hitRect = new Rect(actor.screenX, actor.posY, actor.world.spriteWidth, actor.world.spriteHeight);		
		else
			actor.hitRect = new Rect(actor.screenX-10, actor.posY-10, 42, 42);
		
		return result;
    }
    
    /**
     * One stage tick: updates the player, then each occupied slot, then spawns due rows. Returns 3
     * when the death menu opens and from the two release checks, 2 otherwise, including the early
     * return after an item pickup.
     */
    public int updateStage()
    {
    	updateMob(player);
    	// attackTimer grows only while the player is dead, so values below 7 cover normal play and
    	// the first frames of the fall.
    	if (player.attackTimer < 7)
    	{
			// A nonzero blinkCounter counts up to 20 and back to 0. While it runs, drawPlayer
			// hides the player on odd values and contact and missile damage are skipped.
			if (super.game.blinkCounter > 0)
			{
				super.game.blinkCounter++;
				if (super.game.blinkCounter == 20)
					super.game.blinkCounter = 0;
			}
	    	
	    	// The spread drains 1 mana per tick and falls back to the single shot at 0. The
	    	// piercing shot drains 2 and falls back below 3.
	    	if (player.world.slotCounts[0] == 1)
			{
				player.addMana(-1);
				if (player.mana == 0)
					setupShots(player, 0);
			}
			else if (player.world.slotCounts[0] == 2)
			{
				player.addMana(-2);
				if (player.mana < 3)
					setupShots(player, 0);
			}
			
			if (player.health > 0)
			{
				// Regenerates 5 health and 5 mana once every 60 ticks.
				if (player.ticks%60 == 59)
				{
					player.addHealth(5);
					player.addMana(5);
				}
			}
			
			if (super.game.keyReleasedFlag)
			{
				player.state = 0;
			}
			else if (player.state != 0)
			{
				player.posX+=GameCanvas.directions[player.pose][0]*player.targetX;
				player.posY+=GameCanvas.directions[player.pose][1]*player.targetY;
				
				if (player.posX < 0)
					player.posX = 0;
				else if (player.posX > screenWidth-player.world.spriteWidth)
					player.posX = screenWidth-player.world.spriteWidth;
				
				// The top bound uses the hit-box offset, so the hit box rather than the sprite
				// stays in range. Example: dragonType 0 has offset 10 and halfHeight 11, so posY
				// stays at least minY+1 = 6; dragonType 2, with offset 30, may reach minY-19.
				if (player.posY < minY-(player.hitRect.y-player.posY-player.world.halfHeight))
					player.posY = minY-(player.hitRect.y-player.posY-player.world.halfHeight);
				else if (player.posY > maxY)
					player.posY = maxY;
				player.screenX = player.posX-(dragonType*17);
			}
			
			
			// Player shots stop advancing once the player is dead (state 7).
			if (player.state < 7)			
				layoutShots(player);
	    	
	    	int mob;
	    	for (mob=0;mob<mobs.length;mob++)
	    	{
	    		if (mobSlots[mob] > -1)
	    		{
		    		if (mobs[mob].visible)
		        		updateMobAI(mob);
		        	else
		    		{
		        		// In tutorial step 3, the first dead mob sets tutorialPaused to false.
		        		if (super.game.tutorialMode && super.game.tutorialStep == 3)
		        		{
		        			super.game.tutorialCounter++;
		        			if (super.game.tutorialCounter == 1)
		        				super.game.tutorialPaused = false;
		        		}
		        		clampMob(mobs[mob]);
		    		}
		    		
		    		// A mob leaving the left edge frees its slot without a kill.
		    		if (mobs[mob].posX < 0)
		    		{
		    			releaseMob(mob);
		    			if (spawnTable.length-2 == mobSlots[mob])
		    				return 3;
		    		}
		    		else if (updateMob(mobs[mob]) == 3)
					{
		    			if (mobs[mob].facingLeft)
		    			{
			    			// A drop can be collected only from the tick after it was rolled
			    			// (deathTimer above 1). Coins (id 275) are added at once, and other
			    			// items go through tryAddItem. A true result hides the mob and ends
			    			// this tick's update early. Either way facingLeft is cleared, so the
			    			// drop is gone.
			    			if (mobs[mob].deathTimer > 1 && GameCanvas.intersects(player.hitRect, mobs[mob].hitRect))
			    			{
				    			player.pickupId = mobs[mob].pickupId;
				    			if (player.pickupId == 275)
				    			{
				    				player.pickupAmount = mobs[mob].pickupAmount;
				    				super.game.addCoins(player.pickupAmount);
				    			}
				    			else 
				    			{
				    				player.pickupAmount = 1;
				    				if (super.game.tryAddItem())
				    				{
				    					mobs[mob].facingLeft = false;
				    					mobs[mob].visible = false;
				    					GameCanvas.pickupBannerTicks = 10;
				    					return 2;
				    				}
				    			}
				    			mobs[mob].facingLeft = false;
					    		GameCanvas.pickupBannerTicks = 10;
			    			}
		    			}
		    			else
		    			{
		    				// A mob that has finished dying without a drop frees its slot.
		    				releaseMob(mob);
			    			if (spawnTable.length-2 == mobSlots[mob])
			    				return 3;
		    			}
					}
		    		else if (mobs[mob].visible)
					{
						// Each live player shot is tested against this mob; a mob whose hitRect x
						// is outside 0..screenWidth cannot be hit.
						for (int i=0;i<player.keysHeld.length;i++)
						{
							if (player.keysHeld[i])
					    	{
								tempRect = new Rect(player.stateDurations[i], player.stateFrames[i],
													player.bounceCount, player.blinkTimer);
								
								// Damage is attack for shot types 0 and 2 and half of it for the
								// spread, minus the target's defense. It never drops below 1.
								// Example: attack 12 and defense 5 with the spread gives 1.
								int damage = 0;
								if (player.world.slotCounts[0] == 0)
									damage = player.world.attack;
								else if (player.world.slotCounts[0] == 1)
									damage = player.world.attack / 2;
								else if (player.world.slotCounts[0] == 2)
									damage = player.world.attack;
								
								damage -= mobs[mob].world.defense;
								if (damage < 1) damage = 1;
								
								if ((mobs[mob].hitRect.x >= 0 && mobs[mob].hitRect.x <= screenWidth) && GameCanvas.intersects(tempRect, mobs[mob].hitRect))
								{
									targetIndex = mob;
									// A hit points the target bar at this mob. Zero health makes
									// the mob invisible in state 7, which starts its death.
									mobs[mob].hitFor(damage);
									if (mobs[mob].health > 0)
										mobs[mob].state = 6;
									else
									{
										mobs[mob].visible = false;
										mobs[mob].state = 7;
									}
									
									if (mobs[mob].state == 7)
									{
										if (mobs[mob].world.typeId > 100)
										{
											// A boss kill unlocks the current zone (zones 0-5) and
											// sets bossDefeated, which stops buildSpawnTable from
											// adding the boss again.
											if (WorldMap.mapZone < 6) super.game.unlocked[WorldMap.mapZone] = true;
											super.game.bossDefeated = true;
										}
										
								    	super.game.storyScheme.countKill(mobs[mob].world.typeId);
								    	player.addExperience(mobs[mob].world.experience);

										clearShots(mob);
										
										// The corpse moves at 4 per tick on a random diagonal,
										// which clampMob reflects once a drop is out.
										mobs[mob].targetX = 4;
										mobs[mob].targetY = 4;
										mobs[mob].hitRect = new Rect(mobs[mob].screenX-10, mobs[mob].posY-10, 42, 42);
										if (GameCanvas.randomBelow(2) == 0)
											mobs[mob].pose = 4;
										else
											mobs[mob].pose = 7;
									}
									// Single and spread shots vanish on a hit; a type 2 shot
									// passes through and can hit again.
									if (player.world.slotCounts[0] < 2)
										player.keysHeld[i] = false;
								}
					    	}
				    	}

						if (super.game.blinkCounter == 0)
						{
							// Contact deals the mob's maxHealth as damage to the player, and never
							// happens in the tutorial. Regular mobs die on contact without a drop,
							// while bosses stay.
							if (!super.game.tutorialMode && GameCanvas.intersects(player.hitRect, mobs[mob].hitRect))
					    	{
								player.hitFor(mobs[mob].world.maxHealth);
				            	player.state = 6;
				            	if (mobs[mob].world.typeId < 100)
				            	{
									mobs[mob].visible = false;
									mobs[mob].state = 7;
									mobs[mob].facingLeft = false;
									clearShots(mob);
				            	}
								
				            	if (player.health < 1)
				            	{
				            		player.visible = false;
				            		player.state = 7;
				            	}
					    	}
						
							for (int i=0;i<mobs[mob].keysHeld.length;i++)
							{
								if (mobs[mob].keysHeld[i])
						    	{
									tempRect = new Rect(mobs[mob].stateDurations[i], mobs[mob].stateFrames[i], 
														mobs[mob].bounceCount, mobs[mob].blinkTimer);
									if (GameCanvas.intersects(tempRect, player.hitRect))
									{
										// Mob missiles deal attack minus the player's defense,
										// with no lower bound applied here.
										player.hitFor(mobs[mob].world.attack-player.world.defense);
										if (player.health > 0)
							            	player.state = 6;
										else
										{
											player.visible = false;
											player.state = 7;
										}
										mobs[mob].keysHeld[i] = false;
									}
						    	}
					    	}
						}
					}
	    		}
	    	}
	    	// Spawns every row whose distance is already within a screen width of the travelled
	    	// distance, then stops at the first row still ahead. Rows must be sorted by column 1.
	    	// buildSpawnTable keeps that order: the last point is at 300+spawnRate*(spawnPoints-1),
	    	// which is at most mapSlot-spawnRate, where the boss row goes.
	    	for (int i=spawnIndex;i<spawnTable.length;i++)
	    	{
	    		if (PlayerState.cameraX+screenWidth <= spawnTable[spawnIndex][1])
	    		{
	    			// While the next row waits, spawnMode is redrawn each tick; the value at spawn
	    			// time becomes the next regular mob's movement mode.
	    			spawnMode = GameCanvas.randomBelow(3);
	    			break;
	    		}
	    		
	    		// spawnIndex advances even when every slot is busy, so that row never shows.
	    		spawnNextMob();
	    		spawnIndex++;
	    	}
	    	
    	}
    	else
    	{
    		// The menu is created once; later ticks stop before updateStage because getState
    		// returns early while it is open.
    		if (!deathMenuOpen)
    			deathMenu = new DeathMenu(super.game);
    		deathMenuOpen = true;
    		return 3;
    	}

    	return 2;
    }
}
