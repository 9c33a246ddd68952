/*
 * Runs one side-scrolling ground scene: a town built from a table of rectangles, or a field stage
 * with mobs and sometimes a boss. The constructor loads art, builds the hero, lays out the town or
 * field, and places the camera. Each frame getState skips everything while a pop-up or panel is
 * up, otherwise it runs updateTown or updateField, which move the actors and set
 * PlayerState.cameraX for render to draw with. onKey sends keys to the death menu, the shop or
 * bank, or the hero, and popUpDone applies the answers to the pop-ups this scene opens. onEnter
 * releases the images and actor references.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The castle and towns (mode 3) and the field stage of genre 1 (mode 5). The hero walks a ground
 * band, world x in posX and y in posY, with the camera in PlayerState.cameraX.
 *
 * Check tables (coord/innerCheck, castleCheck, homeCheck, {zone+1}stageCheck), which the
 * BackgroundRenderer loads as back_data: rows of 5 ints x, y, width, height, action, each int
 * ended by a tab. Action 0 is a walkable rectangle, -1 the exit to the world map, 399 and up a
 * door to that map, any other value an NPC spot with that script id. OK inside a row acts on it.
 */
public class BattleScene extends BaseScreen {

    /**
     * Copied from game.castleMode at construction; it picks town or field logic in the
     * constructor, getState, onKey, castSkill and canStand.
     */
    boolean townMode;
    /**
     * Set from game.tutorialMode in initField and cleared only by finishTutorial; while true, mobs
     * stand still, kills drop nothing and the stage never clears.
     */
    boolean tutorial;
    /**
     * True while resultPanel, the death menu, takes all keys and replaces the scene's drawing.
     */
    boolean panelOpen;
    /**
     * In the bank service, true while the cursor works on the bank list rather than the bag.
     */
    boolean bankSide;
    /**
     * Set by the hero's first walk, run, jump and skill key; tutorialStepDone reads them to end
     * the matching tutorial steps.
     */
    boolean walked, ran, jumped, skillTried;
    DeathMenu resultPanel;
    ActorView heroTemplate;
    PlayerState hero, boss, mobs[];
    /**
     * Town check table parsed to ints, five per row as x, y, width, height, action.
     */
    int[] checkRows;
    /**
     * World width used for the camera clamp and field bounds: 1600 in the field, and in town the
     * rightmost edge of any walkable rectangle, but never below screenWidth.
     */
    int levelLength;
    /**
     * Direction and hero tick of the last move key, used to detect a quick second press that makes
     * the hero run.
     */
    int lastDir, lastDirTick;
    /**
     * service is 0 with no service open, 1 for the shop, 2 for the bank and 4 for travel;
     * clearTimer becomes 1 when the boss dies and counts up to the stage clear.
     */
    int kills, clearTimer, service;
    String bossName;
    Image[] shadowImages, damageNumberImages, effectImages, levelUpImages, deadEffectImages;

    /** Town left for the garden or nurture, and town left through a door. */
    static int returnDay, doorFrom;

    /** Per hero state: frames per facing and the first image in the hero sheet. */
    final int[] heroFrameCounts = {
            2, 4, 4, 1, 2, 3, 1, 2
    };
    /**
     * First index in the hero sheet for each state; drawHero adds frame % n + n * facing, so
     * walking (state 1, four frames) facing right on frame 5 uses image 4 + 1 + 4 = 9.
     */
    final int[] heroFrameBase = {
            0, 4, 12, 32, 0, 20, 34, 36
    };
    /**
     * Y offsets added to the hero's feet during a jump, one per tick of jumpTimer; the peak is 24
     * px up, and after five ticks updateHero ends the jump.
     */
    final int[] jumpArc = {
            -12, -20, -24, -20, -12
    };
    /**
     * Two frames for each of the boss's seven states, read through frameCounts[state] in animate
     * and drawMob.
     */
    final int[] bossFrameCounts = {
            2, 2, 2, 2, 2, 2, 2
    };

    /**
     * The hero is built and stored in GameCanvas.player before applySlotStats and syncStageStats
     * run, and before initTown or initField place him.
     */
    public BattleScene(GameCanvas game) {
        super.game = game;
        townMode = game.castleMode;
        shadowImages = GameCanvas.loadImageSheet("shadow");
        damageNumberImages = GameCanvas.loadImageSheet("damageNumber");
        effectImages = GameCanvas.loadImageSheet("effect/effectSmash");
        heroTemplate = new ActorView();
        heroTemplate.initSlots(heroFrameCounts);
        heroTemplate.images = GameCanvas.loadImageSheet("hero");
        hero = new PlayerState(heroTemplate);
        GameCanvas.player = hero;
        hero.setCursorPosition(10, 5, 4);
        hero.facing = 1;
        game.applySlotStats();
        GameCanvas.syncStageStats();
        if (townMode) {
            initTown();
        } else {
            initField();
        }
        // The restore runs after the layout so a spot saved before the garden or nurture replaces
        // the entry spot chosen above.
        if (returnDay == game.currentMapId) {
            game.restorePlayerPos();
        }
        // Cleared so a later construction of the scene does not restore the saved spot again.
        returnDay = 0;
        hero.setState(0);
        // Sets cameraX and hero.screenX before the first render.
        moveCamera();
    }

    public void initTown() {
        game.dateImage = GameCanvas.loadImage("dateString");
        // An empty array lets the shared mob loops in render run with no mobs in town.
        mobs = new PlayerState[0];
        checkRows = new int[game.background.back_data.length];
        for (int i = 0; i < checkRows.length; i++) {
            checkRows[i] = Integer.parseInt(game.background.back_data[i]);
        }
        // The hero enters beside the door he came through, else the exit, else the first spot.
        int entry = -1;
        levelLength = screenWidth;
        // The r + 4 bound ignores a trailing partial row.
        for (int r = 0; r + 4 < checkRows.length; r += 5) {
            int action = checkRows[r + 4];
            if (action == 0) {
                if (checkRows[r] + checkRows[r + 2] > levelLength) {
                    levelLength = checkRows[r] + checkRows[r + 2];
                }
            } else if (entry < 0 || action == (doorFrom != 0 ? doorFrom : -1)) {
                entry = r;
            }
        }
        // Reset so that a later entry not through a door falls back to the exit.
        doorFrom = 0;
        // Used only when the table has no non-walkable row.
        hero.posX = 40;
        hero.posY = 195;
        if (entry >= 0) {
            // He steps out beside it, to its right where he can stand there.
            hero.posY = checkRows[entry + 1] + checkRows[entry + 3] / 2;
            hero.posX = checkRows[entry] + checkRows[entry + 2] + 10;
            if (!canStand(hero.posX, hero.posY)) {
                hero.posX = checkRows[entry] - 10;
            }
        }
    }

    public void initField() {
        // Cleared for each new field; killMob sets it again when this stage's boss dies.
        game.bossDefeated = false;
        levelLength = 1600;
        hero.posX = 40;
        hero.posY = 195;
        int[] info = GameCanvas.readIntList("groundMobInfo", false);
        int[] frames = GameCanvas.readIntList("groundMobAniFrame", false);
        mobs = new PlayerState[9];
        tutorial = game.tutorialMode;
        // The tutorial returns before drop tables and the boss are set up, and only slots 0 to 2
        // are filled, at x 400, 550 and 700.
        if (tutorial) {
            // Three mobs of type 1 that stand still; the dialog pauses at steps 3, 5, 7, 9, 11, 12, 14.
            game.dialogView.loadImages();
            game.tutorialLines = GameCanvas.readLinesResource("tutorial1");
            game.tutorialStep = 0;
            game.tutorialKeyDelay = 0;
            game.textRenderer.setText(game.tutorialLines[0], 12, GameCanvas.screenHeight - 62, 3);
            ActorView template = mobTemplate(1, info, frames);
            for (int i = 0; i < 3; i++) {
                mobs[i] = spawn(template, 400 + i * 150, 195);
            }
            return;
        }
        game.loadDropTables();
        // The map's groundMob cells give up to three ids; a group of one or two every 300 px.
        String[] cells = GameCanvas.readTsvResource("groundMob");
        int[] ids = new int[3];
        int count = 0;
        for (int k = 0; k < 3; k++) {
            String cell = cells[game.mapIndex * 3 + k];
            // Empty cells, zero and ids above 39 are skipped, so count can be 0 and the field then
            // has no mobs.
            if (cell.length() > 0 && Integer.parseInt(cell) > 0 && Integer.parseInt(cell) <= 39) {
                ids[count++] = Integer.parseInt(cell);
            }
        }
        // Indexed by id - 1, so each mob id loads its images and is scaled only once, and all mobs
        // of that id share the template.
        ActorView[] templates = new ActorView[39];
        int n = 0;
        // With levelLength 1600 the groups sit at x 400, 700, 1000 and 1300, so at most eight
        // slots are used and index n is still free for the boss.
        for (int x = 400; count > 0 && x < levelLength - 200; x += 300) {
            for (int k = GameCanvas.randomBelow(2); k >= 0; k--) {
                int id = ids[GameCanvas.randomBelow(count)];
                if (templates[id - 1] == null) {
                    templates[id - 1] = mobTemplate(id, info, frames);
                }
                // In a group of two, the mob with k = 1 is spawned first, 40 px to the right of
                // its partner.
                mobs[n++] = spawn(templates[id - 1], x + k * 40, GameCanvas.randomRange(160, 240));
            }
        }
        // Every 50th map holds the zone's boss near the end, with its airBossInfo stats.
        if (game.currentMapId % 50 == 0) {
            int id = game.getProductCode();
            int[] bossInfo = GameCanvas.readIntList("airBossInfo", false);
            ActorView template = new ActorView();
            template.typeId = id;
            template.setStats(bossInfo[(id - 101) * 5], bossInfo[(id - 101) * 5 + 1], bossInfo[(id - 101) * 5 + 2],
                    bossInfo[(id - 101) * 5 + 3], bossInfo[(id - 101) * 5 + 4]);
            template.initSlots(bossFrameCounts);
            template.images = GameCanvas.loadImageSheet("boss" + (id - 100));
            scaleTemplate(template);
            bossName = GameCanvas.readLinesResource("bossName")[id - 101];
            // The boss is also put in the mob array so the shared update, strike and draw loops
            // handle it, while boss stays set so updateField clears the stage only on its death.
            boss = spawn(template, levelLength - 200, 195);
            mobs[n] = boss;
        }
    }

    // Ground mob template: groundMobInfo row id-1 (attack, defence, HP, experience, gold, shadow,
    // frame row), frame counts from groundMobAniFrame and frame images from mob/index{id}
    public ActorView mobTemplate(int id, int[] info, int[] frames) {
        ActorView template = new ActorView();
        // Rows are 14 ints wide, so id 3 starts at 28 and takes its frame row from info[41],
        // giving counts frames[7 * info[41]] to frames[7 * info[41] + 6].
        int row = (id - 1) * 14;
        template.typeId = id;
        template.setStats(info[row], info[row + 1], info[row + 2], info[row + 3], info[row + 4]);
        // Stored in offsetX and used by drawShadow to choose the shadow image.
        template.offsetX = info[row + 7];
        int[] counts = new int[7];
        for (int s = 0; s < 7; s++) {
            counts[s] = frames[7 * info[row + 13] + s];
        }
        template.initSlots(counts);
        // The mob/index table maps a state column and frame to an image of the sheet; drawMob
        // reads it.
        template.levels = GameCanvas.readIntList("mob/index" + id, false);
        template.images = GameCanvas.loadImageSheet("groundMob/groundMob" + id);
        scaleTemplate(template);
        return template;
    }

    /**
     * The stage-level scaling ShootingStage uses: attack by level/5+1, defence and HP by
     * level/10+1, gold and experience by the level.
     */
    public void scaleTemplate(ActorView template) {
        // Integer division: at mapLevel 23, attack is multiplied by 5, defence and HP by 3, and
        // gold and experience by 23; at mapLevel 0 gold and experience become 0.
        template.attack *= GameCanvas.mapLevel / 5 + 1;
        template.defense *= GameCanvas.mapLevel / 10 + 1;
        template.maxHealth *= GameCanvas.mapLevel / 10 + 1;
        template.gold *= GameCanvas.mapLevel;
        template.experience *= GameCanvas.mapLevel;
    }

    /**
     * Each mob gets its own PlayerState with full scaled HP, facing left and idle, and shares the
     * template's stats and images with others of its type.
     */
    public PlayerState spawn(ActorView template, int x, int y) {
        PlayerState mob = new PlayerState(template);
        mob.setHealth(template.maxHealth);
        mob.setCursorPosition(3, 2, 4);
        mob.posX = x;
        mob.posY = y;
        mob.facing = 0;
        mob.setState(0);
        return mob;
    }

    /**
     * Runs when the scene is left: the shop or bank inventory is dropped, and the buff and shield
     * timers are zeroed so they do not carry over.
     */
    public void onEnter() {
        if (!townMode) {
            game.clearDropTables();
        }
        if (service == 1 || service == 2) {
            game.inventory = null;
        }
        // Cleared so updateTown does not reopen a service the next time a town scene is built.
        game.gateState = 0;
        GameCanvas.party[0].statusTurns = 0;
        GameCanvas.shieldTimer = 0;
        shadowImages = GameCanvas.releaseImages(shadowImages);
        damageNumberImages = GameCanvas.releaseImages(damageNumberImages);
        effectImages = GameCanvas.releaseImages(effectImages);
        levelUpImages = GameCanvas.releaseImages(levelUpImages);
        deadEffectImages = GameCanvas.releaseImages(deadEffectImages);
        resultPanel = null;
        heroTemplate = null;
        hero = null;
        boss = null;
        mobs = null;
    }

    /**
     * Stores the next scene state in tickCount and sets active, after which getState returns 3
     * without updating; this file passes 3 for doors and travel, 10 for the world map and 5 as a
     * tutorial fallback.
     */
    public void setState(int state) {
        active = true;
        tickCount = state;
        // ScriptScene stored the hero's spot before the garden (8) or nurture (9).
        if (state == 8 || state == 9) {
            returnDay = game.currentMapId;
        }
    }

    public int getState() {
        if (active) {
            return 3;
        }
        // A pop-up result of 3 is handled even after the pop-up has closed; popUpDone may call
        // setState, so active is checked again afterwards.
        if (game.popUpOpen || game.popUpResult == 3) {
            if (game.popUpResult == 3) {
                popUpDone();
            }
            return active ? 3 : 2;
        }
        // Any open panel, pay panel, sub-scene or story scheme freezes the hero, the mobs and the
        // camera.
        if (panelOpen || game.payPanelOpen || game.subSceneActive || game.storyScheme.active) {
            return 2;
        }
        if (townMode) {
            updateTown();
        } else {
            updateField();
        }
        return active ? 3 : 2;
    }

    // Results of the pop-ups this scene opens; any other pop-up just closes
    public void popUpDone() {
        // The id, choice and selection are read before closePopUp and before any follow-up
        // showPopUp in the cases below.
        int id = game.popUpId;
        int choice = game.popUpState;
        int amount = game.popUp.selection;
        game.closePopUp();
        InventoryPanel panel = game.inventory;
        switch (id) {
            // Revive from the death menu: choice 0 spends one item 202, revives the hero and hands
            // control back to the scene.
            case 36:
                if (choice == 0) {
                    game.removeItem(202, 1);
                    resultPanel.revive();
                    panelOpen = false;
                    resultPanel = null;
                }
                break;
            case 5000:
                if (amount > 0) {
                    int item = game.selectedItemId();
                    // For example, 3 units at a price of 50 cost 150; short gold shows pop-up 15,
                    // and a full bag shows 18 when the item needs a new slot because it is gear or
                    // a stack id not yet held.
                    int cost = amount * panel.prices[item];
                    if (GameCanvas.gold < cost) {
                        game.showPopUp(15);
                    } else if (game.usedSlots == game.slotLimit && (item < 100 || game.getItemCount(item) == 0)) {
                        game.showPopUp(18);
                    } else {
                        GameCanvas.gold -= cost;
                        // Gear is added with count 0; stackables are added with the bought amount.
                        game.addItem(item, item < 100 ? 0 : amount);
                    }
                }
                break;
            case 6000:
                if (amount > 0) {
                    // Each unit sells for half its price, rounded down, so 2 units priced 75 give
                    // 74 coins; coins are added before consumeItem removes the selected item.
                    game.addCoins(amount * (panel.prices[game.selectedItemId()] / 2));
                    game.consumeItem(amount);
                }
                break;
            case 3000:
                if (amount > 0) {
                    int item = game.selectedItemId();
                    // Gear keeps its prefix, held in the count column.
                    int count = item < 100 ? game.selectedItemCount() : amount;
                    if (!bankHasRoom(item, count)) {
                        game.showPopUp(15);
                        break;
                    }
                    panel.addItem(item, count);
                    game.consumeItem(amount);
                    // Resetting itemCount to slotLimit after each deposit or withdrawal keeps the
                    // panel's cell count at the bag size.
                    panel.itemCount = game.slotLimit;
                    game.saveBank(false);
                }
                break;
            case 4000:
                if (amount > 0) {
                    int item = game.bankSlots[panel.listCursor].itemId;
                    // Same full-bag rule as buying: gear or an unheld stack needs a free slot.
                    if (game.usedSlots == game.slotLimit && (item < 100 || game.getItemCount(item) == 0)) {
                        game.showPopUp(18);
                        break;
                    }
                    // Stacks are capped at 99, so holding 95 and withdrawing 5 shows pop-up 15.
                    if (item >= 100 && game.getItemCount(item) + amount > 99) {
                        game.showPopUp(15);
                        break;
                    }
                    game.addItem(item, item < 100 ? game.bankSlots[panel.listCursor].count : amount);
                    // Gear occupies a single bank entry, so it is removed once; stacks are removed
                    // once per unit.
                    for (int i = item < 100 ? 1 : amount; i > 0; i--) {
                        panel.removeSelected();
                    }
                    panel.itemCount = game.slotLimit;
                    game.saveBank(false);
                }
                break;
            case 7000:
                // The service and gateState are cleared whatever the choice, so declining or
                // failing also closes travel.
                service = 0;
                game.gateState = 0;
                if (choice == 0) {
                    // The fee was set by openService as 100 times the zone number plus one.
                    if (GameCanvas.gold < game.popUpParam) {
                        game.showPopUp(15);
                        break;
                    }
                    GameCanvas.gold -= game.popUpParam;
                    int map = travelTarget();
                    WorldMap.currentMap = WorldMap.cursorMap = map;
                    WorldMap.mapZone = game.getAreaIndex(map);
                    game.loadTownIndex();
                    game.nextMapId = map;
                    setState(3);
                }
                break;
        }
    }

    /** Same rule as InventoryPanel.addItem: the first empty slot or, for stacks, the first same id. */
    public boolean bankHasRoom(int item, int count) {
        // Slots are scanned in order and the first empty slot or first same-id stack decides: a
        // bank whose slot 0 holds id 120 at 90 refuses a deposit of 10, since 100 > 99, even if an
        // empty slot follows.
        for (int y = 0; y < game.bankCount; y++) {
            if (game.bankSlots[y].itemId == -1) {
                return true;
            }
            if (item >= 100 && game.bankSlots[y].itemId == item) {
                return game.bankSlots[y].count + count <= 99;
            }
        }
        return false;
    }

    /** The other town of the zone: 401 and 403 in zone 0 (home and inner castle lead to 401). */
    public int travelTarget() {
        if (game.currentMapId >= 404) {
            // Towns from 404 up pair even with odd: 404 with 405 and 407 with 406.
            return game.currentMapId % 2 == 0 ? game.currentMapId + 1 : game.currentMapId - 1;
        }
        return game.currentMapId == 401 ? 403 : 401;
    }

    public void updateTown() {
        // ScriptScene leaves gateState 1 (shop), 2 (bank) or 4 (travel) when its NPC closes.
        if (service == 0 && game.gateState != 0) {
            openService(game.gateState);
        }
        // While a shop, bank or travel prompt is open, the hero does not move.
        if (service != 0) {
            return;
        }
        updateHero();
        GameCanvas.syncStageStats();
        moveCamera();
    }

    public void openService(int kind) {
        service = kind;
        if (kind == 4) {
            game.sceneTitle = GameCanvas.readLinesResource("mapName")[travelTarget() - 50];
            game.popUpParam = 100 * (WorldMap.mapZone + 1);
            game.showPopUp(7000);
            return;
        }
        if (kind == 2) {
            game.loadBank();
        }
        bankSide = false;
        game.inventory = new InventoryPanel(game);
        game.inventory.reset();
        // Mode 16 is the bank; otherwise script 23 opens list 0 and other scripts list 1.
        game.inventory.setMode(kind == 2 ? 16 : game.scriptId == 23 ? 0 : 1);
    }

    /**
     * The bank is saved whenever the bank service closes, whichever key closed it.
     */
    public void closeService() {
        if (service == 2) {
            game.saveBank(false);
        }
        game.inventory = null;
        service = 0;
        game.gateState = 0;
    }

    // Shop: -6 steps through lists 0, 1, 2 and sell (3). Bank: -6 switches bag and bank.
    public void serviceKey(int key) {
        InventoryPanel panel = game.inventory;
        if (panel == null) {
            return;
        }
        // The back key closes an open item detail first and closes the whole service only on a
        // second press.
        if (key == -7) {
            if (panel.detailOpen) {
                panel.closeDetail();
            } else {
                closeService();
            }
            return;
        }
        // While the detail is open, every other key is ignored.
        if (panel.detailOpen) {
            return;
        }
        switch (key) {
            case -6:
                if (service == 2) {
                    bankSide = !bankSide;
                    panel.fromBank = bankSide;
                    if (bankSide) {
                        panel.refreshListSelected();
                    } else {
                        panel.refreshSelected();
                    }
                } else {
                    // Cycles 0, 1, 2, 3 and back to 0.
                    int next = (panel.mode + 1) % 4;
                    panel.reset();
                    panel.setMode(next);
                }
                return;
            case -5:
            case Canvas.KEY_NUM5:
                if (bankSide) {
                    if (panel.listCursor < panel.listCount) {
                        game.showPopUp(4000);
                    }
                } else if (panel.cursor < panel.itemCount && game.selectedItemId() > -1) {
                    // List 2 opens the pay configuration instead of a pop-up, and equipped items
                    // cannot be sold or deposited (pop-up 32).
                    if (panel.mode == 2) {
                        game.loadPayConfig();
                    } else if ((panel.mode == 3 || panel.mode == 16) && game.slots[panel.cursor].equipped) {
                        game.showPopUp(32);
                    } else {
                        // Mode 3 sells (6000), mode 16 deposits (3000), and the other lists buy
                        // (5000).
                        game.showPopUp(panel.mode == 3 ? 6000 : panel.mode == 16 ? 3000 : 5000);
                    }
                }
                return;
            case Canvas.KEY_POUND:
                // The detail needs an item under the cursor; bag cells of the bank view can be empty.
                if (!bankSide && (panel.cursor >= panel.itemCount || game.selectedItemId() < 0)) {
                    return;
                }
                break;
        }
        // Keys not handled above, and the pound key once it passes its check, move the cursor of
        // the list in use.
        if (bankSide) {
            panel.handleListKey(key);
        } else {
            panel.handleKey(key);
        }
    }

    public void onKey(int key) {
        // Priority runs death menu, then pay panel, then service, then hero, so each layer
        // swallows keys meant for the ones below.
        if (panelOpen) {
            resultPanel.handleKey(key);
            return;
        }
        if (game.payPanelOpen) {
            return;
        }
        if (service != 0) {
            serviceKey(key);
            return;
        }
        if (!hero.visible || !game.isBannerDone()) {
            return;
        }
        // Cleared on every hero key; updateHero stops a walk or run once it is set again.
        game.keyReleasedFlag = false;
        int pose;
        // Poses 0 to 3 index GameCanvas.directions for left, right, up and down.
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4:
                pose = 0;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                pose = 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                pose = 2;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                pose = 3;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (townMode) {
                    act();
                } else {
                    attack();
                }
                return;
            case -6:
                game.openOverlay();
                return;
            case Canvas.KEY_NUM0:
                // Jump; mob attacks miss while it lasts.
                if (!townMode && hero.state < 3) {
                    hero.setState(3);
                    hero.jumpTimer = 0;
                    jumped = true;
                }
                return;
            case Canvas.KEY_NUM1:
                castSkill(0);
                return;
            case Canvas.KEY_NUM3:
                castSkill(1);
                return;
            case Canvas.KEY_NUM7:
                castSkill(2);
                return;
            case Canvas.KEY_NUM9:
                castSkill(3);
                return;
            default:
                return;
        }
        // Movement keys do nothing while the hero jumps, attacks, is hurt or is dead.
        if (hero.state > 2) {
            return;
        }
        // Only left and right change facing, so moving up or down keeps the current facing.
        if (pose <= 1) {
            hero.facing = pose;
        }
        hero.pose = pose;
        // A second press of the same direction within 6 frames runs.
        if (pose == lastDir && hero.ticks - lastDirTick < 6) {
            hero.setState(2);
            ran = true;
        } else {
            hero.setState(1);
            walked = true;
        }
        lastDir = pose;
        lastDirTick = hero.ticks;
    }

    // OK in town: the exit, a door, or the NPC of the spot the hero stands in
    public void act() {
        // The first row that contains the hero and is not walkable is acted on; right and bottom
        // edges are exclusive.
        for (int r = 0; r + 4 < checkRows.length; r += 5) {
            int action = checkRows[r + 4];
            if (action == 0 || hero.posX < checkRows[r] || hero.posX >= checkRows[r] + checkRows[r + 2]
                    || hero.posY < checkRows[r + 1] || hero.posY >= checkRows[r + 1] + checkRows[r + 3]) {
                continue;
            }
            hero.setState(0);
            if (action == -1) {
                game.nextMapId = 0;
                setState(10);
                game.checkEventMap();
            } else if (action >= 399) {
                // doorFrom lets initTown in the next town place the hero beside the door whose
                // action is this map's id.
                doorFrom = game.currentMapId;
                game.nextMapId = action;
                setState(3);
            } else {
                game.scriptId = action;
                game.subScene = new ScriptScene(game);
            }
            return;
        }
    }

    public boolean canStand(int x, int y) {
        if (!townMode) {
            // The field band is inclusive: x from 20 to levelLength - 20 and y from 150 to 250.
            return x >= 20 && x <= levelLength - 20 && y >= 150 && y <= 250;
        }
        // In town a spot is standable only inside a walkable rectangle; a row 100, 180, 200, 40, 0
        // covers x 100 to 299 and y 180 to 219.
        for (int r = 0; r + 4 < checkRows.length; r += 5) {
            if (checkRows[r + 4] == 0 && x >= checkRows[r] && x < checkRows[r] + checkRows[r + 2]
                    && y >= checkRows[r + 1] && y < checkRows[r + 1] + checkRows[r + 3]) {
                return true;
            }
        }
        return false;
    }

    public void moveCamera() {
        // With levelLength 1600, screenWidth 240 and centerX 120, a hero at 1550 gives 1430, which
        // is clamped to 1360, so he is drawn at screen x 190; the 0 clamp comes last and wins on a
        // level narrower than the screen.
        int camera = hero.posX - centerX;
        if (camera > levelLength - screenWidth) {
            camera = levelLength - screenWidth;
        }
        if (camera < 0) {
            camera = 0;
        }
        PlayerState.cameraX = camera;
        hero.screenX = hero.posX - camera;
    }

    /** Advances the actor one frame in its state's block; true when the block wraps. */
    public boolean animate(PlayerState actor) {
        // Frames for facing f occupy n * f up to n * (f + 1) - 1; with n = 4 and facing 1, frame 7
        // moves to 8, wraps back to 4 and returns true, and a change of facing or state also snaps
        // the frame into the new block.
        actor.ticks++;
        int n = actor.world.frameCounts[actor.state];
        actor.frame++;
        if (actor.frame >= n * (actor.facing + 1) || actor.frame < n * actor.facing) {
            actor.frame = n * actor.facing;
            return true;
        }
        return false;
    }

    public void updateHero() {
        boolean wrapped = animate(hero);
        switch (hero.state) {
            case 1:
            case 2:
                // Walk or run by directions[pose]; the haste skill (7) doubles the step.
                int fast = hero.world.drawMode == 7 && GameCanvas.party[0].statusTurns > 0 ? 2 : 1;
                // The step is the pose's direction times targetX or targetY, doubled under haste;
                // a move whose destination cannot be stood on is dropped whole, so the hero does
                // not slide along edges.
                int x = hero.posX + GameCanvas.directions[hero.pose][0] * hero.targetX * fast;
                int y = hero.posY + GameCanvas.directions[hero.pose][1] * hero.targetY * fast;
                if (canStand(x, y)) {
                    hero.posX = x;
                    hero.posY = y;
                }
                // The walk advances one step even on the frame the key is released.
                if (game.keyReleasedFlag) {
                    hero.setState(0);
                }
                break;
            case 3:
                if (++hero.jumpTimer >= jumpArc.length) {
                    hero.reset();
                }
                break;
            case 5:
                // One hit per cycle; a queued press (dashTimer, at most 2) continues the combo.
                if (wrapped) {
                    strike();
                    // climbState counts hits dealt and dashTimer the queued presses, so with
                    // dashTimer at 2 the hero strikes on three wraps before reset.
                    if (hero.climbState < hero.dashTimer) {
                        hero.climbState++;
                    } else {
                        hero.reset();
                    }
                }
                break;
            // A hurt hero recovers after one full animation cycle.
            case 6:
                if (wrapped) {
                    hero.reset();
                }
                break;
        }
    }

    public void attack() {
        // Presses during an attack queue at most two more hits; from a jump, hurt or death they
        // are ignored.
        if (hero.state == 5) {
            if (hero.dashTimer < 2) {
                hero.dashTimer++;
            }
        } else if (hero.state < 3) {
            hero.setState(5);
            hero.climbState = 0;
        }
    }

    // Hits every living mob up to 50 px in front of the hero
    public void strike() {
        // The attack buff adds currentSkillPower to each blow while statusTurns lasts.
        int bonus = GameCanvas.party[0].statusTurns > 0 ? game.currentSkillPower() : 0;
        for (int i = 0; i < mobs.length; i++) {
            PlayerState mob = mobs[i];
            if (mob == null || mob.state == 7) {
                continue;
            }
            // Multiplying by facing * 2 - 1 makes dx positive in front of the hero: facing left at
            // x 300, a mob at 260 gives 40 and is hit, and the reach includes 10 px behind him.
            int dx = (mob.posX - hero.posX) * (hero.facing * 2 - 1);
            if (dx >= -10 && dx <= 50 && Math.abs(mob.posY - hero.posY) <= 16) {
                hurtMob(mob, hero.world.attack + bonus, 0);
            }
        }
    }

    /**
     * Keys 1/3/7/9 cast the skill in quick slot 0-3 for skillRate MP. 0-2 (attack) and 7 (haste)
     * set statusTurns, 13 (shield) sets shieldTimer, 3 heals, the rest hurt the mobs in reach.
     */
    public void castSkill(int slot) {
        // Set before the checks, so the tutorial counts any skill key even if no skill fires.
        skillTried = true;
        int type = game.quickSlots[slot];
        if (townMode || type < 0 || hero.state > 2 || game.skillLevels[type] < 1) {
            return;
        }
        int level = game.skillLevels[type];
        int cost = game.skillRate(type, level);
        if (hero.mana < cost) {
            return;
        }
        // Mana is spent before the effect; effectTimer 4 with bounceCount 8 makes drawEffect show
        // frames 8 to 11 on the hero.
        hero.addMana(-cost);
        hero.effectTimer = 4;
        hero.bounceCount = 8;
        if (type <= 2 || type == 7) {
            // drawMode keeps the buff type, which updateHero reads to detect haste (7).
            hero.world.drawMode = type;
            GameCanvas.party[0].statusTurns = game.currentSkillDuration();
        } else if (type == 13) {
            GameCanvas.shieldTimer = game.skillDuration(13, level);
        } else if (type == 3) {
            hero.addHealth(game.skillPower(3, level));
        } else {
            // 4-6 reach 160 px in front, 8-11 100 px around, 12 the whole screen.
            int reach = type < 8 ? 160 : type < 12 ? 100 : screenWidth;
            for (int i = 0; i < mobs.length; i++) {
                PlayerState mob = mobs[i];
                if (mob == null || mob.state == 7) {
                    continue;
                }
                int dx = (mob.posX - hero.posX) * (hero.facing * 2 - 1);
                // Types below 8 hit only ahead of the hero (dx >= 0); from 8 up they hit both
                // sides, and every hit needs a vertical gap of 40 or less and shows effect frames
                // 4 to 7.
                if ((type > 7 || dx >= 0) && Math.abs(dx) <= reach && Math.abs(mob.posY - hero.posY) <= 40) {
                    hurtMob(mob, game.skillPower(type, level), 4);
                }
            }
        }
    }

    public void hurtMob(PlayerState mob, int power, int effect) {
        // Damage never falls below 1, so power 30 against defence 45 still deals 1.
        int damage = power - mob.world.defense;
        if (damage < 1) {
            damage = 1;
        }
        mob.hitFor(damage);
        addNumber(mob, damage);
        mob.effectTimer = 4;
        mob.bounceCount = effect;
        // The hurt state replaces a mob's attack state, so an attack it had started does not land.
        if (mob.health > 0) {
            mob.setState(6);
        } else {
            killMob(mob);
        }
    }

    public void killMob(PlayerState mob) {
        // Rewards are given before the tutorial check, so tutorial kills still grant experience
        // and coins; the dying mob fades until updateField clears its slot.
        mob.setState(7);
        mob.deathTimer = 0;
        kills++;
        hero.addExperience(mob.world.experience);
        game.addCoins(mob.world.gold);
        game.storyScheme.countKill(mob.world.typeId);
        if (mob == boss) {
            game.bossDefeated = true;
            GameCanvas.sound.stop();
            // Starts the count that makes updateField call clearStage about 20 ticks later.
            clearTimer = 1;
        }
        if (tutorial) {
            return;
        }
        // The quest item while the story wants it, else the stage's drop rules (or nothing).
        int item;
        if (game.storyScheme.rollEncounter()) {
            // The quest item is at index 11 when questStage is -1, otherwise at 11 + 2 *
            // questStage, so stage 2 reads index 15.
            item = game.storyScheme.eventConditions[game.storyScheme.questStage == -1 ? 11 : 11 + game.storyScheme.questStage * 2];
        } else {
            item = game.rollSellItem();
        }
        // A result of -1 means no drop; if the bag cannot take the item, the pickup banner shows
        // for 10 ticks.
        if (item > -1) {
            hero.pickupId = item;
            hero.pickupAmount = 1;
            if (!game.tryAddItem()) {
                GameCanvas.pickupBannerTicks = 10;
            }
        }
    }

    public void hitHero(PlayerState mob) {
        int damage = mob.world.attack - hero.world.defense;
        if (GameCanvas.shieldTimer > 0) {
            // The shield cuts damage by skillPower(13) percent: 40 raw damage with power 25
            // becomes 30, and the result is still at least 1.
            damage -= damage * game.skillPower(13, game.skillLevels[13]) / 100;
        }
        if (damage < 1) {
            damage = 1;
        }
        hero.hitFor(damage);
        addNumber(hero, damage);
        // The blink this starts also stops mob hits landing until updateField returns blinkCounter
        // to 0.
        game.startHitBlink();
        if (hero.health > 0) {
            hero.setState(6);
        } else {
            // Once hidden, the hero ignores keys and mobs stop chasing, and updateField runs the
            // death branch.
            hero.visible = false;
            hero.setState(7);
        }
    }

    public void addNumber(PlayerState actor, int value) {
        // Each actor has three number slots: [0] the value, [2] the base y 50 px above the feet,
        // and [3] an age where 0 means free; a fourth number while all are busy is not shown.
        for (int s = 0; s < 3; s++) {
            if (actor.damageNumbers[s][3] == 0) {
                actor.damageNumbers[s][0] = value;
                actor.damageNumbers[s][2] = actor.posY - 50;
                actor.damageNumbers[s][3] = 1;
                return;
            }
        }
    }

    // Mobs in sight chase the hero in the 8 directions, attack in reach and land the hit when
    // their attack cycle ends; tutorial mobs stand still
    public void updateMob(PlayerState mob) {
        // The reload counts down every frame, including during the hurt and attack states.
        if (mob.reloadTimer > 0) {
            mob.reloadTimer--;
        }
        boolean wrapped = animate(mob);
        if (mob.state == 6) {
            if (wrapped) {
                mob.setState(0);
            }
            return;
        }
        if (tutorial) {
            return;
        }
        int dx = hero.posX - mob.posX;
        int dy = hero.posY - mob.posY;
        // Reach is half the sum of the two first-frame widths, so widths 40 and 30 give 35 px,
        // with a vertical gap of at most 12.
        boolean inReach = Math.abs(dx) <= (mob.world.images[0].getWidth() + heroTemplate.images[0].getWidth()) / 2
                && Math.abs(dy) <= 12;
        if (mob.state == 5) {
            if (wrapped) {
                // The hit is checked only when the attack cycle ends and misses if the hero has
                // moved away, is jumping or is blinking; a 12-frame reload follows whether it hit
                // or not.
                if (inReach && hero.visible && hero.state != 3 && game.blinkCounter == 0) {
                    hitHero(mob);
                }
                mob.setState(0);
                mob.reloadTimer = 12;
            }
            return;
        }
        if (!hero.visible) {
            return;
        }
        mob.facing = dx < 0 ? 0 : 1;
        if (inReach) {
            if (mob.reloadTimer == 0) {
                mob.setState(5);
            } else if (mob.state != 0) {
                mob.setState(0);
            }
        } else if (Math.abs(dx) < 200) {
            if (mob.state != 4) {
                mob.setState(4);
            }
            // Dead zones of 4 px horizontally and 2 px vertically keep the chase from jittering;
            // the pose becomes the direction entry equal to the signs, or keeps its old value if
            // no entry matches.
            int sx = dx > 4 ? 1 : dx < -4 ? -1 : 0;
            int sy = dy > 2 ? 1 : dy < -2 ? -1 : 0;
            for (int p = 0; p < GameCanvas.directions.length; p++) {
                if (GameCanvas.directions[p][0] == sx && GameCanvas.directions[p][1] == sy) {
                    mob.pose = p;
                }
            }
            // Chasing mobs move without the canStand bounds.
            mob.posX += GameCanvas.directions[mob.pose][0] * mob.targetX;
            mob.posY += GameCanvas.directions[mob.pose][1] * mob.targetY;
        } else if (mob.state != 0) {
            mob.setState(0);
        }
    }

    public void updateField() {
        // The tutorial order matters: end check, then dialog, then step check, and only after
        // these the normal frame.
        if (tutorial && !game.tutorialMode) {
            finishTutorial();
            return;
        }
        if (tutorial && !game.tutorialPaused) {
            // The dialog is up: only a running combo plays on; at step 11 it holds the clock.
            if (hero.state == 5) {
                updateHero();
            } else if (game.tutorialStep == 11) {
                game.tutorialKeyDelay = 0;
            }
            return;
        }
        // Once the current step's action is done, the dialog is shown again with a one-tick key
        // delay.
        if (tutorial && tutorialStepDone()) {
            game.tutorialPaused = false;
            game.tutorialKeyDelay = 1;
            return;
        }
        if (hero.state == 7) {
            // Dead: after 30 ticks the death menu.
            hero.attackTimer++;
            animate(hero);
            if (hero.attackTimer == 2) {
                GameCanvas.sound.play("hero_die", false);
            }
            if (hero.attackTimer > 30) {
                resultPanel = new DeathMenu(game);
                panelOpen = true;
            }
            return;
        }
        // blinkCounter at 0 stays off; once started it counts up and resets at 20.
        if (game.blinkCounter > 0 && ++game.blinkCounter == 20) {
            game.blinkCounter = 0;
        }
        if (GameCanvas.party[0].statusTurns > 0) {
            GameCanvas.party[0].statusTurns--;
        }
        if (GameCanvas.shieldTimer > 0) {
            GameCanvas.shieldTimer--;
        }
        updateHero();
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] == null) {
                continue;
            }
            if (mobs[i].state == 7) {
                // A dead mob stays for nine more ticks, during which drawMob shows death frames 0
                // to 2, and then its slot is freed.
                if (++mobs[i].deathTimer > 8) {
                    mobs[i] = null;
                }
            } else {
                updateMob(mobs[i]);
            }
        }
        GameCanvas.syncStageStats();
        moveCamera();
        // ++clearTimer runs only after a boss kill, so the clear comes 20 ticks later; with no
        // boss the stage clears when the hero reaches levelLength - 40 (1560 in a 1600 px field).
        if (!tutorial && (clearTimer > 0 && ++clearTimer > 20 || boss == null && hero.posX >= levelLength - 40)) {
            clearStage();
        }
    }

    public boolean tutorialStepDone() {
        // Any step not listed returns false, so updateField never ends the pause on its own at
        // those steps.
        switch (game.tutorialStep) {
            case 3:
                return walked;
            case 5:
                return ran;
            case 7:
                return jumped;
            case 9:
                return kills > 0;
            case 11:
                return hero.climbState > 0;
            case 12:
                return skillTried;
            case 14:
                return kills >= 3;
        }
        return false;
    }

    // After the last line: the saved game back, stage 1 marked done, back to the map of pop-up 94
    public void finishTutorial() {
        tutorial = false;
        game.tutorialEnded = false;
        // The current event id is kept across loadAll and put back, so loading the saved game does
        // not roll back the story.
        game.storyScheme.savedChapter = game.storyScheme.eventId;
        game.loadAll();
        game.storyScheme.eventId = game.storyScheme.savedChapter;
        GameCanvas.stage = 1;
        game.tutorialDone[1] = 1;
        game.nextMapId = game.savedMap;
        // Map 0 leads to state 10, a door id of 399 or more to 3, and any other map to 5.
        setState(game.savedMap == 0 ? 10 : game.savedMap >= 399 ? 3 : 5);
    }

    // End reached, or the boss beaten: the world map, through the story or the autosave
    public void clearStage() {
        game.prevStage = GameCanvas.stage;
        // The world map's cursor becomes its current map, and the scene then leaves for state 10.
        WorldMap.currentMap = WorldMap.cursorMap;
        game.nextMapId = 0;
        setState(10);
        // A pending story jump finishes its event instead of the event-map check.
        if (game.storyScheme.jumpRequested) {
            game.storyScheme.jumpRequested = false;
            game.storyScheme.finishEvent();
        } else {
            game.checkEventMap();
        }
        GameCanvas.syncStageStats();
    }

    public void render() {
        if (panelOpen) {
            resultPanel.drawMenu();
            return;
        }
        // Dead mobs get no shadow but are still drawn, showing their death effect.
        int camera = PlayerState.cameraX;
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] != null && mobs[i].state != 7) {
                drawShadow(mobs[i]);
            }
        }
        drawShadow(hero);
        // Mobs above the hero, the hero, then the mobs below him.
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] != null && mobs[i].posY <= hero.posY) {
                drawMob(mobs[i], camera);
            }
        }
        drawHero(camera);
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] != null && mobs[i].posY > hero.posY) {
                drawMob(mobs[i], camera);
            }
        }
        // Front scenery goes over the actors but under the damage numbers, the boss bar and the
        // panels.
        if (game.background.backFrontData != null || game.castleMode && game.currentMapId == 401) {
            game.background.drawFrontSprites();
        }
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] != null) {
                drawNumbers(mobs[i], camera, damageNumberImages[1]);
            }
        }
        drawNumbers(hero, camera, damageNumberImages[0]);
        drawLevelUpEffect(camera);
        if (boss != null && boss.state != 7) {
            game.textRenderer.drawText(bossName, screenWidth - 8 - GameCanvas.textWidth(bossName), 18, false);
            graphics.setColor(0xFF0000);
            // The bar fills 100 px at full HP: 450 of 1200 HP draws 37 px, ending at screenWidth -
            // 8.
            graphics.fillRect(screenWidth - 108, 36, 100 * boss.health / boss.world.maxHealth, 3);
        }
        // Travel (service 4) draws nothing here, since it uses a pop-up.
        if (service == 1 || service == 2) {
            game.inventory.drawFrame();
            if (bankSide) {
                game.inventory.drawListGrid();
                game.inventory.drawCursor(game.inventory.listCursor, game.inventory.listPageColumn);
            }
        }
        if (game.payPanelOpen) {
            game.drawPayPanel(graphics);
        }
    }

    public void drawShadow(PlayerState actor) {
        // The actor's offsetX chooses the shadow image, drawn 2 px below the feet at the
        // camera-relative x.
        graphics.drawImage(shadowImages[actor.world.offsetX], actor.posX - PlayerState.cameraX, actor.posY + 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public void drawHero(int camera) {
        // Odd blink ticks skip the hero.
        if (game.blinkCounter % 2 == 1) {
            return;
        }
        int n = heroTemplate.frameCounts[hero.state];
        Image image = heroTemplate.images[heroFrameBase[hero.state] + hero.frame % n + n * hero.facing];
        int y = hero.posY;
        if (hero.state == 3) {
            // The index is held at the last arc entry in case jumpTimer has already run past it.
            y += jumpArc[hero.jumpTimer < jumpArc.length ? hero.jumpTimer : jumpArc.length - 1];
        }
        graphics.drawImage(image, hero.posX - camera, y, Graphics.BOTTOM | Graphics.HCENTER);
        drawEffect(hero, hero.posX - camera, y - image.getHeight() / 2);
    }

    public void drawMob(PlayerState mob, int camera) {
        int x = mob.posX - camera;
        // Mobs more than 60 px off either screen edge are not drawn.
        if (x < -60 || x > screenWidth + 60) {
            return;
        }
        if (mob.state == 7) {
            // The death effect sheet is loaded the first time it is needed and released in
            // onEnter.
            if (deadEffectImages == null) {
                deadEffectImages = GameCanvas.loadImageSheet("effect/effectDeadGround");
            }
            graphics.drawImage(deadEffectImages[mob.deathTimer / 3], x, mob.posY, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        int n = mob.world.frameCounts[mob.state];
        int frame = mob.frame % n + n * mob.facing;
        Image image;
        if (mob.world.typeId > 100) {
            // Boss sheets hold the living frames in their first half.
            image = mob.world.images[frame % (mob.world.images.length / 2)];
        } else {
            // mob/index columns: 0 idle, 1 chase, 2 attack, 3 hurt.
            int column = mob.state == 4 ? 1 : mob.state == 5 ? 2 : mob.state == 6 ? 3 : 0;
            // The levels table has four columns per frame: a chasing mob on frame 3 reads levels[1
            // + 12].
            image = mob.world.images[mob.world.levels[column + 4 * frame]];
        }
        graphics.drawImage(image, x, mob.posY, Graphics.BOTTOM | Graphics.HCENTER);
        drawEffect(mob, x, mob.posY - image.getHeight() / 2);
    }

    /** effectSmash frames 0-3 for a blow, 4-7 for a skill hit, 8-11 on the casting hero. */
    public void drawEffect(PlayerState actor, int x, int y) {
        if (actor.effectTimer > 0) {
            // With effectTimer 4 down to 1, the index moves through bounceCount + 0 to bounceCount
            // + 3; the timer drops on each draw, so the effect lasts four rendered frames.
            graphics.drawImage(effectImages[actor.bounceCount + 4 - actor.effectTimer], x, y, Graphics.VCENTER | Graphics.HCENTER);
            actor.effectTimer--;
        }
    }

    public void drawNumbers(PlayerState actor, int camera, Image digits) {
        for (int s = 0; s < 3; s++) {
            if (actor.damageNumbers[s][3] > 0) {
                // A number rises 3 px per frame from its base and is shown at ages 1 to 6, then
                // its slot is freed; a base of 145 draws at 142 first and 127 last.
                game.drawNumber(actor.posX - camera, actor.damageNumbers[s][2] - actor.damageNumbers[s][3] * 3, actor.damageNumbers[s][0], digits);
                if (++actor.damageNumbers[s][3] > 6) {
                    actor.damageNumbers[s][3] = 0;
                }
            }
        }
    }

    public void drawLevelUpEffect(int camera) {
        if (PlayerState.levelUpTimer > 0) {
            if (levelUpImages == null) {
                levelUpImages = GameCanvas.loadImageSheet("effect/effectLevelUp");
            }
            int x = hero.posX - camera;
            // With t = 9 - levelUpTimer, the first image cycles through frames 0 to 2 and rises 8
            // px a tick, image 3 stays 70 px above the feet, and image 4 rises 2 px a tick.
            graphics.drawImage(levelUpImages[(9 - PlayerState.levelUpTimer) % 3], x, hero.posY - (9 - PlayerState.levelUpTimer) * 8, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(levelUpImages[3], x, hero.posY - 70, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(levelUpImages[4], x, hero.posY - 50 - (9 - PlayerState.levelUpTimer) * 2, Graphics.BOTTOM | Graphics.HCENTER);
            // The sheet is dropped when the timer reaches 0 and loaded again at the next level-up.
            if (--PlayerState.levelUpTimer == 0) {
                levelUpImages = null;
            }
        }
    }
}
