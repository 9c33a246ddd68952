/*
 * Runs one scrolling stage in which the hero moves right on its own and the player only times
 * jumps and dashes. initLevel fills spawnTable with obstacles, ground and air mobs, coin groups
 * and items at rising x, builds one template per type and places the hero. getState is the
 * per-frame entry: it settles pop-ups, tutorial checkpoints and the gate teleport, then
 * updateGameplay moves, collides and spawns actors. actors shares its index with spawnTable rows,
 * spawnIndex marks the next row to create, and PlayerState.cameraX places everything on screen;
 * onEnter drops every resource.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArcadeScene extends BaseScreen {

    /**
     * Horizontal gap in px that resetActor keeps between the camera's left edge and the hero once
     * the hero is past startX + cameraLead; the constructor sets it to 40.
     */
    final int cameraLead;
    /**
     * Set once the hero has been dead for more than 30 animation steps. While it is set, onKey
     * hands every key to resultPanel and render draws the panel over the death screen.
     */
    boolean panelOpen;
    /**
     * Created by updateGameplay the first time panelOpen is set, and dropped again when pop-up 36
     * is confirmed with state 0, which revives the hero.
     */
    DeathMenu resultPanel;
    /**
     * Output of assignFreeSlot, read right after each call to store a damage value. If all three
     * slots are busy it keeps its previous value, so that slot is overwritten.
     */
    int freeSlot;
    /**
     * Set by initLevel. startX is the hero's halfWidth and levelLength equals WorldMap.mapSlot.
     * Ground mobs stand at the midpoint of groundY 135 and groundBottom 256, which is 135 + 121 /
     * 2 = 195.
     */
    int startX, levelLength, groundY, groundBottom;
    /**
     * Next spawnTable row to create. actors uses the same index, so actors[spawnIndex] is normally
     * still null. resetHeroPosition resets it to 0, and the tutorial checkpoints step it back one
     * row.
     */
    int spawnIndex;
    /**
     * teleportStep is 0 during play and becomes 1 at the gate or on a pending reset. getState then
     * raises it by one per frame, and the stage ends after step 8. runTicks counts running frames
     * since the last key action and gates the next one.
     */
    int teleportStep, runTicks;
    /**
     * Each row is {type id, world x, variant, ordinal}. Ids 1..39 are ground mobs, 250..253
     * obstacles, 900 plus n air mobs, 1000 plus an item id items, and 1500..1503 coins. The
     * variant picks the mobPaths row, and loadMobTemplates fills the ordinal. A row with id 0
     * spawns nothing.
     */
    int[][] spawnTable;
    /**
     * loadImages loads most sheets. effectImages comes from initMobTemplate for the hero, and
     * levelUpImages and deadEffectImages load on first use in the draw methods. onEnter releases
     * them all.
     */
    Image[] effectImages, smallCoinImages, bigCoinImages, coinEffectImages, obstacleImages, shadowImages;
    Image[] gateImages, damageNumberImages, distanceImages, tutorialImages, teleportImages, levelUpImages, deadEffectImages;
    /**
     * gateRect is the gate's box in world coordinates, fixed in initLevel. probeRect is scratch
     * space rebuilt on each isHeroAtGate call.
     */
    Rect probeRect, gateRect;
    ActorView heroTemplate;
    /**
     * mobTemplates has one slot per ground mob id 1..39, at index id - 1. specialMobs holds one
     * template per distinct non-ground type, sized by loadMobTemplates to exactly that count.
     */
    ActorView[] mobTemplates, specialMobs;
    /**
     * actors parallels spawnTable rows. An entry is null before its row spawns, and again once it
     * falls 100 px behind the hero.
     */
    PlayerState hero, actors[];
    /**
     * Ints per groundMobInfo row. initMobTemplate reads columns 0..4 as stats and column 7 as the
     * shadow index; ensureMobTemplate reads column 13 as the animation row.
     */
    final int infoStride = 14;
    /**
     * Filled only during initLevel. initMobTemplate and ensureMobTemplate read it, and it is set
     * to null once every template is built.
     */
    int groundMobInfo[];
    /**
     * Seven frame counts per mob, one for each state 0..6, handed to initSlots. airMobAniFrames
     * exists only while loadMobTemplates runs.
     */
    int groundMobAniFrames[], airMobAniFrames[];
    /**
     * The code below tests state with literal numbers: 0 standing, 2 running (runTicks grows
     * there), 3 jumping, 5 the state performAttack enters, 6 hit reaction and 7 dying.
     */
    final byte stateIdle = 0;
    final byte stateRun = 1;
    final byte stateAttack = 2;
    final byte stateJump = 3;
    final byte stateHurt = 4;

    /**
     * Frames per hero state 0..7. Every state owns two adjacent blocks of this size, one per
     * facing, so running (state 2) uses frames 4..7 when facing right.
     */
    final int[] heroFrameCounts = {
            2, 4, 4, 2, 2, 5, 2, 2
    };

    /**
     * State-0 x,y offsets for air mobs at two heights. createSpecialMob installs the first row,
     * spawnCurrentActor replaces it with a random row, and after that updateActorAI shifts the
     * height.
     */
    final int[][] flyingMobPaths = {
            {
                    0, -55, 0, -55, 0, -55, 0, -55
            }, {
            0, -20, 0, -20, 0, -20, 0, -20
    }
    };

    /**
     * Frame counts per state for special actors. Row 0 gives items and the trap one standing
     * frame; row 1 gives coins four, matching the four coin images that drawActor cycles.
     */
    final int[][] specialMobFrames = {
            {
                    1, 0, 0, 0, 0, 0, 0
            }, {
            4, 0, 0, 0, 0, 0, 0
    }
    };

    /**
     * Stored as the hero's state-5 offset table. drawHero reads entries 4 and 5 as the dash
     * sprite's offset, so the dash image sits 7 px toward the facing side and 4 px lower.
     */
    final int[] heroAnimData = {
            0, 0, -24, 0, 7, 4, -6, 0, -14, 0
    };

    /**
     * State-0 offset for obstacle 253, lifting it 37 px off its base.
     */
    final int[] trapOffsets = {
            0, -37
    };

    /**
     * Hover paths for items and coins, chosen by spawnTable column 2. The rows give -30, -60 and
     * -90, which getNextTargetType maps to target types 0, 1 and 2 through its -58 and -75
     * thresholds.
     */
    final int[][] mobPaths = {
            {
                    0, -30, 0, -30, 0, -30, 0, -30
            }, {
            0, -60, 0, -60, 0, -60, 0, -60
    }, {
            0, -90, 0, -90, 0, -90, 0, -90
    }
    };

    /**
     * Jump path per climbState as x,y pairs, exactly one pair per entry of the matching
     * jumpFrameSteps row (6, 7, 9 and 6 steps), so the two tables must change together. The
     * peaks are -35, -58, -77 and +3.
     */
    final int[][] jumpOffsets = {
            {
                    0, -20, 0, -30, 0, -35, 0, -35, 0, -30, 0, -20
            }, {
            0, -35, 0, -50, 0, -56, 0, -58, 0, -56, 0, -50, 0, -35
    }, {
            0, -40, 0, -60, 0, -70, 0, -75, 0, -77, 0, -75, 0, -70, 0, -60, 0, -40
    }, {
            0, 0, 0, 2, 0, 3, 0, 3, 0, 3, 0, 0
    }
    };

    /**
     * Image step per jump frame, indexed by the frame's position in the jump. drawHero adds
     * frameCounts[3] * facing (0 or 2) and 38. Facing right, rows 0..2 therefore use images 40 and
     * 41 and row 3 uses 42; facing left they use 38, 39 and 40.
     */
    final int[][] jumpFrameSteps = {
            {
                    0, 0, 0, 1, 1, 1
            }, {
            0, 0, 0, 0, 1, 1, 1
    }, {
            0, 0, 0, 0, 0, 1, 1, 1, 1
    }, {
            2, 2, 2, 2, 2, 2
    }
    };

    /**
     * The rects must exist and game must be set before initLevel, which writes gateRect and reads
     * game throughout.
     */
    public ArcadeScene(GameCanvas app) {
        this.cameraLead = 40;
        probeRect = new Rect();
        gateRect = new Rect();
        System.out.println("=======================G_Arcade===========================");
        super.game = app;
        initLevel();
    }

    // Build the spawn table for the current map
    public void buildSpawnTable() {
        // Holds the id of the previous coin group or item row, so a coin group that directly
        // follows a 1500 group becomes 1501.
        int lastMobType = -1;
        int idCount = 0;
        // Room for up to three ground and three air mob ids.
        int[] ids = new int[6];
        // The tables have three cells per map, read at mapIndex * 3 + slot. An empty cell becomes
        // -1 and, like 0, is dropped by the next loop.
        String[] groundNames = GameCanvas.readTsvResource("groundMob");
        int[] slotIds = new int[3];
        for (int slot = 0; slot < slotIds.length; ++slot) {
            if (groundNames[super.game.mapIndex * 3 + slot].length() == 0) {
                slotIds[slot] = -1;
            } else {
                slotIds[slot] = Integer.parseInt(groundNames[super.game.mapIndex * 3 + slot]);
            }
        }
        for (int slot = 0; slot < slotIds.length; ++slot) {
            if (slotIds[slot] > 0) {
                ids[idCount] = slotIds[slot];
                ++idCount;
            }
        }
        // Air mobs join only when WorldMap.mapZone is positive. They are stored as 900 plus their
        // id so the spawn and drawing code can tell them apart.
        if (WorldMap.mapZone > 0) {
            String[] airNames = GameCanvas.readTsvResource("airMob");
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (airNames[super.game.mapIndex * 3 + slot].length() == 0) {
                    slotIds[slot] = -1;
                } else {
                    slotIds[slot] = Integer.parseInt(airNames[super.game.mapIndex * 3 + slot]);
                }
            }
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (slotIds[slot] > 0) {
                    ids[idCount] = 900 + slotIds[slot];
                    ++idCount;
                }
            }
        }
        // Copies the found ids into an array of exact length, so a mob row picks only among real
        // ids.
        int[] ids2 = new int[idCount];
        for (int slot = 0; slot < ids2.length; ++slot) {
            ids2[slot] = ids[slot];
        }
        int[] spawnIds = ids2;
        Object unused = null;
        int unusedCounter = 0;
        int rowIndex = 0;
        // Rows are placed every 200 - mapLevel/16 px, from 500 up to mapSlot - 200. The table
        // holds twice the position count plus slack because coin groups take up to three rows. At
        // stage 1: mapSlot 6960, step 200, (34 + 1) * 2 = 70 rows for 32 positions. A group past
        // the last row is cut short.
        spawnTable = new int[(WorldMap.mapSlot / (200 - GameCanvas.mapLevel / 16) + 1) * 2][4];
        for (int rowY = 500; rowY < WorldMap.mapSlot - 200 && rowIndex < spawnTable.length; rowY += 200 - GameCanvas.mapLevel / 16) {
            // A roll below 25 gives an obstacle, 25..49 a mob from spawnIds, 50..89 a coin group
            // and 90..99 an item. For example, roll 60 adds a group of 60 % 2 + 2 = 2 coins.
            int roll = GameCanvas.randomBelow(100);
            if (roll < 25) {
                spawnTable[rowIndex][0] = 250 + GameCanvas.randomBelow(4);
                spawnTable[rowIndex][1] = rowY;
                ++rowIndex;
                continue;
            }
            if (roll < 50) {
                spawnTable[rowIndex][0] = spawnIds[GameCanvas.randomBelow(spawnIds.length)];
                spawnTable[rowIndex][1] = rowY;
                ++rowIndex;
                continue;
            }
            int unusedFlag = 0;
            int mobId;
            if (roll < 90) {
                int unusedSlot = -1;
                int unusedCost = GameCanvas.mapLevel * GameCanvas.randomRange(1000, 100000);
                if (lastMobType == 1500) {
                    mobId = 1501;
                } else {
                    mobId = 1500;
                }
                // An even roll gives 2 members and an odd roll gives 3. Members sit at rowY - 50,
                // rowY and rowY + 50, so one group fills up to three rows.
                int groupSize = roll % 2 + 2;
                for (int member = 0; member < groupSize; ++member) {
                    int variant;
                    // When this roll is 0 the member becomes the big coin, id + 2 (1502 or 1503).
                    if (GameCanvas.randomBelow(100) == 0) {
                        variant = 2;
                    } else {
                        variant = 0;
                    }
                    spawnTable[rowIndex][0] = mobId + variant;
                    spawnTable[rowIndex][1] = rowY + 50 * member - 50;
                    // All members share roll * 5 % 3 as their hover row. Roll 51 gives 255 % 3 =
                    // 0, the -30 path.
                    spawnTable[rowIndex][2] = roll * 5 % 3;
                    ++rowIndex;
                    // Stops the group at the table's end; the outer loop also checks rowIndex.
                    if (rowIndex >= spawnTable.length) {
                        break;
                    }
                }
            } else {
                // The item is the story event's quest item when rollEncounter succeeds. Otherwise it
                // is a rolled sell item (falling back to 188..194 or 221), a random sellList0
                // entry, or the same fallback.
                if (super.game.storyScheme.rollEncounter()) {
                    // questStage -1 reads eventConditions[11]; stage s reads 11 + 2s, so stage 2
                    // reads index 15.
                    if (super.game.storyScheme.questStage == -1) {
                        mobId = super.game.storyScheme.eventConditions[11];
                    } else {
                        mobId = super.game.storyScheme.eventConditions[11 + super.game.storyScheme.questStage * 2];
                    }
                } else {
                    int kindRoll = GameCanvas.randomBelow(100);
                    if (kindRoll < 90) {
                        int savedId = super.game.rollSellItem();
                        if (savedId == -1) {
                            if (GameCanvas.randomBelow(2) == 0) {
                                mobId = GameCanvas.randomRange(188, 194);
                            } else {
                                mobId = 221;
                            }
                        } else {
                            mobId = savedId;
                        }
                    } else if (kindRoll < 95) {
                        mobId = super.game.sellList0[GameCanvas.randomBelow(super.game.sellList0.length)];
                    } else if (GameCanvas.randomBelow(2) == 0) {
                        mobId = GameCanvas.randomRange(188, 194);
                    } else {
                        mobId = 221;
                    }
                }
                // Items are stored as 1000 plus the chosen id, and the variant column picks one of
                // the three hover heights.
                spawnTable[rowIndex][0] = 1000 + mobId;
                spawnTable[rowIndex][1] = rowY;
                spawnTable[rowIndex][2] = GameCanvas.randomBelow(100) % 3;
                ++rowIndex;
            }
            // Obstacle and mob rows leave through continue, so only coin groups and items update
            // this.
            lastMobType = mobId;
        }
    }

    // Lazily build the template for a ground mob index
    public void ensureMobTemplate(int index) {
        // Builds each index at most once, and later rows of the same mob reuse it. It reads
        // groundMobInfo and groundMobAniFrames, so it works only inside initLevel while those are
        // loaded.
        if (mobTemplates[index] == null) {
            mobTemplates[index] = new ActorView();
            initMobTemplate(mobTemplates[index], index + 1);
            // The levels table has four columns per frame; drawActor reads it as levels[column + 4
            // * frame].
            mobTemplates[index].levels = GameCanvas.readIntList("mob/index" + (index + 1), false);
            int[] values = new int[7];
            for (int slot = 0; slot < values.length; ++slot) {
                // Column 13 of the mob's info row picks which 7-value row of groundMobAniFrames it
                // uses.
                values[slot] = groundMobAniFrames[7 * groundMobInfo[index * infoStride + 13] + slot];
            }
            mobTemplates[index].initSlots(values);
        }
    }

    /**
     * Writes the y of every state-0 offset pair, so the whole standing cycle moves to the new
     * height. Actors with no state-0 offsets are left unchanged.
     */
    public void setMobHeight(int index, int height) {
        if (actors[index].world.frameOffsets[0] == null) {
            return;
        }
        for (int slot = 0; slot < actors[index].world.frameCounts[0]; ++slot) {
            actors[index].world.frameOffsets[0][slot * 2 + 1] = height;
        }
    }

    public void createSpecialMob(int index, int id) {
        // dirty marks a non-ground template; updateGameplay, resetActor and drawActor use it to
        // choose pickup and obstacle handling. The branches go by id range: coins from 1500, items
        // 1000..1274 with their item icon, ids from 900 as air mobs with a loaded sheet, and the
        // trap 253 with trapOffsets. The method reads airMobAniFrames and the loaded sheets, so it
        // only runs after loadImages and while initLevel holds the frame table.
        specialMobs[index] = new ActorView();
        specialMobs[index].dirty = true;
        specialMobs[index].typeId = id;
        if (specialMobs[index].typeId >= 1500) {
            specialMobs[index].initSlots(specialMobFrames[1]);
        } else if (specialMobs[index].typeId >= 1000 && specialMobs[index].typeId < 1275) {
            specialMobs[index].initSlots(specialMobFrames[0]);
            specialMobs[index].images = new Image[1];
            specialMobs[index].images[0] = GameCanvas.itemImage(specialMobs[index].typeId - 1000);
        } else if (specialMobs[index].typeId >= 900) {
            int[] values = new int[7];
            for (int slot = 0; slot < values.length; ++slot) {
                values[slot] = airMobAniFrames[(specialMobs[index].typeId - 901) * 7 + slot];
            }
            specialMobs[index].initSlots(values);
            specialMobs[index].fillSlot(0, flyingMobPaths[0]);
            specialMobs[index].images = GameCanvas.loadImageSheet("airMob/airMob" + (specialMobs[index].typeId - 900));
        } else if (specialMobs[index].typeId == 253) {
            specialMobs[index].initSlots(specialMobFrames[0]);
            specialMobs[index].fillSlot(0, trapOffsets);
        }
        // The size comes from the coin sheets for coins, the item icon for items, the air sheet
        // for air mobs, and the obstacle image for the ids below 900.
        if (specialMobs[index].typeId == 1500 || specialMobs[index].typeId == 1501) {
            specialMobs[index].spriteWidth = smallCoinImages[0].getWidth();
            specialMobs[index].spriteHeight = smallCoinImages[0].getHeight();
        } else if (specialMobs[index].typeId != 1502 && specialMobs[index].typeId != 1503) {
            if (specialMobs[index].typeId >= 1000 && specialMobs[index].typeId < 1275) {
                specialMobs[index].spriteWidth = specialMobs[index].images[0].getWidth();
                specialMobs[index].spriteHeight = specialMobs[index].images[0].getHeight();
            } else if (specialMobs[index].typeId >= 900) {
                specialMobs[index].spriteWidth = specialMobs[index].images[0].getWidth();
                specialMobs[index].spriteHeight = specialMobs[index].images[0].getHeight();
                // Air mobs get a fixed 20 by 20 hit box, and halfWidth and halfHeight are also set
                // to 20. The return skips the halving below.
                specialMobs[index].drawer.width = 20;
                specialMobs[index].drawer.height = 20;
                specialMobs[index].halfWidth = specialMobs[index].drawer.width;
                specialMobs[index].halfHeight = specialMobs[index].drawer.height;
                return;
            } else {
                specialMobs[index].spriteWidth = obstacleImages[specialMobs[index].typeId - 250].getWidth();
                specialMobs[index].spriteHeight = obstacleImages[specialMobs[index].typeId - 250].getHeight();
            }
        } else {
            specialMobs[index].spriteWidth = bigCoinImages[0].getWidth();
            specialMobs[index].spriteHeight = bigCoinImages[0].getHeight();
        }
        // Every other type uses half its sprite size; a 30 px tall sprite gives halfHeight and
        // drawer.height 15.
        specialMobs[index].halfWidth = specialMobs[index].spriteWidth / 2;
        specialMobs[index].drawer.height = specialMobs[index].halfHeight = specialMobs[index].spriteHeight / 2;
    }

    /**
     * The obstacle sheet depends on WorldMap.mapZone. These sheets are loaded before any template,
     * because createSpecialMob and initMobTemplate measure them.
     */
    public void loadImages() {
        teleportImages = GameCanvas.loadImageSheet("teleport");
        shadowImages = GameCanvas.loadImageSheet("shadow");
        distanceImages = GameCanvas.loadImageSheet("distance");
        damageNumberImages = GameCanvas.loadImageSheet("damageNumber");
        obstacleImages = GameCanvas.loadImageSheet("obstacle" + WorldMap.mapZone);
        smallCoinImages = GameCanvas.loadImageSheet("smallCoin");
        bigCoinImages = GameCanvas.loadImageSheet("bigCoin");
        coinEffectImages = GameCanvas.loadImageSheet("effect/effectCoin");
        gateImages = GameCanvas.loadImageSheet("back/gate");
    }

    public void initLevel() {
        // Level length grows by 28 px per stage level; level 10 gives 6960 + 9 * 28 = 7212.
        WorldMap.mapSlot = 6960 + (GameCanvas.mapLevel - 1) * 28;
        loadImages();
        // buildSpawnTable's item rolls run between loading and clearing the drop tables. In
        // tutorial mode the tables are loaded but not cleared here.
        super.game.loadDropTables();
        groundMobInfo = GameCanvas.readIntList("groundMobInfo", false);
        groundMobAniFrames = GameCanvas.readIntList("groundMobAniFrame", false);
        if (!super.game.tutorialMode) {
            buildSpawnTable();
            super.game.clearDropTables();
        } else {
            // The tutorial uses a 2000 px map with three fixed rows: obstacle 251 at x 600, trap
            // 253 at 1000, and ground mob 1 at 1400 with variant 1. The checkpoints in getState
            // follow that layout.
            WorldMap.mapSlot = 2000;
            super.game.dialogView.loadImages();
            super.game.tutorialLines = GameCanvas.readLinesResource("tutorial0");
            super.game.textRenderer.setText(super.game.tutorialLines[0], 12, GameCanvas.screenHeight - 62, 3);
            GameCanvas.party[0] = new PlayerStats();
            tutorialImages = GameCanvas.loadImageSheet("tutorial");
            super.game.currentMapId = 1;
            spawnTable = new int[3][4];
            spawnTable[0][0] = 251;
            spawnTable[1][0] = 253;
            spawnTable[2][0] = 1;
            spawnTable[2][2] = 1;
            for (int i = 0; i < 3; ++i) {
                spawnTable[i][1] = 600 + i * 400;
            }
        }
        // The air frame table lives only across loadMobTemplates, and the ground tables are
        // dropped after the hero template. All templates must therefore be built between these
        // reads and the null assignments.
        airMobAniFrames = GameCanvas.readIntList("airMobAniFrame", false);
        loadMobTemplates();
        airMobAniFrames = null;
        heroTemplate = new ActorView();
        // The hero gets its own frame counts, state-5 offsets and sprite. Id 0 marks it as the
        // hero in every later check.
        heroTemplate.initSlots(heroFrameCounts);
        heroTemplate.fillSlot(5, heroAnimData);
        initMobTemplate(heroTemplate, 0);
        groundMobInfo = null;
        groundMobAniFrames = null;
        // The player object is created only once the template is complete; stats are applied and
        // synced before hero is read.
        GameCanvas.player = new PlayerState(heroTemplate);
        GameCanvas.player.setCursorPosition(10, 5, 4);
        super.game.applySlotStats();
        GameCanvas.syncStageStats();
        hero = GameCanvas.player;
        startX = hero.world.halfWidth;
        levelLength = WorldMap.mapSlot;
        groundY = 135;
        groundBottom = 256;
        // The gate is sized from its first image and stands 9 px before the level's end, at y
        // groundY + 48 = 183.
        gateRect.width = gateImages[0].getWidth();
        gateRect.height = gateImages[0].getHeight();
        gateRect.x = levelLength - gateRect.width - 9;
        gateRect.y = groundY + 48;
        // The camera and the hero start at startX, so the first view shows the level's start.
        PlayerState.cameraX = hero.screenX = startX;
        initActorState(hero);
        // resetHeroPosition turns the hero right through faceActorRight, which puts this state 1
        // back to 0. The first updateGameplay then starts the run from state 0.
        hero.setState(1);
        // Places the hero at y 195, the same ground line as ground mobs, and restarts spawning at
        // row 0.
        resetHeroPosition(startX, (groundBottom - groundY) / 2 + groundY);
    }

    // Load templates for every mob type in the spawn table
    public void loadMobTemplates() {
        // Works in two passes. The first numbers every used row in column 3, gives empty rows -1,
        // and collects distinct ids, counting those that need a special template: 200..259,
        // 900..999 and 1000 up. The second builds templates row by row. specialMobs is sized by
        // that count, so each distinct special id gets exactly one entry.
        mobTemplates = null;
        int[] ids = new int[spawnTable.length];
        for (int slot = 0; slot < ids.length; ++slot) {
            ids[slot] = 0;
        }
        int specialCount = 0;
        int rowCounter = 0;
        for (int row = 0; row < spawnTable.length; ++row) {
            if (spawnTable[row][0] != 0) {
                spawnTable[row][3] = rowCounter;
                rowCounter++;
                // Scans ids until it meets this id or an empty slot. A repeated id stops the loop
                // early, so it is neither stored nor counted twice.
                for (int k = 0; k < ids.length && ids[k] != spawnTable[row][0]; ++k) {
                    if (ids[k] == 0) {
                        ids[k] = spawnTable[row][0];
                        if (ids[k] >= 200 && ids[k] < 260) {
                            specialCount++;
                        } else if (ids[k] >= 900 && ids[k] < 1000) {
                            specialCount++;
                        } else if (ids[k] >= 1000) {
                            specialCount++;
                        }
                        break;
                    }
                }
            } else {
                spawnTable[row][3] = -1;
            }
        }
        // actors is sized like spawnTable so a row and its actor share an index.
        actors = new PlayerState[spawnTable.length];
        for (int row = 0; row < spawnTable.length; ++row) {
            if (rowCounter > 0) {
                if (mobTemplates == null) {
                    // 39 slots, one per ground mob id, allocated only when the table has at least
                    // one used row.
                    mobTemplates = new ActorView[39];
                }
                if (spawnTable[row][0] >= 1 && spawnTable[row][0] <= 39) {
                    ensureMobTemplate(spawnTable[row][0] - 1);
                } else if (spawnTable[row][0] > 0) {
                    if (specialMobs == null) {
                        specialMobs = new ActorView[specialCount];
                    }
                    // Takes the first empty slot unless an earlier slot already has this type, so
                    // rows 1500, 1501, 1500 create two entries.
                    for (int k = 0; k < specialMobs.length; ++k) {
                        if (specialMobs[k] == null) {
                            createSpecialMob(k, spawnTable[row][0]);
                            break;
                        }
                        if (specialMobs[k].typeId == spawnTable[row][0]) {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Cleanup gameplay resources
    public void onEnter() {
        // Afterwards hero, actors, spawnTable and the rects are null. The frame and draw methods
        // read them without null checks.
        effectImages = GameCanvas.releaseImages(effectImages);
        smallCoinImages = GameCanvas.releaseImages(smallCoinImages);
        bigCoinImages = GameCanvas.releaseImages(bigCoinImages);
        coinEffectImages = GameCanvas.releaseImages(coinEffectImages);
        obstacleImages = GameCanvas.releaseImages(obstacleImages);
        shadowImages = GameCanvas.releaseImages(shadowImages);
        gateImages = GameCanvas.releaseImages(gateImages);
        damageNumberImages = GameCanvas.releaseImages(damageNumberImages);
        distanceImages = GameCanvas.releaseImages(distanceImages);
        tutorialImages = GameCanvas.releaseImages(tutorialImages);
        teleportImages = GameCanvas.releaseImages(teleportImages);
        levelUpImages = GameCanvas.releaseImages(levelUpImages);
        deadEffectImages = GameCanvas.releaseImages(deadEffectImages);
        resultPanel = null;
        groundMobInfo = null;
        groundMobAniFrames = null;
        airMobAniFrames = null;
        probeRect = null;
        gateRect = null;
        spawnTable = null;
        heroTemplate = null;
        hero = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
            actors = null;
        }
        if (mobTemplates != null) {
            for (int i = 0; i < mobTemplates.length; ++i) {
                mobTemplates[i] = null;
            }
            mobTemplates = null;
        }
        if (specialMobs != null) {
            for (int i = 0; i < specialMobs.length; ++i) {
                specialMobs[i] = null;
            }
            specialMobs = null;
        }
    }

    // Reset the map ids and leave the stage
    public void restartGame() {
        // Points the next, current and cursor map at the town map, sets stage 1 and ends the scene
        // with tickCount 3. getState calls this when a reset is pending.
        int mapNumber = super.game.townMapId;
        super.game.nextMapId = mapNumber;
        WorldMap.currentMap = mapNumber;
        WorldMap.cursorMap = mapNumber;
        GameCanvas.stage = 1;
        setState(3);
    }

    // Classify the first actor ahead of the hero
    public int getNextTargetType() {
        // Looks at the first actor in array order whose x is past the hero's. It returns -1 when
        // there is none, and 0..2 for items and coins by current hover height (-90 gives 2, -60
        // gives 1, -30 gives 0). Air mobs with offsets give 1, obstacles 250..253 give 0..3,
        // ground mobs give 4 and anything else gives 1. An air mob without offsets leaves -1.
        int type = -1;
        int result1 = -1;
        int result2 = -1;
        int index = 0;
        while (index < actors.length) {
            if (actors[index] == null || actors[index].posX <= hero.posX) {
                ++index;
                continue;
            }
            int mobType = actors[index].world.typeId;
            if (mobType >= 1000) {
                if (actors[index].world.frameOffsets != null && actors[index].state < 7) {
                    // The y offset of the actor's current frame within its state block, the same
                    // value that shifts its hit box in updateGameplay.
                    int offsetY = actors[index].world.frameOffsets[actors[index].state][actors[index].frame % actors[index].world.frameCounts[actors[index].state] * 2 + 1];
                    if (offsetY < -75) {
                        type = 2;
                    } else if (offsetY < -58) {
                        type = 1;
                    } else {
                        type = 0;
                    }
                } else {
                    type = 1;
                }
            } else if (mobType >= 900) {
                if (actors[index].world.frameOffsets != null && actors[index].state < 7) {
                    type = 1;
                }
            } else if (mobType >= 250 && mobType <= 253) {
                switch (mobType) {
                    case 250: {
                        type = 0;
                        break;
                    }
                    case 251: {
                        type = 1;
                        break;
                    }
                    case 252: {
                        type = 2;
                        break;
                    }
                    case 253: {
                        type = 3;
                        break;
                    }
                }
            } else if (mobType > 0 && mobType < 100) {
                type = 4;
            } else {
                type = 1;
            }
            break;
        }
        return type;
    }

    // Fire or 5 triggers the hero's action, soft key -6 opens the overlay
    public void handleKeyAction(int key) {
        // Target 0 starts the low jump, 2 the high jump and 3 jump kind 3. Target 1, -1 or any
        // other result starts the middle jump. A ground mob ahead starts a dash instead, but only
        // while running and not already dashing.
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5: {
                // runTicks only grows while running and is zeroed here and when idle. A press
                // therefore needs at least one running frame since the last action, and a second
                // press during a jump is ignored. Presses are also ignored once the hero is within
                // gate width + 10 px of the gate.
                if (runTicks <= 0 || hero.posX >= gateRect.x - (gateRect.width + 10)) {
                    break;
                }
                runTicks = 0;
                switch (getNextTargetType()) {
                    case 0: {
                        startHeroJump(0);
                        break;
                    }
                    case 2: {
                        startHeroJump(2);
                        break;
                    }
                    case 3: {
                        startHeroJump(3);
                        break;
                    }
                    case 4: {
                        if (hero.waitTimer == 0 && hero.state == 2) {
                            performAttack();
                            break;
                        }
                        break;
                    }
                    default: {
                        startHeroJump(1);
                        break;
                    }
                }
                break;
            }
            case -6: {
                // Soft key -6 opens the game's overlay regardless of runTicks or the gate.
                super.game.openOverlay();
                break;
            }
            default: {
                break;
            }
        }
    }

    public void onKey(int key) {
        // Keys go first to an open death panel and are dropped while the hero is hidden.
        // keyReleasedFlag is cleared for every key reaching that point, even when the banner check
        // then holds the key back.
        if (panelOpen) {
            resultPanel.handleKey(key);
            return;
        }
        if (!hero.visible) {
            return;
        }
        super.game.keyReleasedFlag = false;
        if (super.game.isBannerDone()) {
            handleKeyAction(key);
        }
    }

    // Snap the hero to the gate and start the teleport sequence once reached
    public void checkGateEntry() {
        if (isHeroAtGate()) {
            // Once the hero's screen x reaches centerX + 20 it is snapped onto the gate: x =
            // gate.left + 46 - spriteWidth * facing / 3, and y = gate.top + 14 = 197.
            if (hero.screenX >= centerX + 20) {
                hero.posX = gateRect.x + 46 - hero.world.spriteWidth * hero.facing / 3;
                hero.posY = gateRect.y + 14;
            }
            // teleportStep only moves from 0 to 1 here; getState advances it from then on.
            if (teleportStep == 0) {
                teleportStep++;
            }
        }
    }

    public void setState(int tickCount) {
        // Sets active, after which getState returns 3 every frame, and stores the next tickCount.
        active = true;
        this.tickCount = tickCount;
    }

    public boolean isHeroAtGate() {
        // Ignores the first 15 hero ticks. The probe starts 10 px inside the gate's left and top,
        // ends 10 px above its bottom, and reaches 60 px past its right edge, since it spans x +
        // 10 to x + 10 + width + 50.
        if (hero.ticks < 15) {
            return false;
        }
        probeRect.x = gateRect.x + 10;
        probeRect.y = gateRect.y + 10;
        probeRect.width = gateRect.width + 50;
        probeRect.height = gateRect.height - 20;
        if (GameCanvas.intersects(hero.hitRect, probeRect)) {
            return true;
        }
        return false;
    }

    // Per-frame update: popups, tutorial steps, teleport sequence and gameplay
    public int getState() {
        // Returns 2 to keep the scene running and 3 once it is done.
        int result = 2;
        // Once active is set, each frame only settles a pending story finish or map check and a
        // tutorial skip, then returns 3.
        if (active) {
            if (super.game.storyScheme.pendingFinish) {
                super.game.storyScheme.jumpRequested = false;
                super.game.storyScheme.pendingFinish = false;
                super.game.storyScheme.finishEvent();
            } else if (super.game.storyScheme.pendingMapCheck) {
                super.game.checkEventMap();
                super.game.storyScheme.pendingMapCheck = false;
            }
            // Skipping the tutorial clears its flags, restores the saved map, keeps eventId
            // across loadAll, and moves on with tickCount 4 at stage 0.
            if (super.game.tutorialEnded) {
                super.game.tutorialMode = false;
                super.game.tutorialPaused = false;
                super.game.tutorialEnded = false;
                super.game.storyScheme.jumpRequested = true;
                super.game.nextMapId = super.game.savedMap;
                tickCount = 4;
                super.game.storyScheme.savedChapter = super.game.storyScheme.eventId;
                super.game.loadAll();
                super.game.storyScheme.eventId = super.game.storyScheme.savedChapter;
                GameCanvas.stage = 0;
                super.game.tutorialDone[GameCanvas.stage] = 1;
            }
            return 3;
        }
        // A confirmed pop-up (result 3) is handled by id. 36 with state 0 spends item 202 and
        // revives the hero. 100 restores full health, steps the tutorial back one, refreshes the
        // dialog and clears tutorialPaused. 116 with state 0 opens 118. While any pop-up other
        // than 118 is open, gameplay stays frozen.
        if (super.game.popUpOpen || super.game.popUpResult == 3) {
            if (super.game.popUpResult == 3) {
                switch (super.game.popUpId) {
                    case 36: {
                        if (super.game.popUpState == 0) {
                            super.game.removeItem(202, 1);
                            resultPanel.revive();
                            panelOpen = false;
                            resultPanel = null;
                        } else {
                            super.game.closePopUp();
                        }
                        return 2;
                    }
                    case 100: {
                        super.game.tutorialPaused = false;
                        super.game.tutorialStep--;
                        hero.health = hero.world.maxHealth;
                        super.game.refreshDialog();
                        super.game.closePopUp();
                        return 2;
                    }
                    case 116: {
                        if (super.game.popUpState == 0) {
                            super.game.showPopUp(118);
                        } else {
                            super.game.closePopUp();
                        }
                        return 2;
                    }
                    default: {
                        super.game.closePopUp();
                        break;
                    }
                }
            }
            if (super.game.popUpId != 118) {
                return 2;
            }
        }
        if (super.game.popUpId == 118) {}
        if (super.game.tutorialMode) {
            // In the tutorial, gameplay runs only while tutorialPaused is set.
            if (!super.game.tutorialPaused) {
                return 2;
            }
            // Each checkpoint is keyed to a camera x. Step 1 just clears tutorialPaused. At steps
            // 3..5 a hurt hero is sent back to x 384, 684 or 1084, spawnIndex steps back one row
            // so that row spawns again, and pop-up 100 offers a retry. An unhurt hero clears
            // tutorialPaused and moves on.
            if (super.game.tutorialStep == 1 && PlayerState.cameraX >= 360) {
                super.game.tutorialPaused = false;
            } else if (super.game.tutorialStep == 3 && PlayerState.cameraX >= 660) {
                if (hero.health < hero.world.maxHealth) {
                    hero.posX = 384;
                    spawnIndex--;
                    super.game.showPopUp(100);
                } else {
                    super.game.tutorialPaused = false;
                }
            } else if (super.game.tutorialStep == 4 && PlayerState.cameraX >= 1060) {
                if (hero.health < hero.world.maxHealth) {
                    hero.posX = 684;
                    spawnIndex--;
                    hero.health = hero.world.maxHealth;
                    super.game.showPopUp(100);
                } else {
                    super.game.tutorialPaused = false;
                }
            } else if (super.game.tutorialStep == 5 && PlayerState.cameraX >= 1460) {
                if (hero.health < hero.world.maxHealth) {
                    hero.posX = 1084;
                    spawnIndex--;
                    hero.health = hero.world.maxHealth;
                    super.game.showPopUp(100);
                } else {
                    super.game.tutorialPaused = false;
                }
            }
        }
        // The teleport advances one step per frame, with hero.reset() on each. Past step 8 the
        // stage ends: a pending reset returns to town; otherwise the cursor map becomes current
        // and the scene ends with tickCount 10.
        if (teleportStep > 0) {
            if (teleportStep == 1) {
                GameCanvas.sound.play("magic_prepare", false);
            }
            hero.reset();
            if (teleportStep > 8) {
                if (super.game.resetPending) {
                    restartGame();
                    super.game.resetPending = false;
                } else {
                    super.game.prevStage = GameCanvas.stage;
                    WorldMap.currentMap = WorldMap.cursorMap;
                    super.game.nextMapId = 0;
                    setState(10);
                }
                // Outside the tutorial, the next active frame either finishes the story event (after a
                // jump) or runs checkEventMap.
                if (!super.game.tutorialMode) {
                    if (super.game.storyScheme.jumpRequested) {
                        super.game.storyScheme.pendingFinish = true;
                    } else {
                        super.game.storyScheme.pendingMapCheck = true;
                    }
                }
                return 2;
            }
            teleportStep++;
            return 2;
        }
        // A pending reset starts the teleport on the next frame, even away from the gate.
        if (super.game.resetPending && teleportStep == 0) {
            teleportStep = 1;
        }
        int gameResult = updateGameplay();
        if (actors != null) {
            // Each hurt actor claims its first free damage-number slot and stores a start y at its
            // middle and age 1. assignFreeSlot picked the same first free slot earlier this frame,
            // so the damage value and start y land together.
            for (int actorIndex = 0; actorIndex < actors.length; ++actorIndex) {
                if (actors[actorIndex] != null && actors[actorIndex].hurt) {
                    for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
                        if (actors[actorIndex].damageNumbers[slotIndex][3] == 0) {
                            actors[actorIndex].damageNumbers[slotIndex][2] = actors[actorIndex].posY - actors[actorIndex].world.halfHeight;
                            actors[actorIndex].damageNumbers[slotIndex][3] = 1;
                            break;
                        }
                    }
                }
            }
        }
        if (hero.hurt) {
            for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
                if (hero.damageNumbers[slotIndex][3] == 0) {
                    hero.damageNumbers[slotIndex][2] = hero.posY - hero.world.halfHeight;
                    hero.damageNumbers[slotIndex][3] = 1;
                    break;
                }
            }
        }
        // A finishing gameplay frame ends the scene only while teleporting or when the next map
        // differs; otherwise a 3, for example from an item pickup, is ignored. Ending within the
        // last screen's width also makes the cursor map current.
        if (gameResult == 3 && (teleportStep > 0 || super.game.nextMapId != super.game.currentMapId)) {
            if (super.game.resetPending) {
                super.game.resetPending = false;
                restartGame();
            } else {
                if (PlayerState.cameraX >= WorldMap.mapSlot - GameCanvas.screenWidth) {
                    WorldMap.currentMap = WorldMap.cursorMap;
                }
                setState(tickCount);
            }
            return 3;
        }
        return 2;
    }

    // Update hero, actors, collisions and spawning for one frame
    public int updateGameplay() {
        checkGateEntry();
        // A dash ends once the hero passes frame 5.
        if (hero.waitTimer > 0 && hero.frame > 5) {
            hero.reset();
        }
        if (hero.state != 7) {
            // A non-zero blinkCounter counts up to 20 and wraps to 0. While it runs, contact damage
            // is skipped and drawHero skips odd ticks, so the hero blinks.
            if (super.game.blinkCounter > 0) {
                super.game.blinkCounter++;
                if (super.game.blinkCounter == 20) {
                    super.game.blinkCounter = 0;
                }
            }
            // Called twice because the first call turns a non-running hero into state 2, and only
            // the second, now seeing state 2, sets pose and speed. The speed is then fixed at 20.
            if (hero.state != 3 && hero.state != 1) {
                prepareHeroAction();
                prepareHeroAction();
                hero.targetX = 20;
            }
            updateActorAnim(hero);
            // If the animation just ended an action and left state 0, the run restarts in the same
            // frame and runTicks starts over. A key action then needs at least one more running
            // frame.
            if (hero.state == 0) {
                prepareHeroAction();
                prepareHeroAction();
                runTicks = 0;
                hero.targetX = 20;
                updateActorAnim(hero);
            }
            if (hero.state == 2) {
                runTicks++;
            }
            // Jump kind 3 sets the half-height to twice the second shadow image's height minus 1,
            // raises the box by twice that, and slows the hero by 1 px each frame.
            if (hero.climbState == 3) {
                hero.world.drawer.height = shadowImages[1].getHeight() * 2 - 1;
                hero.hitRect.y = hero.posY - hero.world.drawer.height * 2;
                hero.targetX--;
            } else {
                // Otherwise the box is twice halfHeight tall and ends 1 px above posY.
                hero.world.drawer.height = hero.world.halfHeight;
                hero.hitRect.y = hero.posY - hero.world.drawer.height * 2 - 1;
                hero.hitRect.height = hero.world.drawer.height * 2;
            }
            // During jumps 0..2 the box follows the jump's current y offset, so at the high jump's
            // peak it moves up 77 px. offsetX 0 selects the first shadow image while airborne, and
            // 1 otherwise.
            if (hero.state == 3 && hero.climbState != 3) {
                hero.world.offsetX = 0;
                hero.hitRect.y += jumpOffsets[hero.climbState][(hero.frame - hero.world.frameCounts[hero.state] * hero.facing) * 2 + 1];
            } else {
                hero.world.offsetX = 1;
            }
            for (int i = 0; i < this.actors.length; ++i) {
                if (actors[i] != null) {
                    updateActorAI(i);
                    updateActorAnim(actors[i]);
                    // Each actor's box follows its current frame's y offset, so a coin on the -60
                    // path is hit 60 px above its base.
                    if (actors[i].world.frameOffsets != null && actors[i].state < 7) {
                        actors[i].hitRect.y += actors[i].world.frameOffsets[actors[i].state][actors[i].frame % actors[i].world.frameCounts[actors[i].state] * 2 + 1];
                    }
                    // onGround here means already hit or collected; such actors only cycle effectTimer
                    // through 0..11 for their effect.
                    if (!actors[i].onGround) {
                        if (actors[i].visible) {
                            if (hero.waitTimer > 0) {
                                // A dashing hero deals the mob its full maxHealth and earns clipY
                                // as experience. Otherwise a running or jumping hero takes contact
                                // damage when blinkCounter is 0.
                                if (tryHitActor(hero.hitRect, actors[i], actors[i].world.maxHealth)) {
                                    assignFreeSlot(actors[i]);
                                    actors[i].damageNumbers[freeSlot][0] = actors[i].world.maxHealth;
                                    // onGround marks the actor as handled, so later frames neither
                                    // hit it again nor let it hurt the hero.
                                    actors[i].onGround = true;
                                    hero.addExperience(actors[i].world.clipY);
                                }
                            } else if ((hero.state == 2 || hero.state == 3) && super.game.blinkCounter == 0) {
                                // Contact damage is maxHealth/2 + (stageLevel/40) * stageLevel / 3 +
                                // 5, before the hero's defense. The middle term is 0 below stage
                                // 40. maxHealth 10 at stage 45 gives 5 + 15 + 5 = 25.
                                int attackDamage = damageAfterDefense(actors[i].world.maxHealth / 2 + GameCanvas.mapLevel / 40 * GameCanvas.mapLevel / 3 + 5);
                                if (tryHitActor(actors[i].hitRect, hero, attackDamage)) {
                                    assignFreeSlot(hero);
                                    hero.damageNumbers[freeSlot][0] = attackDamage;
                                    actors[i].onGround = true;
                                }
                            }
                        } else if (actors[i].world.dirty) {
                            // Hidden special actors: ids from 1000 are items and coins collected
                            // on overlap, while obstacles and air mobs below 1000 hurt a running
                            // or jumping hero.
                            if (actors[i].world.typeId >= 1000) {
                                if (GameCanvas.intersects(hero.hitRect, actors[i].hitRect)) {
                                    hero.pickupId = actors[i].world.typeId - 1000;
                                    // Ids from 500 (coins 1500..1503) pay stageLevel * 5, or * 50
                                    // for big coins 502 and 503; stage 8 gives 40 or 400. pickupId
                                    // is then set to 275.
                                    if (hero.pickupId >= 500) {
                                        if (hero.pickupId != 502 && hero.pickupId != 503) {
                                            actors[i].pickupAmount = GameCanvas.mapLevel * 5;
                                        } else {
                                            actors[i].pickupAmount = GameCanvas.mapLevel * 50;
                                        }
                                        hero.pickupAmount = actors[i].pickupAmount;
                                        super.game.addCoins(actors[i].pickupAmount);
                                        hero.pickupId = 275;
                                    } else {
                                        hero.pickupAmount = 1;
                                        // When tryAddItem succeeds, the item is hidden and the
                                        // frame ends at once with 3, skipping the remaining actors
                                        // and the spawning. Otherwise it is marked blocked, so its
                                        // shadow and sprite are skipped, and onGround, so it is
                                        // not collected again.
                                        if (super.game.tryAddItem()) {
                                            actors[i].onGround = true;
                                            actors[i].facingLeft = false;
                                            actors[i].visible = false;
                                            GameCanvas.pickupBannerTicks = 10;
                                            return 3;
                                        }
                                    }
                                    if (!actors[i].blocked) {
                                        actors[i].blocked = true;
                                    }
                                    actors[i].onGround = true;
                                    GameCanvas.pickupBannerTicks = 10;
                                }
                            } else if (super.game.blinkCounter == 0 && (hero.state == 2 || hero.state == 3)) {
                                // Obstacle damage is (stageLevel/10 + 1) * 15 before the defense;
                                // stage 25 gives 45.
                                int attackDamage = damageAfterDefense((GameCanvas.mapLevel / 10 + 1) * 15);
                                if (tryHitActor(actors[i].hitRect, hero, attackDamage)) {
                                    assignFreeSlot(hero);
                                    hero.damageNumbers[freeSlot][0] = attackDamage;
                                    actors[i].onGround = true;
                                }
                            }
                        }
                    } else {
                        actors[i].effectTimer++;
                        if (actors[i].effectTimer == 12) {
                            actors[i].effectTimer = 0;
                        }
                    }
                    // Actors more than 100 px behind the hero are dropped. An untouched obstacle
                    // or air mob passed this way gives stageLevel / 2 + 1 experience, 11 at stage
                    // 20.
                    if (actors[i].posX < hero.posX - 100) {
                        if (!actors[i].onGround && actors[i].world.dirty && actors[i].world.typeId < 1000) {
                            hero.addExperience(GameCanvas.mapLevel / 2 + 1);
                        }
                        actors[i] = null;
                    }
                }
            }
            // Outside the tutorial spawning always runs. In it, spawning waits while the row at
            // spawnIndex still holds an actor already marked onGround. The loop spawns every row
            // that came into range this frame.
            if (!super.game.tutorialMode || spawnIndex == spawnTable.length || actors[spawnIndex] == null || !actors[spawnIndex].onGround) {
                while (advanceSpawn()) {}
            }
            GameCanvas.syncStageStats();
        } else {
            // Dying hero: speed runs down to 0 and the frame advances once at attackTimer 10.
            // After 30 the panel is opened once, and 3 is returned on every later frame.
            if (hero.targetX > 0) {
                hero.targetX--;
            }
            updateActorAnim(hero);
            if (hero.attackTimer > 30) {
                if (!panelOpen) {
                    resultPanel = new DeathMenu(super.game);
                }
                panelOpen = true;
                return 3;
            }
            if (hero.attackTimer == 10) {
                hero.frame++;
            }
        }
        return 2;
    }

    /**
     * Subtracts the hero's defense and never goes below 1, so 20 against 25 gives 1.
     */
    public int damageAfterDefense(int value) {
        int damage = value - hero.world.defense;
        if (damage < 1) {
            damage = 1;
        }
        return damage;
    }

    // Spawn the next table row once it comes within view
    public boolean advanceSpawn() {
        // Rows spawn only while the hero faces right, once they are within 80 px past the right
        // screen edge. Past the last row spawnIndex stays at the table length and nothing spawns.
        if (hero.facing == 1 && spawnIndex < spawnTable.length && PlayerState.cameraX + screenWidth + 80 > spawnTable[spawnIndex][1]) {
            spawnCurrentActor();
            spawnIndex++;
            if (spawnIndex >= spawnTable.length) {
                return false;
            }
            // True lets updateGameplay's loop try the next row at once, so rows that enter the
            // range together all appear in the same frame.
            return true;
        }
        return false;
    }

    public void resetHeroPosition(int posX, int posY) {
        // Also restarts the spawn cursor at row 0, and turns the hero right only if its state is
        // below 4.
        hero.posX = posX;
        hero.posY = posY;
        spawnIndex = 0;
        faceActorRight(hero);
    }

    // Pick the first free damage number slot of the actor
    public void assignFreeSlot(PlayerState actor) {
        // A slot is free while its age, column 3, is 0.
        for (int i = 0; i < 3; ++i) {
            if (actor.damageNumbers[i][3] == 0) {
                freeSlot = i;
                break;
            }
        }
    }

    // Create the actor for the current spawn table row
    public void spawnCurrentActor() {
        Object unused = null;
        // When GameCanvas.verifyTimerA() is true nothing is created, yet advanceSpawn still moves
        // past the row, so that row never spawns.
        if (GameCanvas.verifyTimerA()) {
            return;
        }
        if (actors != null && spawnTable[spawnIndex][0] > 0) {
            // Ground mobs are built from their template by id. Special actors are created hidden,
            // so updateGameplay treats them as pickups or obstacles.
            if (spawnTable[spawnIndex][0] >= 1 && spawnTable[spawnIndex][0] <= 39) {
                actors[spawnIndex] = new PlayerState(mobTemplates[spawnTable[spawnIndex][0] - 1]);
            } else if (spawnTable[spawnIndex][0] > 100) {
                for (int i = 0; i < specialMobs.length; ++i) {
                    if (specialMobs[i].typeId == spawnTable[spawnIndex][0]) {
                        actors[spawnIndex] = new PlayerState(specialMobs[i]);
                        actors[spawnIndex].visible = false;
                        break;
                    }
                }
                if (spawnTable[spawnIndex][0] >= 1000) {
                    // Coins always get the hover path from column 2; items get it only while their
                    // standing y offset is still 0, which keeps a path already set. Air mobs get
                    // one of the two flying heights at random.
                    if (spawnTable[spawnIndex][0] >= 1500 || spawnTable[spawnIndex][0] < 1500 && actors[spawnIndex].world.frameOffsets[0][1] == 0) {
                        actors[spawnIndex].world.fillSlot(0, mobPaths[spawnTable[spawnIndex][2]]);
                    }
                } else if (spawnTable[spawnIndex][0] >= 900) {
                    actors[spawnIndex].world.fillSlot(0, flyingMobPaths[GameCanvas.randomBelow(2)]);
                }
            }
            // Ids 40..100, or a special id without a template, leave the slot null and spawn
            // nothing.
            if (actors[spawnIndex] == null) {
                return;
            }
            initActorState(actors[spawnIndex]);
            actors[spawnIndex].health = actors[spawnIndex].world.maxHealth;
            // posY goes by range: ground mobs at 195, obstacles (ids up to 300) 10 px lower at
            // 205, and air mobs and items, all from 900, at 199.
            actors[spawnIndex].posX = spawnTable[spawnIndex][1];
            actors[spawnIndex].screenX = actors[spawnIndex].posX - PlayerState.cameraX;
            if (spawnTable[spawnIndex][0] < 100) {
                actors[spawnIndex].posY = (groundBottom - groundY) / 2 + groundY;
            } else if (spawnTable[spawnIndex][0] <= 300) {
                actors[spawnIndex].posY = (groundBottom - groundY) / 2 + groundY + 10;
            } else if (spawnTable[spawnIndex][0] >= 900) {
                actors[spawnIndex].posY = (groundBottom - groundY) / 2 + groundY + 4;
            }
            // facingLeft is set on every spawn; drawActorShadow and the death sprite in drawActor
            // test it for hidden actors.
            actors[spawnIndex].facingLeft = true;
            actors[spawnIndex].setState(0);
            return;
        }
    }

    public void initActorState(PlayerState actor) {
        // Puts any actor at the start point on groundY with state 0 and dirty 0. spawnCurrentActor
        // overwrites the position afterwards.
        actor.posX = startX;
        actor.posY = groundY;
        actor.state = 0;
        actor.dirty = 0;
        // anchor is the drawImage anchor. 36 is BOTTOM|LEFT for actors facing right (facing
        // 1) and 40 is BOTTOM|RIGHT for facing left. The hero and actors already facing right get
        // the first, all others the second.
        if (actor.world.typeId == 0 || actor.facing == 1) {
            actor.anchor = 36;
            actor.pose = 1;
            actor.facing = 1;
        } else {
            actor.anchor = 40;
            actor.pose = 0;
            actor.facing = 0;
        }
    }

    public void updateActorAI(int i) {
        // Ground mobs turn to face the hero every frame, but only while their state is below 4.
        if (actors[i].world.typeId < 100) {
            if (hero.posX < actors[i].posX) {
                faceActorLeft(i);
            } else {
                faceActorRight(actors[i]);
            }
        }
        // After 7 ticks an air mob's first state-0 y moves 10 px per frame. A multiple of 10 keeps
        // rising (-20, -30, -40 and so on). Any other value below -10 sinks (-55, -45 down to -5)
        // and then settles at -1.
        if (actors[i].world.typeId >= 900 && actors[i].world.typeId < 1000 && actors[i].ticks > 7) {
            if (actors[i].world.frameOffsets[0][1] % 10 == 0) {
                setMobHeight(i, actors[i].world.frameOffsets[0][1] - 10);
            } else if (actors[i].world.frameOffsets[0][1] < -10) {
                setMobHeight(i, actors[i].world.frameOffsets[0][1] + 10);
            } else {
                actors[i].world.frameOffsets[0][1] = -1;
            }
        }
    }

    // Actor anim for all entities
    public int updateActorAnim(PlayerState actor) {
        // Advances one frame and returns 1 when an action finished, 3 when a death or pickup
        // effect ends, and 2 otherwise. Frames of a state run from frameCounts[state] * facing
        // up to frameCounts[state] * (facing + 1) - 1, so facing picks one of two adjacent
        // frame blocks. With frameCounts 4 and facing 1 that is frames 4..7.
        ++actor.ticks;
        int result = 2;
        // Hidden or dying actors. Dirty templates just cycle their state-0 frames. Others count
        // attackTimer, and past 240 they return 3, clear facingLeft and stay hidden, which also
        // stops the death sprite in drawActor.
        if (!actor.visible || actor.state >= 7) {
            if (actor.world.dirty) {
                if (actor.world.frameCounts != null) {
                    ++actor.frame;
                    actor.frame %= actor.world.frameCounts[0];
                }
            } else {
                if (actor.attackTimer++ > 240) {
                    result = 3;
                    actor.facingLeft = false;
                    actor.visible = false;
                }
                // The hero plays the death sound at attackTimer 2 and loops its dying frames
                // within the facing block.
                if (actor.world.typeId == 0) {
                    if (actor.attackTimer == 2) {
                        GameCanvas.sound.play("hero_die", false);
                    }
                    if (actor.state != 7) {
                        actor.setState(7);
                    }
                    if (actor.frame >= actor.world.frameCounts[7] * (actor.facing + 1)) {
                        actor.frame = actor.world.frameCounts[actor.state] * actor.facing;
                    }
                } else if (actor.deathTimer >= 1) {
                    result = 3;
                    if (actor.deathTimer == 1) {
                        ++actor.frame;
                        actor.deathTimer = 2;
                    } else if (actor.deathTimer == 2) {
                        ++actor.frame;
                        if (actor.frame == 8) {
                            actor.deathTimer = 3;
                        }
                    }
                } else if (actor.state == 7) {
                    if (actor.dirty == 1) {
                        actor.dirty = 2;
                    } else {
                        ++actor.frame;
                        if (actor.frame > 3) {
                            actor.frame = 0;
                            result = 3;
                        }
                    }
                }
            }
        } else {
            // dirty 1 marks a freshly set state. setState is applied again, a hurt actor (state 6)
            // is pushed 5 px opposite to its facing, and the hero also steps one frame.
            if (actor.dirty == 1) {
                if (actor.state == 6) {
                    actor.posX -= (actor.facing * 2 - 1) * 5;
                }
                actor.setState(actor.state);
                if (actor.world.typeId == 0) {
                    ++actor.frame;
                }
                actor.dirty = 2;
            } else if (actor.state == 0) {
                if (actor.ticks % 2 == 0) {
                    ++actor.frame;
                }
            } else {
                ++actor.frame;
            }
            if (actor.state == 7) {
                return 2;
            }
            if (actor.state == 3) {
                // A jump ends after as many frames as its jumpFrameSteps row has, for example 9
                // for the high jump, rather than at the end of the state block.
                if (actor.frame >= actor.world.frameCounts[actor.state] * actor.facing + jumpFrameSteps[actor.climbState].length) {
                    actor.reset();
                    result = 1;
                }
            } else if (actor.frame >= actor.world.frameCounts[actor.state] * (actor.facing + 1)) {
                actor.frame = actor.world.frameCounts[actor.state] * actor.facing;
                // In a dash, waitTimer grows once per completed run loop, and the dash ends on the
                // loop after it passes 2. Other states repeat while climbState is below dashTimer,
                // which performAttack raises to chain more loops, and then end.
                if (actor.state == 2) {
                    if (actor.waitTimer > 0) {
                        if (actor.waitTimer > 2) {
                            actor.reset();
                            result = 1;
                        } else {
                            actor.waitTimer++;
                        }
                    }
                } else if (actor.climbState < actor.dashTimer) {
                    ++actor.climbState;
                } else {
                    actor.reset();
                    result = 1;
                }
            }
        }
        // Only the visible hero moves itself, by targetX and targetY along
        // GameCanvas.directions[pose].
        if (actor.visible && actor.world.typeId == 0) {
            actor.posX += GameCanvas.directions[actor.pose][0] * actor.targetX;
            actor.posY += GameCanvas.directions[actor.pose][1] * actor.targetY;
        }
        resetActor(actor);
        return result;
    }

    // Update camera, screen position and hit box of the actor
    public void resetActor(PlayerState actor) {
        if (actor.world.typeId == 0) {
            // The camera stays at startX until the hero passes startX + 40, then trails it by 40
            // px, and stops at levelLength - screenWidth. A hero at x 1000 gives cameraX 960 and
            // screenX 40.
            if (actor.posX < cameraLead + startX) {
                PlayerState.cameraX = startX;
            } else if (actor.posX > levelLength - (screenWidth - cameraLead)) {
                PlayerState.cameraX = levelLength - screenWidth;
            } else {
                PlayerState.cameraX = actor.posX - cameraLead;
            }
            actor.screenX = actor.posX - PlayerState.cameraX;
        } else {
            actor.screenX = actor.posX - PlayerState.cameraX;
        }
        // damageTaken and hurt are cleared on every animation step.
        actor.damageTaken = 0;
        actor.hurt = false;
        if (actor.world.typeId >= 900 && actor.world.typeId < 1000) {
            // Air mobs get a drawer.width by drawer.height box centred halfWidth left of and
            // halfHeight above the base point.
            actor.hitRect.x = actor.posX - actor.world.halfWidth - actor.world.drawer.width / 2;
            actor.hitRect.y = actor.posY - actor.world.halfHeight - actor.world.drawer.height / 2;
            actor.hitRect.width = actor.world.drawer.width;
            actor.hitRect.height = actor.world.drawer.height;
        } else if (actor.world.dirty) {
            // Pickups get a box drawer.width in from each side of the spriteWidth span ending at x,
            // 2 * drawer.height tall above the base, less 5 px.
            actor.hitRect.x = actor.posX - actor.world.spriteWidth + actor.world.drawer.width;
            actor.hitRect.width = actor.world.spriteWidth - actor.world.drawer.width * 2;
            actor.hitRect.y = actor.posY - actor.world.drawer.height * 2;
            actor.hitRect.height = actor.world.drawer.height * 2 - 5;
        } else {
            // Ground mobs get a box 2 * drawer.height tall centred on posY, inset drawer.width
            // from each side of the spriteWidth span ending at x.
            actor.hitRect.x = actor.posX - actor.world.spriteWidth + actor.world.drawer.width;
            actor.hitRect.width = actor.world.spriteWidth - actor.world.drawer.width * 2;
            actor.hitRect.y = actor.posY - actor.world.drawer.height;
            actor.hitRect.height = actor.world.drawer.height * 2;
        }
    }

    public boolean tryHitActor(Rect rect, PlayerState actor, int damage) {
        // On overlap the damage is applied with hitFor. An actor left with health goes to hurt
        // state 6; one at 0 or less is hidden and set to dying state 7. Returns whether the boxes
        // overlapped.
        if (GameCanvas.intersects(rect, actor.hitRect)) {
            actor.hitFor(damage);
            if (actor.health > 0) {
                actor.setState(6);
            } else {
                actor.visible = false;
                actor.setState(7);
            }
            return true;
        }
        return false;
    }

    public void drawActorShadow(PlayerState actor) {
        // No shadow for hidden actors not facing left, blocked ones, or obstacles 250..252.
        if (!actor.visible && !actor.facingLeft || actor.blocked) {
            return;
        }
        if (actor.world.typeId >= 250 && actor.world.typeId < 253) {
            return;
        }
        // offsetX picks the shadow image; updateGameplay sets 0 for the hero during jumps 0..2 and
        // 1 otherwise.
        graphics.drawImage(shadowImages[actor.world.offsetX], actor.screenX - actor.world.spriteWidth / 2, actor.posY + actor.groundOffset - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawActorEffects(int index) {
        Object unused = null;
        PlayerState actor;
        // Index -1 means the hero. Pickups show only their collect effect and return before the
        // damage-number loop.
        if (index == -1) {
            actor = this.hero;
        } else {
            actor = actors[index];
        }
        if (actor.world.dirty) {
            // Collected coins play the burst for effectTimer 0..3, and the amount rises 5 px per
            // effectTimer tick beside the hero.
            if (actor.world.typeId >= 1500) {
                if (actor.onGround) {
                    if (actor.effectTimer < 4) {
                        graphics.drawImage(coinEffectImages[actor.effectTimer], actor.screenX - actor.world.spriteWidth * actor.facing, actor.posY + actor.frameLimit, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    super.game.drawNumber(this.hero.screenX - this.hero.world.spriteWidth * this.hero.facing + 40, actor.posY + actor.frameLimit - 30 - actor.effectTimer * 5,
                            actor.pickupAmount, coinEffectImages[4]);
                    graphics.drawImage(coinEffectImages[6],
                            this.hero.screenX - this.hero.world.spriteWidth * this.hero.facing + 30 - GameCanvas.digitCount(actor.pickupAmount) * coinEffectImages[4].getWidth() / 10,
                            actor.posY + actor.frameLimit - 27 - actor.effectTimer * 5, Graphics.TOP | Graphics.LEFT);
                }
            } else if (actor.world.typeId >= 1000 && actor.onGround) {
                graphics.drawImage(coinEffectImages[5], this.hero.screenX - this.hero.world.spriteWidth * this.hero.facing + 30,
                        actor.posY + actor.frameLimit - 30 - actor.effectTimer * 5, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // Each damage number rises spriteHeight/6 px per frame from its start y and frees its slot
        // after age 5; only the hero's are drawn and aged.
        for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
            if (actor.damageNumbers[slotIndex][3] > 0) {
                int drawX = actor.screenX + actor.world.halfWidth;
                if (actor.damageNumbers[slotIndex][3] > -1 && index == -1) {
                    // A hero with spriteHeight 48 sees the number rise 8 px per frame, 32 px by
                    // age 5.
                    super.game.drawNumber(drawX - 4, actor.damageNumbers[slotIndex][2] - (actor.damageNumbers[slotIndex][3] - 1) * this.hero.world.spriteHeight / 6 + actor.frameLimit - 9,
                            actor.damageNumbers[slotIndex][0], damageNumberImages[0]);
                    ++actor.damageNumbers[slotIndex][3];
                    if (actor.damageNumbers[slotIndex][3] > 5) {
                        actor.damageNumbers[slotIndex][3] = 0;
                        actor.damageNumbers[slotIndex][4] = 0;
                    }
                }
            }
        }
    }

    public void drawHero() {
        if (teleportStep > 0) {
            return;
        }
        // Odd blinkCounter values skip drawing so the hero blinks.
        if (super.game.blinkCounter % 2 == 1) {
            return;
        }
        // frameLimit and score hold this frame's y and x offsets. They are reset first, and
        // drawActorEffects reads them to place numbers.
        this.hero.frameLimit = 0;
        this.hero.score = 0;
        // With anchor 36 for facing 1 and 40 for 0, both facings put the sprite's right edge
        // at screenX. dir is +1 facing right and -1 facing left.
        int baseX = this.hero.screenX - this.hero.world.spriteWidth * this.hero.facing;
        int baseY = this.hero.posY;
        int dir = this.hero.facing * 2 - 1;
        switch (this.hero.state) {
            case 2: {
                // Running: the x offset, mirrored by dir, and the y offset come from the state-2
                // offset pair of the current frame.
                this.hero.score = this.hero.world.frameOffsets[this.hero.state][this.hero.frame % this.hero.world.frameCounts[this.hero.state] * 2] * dir;
                this.hero.frameLimit = this.hero.world.frameOffsets[this.hero.state][this.hero.frame % this.hero.world.frameCounts[this.hero.state] * 2 + 1];
                // A dash draws image 26 + 5 * facing, shifted by the state-5 offsets, with five
                // effect images around it. Otherwise the run draws image 12 + 4 * facing + frame %
                // 4, with effect 10 or 11 behind it.
                if (this.hero.waitTimer > 0) {
                    graphics.drawImage(this.hero.world.images[26 + 5 * this.hero.facing],
                            baseX + this.hero.score + this.hero.world.frameOffsets[5][4] * dir, baseY + this.hero.frameLimit + this.hero.world.frameOffsets[5][5],
                            this.hero.anchor);
                    graphics.drawImage(effectImages[2 + this.hero.facing], baseX + dir * -2, baseY - 10, this.hero.anchor);
                    graphics.drawImage(effectImages[10 + this.hero.frame % 2], baseX - dir * this.hero.world.halfWidth, baseY, this.hero.anchor);
                    graphics.drawImage(effectImages[6 + this.hero.facing], baseX + (this.hero.world.spriteWidth + 14) * dir, baseY + 10, this.hero.anchor);
                    graphics.drawImage(effectImages[8 + this.hero.facing], baseX, baseY - 8 - this.hero.ticks % 2 * 2, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                graphics.drawImage(this.hero.world.images[12 + 4 * this.hero.facing + this.hero.frame % 4], baseX, baseY, this.hero.anchor);
                graphics.drawImage(effectImages[10 + this.hero.frame % 2], baseX + this.hero.score - dir * this.hero.world.halfWidth, baseY + this.hero.frameLimit,
                        this.hero.anchor);
                break;
            }
            case 3: {
                // The jump step is the frame minus the facing block's start, and it indexes both
                // jump tables.
                int frameOffset = jumpFrameSteps[this.hero.climbState][this.hero.frame - this.hero.world.frameCounts[this.hero.state] * this.hero.facing]
                        + this.hero.world.frameCounts[this.hero.state] * this.hero.facing;
                int drawX = baseX + jumpOffsets[this.hero.climbState][(this.hero.frame - this.hero.world.frameCounts[this.hero.state] * this.hero.facing) * 2];
                int drawY = baseY + jumpOffsets[this.hero.climbState][(this.hero.frame - this.hero.world.frameCounts[this.hero.state] * this.hero.facing) * 2 + 1];
                graphics.drawImage(this.hero.world.images[38 + frameOffset], drawX, drawY, this.hero.anchor);
                // Jump kind 3 adds effect 11 on frames where frame % 3 is above 0, and effect 10
                // where it is 2.
                if (this.hero.climbState == 3) {
                    if (this.hero.frame % 3 > 0) {
                        graphics.drawImage(effectImages[11], drawX - dir * (this.hero.world.halfWidth - 15), drawY, this.hero.anchor);
                    }
                    if (this.hero.frame % 3 > 1) {
                        graphics.drawImage(effectImages[10], drawX - dir * this.hero.world.halfWidth, drawY, this.hero.anchor);
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Hurt draws image 34 + facing, dying alternates 36 + 2 * facing + frame % 2, and
                // state 8 uses image 42.
                graphics.drawImage(this.hero.world.images[34 + this.hero.facing], baseX, baseY, this.hero.anchor);
                break;
            }
            case 7: {
                graphics.drawImage(this.hero.world.images[36 + 2 * this.hero.facing + this.hero.frame % 2], baseX, baseY, this.hero.anchor);
                break;
            }
            case 8: {
                graphics.drawImage(this.hero.world.images[42], baseX, baseY, this.hero.anchor);
                break;
            }
        }
        drawActorEffects(-1);
    }

    public void drawActor(int index) {
        // As for the hero, score and frameLimit hold the current frame's x and y offsets, applied
        // only below state 7.
        actors[index].frameLimit = 0;
        actors[index].score = 0;
        int dir = actors[index].facing * 2 - 1;
        int drawX = actors[index].screenX - actors[index].world.spriteWidth * actors[index].facing;
        int drawY = actors[index].posY;
        if (actors[index].world.frameOffsets != null) {
            if (actors[index].state < 7) {
                actors[index].score = actors[index].world.frameOffsets[actors[index].state][actors[index].frame % actors[index].world.frameCounts[actors[index].state] * 2] * dir;
                actors[index].frameLimit = actors[index].world.frameOffsets[actors[index].state][actors[index].frame % actors[index].world.frameCounts[actors[index].state] * 2 + 1];
            }
            drawX += actors[index].score;
            drawY += actors[index].frameLimit;
        }
        // Visible mobs look up their image in levels at column state (column 3 while hurt) and row
        // frame.
        if (actors[index].visible) {
            if (actors[index].state == 6) {
                graphics.drawImage(actors[index].world.images[actors[index].world.levels[3 + 4 * actors[index].frame]], drawX, drawY, actors[index].anchor);
            } else {
                graphics.drawImage(actors[index].world.images[actors[index].world.levels[actors[index].state + 4 * actors[index].frame]], drawX, drawY, actors[index].anchor);
            }
        } else if (actors[index].world.dirty) {
            if (actors[index].blocked) {
                return;
            }
            if (actors[index].world.typeId == 1500 || actors[index].world.typeId == 1501) {
                if (!actors[index].onGround) {
                    graphics.drawImage(smallCoinImages[actors[index].frame % 4], drawX, drawY, actors[index].anchor);
                }
            } else if (actors[index].world.typeId == 1502 || actors[index].world.typeId == 1503) {
                if (!actors[index].onGround) {
                    graphics.drawImage(bigCoinImages[actors[index].frame % 4], drawX, drawY, actors[index].anchor);
                }
            } else if (actors[index].world.typeId >= 250 && actors[index].world.typeId <= 253) {
                graphics.drawImage(obstacleImages[actors[index].world.typeId - 250], drawX, drawY, actors[index].anchor);
            } else if (actors[index].world.typeId >= 1000 && actors[index].world.typeId <= 1275) {
                graphics.drawImage(actors[index].world.images[0], drawX, drawY, actors[index].anchor);
            } else if (actors[index].world.typeId >= 900) {
                graphics.drawImage(actors[index].world.images[actors[index].frame], drawX, drawY, actors[index].anchor);
            } else {
                graphics.drawImage(actors[index].world.images[actors[index].world.levels[4 * actors[index].frame]], drawX, drawY, actors[index].anchor);
            }
        } else if (actors[index].state == 7) {
            // Dying with deathTimer: image 0 rises 5 px per frame over frames 0..3, then drops
            // back, with frame 4 at posY - 23 and frame 7 at posY + 1, and rests at posY + 2 once
            // deathTimer is 3. From attackTimer 180 it shows only on even ticks.
            if (actors[index].deathTimer >= 1) {
                if (actors[index].facingLeft && (actors[index].attackTimer < 180 || actors[index].ticks % 2 == 0)) {
                    if (actors[index].deathTimer == 3) {
                        graphics.drawImage(actors[index].world.images[0], actors[index].screenX - actors[index].world.halfWidth, actors[index].posY + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (actors[index].frame < 4) {
                        graphics.drawImage(actors[index].world.images[0], actors[index].screenX - actors[index].world.halfWidth, actors[index].posY - actors[index].frame * 5, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(actors[index].world.images[0], actors[index].screenX - actors[index].world.halfWidth,
                                actors[index].posY + 1 - (7 - actors[index].frame) * 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            } else {
                // Other deaths show the body only on frame 0 while a ground burst, from a sheet
                // loaded on demand, plays over frames 0..3.
                if (actors[index].frame == 0) {
                    graphics.drawImage(actors[index].world.images[actors[index].world.levels[actors[index].facing * 2]], drawX, drawY, actors[index].anchor);
                }
                if (deadEffectImages == null) {
                    deadEffectImages = GameCanvas.loadImageSheet("effect/effectDeadGround");
                }
                switch (actors[index].frame) {
                    case 0: {
                        graphics.drawImage(deadEffectImages[actors[index].frame], actors[index].screenX - actors[index].world.halfWidth + 2, actors[index].posY + actors[index].world.spriteHeight / 2 - 8,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(deadEffectImages[actors[index].frame], actors[index].screenX - actors[index].world.halfWidth + 1, actors[index].posY + actors[index].world.spriteHeight / 2 - 12,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    case 2: {
                        graphics.drawImage(deadEffectImages[actors[index].frame], actors[index].screenX - actors[index].world.halfWidth + 2, actors[index].posY + actors[index].world.spriteHeight / 2 - 17,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(deadEffectImages[actors[index].frame], actors[index].screenX - actors[index].world.halfWidth, actors[index].posY + actors[index].world.spriteHeight / 2 - 21, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                }
                if (actors[index].state == 7 && deadEffectImages != null) {
                    deadEffectImages = null;
                }
            }
        }
    }

    public void render() {
        // Once the hero has been dead for more than 5 steps, the screen is filled and only the
        // hero and the death panel are drawn. From step 10 the hero blinks, shown on odd ticks
        // only.
        if (!hero.visible && hero.attackTimer > 5) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (hero.attackTimer < 10 || hero.ticks % 2 == 1) {
                drawHero();
            }
            if (panelOpen) {
                resultPanel.drawMenu();
            }
            return;
        }
        // The gate appears after 20 hero ticks once it is within a screen width, alternating two
        // images per tick.
        if (hero.ticks > 20 && PlayerState.cameraX > gateRect.x - screenWidth) {
            graphics.drawImage(gateImages[hero.ticks % 2], gateRect.x - PlayerState.cameraX, gateRect.y, Graphics.TOP | Graphics.LEFT);
        }
        // All shadows go first so no sprite is covered by another's shadow. Actors, the hero,
        // effects and hints follow, then the front sprites, and last the level-up, teleport and
        // HUD layers.
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                drawActorShadow(actors[i]);
            }
        }
        drawActorShadow(hero);
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                drawActor(i);
            }
        }
        drawHero();
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                drawActorEffects(i);
            }
        }
        if (super.game.tutorialMode) {
            drawTutorialHint();
        }
        super.game.background.drawFrontSprites();
        drawLevelUpEffect();
        drawTeleportEffect();
        drawHud();
    }

    // Arcade HUD
    public void drawHud() {
        graphics.drawImage(distanceImages[0], 2, 5, Graphics.TOP | Graphics.LEFT);
        if (PlayerState.cameraX < WorldMap.mapSlot) {
            // The marker spans 216 px: x = 2 + hero.posX * 216 / mapSlot, so 3480 of 6960 gives 110.
            graphics.drawImage(distanceImages[1], 2 + hero.posX * 216 / WorldMap.mapSlot, 3, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(distanceImages[1], 216, 3, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(distanceImages[2], screenWidth - 18, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(distanceImages[3], screenWidth - 5, 32, Graphics.TOP | Graphics.RIGHT);
        // The number at the top right is the hero's world x.
        super.game.drawNumber(screenWidth - 50, 32, hero.posX, distanceImages[4]);
    }

    public void drawLevelUpEffect() {
        // levelUpTimer counts down once per draw; the sheet loads on first use and is dropped when
        // the timer reaches 0. drawX sits halfWidth + 5 px beside the hero's base point, toward
        // its facing.
        if (PlayerState.levelUpTimer > 0) {
            if (levelUpImages == null) {
                levelUpImages = GameCanvas.loadImageSheet("effect/effectLevelUp");
            }
            int drawX = hero.screenX - hero.world.spriteWidth * hero.facing + (hero.facing * 2 - 1) * (hero.world.halfWidth + 5);
            if (PlayerState.levelUpTimer > 6) {
                // Above timer 6 a burst rises 16 px per draw, cycling frames 0..2. At timer 8,
                // frame 1 is drawn 16 + 9 = 25 px above posY.
                int frameIndex = (9 - PlayerState.levelUpTimer) % 3;
                if (frameIndex == 0) {
                    graphics.drawImage(levelUpImages[frameIndex], drawX, hero.posY - (9 - PlayerState.levelUpTimer) * 16, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    graphics.drawImage(levelUpImages[frameIndex], drawX, hero.posY - (9 - PlayerState.levelUpTimer) * 16 - 9, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // Two more images rise 7 and 9 px per draw.
            graphics.drawImage(levelUpImages[3], drawX, hero.posY - (9 - PlayerState.levelUpTimer) * 7 - 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(levelUpImages[4], drawX, hero.posY - (10 - PlayerState.levelUpTimer) * 9, Graphics.TOP | Graphics.HCENTER);
            --PlayerState.levelUpTimer;
            if (PlayerState.levelUpTimer == 0) {
                levelUpImages = null;
            }
        }
    }

    public void drawTutorialHint() {
        // Shows tutorial image 4 above the hero while a tutorial step after the first is active
        // and the hero is running.
        if (super.game.tutorialPaused && super.game.tutorialStep > 1 && hero.state == 2) {
            graphics.drawImage(tutorialImages[4], hero.screenX - hero.world.spriteWidth + 7, hero.posY - 50, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // Teleport effect shown while leaving through the gate
    public void drawTeleportEffect() {
        if (teleportStep > 0) {
            int baseX = hero.screenX - hero.world.spriteWidth * hero.facing;
            // Steps 4..6 stack beam image 0 from the hero's y up to the screen top, and steps 7
            // and 8 stack image 1. The column sits half the shadow width plus 2 px toward the
            // facing side.
            if (teleportStep == 4 || teleportStep == 5 || teleportStep == 6) {
                for (int k = hero.posY; k > 0; k -= this.teleportImages[0].getHeight()) {
                    graphics.drawImage(this.teleportImages[0], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1), k, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (teleportStep > 6 && teleportStep < 9) {
                for (int k = hero.posY; k > 0; k -= this.teleportImages[1].getHeight()) {
                    graphics.drawImage(this.teleportImages[1], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1), k, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            if (teleportStep < 9) {
                // Particles rise 10 px per step, two side ones join after step 2 and one above
                // after step 6. The hero image is 3 + facing before step 6 and 4 +
                // facing at step 6.
                graphics.drawImage(this.teleportImages[2], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1), hero.posY - teleportStep * 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
                if (teleportStep > 2) {
                    graphics.drawImage(this.teleportImages[2], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1) - 20,
                            hero.posY - teleportStep * 10 - 20, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(this.teleportImages[2], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1) + 20,
                            hero.posY - teleportStep * 10 - 20, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (teleportStep > 6) {
                    graphics.drawImage(this.teleportImages[2], baseX + (shadowImages[hero.world.offsetX].getWidth() / 2 + 2) * (hero.facing * 2 - 1),
                            hero.posY - teleportStep * 10 - 40, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (teleportStep < 6) {
                    graphics.drawImage(this.teleportImages[3 + hero.facing], baseX, hero.posY, hero.anchor);
                } else {
                    graphics.drawImage(this.teleportImages[4 + hero.facing], baseX, hero.posY, hero.anchor);
                }
            }
        }
    }

    public void performAttack() {
        // From running, it starts a dash with waitTimer 1, restarts the run block, and sets speed
        // 40 on x for poses 0 and 1, or 20 on y otherwise. In state 5 with climbState below 2,
        // each call raises dashTimer, up to 2, to chain more loops. Any other state except 5 and 6
        // enters state 5.
        if (hero.state == 2) {
            if (hero.waitTimer == 0) {
                hero.waitTimer = 1;
                hero.frame = hero.world.frameCounts[hero.state] * hero.facing;
                if (hero.pose == 0 || hero.pose == 1) {
                    hero.targetX = 40;
                    hero.targetY = 0;
                } else {
                    hero.targetX = 0;
                    hero.targetY = 20;
                }
            }
        } else if (hero.state == 5 && hero.climbState < 2) {
            if (hero.dashTimer < 2) {
                hero.dashTimer++;
            }
        } else if (hero.state != 5 && hero.state != 6) {
            hero.setState(5);
        }
    }

    public void prepareHeroAction() {
        // Affects only states below 4, and always faces right with anchor 36. A running hero gets
        // pose 1 and speed 40 while dashing or 20 otherwise. Any other state is switched to
        // running, and a second call is needed to set the speed.
        if (hero.state < 4) {
            hero.facing = 1;
            hero.anchor = 36;
            if (hero.state == 2) {
                hero.pose = 1;
                if (hero.waitTimer > 0) {
                    hero.targetX = 40;
                } else {
                    hero.targetX = 20;
                }
                hero.targetY = 0;
                return;
            }
            hero.setState(2);
            hero.pose = 1;
        }
    }

    public void startHeroJump(int jumpKind) {
        // Only a running hero starts a jump, but climbState is set on every call and picks the row
        // of both jump tables.
        if (hero.state == 2) {
            hero.setState(3);
            hero.pose = hero.facing;
        }
        hero.climbState = jumpKind;
    }

    public void faceActorLeft(int index) {
        // Only states below 4 turn. The actor goes back to standing with anchor 40 and the frame
        // at the start of the left block, which is 0.
        if (actors[index].state < 4) {
            actors[index].state = 0;
            actors[index].anchor = 40;
            actors[index].pose = 8;
            actors[index].facing = 0;
            actors[index].frame = actors[index].world.frameCounts[actors[index].state] * actors[index].facing;
        }
    }

    public void faceActorRight(PlayerState actor) {
        // Turns it to face right with anchor 36, restarting at frameCounts[0].
        if (actor.state < 4) {
            actor.state = 0;
            actor.anchor = 36;
            actor.pose = 8;
            actor.facing = 1;
            actor.frame = actor.world.frameCounts[actor.state] * actor.facing;
        }
    }

    // Fill a hero (id 0) or ground mob template
    public void initMobTemplate(ActorView template, int id) {
        Object unused = null;
        // When GameCanvas.verifyTimerA() is true the template is left unfilled.
        if (GameCanvas.verifyTimerA()) {
            return;
        }
        template.typeId = id;
        template.offsetX = 1;
        // The hero loads its own sheet and the smash effect sheet used by drawHero.
        if (id == 0) {
            template.images = GameCanvas.loadImageSheet("hero");
            effectImages = GameCanvas.loadImageSheet("effect/effectSmash");
        } else if (id < 100) {
            if (super.game.tutorialMode) {
                // Tutorial mobs use fixed stat values instead of the groundMobInfo row.
                template.setStats(1, 0, 100, 0, 0);
            } else {
                template.setStats(groundMobInfo[(id - 1) * infoStride], groundMobInfo[(id - 1) * infoStride + 1], groundMobInfo[(id - 1) * infoStride + 2], groundMobInfo[(id - 1) * infoStride + 3],
                        groundMobInfo[(id - 1) * infoStride + 4]);
            }
            // Column 7 selects the shadow image whose height becomes the box half-height below;
            // tutorial mobs also read it from groundMobInfo.
            template.offsetX = groundMobInfo[(id - 1) * infoStride + 7];
            // maxHealth scales by stageLevel/5 + 1 (x3 at stage 12) and gold by stageLevel. clipY,
            // the experience given on a kill, is stageLevel/2 + 1.
            template.maxHealth *= GameCanvas.mapLevel / 5 + 1;
            template.gold *= GameCanvas.mapLevel;
            template.clipY = GameCanvas.mapLevel / 2 + 1;
            template.images = GameCanvas.loadImageSheet("groundMob/groundMob" + id);
        }
        template.spriteWidth = template.images[0].getWidth();
        template.spriteHeight = template.images[0].getHeight();
        template.halfWidth = template.spriteWidth / 2;
        template.halfHeight = template.spriteHeight / 2;
        // drawer.height is the half-height resetActor uses for hit boxes, here the chosen shadow
        // image's height.
        template.drawer.height = shadowImages[template.offsetX].getHeight();
    }

}
