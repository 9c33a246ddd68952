/*
 * Runs a side-scrolling three-lane race in which the player's dragon flies right past rocks, air
 * mobs, coins and items while a boss chases from behind. The constructor sets the course length in
 * WorldMap.mapSlot, and init then builds the obstacle table, creates one sprite template per
 * distinct type id and puts the boss into entity slot 0. Each frame getState handles pop-ups, the
 * death menu and the tutorial, then calls updatePlayer, which scrolls the shared
 * PlayerState.cameraX, moves and collides the live entities and spawns rows from the table as the
 * camera nears them. render draws the same state, and getState returns 3 once a finished or lost
 * run has called setState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RacingScreen extends BaseScreen {
    /**
     * Each row is {type id, world x, y, spawned flag}. spawnEntity sets the flag to 1 and
     * removeEntity sets it back to 0. Row 0 always holds the boss, and advanceObstacles walks the
     * other rows in index order.
     */
    int[][] obstacles;
    /**
     * Read in init only for setupSprite to index, then set to null once initEntities has built the
     * sprites.
     */
    int[] airMobInfo;

    /**
     * Set by updatePlayerRect for each dragonType and subtracted from the hit rectangle's y in
     * drawPlayer, so the image sits above the collision box.
     */
    int riderOffset;
    int tick;
    int targetDistance;
    int startSpeed;
    int spawnOffset;
    /**
     * The active dragon's kind minus 2. It picks the flying sheet, the hit-box offsets, and a 20
     * px leftward screen shift per step.
     */
    int dragonType;
    /**
     * Index of the next obstacle row that advanceObstacles will test against the camera. It only
     * moves forward and stops at the last row.
     */
    int nextObstacle;
    /**
     * 0 while racing. After the player passes mapSlot it counts up each frame and triggers outcome
     * 1 at 30.
     */
    int finishTimer;
    /**
     * Ranges over 0..20 from keys. A hit takes 3 off, and updatePlayer clamps the result back to
     * 0. Camera speed and the player's screen position both follow it.
     */
    int throttle;
    /**
     * 0 while racing, 1 when the course is finished, 2 when the boss passes the player beyond the
     * course end.
     */
    int outcome;
    boolean deathMenuOpen;
    DeathMenu deathMenu;
    Image damageNumberImage;
    Image slowEffect;
    Image[] coinFrames;
    Image[] distanceIcons;
    Image[] racingHud;
    Image[] levelUpFrames;
    Image[] tutorialImages;
    final int baseHeight = 25;
    /**
     * World y of the three lanes. player.stepX and player.stepY hold lane indices into this array
     * during a lane change.
     */
    final int[] laneY = { 30, 100, 170 };
    ActorView playerTemplate;
    ActorView[] sprites;
    PlayerState player;
    PlayerState[] entities;
    /**
     * For each entity slot, the obstacle row it was spawned from, or -1 when the slot is free. The
     * array starts as zeros, and initEntities turns them into -1.
     */
    int[] slotUsed;

    public RacingScreen(GameCanvas game) {
        System.out.println("=======================G_Racing===========================");
        super.game = game;
        // Course length grows 62 per map level above 1, so level 1 gives 17400 and level 11 gives
        // 18020. It must be set before init, because targetDistance and loadObstacles read it.
        WorldMap.mapSlot = 17400 + (GameCanvas.mapLevel - 1) * 62;
        init();
    }

    /**
     * While the death menu is up it takes every key. Otherwise throttle steps within 0..20, and up or
     * down starts a lane change.
     */
    public void onKey(int keyCode) {
        if (deathMenuOpen) {
            deathMenu.handleKey(keyCode);
            return;
        }
        if (player.visible) {
            switch (keyCode) {
                case -6:
                    super.game.openOverlay();
                    break;
                case -5:
                case '6':
                case -4:
                case '5':
                    if (throttle < 20)
                        throttle++;
                    break;
                case '4':
                case -3:
                    if (throttle > 0)
                        throttle--;
                    break;
                case '2':
                case -1:
                    // Pose 2 and pose 3 pick the row of GameCanvas.directions that moveEntity
                    // scales by targetY. setSteer then sets that speed and the source and target
                    // lanes.
                    setPose(player, 2);
                    setSteer(false);
                    break;
                case -2:
                case '8':
                    setPose(player, 3);
                    setSteer(true);
                    break;
            }
        }
    }

    public int getState() {
        // Once setState has set active, every later call reports 3 without updating anything.
        if (active)
            return 3;
        if (super.game.popUpOpen || super.game.popUpResult == 3) {
            if (super.game.popUpResult == 3)
                switch (super.game.popUpId) {
                    // Tutorial retry: puts the camera, the player and the two tutorial obstacles
                    // in slots 1 and 2 back to their start positions. It also steps tutorialStep
                    // back so the step plays again.
                    case 100:
                        PlayerState.cameraX = 0;
                        player.posX = 100;
                        nextObstacle = 0;
                        entities[1].posX = 300;
                        entities[2].posX = 500;
                        entities[1].onGround = false;
                        entities[2].onGround = false;
                        super.game.tutorialPaused = false;
                        super.game.tutorialStep--;
                        super.game.refreshDialog();
                        super.game.closePopUp();
                        return 2;
                    case 36:
                        // State 0 spends one item 202 to revive through closeDeathMenu; any other
                        // state just closes the pop-up.
                        if (super.game.popUpState == 0) {
                            super.game.removeItem(202, 1);
                            closeDeathMenu();
                        } else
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
            // Pop-up 118 is the only one that lets the race keep updating while it is open.
            if (super.game.popUpId != 118)
                return 2;
        }
        if (super.game.popUpId == 118)
        ;
        // While the death menu is open the race is frozen, and onKey sends keys to the menu.
        if (deathMenuOpen)
            return 2;
        // In tutorial mode the race advances only while tutorialPaused is true. updatePlayer
        // clears it at step 3 once throttle passes 3, and at step 5 on a pickup.
        if (super.game.tutorialMode) {
            if (!super.game.tutorialPaused)
                return 2;
            if (super.game.tutorialStep == 5 && PlayerState.cameraX > 1200)
                super.game.showPopUp(100);
        }
        updatePlayer();
        // Past targetDistance, targetX is multiplied every frame, by 2 on the left half of the
        // screen and by 3 on the right, so the move speed grows geometrically. posY also climbs.
        // In the tutorial targetDistance keeps the constructor's course length, because
        // loadTutorial changes mapSlot only after init has copied it.
        if (PlayerState.cameraX > targetDistance) {
            setPose(player, 1);
            if (player.screenX < centerX) {
                player.targetX *= 2;
                player.posY -= 2;
            } else {
                player.targetX *= 3;
                player.posY -= 6;
            }
        }
        // Crossing the finish starts a 30-frame countdown. Outside race mode, outcome 1 follows and
        // getState leaves the screen.
        if (player.posX > WorldMap.mapSlot && finishTimer == 0)
            finishTimer = 1;
        if (!super.game.tutorialMode && finishTimer > 0) {
            finishTimer++;
            if (finishTimer == 30) {
                outcome = 1;
                finishTimer = 0;
            }
        }
        // Stage stats are synced every updated frame, and again after an outcome is applied.
        GameCanvas.syncStageStats();
        // Outcome 1 is a finished run and outcome 2 is a run lost to the boss. Both mark the screen
        // done with setState(10) and return 3.
        if (outcome > 0) {
            super.game.nextMapId = 0;
            setState(10);
            if (outcome == 1) {
                // A finish commits the move: prevStage records the current stage and currentMap
                // takes the cursor map. A pending story jump is then completed, or the map's event
                // is checked instead.
                super.game.prevStage = GameCanvas.stage;
                WorldMap.currentMap = WorldMap.cursorMap;
                GameCanvas.dragonStates[super.game.activeDragon].addStat(2, 10);
                if (super.game.storyScheme.jumpRequested) {
                    super.game.storyScheme.jumpRequested = false;
                    super.game.storyScheme.finishEvent();
                } else
                    super.game.checkEventMap();
            } else {
                // A loss rolls the stage back to prevStage and the cursor back to currentMap. It
                // applies -10 to stat 0 and +10 to stat 2, and drops any pending story jump.
                GameCanvas.stage = super.game.prevStage;
                WorldMap.cursorMap = WorldMap.currentMap;
                GameCanvas.dragonStates[super.game.activeDragon].addStat(0, -10);
                GameCanvas.dragonStates[super.game.activeDragon].addStat(2, 10);
                if (super.game.storyScheme.hasPendingJump())
                    super.game.storyScheme.cancelJump();
            }
            GameCanvas.syncStageStats();
            return 3;
        }
        return 2;
    }

    public void loadObstacles() {
        // The airMob resource has three cells per map index. An empty cell becomes -1 and is
        // filtered out below, along with any id of 0 or less.
        String[] tsvRows = GameCanvas.readTsvResource("airMob");
        int[] rowIds = new int[3];
        for (int col = 0; col < rowIds.length; col++)
            if (tsvRows[super.game.mapIndex * 3 + col].length() == 0)
                rowIds[col] = -1;
            else
                rowIds[col] = Integer.parseInt(tsvRows[super.game.mapIndex * 3 + col]);
        int[] validIds = new int[3];
        int validCount = 0;
        for (int k = 0; k < rowIds.length; k++)
            if (rowIds[k] > 0) {
                validIds[validCount] = rowIds[k];
                validCount++;
            }
        int obstacleIndex = 1;
        // The table size comes from the spawn step, 200 - mapLevel / 16, doubled to leave room for
        // coin rows. For mapSlot 17400 at level 1 that is (17400 / 200 + 1) * 2 = 176 rows. Row 0
        // is kept for the boss, so filling starts at 1.
        int maxObstacles = (WorldMap.mapSlot / (200 - GameCanvas.mapLevel / 16) + 1) * 2;

        obstacles = new int[maxObstacles][4];
        int position = 300;
        spawnLoop:
        while (position < WorldMap.mapSlot && obstacleIndex < maxObstacles) {
            // The roll splits as: under 10 a rock, 10..49 an air mob, 50..89 a coin row, and
            // 90..99 an item. The lane is roll % 3, so roll 7 puts the row in lane 1 at y 110.
            int roll = GameCanvas.randomBelow(100);
            if (roll < 10) {
                obstacles[obstacleIndex][0] = 2000;
                obstacles[obstacleIndex][1] = position;
                obstacles[obstacleIndex][2] = laneY[roll % 3] + 10;
                obstacleIndex++;
            } else if (roll < 50) {
                // The mob type cycles with position. At position 300 with two valid ids this picks
                // validIds[0].
                obstacles[obstacleIndex][0] = validIds[position % validCount];
                obstacles[obstacleIndex][1] = position;
                obstacles[obstacleIndex][2] = laneY[roll % 3] + 10;
                obstacleIndex++;
            } else if (roll < 90) {
                // a short row of coins, rarely a big one
                int groupSize = roll % 2 + 2;
                for (int member = 0; member < groupSize; member++) {
                    if (GameCanvas.randomBelow(100) < 1)
                        obstacles[obstacleIndex][0] = 1501;
                    else
                        obstacles[obstacleIndex][0] = 1500;
                    // Coins sit 80 px apart, and the first is 80 px before position, so a
                    // three-coin row spans position - 80 to position + 80.
                    obstacles[obstacleIndex][1] = position + 80 * member - 80;
                    obstacles[obstacleIndex][2] = laneY[roll % 3] + 10;
                    obstacleIndex++;
                    // If the table fills mid-row, the step is still applied and the while test
                    // then ends generation.
                    if (obstacleIndex >= obstacles.length) {
                        position += 200 - GameCanvas.mapLevel / 16;
                        continue spawnLoop;
                    }
                }
            } else {
                // A story encounter puts the quest item id from eventConditions[11 + questStage *
                // 2] here, or from index 11 when questStage is -1. Either way 1000 is added.
                if (super.game.storyScheme.rollEncounter())
                    if (super.game.storyScheme.questStage == -1)
                        obstacles[obstacleIndex][0] = 1000 + super.game.storyScheme.eventConditions[11];
                    else
                        obstacles[obstacleIndex][0] = 1000
                                + super.game.storyScheme.eventConditions[11 + super.game.storyScheme.questStage * 2];
                else {
                    // roll is drawn again here, so in this branch the lane at the end comes from
                    // the new roll and not the one that chose the item branch.
                    roll = GameCanvas.randomBelow(100);
                    int spriteId;
                    if (roll < 90) {
                        int sellItem = super.game.rollSellItem();
                        // With 90 % chance the item is rollSellItem's pick. If that returns -1, a
                        // coin flip chooses between randomRange(188, 194) and 221.
                        spriteId = sellItem == -1 ? GameCanvas.randomBelow(2) == 0 ? GameCanvas.randomRange(188, 194) : 221 : sellItem;
                    } else {
                        // Rolls 90..94 pick a random entry of sellList0, and 95..99 use the same
                        // 188..194 or 221 choice as above.
                        spriteId = roll < 95 ? super.game.sellList0[GameCanvas.randomBelow(super.game.sellList0.length)]
                                : GameCanvas.randomBelow(2) == 0 ? GameCanvas.randomRange(188, 194) : 221;
                    }
                    obstacles[obstacleIndex][0] = 1000 + spriteId;
                }
                obstacles[obstacleIndex][1] = position;
                obstacles[obstacleIndex][2] = laneY[roll % 3] + 10;
                obstacleIndex++;
            }
            // The step shrinks by 1 for every 16 map levels, for example 198 at level 32. Higher
            // levels get denser courses and bigger tables.
            position += 200 - GameCanvas.mapLevel / 16;
        }
        // The boss row starts behind the start line, at -2010 for level 1, and sits on lane 1's y
        // without the +10 the other rows get.
        obstacles[0][0] = 100;
        obstacles[0][1] = -2000 - GameCanvas.mapLevel * 10;
        obstacles[0][2] = laneY[1];
    }

    public void loadImages() {
        racingHud = GameCanvas.loadImageSheet("racing");
        distanceIcons = GameCanvas.loadImageSheet("distance");
        coinFrames = GameCanvas.loadImageSheet("effect/effectCoin");
        levelUpFrames = GameCanvas.loadImageSheet("effect/effectLevelUp");
        slowEffect = GameCanvas.loadImage("effectSlow");
        // The damageNumber sheet passes through the inherited images field. Only its first image
        // is kept, and the field is cleared afterwards.
        images = GameCanvas.loadImageSheet("damageNumber");
        damageNumberImage = images[0];
        images = null;
    }

    public void loadTutorial() {
        super.game.dialogView.loadImages();
        // The tutorial text is picked by stage, and its first line is shown straight away.
        super.game.tutorialLines = GameCanvas.readLinesResource("tutorial" + GameCanvas.stage);
        super.game.textRenderer.setText(super.game.tutorialLines[0], 12, GameCanvas.screenHeight - 62, 3);
        GameCanvas.party[1] = new PlayerStats();
        super.game.currentMapId = 1;
        tutorialImages = GameCanvas.loadImageSheet("tutorial");
        // The tutorial uses a fixed 20000 course with three rows, all on lane 1: the boss, a rock
        // at x 300 and item 108 at x 500. getState's pop-up 100 reset moves entities back to those
        // x values.
        WorldMap.mapSlot = 20000;
        obstacles = new int[3][4];
        obstacles[0][0] = 100;
        obstacles[0][1] = -2000;
        obstacles[0][2] = laneY[1];
        obstacles[1][0] = 2000;
        obstacles[1][1] = 300;
        obstacles[1][2] = laneY[1];
        obstacles[2][0] = 1108;
        obstacles[2][1] = 500;
        obstacles[2][2] = laneY[1];
    }

    public void initPlayer() {
        // dragonType must be set before setupSprite(…, 0), which builds the sheet name from it.
        // updatePlayerRect only has offsets for 0..2.
        dragonType = GameCanvas.dragonStates[super.game.activeDragon].kind - 2;
        playerTemplate = new ActorView();
        setupSprite(playerTemplate, 0);
        // The player lives in the static GameCanvas.player and is cached in the player field. Both
        // refer to one object built from the type-0 template.
        GameCanvas.player = new PlayerState(playerTemplate);
        GameCanvas.player.posY = laneY[1];
        super.game.applySlotStats();
        GameCanvas.syncStageStats();
        player = GameCanvas.player;
        updatePlayerRect();
    }

    public void initEntities() {
        int[] distinctIds = new int[obstacles.length];
        int distinctCount = 0;
        // collect the distinct obstacle type ids
        for (int row = 0; row < obstacles.length; row++) {
            int id = obstacles[row][0];
            for (int slot = 0; slot < 10 && distinctIds[slot] != id; slot++)
                if (distinctIds[slot] == 0) {
                    distinctIds[slot] = id;
                    distinctCount++;
                    break;
                }
        }
        // Entries fill from the front, so the first distinctCount entries are the nonzero ids and
        // sprites[i] gets a template for each one.
        sprites = new ActorView[distinctCount];
        for (int i = 0; i < sprites.length; i++)
            if (distinctIds[i] > 0)
                ensureSprite(i, distinctIds[i]);
        player.setCursorPosition(15, 7, 5);
        // slotUsed starts as zeros, so this loop runs removeEntity on every slot. That clears row
        // 0's spawned flag and marks each slot free with -1.
        for (int i = 0; i < slotUsed.length; i++)
            if (slotUsed[i] > -1)
                removeEntity(i);
        // With every slot free, the boss row lands in slot 0. drawHud relies on this when it reads
        // entities[0] as the boss.
        spawnEntity(0);
        setPose(entities[0], 1);
    }

    public void init() {
        PlayerState.cameraX = 0;
        tick = 0;
        targetDistance = WorldMap.mapSlot;
        startSpeed = 5;
        spawnOffset = 190;
        // slotUsed is sized from entities, so there are 20 slots and at most 20 live entities.
        entities = new PlayerState[20];
        slotUsed = new int[entities.length];
        loadImages();
        // Drop tables are loaded before the obstacle rolls that use them and cleared once the
        // table is built. The tutorial path skips the clear.
        super.game.loadDropTables();
        if (super.game.tutorialMode)
            loadTutorial();
        else {
            loadObstacles();
            super.game.clearDropTables();
        }
        // Must be read before initPlayer and initEntities, because setupSprite indexes it for
        // air-mob ids.
        airMobInfo = GameCanvas.readIntList("airMobInfo", false);
        initPlayer();
        initEntities();
        airMobInfo = null;
    }

    /**
     * Type ids are 0 player, 1 to 99 air mobs, 100 boss, 1000 to 1499 items (item id + 1000), 1500
     * small coin, 1501 big coin and 2000 rock. The id is kept in typeId, which spawnEntity and
     * updatePlayer match on.
     */
    public void setupSprite(ActorView sprite, int typeId) {
        if (typeId == 0) {
            sprite.images = GameCanvas.loadImageSheet("dragonFlying" + dragonType);
            // stateB is the frame count moveEntity wraps at, so the player cycles frames 0..3,
            // which drawPlayer folds to 0, 1, 2, 1.
            sprite.stateA = 3;
            sprite.stateB = 4;
            sprite.spriteWidth = 41;
            sprite.spriteHeight = 23;
        } else if (typeId < 100) {
            sprite.images = GameCanvas.loadImageSheet("airMob/airMob" + typeId);
            // Each air mob owns 25 ints starting at (typeId - 1) * 25. They are five stat
            // values, then stateA, spriteWidth, spriteHeight and stateB, then nine draw values. For
            // typeId 2 the row starts at 25.
            sprite.setStats(airMobInfo[(typeId - 1) * 25], airMobInfo[(typeId - 1) * 25 + 1],
                    airMobInfo[(typeId - 1) * 25 + 2], airMobInfo[(typeId - 1) * 25 + 3],
                    airMobInfo[(typeId - 1) * 25 + 4]);
            sprite.stateA = airMobInfo[(typeId - 1) * 25 + 5];
            sprite.stateB = airMobInfo[(typeId - 1) * 25 + 8];
            sprite.spriteWidth = airMobInfo[(typeId - 1) * 25 + 6];
            sprite.spriteHeight = airMobInfo[(typeId - 1) * 25 + 7];
            // Three triples of image index, x offset and y offset. drawEntity uses triple
            // frame, and reuses the middle triple when frame is 3.
            sprite.values = new int[9];
            for (int i = 0; i < sprite.values.length; i++)
                sprite.values[i] = airMobInfo[(typeId - 1) * 25 + 9 + i];
            // Tutorial air mobs get fixed stats instead of the table row.
            if (super.game.tutorialMode) {
                sprite.setStats(2, 1, 1, 20, 2);
            }
        } else if (typeId == 100) {
            // The boss sheet is split in half and only the second half is kept. stateB 3 gives
            // frames 0..2, which drawEntity maps to images[0] or images[1].
            images = GameCanvas.loadImageSheet("boss5");
            sprite.images = new Image[images.length / 2];
            for (int i = 0; i < sprite.images.length; i++)
                sprite.images[i] = images[sprite.images.length + i];
            images = null;
            sprite.stateB = 3;
            sprite.stateA = sprite.images.length;
            sprite.setStats(0, 0, 100, 0, 0);
        } else if (typeId >= 1000 && typeId < 1500) {
            sprite.images = new Image[1];
            // The item id is the type id minus 1000, matching the pickupId that updatePlayer
            // derives on contact.
            sprite.images[0] = GameCanvas.itemImage(typeId - 1000);
        } else if (typeId == 1500) {
            sprite.stateB = 4;
            sprite.stateA = 4;
            sprite.images = GameCanvas.loadImageSheet("smallCoin");
            sprite.setStats(0, 0, 1, 0, GameCanvas.mapLevel);
        } else if (typeId == 1501) {
            sprite.stateB = 4;
            sprite.stateA = 4;
            sprite.images = GameCanvas.loadImageSheet("bigCoin");
            sprite.setStats(0, 0, 1, 0, GameCanvas.mapLevel * 10);
        } else if (typeId == 2000) {
            sprite.images = new Image[1];
            sprite.images[0] = GameCanvas.loadImage("rock");
            sprite.setStats(0, 0, 100, 0, GameCanvas.mapLevel / 2 + 1);
        }
        sprite.typeId = typeId;
        // Attack is scaled by mapLevel + 1, so level 1 doubles it and level 4 multiplies it by 5.
        sprite.attack *= GameCanvas.mapLevel + 1;
        // experience is paid out later. It is multiplied before the division, so
        // level 1 halves it instead of zeroing it, and level 4 doubles it.
        sprite.experience = sprite.experience * GameCanvas.mapLevel / 2;
        if (typeId >= 100) {
            // For ids 100 and up the collision size comes from the first image, replacing any
            // spriteWidth and spriteHeight set above.
            sprite.spriteWidth = sprite.images[0].getWidth();
            sprite.spriteHeight = sprite.images[0].getHeight();
        }
        sprite.halfHeight = sprite.spriteHeight / 2;
    }

    public void ensureSprite(int index, int typeId) {
        // A template is built only once per index. Later calls keep the existing one.
        if (sprites[index] == null) {
            sprites[index] = new ActorView();
            setupSprite(sprites[index], typeId);
        }
    }

    public void removeEntity(int index) {
        // Clears the row's spawned flag and frees the slot. The PlayerState stays in
        // entities[index], so drawEffects keeps drawing its pickup effect until the slot is
        // reused.
        obstacles[slotUsed[index]][3] = 0;
        slotUsed[index] = -1;
    }

    public void onEnter() {
        coinFrames = null;
    }

    public void spawnEntity(int obstacleIndex) {
        // A row that already has a live slot is not spawned twice.
        for (int slot = 0; slot < entities.length; slot++)
            if (slotUsed[slot] > -1 && obstacleIndex == slotUsed[slot])
                return;
        // Only the first free slot is tried. When all 20 are busy nothing spawns, and
        // advanceObstacles still moves past the row.
        int slot = 0;
        while (slot < entities.length) {
            if (slotUsed[slot] != -1) {
                slot++;
                continue;
            }
            // A row whose type has no sprite leaves the slot empty instead of reusing its old entity.
            entities[slot] = null;
            int spriteIndex = 0;
            while (spriteIndex < sprites.length) {
                if (obstacles[obstacleIndex][0] == sprites[spriteIndex].typeId) {
                    // The new entity is built from the template whose typeId matches the row. The
                    // boss gets its own cursor position arguments.
                    entities[slot] = new PlayerState(sprites[spriteIndex]);
                    if (sprites[spriteIndex].typeId == 100)
                        entities[slot].setCursorPosition(28, 3, 3);
                    else
                        entities[slot].setCursorPosition(13, 3, 3);
                }
                spriteIndex++;
            }
            if (entities[slot] != null) {
                entities[slot].setHealth(entities[slot].world.maxHealth);
                entities[slot].posX = obstacles[obstacleIndex][1];
                // screenX briefly holds the world x. The next moveEntity turns it into a screen
                // position.
                entities[slot].screenX = obstacles[obstacleIndex][1];
                entities[slot].posY = obstacles[obstacleIndex][2];
                entities[slot].state = 0;
                obstacles[obstacleIndex][3] = 1;
                slotUsed[slot] = obstacleIndex;
            }
            break;
        }
    }

    public boolean advanceObstacles() {
        // A row is reached once its x is within screenWidth + centerX of the camera. It is spawned
        // only if it is still right of the visible edge, so rows passed while already on screen
        // are skipped. Returning true lets updatePlayer's loop handle several rows in one frame.
        if (PlayerState.cameraX + screenWidth + centerX > obstacles[nextObstacle][1]) {
            if (obstacles[nextObstacle][3] == 0 && PlayerState.cameraX + screenWidth < obstacles[nextObstacle][1])
                spawnEntity(nextObstacle);
            nextObstacle++;
            // nextObstacle is clamped to the last row, so later calls keep testing that row and
            // return false.
            if (nextObstacle >= obstacles.length) {
                nextObstacle = obstacles.length - 1;
                return false;
            }
            return true;
        }
        return false;
    }

    public int updatePlayer() {
        Object placeholder = null;
        // getState ignores this method's return value, so the early returns below only cut the
        // frame's work short.
        if (GameCanvas.verifyTimerB())
            return 0;
        moveEntity(player);
        updateSpeed();
        // attackTimer only grows after death, in updateSpeed, so the death menu opens once the fall
        // has run 7 frames. The death menu is created only once.
        if (player.attackTimer >= 7) {
            if (!deathMenuOpen)
                deathMenu = new DeathMenu(super.game);
            deathMenuOpen = true;
            return 2;
        }
        // At tutorial step 3 the camera does not scroll. Pushing throttle above 3 ends the step.
        if (super.game.tutorialMode && super.game.tutorialStep == 3) {
            if (throttle > 3)
                super.game.tutorialPaused = false;
        } else
            PlayerState.cameraX += throttle + 20;
        // The player's world x is held at least this far ahead of the scroll, so more throttle sits
        // the player further left on screen. Throttle 0 gives halfWidth + 60 and throttle 20 gives
        // halfWidth.
        if (player.posX < PlayerState.cameraX + player.world.halfWidth + 60 - throttle * 3)
            player.posX = PlayerState.cameraX + player.world.halfWidth + 60 - throttle * 3;
        for (int slot = 0; slot < entities.length; slot++) {
            if (slotUsed[slot] > -1)
                if (entities[slot].world.typeId == 100) {
                    // The boss moves on its own. It wins once it is past the course end and ahead
                    // of the player. In the tutorial it is parked far behind.
                    if (!super.game.tutorialMode) {
                        moveEntity(entities[slot]);
                        if (entities[slot].posX > WorldMap.mapSlot && entities[slot].posX > player.posX) {
                            outcome = 2;
                            return 3;
                        }
                        if (entities[slot].state == 0)
                            setPose(entities[slot], 1);
                    } else
                        entities[slot].posX = -2000;
                } else if (entities[slot].posX < PlayerState.cameraX) {
                    // When the entity behind the scroll came from the second-to-last row, it is
                    // freed and the rest of this frame's slots are skipped.
                    if (obstacles.length - 2 == slotUsed[slot]) {
                        removeEntity(slot);
                        return 3;
                    }
                    // Air mobs and rocks that leave the screen without hitting the player pay out
                    // their scaled experience.
                    if (!entities[slot].onGround && (entities[slot].world.typeId < 100 || entities[slot].world.typeId == 2000))
                        player.addExperience(entities[slot].world.experience);
                    removeEntity(slot);
                } else if (moveEntity(entities[slot]) != 3 && !entities[slot].onGround) {
                    if (entities[slot].world.typeId >= 1000 && entities[slot].world.typeId < 2000) {
                        if (GameCanvas.intersects(player.hitRect, entities[slot].hitRect)) {
                            if (super.game.tutorialMode && super.game.tutorialStep == 5)
                                super.game.tutorialPaused = false;
                            player.pickupId = entities[slot].world.typeId - 1000;
                            // Type ids 1500 and 1501 give pickup ids 500 and 501. Coins pay their
                            // gold, show pickup id 275, and keep the entity so its effect can play
                            // before the removeEntity below.
                            if (player.pickupId >= 500) {
                                player.pickupAmount = entities[slot].world.gold;
                                entities[slot].pickupAmount = entities[slot].world.gold;
                                super.game.addCoins(player.pickupAmount);
                                player.pickupId = 275;
                                entities[slot].onGround = true;
                            } else {
                                player.pickupAmount = 1;
                                // A stored item hides the entity and keeps its slot. If tryAddItem
                                // returns false, the item is still freed from its slot further
                                // down.
                                if (super.game.tryAddItem()) {
                                    entities[slot].facingLeft = false;
                                    entities[slot].visible = false;
                                    entities[slot].onGround = true;
                                    GameCanvas.pickupBannerTicks = 10;
                                    return 3;
                                }
                            }
                            GameCanvas.pickupBannerTicks = 10;
                            removeEntity(slot);
                        }
                    } else if (super.game.blinkCounter == 0) {
                        if (entities[slot].world.typeId == 2000) {
                            // Rock damage is (mapLevel / 10 + 1) * 10, so 10 at level 1 and 30 at
                            // level 25. It ignores defense.
                            if (tryHit(entities[slot].hitRect, player, (GameCanvas.mapLevel / 10 + 1) * 10)) {
                                if (super.game.tutorialMode && super.game.tutorialStep == 5)
                                    super.game.showPopUp(100);
                                else {
                                    super.game.startHitBlink();
                                    throttle -= 3;
                                }
                                player.damageTaken = (GameCanvas.mapLevel / 10 + 1) * 10;
                                entities[slot].onGround = true;
                            }
                        } else {
                            // Integer terms evaluate left to right, so level/40 keeps the middle
                            // term at 0 below level 40; at level 40 it is 40 / 3 = 13. attack was
                            // already scaled by level + 1 in setupSprite. tryHit raises anything
                            // below 1 to 1.
                            int damage = entities[slot].world.attack / 5 + GameCanvas.mapLevel / 40 * GameCanvas.mapLevel / 3 + 5;
                            if (tryHit(entities[slot].hitRect, player, damage - player.world.defense)) {
                                player.damageTaken = damage - player.world.defense;
                                super.game.startHitBlink();
                                entities[slot].onGround = true;
                                throttle -= 3;
                            }
                        }
                    }
                }
            // For collected coins and items, onGround acts as a 12-frame effect timer.
            // drawEntityEffect reads slideTimer, and onGround clears when the timer reaches 12.
            if (entities[slot] != null && entities[slot].onGround && entities[slot].world.typeId >= 1000 && entities[slot].world.typeId < 2000) {
                entities[slot].slideTimer++;
                if (entities[slot].slideTimer == 12) {
                    entities[slot].slideTimer = 0;
                    entities[slot].onGround = false;
                }
            }
        }
        // A hit subtracts 3 throttle and can take it below 0, so it is clamped here.
        if (throttle < 0)
            throttle = 0;
        // Spawns every row that the camera has reached this frame.
        while (advanceObstacles()) {
        }
        return 2;
    }

    public void setPose(PlayerState actor, int newPose) {
        // State 1 with a pose makes moveEntity apply that pose's direction. slideTimer is reset
        // because it also times the hit and effect states.
        actor.state = 1;
        actor.pose = newPose;
        actor.slideTimer = 0;
    }

    public void setSteer(boolean steerDown) {
        // Vertical speed is 10 px per frame. stepY is the lane being left and stepX the target
        // lane that updateSpeed waits for.
        player.targetY = 10;
        // Between lane 0 and lane 1, including on lane 0, down targets lane 1 and up targets lane
        // 0. Below lane 1, down targets lane 2 and up targets lane 1.
        if (player.posY >= laneY[0] && player.posY < laneY[1]) {
            if (steerDown) {
                player.stepY = 0;
                player.stepX = 1;
            } else {
                player.stepY = 1;
                player.stepX = 0;
            }
        } else if (player.posY == laneY[1]) {
            if (steerDown) {
                player.stepY = 0;
                player.stepX = 2;
            } else {
                player.stepX = 0;
                player.stepY = 2;
            }
        } else if (steerDown) {
            player.stepX = 2;
            player.stepY = 1;
        } else {
            player.stepX = 1;
            player.stepY = 2;
        }
    }

    public void resetSteer() {
        // Snaps the player onto the target lane's y, so overshooting by up to 10 px is corrected.
        // It also ends the movement.
        player.posY = laneY[player.stepX];
        player.stepY = player.stepX;
        player.state = 0;
        player.targetY = 0;
    }

    public void updateSpeed() {
        if (player.visible) {
            // Once a hit starts the blink, the counter runs up to 20 and then resets to 0, which
            // ends the hit immunity.
            if (super.game.blinkCounter > 0) {
                super.game.blinkCounter++;
                if (super.game.blinkCounter == 20)
                    super.game.blinkCounter = 0;
            }
            // Moving up (target index lower) ends at or above the target lane's y. Moving down
            // ends at or below it.
            if (player.stepX < player.stepY) {
                if (player.posY <= laneY[player.stepX])
                    resetSteer();
            } else if (player.stepX > player.stepY && player.posY >= laneY[player.stepX])
                resetSteer();
            // This frame's damage goes into the first row whose value is 0. A damage of 0 leaves
            // that row free, so only real hits take up one of the 3 rows.
            for (int row = 0; row < 3; row++)
                if (player.damageNumbers[row][0] == 0) {
                    player.damageNumbers[row][0] = player.damageTaken;
                    player.damageNumbers[row][2] = player.posY + player.world.halfHeight;
                    player.damageNumbers[row][3] = 1;
                    break;
                }
            // State 6 is the hit pose set by tryHit. It lasts 5 frames and then returns to state
            // 1.
            if (player.state == 6) {
                player.slideTimer++;
                if (player.slideTimer == 5) {
                    player.slideTimer = 0;
                    player.state = 1;
                }
            }
        } else {
            // The first dead frame only switches to state 7. After that the drop grows by 10 px
            // each frame: 10, 20, 30.
            if (player.state != 7)
                player.state = 7;
            else
                player.attackTimer++;
            player.posY += player.attackTimer * 10;
        }
        // Cleared after recording, so each hit is recorded once.
        player.damageTaken = 0;
    }

    public void updatePlayerRect() {
        Object placeholder = null;
        if (GameCanvas.verifyTimerB())
            return;
        // Pins the player's world x to the throttle offset. Because moveEntity calls this for the
        // player, only its vertical movement survives for the player.
        player.posX = PlayerState.cameraX + player.world.halfWidth + 60 - throttle * 3;
        player.screenX = player.posX - PlayerState.cameraX - dragonType * 20;
        int offsetX = 0;
        int offsetY = 0;
        // A dragonType outside 0..2 leaves both offsets at 0 and riderOffset unchanged.
        switch (dragonType) {
            case 0:
                offsetX = 0;
                offsetY = 12;
                riderOffset = 9;
                break;
            case 1:
                offsetX = 19;
                offsetY = 12;
                riderOffset = 23;
                break;
            case 2:
                offsetX = 42;
                offsetY = 12;
                riderOffset = 32;
                break;
        }
        // The hit box is in screen x but world y, offset per dragon type. Collision tests compare
        // it with other entities' boxes built the same way.
        player.hitRect = new Rect(player.screenX + offsetX, player.posY + offsetY, player.world.spriteWidth, player.world.spriteHeight);
    }

    public int moveEntity(PlayerState actor) {
        actor.ticks++;
        actor.frame++;
        // frame is the animation frame and wraps at world.stateB.
        if (actor.frame >= actor.world.stateB)
            actor.frame = 0;
        // Screen x comes from world x minus the scroll, shifted left by 20 per dragonType.
        actor.screenX = actor.posX - PlayerState.cameraX - dragonType * 20;
        if (!super.game.tutorialMode || super.game.tutorialStep != 3)
            actor.posX += actor.cursorX;
        // GameCanvas.directions[pose] gives the x and y sign, scaled by targetX and targetY.
        actor.posX += GameCanvas.directions[actor.pose][0] * actor.targetX;
        actor.posY += GameCanvas.directions[actor.pose][1] * actor.targetY;
        if (actor.world.typeId == 0)
            updatePlayerRect();
        else
            actor.hitRect = new Rect(actor.screenX, actor.posY, actor.world.spriteWidth, actor.world.spriteHeight);
        return 2;
    }

    public boolean tryHit(Rect hitArea, PlayerState actor, int damage) {
        // Any hit deals at least 1, even when defense is larger than the damage.
        if (damage < 1)
            damage = 1;
        if (GameCanvas.intersects(hitArea, actor.hitRect)) {
            // Non-lethal hits start the 5-frame hit state. Damage equal to or above health kills:
            // the actor becomes invisible and enters state 7, which starts the fall in
            // updateSpeed. For example, health 15 and damage 20 kill.
            if (actor.health > damage) {
                actor.hitFor(damage);
                actor.state = 6;
            } else {
                // On a lethal hit whose damage equals maxHealth, hitFor is skipped, so health
                // stays as it was.
                if (damage != actor.world.maxHealth)
                    actor.hitFor(damage);
                actor.visible = false;
                actor.state = 7;
            }
            return true;
        }
        return false;
    }

    public void closeDeathMenu() {
        deathMenuOpen = false;
        // Resetting finishTimer stops a finish countdown started before death. The player is put
        // back idle on lane 1.
        finishTimer = 0;
        deathMenu.revive();
        deathMenu = null;
        player.stepX = 1;
        player.state = 0;
        player.posY = laneY[1];
    }

    public void render() {
        // The menu replaces the race view once the fall has run more than 5 frames.
        if (player.attackTimer > 5 && deathMenuOpen)
            deathMenu.drawMenu();
        else {
            renderEntities();
            drawPlayer();
            drawEffects();
            drawHud();
            drawLevelUp();
        }
    }

    public void renderEntities() {
        for (int i = 0; i < entities.length; i++)
            if (slotUsed[i] > -1)
                drawEntity(i);
    }

    public void drawEntity(int slot) {
        if (entities[slot].world.typeId == 2000)
            graphics.drawImage(entities[slot].world.images[0], entities[slot].screenX, entities[slot].posY, Graphics.TOP | Graphics.LEFT);
        else if (entities[slot].world.typeId == 100) {
            // Boss frames 0 and 1 bob the first image at y - 10 and y - 8. Frame 2 draws the
            // second image 18 px up.
            if (entities[slot].frame < 2)
                graphics.drawImage(entities[slot].world.images[0], entities[slot].screenX, entities[slot].posY - 10 + 2 * entities[slot].frame, Graphics.BOTTOM | Graphics.HCENTER);
            else
                graphics.drawImage(entities[slot].world.images[1], entities[slot].screenX, entities[slot].posY - 18, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (entities[slot].world.typeId == 1500 || entities[slot].world.typeId == 1501)
            graphics.drawImage(entities[slot].world.images[entities[slot].frame], entities[slot].screenX,
                    entities[slot].posY, Graphics.TOP | Graphics.LEFT);
        else if (entities[slot].world.typeId >= 1000)
            graphics.drawImage(entities[slot].world.images[0], entities[slot].screenX, entities[slot].posY, Graphics.TOP | Graphics.LEFT);
        else if (entities[slot].frame == 3)
            graphics.drawImage(entities[slot].world.images[entities[slot].world.values[3]],
                    entities[slot].screenX - entities[slot].world.values[4],
                    entities[slot].posY - entities[slot].world.values[5], Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawImage(entities[slot].world.images[entities[slot].world.values[entities[slot].frame * 3]],
                    entities[slot].screenX - entities[slot].world.values[entities[slot].frame * 3 + 1],
                    entities[slot].posY - entities[slot].world.values[entities[slot].frame * 3 + 2], Graphics.TOP | Graphics.LEFT);
    }

    public void drawPlayer() {
        if (player.visible) {
            // Skipping odd blink frames makes the player flicker while immune.
            if (super.game.blinkCounter % 2 == 1)
                return;
            // The frame index ping-pongs: frame 0, 1, 2, 3 gives frames 0, 1, 2, 1. State 6
            // adds 3 to reach the hit frames.
            graphics.drawImage(player.world.images[player.frame - player.frame / 3 * 2 + player.state / 6 * 3],
                    player.screenX, player.hitRect.y - riderOffset, Graphics.TOP | Graphics.LEFT);
        } else {
            // The dead player uses image 6, with two slow effects that bob 2 px on alternate
            // ticks.
            graphics.drawImage(player.world.images[6], player.screenX, player.posY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(slowEffect, player.screenX - 10, player.posY - player.ticks % 2 * 2 + 33, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(slowEffect, player.screenX - 12, player.posY - player.ticks % 2 * 2 + 33, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void drawEffects() {
        for (int i = 0; i < 3; i++)
            if (player.damageNumbers[i][0] > 0) {
                // Each number rises by spriteHeight / 6 per age step. It is shown at ages 1 to 5
                // and cleared when the age passes 5.
                super.game.drawNumber(player.screenX + player.world.spriteWidth,
                        player.damageNumbers[i][2] - (player.damageNumbers[i][3] - 1) * player.world.spriteHeight / 6,
                        player.damageNumbers[i][0], damageNumberImage);
                player.damageNumbers[i][3]++;
                if (player.damageNumbers[i][3] > 5) {
                    player.damageNumbers[i][3] = 0;
                    player.damageNumbers[i][0] = 0;
                }
            }
        // Checks for null rather than slotUsed, so freed slots still draw their pickup effect.
        for (int i = 0; i < entities.length; i++)
            if (entities[i] != null)
                drawEntityEffect(i);
    }

    public void drawEntityEffect(int slot) {
        if (entities[slot].world.typeId == 1500 || entities[slot].world.typeId == 1501) {
            if (entities[slot].onGround) {
                // A collected coin shows burst frames 0..3 while slideTimer is under 4. Its amount
                // rises 5 px per frame, using coinFrames[4] as the digit image.
                if (entities[slot].slideTimer < 4)
                    graphics.drawImage(coinFrames[entities[slot].slideTimer],
                            entities[slot].screenX - entities[slot].world.spriteWidth * entities[slot].facing,
                            entities[slot].posY, Graphics.VCENTER | Graphics.HCENTER);
                super.game.drawNumber(entities[slot].screenX - entities[slot].world.spriteWidth * entities[slot].facing
                        + 10, entities[slot].posY - entities[slot].slideTimer * 5, entities[slot].pickupAmount, coinFrames[4]);
                // The coin icon is shifted left by a tenth of the digit image's width for each
                // digit of the amount.
                graphics.drawImage(coinFrames[6],
                        entities[slot].screenX - entities[slot].world.spriteWidth * entities[slot].facing
                                - GameCanvas.digitCount(entities[slot].pickupAmount) * coinFrames[4].getWidth() / 10,
                        entities[slot].posY + 3 - entities[slot].slideTimer * 5, Graphics.TOP | Graphics.LEFT);
            }
        } else if (entities[slot].world.typeId >= 1000 && entities[slot].world.typeId < 1500 && entities[slot].onGround)
            graphics.drawImage(coinFrames[5],
                    entities[slot].screenX - entities[slot].world.spriteWidth * entities[slot].facing,
                    entities[slot].posY - entities[slot].slideTimer * 5, Graphics.TOP | Graphics.LEFT);
    }

    public void drawHud() {
        graphics.drawImage(distanceIcons[0], 2, 5, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(251, 247, 155);
        // The bar is 216 px wide, and the marker x is posX * 216 / mapSlot; for example, 8700
        // of 17400 gives 108. The fill covers the part of the course still ahead.
        graphics.fillRect(3 + player.posX * 216 / WorldMap.mapSlot, 6, 216 - player.posX * 216 / WorldMap.mapSlot, 3);
        graphics.drawImage(racingHud[3], 152, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(racingHud[4], 152, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < throttle; i++) {
            // Cell colours shift per cell: cell 0 is (210, 210, 50) and cell 19 is (170, 20, 240).
            graphics.setColor(Math.abs(210 - i * 20), 210 - i * 10, 50 + i * 10);
            // Up to 20 cells of 4 px each, so 80 px at full throttle.
            graphics.fillRect(153 + i * 4, screenHeight - 17, 3, 5);
        }
        // The boss marker uses the same 216 px scale. It is hidden while the boss is still behind
        // x 0 and held at 216 once past the end.
        if (entities[0].posX > 0)
            if (entities[0].posX < WorldMap.mapSlot)
                graphics.drawImage(racingHud[5],
                        entities[0].posX * 216 / WorldMap.mapSlot, 0, Graphics.TOP | Graphics.HCENTER);
            else
                graphics.drawImage(racingHud[5], 216, 0, Graphics.TOP | Graphics.HCENTER);
        // blinking warning while the boss is just behind the player
        if (entities[0].posX + 200 > player.posX && entities[0].posX < player.posX && player.ticks / 2 % 2 == 0) {
            // The warning frame is a left cap, a middle piece tiled across 53 px, and a right cap.
            // The boss portrait is clipped to a 56 by 30 box, and the clip is then reset to the
            // full screen.
            int barWidth = 53;
            graphics.drawImage(racingHud[0], 10, 45, Graphics.TOP | Graphics.RIGHT);
            for (int i = 0; i < barWidth; i += racingHud[1].getWidth())
                graphics.drawImage(racingHud[1], 10 + i, 45, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(racingHud[2], 10 + barWidth - 1, 45, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(8, 50, 56, 30);
            graphics.drawImage(entities[0].world.images[0], -2, 20, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The player marker stops at 216 once the course length is passed.
        if (player.posX < WorldMap.mapSlot)
            graphics.drawImage(distanceIcons[1], 2 + player.posX * 216 / WorldMap.mapSlot, 3, Graphics.TOP | Graphics.HCENTER);
        else
            graphics.drawImage(distanceIcons[1], 216, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(distanceIcons[2], screenWidth - 18, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLevelUp() {
        if (PlayerState.levelUpTimer > 0) {
            // The effect is centred on the player's screen x.
            int x = player.screenX + player.world.halfWidth;
            if (PlayerState.levelUpTimer > 6) {
                // For levelUpTimer 9, 8 and 7 this gives frames 0, 1 and 2.
                int frame = (9 - PlayerState.levelUpTimer) % 3;
                if (frame == 0)
                    graphics.drawImage(levelUpFrames[frame], x, player.posY - (9 - PlayerState.levelUpTimer) * 16 + 30, Graphics.BOTTOM | Graphics.HCENTER);
                else
                    graphics.drawImage(levelUpFrames[frame], x, player.posY - (9 - PlayerState.levelUpTimer) * 16 + 21, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // The two lower pieces rise 7 and 9 px per countdown step.
            graphics.drawImage(levelUpFrames[3], x, player.posY - (9 - PlayerState.levelUpTimer) * 7 - 10, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(levelUpFrames[4], x, player.posY - (10 - PlayerState.levelUpTimer) * 9 + 30, Graphics.TOP | Graphics.HCENTER);
            // The countdown moves once per drawn frame, so the effect length follows the render
            // rate.
            PlayerState.levelUpTimer--;
        }
    }

    /**
     * The parameter is stored in tickCount, not in the tick field. Setting active makes every
     * later getState return 3.
     */
    public void setState(int tick) {
        active = true;
        this.tickCount = tick;
    }
}
