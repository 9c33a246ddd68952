/*
 * Runs the dragon-raising screen: a three-by-two grid of slots holding nothing, an egg or a
 * dragon, each slot's menu, item-driven incubation, hatching and revival, and the training and
 * care minigames. getState advances phase, acts on finished popups and sets busy, pause and
 * canAct; render draws and also steps animation-driven state; onKey routes keys by screenMode,
 * then by act. Slot data is split between the static GameCanvas.dragonStates and the dragons
 * array, party[1] mirrors game.activeDragon through copyToGlobal and copyFromGlobal, and saveAll
 * and loadAll keep one record store per slot.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All per-frame state lives in instance fields because render, getState and onKey are separate
 * entry points that share it. screenMode and partnerStatsChanged are static, so they are shared
 * across instances rather than kept per instance.
 */
public class DragonNurtureScreen extends BaseScreen {

    /**
     * Six records indexed by slot, kept parallel to GameCanvas.dragonStates; slot s sits in column
     * s % 3 and row s / 3 (see slotX and slotY). Hatching, clearing a slot and a failed risky
     * incubation replace the record outright with a new PlayerStats.
     */
    PlayerStats[] dragons;
    /**
     * When true, the next getState call first pulls party[1] into the active slot's record and
     * then clears the flag; nothing in this class sets it.
     */
    static boolean partnerStatsChanged;
    /**
     * getState sets it while a popup is open, while an inventory mode (1, 2, 4 or 5) is up, during
     * incubation and while any hatch effect runs, and clears it on the grid; in mode 3 it keeps
     * the value the menus and popups gave it unless a hatch effect starts.
     */
    boolean busy;
    /**
     * True while a popup is open or a result panel is shown; it freezes phase, cloud drift and the
     * strength game's drop counter.
     */
    boolean pause;
    /**
     * onKey drops every key unless this is true. getState sets it only when no popup is open and
     * keeps it false while incubateTimer or hitPhase is positive, so keys wait for the incubation
     * or stamina-round animation to end.
     */
    boolean canAct;
    int submenuShown;
    /**
     * Index 0–3 of the top action strip in mode 3. Confirming sets act to 1 + actionGroup, so
     * group 0 opens training, 1 feeding, 2 the care menu and 3 the trip menu.
     */
    int actionGroup;
    /**
     * Selected entry of the open submenu: 0–3 among training games (act 5 + actionIndex), 0–1
     * among care games (act 9 + actionIndex) and among trips (popup 43 + actionIndex).
     */
    int actionIndex;
    /**
     * Grid cursor 0–5. Nearly every method indexes dragons and dragonStates with it, so navigation
     * keeps it inside that range.
     */
    int selectedDragon;
    /**
     * Highlighted row of a slot menu: 0–2 in the egg and dragon menus and 0–1 in the dead menu.
     * Every way out of a menu sets it back to 0.
     */
    int subMenuIndex;
    /**
     * Set to 1 by each cursor move; drawDragonSlots raises it by one per frame up to 5, which
     * animates the selected slot's lift.
     */
    int cursorLift;
    /**
     * Set once by finishAction and cleared by endAction. While it is true the minigames draw only
     * the result panel, getState holds pause, and handleMinigameKeys only waits for confirm.
     */
    boolean resultShown;
    /**
     * Stat label written into the result panel; setupAction picks it per training act and
     * endAction clears it.
     */
    String statusTitle;
    /**
     * Experience granted by the last finishAction, shown by drawResultPanel; endAction zeroes it.
     */
    int gainedExp;
    /**
     * Shared by two flows: finishAction sets it to 1 on a perfect training run and passes it as
     * the stat bonus, and finishGame sets it to the change it applies to stats[0] after a care
     * game. endAction zeroes it.
     */
    int pressureDelta;
    /**
     * Four entries; finishAction writes 5 into the first three and adds each to the matching
     * dragonStates stat. onEnter nulls it and endAction reallocates it.
     */
    int[] statChanges;
    /**
     * Index 0–2 into flyImages. render sets it from phase, except in the stamina game, which steps
     * it itself and on key presses.
     */
    int frame;
    /**
     * Finished rounds or objects in the current training game; each game ends when it reaches that
     * game's count, and endAction zeroes it.
     */
    int step;
    /**
     * Successful rounds in the current game; finishAction compares it with step to detect a
     * perfect run and multiplies it by the experience rate.
     */
    int hits;
    /**
     * Pixels per frame of the current strength-game drop before it is caught; each new drop
     * re-rolls it with randomFallSpeed().
     */
    int fallSpeed;
    /**
     * Set by the confirm key so only one food item flies per strength-game drop; the next drop
     * clears it.
     */
    boolean feedRequested;
    /**
     * True once the food met the drop; from then on the drop's height uses 5 px per frame and the
     * catch overlay is drawn on it.
     */
    boolean grabbed;
    /**
     * Frames since the current drop started; dropY is derived from it, so resetting it puts the
     * next drop back at the top.
     */
    int moveCounter;
    /**
     * Frames since the catch; after two of them the drop switches to its caught image.
     */
    int grabFrames;
    /**
     * Set by the throw key and cleared after one drawn frame, so the throw flash shows exactly
     * once; the food is not drawn or tested on that frame.
     */
    boolean flashing;
    final int CLOUD_COUNT = 3;
    int pickupEffect;
    /**
     * Player's lane in the agility game, 0 at the top to 2, 42 px apart; endAction puts it back in
     * the middle lane 1.
     */
    int selectedLane;
    /**
     * Per-lane agility data: laneTimer counts down the spawn delay, laneX is the object's left x
     * (0 means not placed), and laneState is 0 empty, 1 fruit or 2 flying enemy.
     */
    int[] laneTimer;
    int[] laneX;
    int[] laneState;
    /**
     * The stamina bar counts down from this by one per playing frame and reaching 0 loses the
     * round; trainImages[20 + barValue / 20] shows its level, indices 20–24 for values 1–99.
     */
    final int BAR_FULL = 100;
    /**
     * Playing frames of the stamina game; the dragon sinks by moveStep() on every even tick.
     */
    int tick;
    int barValue;
    /**
     * Vertical offset of the dragon in the stamina game, negative being up: a key press moves it
     * by -5 and the idle animation by -2, while moveStep() pushes it down; -80 wins the round and
     * +80 loses it.
     */
    int offsetY;
    /**
     * 0 while a stamina round plays and 1–8 while its result animates, after which it returns to
     * 0. getState blocks keys while it is positive.
     */
    int hitPhase;
    /**
     * Whether the animating stamina round was won; it picks the win or loss animation and is
     * cleared when the animation ends.
     */
    boolean roundWon;
    /**
     * Set by a key press in the stamina game so the next frame skips the idle wing animation and
     * its drift.
     */
    boolean pressedThisFrame;
    /**
     * Gap in pixels after each digit in the wisdom game, 50–100, so digit i starts at the sum of
     * the gaps before it.
     */
    int[] spacing;
    /**
     * Ticks since the wisdom game started; every digit moves left by scrollFactor() px per tick.
     */
    int scrollTicks;
    /**
     * x of the answer marker in the wisdom game, set to centerX2 − 64 by setupAction.
     */
    int markerX;
    /**
     * Offset right of centerX2 where digit 0 enters the wisdom lane: 96, 98 or 100 depending on
     * scrollFactor().
     */
    int endX;
    int missX;
    /**
     * Index of the next unanswered digit; each answer or miss advances it together with step.
     */
    int digitIndex;
    int inputDigit;
    /**
     * Digits 0–9 to type in the wisdom game; an answered or missed digit becomes -1, which hides
     * it.
     */
    int[] digitValues;
    int targetX;
    int digitEffect;
    int frameCount;
    final int ROUND_COUNT = 5;
    /**
     * Frame counter for the care games' round timeline; runHandGame and runQuizDialog branch on
     * it, and an answer key jumps it to 66.
     */
    int phaseTimer;
    /**
     * Round 0–4 and score for the hand game and for the quiz; leaveCareGame zeroes all four.
     */
    int gameRound;
    int gameScore;
    int quizRound;
    int quizScore;
    /**
     * False while a care round is asked and answered and true while its result is shown;
     * phaseTimer restarts at each switch.
     */
    boolean waiting;
    /**
     * Whether the current care round has an answer; the hand game fills in a random hand at
     * phaseTimer 66 when it has none.
     */
    boolean answered;
    /**
     * Hand indices 0–2 in the hand game; the dragon's hand is drawn with careImages[1 + hand] and
     * the hero's with careImages[4 + hand].
     */
    int dragonHand;
    int playerHand;
    /**
     * Highlighted quiz row 0–2; choices[selectedOption] is the option number shown on that row.
     */
    int selectedOption;
    /**
     * Question index used in each quiz round, so pickQuestion can avoid repeating the previous
     * round's question.
     */
    int[] questionOrder;
    /**
     * Display order of the quiz options, a permutation of 1–3 that indexes quizOptions.
     */
    int[] choices;
    /**
     * Five lines of the current question: the text, three answers and the correct answer number.
     */
    String[] quizOptions;
    /**
     * All lines of the strQuiz resource, five per question.
     */
    String[] quizBank;
    int menuHeight;
    int skyShown;
    int submenuOffset;
    /**
     * Egg items are ITEM_EGG_BASE + breed for breeds 0–3; the id both creates an egg (popup 37)
     * and, on hatching, supplies base stats through ItemInfo.
     */
    final int ITEM_EGG_BASE = 195;
    /**
     * Incubation items: a failed roll with the risky item clears the slot, while with the safe
     * item it only shows popup 64.
     */
    final int ITEM_RISKY_BOOST = 199;
    final int ITEM_SAFE_BOOST = 200;
    final int BOOST_LIMIT = 9;
    int incubateTimer;
    final int HATCH_DAYS = 3;
    /**
     * Per-slot hatch or revival effect counter, 0 when idle; popups 34 and 36 and due eggs in
     * getState set it to 1.
     */
    int[] hatchEffect;
    /**
     * Tells the hatch effect whether it revives a dead dragon or hatches an egg, and picks its
     * closing popup.
     */
    boolean reviving;
    final int QUIZ_CHOICES = 3;
    /**
     * Per-cloud height offset, speed and age in frames; drawClouds sorts the three arrays
     * together.
     */
    int[] cloudY;
    int[] cloudSpeed;
    int[] cloudTimer;
    /**
     * Per-slot animation counter shared by egg and dragon drawing; each drawing branch wraps it to
     * its own cycle (10 for eggs, 4 or 10 for dragons).
     */
    int[] slotAnimFrame;
    /**
     * Per-slot random pose, re-rolled by the drawing code.
     */
    int[] slotPose;
    Image effectImage;
    Image[] buttonImages;
    Image[] numberImages;
    Image[] stageImages;
    Image[] windowImages;
    Image[] skyImages;
    Image[] selectImages;
    Image[] trainImages;
    Image[] careImages;
    Image[] effectImages;
    Image[] flyImages;
    Image[] obstacleImages;
    Image[] heroImages;
    Image[] deadAirImages;
    Image[] keyInfoImages;
    /**
     * Egg sheets per breed (four) and standing-dragon sheets per stage (three), loaded on demand
     * by loadDragonImages and released only by onEnter.
     */
    Image[][] dragonBodyImages;
    Image[][] dragonPartImages;
    /**
     * Origin of the mode-3 play area, 102 px above the screen centre; nearly all minigame
     * positions are offsets from it.
     */
    int centerX2;
    int centerY2;
    int textY;
    final int ROW_SPACING = 18;
    final int PANEL_GROW = 40;
    final int GRID_COLUMNS = 3;
    final int PALETTE_SIZE = 8;
    final int QUIZ_TIMEOUT = 10;
    final int BADGE_SECONDS = 5;
    final int DIGIT_MAX = 10;
    /**
     * Which view has input: 0 grid, 1 egg-placing inventory, 2 incubation inventory, 3 action
     * area, 4 hatching inventory, 5 revival inventory, 6–8 the egg, dragon and dead-dragon menus.
     * The code compares it with literals that equal the MODE_ constants.
     */
    static int screenMode;
    final byte MODE_GRID = 0;
    final byte MODE_ADD_EGG = 1;
    final byte MODE_INCUBATE = 2;
    final byte MODE_TRAINING = 3;
    final byte MODE_HATCH = 4;
    final byte MODE_REVIVE = 5;
    final byte MODE_EGG_MENU = 6;
    final byte MODE_DRAGON_MENU = 7;
    final byte MODE_DEAD_MENU = 8;
    /**
     * Current action in mode 3, in the ACT_ numbering: 0 top strip, 1–4 the submenus and feeding,
     * 5–8 training games, 9 hand game, 10 quiz. doneToday[act − 5] marks acts 5–10 as done for the
     * day.
     */
    int act;
    final byte ACT_MENU = 0;
    final byte ACT_TRAIN_MENU = 1;
    final byte ACT_FEED = 2;
    final byte ACT_CARE_MENU = 3;
    final byte ACT_TRIP_MENU = 4;
    final byte ACT_STRENGTH = 5;
    final byte ACT_AGILITY = 6;
    final byte ACT_WISDOM = 7;
    final byte ACT_STAMINA = 8;
    final byte ACT_HAND_GAME = 9;
    final byte ACT_QUIZ = 10;
    final byte ACT_RESERVED = 11;
    final byte ACT_MAX = 12;
    final int[] incubateChances = {100, 95, 90, 85, 80, 75, 70, 65, 60, 55};
    /**
     * Eight band colours per sky, drawn as nested full-width rectangles in drawSkyAndGround; the
     * zone picks the palette the same way loadBackground picks the sky sheet.
     */
    final int[] dayPalette = {5749503, 5747455, 5745407, 4107007, 4104703, 2529791, 2527743, 5751551};
    final int[] sunsetPalette = {14845242, 14844218, 14843194, 14449978, 14448954, 14055226, 14054202, 14846266};
    final int[] duskPalette = {8611417, 8610393, 8609625, 7364441, 7362905, 6379353, 6378329, 8612441};

    /**
     * Needs party[1] to already hold the active dragon, because loadAll ends by copying party[1]
     * into that slot. A fresh InventoryPanel replaces game.inventory.
     */
    public DragonNurtureScreen(GameCanvas canvas) {
        System.out.println("=======================G_Nurture===========================");
        game = canvas;
        game.inventory = new InventoryPanel(game);
        loadImages();
        statChanges = new int[4];
        cloudY = new int[3];
        cloudSpeed = new int[3];
        cloudTimer = new int[3];
        slotAnimFrame = new int[6];
        slotPose = new int[6];
        centerX2 = centerX;
        centerY2 = centerY - 102;
        hatchEffect = new int[6];
        dragons = new PlayerStats[6];

        for (int i = 0; i < 6; i++) {
            dragons[i] = new PlayerStats();
        }

        // With autosave off, the temporary save stores are read first.
        loadAll(!game.autoSaveEnabled);
        // On the first visit, if slot 0 holds a grown dragon, the active dragon is refilled to
        // full HP and pushed to party[1] before popup 62.
        if (game.firstRun && GameCanvas.dragonStates[0].kind >= 2) {
            dragons[game.activeDragon].hp = dragons[game.activeDragon].getMaxHp();
            copyToGlobal();
            game.showPopUp(62);
        }

        game.firstRun = false;
    }

    /**
     * Loads each sheet the grid needs and does not have yet: a stage sheet for every stage (kind −
     * 2) present among the slots, and an egg sheet for every breed held by a kind 1 slot. render
     * calls it first, so a newly hatched dragon or placed egg has its sheet before it is drawn;
     * loaded sheets stay until onEnter.
     */
    public void loadDragonImages() {

        if (GameCanvas.verifyTimerA()) {
            return;
        }

        for (int stage = 0; stage < 3; stage++) {
            if (dragonPartImages[stage] == null) {
                for (int slot = 0; slot < 6; slot++) {
                    if (GameCanvas.dragonStates[slot].kind == stage + 2) {
                        dragonPartImages[stage] = GameCanvas.loadImageSheet("dragonStanding" + stage);
                    }
                }
            }
        }

        for (int type = 0; type < 4; type++) {
            if (dragonBodyImages[type] == null) {
                for (int slot = 0; slot < 6; slot++) {
                    if (GameCanvas.dragonStates[slot].kind == 1 && GameCanvas.dragonStates[slot].breed == type) {
                        dragonBodyImages[type] = GameCanvas.loadImageSheet("dragonEgg" + type);
                    }
                }
            }
        }

    }

    /**
     * Draws one frame in a fixed order, slots, status panel and slot menu, then the mode's content
     * on top. Drawing also advances state: hatch effects, incubation and every minigame's counters
     * move only when this runs.
     */
    public void render() {
        loadDragonImages();
        drawDragonSlots();
        drawStatusPanel();
        drawSlotMenu();
        // Inventory modes draw the inventory frame over the grid, mode 3 draws the action area,
        // and the grid and menu modes need nothing more.
        if (screenMode != 1 && screenMode != 2 && screenMode != 4 && screenMode != 5) {
            if (screenMode == 3) {
                drawSkyAndGround();
                if (act != 8) {
                    // act 8 drives frame itself in runStaminaMinigame.
                    frame = phase % 3;
                }

                if (act == 1) {
                    graphics.drawImage(flyImages[frame], centerX2, centerY2 + 138, Graphics.VCENTER | Graphics.HCENTER);
                } else if (act >= 5 && act <= 8) {
                    // Training games draw inside the play area's inner rectangle; the clip is
                    // reset to the full screen afterwards so later drawing is not cut off.
                    graphics.setClip(centerX2 - 96, centerY2 + 36, 192, 174);
                    drawClouds(43, 110);
                    switch (act) {
                        case 5:
                            runStrengthMinigame();
                            break;
                        case 6:
                            runSpeedMinigame();
                            break;
                        case 7:
                            runMathMinigame();
                            break;
                        case 8:
                            runStaminaMinigame();
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else if (act == 2) {
                    // In the feed action the inventory shows until a meal is chosen; once the
                    // dragon has an activity it is drawn instead.
                    if (GameCanvas.dragonStates[selectedDragon].activity == 0) {
                        game.inventory.drawFrame();
                    } else {
                        drawPlayerDragon();
                    }
                } else if (act == 9) {
                    runHandGame();
                } else if (act == 10) {
                    runQuizDialog();
                } else {
                    drawPlayerDragon();
                }
            }
        } else {
            game.inventory.drawFrame();
        }

    }

    /**
     * minY and maxY bound the random height offset of a new cloud, measured from centerY2. Clouds
     * only move while neither pause nor a result panel is up.
     */
    public void drawClouds(int minY, int maxY) {

        for (int i = 0; i < CLOUD_COUNT; i++) {

            if (cloudTimer[i] == 0) {
                cloudY[i] = GameCanvas.randomRange(minY, maxY);
                cloudSpeed[i] = GameCanvas.randomRange(5, 30);
            }

            // A cloud sits at x = screenWidth - cloudTimer * cloudSpeed. Once its right edge passes 0
            // the timer resets, and the next call picks a new height and speed.
            if (screenWidth - cloudTimer[i] * cloudSpeed[i] + skyImages[5].getWidth() < 0) {
                cloudTimer[i] = 0;
            } else if (!pause && !resultShown) {
                cloudTimer[i]++;
            }
        }

        // sort the clouds by height so they are drawn back to front
        for (int k = 0; k < 2; k++) {
            // Three clouds need two selection passes; each swap moves height, timer and speed
            // together so a cloud keeps its own motion.
            int lowest = k;

            for (int j = k + 1; j < 3; j++) {
                if (cloudY[j] <= cloudY[lowest]) {
                    lowest = j;
                }
            }

            int swap = cloudY[lowest];
            cloudY[lowest] = cloudY[k];
            cloudY[k] = swap;
            swap = cloudTimer[lowest];
            cloudTimer[lowest] = cloudTimer[k];
            cloudTimer[k] = swap;
            swap = cloudSpeed[lowest];
            cloudSpeed[lowest] = cloudSpeed[k];
            cloudSpeed[k] = swap;
        }

        for (int i = 0; i < CLOUD_COUNT; i++) {
            graphics.drawImage(skyImages[5], screenWidth - cloudTimer[i] * cloudSpeed[i], centerY2 + cloudY[i], Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws each slot's platform, cursor and occupant and steps the per-slot effects. It also
     * applies a hatch or revival when an effect reaches frame 3 and resolves incubation, so those
     * changes need render to keep running.
     */
    public void drawDragonSlots() {
        if (cursorLift < 5) {
            cursorLift++;
        }

        for (int slot = 0; slot < 6; slot++) {
            graphics.drawImage(selectImages[21], slotX(slot), slotY(slot) + 10, Graphics.BOTTOM | Graphics.HCENTER);
            int lift;
            if (selectedDragon == slot) {
                // phase % 10 / 7 is 0 for 0–6 and 1 for 7–9, giving a one-pixel bob.
                // cursorLift climbs from 1 to 5 after each move, so the selected slot rises 4 px
                // per frame up to 20 px.
                lift = phase % 10 / 7 - cursorLift * 4;
                graphics.drawImage(selectImages[2], slotX(slot), slotY(slot) + lift + 3, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // Unselected slots rest 7 px lower than the lift formula's base.
                lift = 7;
            }

            graphics.drawImage(selectImages[20], slotX(slot), slotY(slot) + 1 + lift, Graphics.BOTTOM | Graphics.HCENTER);
            if (GameCanvas.dragonStates[slot].kind == 1) {
                // During incubation (incubateTimer 1–8) the selected egg is drawn by the block after
                // this loop instead of here.
                if (incubateTimer == 0 || incubateTimer >= 9 || slot != selectedDragon) {
                    slotAnimFrame[slot]++;
                    slotAnimFrame[slot] %= 10;
                    slotPose[slot] = GameCanvas.randomRange(0, 5);
                    // An egg with stars gets the crack animation from drawEgg; a starless egg
                    // alternates the sheet's first two images and jumps 1 px when the random pose
                    // is 5.
                    if (GameCanvas.dragonStates[slot].stars > 0) {
                        drawEgg(slot, slotAnimFrame[slot], slotX(slot), slotY(slot) - 22 + lift);
                    } else {
                        graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[slot].breed][phase % 2], slotX(slot), slotY(slot) - 22 + slotPose[slot] / 5 + lift, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                if (GameCanvas.dragonStates[slot].stars > 0) {
                    int numberEnd;
                    // A two-digit star count moves 4 px right; the star icon is drawn 1 px after
                    // the x that drawDigits returns.
                    if (GameCanvas.dragonStates[slot].stars < 10) {
                        numberEnd = game.drawDigits(slotX(slot), slotY(slot) - 18 + lift, 10, GameCanvas.dragonStates[slot].stars, numberImages[3]);
                    } else {
                        numberEnd = game.drawDigits(slotX(slot) + 4, slotY(slot) - 18 + lift, 10, GameCanvas.dragonStates[slot].stars, numberImages[3]);
                    }
                    graphics.drawImage(numberImages[5], numberEnd + 1, slotY(slot) - 15 + lift, Graphics.TOP | Graphics.LEFT);
                }
            } else if (GameCanvas.dragonStates[slot].kind > 1 && screenMode != 3) {
                drawDragon(slot, slotX(slot), slotY(slot) - 23 + lift);
                drawTripBar(slot);
            }

            // A hatch effect counts up once per drawn frame from 1: frames 2 and 3 show effect
            // images 0 and 1, frame 3 applies the change, and frame 5 shows the closing popup and
            // stops.
            if (hatchEffect[slot] > 0) {
                hatchEffect[slot]++;
                if (hatchEffect[slot] <= 3) {
                    graphics.drawImage(effectImages[hatchEffect[slot] - 2], slotX(slot), slotY(slot) - 52, Graphics.VCENTER | Graphics.HCENTER);
                }

                if (hatchEffect[slot] == 3) {
                    // the egg hatches (or the dragon revives) in the middle of the effect
                    if (GameCanvas.dragonStates[slot].kind == 1 && GameCanvas.dragonStates[slot].age[2] >= HATCH_DAYS) {
                        GameCanvas.dragonStates[slot] = new CharacterStats(GameCanvas.dragonStates[slot].breed, GameCanvas.dragonStates[slot].stars);
                        dragons[slot] = new PlayerStats();
                        // Egg items start at 195 (ITEM_EGG_BASE), so breed 0–3 maps to items
                        // 195–198. That item's values seed the base stats.
                        ItemInfo item = new ItemInfo(ITEM_EGG_BASE + GameCanvas.dragonStates[slot].breed);
                        dragons[slot].baseHp = item.stats[0];
                        dragons[slot].baseMp = item.stats[1];
                        dragons[slot].baseAttack = item.stats[2];
                        dragons[slot].baseDefense = item.stats[3];
                        dragons[slot].hp = dragons[slot].getMaxHp();
                        dragons[slot].mp = dragons[slot].getMaxMp();
                        // Bonus points grow with stars: star k adds k / 2 + 2, so three stars give
                        // 2 + 2 + 3 = 7.
                        for (int star = 0; star < GameCanvas.dragonStates[slot].stars; star++) {
                            dragons[slot].bonusPoints += star / 2 + 2;
                        }
                    } else if (reviving) {
                        dragons[slot].hp = dragons[slot].getMaxHp();
                        dragons[slot].mp = dragons[slot].getMaxMp();
                        // Revival refills HP and MP and sets the dragonStates stats to 0, 0, 0 and
                        // 100; stats[3] at 0 is what marks a dragon dead in drawDragon and onKey.
                        GameCanvas.dragonStates[slot].stats[0] = 0;
                        GameCanvas.dragonStates[slot].stats[1] = 0;
                        GameCanvas.dragonStates[slot].stats[2] = 0;
                        GameCanvas.dragonStates[slot].stats[3] = 100;
                    } else {
                        GameCanvas.dragonStates[slot] = new CharacterStats(GameCanvas.dragonStates[slot].breed, GameCanvas.dragonStates[slot].stars);
                        dragons[slot] = new PlayerStats();
                        ItemInfo item = new ItemInfo(ITEM_EGG_BASE + GameCanvas.dragonStates[slot].breed);
                        dragons[slot].baseHp = item.stats[0];
                        dragons[slot].baseMp = item.stats[1];
                        dragons[slot].baseAttack = item.stats[2];
                        dragons[slot].baseDefense = item.stats[3];
                        dragons[slot].hp = dragons[slot].getMaxHp();
                        dragons[slot].mp = dragons[slot].getMaxMp();
                        for (int star = 0; star < GameCanvas.dragonStates[slot].stars; star++) {
                            dragons[slot].bonusPoints += star / 2 + 2;
                        }
                    }
                    // Push then pull keeps party[1] and the active slot's record equal whether or
                    // not the changed slot is the active one.
                    copyToGlobal();
                    copyFromGlobal();
                } else if (hatchEffect[slot] == 5) {
                    if (reviving) {
                        game.showPopUp(61);
                    } else {
                        game.showPopUp(60);
                    }
                    // Clearing reviving lets the next effect default to hatching.
                    reviving = false;
                    hatchEffect[slot] = 0;
                }
            }
        }

        // incubateTimer is the incubation animation. Popup 35 sets it to 1; it is drawn while it is
        // 2–9, and resolveIncubation runs at 11. While it is non-zero, getState() keeps canAct false.
        if (incubateTimer > 0) {
            incubateTimer++;
            if (incubateTimer <= 9) {
                graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[selectedDragon].breed][0], slotX(selectedDragon), slotY(selectedDragon) - 41, Graphics.BOTTOM | Graphics.HCENTER);
                drawEgg(selectedDragon, incubateTimer, slotX(selectedDragon), slotY(selectedDragon) - 41);
                graphics.drawImage(effectImages[3 + incubateTimer % 2 * 2], slotX(selectedDragon), slotY(selectedDragon) - 52, Graphics.VCENTER | Graphics.HCENTER);
            } else if (incubateTimer == 11) {
                resolveIncubation();
            }
        }

        // The active-dragon marker sits above the active slot: 26 px higher when the cursor is
        // also there so the two do not overlap, and 20 px higher per stage; since getDragonStage
        // is kind − 2, an egg gives -1 and lowers it.
        int markerLift = 0;
        if (selectedDragon == game.activeDragon) {
            markerLift = 26;
        }

        graphics.drawImage(selectImages[14 + phase % 3], slotX(game.activeDragon), slotY(game.activeDragon) - 101 + 44 - markerLift - getDragonStage(game.activeDragon) * 20, Graphics.VCENTER | Graphics.HCENTER);
        // The days-left counter for an egg shows 3 - age[2] (its age in days). getState()
        // hatches an egg once age[2] reaches 3.
        if (incubateTimer == 0 && GameCanvas.dragonStates[selectedDragon].kind == 1 && GameCanvas.dragonStates[selectedDragon].age[2] < HATCH_DAYS && hatchEffect[selectedDragon] == 0) {
            graphics.drawImage(selectImages[1], slotX(selectedDragon), slotY(selectedDragon) - 65, Graphics.BOTTOM | Graphics.HCENTER);
            game.drawDigits(slotX(selectedDragon), slotY(selectedDragon) - 88, 0, HATCH_DAYS - GameCanvas.dragonStates[selectedDragon].age[2], selectImages[0]);
        }
    }

    /**
     * Draws the open slot menu beside the selected slot, three rows for eggs and dragons and two
     * for a dead dragon. slices[row] and slices[3 + row] (slices[2 + row] in the dead menu) pick
     * each row's label piece of selectImages[3], and the offset drawMenuRow returns moves a
     * highlighted row to the sheet's second half.
     */
    public void drawSlotMenu() {
        if (screenMode == 6 || screenMode == 7 || screenMode == 8) {
            graphics.setColor(472650);
            if (screenMode == 6) {
                int[] slices = {25, 25, 25, 55, 80, 30};
                graphics.fillRect(slotX(selectedDragon) - 13, slotY(selectedDragon) - 38, 62, 53);
                for (int row = 0; row < 3; row++) {
                    int offset = drawMenuRow(row, slotX(selectedDragon) - 13, slotY(selectedDragon) - 38);
                    game.drawImageAt(selectImages[3], slotX(selectedDragon) + 6, slotY(selectedDragon) - 34 + row * 17, offset + slices[3 + row], slices[row]);
                }
            } else if (screenMode == 7) {
                int[] slices = {25, 25, 25, 105, 155, 30};
                graphics.fillRect(slotX(selectedDragon) - 13, slotY(selectedDragon) - 38, 62, 53);
                for (int row = 0; row < 3; row++) {
                    int offset = drawMenuRow(row, slotX(selectedDragon) - 13, slotY(selectedDragon) - 38);
                    game.drawImageAt(selectImages[3], slotX(selectedDragon) + 6, slotY(selectedDragon) - 34 + row * 17, offset + slices[3 + row], slices[row]);
                }
            } else if (screenMode == 8) {
                int[] slices = {25, 25, 130, 30};
                graphics.fillRect(slotX(selectedDragon) - 13, slotY(selectedDragon) - 38, 62, 36);
                for (int row = 0; row < 2; row++) {
                    int offset = drawMenuRow(row, slotX(selectedDragon) - 13, slotY(selectedDragon) - 38);
                    game.drawImageAt(selectImages[3], slotX(selectedDragon) + 6, slotY(selectedDragon) - 34 + row * 17, offset + slices[2 + row], slices[row]);
                }
            }
        }
    }

    /**
     * Frame and fill of the activity progress bar under a grid slot; nothing is drawn for an idle
     * dragon.
     */
    public void drawTripBar(int slot) {
        if (GameCanvas.verifyTimerA()) {
            return;
        }

        if (GameCanvas.dragonStates[slot].activity > 0) {
            graphics.setColor(5775408);
            game.fillBox(slotX(slot) - 23, slotY(slot) - 2, 46, 7, 2);
            graphics.setColor(271530);
            graphics.fillRect(slotX(slot) - 22, slotY(slot) - 1, 44, 5);
            // Ticks for a full bar per activity are 12, 240 and 360. The width is 44 * activityTime
            // / length, so 120 ticks of a 240-tick trip fill 22 px.
            int tripLength = 1;
            if (GameCanvas.dragonStates[slot].activity == 1) {
                tripLength = 12;
            } else if (GameCanvas.dragonStates[slot].activity == 2) {
                tripLength = 240;
            } else if (GameCanvas.dragonStates[slot].activity == 3) {
                tripLength = 360;
            }
            // The fill is three one-pixel lines of different colours, all of the same width.
            drawTripLine(slot, tripLength, 11993087, slotX(slot), slotY(slot));
            drawTripLine(slot, tripLength, 4830975, slotX(slot), slotY(slot) + 1);
            drawTripLine(slot, tripLength, 7171583, slotX(slot), slotY(slot) + 2);
        }
    }

    /**
     * Draws one menu row's background and small icon and returns 0 or half the width of
     * selectImages[3]; a highlighted row uses that half so its pieces come from the sheet's second
     * half.
     */
    public int drawMenuRow(int row, int x, int y) {
        int offset;
        if (subMenuIndex == row) {
            graphics.setColor(1218510);
            offset = selectImages[3].getWidth() / 2;
        } else {
            graphics.setColor(16248757);
            offset = 0;
        }
        graphics.fillRect(x + 2, y + 2 + row * 17, 58, 15);
        game.drawImageAt(selectImages[3], x + 7, y + 4 + row * 17, offset + row * 10, 10);
        return offset;
    }

    /**
     * Draws a badge with value centred on (x, y); numberImages[0] holds ten digits side by side,
     * so its width / 20 is half a digit.
     */
    public void drawNumberBadge(int x, int y, int value) {
        if (GameCanvas.verifyTimerB()) {
            return;
        }
        graphics.drawImage(numberImages[1], x, y, Graphics.VCENTER | Graphics.HCENTER);
        game.drawDigits(x - 1 - numberImages[0].getWidth() / 20, y - numberImages[0].getHeight() / 2, 0, value, numberImages[0]);
    }

    /**
     * Draws a slot's grown dragon with its bottom centre at (x, y), choosing the animation by
     * activity: 0 an idle bob, 1 a four-frame loop, 2 random head poses, 3 a head with an overlay.
     * Each call advances slotAnimFrame, so the animation speed depends on drawing each slot once
     * per frame.
     */
    public void drawDragon(int slot, int x, int y) {
        // Slot 0 is never drawn in this state, matching onKey, which never opens the dead
        // menu for slot 0.
        if (slot > 0 && GameCanvas.dragonStates[slot].stats[3] == 0) {
            graphics.drawImage(selectImages[19], x, y + 3, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        // Outside activity 1 the dragon shifts right by kind / 3 * (3 * (kind / 2)): 0 for kind 2,
        // 3 for kind 3 and 6 for kind 4. Activity 1 uses its own per-stage shift.
        if (GameCanvas.dragonStates[slot].activity != 1) {
            x += GameCanvas.dragonStates[slot].kind / 3 * (3 * (GameCanvas.dragonStates[slot].kind / 2));
        } else if (getDragonStage(slot) == 0) {
            x -= 5;
        } else if (getDragonStage(slot) == 1) {
            x++;
        } else {
            x += 3;
        }

        // Stages after the first sit 1 px lower (kind / 3).
        int bodyY = y + GameCanvas.dragonStates[slot].kind / 3;
        // Three values per stage: [0–2] head x, [3–5] head y, [6–8] x of the activity 1 frames,
        // and [9–11] y of the activity 3 overlay.
        int[] offsets = {-19, -20, -28, -41, -57, -68, -21, -23, -31, 3, 12, 14};
        int headX = x + offsets[getDragonStage(slot)];
        int headY = bodyY + offsets[3 + getDragonStage(slot)];
        if (GameCanvas.dragonStates[slot].activity == 0) {
            // Idle: the head drops 0 or 2 px at random each frame.
            slotAnimFrame[slot] = GameCanvas.randomRange(0, 1);
            graphics.drawImage(getPartImage(slot, 1), x, bodyY, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(getPartImage(slot, 0), headX, headY + slotAnimFrame[slot] * 2, Graphics.TOP | Graphics.LEFT);
        } else if (GameCanvas.dragonStates[slot].activity == 1) {
            slotAnimFrame[slot] %= 4;
            graphics.drawImage(getPartImage(slot, 4 + slotAnimFrame[slot]), x + offsets[6 + getDragonStage(slot)], bodyY, Graphics.BOTTOM | Graphics.LEFT);
            slotAnimFrame[slot]++;
        } else if (GameCanvas.dragonStates[slot].activity == 2) {
            // A new pose is rolled when the counter wraps to 0, every fourth frame; cases 0–4 then
            // script the head and its overlay parts over the four frames.
            slotAnimFrame[slot] %= 4;
            if (slotAnimFrame[slot] == 0) {
                slotPose[slot] = GameCanvas.randomRange(0, 4);
            }
            graphics.drawImage(getPartImage(slot, 1), x, bodyY, Graphics.BOTTOM | Graphics.HCENTER);
            switch (slotPose[slot]) {
                case 0:
                    graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                    if (slotAnimFrame[slot] < 2) {
                        graphics.drawImage(getPartImage(slot, 3), headX, headY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    graphics.drawImage(getPartImage(slot, 2), headX, headY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(getPartImage(slot, 2), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    if (slotAnimFrame[slot] == 0) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 1) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 2), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 2) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 3) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 3:
                    if (slotAnimFrame[slot] == 0) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 2), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 1) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 2) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 3) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 4:
                    if (slotAnimFrame[slot] == 0) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 1) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 2) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 3), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    } else if (slotAnimFrame[slot] == 3) {
                        graphics.drawImage(getPartImage(slot, 0), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(getPartImage(slot, 2), headX, headY + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    break;
            }
            slotAnimFrame[slot]++;
        } else if (GameCanvas.dragonStates[slot].activity == 3) {
            slotPose[slot] = GameCanvas.randomRange(0, 4);
            graphics.drawImage(getPartImage(slot, 1), x, bodyY, Graphics.BOTTOM | Graphics.HCENTER);
            // Only a pose of 4 lowers the head, by 2 px (4 / 4 * 2).
            graphics.drawImage(getPartImage(slot, 0), headX, headY + slotPose[slot] / 4 * 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(getPartImage(slot, 2), headX, headY + slotPose[slot] / 4 * 2, Graphics.TOP | Graphics.LEFT);
            // In a 10-frame cycle, frames 0–5 show the overlay's first half, 6–7 its second half
            // and 8–9 nothing.
            if (slotAnimFrame[slot] % 10 < 6) {
                game.drawImageAt(selectImages[17], headX - 6, headY + 2 + offsets[9 + getDragonStage(slot)] + slotPose[slot] / 4 * 2, 0, selectImages[17].getWidth() / 2);
            } else if (slotAnimFrame[slot] % 10 < 8) {
                game.drawImageAt(selectImages[17], headX - 6, headY + 2 + offsets[9 + getDragonStage(slot)] + slotPose[slot] / 4 * 2, selectImages[17].getWidth() / 2,
                        selectImages[17].getWidth() / 2);
            }
            slotAnimFrame[slot]++;
        }
    }

    /**
     * The top-left panel, only for a grown dragon, shows level, age values, stage and breed icons,
     * and HP, MP and experience gauges; the bottom panel, outside mode 3, shows four skill levels
     * on the left and the four dragonStates stats on the right.
     */
    public void drawStatusPanel() {

        if (GameCanvas.dragonStates[selectedDragon].kind >= 2) {
            game.drawBar(36, 61);
            game.drawImageAt(game.dateImage, 75, 1, 11, 21);
            graphics.drawImage(selectImages[8], 0, 0, Graphics.TOP | Graphics.LEFT);

            graphics.setColor(2359296);
            game.fillBox(34, 14, 48, 23, 2);
            game.fillBox(34, 28, 64, 9, 2);
            graphics.setColor(16758272);
            game.fillBox(34, 15, 47, 21, 2);
            game.fillBox(34, 29, 63, 7, 2);

            graphics.setColor(2359296);
            game.fillBox(0, 12, 35, 27, 2);
            graphics.setColor(14389760);
            game.fillBox(1, 13, 33, 25, 2);
            graphics.setColor(2359296);
            game.fillBox(2, 14, 31, 23, 2);
            graphics.setColor(4784128);
            graphics.fillRect(35, 16, 45, 6);
            graphics.fillRect(35, 23, 45, 6);
            graphics.fillRect(35, 30, 61, 5);
            game.drawDigits(26, 2, game.numberImage.getWidth() / 10, dragons[selectedDragon].level, game.numberImage);

            if (GameCanvas.dragonStates[selectedDragon].age[4] > 0) {
                game.drawImageAt(game.dateImage, 52, 1, 0, 11);
                game.drawDigits(45, 3, game.numberImage.getWidth() / 10, GameCanvas.dragonStates[selectedDragon].age[4], game.numberImage);
            }

            game.drawDigits(68, 3, game.numberImage.getWidth() / 10, GameCanvas.dragonStates[selectedDragon].age[3], game.numberImage);
            graphics.drawImage(selectImages[5 + getDragonStage(selectedDragon)], 2, 14, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(selectImages[10 + GameCanvas.dragonStates[selectedDragon].breed], 2, 37, Graphics.BOTTOM | Graphics.LEFT);
            // Gauge widths are proportional: HP 30 of 60 fills 22 of 44 px; experience uses 60 px.
            drawGauge(0, 17, 44 * dragons[selectedDragon].hp / dragons[selectedDragon].getMaxHp());
            drawGauge(1, 24, 44 * dragons[selectedDragon].mp / dragons[selectedDragon].getMaxMp());
            drawGauge(2, 31, 60 * dragons[selectedDragon].exp / dragons[selectedDragon].getExpToNextLevel());
            game.drawNumber(83 + GameCanvas.digitCount(dragons[selectedDragon].hp) * game.numberImage.getWidth() / 10, 14, dragons[selectedDragon].hp, game.numberImage);
            game.drawNumber(83 + GameCanvas.digitCount(dragons[selectedDragon].mp) * game.numberImage.getWidth() / 10, 21, dragons[selectedDragon].mp, game.numberImage);
            game.drawNumber(99 + GameCanvas.digitCount(dragons[selectedDragon].exp) * game.numberImage.getWidth() / 10, 29, dragons[selectedDragon].exp, game.numberImage);
        }

        if (screenMode != 3) {
            graphics.setColor(9710592);
            game.fillBox(centerX - 114, screenHeight - 59, 228, 59, 2);
            graphics.setColor(14389760);
            game.fillBox(centerX - 113, screenHeight - 58, 226, 57, 2);
            graphics.setColor(16248757);
            game.fillBox(centerX - 112, screenHeight - 57, 224, 55, 2);

            for (int i = 0; i < 4; i++) {
                drawStatRowFrame(i, 0, 13536850, 14399061, 9718016);
                drawStatRowFrame(i, 1, 10066229, 11974229, 2387285);
                graphics.setColor(4784128);
                graphics.fillRect(centerX - 76, screenHeight - 51 + i * 13, 46, 4);
                // Left bars scale getStat(i) to PlayerStats.MAX_SKILL_LEVEL over 46 px, right bars
                // scale stats[i] to PlayerStats.DEFAULT_LIMIT.
                drawStatBar(0, i, dragons[selectedDragon].getStat(i), PlayerStats.MAX_SKILL_LEVEL);
                game.drawNumber(centerX - 16, screenHeight - 53 + i * 13, dragons[selectedDragon].getStat(i), game.numberImage);

                // Eggs and empty slots never blink.
                if (GameCanvas.dragonStates[selectedDragon].kind < 2) {
                    graphics.setColor(4784128);
                } else {
                    // blink a warning when a condition is out of the healthy range
                    if ((i == 3 && GameCanvas.dragonStates[selectedDragon].stats[i] <= 30) || (i < 3 && GameCanvas.dragonStates[selectedDragon].stats[i] >= 80)) {
                        if (phase % 2 == 1) {
                            graphics.setColor(13369344);
                        } else {
                            graphics.setColor(4784128);
                        }
                    } else {
                        graphics.setColor(4784128);
                    }
                }

                graphics.fillRect(centerX + 39, screenHeight - 51 + i * 13, 46, 4);
                drawStatBar(1, i, GameCanvas.dragonStates[selectedDragon].stats[i], PlayerStats.DEFAULT_LIMIT);
                game.drawNumber(centerX + 99, screenHeight - 53 + i * 13, GameCanvas.dragonStates[selectedDragon].stats[i], game.numberImage);
            }

            // Eight labels are cut from selectImages[9] one after another: label i starts at the
            // sum of the widths before it (label 2 at 21 + 22 = 43), i / 4 picks the column 102 px
            // apart and i % 4 the 13-px row.
            int sliceX = 0;
            int[] width = {21, 22, 21, 20, 21, 22, 21, 21};
            for (int i = 0; i < 8; i++) {
                game.drawImageAt(selectImages[9], centerX - 104 + i / 4 * 102, screenHeight - 54 + i % 4 * 13, sliceX, width[i]);
                sliceX += width[i];
            }
        }

    }

    /**
     * Frames one bottom-panel row; column 1 is placed 103 to 115 px right of column 0 and drawn
     * slightly wider.
     */
    public void drawStatRowFrame(int row, int column, int frameColor, int fillColor, int barColor) {
        graphics.setColor(frameColor);
        game.fillBox(centerX - 109 + column * 103, screenHeight - 55 + row * 13, 31 + column * 12, 12, 2);
        graphics.setColor(fillColor);
        graphics.fillRect(centerX - 79 + column * 115, screenHeight - 55 + row * 13, 70 + column * 2, 12);
        graphics.fillRect(centerX - 9 + column * 115, screenHeight - 54 + row * 13, 1 + column * 2, 10);
        graphics.setColor(barColor);
        game.fillBox(centerX - 77 + column * 115, screenHeight - 52 + row * 13, 48, 6, 2);
    }

    /**
     * Types 0 and 1 (HP and MP) are 4 px tall with a 2-px highlight; type 2 (experience) is 3 px
     * with a 1-px highlight. All start at x 35.
     */
    public void drawGauge(int type, int y, int w) {
        if (type < 2) {
            if (type == 0) {
                graphics.setColor(11927552);
            } else {
                graphics.setColor(2387455);
            }

            graphics.fillRect(35, y, w, 4);

            if (type == 0) {
                graphics.setColor(16739669);
            } else {
                graphics.setColor(7199743);
            }

            graphics.fillRect(35, y + 1, w, 2);
        } else {
            graphics.setColor(46677);
            graphics.fillRect(35, y, w, 3);
            graphics.setColor(11992917);
            graphics.fillRect(35, y + 1, w, 1);
        }

    }

    /**
     * Fills one stroke of a stat bar: columns are 115 px apart and rows 13 px, and dy places the
     * stroke inside the bar.
     */
    public void fillStatRow(int column, int row, int dy, int w, int h) {
        graphics.fillRect(centerX - 76 + column * 115, screenHeight - 51 + row * 13 + dy, w, h);
    }

    /**
     * Draws a bar as three strokes of 46 * value / max px (value 50 of 100 gives 23 px): a 3-px
     * base, a highlight at dy 1 and a shade at dy 3, coloured per column.
     */
    public void drawStatBar(int column, int row, int value, int max) {
        if (column == 0) {
            graphics.setColor(16730368);
        } else {
            graphics.setColor(56149);
        }

        fillStatRow(column, row, 0, 46 * value / max, 3);

        if (column == 0) {
            graphics.setColor(16758272);
        } else {
            graphics.setColor(7208789);
        }

        fillStatRow(column, row, 1, 46 * value / max, 1);

        if (column == 0) {
            graphics.setColor(14371072);
        } else {
            graphics.setColor(46677);
        }

        fillStatRow(column, row, 3, 46 * value / max, 1);
    }

    /**
     * Shows hits on the left and round/total on the right, 38 px below centerY2. Digit cells are
     * one pixel wider than a sheet digit (width / 10 + 1); the round sits digitCount(total) + 2
     * cells left of centerX2 + 85 and the separator one cell after it, before the total.
     */
    public void drawScoreBar(int score, int round, int total) {
        game.drawDigits(centerX2 - 94 + GameCanvas.digitCount(score) * (numberImages[3].getWidth() / 10 + 1), centerY2 + 38, numberImages[3].getWidth() / 10 + 1, score, numberImages[3]);
        game.drawDigits(centerX2 + 85 - (GameCanvas.digitCount(total) + 2) * (numberImages[2].getWidth() / 10 + 1), centerY2 + 38, numberImages[2].getWidth() / 10 + 1, round, numberImages[2]);
        graphics.drawImage(numberImages[4], centerX2 + 85 - (GameCanvas.digitCount(total) + 1) * (numberImages[2].getWidth() / 10 + 1), centerY2 + 38, Graphics.TOP | Graphics.LEFT);
        game.drawDigits(centerX2 + 85, centerY2 + 38, numberImages[2].getWidth() / 10 + 1, total, numberImages[2]);
    }

    /**
     * Draws the three sky layers once across the play area without the scroll drawSkyAndGround
     * applies; the stamina game paints it over the scene every frame.
     */
    public void drawSkyStrip() {

        int top = centerY2 + 25 + submenuOffset;

        for (int i = 0; i < 3; i++) {
            int x = centerX2 - 96 + i * skyImages[0].getWidth();
            graphics.drawImage(skyImages[0], x, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(skyImages[1], x, 120 + top, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(skyImages[2], x, 162 + top, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * A full score shows the experience line and the stat line with pressureDelta; a partial score
     * shows only the experience line, placed between the two rows; a hit count above total draws
     * only the frame.
     */
    public void drawResultPanel(int hitCount, int total) {

        // drawPopUpFrame reads the static GameCanvas.centerY, so shifting it by 15 and back lowers
        // only this frame.
        GameCanvas.centerY += 15;
        game.drawPopUpFrame(164, 51);
        GameCanvas.centerY -= 15;

        if (hitCount == total) {
            game.textRenderer.drawText("经验值", centerX - 46, textY - 19, false);
            game.textRenderer.drawText("获得", centerX + 27, textY - 19, false);
            game.textRenderer.drawText(statusTitle, centerX - 46, textY - 3, false);
            game.textRenderer.drawText("增加", centerX + 4, textY - 3, false);
            game.textRenderer.drawCjkText("" + gainedExp, centerX + 12 - GameCanvas.digitCount(gainedExp) * 6, textY - 19, false);
            game.textRenderer.drawCjkText("" + pressureDelta, centerX - 6 - GameCanvas.digitCount(pressureDelta) * 6, textY - 3, false);
        } else if (hitCount < total) {
            game.textRenderer.drawText("经验值", centerX - 46, textY - 11, false);
            game.textRenderer.drawText("获得", centerX + 27, textY - 11, false);
            game.textRenderer.drawCjkText("" + gainedExp, centerX + 9 - GameCanvas.digitCount(gainedExp) * 6, textY - 11, false);
        }

    }

    /**
     * Shows the care-game change to stats[0] as a magnitude, with the word picked by sign; zero
     * takes the increase word.
     */
    public void drawPressureText() {
        game.drawPopUpFrame(164, 51);
        game.textRenderer.drawText("压力", centerX - 46, textY - 6, false);
        if (pressureDelta < 0) {
            game.textRenderer.drawText("减少", centerX + 27, textY - 6, false);
        } else {
            game.textRenderer.drawText("增加", centerX + 27, textY - 6, false);
        }

        game.textRenderer.drawCjkText("" + Math.abs(pressureDelta), centerX + 9 - GameCanvas.digitCount(gainedExp) * 6 - 20, textY - 6, false);
    }

    /**
     * Draws the mode-3 frame, its background (scrolling sky for group 0, the zone's stage images
     * otherwise), the submenu strip, the group tab and the bottom bar, and sets textY. It also
     * sets skyShown, submenuOffset and menuHeight, which later drawing in the same frame reads.
     */
    public void drawSkyAndGround() {
        if (actionGroup == 0) {
            skyShown = 1;
        } else {
            skyShown = 0;
        }

        // submenuShown is 0 or 1. When it is 1, the play area moves down 17 px to make room for the
        // submenu strip. actionGroup 0 extends the area by 40 px of sky. For example, submenuShown 1
        // with group 0 gives menuHeight 17 + 40 = 57.
        submenuOffset = submenuShown * 17;
        menuHeight = submenuOffset + skyShown * 40;
        graphics.drawImage(windowImages[0], centerX2, centerY2 + 30, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(73, 36, 0);
        graphics.fillRect(centerX2 - 102, centerY2 + 30 + submenuOffset, 204, 143 + skyShown * 40);
        graphics.setColor(219, 146, 0);
        graphics.fillRect(centerX2 - 101, centerY2 + 31 + submenuOffset, 202, 142 + skyShown * 40);
        graphics.setColor(247, 239, 181);
        graphics.fillRect(centerX2 - 100, centerY2 + 32 + submenuOffset, 200, 141 + skyShown * 40);
        graphics.setColor(197, 116, 0);
        graphics.fillRect(centerX2 - 97, centerY2 + 35 + submenuOffset, 194, 136 + skyShown * 40);
        // The background is clipped to the inner rectangle so scrolled tiles cannot spill over the
        // frame.
        graphics.setClip(centerX2 - 96, centerY2 + 36 + submenuOffset, 192, 134 + skyShown * 40);

        int w = skyImages[0].getWidth();

        if (skyShown > 0) {

            int top = centerY2 + 25 + submenuOffset;
            int[] color;
            if (WorldMap.mapZone == 6) {
                color = duskPalette;
            } else if (WorldMap.mapZone != 1 && WorldMap.mapZone != 3) {
                color = dayPalette;
            } else {
                color = sunsetPalette;
            }

            // Each band is narrower than the one before and all share the same middle line, so the
            // later colours form the sky's centre.
            graphics.setColor(color[0]);
            graphics.fillRect(0, 35 + top, GameCanvas.screenWidth, 83);
            graphics.setColor(color[1]);
            graphics.fillRect(0, 40 + top, GameCanvas.screenWidth, 73);
            graphics.setColor(color[2]);
            graphics.fillRect(0, 47 + top, GameCanvas.screenWidth, 59);
            graphics.setColor(color[3]);
            graphics.fillRect(0, 52 + top, GameCanvas.screenWidth, 49);
            graphics.setColor(color[4]);
            graphics.fillRect(0, 56 + top, GameCanvas.screenWidth, 41);
            graphics.setColor(color[5]);
            graphics.fillRect(0, 62 + top, GameCanvas.screenWidth, 29);
            graphics.setColor(color[6]);
            graphics.fillRect(0, 64 + top, GameCanvas.screenWidth, 25);
            graphics.setColor(color[7]);
            graphics.fillRect(0, 118 + top, GameCanvas.screenWidth, 2);

            // Layers scroll left by phase / 2 % 4 * 16 (0, 16, 32 or 48 px, changing every two
            // frames; the bottom layer every three). Drawing 192 / w + 3 tiles covers the 192-px
            // area plus the largest shift.
            for (int i = 0; i < 192 / w + 3; i++) {
                int x = centerX2 - 96 + i * w;
                graphics.drawImage(skyImages[0], x - phase / 2 % 4 * 16, top, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(skyImages[1], x - phase / 2 % 4 * 16, 120 + top, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(skyImages[2], x - phase / 3 % 4 * 16, 162 + top, Graphics.TOP | Graphics.LEFT);
            }

        } else {
            // Stage tiles are stepped by the sky tile width w, while their count comes from the
            // stage image width.
            int columns = screenWidth / stageImages[0].getWidth() + 1;

            for (int j = 0; j < columns; j++) {
                graphics.drawImage(stageImages[0], centerX2 - 96 + j * w, centerY2 - 20 + submenuOffset, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(stageImages[1], centerX2 - 96 + j * w, centerY2 + 15 + submenuOffset, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(stageImages[2], centerX2 - 96 + j * w, centerY2 + 91 + submenuOffset, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(stageImages[3], centerX2 - 96 + j * w, centerY2 + 91 + submenuOffset, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (submenuShown > 0) {
            graphics.setColor(4793344);
            graphics.fillRect(centerX2 - 102, centerY2 + 30, 204, 18);
            graphics.setColor(14731422);
            graphics.fillRect(centerX2 - 101, centerY2 + 31, 202, 17);
            graphics.fillRect(centerX2 - 100, centerY2 + 30, 200, 18);
            graphics.setColor(4793344);
            graphics.fillRect(centerX2 - 100, centerY2 + 32, 200, 16);
            graphics.fillRect(centerX2 - 99, centerY2 + 31, 198, 17);
            graphics.setColor(4802901);
            graphics.fillRect(centerX2 - 99, centerY2 + 32, 198, 15);
            int sliceOffset;

            if (actionGroup == 0) {

                for (int k = 0; k < 4; k++) {

                    // An entry is highlighted (second half of its sheet) only while its own
                    // submenu act is open: act 1 for training, 3 for care, 4 for trips.
                    if (k == actionIndex && act == 1) {
                        sliceOffset = windowImages[5].getWidth() / 2;
                    } else {
                        sliceOffset = 0;
                    }

                    if (k == 0) {
                        game.drawImageAt(windowImages[5], centerX2 - 94, centerY2 + 34, sliceOffset, 48);
                    } else if (k == 1) {
                        game.drawImageAt(windowImages[5], centerX2 - 46, centerY2 + 34, sliceOffset + 48, 48);
                    } else if (k == 2) {
                        game.drawImageAt(windowImages[5], centerX2 + 2, centerY2 + 34, sliceOffset + 96, 48);
                    } else {
                        game.drawImageAt(windowImages[5], centerX2 + 50, centerY2 + 34, sliceOffset + 144, 48);
                    }

                }
            } else if (actionGroup == 2) {

                for (int l = 0; l < 2; l++) {

                    if (l == actionIndex && act == 3) {
                        sliceOffset = windowImages[6].getWidth() / 2;
                    } else {
                        sliceOffset = 0;
                    }

                    if (l == 0) {
                        game.drawImageAt(windowImages[6], centerX2 - 75, centerY2 + 34, sliceOffset, 35);
                    } else if (l == 1) {
                        game.drawImageAt(windowImages[6], centerX2 - 20, centerY2 + 34, sliceOffset + 35, 23);
                    }
                }
            } else if (actionGroup == 3) {

                for (int m = 0; m < 2; m++) {

                    if (m == actionIndex && act == 4) {
                        sliceOffset = windowImages[7].getWidth() / 2;
                    } else {
                        sliceOffset = 0;
                    }

                    if (m == 0) {
                        game.drawImageAt(windowImages[7], centerX2 - 75, centerY2 + 34, sliceOffset, 22);
                    } else if (m == 1) {
                        game.drawImageAt(windowImages[7], centerX2 - 44, centerY2 + 34, sliceOffset + 22, 24);
                    }
                }

            }
        }

        // The tab image for the current group moves 32 px right per group; the bottom bar follows
        // menuHeight, so it sits lower when the strip or sky is shown.
        graphics.drawImage(windowImages[actionGroup + 1], centerX2 - 64 + actionGroup * 32, centerY2 + 11, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(4793344);
        graphics.fillRect(centerX2 - 102, centerY2 + 173 + menuHeight, 204, 12);
        graphics.fillRect(centerX2 - 101, centerY2 + 173 + menuHeight, 202, 13);
        graphics.setColor(14389760);
        graphics.fillRect(centerX2 - 101, centerY2 + 173 + menuHeight, 202, 11);
        graphics.fillRect(centerX2 - 100, centerY2 + 173 + menuHeight, 200, 12);
        graphics.setColor(16248757);
        graphics.fillRect(centerX2 - 100, centerY2 + 173 + menuHeight, 200, 10);
        graphics.fillRect(centerX2 - 99, centerY2 + 173 + menuHeight, 198, 11);
        // textY is the vertical middle of the play area, and result text and badges are placed
        // from it. With submenuShown 1 and group 0 it is centerY2 + 52 + 96 = centerY2 + 148.
        textY = centerY2 + 35 + submenuOffset + (136 + menuHeight) / 2;
    }

    /**
     * Draws an egg and its crack overlay: frames 3 and 7, 4 and 8, and 5 and 9 add sheet images 2,
     * 3 and 4 at fixed offsets, and any other frame draws the plain egg. The grid passes 0–9 and
     * incubation passes 2–9.
     */
    public void drawEgg(int slot, int eggFrame, int x, int y) {
        graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[slot].breed][0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        if (eggFrame == 3 || eggFrame == 7) {
            graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[slot].breed][2], x - 13, y - 9, Graphics.BOTTOM | Graphics.LEFT);
        } else if (eggFrame == 4 || eggFrame == 8) {
            graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[slot].breed][3], x - 11, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else if (eggFrame == 5 || eggFrame == 9) {
            graphics.drawImage(dragonBodyImages[GameCanvas.dragonStates[slot].breed][4], x - 3, y, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Draws the selected dragon in the play area: flying while the top strip sits on group 0,
     * otherwise standing on its platform with its activity bar below.
     */
    public void drawPlayerDragon() {

        if (act == 0 && actionGroup == 0) {
            graphics.drawImage(flyImages[frame], centerX2, centerY2 + 138, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            graphics.drawImage(selectImages[21], centerX2, centerY2 + 162 + submenuOffset, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(selectImages[20], centerX2, centerY2 + 143 + submenuOffset, Graphics.BOTTOM | Graphics.HCENTER);
            drawDragon(selectedDragon, centerX2, centerY2 + 119 + submenuOffset);

            if (GameCanvas.dragonStates[selectedDragon].activity > 0) {
                graphics.setColor(5775408);
                game.fillBox(centerX2 - 23, centerY2 + 147 - 2, 46, 7, 2);
                graphics.setColor(271530);
                graphics.fillRect(centerX2 - 22, centerY2 + 147 - 1, 44, 5);
                // Same lengths as drawTripBar: 12, 240 or 360 ticks.
                int tripLength = 1;

                if (GameCanvas.dragonStates[selectedDragon].activity == 1) {
                    tripLength = 12;
                } else if (GameCanvas.dragonStates[selectedDragon].activity == 2) {
                    tripLength = 240;
                } else if (GameCanvas.dragonStates[selectedDragon].activity == 3) {
                    tripLength = 360;
                }

                drawTripLine(selectedDragon, tripLength, 11993087, centerX2, centerY2 + 147);
                drawTripLine(selectedDragon, tripLength, 4830975, centerX2, centerY2 + 148);
                drawTripLine(selectedDragon, tripLength, 7171583, centerX2, centerY2 + 149);
            }

        }

    }

    /**
     * One 1-px line of a progress bar starting 22 px left of x, 44 * activityTime / tripLength px
     * wide; 6 of 12 ticks gives 22 px.
     */
    public void drawTripLine(int slot, int tripLength, int color, int x, int y) {
        graphics.setColor(color);
        graphics.fillRect(x - 22, y, 44 * GameCanvas.dragonStates[slot].activityTime / tripLength, 1);
    }

    /**
     * Strength game, run once per frame: a drop falls on the right while the player throws food
     * from the dragon on the left, and food meeting the drop counts a hit. step counts drops, and
     * the game ends after strengthDropCount() of them (10 at level 1).
     */
    public void runStrengthMinigame() {

        int dropY;
        // dropY is linear in moveCounter, at fallSpeed px per frame before a catch and at 5 after
        // one, so a catch recomputes the whole height at the new rate.
        if (grabbed) {
            dropY = centerY2 + 24 + 5 * moveCounter;
        } else {
            dropY = centerY2 + 24 + fallSpeed * moveCounter;
        }

        // phase is zeroed by the feed key, so the food starts at centerX2 - 45 and moves
        // randomFoodSpeed() px per frame. The offset is re-rolled every frame.
        int foodX = centerX2 - 45 + randomFoodSpeed() * phase;
        if (!resultShown) {
            if (grabFrames > 2) {
                graphics.drawImage(trainImages[3], centerX2 + 70, dropY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(trainImages[phase % 3], centerX2 + 70, dropY, Graphics.TOP | Graphics.LEFT);
            }

            if (grabbed) {
                graphics.drawImage(trainImages[6 + phase % 2], centerX2 + 84, dropY + 17, Graphics.VCENTER | Graphics.HCENTER);
                grabFrames++;
            }

            // Food is drawn and tested only after a throw and not on the flash frame, until its x
            // passes the drop image's right side.
            if (feedRequested && !flashing && foodX < centerX2 + 70 + trainImages[0].getWidth() && !grabbed) {
                graphics.drawImage(trainImages[5], foodX, centerY2 + 119, Graphics.TOP | Graphics.LEFT);
                if (!grabbed) {
                    grabbed = checkCatch(foodX + trainImages[5].getWidth(), centerY2 + 119, centerX2 + 75, dropY, 0);
                }
            }

            if (flashing) {
                graphics.drawImage(trainImages[4], centerX2 - 32, centerY2 + 115 + getDragonStage(selectedDragon) * 5, Graphics.TOP | Graphics.RIGHT);
                flashing = false;
            }

            graphics.drawImage(flyImages[frame], centerX2 - 35, centerY2 + 123, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            drawResultPanel(hits, strengthDropCount());
        }

        drawScoreBar(hits, step + 1, strengthDropCount());
        // A drop is over once dropY reaches 229, since the centerY2 terms cancel.
        if (centerY2 + dropY >= centerY2 + 229) {
            // step counts finished drops, so the game ends when step + 1 equals strengthDropCount().
            // Otherwise the next drop re-rolls its speed and clears the catch state.
            if (strengthDropCount() == step + 1) {
                finishAction();
            } else {
                fallSpeed = randomFallSpeed();
                step++;
                moveCounter = 0;
                grabFrames = 0;
                grabbed = false;
                feedRequested = false;
            }
        }

        // moveCounter advances only outside pause, which getState() ties to resultShown.
        if (!pause) {
            moveCounter++;
        }
    }

    /**
     * Agility game: fruit and flying enemies move in from the right along three lanes 42 px apart
     * while the player steers between lanes, and updateLane moves, spawns and scores each lane.
     * step counts fruit that was caught or left, so the game ends at agilityObjectCount(), 20 at
     * level 1.
     */
    public void runSpeedMinigame() {

        if (!resultShown) {
            if (pickupEffect > 0) {
                graphics.drawImage(deadAirImages[(pickupEffect + 1) % 2], centerX2 - 30, centerY2 + 72 + selectedLane * 42 + getDragonStage(selectedDragon) * 5, Graphics.VCENTER | Graphics.HCENTER);
            }

            // After a pickup, pickupEffect runs 1 → 2 → 3 → 0, drawing the two deadAir frames.
            // Changing lanes cancels it.
            if (pickupEffect > 0) {
                pickupEffect++;
                if (pickupEffect == 3) {
                    pickupEffect = 0;
                }
            }

            for (int lane = 0; lane < 3; lane++) {
                updateLane(lane);
                if (laneState[lane] > 0) {
                    if (laneState[lane] == 2) {
                        // Flying enemies animate over their three frames; fruit uses one image.
                        graphics.drawImage(obstacleImages[lane * 3 + phase % 3], laneX[lane], centerY2 + 72 + lane * 42, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        graphics.drawImage(obstacleImages[lane * 3], laneX[lane], centerY2 + 72 + lane * 42, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
            }

            graphics.drawImage(flyImages[frame], centerX2 - 25, centerY2 + 77 + selectedLane * 42, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            drawResultPanel(hits, agilityObjectCount());
        }

        drawScoreBar(hits, step, agilityObjectCount());
        // step counts every object that left play, caught or not, and the game ends when it
        // reaches agilityObjectCount().
        if (agilityObjectCount() == step) {
            finishAction();
        }

    }

    /**
     * Stamina game: each round the dragon must be tapped up to offsetY -80 before it sinks to +80
     * or the bar empties, and hitPhase then plays the round's result. step and hits count rounds
     * and wins, and the game ends at staminaRoundCount() only once the last result animation has
     * finished.
     */
    public void runStaminaMinigame() {
        if (!resultShown) {
            drawSkyStrip();
            drawClouds(69, 200);
            if (hitPhase == 0) {
                graphics.drawImage(flyImages[frame], centerX2, centerY2 + 140 + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                // A press skips the idle wing animation for one frame; otherwise the wings toggle
                // between frames 1 and 2 and lift the dragon 2 px on each fifth phase.
                if (pressedThisFrame) {
                    pressedThisFrame = false;
                } else {
                    if (phase % 3 < 2) {
                        graphics.drawImage(effectImage, centerX2, centerY2 + 115 + offsetY + phase % 3 * 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    if (frame == 0) {
                        frame = 1;
                    } else if (frame == 1) {
                        if (phase % 5 == 0) {
                            frame = 2;
                            offsetY -= 2;
                        }
                    } else if (frame == 2) {
                        frame = 1;
                    }
                }
            }

            if (barValue != BAR_FULL && barValue != 0) {
                graphics.drawImage(buttonImages[phase % 2], centerX2 - 86, centerY2 + 208, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(buttonImages[2], centerX2 - 86, centerY2 + 195 + phase % 2 * 4, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(trainImages[20 + barValue / 20], centerX2 - 65, centerY2 + 185, Graphics.TOP | Graphics.HCENTER);
            }

            // Only a playing round runs the clock, so tick and barValue stop while a result
            // animates.
            if (hitPhase == 0) {
                drawScoreBar(hits, step + 1, staminaRoundCount());
                tick++;
                barValue--;
            } else {
                if (roundWon) {
                    graphics.drawImage(trainImages[14], centerX2, textY + 17, Graphics.BOTTOM | Graphics.HCENTER);
                    if (hitPhase % 4 > 0) {
                        graphics.drawImage(trainImages[14 + hitPhase % 4], centerX2, textY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    graphics.drawImage(trainImages[18 + hitPhase % 2], centerX2, textY + 38, Graphics.BOTTOM | Graphics.HCENTER);
                }

                hitPhase++;
                if (hitPhase > 8) {
                    hitPhase = 0;
                    roundWon = false;
                }
            }

            // The dragon sinks by moveStep() every second playing frame, 3 px at level 1, so one
            // 5-px press outweighs one step.
            if (tick % 2 == 0) {
                offsetY += moveStep();
            }

            // Both outcomes reset the bar and position at once, while hitPhase keeps input blocked
            // during the result animation.
            if (offsetY <= -80) {
                hitPhase = 1;
                roundWon = true;
                step++;
                hits++;
                resetStaminaRound();
            } else if (offsetY >= 80 || barValue == 0) {
                hitPhase = 1;
                step++;
                resetStaminaRound();
            }
        } else {
            drawResultPanel(hits, staminaRoundCount());
        }

        if (hitPhase == 0 && staminaRoundCount() == step) {
            finishAction();
        }
    }

    /**
     * Wisdom game: digits scroll left at scrollFactor() px per tick and the player types each one
     * as it crosses the marker. At level 1 scrollFactor() is 6 and endX 96, so digit 0 enters at
     * centerX2 + 96 and reaches the marker at centerX2 − 64 after about 27 ticks. Each answered or
     * missed digit advances digitIndex and step, and the game ends at wisdomDigitCount().
     */
    public void runMathMinigame() {

        if (!resultShown) {
            graphics.drawImage(flyImages[frame], centerX2, centerY2 + 120, Graphics.VCENTER | Graphics.HCENTER);
            int[] stripeColors = {265042, 1005812, 602243, 265042};
            for (int i = 0; i < 4; i++) {
                graphics.setColor(stripeColors[i]);
                graphics.fillRect(centerX2 - 96, centerY2 + 182 + i, 192, 12 - i * 2);
            }

            int laneY = centerY2 + 188;
            graphics.drawImage(trainImages[8], markerX, laneY, Graphics.VCENTER | Graphics.HCENTER);
            int rightEdge = centerX2 + endX;

            for (int digit = 0; digit < wisdomDigitCount(); digit++) {
                // A digit is drawn only while it is left of the right edge, not yet far past the
                // marker, and unanswered (value not -1).
                if (digitX(digit) < rightEdge && digitX(digit) > markerX - 1 - endX - numberImages[0].getWidth() / 10 && digitValues[digit] >= 0) {
                    graphics.setClip(centerX2 - 96, centerY2 + 36, 192, 174);
                    drawNumberBadge(digitX(digit) + numberImages[0].getWidth() / 20, laneY, digitValues[digit]);
                }
            }

            int passed = 0;

            for (int i = 0; i < digitIndex; i++) {
                passed += spacing[i];
            }

            // targetX is the current digit's x, the same sum digitX uses without the half-digit
            // shift; the key handler compares it with markerX ± 10.
            targetX = rightEdge - scrollTicks * scrollFactor() + passed;
            // the current digit scrolled past the marker without an answer
            if (targetX < markerX - 10) {
                digitEffect = 2;
                digitValues[digitIndex] = -1;
                digitIndex++;
                step++;
            }

            graphics.setClip(centerX2 - 96, centerY2 + 36, 192, 174);
            // digitEffect 1 plays a 5-frame hit effect and 2 a 3-frame miss effect; both return to 0
            // afterwards.
            if (digitEffect == 1) {
                if (frameCount < 5) {
                    graphics.drawImage(effectImages[frameCount], centerX2, centerY2 + 120, Graphics.VCENTER | Graphics.HCENTER);
                }

                if (frameCount < 3) {
                    graphics.drawImage(trainImages[11], centerX2, laneY - 30, Graphics.VCENTER | Graphics.HCENTER);
                }

                if (frameCount == 0) {
                    graphics.drawImage(trainImages[9], markerX, laneY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (frameCount == 1) {
                    graphics.drawImage(trainImages[10], markerX, laneY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (frameCount == 2) {
                    graphics.drawImage(trainImages[10], markerX, laneY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (frameCount == 5) {
                    frameCount = 0;
                    digitEffect = 0;
                }

                frameCount++;
            } else if (digitEffect >= 2) {
                if (frameCount == 0) {
                    graphics.drawImage(trainImages[12], missX + numberImages[0].getWidth() / 20, laneY, Graphics.VCENTER | Graphics.HCENTER);
                }

                if (frameCount < 3) {
                    graphics.drawImage(trainImages[13], centerX2, laneY - 30, Graphics.VCENTER | Graphics.HCENTER);
                } else if (frameCount == 3) {
                    frameCount = 0;
                    digitEffect = 0;
                }

                frameCount++;
            }
        } else {
            drawResultPanel(hits, wisdomDigitCount());
        }

        drawScoreBar(hits, step, wisdomDigitCount());
        if (wisdomDigitCount() == step) {
            finishAction();
        }

        // scrollTicks advances on every call, so digits keep their pace whether or not a key
        // arrives.
        scrollTicks++;
    }

    /**
     * Score and round out of ROUND_COUNT for the care games, 155 px below centerY2.
     */
    public void drawCareScoreBar(int score, int round) {

        game.drawDigits(centerX2 - 94 + GameCanvas.digitCount(score) * (numberImages[3].getWidth() / 10 + 1), centerY2 + 155, numberImages[3].getWidth() / 10 + 1, score, numberImages[3]);
        game.drawDigits(centerX2 + 85 - 2 * (numberImages[2].getWidth() / 10 + 1), centerY2 + 155, numberImages[2].getWidth() / 10 + 1, round, numberImages[2]);
        graphics.drawImage(numberImages[4], centerX2 + 85 - numberImages[2].getWidth() / 10 + 1, centerY2 + 155, Graphics.TOP | Graphics.LEFT);
        game.drawDigits(centerX2 + 85, centerY2 + 155, numberImages[2].getWidth() / 10 + 1, ROUND_COUNT, numberImages[2]);
    }

    /**
     * Hand game over five rounds, driven by phaseTimer: 0–5 shows three hands with blinking key
     * numbers, 6–65 counts a badge down from 5 to 0 as 5 − (t − 6) / 10, 66–75 shows both hands
     * and 76 scores. A key 1–3 during the countdown jumps to 66, and with no answer the player's
     * hand is random. While waiting, the result shows, then phaseTimer 14 starts the next round
     * or, after round 4, phaseTimer 13 scores the game.
     */
    public void runHandGame() {

        graphics.drawImage(selectImages[21], centerX2 - 23, centerY2 + 160, Graphics.BOTTOM | Graphics.HCENTER);
        drawDragon(selectedDragon, centerX2 - 23, centerY2 + 159);
        graphics.drawImage(selectImages[21], centerX2 + 23, centerY2 + 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(heroImages[phase % 2], centerX2 + 20, centerY2 + 159, Graphics.BOTTOM | Graphics.HCENTER);
        drawCareScoreBar(gameScore, gameRound + 1);
        if (!waiting) {
            if (phaseTimer >= 76) {
                phaseTimer = 0;
                // a draw replays the round
                if (dragonHand == playerHand) {
                    answered = false;
                    return;
                }

                waiting = true;
                // gameScore counts rounds where dragonWins() returns true.
                if (dragonWins()) {
                    gameScore++;
                }
            } else if (phaseTimer >= 66) {

                if (!answered) {
                    playerHand = GameCanvas.randomRange(0, 2);
                    answered = true;
                }

                graphics.drawImage(careImages[7], centerX2 - 60, centerY2 + 74, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(careImages[7], centerX2 + 60, centerY2 + 74, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(careImages[8], centerX2 - 60, centerY2 + 74, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(careImages[9], centerX2 + 60, centerY2 + 74, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(careImages[1 + dragonHand], centerX2 - 60, centerY2 + 77, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawImage(careImages[4 + playerHand], centerX2 + 60, centerY2 + 77, Graphics.BOTTOM | Graphics.HCENTER);
            } else {

                for (int hand = 0; hand < 3; hand++) {
                    graphics.drawImage(careImages[0], centerX2 - 9 + hand * 35, centerY2 + 38, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(careImages[1 + hand], centerX2 + 7 + hand * 35, centerY2 + 67, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (phaseTimer >= 6 || phaseTimer % 2 == 1) {
                    // drawDigits draws 123 with 35-px spacing, putting 1, 2 and 3 over the three
                    // hands; before phaseTimer 6 it shows only on odd frames.
                    game.drawDigits(centerX2 + 79, centerY2 + 50, 35, 123, numberImages[0]);
                }

                if (phaseTimer >= 6) {
                    drawNumberBadge(centerX2, textY, 5 - (phaseTimer - 6) / 10);
                }

                if (phaseTimer == 0) {
                    // dragonHand is picked once per round, at phaseTimer 0.
                    dragonHand = GameCanvas.randomRange(0, 2);
                }

            }
        } else if (phaseTimer > 12) {
            // gameRound 4 is the fifth and last round, matching the 5 shown by drawCareScoreBar.
            if (gameRound == 4) {
                if (phaseTimer == 13) {
                    finishGame(gameScore);
                }

                drawPressureText();
            } else if (phaseTimer == 14) {
                phaseTimer = 0;
                waiting = false;
                dragonHand = 0;
                playerHand = 0;
                answered = false;
                gameRound++;

            }
        } else {
            int resultImage;
            if (dragonWins()) {
                resultImage = 10;
            } else {
                resultImage = 12;
            }

            // The result images slide down 10 px per frame for five frames, then hold at textY −
            // 8.
            if (phaseTimer < 5) {
                graphics.drawImage(careImages[resultImage], centerX2, textY - 38 + phaseTimer * 10, Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(careImages[resultImage + 1], centerX2, textY - 38 + phaseTimer * 10, Graphics.VCENTER | Graphics.LEFT);
            } else {
                graphics.drawImage(careImages[resultImage], centerX2, textY - 8, Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(careImages[resultImage + 1], centerX2, textY - 8, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        // The tie return above skips this increment, so a replayed round starts at phaseTimer 0
        // and picks a new dragonHand.
        phaseTimer++;
    }

    /**
     * Quiz on the same five-round timeline: 0–5 shows the question, 6–65 the three options with
     * the countdown badge, 66–75 the chosen answer or dots, and 76 scores with isQuizCorrect().
     * There is no replay, and each new round draws a question through pickQuestion.
     */
    public void runQuizDialog() {

        graphics.drawImage(selectImages[21], centerX2 + 23, centerY2 + 160, Graphics.BOTTOM | Graphics.HCENTER);
        drawDragon(selectedDragon, centerX2 + 23, centerY2 + 159);
        graphics.drawImage(selectImages[21], centerX2 - 23, centerY2 + 160, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(heroImages[phase % 2], centerX2 - 26, centerY2 + 159, Graphics.BOTTOM | Graphics.HCENTER);
        drawCareScoreBar(quizScore, quizRound + 1);
        if (!waiting) {
            if (phaseTimer >= 76) {
                phaseTimer = 0;
                waiting = true;
                if (isQuizCorrect()) {
                    quizScore++;
                }
            } else if (phaseTimer >= 66) {
                drawQuizPanel(careImages, 17, centerX2 - 88, centerY2 + 60, 176, 16);
                graphics.drawImage(careImages[20], centerX2 - 40, centerY2 + 87, Graphics.TOP | Graphics.RIGHT);
                if (answered) {
                    // choices maps the chosen row to an option number, so the text shown is the
                    // answer line the player picked.
                    String s = quizOptions[choices[selectedOption]];
                    game.textRenderer.drawCjkText(s, centerX2 - GameCanvas.textWidth(s) / 2, centerY2 + 69, false);
                } else {
                    String s1 = "......";
                    game.textRenderer.drawCjkText(s1, centerX2 - GameCanvas.textWidth(s1) / 2, centerY2 + 69, false);
                }
            } else if (phaseTimer >= 6) {
                drawQuizPanel(careImages, 14, centerX2 - 88, textY, 176, 2);
                graphics.setColor(14586450);
                // The highlight moves 18 px per option, matching the option rows.
                graphics.fillRect(centerX2 - 86, textY - 15 + selectedOption * 18, 172, 15);
                game.textRenderer.drawCjkText(quizOptions[0], centerX2 - 82, centerY2 + 68, false);

                for (int option = 0; option < 3; option++) {
                    game.textRenderer.drawCjkText((option + 1) + "." + quizOptions[choices[option]], centerX2 - 82, centerY2 + 89 + option * 18, false);
                }

                drawNumberBadge(centerX2 + 62, textY + 22, 5 - (phaseTimer - 6) / 10);
            } else {
                drawQuizPanel(careImages, 17, centerX2 - 88, centerY2 + 59, 176, 16);
                graphics.drawImage(careImages[21], centerX2 + 40, centerY2 + 86, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawCjkText(quizOptions[0], centerX2 - 82, centerY2 + 68, false);
            }
        } else if (phaseTimer > 12) {
            if (quizRound == 4) {
                if (phaseTimer == 13) {
                    finishGame(quizScore);
                }

                drawPressureText();
            } else if (phaseTimer == 14) {
                phaseTimer = 0;
                waiting = false;
                selectedOption = 0;
                answered = false;
                quizRound++;
                pickQuestion();
            }
        } else {
            int resultImage;
            if (isQuizCorrect()) {
                resultImage = 10;
            } else {
                resultImage = 12;
            }

            if (phaseTimer < 5) {
                graphics.drawImage(careImages[resultImage], centerX2, textY - 38 + phaseTimer * 10, Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(careImages[resultImage + 1], centerX2, textY - 38 + phaseTimer * 10, Graphics.VCENTER | Graphics.LEFT);
            } else {
                graphics.drawImage(careImages[resultImage], centerX2, textY - 8, Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(careImages[resultImage + 1], centerX2, textY - 8, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        phaseTimer++;
    }

    /**
     * Draws a horizontal panel from three images, images[i] as the left cap, images[i + 1] tiled
     * and images[i + 2] as the right cap, spanning x to x + totalWidth. OR-ing 8 (Graphics.RIGHT)
     * or 4 (Graphics.LEFT) into anchorFlags fixes the horizontal anchor, so callers pass only the
     * vertical part.
     */
    public void drawQuizPanel(Image[] images, int i, int x, int y, int totalWidth, int anchorFlags) {

        graphics.drawImage(images[i], x + images[i].getWidth(), y, anchorFlags | 8);

        // The <= adds one extra tile, so the middle reaches the right cap even when the span is
        // not a whole number of tiles.
        for (int tile = 0; tile <= (totalWidth - (images[i].getWidth() + images[i + 2].getWidth())) / images[i + 1].getWidth(); tile++) {
            graphics.drawImage(images[i + 1], x + images[i].getWidth() + tile * images[i + 1].getWidth(), y, anchorFlags | 4);
        }

        graphics.drawImage(images[i + 2], x + totalWidth, y, anchorFlags | 8);
    }

    /**
     * Key entry point: nothing happens unless canAct; keys then go to the grid navigation below,
     * the inventory, the action area or the open slot menu by screenMode. Negative codes pair with
     * number keys, -3 with 4, -4 with 6, -1 and -2 with 2 and 8, -5 with 5, and -7 backs out
     * throughout.
     */
    public void onKey(int key) {
        if (GameCanvas.verifyTimerB()) {
            return;
        }

        if (!canAct) {
            return;
        }

        switch (screenMode) {
            case 0:
                if (key == -6) {
                    game.openOverlay();
                } else if (key != -3 && key != Canvas.KEY_NUM4) {
                    if (key != -4 && key != Canvas.KEY_NUM6) {
                        if (key != -1 && key != -2 && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM8) {
                            if (key == -5 || key == Canvas.KEY_NUM5) {
                                // Confirm opens what the slot holds: for kind 0 the egg inventory,
                                // if it has flag-14 items; for kind 1 the egg menu; for a dead
                                // dragon the dead menu (never for slot 0); otherwise the dragon
                                // menu.
                                if (GameCanvas.dragonStates[selectedDragon].kind == 0) {
                                    if (game.inventory.hasUseFlag(14)) {
                                        screenMode = 1;
                                        game.inventory.reset();
                                        game.inventory.setMode(12);
                                    } else {
                                        game.showPopUp(54);
                                    }
                                } else if (GameCanvas.dragonStates[selectedDragon].kind == 1) {
                                    screenMode = 6;
                                } else if (selectedDragon > 0 && GameCanvas.dragonStates[selectedDragon].stats[3] == 0) {
                                    screenMode = 8;
                                } else {
                                    screenMode = 7;
                                }
                            }
                        } else {
                            // Up and down both swap rows, since there are only two: slot 1 goes to
                            // 4 and back.
                            if (selectedDragon > 2) {
                                selectedDragon -= 3;
                            } else {
                                selectedDragon += 3;
                            }

                            cursorLift = 1;
                        }
                    } else {
                        if (selectedDragon % 3 == 2) {
                            selectedDragon -= 2;
                        } else {
                            selectedDragon++;
                        }

                        cursorLift = 1;
                    }
                } else {
                    if (selectedDragon % 3 == 0) {
                        selectedDragon += 2;
                        cursorLift = 1;
                    } else {
                        selectedDragon--;
                        cursorLift = 1;
                    }
                }
                return;
            case 1:
            case 2:
            case 4:
            case 5:
                handleInventoryKeys(key);
                return;
            case 3:
                handleMinigameKeys(key);
                return;
            case 6:
                handleEggMenuKeys(key);
                return;
            case 7:
                handleDragonMenuKeys(key);
                return;
            case 8:
                handleDeadMenuKeys(key);
                return;
            default:
                return;
        }

    }

    /**
     * Egg menu: row 0 incubates, row 1 hatches and row 2 clears the slot. Keys 1–3 select a row
     * (key − 49) and fall into confirm, and confirm falls into the back key and closes the menu,
     * unless a branch opened an inventory and left with break.
     */
    public void handleEggMenuKeys(int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                subMenuIndex = key - 49;
                //$FALL-THROUGH$
            case -5:
                if (subMenuIndex == 0) {
                    // Refusing at 10 stars keeps incubateChances indices within 0–9.
                    if (GameCanvas.dragonStates[selectedDragon].stars < 10) {
                        if (game.inventory.hasUseFlag(15)) {
                            subMenuIndex = 0;
                            screenMode = 2;
                            game.inventory.reset();
                            game.inventory.setMode(13);
                            break;
                        }
                        game.showPopUp(55);
                    } else {
                        game.showPopUp(66);
                    }
                } else if (subMenuIndex == 1) {
                    if (game.inventory.hasUseFlag(16)) {
                        subMenuIndex = 0;
                        screenMode = 4;
                        game.inventory.reset();
                        game.inventory.setMode(14);
                        break;
                    }
                    game.showPopUp(57);
                } else if (subMenuIndex == 2) {
                    // Slot 0 cannot be cleared; any other slot asks with popup 39, which getState
                    // answers by emptying it.
                    if (selectedDragon == 0) {
                        game.showPopUp(48);
                    } else {
                        game.showPopUp(39);
                    }
                }
                //$FALL-THROUGH$
            case -7:
                screenMode = 0;
                subMenuIndex = 0;
                break;
            case -2:
                subMenuIndex = (subMenuIndex + 1) % 3;
                break;
            case -1:
                // (i + 2) % 3 is i − 1 with wrap-around.
                subMenuIndex = (subMenuIndex + 2) % 3;
                break;
            default:
                break;
        }

    }

    /**
     * Dragon menu: row 0 opens the action area, row 1 makes the dragon active through popup 81,
     * and row 2 clears the slot; it has the same fall-through layout as the egg menu.
     */
    public void handleDragonMenuKeys(int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                subMenuIndex = key - 49;
                //$FALL-THROUGH$
            case -5:
                if (subMenuIndex == 0) {
                    if (GameCanvas.dragonStates[selectedDragon].activity == 0) {
                        // Entering mode 3 loads the flying sheet for this dragon's stage;
                        // resetAction drops it again.
                        screenMode = 3;
                        flyImages = GameCanvas.loadImageSheet("dragonFlying" + getDragonStage(selectedDragon));
                        submenuShown = 1;
                        busy = true;
                        break;
                    }
                    // A dragon with an activity gets one popup per activity, and getState cancels
                    // the activity when it is confirmed.
                    if (GameCanvas.dragonStates[selectedDragon].activity == 1) {
                        game.showPopUp(40);
                    } else if (GameCanvas.dragonStates[selectedDragon].activity == 2) {
                        game.showPopUp(41);
                    } else if (GameCanvas.dragonStates[selectedDragon].activity == 3) {
                        game.showPopUp(42);
                    }
                } else if (subMenuIndex == 1) {
                    if (selectedDragon == game.activeDragon) {
                        game.showPopUp(46);
                    } else {
                        game.showPopUp(81);
                    }
                } else if (subMenuIndex == 2) {
                    // Slot 0 and the active dragon cannot be cleared.
                    if (selectedDragon == 0) {
                        game.showPopUp(48);
                    } else if (selectedDragon == game.activeDragon) {
                        game.showPopUp(32);
                    } else {
                        game.showPopUp(39);
                    }
                }
                //$FALL-THROUGH$
            case -7:
                screenMode = 0;
                subMenuIndex = 0;
                break;
            case -2:
                subMenuIndex = (subMenuIndex + 1) % 3;
                break;
            case -1:
                subMenuIndex = (subMenuIndex + 2) % 3;
                break;
            default:
                break;
        }
    }

    /**
     * Dead-dragon menu with two rows, revive and clear; up and down both toggle between them.
     */
    public void handleDeadMenuKeys(int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
                subMenuIndex = key - 49;
                //$FALL-THROUGH$
            case -5:
                if (subMenuIndex == 0) {
                    if (game.inventory.hasUseFlag(17)) {
                        subMenuIndex = 0;
                        screenMode = 5;
                        game.inventory.reset();
                        game.inventory.setMode(15);
                        break;
                    }
                    game.showPopUp(82);
                } else if (subMenuIndex == 1) {
                    if (selectedDragon == 0) {
                        game.showPopUp(48);
                    } else {
                        game.showPopUp(39);
                    }
                }
                //$FALL-THROUGH$
            case -7:
                screenMode = 0;
                subMenuIndex = 0;
                break;
            case -2:
            case -1:
                subMenuIndex = (subMenuIndex + 1) % 2;
                break;
            default:
                break;
        }
    }

    /**
     * Passes the key to the inventory first, then reacts: back closes the item detail or leaves
     * the inventory, and confirm on an item opens the confirmation popup for the mode, which
     * getState then acts on.
     */
    public void handleInventoryKeys(int key) {

        if (GameCanvas.verifyTimerB()) {
            return;
        }

        game.inventory.handleKey(key);

        switch (key) {
            default:
                break;
            case -7:
                if (game.inventory.detailOpen) {
                    game.inventory.closeDetail();
                } else if (screenMode != 3) {
                    screenMode = 0;
                } else {
                    actionIndex = 0;
                    submenuShown = 0;
                    act = 0;
                    if (GameCanvas.dragonStates[selectedDragon].activity == 1) {
                        resetAction();
                    }
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
                // A cursor at or past itemCount sits on no item, so confirm does nothing.
                if (game.inventory.cursor < game.inventory.itemCount) {
                    if (screenMode == 1) {
                        game.showPopUp(37);
                    } else if (screenMode == 2) {
                        game.showPopUp(35);
                    } else if (screenMode == 4) {
                        game.showPopUp(34);
                    } else if (screenMode == 5) {
                        game.showPopUp(36);
                    } else if (screenMode == 3) {
                        // Items are offered only to a dragon not on a trip. 203 asks with popup 50
                        // for kind 4 and 45 otherwise, and any other item asks with 38. getState()
                        // treats 38 and 45 alike.
                        if (GameCanvas.dragonStates[selectedDragon].activity == 0) {
                            if (game.selectedItemId() == 203) {
                                if (GameCanvas.dragonStates[selectedDragon].kind == 4) {
                                    game.showPopUp(50);
                                } else {
                                    game.showPopUp(45);
                                }
                            } else {
                                game.showPopUp(38);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Keys in the action area, by act. While a result panel shows only confirm works, ending the
     * action. Training games quit through popup 150, care games go to handleGameKeys, and the
     * menus move their selection and start games or popups.
     */
    public void handleMinigameKeys(int key) {

        if (resultShown) {
            if (key == -5 || key == Canvas.KEY_NUM5) {
                endAction();
            }
            return;
        }
        if (act == 5) {
            if (key == -5 || key == Canvas.KEY_NUM5) {
                // A throw resets phase so the food starts from the dragon; only one throw is
                // allowed per drop.
                if (!feedRequested) {
                    phase = 0;
                    flashing = true;
                    feedRequested = true;
                    grabbed = false;
                }
            } else if (key == -7) {
                game.showPopUp(150);
            }
            return;
        }
        if (act == 6) {
            if (key == -2 || key == Canvas.KEY_NUM8) {
                if (selectedLane < 2) {
                    selectedLane++;
                    pickupEffect = 0;
                }
            } else if (key == -1 || key == Canvas.KEY_NUM2) {
                if (selectedLane > 0) {
                    selectedLane--;
                    pickupEffect = 0;
                }
            } else if (key == -7) {
                game.showPopUp(150);
            }
            return;
        }
        if (act == 7) {
            if (key == -7) {
                game.showPopUp(150);
                return;
            }
            // Keys are ignored until the current digit is on screen.
            if (targetX >= centerX2 + 96) {
                return;
            }
            if (targetX > markerX + 10) {
                // answering before the digit reaches the marker counts as a miss
                if (key >= 48 && key <= 57) {
                    missX = digitX(digitIndex);
                    inputDigit = key;
                    frameCount = 0;
                    digitEffect = 2;
                    digitValues[digitIndex] = -1;
                    digitIndex++;
                    step++;
                }
            } else if (targetX <= markerX + 10 && targetX >= markerX - 10) {
                // Inside the ±10 px window a digit key sets inputDigit, and the key then resolves
                // the digit against inputDigit as it stands: a match scores, anything else is a
                // miss.
                if (key >= 48 && key <= 57) {
                    inputDigit = key - 48;
                    frameCount = 0;
                }

                if (digitValues[digitIndex] == inputDigit) {
                    digitValues[digitIndex] = -1;
                    digitIndex++;
                    hits++;
                    step++;
                    digitEffect = 1;
                } else {
                    missX = digitX(digitIndex);
                    digitEffect = 2;
                    digitValues[digitIndex] = -1;
                    digitIndex++;
                    step++;
                }
            }
        } else {
            if (act == 8) {
                if (key == -5 || key == Canvas.KEY_NUM5) {
                    // Each press advances the wing frame and lifts the dragon 5 px.
                    frame = (frame + 1) % 3;
                    pressedThisFrame = true;
                    offsetY -= 5;
                } else if (key == -7) {
                    game.showPopUp(150);
                }
                return;
            }
            if (act == 2) {
                handleInventoryKeys(key);
                return;
            }
            if (act == 9 || act == 10) {
                handleGameKeys(key);
                return;
            }
        }
        if (act == 1) {
            if (key == Canvas.KEY_NUM4 || key == -3) {
                actionIndex = (actionIndex + 3) % 4;
            } else if (key == -4 || key == Canvas.KEY_NUM6) {
                actionIndex = (actionIndex + 1) % 4;
            } else if (key == -5 || key == Canvas.KEY_NUM5) {
                // doneToday[0–3] lets each training game run once per day, and stats[0] at 90 or
                // more blocks training with popup 67. finishAction adds 5 to that stat per run,
                // and finishGame lowers it after care games with at least one point.
                if (GameCanvas.dragonStates[selectedDragon].doneToday[actionIndex] > 0) {
                    game.showPopUp(47);
                } else {
                    if (GameCanvas.dragonStates[selectedDragon].stats[0] >= 90) {
                        game.showPopUp(67);
                        return;
                    }

                    // endAction stops the sound started here.
                    GameCanvas.sound.play("inner", true);
                    submenuShown = 0;
                    act = 5 + actionIndex;
                    setupAction();
                }
            } else if (key == -7) {
                act = 0;
                actionIndex = 0;
            }
            return;
        }
        if (act == 3) {
            if (key == -3 || key == Canvas.KEY_NUM4) {
                actionIndex = (actionIndex + 1) % 2;
            } else if (key == -4 || key == Canvas.KEY_NUM6) {
                actionIndex = (actionIndex + 1) % 2;
            } else if (key == -5 || key == Canvas.KEY_NUM5) {
                // Care games use doneToday[4] and [5], the same act − 5 index finishGame marks.
                if (GameCanvas.dragonStates[selectedDragon].doneToday[actionIndex + 4] > 0) {
                    game.showPopUp(47);
                } else {
                    submenuShown = 0;
                    act = 9 + actionIndex;
                    // Only the quiz needs setup; the hand game starts from the fields
                    // leaveCareGame zeroed.
                    if (act == 10) {
                        initQuiz();
                    }
                }
            } else if (key == -7) {
                act = 0;
                actionIndex = 0;
            }
            return;
        }
        if (act == 4) {
            if (GameCanvas.dragonStates[selectedDragon].activity == 0) {

                if (key == -3 || key == Canvas.KEY_NUM4) {
                    actionIndex = (actionIndex + 1) % 2;
                } else if (key == -4 || key == Canvas.KEY_NUM6) {
                    actionIndex = (actionIndex + 1) % 2;
                } else if (key == -5 || key == Canvas.KEY_NUM5) {
                    // Popup 43 or 44 asks for a trip, and getState starts activity 2 or 3 on
                    // confirm.
                    game.showPopUp(43 + actionIndex);
                } else if (key == -7) {
                    actionIndex = 0;
                    act = 0;
                }
            } else if (key == -7) {
                // While the dragon is away only back works, and it leaves the action area.
                resetAction();
            }

            return;
        }
        if (act == 0) {
            if (key == -3 || key == Canvas.KEY_NUM4) {
                // Group 1 opens the feed inventory, so its submenu strip is hidden (submenuShown 0).
                actionGroup = (actionGroup + 3) % 4;
                submenuShown = 1;
                if (actionGroup == 1) {
                    submenuShown = 0;
                }
            } else if (key == -4 || key == Canvas.KEY_NUM6) {
                actionGroup = (actionGroup + 1) % 4;
                submenuShown = 1;
                if (actionGroup == 1) {
                    submenuShown = 0;
                }
            } else if (key == -5 || key == Canvas.KEY_NUM5 || key == -2) {
                act = 1 + actionGroup;
                if (act == 2) {
                    if (game.inventory.hasUseFlag(13)) {
                        game.inventory.reset();
                        game.inventory.setMode(11);
                    } else {
                        act = 0;
                        game.showPopUp(56);
                    }
                }
            } else if (key == -7) {
                resetAction();
            }

            return;
        }
    }

    /**
     * Care-game keys: before phaseTimer 6 only quit works, from 6 to 65 the player answers, which
     * jumps phaseTimer to 66, and from 66 keys are ignored until the round is waiting.
     */
    public void handleGameKeys(int key) {
        if (waiting) {
            // After the final round has been scored (finishGame at phaseTimer 13), confirm returns
            // to the care menu. In earlier rounds, waiting ends on its own at phaseTimer 14.
            if ((quizRound == 4 || gameRound == 4) && phaseTimer > 13 && (key == -5 || key == Canvas.KEY_NUM5)) {
                leaveCareGame();
            }
            return;
        }

        if (phaseTimer < 66) {
            if (key == -7) {
                game.showPopUp(150);
                return;
            }
            if (phaseTimer >= 6) {
                if (act == 9) {
                    // Keys 1–3 (codes 49–51) pick hands 0–2.
                    if (!answered && key >= 49 && key <= 51) {
                        playerHand = key - 49;
                        phaseTimer = 66;
                        answered = true;
                    }
                } else if (act == 10 && !answered) {
                    switch (key) {
                        case -2:
                            selectedOption = (selectedOption + 1) % 3;
                            break;
                        case -1:
                            selectedOption = (selectedOption + 2) % 3;
                            break;
                        case Canvas.KEY_NUM1:
                            selectedOption = 0;
                            answered = true;
                            break;
                        case Canvas.KEY_NUM2:
                            selectedOption = 1;
                            answered = true;
                            break;
                        case Canvas.KEY_NUM3:
                            selectedOption = 2;
                            answered = true;
                            break;
                        default:
                            break;
                    }

                    // A number key answers at once; fire answers with the highlighted row.
                    if (answered || key == -5) {
                        phaseTimer = 66;
                        answered = true;
                    }
                }
            }
        }
    }

    /**
     * Clears stat and skill points, skill levels, cooldowns and learned skills in party[1].
     */
    public void resetPartySkills() {
        GameCanvas.party[1].attackBonus = 0;
        GameCanvas.party[1].defenseBonus = 0;
        GameCanvas.party[1].selectedSkill = -1;

        for (int i = 0; i < GameCanvas.party[1].skillCap.length; i++) {
            GameCanvas.party[1].skillCap[i] = 0;
            GameCanvas.party[1].skillCost[i] = 0;
        }

        for (int i = 0; i < GameCanvas.party[1].statBase.length; i++) {
            GameCanvas.party[1].statBase[i] = 0;
        }

    }

    /**
     * Returns 3 after setState asked to leave, saving first, and 2 otherwise. With a popup open it
     * pauses and, when the popup reports state 3 and game.popUpState is 0, performs the popup's
     * action; without one it resets slots flagged in slotStages, starts due hatches and recomputes
     * busy, canAct, pause and phase.
     */
    public int getState() {
        if (partnerStatsChanged) {
            copyFromGlobal();
            partnerStatsChanged = false;
        }

        // setState sets active; the screen then autosaves, writes the slot records and closes any
        // popup before returning 3.
        if (active) {
            if (game.exitRequested) {
                game.prevStage = 5;
            }
            game.autoSave();
            saveAll(!game.autoSaveEnabled);
            game.closePopUp();
            return 3;
        } else if (game.popUpOpen) {

            pause = true;
            busy = true;

            if (game.popUp.getState() == 3) {

                // Only popUpState 0 runs the action; any other step just closes the popup.
                if (game.popUpState == 0) {
                    switch (game.popUpId) {
                        // Early hatch from the hatching inventory: the item is used now and the
                        // hatch effect does the rest.
                        case 34:
                            game.removeItem(game.selectedItemId(), 1);
                            hatchEffect[selectedDragon] = 1;
                            reviving = false;
                            screenMode = 0;
                            break;
                        case 35:
                            // Incubation: the animation starts, and resolveIncubation uses the
                            // item when it ends.
                            incubateTimer = 1;
                            screenMode = 0;
                            break;
                        case 36:
                            game.removeItem(game.selectedItemId(), 1);
                            hatchEffect[selectedDragon] = 1;
                            reviving = true;
                            screenMode = 0;
                            break;
                        case 37:
                            screenMode = 0;
                            // The egg's breed is the item id minus ITEM_EGG_BASE.
                            GameCanvas.dragonStates[selectedDragon] = new CharacterStats(game.selectedItemId() - ITEM_EGG_BASE);
                            game.removeItem(game.selectedItemId(), 1);
                            copyToGlobal();
                            game.showPopUp(58);
                            // Returning here skips game.closePopUp, so the popup just opened stays
                            // up.
                            return 2;
                        case 38:
                        case 45:
                            // Feeding records the item in fedItem and sets activity 1, then
                            // returns to the grid through resetAction.
                            GameCanvas.dragonStates[selectedDragon].fedItem = game.selectedItemId();
                            GameCanvas.dragonStates[selectedDragon].activity = 1;
                            game.removeItem(game.selectedItemId(), 1);
                            copyFromGlobal();
                            copyToGlobal();
                            busy = false;
                            resetAction();
                            break;
                        case 39:
                            dragons[selectedDragon] = new PlayerStats();
                            GameCanvas.dragonStates[selectedDragon] = new CharacterStats();
                            game.showPopUp(59);
                            return 2;
                        case 40:
                        case 41:
                        case 42:
                            // Confirming an activity popup cancels the activity and its progress.
                            GameCanvas.dragonStates[selectedDragon].activityTime = 0;
                            GameCanvas.dragonStates[selectedDragon].activity = 0;
                            break;
                        case 43:
                            submenuShown = 0;
                            actionIndex = 0;
                            act = 4;
                            GameCanvas.dragonStates[selectedDragon].activity = 2;
                            busy = false;
                            break;
                        case 44:
                            submenuShown = 0;
                            actionIndex = 0;
                            act = 4;
                            GameCanvas.dragonStates[selectedDragon].activity = 3;
                            busy = false;
                            break;
                        case 81:
                            // switching the active dragon unequips everything the old one wore
                            for (int j = 0; j < GameCanvas.party[1].gearSlots.length; j++) {
                                if (GameCanvas.party[1].gearSlots[j] > -1) {
                                    game.slots[GameCanvas.party[1].gearSlots[j]].equipped = false;
                                    GameCanvas.party[1].gearSlots[j] = -1;
                                }
                            }

                            // The old dragon's party[1] skills are cleared, then copyFromGlobal
                            // saves party[1], gear and skills cleared, into the old active slot
                            // before activeDragon changes.
                            resetPartySkills();
                            copyFromGlobal();
                            game.activeDragon = selectedDragon;
                            // copyToGlobal after the switch loads the new active dragon's record
                            // into party[1].
                            copyToGlobal();
                            break;
                        case 150:
                            // Quitting still uses up the game for the day; training games end
                            // through endAction and care games through leaveCareGame.
                            GameCanvas.dragonStates[selectedDragon].doneToday[act - 5] = 1;
                            if (act != 9 && act != 10) {
                                endAction();
                                break;
                            }
                            leaveCareGame();
                            break;
                        default:
                            break;
                    }
                }
                game.closePopUp();
            }
            return 2;
        } else {
            // A positive game.slotStages[i] resets that dragon to level 1 and folds the lost
            // levels into its bases: at level 5, 40 HP and 40 MP are added, and the entry is
            // cleared.
            for (int i = 0; i < 6; i++) {
                if (game.slotStages[i] > 0) {
                    dragons[i].exp = 0;
                    dragons[i].baseHp += 10 * (dragons[i].level - 1);
                    dragons[i].baseMp += 10 * (dragons[i].level - 1);
                    dragons[i].level = 1;
                    dragons[i].hp = dragons[i].getMaxHp();
                    dragons[i].mp = dragons[i].getMaxMp();
                    game.slotStages[i] = 0;
                    copyToGlobal();
                } else if (GameCanvas.dragonStates[i].kind == 1 && GameCanvas.dragonStates[i].age[2] >= HATCH_DAYS) {
                    if (screenMode == 3) {
                        GameCanvas.dragonStates[i] = new CharacterStats(GameCanvas.dragonStates[i].breed, GameCanvas.dragonStates[i].stars);
                    } else if (hatchEffect[i] == 0) {
                        if (screenMode >= 6) {
                            screenMode = 0;
                        }
                        hatchEffect[i] = 1;
                        reviving = false;
                    }
                }
            }

            // Inventory modes and incubation keep busy set; mode 3 keeps the value its menus and
            // popups set.
            if (screenMode > 0 && screenMode < 6 && screenMode != 3 || incubateTimer > 0) {
                busy = true;
            } else if (screenMode != 3) {
                busy = false;
            }

            if (!busy) {
                for (int k = 0; k < 6; k++) {
                    if (hatchEffect[k] > 0) {
                        busy = true;
                    }
                }
            }

            if (incubateTimer <= 0 && hitPhase <= 0) {
                canAct = true;
            } else {
                canAct = false;
            }

            if (resultShown) {
                pause = true;
            } else {
                pause = false;
            }

            if (!pause) {
                phase++;
                // phase wraps at 200,000,000 so it never overflows, and it stops while a
                // result is shown.
                phase %= 200000000;
            }

        }
        return 2;
    }

    /**
     * Per-lane state machine for the agility game. An empty lane counts laneTimer down; at 0 with
     * no x it places the start x at the right edge and waits 10–40 frames, and at 0 again it
     * spawns fruit or, on a 30% roll, a flying enemy. A moving object goes laneSpeed() px left per
     * frame (10 at level 1) and scores or ends the game when it meets the dragon.
     */
    public void updateLane(int lane) {

        if (GameCanvas.verifyTimerB()) {
            return;
        }

        if (laneState[lane] > 0) {

            laneX[lane] -= laneSpeed();
            if (laneX[lane] <= centerX2 - 96 - obstacleImages[lane * 3].getWidth()) {
                // Fruit that leaves uncaught still counts as a step; an enemy that leaves does
                // not.
                if (laneState[lane] == 1) {
                    step++;
                }

                laneState[lane] = 0;
                laneX[lane] = 0;
                obstacleImages[lane * 3] = null;
                return;
            }
            // The dragon's lane is hit while the object's x is between centerX2 − 70 and centerX2
            // − 30.
            if (lane == selectedLane && laneX[lane] + 5 <= centerX2 - 25 && laneX[lane] >= centerX2 - 70) {
                if (laneState[lane] > 1) {
                    // Meeting a flying enemy ends the game at once with the current hits.
                    finishAction();
                } else {
                    pickupEffect = 1;
                    hits++;
                    step++;
                    laneState[lane] = 0;
                    laneX[lane] = 0;
                    obstacleImages[lane * 3] = null;
                }
            }
        } else {
            if (laneTimer[lane] > 0) {
                laneTimer[lane]--;
            }

            if (laneTimer[lane] == 0) {
                if (laneState[lane] == 0 && laneX[lane] == 0) {
                    laneX[lane] = centerX2 + 96;
                    laneTimer[lane] = GameCanvas.randomRange(1, 4) * 10;
                    return;
                }
                laneState[lane] = 1;
                // at most two lanes may carry a flying enemy at once
                if (GameCanvas.randomRange(1, 100) > 70) {
                    int flying = 0;
                    for (int k = 0; k < 3; k++) {
                        if (lane != k && laneState[k] > 1) {
                            flying++;
                        }
                    }
                    if (flying < 2) {
                        laneState[lane] = 2;
                    }
                }
                spawnObstacle(lane);
            }
        }
    }

    /**
     * Returns true and counts a hit when point (x, y) is at or right of targetX and strictly
     * inside the drop's height, trimmed by margin at each end and 7 px at the bottom. The strength
     * game passes the food's right edge and top.
     */
    public boolean checkCatch(int x, int y, int targetX, int targetY, int margin) {

        if (x >= targetX && y > targetY + margin && y < targetY - margin + trainImages[3].getHeight() - 7) {
            hits++;
            return true;
        }

        return false;
    }

    /**
     * quizOptions[4] holds the correct option number; the chosen row's option number must match
     * it, and an unanswered round is always wrong.
     */
    public boolean isQuizCorrect() {
        if (choices[selectedOption] == Integer.parseInt(quizOptions[4]) && answered) {
            return true;
        }
        return false;
    }

    public boolean dragonWins() {
        // These three (dragonHand, playerHand) pairs return false. Every other pair returns true, ties
        // included, but runHandGame replays ties before this is consulted.
        if ((dragonHand == 0 && playerHand == 1) || (dragonHand == 1 && playerHand == 2) || (dragonHand == 2 && playerHand == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Resets screenMode to 0 and releases this screen's images, buffers and quiz text, ending by
     * setting game to null.
     */
    public void onEnter() {
        screenMode = 0;
        game.inventory = null;
        game.dateImage = null;
        statusTitle = null;
        statChanges = null;
        laneTimer = null;
        laneX = null;
        laneState = null;
        spacing = null;
        digitValues = null;
        questionOrder = null;
        choices = null;
        cloudY = null;
        cloudSpeed = null;
        cloudTimer = null;
        numberImages = GameCanvas.releaseImages(numberImages);
        stageImages = GameCanvas.releaseImages(stageImages);
        windowImages = GameCanvas.releaseImages(windowImages);
        skyImages = GameCanvas.releaseImages(skyImages);
        selectImages = GameCanvas.releaseImages(selectImages);
        trainImages = GameCanvas.releaseImages(trainImages);
        careImages = GameCanvas.releaseImages(careImages);
        effectImages = GameCanvas.releaseImages(effectImages);
        obstacleImages = GameCanvas.releaseImages(obstacleImages);
        flyImages = GameCanvas.releaseImages(flyImages);
        heroImages = GameCanvas.releaseImages(heroImages);
        if (quizOptions != null) {
            for (int i = 0; i < quizOptions.length; i++) {
                quizOptions[i] = null;
            }

            quizOptions = null;
        }

        if (dragonBodyImages != null) {
            for (int i = 0; i < dragonBodyImages.length; i++) {
                dragonBodyImages[i] = null;
            }

            dragonBodyImages = null;
        }

        if (dragonPartImages != null) {
            for (int i = 0; i < dragonPartImages.length; i++) {
                dragonPartImages[i] = null;
            }

            dragonPartImages = null;
        }

        game = null;
    }

    /**
     * kind − 2 gives stages 0–2 for kinds 2–4; eggs give -1 and kind 0 gives -2, so callers that
     * index sheets with it must hold a grown dragon.
     */
    public int getDragonStage(int slot) {
        return GameCanvas.dragonStates[slot].kind - 2;
    }

    /**
     * Scores a finished care game: it marks the game done for the day, advances time and moves
     * stats[0] by pressureDelta, so 1–4 points give -5 each (3 points, -15), 5 points give -50,
     * and none give +5.
     */
    public void finishGame(int score) {
        game.textRenderer.setIndent(5);
        waiting = true;
        GameCanvas.dragonStates[selectedDragon].doneToday[act - 5] = 1;
        game.advanceTime(2, 1);
        if (score > 0) {
            if (score < 5) {
                pressureDelta = -5 * score;
            } else {
                pressureDelta = -50;
            }
        } else {
            pressureDelta = 5;
        }

        GameCanvas.dragonStates[selectedDragon].addStat(0, pressureDelta);

    }

    /**
     * Ends a training game once; resultShown guards it because the game loops call it on every
     * frame after the end. Experience is hits times a per-act rate (1 at level 1 for every act), a
     * perfect run also adds 1 to the trained stat through addStatBonus, and dragonStates stats 0–2
     * each rise by 5.
     */
    public void finishAction() {

        if (!resultShown) {
            game.textRenderer.setIndent(5);
            GameCanvas.dragonStates[selectedDragon].doneToday[act - 5] = 1;
            resultShown = true;
            // pressureDelta starts at 0 from endAction, so it stays 0 unless every step was a hit.
            if (hits >= step) {
                pressureDelta = 1;
            }

            switch (act) {
                case 5:
                case 8:
                    // Rates grow with expFactor(), which is level squared: at level 10, acts 5 and
                    // 8 give (24900 + 14150) / 14399 = 2 per hit.
                    gainedExp = hits * ((expFactor() * 249 + 14150) / 14399);
                    break;
                case 6:
                    gainedExp = hits * ((expFactor() * 124 + 14275) / 14399);
                    break;
                case 7:
                    gainedExp = hits * ((expFactor() * 499 + 13900) / 14399);
                    break;
                default:
                    break;
            }

            dragons[selectedDragon].addExp(gainedExp);
            dragons[selectedDragon].addStatBonus(act - 5, pressureDelta);
            statChanges[2] = 5;
            statChanges[1] = 5;
            statChanges[0] = 5;
            GameCanvas.dragonStates[selectedDragon].addStat(2, statChanges[2]);
            GameCanvas.dragonStates[selectedDragon].addStat(1, statChanges[1]);
            GameCanvas.dragonStates[selectedDragon].addStat(0, statChanges[0]);
            game.advanceTime(2, 1);
            copyToGlobal();
        }

    }

    /**
     * Runs when the incubation animation ends: a successful roll adds a star, while a failure with
     * the risky item empties the slot and with the safe item only shows popup 64.
     */
    public void resolveIncubation() {
        int roll = GameCanvas.randomRange(0, 99);
        incubateTimer = 0;

        // handleEggMenuKeys refuses incubation at 10 stars, which keeps this index inside the
        // ten-entry table. The success chance falls from 100 at 0 stars to 55 at 9 stars, tested
        // against randomRange(0, 99).
        if (roll < incubateChances[GameCanvas.dragonStates[selectedDragon].stars]) {
            GameCanvas.dragonStates[selectedDragon].stars++;
            game.showPopUp(65);
        } else if (game.selectedItemId() == ITEM_RISKY_BOOST) {
            dragons[selectedDragon] = new PlayerStats();
            GameCanvas.dragonStates[selectedDragon] = new CharacterStats();
            game.showPopUp(63);
        } else if (game.selectedItemId() == ITEM_SAFE_BOOST) {
            game.showPopUp(64);
        }

        // This runs in every outcome, so the chosen item is always consumed. The copy pair after
        // it syncs party[1] with the active slot.
        game.removeItem(game.selectedItemId(), 1);
        copyFromGlobal();
        copyToGlobal();
    }

    /**
     * x of digit index on the wisdom lane, the same scroll as targetX shifted left by half a digit
     * width.
     */
    public int digitX(int index) {

        int passed = 0;

        for (int k = 0; k < index; k++) {
            passed += spacing[k];
        }

        return centerX2 + endX - scrollTicks * scrollFactor() + passed - numberImages[0].getWidth() / 20;
    }

    /**
     * Columns are 68 px apart around centerX: slot 4 is in column 1, at centerX.
     */
    public int slotX(int slot) {
        return centerX - 68 + slot % 3 * 68;
    }

    /**
     * Rows are 77 px apart: slots 3–5 sit at centerY + 69.
     */
    public int slotY(int slot) {
        return centerY - 8 + slot / 3 * 77;
    }

    public Image getPartImage(int slot, int part) {
        return dragonPartImages[getDragonStage(slot)][part];
    }

    /**
     * Level squared, the input to every difficulty and experience formula here.
     */
    public int expFactor() {
        return dragons[selectedDragon].level * dragons[selectedDragon].level;
    }

    /**
     * randomRange(10, 10 + level / 48), so exactly 10 below level 48.
     */
    public int randomFoodSpeed() {
        return GameCanvas.randomRange(10, 9 + (dragons[selectedDragon].level / 48 + 1));
    }

    /**
     * randomRange(3, 5 + level / 30), 3 to 5 at level 1.
     */
    public int randomFallSpeed() {
        return GameCanvas.randomRange(3, 3 + (dragons[selectedDragon].level / 30 + 2));
    }

    /**
     * 10 drops at level 1 and 15 at level 50 ((75000 + 143960) / 14399).
     */
    public int strengthDropCount() {
        return (expFactor() * 30 + 143960) / 14399;
    }

    /**
     * Pixels per frame for agility objects: 10 at level 1 and 11 at level 50.
     */
    public int laneSpeed() {
        return (expFactor() * 10 + 143980) / 14399;
    }

    /**
     * 20 objects at level 1 (287980 / 14399) and 30 at level 50.
     */
    public int agilityObjectCount() {
        return (expFactor() * 60 + 287920) / 14399;
    }

    /**
     * Sink per step in the stamina game: 3 at level 1 and 6 at level 50.
     */
    public int moveStep() {
        return (dragons[selectedDragon].level * 4 + 180) / 55;
    }

    public int staminaRoundCount() {
        // Rounds in the act 8 game. The divisor is twice strengthDropCount's, so it gives 143990 / 28798
        // = 5 at level 1.
        return (expFactor() * 30 + 143960) / 28798;
    }

    public int wisdomDigitCount() {
        // Digit count in the act 7 game, using the same formula as strengthDropCount (10 at level 1).
        // setupAction also sizes digitValues and spacing with it, so every loop over digits
        // relies on it returning the same value for the whole game.
        return (expFactor() * 30 + 143960) / 14399;
    }

    /**
     * Scroll speed of the wisdom digits: 6 px per tick at level 1 and 7 at level 50.
     */
    public int scrollFactor() {
        return (expFactor() * 9 + 86385) / 14399;
    }

    /**
     * Leaves the action area for the grid, dropping the flying sheet and clearing busy.
     */
    public void resetAction() {
        if (GameCanvas.verifyTimerA()) {
            return;
        }
        actionIndex = 0;
        act = 0;
        actionGroup = 0;
        screenMode = 0;
        flyImages = null;
        busy = false;
    }

    public void resetStaminaRound() {
        barValue = BAR_FULL;
        offsetY = 0;
    }

    public void spawnObstacle(int index) {
        Image[] images = null;

        // Fruit uses one image at index * 3. A flying mob fills frames index * 3 to index * 3 + 2,
        // which render animates with phase % 3. updateLane nulls only the first frame when
        // an object leaves.
        if (laneState[index] == 1) {
            images = GameCanvas.loadImageSheet("fruit");
            obstacleImages[index * 3] = images[GameCanvas.randomRange(0, 3)];
        } else if (laneState[index] == 2) {
            // Enemy sheets are airMob1 to airMob5, picked at random per spawn.
            int mobType = GameCanvas.randomRange(1, 5);
            images = GameCanvas.loadImageSheet("airMob/airMob" + mobType);
            for (int frameIndex = 0; frameIndex < 3; frameIndex++) {
                obstacleImages[index * 3 + frameIndex] = images[frameIndex];
            }

            images = null;
        } else {
            obstacleImages[index * 3] = GameCanvas.loadImage("rock");
        }
    }

    /**
     * Loads the sheets used in every mode; the dragon sheet arrays start empty and
     * loadDragonImages fills them. Only hero images 2 and 3 are kept, the two frames that
     * heroImages[phase % 2] alternates.
     */
    public void loadImages() {
        game.dateImage = GameCanvas.loadImage("dateString");
        dragonPartImages = new Image[3][];
        dragonBodyImages = new Image[4][];
        loadBackground();
        windowImages = GameCanvas.loadImageSheet("nurtureWindow");
        careImages = GameCanvas.loadImageSheet("nurtureTakeCare");
        numberImages = GameCanvas.loadImageSheet("nurtureNumber");
        effectImages = GameCanvas.loadImageSheet("effect/effectDragon");
        trainImages = GameCanvas.loadImageSheet("nurtureTraining");
        deadAirImages = GameCanvas.loadImageSheet("effect/effectDeadAir");
        keyInfoImages = GameCanvas.loadImageSheet("keyInfo");
        selectImages = GameCanvas.loadImageSheet("nurtureSelect");
        Image[] images = GameCanvas.loadImageSheet("hero");
        heroImages = new Image[2];
        heroImages[0] = images[2];
        heroImages[1] = images[3];
        images = null;
    }

    /**
     * Picks sky sheet 3 for zone 6, 2 for zones 1 and 3 and 1 otherwise, the same split
     * drawSkyAndGround uses for palettes, and keeps the first four images of the zone's stage
     * sheet.
     */
    public void loadBackground() {
        int skyType = 1;

        if (WorldMap.mapZone == 6) {
            skyType = 3;
        } else if (WorldMap.mapZone == 1 || WorldMap.mapZone == 3) {
            skyType = 2;
        }

        skyImages = GameCanvas.loadImageSheet("back/" + skyType + "sky");
        Image[] image = GameCanvas.loadImageSheet("back/" + (WorldMap.mapZone + 1) + "stage");
        stageImages = new Image[4];

        for (int k = 0; k < 4; k++) {
            stageImages[k] = image[k];
        }

        GameCanvas.releaseImages(image);
    }

    /**
     * Returns from a care game to the care menu with its strip shown, zeroing both games' rounds,
     * scores and quiz data so the next game starts fresh.
     */
    public void leaveCareGame() {
        if (GameCanvas.verifyTimerB()) {
            return;
        }
        if (game.dialogView.sprites == null) {
            game.textRenderer.reset();
        }

        phaseTimer = 0;
        submenuShown = 1;
        act = 3;
        answered = false;
        waiting = false;
        selectedOption = 0;
        dragonHand = 0;
        playerHand = 0;
        gameRound = 0;
        gameScore = 0;
        quizRound = 0;
        quizScore = 0;
        quizOptions = null;
        choices = null;
        questionOrder = null;
        quizBank = null;
    }

    /**
     * Loads the question bank and picks the first question; questionOrder holds four rounds, so
     * pickQuestion stores nothing for the fifth.
     */
    public void initQuiz() {
        questionOrder = new int[4];
        if (act == 10) {
            game.textRenderer.setIndent(0);
            quizBank = GameCanvas.readLinesResource("strQuiz");
            pickQuestion();
        }
    }

    /**
     * Draws a question different from the previous round's, copies its five trimmed lines into
     * quizOptions, and shuffles options 1–3 into choices by redrawing duplicates.
     */
    public void pickQuestion() {
        int question;
        // each question takes five lines: the question, three answers and the correct answer number
        do {
            question = GameCanvas.randomRange(0, quizBank.length / 5 - 1);
        } while (quizRound > 0 && question == questionOrder[quizRound - 1]);

        if (quizRound < questionOrder.length) {
            questionOrder[quizRound] = question;
        }
        quizOptions = new String[5];
        for (int line = 0; line < 5; line++) {
            quizOptions[line] = quizBank[5 * question + line].trim();
        }

        // choices ends up as a permutation of 1, 2 and 3, such as {2, 3, 1}.
        choices = new int[3];
        choices[0] = GameCanvas.randomRange(1, 3);
        do {
            choices[1] = GameCanvas.randomRange(1, 3);
        } while (choices[0] == choices[1]);

        do {
            choices[2] = GameCanvas.randomRange(1, 3);
        } while (choices[0] == choices[2] || choices[1] == choices[2]);

    }

    /**
     * Prepares the training game for act: the result title and the game's own state or assets.
     * endAction undoes each case.
     */
    public void setupAction() {
        switch (act) {
            default:
                break;
            case 5:
                statusTitle = "力量";
                fallSpeed = randomFallSpeed() + GameCanvas.randomRange(0, 2);
                break;
            case 6:
                statusTitle = "敏捷";
                laneTimer = new int[3];
                laneX = new int[3];
                laneState = new int[3];
                obstacleImages = new Image[9];
                break;
            case 7:
                markerX = centerX2 - 64;
                statusTitle = "智慧";
                // endX depends on scrollFactor(): 100 when it divides by 5, 98 when it divides by
                // 7, otherwise 96 (6 at level 1 gives 96, 7 at level 50 gives 98).
                if (scrollFactor() % 5 == 0) {
                    endX = 100;
                } else if (scrollFactor() % 7 == 0) {
                    endX = 98;
                } else {
                    endX = 96;
                }

                digitValues = new int[wisdomDigitCount()];
                spacing = new int[wisdomDigitCount()];
                for (int i = 0; i < wisdomDigitCount(); i++) {
                    digitValues[i] = GameCanvas.randomRange(0, 9);
                    // Digits are 0–9 and gaps 50–100 px.
                    spacing[i] = GameCanvas.randomRange(50, 100);
                }
                break;
            case 8:
                effectImage = GameCanvas.loadImage("effectSlow");
                buttonImages = GameCanvas.loadImageSheet("button");
                statusTitle = "体力";
                barValue = BAR_FULL;
                break;
        }
    }

    /**
     * Closes a finished or quit training game: stops the sound, clears the shared and per-act
     * state, and returns to the training menu (act 1) with the strip shown.
     */
    public void endAction() {

        if (game.dialogView.sprites != null) {
            game.textRenderer.setIndent(0);
        }

        GameCanvas.sound.stop();
        resultShown = false;
        statusTitle = null;
        gainedExp = 0;
        pressureDelta = 0;
        step = 0;
        hits = 0;
        submenuShown = 1;
        statChanges = new int[4];
        switch (act) {
            case 5:
                feedRequested = false;
                grabbed = false;
                moveCounter = 0;
                grabFrames = 0;
                flashing = false;
                fallSpeed = 0;
                break;
            case 6:
                laneTimer = null;
                laneX = null;
                laneState = null;

                for (int i = 0; i < 9; i++) {
                    obstacleImages[i] = null;
                }

                obstacleImages = null;
                pickupEffect = 0;
                selectedLane = 1;
                break;
            case 7:
                spacing = null;
                digitValues = null;
                markerX = 0;
                scrollTicks = 0;
                endX = 0;
                digitIndex = 0;
                inputDigit = 0;
                targetX = 0;
                digitEffect = 0;
                frameCount = 0;
                missX = 0;
                break;
            case 8:
                effectImage = null;
                buttonImages = null;
                tick = 0;
                barValue = 0;
                offsetY = 0;
                hitPhase = 0;
                break;
            default:
                break;
        }
        act = 1;
    }

    /**
     * Requests leaving: the next getState saves and returns 3. tickCount receives nextScreen.
     */
    public void setState(int nextScreen) {
        game.prevStage = game.stage;
        active = true;
        this.tickCount = nextScreen;
    }

    /**
     * Writes each slot's record as a fixed sequence of ints, twelve fields and then gearSlots,
     * statBonus and statBase, into record 1 of store save_DT<i>.txt, and unless tempOnly also
     * calls game.writeRecord for save_D<i>. loadAll reads the same order, so the two must change
     * together. An exception ends the loop, and party[1] is refreshed afterwards either way.
     */
    public void saveAll(boolean tempOnly) {

        try {
            for (int i = 0; i < dragons.length; i++) {
                game.byteOut = new ByteArrayOutputStream();
                game.dataOut = new DataOutputStream(game.byteOut);
                game.dataOut.writeInt(dragons[i].hp);
                game.dataOut.writeInt(dragons[i].mp);
                game.dataOut.writeInt(dragons[i].exp);
                game.dataOut.writeInt(dragons[i].level);
                game.dataOut.writeInt(dragons[i].baseHp);
                game.dataOut.writeInt(dragons[i].baseMp);
                game.dataOut.writeInt(dragons[i].baseAttack);
                game.dataOut.writeInt(dragons[i].baseDefense);
                game.dataOut.writeInt(dragons[i].bonusPoints);
                game.dataOut.writeInt(dragons[i].attackBonus);
                game.dataOut.writeInt(dragons[i].defenseBonus);
                game.dataOut.writeInt(dragons[i].selectedSkill);

                for (int j = 0; j < dragons[i].gearSlots.length; j++) {
                    game.dataOut.writeInt(dragons[i].gearSlots[j]);
                }

                for (int k = 0; k < dragons[i].statBonus.length; k++) {
                    game.dataOut.writeInt(dragons[i].statBonus[k]);
                }

                for (int l = 0; l < dragons[i].statBase.length; l++) {
                    game.dataOut.writeInt(dragons[i].statBase[l]);
                }

                RecordStore rs = RecordStore.openRecordStore("save_DT" + i + ".txt", true);
                game.dataOut.write(game.byteOut.toByteArray(), 0, game.byteOut.toByteArray().length);
                // A new store gets its first record added; after that, record 1 is overwritten.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(game.byteOut.toByteArray(), 0, game.byteOut.size());
                } else {
                    rs.setRecord(1, game.byteOut.toByteArray(), 0, game.byteOut.size());
                }

                rs.closeRecordStore();
                rs = null;
                if (!tempOnly) {
                    game.writeRecord("save_D" + i);
                }
            }
        } catch (Exception ex) {
        }

        copyToGlobal();
    }

    /**
     * This always pushes the active slot's record into party[1]. Any change to activeDragon or to
     * the active slot's record needs this call afterwards.
     */
    public void copyToGlobal() {
        GameCanvas.party[1].hp = dragons[game.activeDragon].hp;
        GameCanvas.party[1].mp = dragons[game.activeDragon].mp;
        GameCanvas.party[1].exp = dragons[game.activeDragon].exp;
        GameCanvas.party[1].level = dragons[game.activeDragon].level;
        GameCanvas.party[1].baseHp = dragons[game.activeDragon].baseHp;
        GameCanvas.party[1].baseMp = dragons[game.activeDragon].baseMp;
        GameCanvas.party[1].baseAttack = dragons[game.activeDragon].baseAttack;
        GameCanvas.party[1].baseDefense = dragons[game.activeDragon].baseDefense;
        GameCanvas.party[1].bonusPoints = dragons[game.activeDragon].bonusPoints;
        GameCanvas.party[1].attackBonus = dragons[game.activeDragon].attackBonus;
        GameCanvas.party[1].defenseBonus = dragons[game.activeDragon].defenseBonus;
        GameCanvas.party[1].selectedSkill = dragons[game.activeDragon].selectedSkill;

        for (int i = 0; i < dragons[game.activeDragon].gearSlots.length; i++) {
            GameCanvas.party[1].gearSlots[i] = dragons[game.activeDragon].gearSlots[i];
        }

        for (int j = 0; j < dragons[game.activeDragon].statBonus.length; j++) {
            GameCanvas.party[1].statBonus[j] = dragons[game.activeDragon].statBonus[j];
        }

        for (int k = 0; k < dragons[game.activeDragon].statBase.length; k++) {
            GameCanvas.party[1].statBase[k] = dragons[game.activeDragon].statBase[k];
        }

    }

    public void copyFromGlobal() {

        // party[1] mirrors only the active dragon, so the pull always goes to that slot.
        dragons[game.activeDragon].hp = GameCanvas.party[1].hp;
        dragons[game.activeDragon].mp = GameCanvas.party[1].mp;
        dragons[game.activeDragon].exp = GameCanvas.party[1].exp;
        dragons[game.activeDragon].level = GameCanvas.party[1].level;
        dragons[game.activeDragon].baseHp = GameCanvas.party[1].baseHp;
        dragons[game.activeDragon].baseMp = GameCanvas.party[1].baseMp;
        dragons[game.activeDragon].baseAttack = GameCanvas.party[1].baseAttack;
        dragons[game.activeDragon].baseDefense = GameCanvas.party[1].baseDefense;
        dragons[game.activeDragon].bonusPoints = GameCanvas.party[1].bonusPoints;
        dragons[game.activeDragon].attackBonus = GameCanvas.party[1].attackBonus;
        dragons[game.activeDragon].defenseBonus = GameCanvas.party[1].defenseBonus;
        dragons[game.activeDragon].selectedSkill = GameCanvas.party[1].selectedSkill;

        for (int i = 0; i < dragons[game.activeDragon].gearSlots.length; i++) {
            dragons[game.activeDragon].gearSlots[i] = GameCanvas.party[1].gearSlots[i];
        }

        for (int j = 0; j < dragons[game.activeDragon].statBonus.length; j++) {
            dragons[game.activeDragon].statBonus[j] = GameCanvas.party[1].statBonus[j];
        }

        for (int k = 0; k < dragons[game.activeDragon].statBase.length; k++) {
            dragons[game.activeDragon].statBase[k] = GameCanvas.party[1].statBase[k];
        }

    }

    /**
     * Reads each slot's record from game.dataIn after game.openRecord, in saveAll's order. With
     * tempOnly the temporary store is used when it has a record and the main one otherwise;
     * without it, slots with no main record are skipped and keep their current values.
     */
    public void loadAll(boolean tempOnly) {

        try {
            for (int i = 0; i < dragons.length; i++) {
                if (tempOnly) {
                    RecordStore rs = RecordStore.openRecordStore("save_DT" + i + ".txt", true);
                    int count = rs.getNumRecords();
                    rs.closeRecordStore();
                    if (count == 0) {
                        game.openRecord("save_D" + i);
                    } else {
                        game.openRecord("save_DT" + i);
                    }
                } else {
                    RecordStore rs = RecordStore.openRecordStore("save_D" + i + ".txt", true);
                    int count = rs.getNumRecords();
                    rs.closeRecordStore();
                    if (count == 0) {
                        continue;
                    }
                    game.openRecord("save_D" + i);
                }

                dragons[i].hp = game.dataIn.readInt();
                dragons[i].mp = game.dataIn.readInt();
                dragons[i].exp = game.dataIn.readInt();
                dragons[i].level = game.dataIn.readInt();
                dragons[i].baseHp = game.dataIn.readInt();
                dragons[i].baseMp = game.dataIn.readInt();
                dragons[i].baseAttack = game.dataIn.readInt();
                dragons[i].baseDefense = game.dataIn.readInt();
                dragons[i].bonusPoints = game.dataIn.readInt();
                dragons[i].attackBonus = game.dataIn.readInt();
                dragons[i].defenseBonus = game.dataIn.readInt();
                dragons[i].selectedSkill = game.dataIn.readInt();

                for (int j = 0; j < dragons[i].gearSlots.length; j++) {
                    dragons[i].gearSlots[j] = game.dataIn.readInt();
                }

                for (int k = 0; k < dragons[i].statBonus.length; k++) {
                    dragons[i].statBonus[k] = game.dataIn.readInt();
                }

                for (int l = 0; l < dragons[i].statBase.length; l++) {
                    dragons[i].statBase[l] = game.dataIn.readInt();
                }

                game.byteIn = null;
                game.dataIn = null;
            }
        } catch (Exception ex) {
        }

        // Afterwards, the active slot is always taken from party[1], whatever was read for it.
        dragons[game.activeDragon].hp = GameCanvas.party[1].hp;
        dragons[game.activeDragon].mp = GameCanvas.party[1].mp;
        dragons[game.activeDragon].exp = GameCanvas.party[1].exp;
        dragons[game.activeDragon].level = GameCanvas.party[1].level;
        dragons[game.activeDragon].baseHp = GameCanvas.party[1].baseHp;
        dragons[game.activeDragon].baseMp = GameCanvas.party[1].baseMp;
        dragons[game.activeDragon].baseAttack = GameCanvas.party[1].baseAttack;
        dragons[game.activeDragon].baseDefense = GameCanvas.party[1].baseDefense;
        dragons[game.activeDragon].bonusPoints = GameCanvas.party[1].bonusPoints;
        dragons[game.activeDragon].attackBonus = GameCanvas.party[1].attackBonus;
        dragons[game.activeDragon].defenseBonus = GameCanvas.party[1].defenseBonus;
        dragons[game.activeDragon].selectedSkill = GameCanvas.party[1].selectedSkill;

        for (int i = 0; i < dragons[game.activeDragon].gearSlots.length; i++) {
            dragons[game.activeDragon].gearSlots[i] = GameCanvas.party[1].gearSlots[i];
        }

        for (int j = 0; j < dragons[game.activeDragon].statBonus.length; j++) {
            dragons[game.activeDragon].statBonus[j] = GameCanvas.party[1].statBonus[j];
        }

        for (int k = 0; k < dragons[game.activeDragon].statBase.length; k++) {
            dragons[game.activeDragon].statBase[k] = GameCanvas.party[1].statBase[k];
        }

    }
}
