/*
 * Draws a five-tab in-game menu and routes key presses through a small state machine kept in
 * state: 0 picks a tab, 1 works inside the tab, and 2 and 3 open deeper views such as the skill
 * detail, the help list and page, and the settings. render() draws the shared frame, then the
 * current tab's panel, then advances phase, whose parity drives every two-frame blink. loadTab()
 * frees the previous tab's image sheets and text and loads the new tab's set, so it must run after
 * every change of menuTab. Key handlers often open a numbered popup instead of acting at once;
 * getState() later reads that popup's id and result and applies the change. Party members, skill
 * levels, quick slots and the inventory panel all live on the shared GameCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-tab hot menu screen: character, skill, inventory, status and system
 * tabs share one UI frame.
 */
public class HotMenu extends BaseScreen {

    /* Top-level tab indices: character / skill / inventory / status / system. */
    final int tabCharacter = 0; final int tabSkill = 1;
    /**
     * tabInventory and tabStatus also name the index of that tab's icon in the bar drawn by
     * drawFrame, where x steps 24 px per tab.
     */
    final int tabInventory = 2; final int tabStatus = 3;
    final int tabSystem = 4;
    /**
     * Current tab, 0-4. The left and right keys wrap it with modulo 5, and each change is followed
     * by loadTab() so the images match the tab.
     */
    int menuTab;
    /**
     * Depth of navigation: 0 tab bar, 1 inside a tab, 2 a sub-screen (skill detail, help list,
     * settings), 3 a help page. onKey branches on this first, and several draw methods test it to
     * show cursors only when the tab has focus.
     */
    int state;
    /**
     * Shared by the tabs: attribute row 0-3 on the character tab, skill index 0-13 on the skill
     * tab, menu row 0-4 on the system tab. In states 2 and 3 the system tab reads it to know which
     * sub-screen is open, so it must not change there.
     */
    int cursor;
    /**
     * One counter per attribute of the points added since the last commit; getState subtracts them
     * again when popup 96 ends with popUpState 1.
     */
    int[] pendingDeltas;
    /**
     * Total of pendingDeltas, refunded to bonusPoints on undo.
     */
    int pendingPoints;
    /**
     * Scratch ItemInfo: the box roll in getState uses it to build the status text, and recalcStats
     * overwrites it per slot and sets it to null when done.
     */
    ItemInfo pendingItem;
    /**
     * Level used for the tooltip numbers; updateSkillTooltip keeps it at 1 or more so an unlearned
     * skill previews level 1.
     */
    int skillLevel;
    /**
     * Two or three tooltip rows built by updateSkillTooltip and drawn in the skill detail at 20 px
     * steps.
     */
    String[] tooltipLines;
    /**
     * Set once an attribute point is spent; while true, back or a hero switch opens popup 96
     * instead of leaving.
     */
    boolean hasPendingChanges;
    /**
     * Selected help entry, 0-8, indexing menuTitles, pageSizes and helpTexts.
     */
    int helpIndex;
    /**
     * Index of the first of the four visible help rows, kept in 0-5 so rows
     * helpScroll..helpScroll+3 stay within the nine titles.
     */
    int helpScroll;
    /**
     * Current help page, wrapped with pageSizes[helpIndex] as modulus.
     */
    int pageIndex;
    int pageTotal;
    /**
     * True while the skill tab's quick-slot picker is open; handleSkillKey then sends keys to the
     * picker, and onKey lets back reach the picker rather than leave the tab.
     */
    boolean selectingSlot;
    /**
     * Picker position among the four quick slots, 0-3.
     */
    int slotCursor;
    /**
     * Picker blink counter, advanced only while the picker is drawn and reset to 0 when it closes.
     */
    int blinkTick;
    /**
     * True while the set-stats view is shown over an item detail; back closes it before the
     * detail.
     */
    boolean setViewOpen;
    /**
     * Chosen option in the item detail, 0 or 1; it can be 1 only when the item has a second
     * option.
     */
    int confirmCursor;
    /**
     * Index of the hero shown on the character tab, 0 or 1, into GameCanvas.party and iconImages.
     */
    int heroIndex;
    /**
     * Animation counter for the sound toggle, advanced only while settingsCursor is 2.
     */
    int toggleTick;
    /**
     * Settings row 0-3: volume, game speed, sound on/off, auto-save on/off, as handleSettingsKey
     * treats them.
     */
    int settingsCursor;

    /**
     * The arrays on these lines are filled per tab by loadTab and freed by loadTab or onEnter; the
     * meaning of each menuImages or settingImages index depends on which sheet the current tab
     * loaded.
     */
    String[] skillNames; String[] helpTexts; String[] stateDescriptions;
    Image[] baseImages; Image[] menuImages; Image[] settingImages;
    Image[] numberImages; Image[] keyImages; Image[] skillIcons;
    Image[] helpImages;
    /**
     * Pixel shift of the scrolling description on the character tab; it grows 5 px per frame and
     * restarts when the text has left the strip.
     */
    int scrollOffset;
    final int rowLimit = 20;
    /**
     * Page count of each help entry, indexed by helpIndex; nine entries, one per menuTitles item,
     * used as the modulus when paging.
     */
    final int[] pageSizes = { 2,1,6,3,2,2,11,4,2 };

    /* Help menu entry titles (system tab, sub-screen 1). */
    final String[] menuTitles = { "游戏说明","竞速","角色","射击","飞行",
                                  "种植","养成","世界地图","按键操作" };

    /**
     * game is set before initialize() because initialize builds the InventoryPanel from it and
     * loadTab draws on its shared state.
     */
    public HotMenu(GameCanvas game) {
        // Logs a banner line to standard output each time the screen is built.
        System.out.println("=======================HotMenu===========================");
        super.game = game;
        initialize();
    }

    /**
     * The frame is drawn first so the panel paints over it; phase advances once per render, so
     * every phase%2 blink flips on each frame.
     */
    public void render() {
        // Draws the frame behind the current tab's panel.
        drawFrame();
        switch (menuTab) {
        case tabCharacter: drawCharacterPanel(); break;
        case tabSkill: drawSkillPanel(); break;
        case tabInventory: drawInventoryPanel(); break;
        case tabStatus: drawStatusPanel(); break;
        case tabSystem: drawSystemMenu(); break;
        }
        // Advanced after the panel so all blinks in one frame use the same parity.
        ++phase;
    }

    /**
     * Draws the parts every tab shares: the outer box, the title image and the five tab icons,
     * whose icon images loadTab chose with the current tab shown highlighted.
     */
    public void drawFrame() {
        graphics.setColor(9710592);
        graphics.fillRect(centerX-88, centerY-101, 176, 202);
        graphics.setColor(16248757);
        graphics.fillRect(centerX-86, centerY-99, 172, 26);
        graphics.fillRect(centerX-86, centerY-71, 172, 170);
        graphics.drawImage(baseImages[0], centerX-84, centerY-93, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(baseImages[1], centerX-80, centerY-91, Graphics.TOP | Graphics.LEFT);
        // Tab i sits at centerX-35+i*24; with i = 4 the slot lands at centerX+61, so the five
        // slots span 120 px.
        for (int i = 0; i < 5; ++i) {
            graphics.drawImage(super.game.inventory.uiImages[0], centerX-35+i*24, centerY-98, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(baseImages[2+i], centerX-23+i*24, centerY-78, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The tab highlight is drawn only while state is 0, marking that left and right switch
        // tabs.
        if (state == 0) {
            // Same x rule as the slots: menuTab 2 puts the highlight at centerX+13.
            graphics.drawImage(super.game.inventory.uiImages[1], centerX-35+menuTab*24, centerY-98, Graphics.TOP | Graphics.LEFT);
        }
        // The inventory and skill tabs get the same key hint in the bottom-right corner; the
        // status tab branch draws nothing.
        if (menuTab == tabInventory) {
            graphics.drawImage(keyImages[1], centerX+83, centerY+104, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (menuTab == tabStatus) {
        }
        if (menuTab == tabSkill) {
            graphics.drawImage(keyImages[1], centerX+83, centerY+104, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the character tab: portrait, level, HP/MP/EXP bars, attributes
     * and the scrolling description of the selected attribute.
     */
    public void drawCharacterPanel() {
        graphics.setColor(4858880);
        // Box for the hero portrait, 60 by 59 px; the face is clipped to this same rectangle
        // further down.
        super.game.fillBox(centerX-83, centerY-67, 60, 59, 3);
        graphics.setColor(7021568);
        // Three bar troughs for HP, MP and EXP, 10 px apart; the EXP trough is thinner, matching
        // drawStatBar's 3 px EXP bar.
        graphics.fillRect(centerX+4, centerY-66, 78, 7);
        graphics.fillRect(centerX+4, centerY-56, 78, 7);
        graphics.fillRect(centerX+4, centerY-45, 78, 5);
        graphics.setColor(4858880);
        graphics.fillRect(centerX+5, centerY-65, 76, 5);
        graphics.fillRect(centerX+5, centerY-55, 76, 5);
        graphics.fillRect(centerX+5, centerY-44, 76, 3);
        graphics.setColor(13536850);
        graphics.fillRect(centerX-21, centerY-35, 23, 7);
        graphics.fillRect(centerX-20, centerY-36, 22, 9);
        graphics.fillRect(centerX-21, centerY-25, 23, 7);
        graphics.fillRect(centerX-20, centerY-26, 22, 9);
        graphics.setColor(14595666);
        graphics.fillRect(centerX+2, centerY-35, 81, 7);
        graphics.fillRect(centerX+2, centerY-36, 80, 9);
        graphics.fillRect(centerX+2, centerY-25, 81, 7);
        graphics.fillRect(centerX+2, centerY-26, 80, 9);
        graphics.setColor(7040338);
        // Row behind the bonus-point count shown further down.
        super.game.fillBox(centerX-83, centerY-6, 166, 15, 2);
        graphics.setColor(14595666);
        // Four boxes for the attribute rows, 15 px apart, matching the cursor box rows.
        for (int i = 0; i < 4; i++) {
            super.game.fillBox(centerX-83, centerY+13+i*15, 72, 11, 2);
        }
        graphics.setColor(4858880);
        // Strip where the scrolling attribute description is drawn.
        graphics.fillRect(centerX-83, centerY+72, 166, 20);
        // Labels for the three bar rows, stepping 10 px like the bars.
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(menuImages[i], centerX-20, centerY-67+i*10, Graphics.TOP | Graphics.LEFT);
        }

        // Hero 0's right column shows three skillCap values from its gear; the other hero shows
        // four stats of GameCanvas.dragonStates[activeDragon].
        if (heroIndex == 0) {
            graphics.setColor(9727314);
            super.game.fillBox(centerX+2, centerY+11, 81, 28, 3);
            graphics.setColor(14595666);
            graphics.fillRect(centerX+2, centerY+25, 81, 14);
            graphics.fillRect(centerX+2, centerY+40, 81, 14);
            graphics.fillRect(centerX+2, centerY+55, 81, 11);
            super.game.fillBox(centerX+2, centerY+55, 81, 14, 3);
            graphics.drawImage(menuImages[12], centerX+18, centerY+13, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 3; i++) {
                graphics.drawImage(menuImages[14+i], centerX+5, centerY+29+i*15, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuImages[13], centerX+73, centerY+29+i*15, Graphics.TOP | Graphics.LEFT);
            }
            // skillCap[0..2] is rebuilt by recalcStats from gear prefixes and set bonuses.
            super.game.drawNumber(centerX+64, centerY+29, GameCanvas.party[heroIndex].skillCap[0], numberImages[1]);
            super.game.drawNumber(centerX+64, centerY+44, GameCanvas.party[heroIndex].skillCap[1], numberImages[1]);
            super.game.drawNumber(centerX+64, centerY+59, GameCanvas.party[heroIndex].skillCap[2], numberImages[1]);
        } else {
            graphics.setColor(14595666);
            // Four rows at 15 px steps, one per dragon stat.
            for (int i = 0; i < 4; i++) {
                super.game.fillBox(centerX+2, centerY+13+i*15, 81, 11, 2);
                graphics.drawImage(menuImages[17+i], centerX+6, centerY+14+i*15, Graphics.TOP | Graphics.LEFT);
                super.game.drawNumber(centerX+71, centerY+15+i*15, GameCanvas.dragonStates[super.game.activeDragon].stats[i], numberImages[1]);
            }
        }

        // Fixed labels for attack, defense, gold, bonus points and the four attribute rows.
        graphics.drawImage(menuImages[3], centerX-19, centerY-35, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[4], centerX-19, centerY-25, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[5], centerX+58, centerY-15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(menuImages[6], centerX-81, centerY-3, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(menuImages[7+i], centerX-79, centerY+14+i*15, Graphics.TOP | Graphics.LEFT);
        }
        // The clip keeps the face inside the portrait box; the full-screen clip is set again right
        // after so later drawing is not cut.
        graphics.setClip(centerX-83, centerY-67, 60, 59);
        if (heroIndex == 0) {
            // Both faces are centred at centerX-57; hero 0's bottom edge sits 5 px higher than the
            // other hero's.
            graphics.drawImage(super.game.iconImages[heroIndex], centerX-57, centerY+2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            graphics.drawImage(super.game.iconImages[heroIndex], centerX-57, centerY+7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The x grows by 8 px per digit of the level: a digitCount of 2 gives centerX-48.
        super.game.drawNumber(centerX-64+GameCanvas.digitCount(GameCanvas.party[heroIndex].level)*8, centerY-65, GameCanvas.party[heroIndex].level, numberImages[0]);
        graphics.drawImage(settingImages[0], centerX-80, centerY-64, Graphics.TOP | Graphics.LEFT);
        drawStatBar(0);
        drawStatBar(1);
        drawStatBar(2);
        // One separator per bar row, between the current value and the maximum.
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(numberImages[2], centerX+41, centerY-66+i*10, Graphics.TOP | Graphics.LEFT);
        }
        // Current HP, MP and EXP at a fixed x, one row per 10 px.
        super.game.drawNumber(centerX+34, centerY-66, GameCanvas.party[heroIndex].hp, super.game.numberImage);
        super.game.drawNumber(centerX+34, centerY-56, GameCanvas.party[heroIndex].mp, super.game.numberImage);
        super.game.drawNumber(centerX+34, centerY-46, GameCanvas.party[heroIndex].exp, super.game.numberImage);
        // The maximum's x adds one digit width (the number sheet's width over 10) per digit; with
        // a 60 px sheet and a three-digit maximum that is centerX+66.
        super.game.drawNumber(centerX+48+super.game.numberImage.getWidth()/10*GameCanvas.digitCount(GameCanvas.party[heroIndex].getMaxHp()), centerY-66, GameCanvas.party[heroIndex].getMaxHp(), super.game.numberImage);
        super.game.drawNumber(centerX+48+super.game.numberImage.getWidth()/10*GameCanvas.digitCount(GameCanvas.party[heroIndex].getMaxMp()), centerY-56, GameCanvas.party[heroIndex].getMaxMp(), super.game.numberImage);
        super.game.drawNumber(centerX+48+super.game.numberImage.getWidth()/10*GameCanvas.digitCount(GameCanvas.party[heroIndex].getExpToNextLevel()), centerY-46, GameCanvas.party[heroIndex].getExpToNextLevel(), super.game.numberImage);
        // Attack and defense come from getAttack and getDefense, which may include the gear
        // bonuses recalcStats sets.
        super.game.drawNumber(centerX+70, centerY-35, GameCanvas.party[heroIndex].getAttack(), numberImages[1]);
        super.game.drawNumber(centerX+70, centerY-25, GameCanvas.party[heroIndex].getDefense(), numberImages[1]);
        super.game.drawNumber(centerX+52, centerY-15, GameCanvas.gold, super.game.numberImage);
        // bonusPoints is what the confirm key spends in handleCharacterKey.
        super.game.drawNumber(centerX+70, centerY-2, GameCanvas.party[heroIndex].bonusPoints, numberImages[1]);
        // One attribute value per row; the confirm key raises statBonus[cursor] for the row under
        // the cursor.
        for (int i = 0; i < 4; i++) {
            super.game.drawNumber(centerX-23, centerY+15+i*15, GameCanvas.party[heroIndex].getStat(i), numberImages[1]);
        }

        // While the tab has focus, the halves of one arrow image sit either side of the attribute
        // column and move 1 px apart and back with phase, and a box marks row cursor.
        if (state > 0) {
            super.game.drawImageAt(super.game.inventory.uiImages[5], centerX-83+phase%2, centerY-20, 0, super.game.inventory.uiImages[5].getWidth()/2);
            super.game.drawImageAt(super.game.inventory.uiImages[5], centerX-31-phase%2, centerY-20, super.game.inventory.uiImages[5].getWidth()/2, super.game.inventory.uiImages[5].getWidth()/2);
            graphics.setColor(16711680);
            // Row y is centerY+12+cursor*15, so cursor 3 boxes the row at centerY+57.
            graphics.fillRect(centerX-11, centerY+12+cursor*15, 13, 13);
        }

        for (int i = 0; i < 4; i++) {
            graphics.drawImage(menuImages[11], centerX-9, centerY+14+i*15, Graphics.TOP | Graphics.LEFT);
        }
        // The description for the selected row scrolls in from the right edge of a 164 px strip,
        // clipped to it.
        if (state > 0) {
            super.game.textRenderer.setMargins(centerX-80, centerX-80);
            graphics.setClip(GameCanvas.centerX-82, centerY+72, 164, 20);
            super.game.textRenderer.drawText(stateDescriptions[heroIndex*4+cursor], GameCanvas.centerX+82-scrollOffset, centerY+73, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            super.game.textRenderer.setMargins(0, 0);
            // Restarts once the text's right end is 100 px left of the strip: for a 200 px text,
            // 82-scrollOffset+200 < -182 first holds at scrollOffset 465.
            if (GameCanvas.centerX+82-scrollOffset+GameCanvas.textWidth(stateDescriptions[heroIndex*4+cursor]) < GameCanvas.centerX-82-100) {
                scrollOffset = 0;
            }
            scrollOffset += 5;
        }
    }

    /**
     * @param statIndex bar row: 0 HP, 1 MP, 2 EXP.
     */
    public void drawStatBar(int statIndex) {
        int barWidth;
        if (statIndex == 2) {
            // Bars are 76 px wide when full: 76*current/max, so 30 of 120 HP gives 19 px. The EXP
            // bar is a 3 px line with a 1 px line inside it.
            barWidth = (76 * GameCanvas.party[heroIndex].exp) / GameCanvas.party[heroIndex].getExpToNextLevel();
            graphics.setColor(4896338);
            graphics.fillRect(centerX+5, centerY-44, barWidth, 3);
            graphics.setColor(11927469);
            graphics.fillRect(centerX+5, centerY-43, barWidth, 1);
        } else {
            // HP and MP share one layout: three stacked rectangles of 5, 3 and 1 px height, each
            // row 10 px below the previous.
            if (statIndex == 0) {
                barWidth = (76 * GameCanvas.party[heroIndex].hp) / GameCanvas.party[heroIndex].getMaxHp();
                graphics.setColor(14548992);
            } else {
                barWidth = (76 * GameCanvas.party[heroIndex].mp) / GameCanvas.party[heroIndex].getMaxMp();
                graphics.setColor(18943);
            }
            // statIndex*10 moves the MP bar one row under the HP bar.
            graphics.fillRect(centerX+5, centerY-65+statIndex*10, barWidth, 5);
            // The lighter colours for each row are picked per row.
            if (statIndex == 0) graphics.setColor(16730368); else graphics.setColor(37631);
            graphics.fillRect(centerX+5, centerY-64+statIndex*10, barWidth, 3);
            if (statIndex == 0) graphics.setColor(16749138); else graphics.setColor(65535);
            graphics.fillRect(centerX+5, centerY-63+statIndex*10, barWidth, 1);
        }
    }

    /**
     * Builds the tooltip lines for the selected skill at its current level.
     */
    public void updateSkillTooltip() {
        // Levels below 2, including 0 for an unlearned skill, are shown as level 1, so the detail
        // previews what learning gives.
        if (super.game.skillLevels[cursor] < 2) skillLevel = 1;
        else skillLevel = super.game.skillLevels[cursor];
        // Most skills use two rows; skills 0, 1, 2 and 13 get a third for mana cost, and skill 7
        // shares their duration row but keeps two rows.
        tooltipLines = new String[2];
        switch (cursor) {
        case 0: case 1: case 2: case 7: case 13:
            if (cursor != 7) {
                tooltipLines = new String[3];
                tooltipLines[2] = "魔力消耗" + super.game.skillRate(cursor, skillLevel);
            }
            // Row 0 for this group is a duration read from skillDuration at skillLevel.
            tooltipLines[0] = "持续时间" + super.game.skillDuration(cursor, skillLevel);
            break;
        case 3:
            // Skill 3 shows a recovery amount from skillPower.
            tooltipLines[0] = "体力恢复" + super.game.skillPower(cursor, skillLevel);
            break;
        case 11:
            tooltipLines[0] = "物理伤害" + super.game.skillPower(cursor, skillLevel);
            break;
        // Each skill reaching default (4, 5, 6, 8, 9, 10, 12) has cursor%4 of 0, 1 or 2, which
        // picks one of three damage labels; skill 9 gives remainder 1.
        default:
            if (cursor%4 == 0) tooltipLines[0] = "火焰伤害 " + super.game.skillPower(cursor, skillLevel);
            else if (cursor%4 == 1) tooltipLines[0] = "冰冻伤害 " + super.game.skillPower(cursor, skillLevel);
            else if (cursor%4 == 2) tooltipLines[0] = "闪电伤害 " + super.game.skillPower(cursor, skillLevel);
            break;
        }
        // descY moves the description: three-row tooltips (skills 0, 1, 2, 13) use 4, the rest use
        // -19, 23 px higher.
        int descY = 4;
        // Row 1 is a damage increase for skills 0-2, a percentage reduction for skill 13, and
        // otherwise the mana cost in brackets.
        if (cursor <= 2) tooltipLines[1] = "增加伤害 +" + super.game.skillPower(cursor, skillLevel);
        else if (cursor == 13) tooltipLines[1] = "伤害 " + super.game.skillPower(cursor, skillLevel) + "% 减少";
        else { descY = -19; tooltipLines[1] = "(魔力消耗 " + super.game.skillRate(cursor, skillLevel) + ")"; }
        // skillNames holds pairs: name at cursor*2, description at cursor*2+1. setText prepares
        // the wrapped text that drawWrapped(0) later draws in the skill detail.
        super.game.textRenderer.setText(skillNames[cursor*2+1], centerX-80, centerY+descY+14, 10);
    }

    public void drawSkillPanel() {
        graphics.setColor(13536850);
        graphics.fillRect(centerX-86, centerY-69, 172, 26);
        graphics.setColor(14595666);
        // A 4 by 4 grid with cells 42 px apart across and 26 px down; cells 12 and 14 get no box,
        // and i/4 running 0-3 gives four vertical connectors, one per column.
        for (int i = 0; i < 16; i++) {
            if (i != 12 && i != 14) super.game.fillBox(centerX-75+(i%4)*42, centerY-42+(i/4)*26, 24, 24, 2);
            if (i%4 == 0) graphics.fillRect(centerX-64+(i/4)*42, centerY-19, 2, 67);
        }
        graphics.fillRect(centerX-63, centerY+47, 84, 2);
        graphics.setColor(11908690);
        super.game.fillBox(centerX-84, centerY+59, 52, 12, 2);
        graphics.setColor(4858880);
        graphics.fillRect(centerX-84, centerY+73, 168, 20);
        // Four quick slots along the top, 33 px apart; a negative quickSlots entry leaves the slot
        // empty.
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(super.game.inventory.uiImages[0], centerX-49+i*33, centerY-56, Graphics.VCENTER | Graphics.HCENTER);
            if (super.game.quickSlots[i] >= 0) graphics.drawImage(skillIcons[super.game.quickSlots[i]], centerX-49+i*33, centerY-56, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Fixed labels 1, 3, 7 and 9 above the four quick slots.
        super.game.drawNumber(centerX-57, centerY-64, 1, super.game.numberImage);
        super.game.drawNumber(centerX-24, centerY-64, 3, super.game.numberImage);
        super.game.drawNumber(centerX+9, centerY-64, 7, super.game.numberImage);
        super.game.drawNumber(centerX+42, centerY-64, 9, super.game.numberImage);
        graphics.drawImage(settingImages[0], centerX-82, centerY+61, Graphics.TOP | Graphics.LEFT);
        // Unspent skill points, which the skill detail's confirm key spends.
        super.game.drawNumber(centerX-40, centerY+62, GameCanvas.skillPoints, numberImages[1]);
        graphics.setColor(0);
        int cell = 0;
        // Each of the 14 skills is mapped to its grid cell and drawn only when its unlock rule
        // holds.
        for (int skill = 0; skill < 14; skill++) {
            // cursor and skill are skill indices 0-13. The grid is 4 columns by 4 rows, so skill 12
            // sits at grid cell 13 (under cell 9) and skill 13 at cell 15 (under cell 11). Cells
            // 12 and 14 stay empty.
            if (skill == 12) { cell = 13; } else if (skill == 13) { cell = 15; } else { cell = skill; }
            // Row 0 is always shown; any other cell needs the skill four indexes earlier (cell 6
            // needs skillLevels[2] > 0), and cell 13 needs skills 8, 9 and 10. Skill 13 (cell 15)
            // checks skillLevels[11].
            if (cell < 4 || (cell != 13 && super.game.skillLevels[cell-4] > 0) ||
                (cell == 13 && super.game.skillLevels[8] > 0 && super.game.skillLevels[9] > 0 && super.game.skillLevels[10] > 0)) {
                graphics.drawImage(super.game.inventory.uiImages[0], centerX-63+(cell%4)*42, centerY-30+(cell/4)*26, Graphics.VCENTER | Graphics.HCENTER);
                // The cursor blinks by alternating uiImages[2] and [3] with phase, only while the
                // tab has focus and no detail is open.
                if (cursor == skill && state == 1) {
                    graphics.drawImage(super.game.inventory.uiImages[2+phase%2], centerX-63+(cell%4)*42, centerY-30+(cell/4)*26, Graphics.VCENTER | Graphics.HCENTER);
                }
                graphics.drawImage(skillIcons[skill], centerX-63+(cell%4)*42, centerY-30+(cell/4)*26, Graphics.VCENTER | Graphics.HCENTER);
                // A learned skill shows its level next to the icon; an unlearned one gets the
                // uiImages[6] overlay.
                if (super.game.skillLevels[skill] > 0) super.game.drawNumber(centerX-59+(cell%4)*42, centerY-28+(cell/4)*26, super.game.skillLevels[skill], super.game.numberImage);
                else graphics.drawImage(super.game.inventory.uiImages[6], centerX-63+(cell%4)*42, centerY-30+(cell/4)*26, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Draws skill 12 again at cell 13's spot (x -63+42, y -30+78) under the same rule as the
        // grid.
        if (super.game.skillLevels[8] > 0 && super.game.skillLevels[9] > 0 && super.game.skillLevels[10] > 0) {
            graphics.drawImage(skillIcons[12], centerX-21, centerY+48, Graphics.VCENTER | Graphics.HCENTER);
            if (super.game.skillLevels[12] > 0) super.game.drawNumber(centerX-17, centerY+50, super.game.skillLevels[12], super.game.numberImage);
            else graphics.drawImage(super.game.inventory.uiImages[6], centerX-21, centerY+48, Graphics.VCENTER | Graphics.HCENTER);
        }
        // The picker's blink uses its own counter, which resets whenever the picker closes.
        if (selectingSlot) {
            graphics.drawImage(super.game.inventory.uiImages[2+blinkTick%2], centerX-49+slotCursor*33, centerY-56, Graphics.VCENTER | Graphics.HCENTER);
            ++blinkTick;
        }
        // The selected skill's name is centred on the bottom strip.
        if (state > 0) super.game.textRenderer.drawText(skillNames[cursor*2], centerX-GameCanvas.textWidth(skillNames[cursor*2])/2, centerY+74, false);
        // The skill detail view: header colour by cursor%4, with skill 13 (remainder 1) taking the
        // last colour.
        if (state == 2) {
            super.game.drawPopUpFrame(174, 198);
            if (cursor%4 == 0) graphics.setColor(14221419);
            else if (cursor%4 == 1 && cursor < 13) graphics.setColor(28629);
            else if (cursor%4 == 2) graphics.setColor(15625752);
            else graphics.setColor(3258240);
            super.game.fillBox(centerX-72-10, centerY-77-17, 164, 42, 2);
            graphics.drawImage(super.game.inventory.uiImages[0], centerX-57-11, centerY-64-10, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(skillIcons[cursor], centerX-57-11, centerY-64-10, Graphics.VCENTER | Graphics.HCENTER);
            super.game.textRenderer.setMargins(centerX-80, centerX-80);
            // Draws the description prepared by updateSkillTooltip's setText inside an 80 px
            // margin.
            super.game.textRenderer.drawWrapped(0);
            super.game.textRenderer.setMargins(0, 0);
            // Tooltip rows step 20 px down from centerY-47.
            for (int i = 0; i < tooltipLines.length; i++) {
                super.game.textRenderer.drawText(tooltipLines[i], centerX-80, centerY-47+i*20, false);
            }
            // The action bar shows only below level 20, the highest level the confirm key accepts.
            if (super.game.skillLevels[cursor] < 20) {
                graphics.setColor(15319383);
                graphics.fillRect(centerX -73-10, centerY+63+10, 166, 23);
                graphics.setColor(12066392);
                graphics.fillRect(centerX -73-10, centerY+64+10, 166, 21);
                graphics.setColor(16259694);
                graphics.fillRect(centerX -73-10, centerY+65+10, 166, 19);
                graphics.drawImage(settingImages[1], centerX -73-10, centerY+63+10, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(settingImages[2], centerX +73+10, centerY+63+10, Graphics.TOP | Graphics.RIGHT);
            }
            // Unlearned skills show the required hero level from baseCost and the cost of level 1;
            // skills below 20 show the cost of the next level; level 20 shows only the name with
            // the top-level label.
            if (super.game.skillLevels[cursor] == 0) {
                super.game.textRenderer.drawText(skillNames[cursor*2], centerX-40, centerY-77-18, false);
                super.game.textRenderer.drawText( "等级：" + super.game.baseCost(cursor), centerX-45, centerY-63-10, false);
                super.game.textRenderer.drawText( "确认学习(" + super.game.skillCost(cursor, 1) + "点)", centerX-68, centerY+65+10-1, false);
            } else if (super.game.skillLevels[cursor] < 20) {
                super.game.textRenderer.drawText( skillNames[cursor*2] + "(" + skillLevel + "级)", centerX-40, centerY-69-10, false);
                super.game.textRenderer.drawText( "确认升级(" + super.game.skillCost(cursor, super.game.skillLevels[cursor]+1) + "点)", centerX-68, centerY+65+10-5, false);
            } else {
                super.game.textRenderer.drawText( skillNames[cursor*2] + "(最高等级)", centerX-40, centerY-69, false);
            }
        }
    }

    public void drawInventoryPanel() {
        graphics.setColor(13536850);
        graphics.fillRect(centerX-84, centerY-67, 84, 64);
        graphics.setColor(14595666);
        graphics.fillRect(centerX, centerY-67, 84, 64);
        graphics.setColor(4858880);
        graphics.fillRect(centerX-84, centerY+73, 168, 20);
        // Column headers for the two heroes; the second hero's header image depends on
        // tutorialDone[2].
        graphics.drawImage(menuImages[11], centerX-59, centerY-67, Graphics.TOP | Graphics.LEFT);
        if (super.game.tutorialDone[2] == 1) {
            graphics.drawImage(menuImages[12], centerX+20, centerY-67, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(menuImages[13], centerX+20, centerY-67, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(65433);
        // Five gear slots per hero on a 3-wide grid that skips position 1: i = 0..4 maps to slot
        // 0, 2, 3, 4, 5, so i = 3 lands at column 1, row 1 (x +28, y +32).
        for (int i = 0; i < 5; i++) {
            int slot = 0;
            if (i > 0) { slot = i+1; }
            graphics.drawImage(menuImages[10], centerX-70+slot%3*28, centerY-48+slot/3*32, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(menuImages[i], centerX-70+slot%3*28, centerY-65+slot/3*32, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(menuImages[10], centerX+14+slot%3*28, centerY-48+slot/3*32, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(menuImages[5+i], centerX+14+slot%3*28, centerY-65+slot/3*32, Graphics.TOP | Graphics.HCENTER);
            // A frame marks each slot of a hero whose selectedSkill is not negative, which
            // recalcStats allows only when every gear slot holds the same series.
            if (GameCanvas.party[0].selectedSkill >= 0) {
                super.game.fillBox(centerX-78+slot%3*28, centerY-56+slot/3*32, 16, 16, 2);
            }
            if (GameCanvas.party[1].selectedSkill >= 0) {
                super.game.fillBox(centerX+6+slot%3*28, centerY-56+slot/3*32, 16, 16, 2);
            }
        }
        // Same slot mapping as above; slot is declared outside the loop but set before each use
        // after i = 0.
        int slot = 0;
        for (int i = 0; i < 5; i++) {
            if (i > 0) { slot = i+1; }
            // gearSlots holds an inventory slot index or -1, and slotImages is indexed by that
            // slot.
            if (GameCanvas.party[0].gearSlots[i] > -1) {
                graphics.drawImage(super.game.inventory.slotImages[GameCanvas.party[0].gearSlots[i]], centerX-70+slot%3*28, centerY-48+slot/3*32, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (GameCanvas.party[1].gearSlots[i] > -1) {
                graphics.drawImage(super.game.inventory.slotImages[GameCanvas.party[1].gearSlots[i]], centerX+14+slot%3*28, centerY-48+slot/3*32, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // The shared GameCanvas.centerY is shifted 39 px only around the inventory drawing calls.
        // The decrement below must run every frame, or the offset builds up and moves every later
        // screen.
        GameCanvas.centerY += 39;
        // Draws the item grid from the shared inventory panel, with centerY still shifted.
        super.game.inventory.drawGrid();

        // The scrolling name and cursor show only while the tab has focus.
        if (state > 0) {
            super.game.inventory.drawScrollingName();
            super.game.inventory.drawCursor(super.game.inventory.cursor, super.game.inventory.pageColumn);
        }
        GameCanvas.centerY -= 39;
        // The set view takes priority over the item detail, matching the back key, which closes
        // the set view first.
        if (setViewOpen) {
            super.game.inventory.drawStatsPanel();
        } else if (super.game.inventory.detailOpen) {
            super.game.inventory.drawItemDetail(super.game.selectedItemId());
        }
    }

    public void drawStatusPanel() {
        graphics.setColor(7040338);
        graphics.fillRect(centerX-84, centerY-69, 168, 27);
        graphics.fillRect(centerX-84, centerY-50+10, 168, 43);
        graphics.fillRect(centerX-84, centerY-5+10, 168, 90);
        graphics.setColor(4858880);
        graphics.fillRect(centerX-82, centerY-68, 164, 25);
        graphics.setColor(82);
        graphics.fillRect(centerX-82, centerY-49+10, 164, 41);
        graphics.setColor(2162688);
        graphics.fillRect(centerX-82, centerY-4+10, 164, 88);
        // The title is centred: half its text width left of centerX.
        super.game.textRenderer.drawText(super.game.storyScheme.titles[0],
                                     centerX-GameCanvas.textWidth(super.game.storyScheme.titles[0])/2, centerY-69, false);
        super.game.textRenderer.setMargins(centerX-76, centerX-76);
        // Draws the wrapped text that loadTab set from storyScheme.titles[1] when this tab opened.
        super.game.textRenderer.drawWrapped(0);
        super.game.textRenderer.setMargins(0, 0);
        if (super.game.storyScheme.infoRows != null) {
            // Rows are drawn until the first one whose label is null, so infoRows may be only
            // partly filled.
            for (int i = 0; i < super.game.storyScheme.infoRows.length && super.game.storyScheme.infoRows[i][0] != null; i++) {
                // Each row joins column 0, two spaces, then columns 1 and 2, is centred, and rows
                // step 13 px down.
                super.game.textRenderer.drawText( super.game.storyScheme.infoRows[i][0] + "  " + super.game.storyScheme.infoRows[i][1] + super.game.storyScheme.infoRows[i][2],
                                centerX-GameCanvas.textWidth( super.game.storyScheme.infoRows[i][0] + "  " + super.game.storyScheme.infoRows[i][1] + super.game.storyScheme.infoRows[i][2])/2, centerY-47+i*13+10, false);
            }
        }
    }

    public void drawSystemMenu() {
        graphics.setColor(13536850);
        graphics.fillRect(centerX-84, centerY-65, 168, 145);
        drawPanelFrame(false);
        // States 0 and 1 show the five-row list; in states 2 and 3 the cursor row decides between
        // the help view and the settings.
        if (state < 2) {
            graphics.setColor(9200953);
            for (int i = 0; i < 5; i++) {
                super.game.fillBox(centerX-46, centerY-51+i*24, 92, 18, 2);
                // Only row 0 can be enabled; then menuImages[15] replaces its usual image.
                if (isEnabled(i)) graphics.drawImage(menuImages[15], centerX, centerY-42+i*24, Graphics.VCENTER | Graphics.HCENTER);
                else graphics.drawImage(menuImages[i], centerX, centerY-42+i*24, Graphics.VCENTER | Graphics.HCENTER);
            }
            // The selected row gets a wider box and a two-frame image: 16 and 17 for an enabled
            // row 0, otherwise 5+cursor*2 and the next, so cursor 3 alternates images 11 and 12.
            if (state > 0) {
                graphics.setColor(16711680);
                super.game.fillBox(centerX-56, centerY-51+cursor*24, 112, 18, 2);
                if (isEnabled(cursor)) graphics.drawImage(menuImages[16+phase%2], centerX, centerY-42+cursor*24, Graphics.VCENTER | Graphics.HCENTER);
                else graphics.drawImage(menuImages[5+cursor*2+phase%2], centerX, centerY-42+cursor*24, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (cursor == 1) {
            drawHelpPage();
        } else if (cursor == 2) {
            drawSettingsPanel();
        }
    }

    /**
     * True only for row 0 while off map 0 and not in castle mode; the system tab's confirm then
     * offers popups 102, 93 or 91 instead of 99.
     */
    public boolean isEnabled(int index) {
        return index == 0 && super.game.currentMapId != 0 && !super.game.castleMode;
    }

    public void drawHelpPage() {
        // The list view shows four titles from helpScroll; the highlight falls on row
        // helpIndex-helpScroll.
        if (state == 2) {
            graphics.setColor(16711680);
            super.game.fillBox(centerX-56, centerY-55, 112, 18, 2);
            graphics.drawImage(menuImages[1], centerX, centerY-52, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 4; i++) {
                if (i == helpIndex-helpScroll) graphics.setColor(3249911); else graphics.setColor(9200953);
                super.game.fillBox(centerX-46, centerY-25+i*22, 92, 18, 2);
                // Each title is centred in its 92 px row.
                super.game.textRenderer.drawText(menuTitles[helpScroll+i],
                                         centerX-GameCanvas.textWidth(menuTitles[helpScroll+i])/2, centerY-25+i*22, false);
            }
            // The up arrow shows when rows lie above the window, the down arrow while helpScroll
            // is below 5, the last scroll that still fits nine titles in four rows.
            if (helpScroll > 0) super.game.drawImageAt(helpImages[0], centerX-helpImages[0].getWidth()/4, centerY-33-phase%2, 0, helpImages[0].getWidth()/2);
            if (helpScroll < 5) super.game.drawImageAt(helpImages[0], centerX-helpImages[0].getWidth()/4, centerY+62+phase%2, helpImages[0].getWidth()/2, helpImages[0].getWidth()/2);
        } else if (state == 3) {
            drawPanelFrame(true);
            super.game.textRenderer.drawText(menuTitles[helpIndex], centerX-60, centerY-60, false);
            super.game.textRenderer.setMargins(centerX-61, centerX-55);
            // drawWrapped's return value is kept in pageTotal; paging itself uses pageSizes.
            pageTotal = super.game.textRenderer.drawWrapped(pageIndex*5);
            super.game.textRenderer.setMargins(0, 0);
            // Shows the page as one-based number over the entry's page count.
            super.game.textRenderer.drawText( (pageIndex+1) + "/" + pageSizes[helpIndex],
                                centerX-GameCanvas.textWidth( pageIndex + "/" + pageSizes[helpIndex])/2-14+8, centerY+50, false);
            // Left and right arrows wobble apart by 1 px with phase.
            super.game.drawImageAt(helpImages[2], centerX-36-phase%2, centerY+52+5, 0, helpImages[2].getWidth()/2);
            super.game.drawImageAt(helpImages[2], centerX+27+phase%2, centerY+52+5, helpImages[2].getWidth()/2, helpImages[2].getWidth()/2);
        }
    }

    public void drawSettingsPanel() {
        // The frame is drawn here even though drawSystemMenu has drawn it before calling.
        drawPanelFrame(false);
        graphics.setColor(16711680);
        super.game.fillBox(centerX-56, centerY-50, 112, 18, 2);
        graphics.drawImage(menuImages[2], centerX, centerY-47, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 4; i++) {
            // The selected row uses the highlight fill; the others use the normal fill.
            if (i == settingsCursor) graphics.setColor(3249911); else graphics.setColor(9200953);
            super.game.fillBox(centerX-46, centerY-23+i*22, 92, 18, 2);
            graphics.drawImage(settingImages[i], centerX-41, centerY-19+i*22, Graphics.TOP | Graphics.LEFT);
        }
        // The halves of menuImages[18] flank the selected row, 22 px per row.
        super.game.drawImageAt(menuImages[18], centerX-55-phase%2, centerY-20+settingsCursor*22, menuImages[18].getWidth()/2, menuImages[18].getWidth()/2);
        super.game.drawImageAt(menuImages[18], centerX+48+phase%2, centerY-20+settingsCursor*22, 0, menuImages[18].getWidth()/2);
        // Layout: pips start 3 px right of centre and step 8 px; volume on row 0, speed on row 1,
        // toggles measured from y.
        int sliderPartX = 3, sliderXOffset = 8, sliderY = centerY-17, speedSliderY = centerY+5, y = centerY+38;
        for (int i = 0; i < 5; i++) {
            // Five pips are drawn. Filled pips show volume (0-5) on the first row and
            // gameSpeed (1-5) on the second.
            if (i < super.game.volume) graphics.drawImage(settingImages[5], centerX+sliderPartX+i*sliderXOffset, sliderY, Graphics.TOP | Graphics.LEFT);
            else graphics.drawImage(settingImages[4], centerX+sliderPartX+i*sliderXOffset, sliderY, Graphics.TOP | Graphics.LEFT);
            // The speed row fills gameSpeed pips, which handleSettingsKey keeps between 1 and 5.
            if (i < super.game.gameSpeed) graphics.drawImage(settingImages[5], centerX+sliderPartX+i*sliderXOffset, speedSliderY, Graphics.TOP | Graphics.LEFT);
            else graphics.drawImage(settingImages[4], centerX+sliderPartX+i*sliderXOffset, speedSliderY, Graphics.TOP | Graphics.LEFT);
        }
        // Sound on uses a two-frame image driven by toggleTick; off uses a still image. The icons
        // at centerX+29 show the on or off state.
        if (super.game.soundEnabled) {
            graphics.drawImage(settingImages[7+toggleTick%2], centerX-2, y, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(settingImages[10], centerX+29, y-2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            graphics.drawImage(settingImages[6], centerX-1, y, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(settingImages[9], centerX+29, y-2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The auto-save row sits 20 px below the sound row.
        if (super.game.autoSaveEnabled) graphics.drawImage(settingImages[10], centerX+29, y+20, Graphics.BOTTOM | Graphics.HCENTER);
        else graphics.drawImage(settingImages[9], centerX+29, y+20, Graphics.BOTTOM | Graphics.HCENTER);
        // toggleTick advances only while the sound row is selected, so the animation stops
        // elsewhere.
        if (settingsCursor == 2) toggleTick++;
    }

    public void drawPanelFrame(boolean showEmblem) {
        // Three overlapping rectangles, each a little narrower and taller than the last, give the
        // frame stepped corners.
        graphics.setColor(16777215);
        graphics.fillRect(centerX-71, centerY-57, 142, 126);
        graphics.fillRect(centerX-70, centerY-59, 140, 130);
        graphics.fillRect(centerX-68, centerY-60, 136, 132);
        graphics.setColor(4858880);
        super.game.fillBox(centerX-70, centerY-59, 140, 130, 3);
        // The emblem is clipped to the frame so it does not spill past the panel.
        if (showEmblem) {
            graphics.setClip(centerX-70, centerY-65, 140, 130);
            graphics.drawImage(helpImages[1], centerX-15, centerY-57, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public void onEnter() {
        // Nothing is released when GameCanvas.verifyTimerB() returns true.
        if (GameCanvas.verifyTimerB()) return;
        Object nullRef = null;
        // This releases every text and image array of this screen. inventory is kept only for
        // premium play or stage 5.
        pendingDeltas = null;
        // pendingDeltas is dropped on leaving, so pending attribute points left untracked here are
        // not undone later.
        if (TycoonScreen.premium == false && GameCanvas.stage != 5) {
            // The same premium and stage 5 rule appears in getState when the screen reports 3.
            super.game.inventory = null;
        }
        skillNames = GameCanvas.releaseStrings(skillNames);
        helpTexts = GameCanvas.releaseStrings(helpTexts);
        baseImages = GameCanvas.releaseImages(baseImages);
        menuImages = GameCanvas.releaseImages(menuImages);
        settingImages = GameCanvas.releaseImages(settingImages);
        numberImages = GameCanvas.releaseImages(numberImages);
        keyImages = GameCanvas.releaseImages(keyImages);
        skillIcons = GameCanvas.releaseImages(skillIcons);
        helpImages = GameCanvas.releaseImages(helpImages);
        // Requests a collection after all the references have been cleared.
        System.gc();
    }

    public void initialize() {
        // Built first because loadTab calls inventory.reset() and the inventory tab draws from it.
        super.game.inventory = new InventoryPanel(super.game);
        // The character tab starts on the hero given by WorldMap.mapStage.
        heroIndex = WorldMap.mapStage;
        pendingDeltas = new int[4];
        // The number sheet and key hints stay loaded for the whole screen, unlike the per-tab
        // sheets loadTab swaps.
        numberImages = GameCanvas.loadImageSheet("hotMenuNumber");
        // The keyInfo sheet keeps images 0, 2 and 3 as keyImages 0-2; the shared images field is
        // cleared right after.
        images = GameCanvas.loadImageSheet("keyInfo");
        keyImages = new Image[3];
        keyImages[0] = images[0];
        keyImages[1] = images[2];
        keyImages[2] = images[3];
        images = null;
        // Popup 18 opens on the inventory tab and stages 4 and 5 open on the system tab; otherwise
        // menuTab stays 0, the character tab.
        if (super.game.popUpId == 18) {
            menuTab = tabInventory;
        } else if (GameCanvas.stage == 4 || GameCanvas.stage == 5) {
            menuTab = tabSystem;
        }
        // Loads the chosen tab's sheets and text before the first render.
        loadTab();
    }

    public int getState() {
        // active is set by back in state 0 and by the town-travel popup 92; from then on the call
        // returns 3.
        if (super.active) {
            if (TycoonScreen.premium == false && GameCanvas.stage != 5) { super.game.inventory = null; }
            return 3;
        }
        // A && B || B is just B, so this returns 2 whenever popUpResult is not 3.
        if (!super.game.popUpOpen && super.game.popUpResult != 3 || super.game.popUpResult != 3) {
            if (super.game.popUpId == 118) {
            }
            // 2 is returned while a popup result other than 3 is pending, and after most handled
            // popups.
            return 2;
        }
        // Command 96 settles tentative attribute points. popUpState 1 undoes them, subtracting
        // pendingDeltas and refunding pendingPoints. Any other status keeps them. Both ways clear
        // the tracking and hasPendingChanges.
        if (super.game.popUpId == 96) {
            // Cleared in both branches so later back presses leave directly.
            hasPendingChanges = false;
            if (super.game.popUpState == 1) {
                for (int i = 0; i < 4; ++i) {
                    // Takes back exactly the points spent since the last commit, e.g.
                    // pendingDeltas {2,0,1,0} removes 2 and 1 from statBonus[0] and [2] while
                    // pendingPoints 3 returns to bonusPoints.
                    GameCanvas.party[heroIndex].statBonus[i] = GameCanvas.party[heroIndex].statBonus[i] - pendingDeltas[i];
                    pendingDeltas[i] = 0;
                }
                GameCanvas.party[heroIndex].bonusPoints += pendingPoints;
                pendingPoints = 0;
                cursor = 0;
            } else {
                for (int i = 0; i < 4; ++i) pendingDeltas[i] = 0;
                pendingPoints = 0;
                // Keeping the points only clears the tracking and refreshes the slot-based stats.
                super.game.applySlotStats();
            }
            super.game.closePopUp();
            return 2;
        }
        // Only popUpState 0 acts on the popup id; any other state just closes the popup below.
        if (super.game.popUpState == 0) {
            switch (super.game.popUpId) {
            case 30:
            {
                // Popup 30 opens a box item: stats[0] is its tier 0-5, and one roll out of 100
                // picks a reward category.
                super.game.inventory.closeDetail();
                // roll is reused later in category 5; itemId doubles as a coin amount in category
                // 4.
                int itemId, prefixIndex, roll = GameCanvas.randomBelow(100), category, itemStats, roll2;
                // prefixIndex starts at 1 and is what addItem receives unless a category changes
                // it.
                prefixIndex = 1;
                itemId = -1;
                category = 0;
                // Tier 0 gives category 0 for 0-17 (18%), 1 for 18-27, 2 for 28-33, 3 for 34-43, 4
                // for 44-63, 5 for 64-88, 6 for 89, 7 for 90-94, 8 for 95-99; higher tiers move
                // weight to category 5. A tier outside 0-5 leaves category 0.
                switch (super.game.inventory.selectedItem.stats[0]) {
                case 0x0:
                    if (roll < 18) {
                        category = 0x0;
                    } else if (roll < 28) {
                        category = 0x1;
                    } else if (roll < 34) {
                        category = 0x2;
                    } else if (roll < 44) {
                        category = 0x3;
                    } else if (roll < 64) {
                        category = 0x4;
                    } else if (roll < 89) {
                        category = 0x5;
                    } else if (roll < 90) {
                        category = 0x6;
                    } else if (roll < 95) {
                        category = 0x7;
                    } else {
                        category = 0x8;
                    }
                    break;
                case 0x1:
                    if (roll < 14) {
                        category = 0x0;
                    } else if (roll < 24) {
                        category = 0x1;
                    } else if (roll < 30) {
                        category = 0x2;
                    } else if (roll < 40) {
                        category = 0x3;
                    } else if (roll < 60) {
                        category = 0x4;
                    } else if (roll < 91) {
                        category = 0x5;
                    } else if (roll < 92) {
                        category = 0x6;
                    } else if (roll < 96) {
                        category = 0x7;
                    } else {
                        category = 0x8;
                    }
                    break;
                case 0x2:
                    if (roll < 12) {
                        category = 0x0;
                    } else if (roll < 22) {
                        category = 0x1;
                    } else if (roll < 28) {
                        category = 0x2;
                    } else if (roll < 38) {
                        category = 0x3;
                    } else if (roll < 58) {
                        category = 0x4;
                    } else if (roll < 93) {
                        category = 0x5;
                    } else if (roll < 94) {
                        category = 0x6;
                    } else if (roll < 97) {
                        category = 0x7;
                    } else {
                        category = 0x8;
                    }
                    break;
                case 0x3:
                    if (roll < 10) {
                        category = 0x0;
                    } else if (roll < 20) {
                        category = 0x1;
                    } else if (roll < 26) {
                        category = 0x2;
                    } else if (roll < 36) {
                        category = 0x3;
                    } else if (roll < 56) {
                        category = 0x4;
                    } else if (roll < 95) {
                        category = 0x5;
                    } else if (roll < 96) {
                        category = 0x6;
                    } else if (roll < 98) {
                        category = 0x7;
                    } else {
                        category = 0x8;
                    }
                    break;
                case 0x4:
                    if (roll < 8) {
                        category = 0x0;
                    } else if (roll < 18) {
                        category = 0x1;
                    } else if (roll < 24) {
                        category = 0x2;
                    } else if (roll < 34) {
                        category = 0x3;
                    } else if (roll < 54) {
                        category = 0x4;
                    } else if (roll < 97) {
                        category = 0x5;
                    } else if (roll < 98) {
                        category = 0x6;
                    } else if (roll < 99) {
                        category = 0x7;
                    } else {
                        category = 0x8;
                    }
                    break;
                // Tier 5 has no category 7 or 8: rolls 98 and 99 give category 6.
                case 0x5:
                    if (roll < 4) {
                        category = 0x0;
                    } else if (roll < 14) {
                        category = 0x1;
                    } else if (roll < 20) {
                        category = 0x2;
                    } else if (roll < 30) {
                        category = 0x3;
                    } else if (roll < 50) {
                        category = 0x4;
                    } else if (roll < 98) {
                        category = 0x5;
                    } else {
                        category = 0x6;
                    }
                    break;
                }
                // Category 0: a second roll picks a grade 0-3 whose odds rise with tier, and the
                // id becomes 100+grade plus 0 or 4.
                switch (category) {
                case 0x0:
                    roll2 = GameCanvas.randomBelow(100);
                    switch (super.game.inventory.selectedItem.stats[0]) {
                    case 0x0:
                        if (roll2 < 90) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 97) {
                            prefixIndex = 0x1;
                        } else {
                            prefixIndex = 0x2;
                        }
                        break;
                    case 0x1:
                        if (roll2 < 80) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 95) {
                            prefixIndex = 0x1;
                        } else if (roll2 < 98) {
                            prefixIndex = 0x2;
                        } else {
                            prefixIndex = 0x3;
                        }
                        break;
                    case 0x2:
                        if (roll2 < 70) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 92) {
                            prefixIndex = 0x1;
                        } else if (roll2 < 97) {
                            prefixIndex = 0x2;
                        } else {
                            prefixIndex = 0x3;
                        }
                        break;
                    case 0x3:
                        if (roll2 < 20) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 90) {
                            prefixIndex = 0x1;
                        } else if (roll2 < 96) {
                            prefixIndex = 0x2;
                        } else {
                            prefixIndex = 0x3;
                        }
                        break;
                    case 0x4:
                        if (roll2 < 5) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 20) {
                            prefixIndex = 0x1;
                        } else if (roll2 < 90) {
                            prefixIndex = 0x2;
                        } else {
                            prefixIndex = 0x3;
                        }
                        break;
                    case 0x5:
                        if (roll2 < 1) {
                            prefixIndex = 0x0;
                        } else if (roll2 < 10) {
                            prefixIndex = 0x1;
                        } else if (roll2 < 30) {
                            prefixIndex = 0x2;
                        } else {
                            prefixIndex = 0x3;
                        }
                        break;
                    }
                    // For example grade 2 with the coin flip 1 gives id 106; prefixIndex is then
                    // set back to 1 for addItem.
                    itemId = 0x64+prefixIndex+4*GameCanvas.randomBelow(2);
                    prefixIndex = 0x1;
                    break;
                case 0x1:
                    // Categories 1, 3, 6 and 7 each pick uniformly from inventory.kindIndexes
                    // after buildKindIndex for kind 3, 4, 7 or 6.
                    super.game.inventory.buildKindIndex(0x3);
                    roll2 = GameCanvas.randomBelow(super.game.inventory.kindIndexes.length);
                    itemId = super.game.inventory.kindIndexes[roll2];
                    break;
                case 0x2:
                    // Category 2 always gives item 108.
                    itemId = 0x6c;
                    break;
                case 0x3:
                    super.game.inventory.buildKindIndex(0x4);
                    roll2 = GameCanvas.randomBelow(super.game.inventory.kindIndexes.length);
                    itemId = super.game.inventory.kindIndexes[roll2];
                    break;
                // Category 4 pays coins in a range set by tier, e.g. tier 2 draws from
                // randomRange(10000, 20000), then consumes the box and returns without adding an
                // item.
                case 0x4:
                    switch (super.game.inventory.selectedItem.stats[0]) {
                    case 0x0:
                        itemId = GameCanvas.randomRange(100, 1000);
                        break;
                    case 0x1:
                        itemId = GameCanvas.randomRange(2000, 5000);
                        break;
                    case 0x2:
                        itemId = GameCanvas.randomRange(10000, 20000);
                        break;
                    case 0x3:
                        itemId = GameCanvas.randomRange(30000, 50000);
                        break;
                    case 0x4:
                        itemId = GameCanvas.randomRange(70000, 100000);
                        break;
                    case 0x5:
                        itemId = GameCanvas.randomRange(150000, 200000);
                        break;
                    }
                    super.game.addCoins(itemId);
                    super.game.statusText = itemId + "金购买";
                    super.game.showPopUp(1000);
                    super.game.consumeItem(1);
                    super.game.applySlotStats();
                    return 2;
                // Category 5 builds an id below 100: prefixIndex comes from rollEncounterCount,
                // and itemStats from the first roll, which still holds the category roll, so tier
                // 0 (roll 64-88) yields 3 or 4 here.
                case 0x5:
                    prefixIndex = super.game.rollEncounterCount();
                    itemStats = 0;
                    roll2 = 0;
                    if (roll < 20) {
                        itemStats = 0x0;
                    } else if (roll < 30) {
                        itemStats = 0x1;
                    } else if (roll < 35) {
                        itemStats = 0x2;
                    } else if (roll < 70) {
                        itemStats = 0x3;
                    } else {
                        itemStats = 0x4;
                    }
                    // Half the time itemStats moves up by 5, giving a value 0-9.
                    itemStats +=  5*GameCanvas.randomBelow(2);
                    // A fresh roll picks the last digit, shifting toward higher digits as the tier
                    // rises.
                    roll = GameCanvas.randomBelow(100);
                    switch (super.game.inventory.selectedItem.stats[0]) {
                    case 0x0:
                        if (roll  < 60) {
                            roll2 = 0x0;
                        } else if (roll  < 95) {
                            roll2 = 0x1;
                        } else {
                            roll2 = 0x2;
                        }
                        break;
                    case 0x1:
                        if (roll  < 5) {
                            roll2 = 0x0;
                        } else if (roll  < 25) {
                            roll2 = 0x1;
                        } else if (roll  < 65) {
                            roll2 = 0x2;
                        } else if (roll  < 95) {
                            roll2 = 0x3;
                        } else {
                            roll2 = 0x4;
                        }
                        break;
                    case 0x2:
                        if (roll  < 15) {
                            roll2 = 0x1;
                        } else if (roll  < 25) {
                            roll2 = 0x2;
                        } else if (roll  < 53) {
                            roll2 = 0x3;
                        } else if (roll  < 79) {
                            roll2 = 0x4;
                        } else if (roll  < 95) {
                            roll2 = 0x5;
                        } else {
                            roll2 = 0x6;
                        }
                        break;
                    case 0x3:
                        if (roll  < 15) {
                            roll2 = 0x2;
                        } else if (roll  < 25) {
                            roll2 = 0x3;
                        } else if (roll  < 53) {
                            roll2 = 0x4;
                        } else if (roll  < 79) {
                            roll2 = 0x5;
                        } else if (roll  < 95) {
                            roll2 = 0x6;
                        } else {
                            roll2 = 0x7;
                        }
                        break;
                    case 0x4:
                        if (roll  < 13) {
                            roll2 = 0x3;
                        } else if (roll  < 43) {
                            roll2 = 0x4;
                        } else if (roll  < 71) {
                            roll2 = 0x5;
                        } else if (roll  < 89) {
                            roll2 = 0x6;
                        } else if (roll  < 99) {
                            roll2 = 0x7;
                        } else {
                            roll2 = 0x8;
                        }
                        break;
                    case 0x5:
                        if (roll  < 32) {
                            roll2 = 0x4;
                        } else if (roll  < 62) {
                            roll2 = 0x5;
                        } else if (roll  < 82) {
                            roll2 = 0x6;
                        } else if (roll  < 97) {
                            roll2 = 0x7;
                        } else if (roll  < 99) {
                            roll2 = 0x8;
                        } else {
                            roll2 = 0x9;
                        }
                        break;
                    }
                    // itemStats 8 with roll2 3 gives id 83.
                    itemId = 0xa*itemStats+roll2;
                    break;
                case 0x6:
                    super.game.inventory.buildKindIndex(0x7);
                    roll2 = GameCanvas.randomBelow(super.game.inventory.kindIndexes.length);
                    itemId = super.game.inventory.kindIndexes[roll2];
                    break;
                case 0x7:
                    super.game.inventory.buildKindIndex(0x6);
                    roll2 = GameCanvas.randomBelow(super.game.inventory.kindIndexes.length);
                    itemId = super.game.inventory.kindIndexes[roll2];
                    break;
                case 0x8:
                    // Category 8 consumes the box and shows popup 31 with no item added.
                    super.game.consumeItem(1);
                    super.game.applySlotStats();
                    super.game.showPopUp(31);
                    return 2;
                }
                // The shared ending: ids below 100 with a positive prefixIndex get the prefix name
                // in front, then the box is consumed, the new item added and the game saved.
                pendingItem = new ItemInfo(itemId);
                if (itemId < 100 && prefixIndex > 0) {
                    pendingItem.name = super.game.inventory.prefixNames[prefixIndex] + pendingItem.name;
                }
                super.game.consumeItem(1);
                super.game.applySlotStats();
                super.game.addItem(itemId, prefixIndex);
                super.game.statusText = pendingItem.name + " 购买";
                super.game.showPopUp(1000);
                super.game.commitSave();
                return 2;
            }
            // Popup 49 only chains to popup 118.
            case 49:
                super.game.showPopUp(118);
                return 2;
            case 79:
                // Kind 5 items reset by stats[0]: 1 and 2 return hero 0's or hero 1's statBonus to
                // bonusPoints; 3 clears quick slots and skill levels. Other kinds heal HP and MP
                // by stats[0] and stats[1].
                if (super.game.inventory.itemKinds[super.game.selectedItemId()] == 5) {
                    int bonusAmount = 0;
                    switch (super.game.inventory.selectedItem.stats[0]) {
                    case 0x1:
                        for (int i = 0; i < GameCanvas.party[0].statBonus.length; ++i) {
                            // For statBonus {3,0,2,1} the refund adds 6 to bonusPoints and leaves
                            // all four at 0.
                            bonusAmount += GameCanvas.party[0].statBonus[i];
                            GameCanvas.party[0].statBonus[i] = 0;
                        }
                        GameCanvas.party[0].bonusPoints += bonusAmount;
                        break;
                    case 0x2:
                        for (int i = 0; i < GameCanvas.party[1].statBonus.length; ++i) {
                            bonusAmount += GameCanvas.party[1].statBonus[i];
                            GameCanvas.party[1].statBonus[i] = 0;
                        }
                        GameCanvas.party[1].bonusPoints += bonusAmount;
                        break;
                    case 0x3:
                        for (int i = 0; i < super.game.quickSlots.length; ++i) {
                            super.game.quickSlots[i] = -1;
                        }
                        for (int i = 0; i < super.game.skillLevels.length; ++i) {
                            super.game.skillLevels[i] = 0;
                        }
                        // Skill points are set to the first hero's level minus one, so level 10
                        // gives 9.
                        GameCanvas.skillPoints = GameCanvas.party[0].level-1;
                        break;
                    }
                } else {
                    // Heals the hero on the character tab by stats[0] HP and stats[1] MP.
                    GameCanvas.party[heroIndex].healHp(super.game.inventory.selectedItem.stats[0]);
                    GameCanvas.party[heroIndex].restoreMp(super.game.inventory.selectedItem.stats[1]);
                }
                super.game.inventory.closeDetail();
                super.game.consumeItem(1);
                super.game.applySlotStats();
                super.game.closePopUp();
                return 2;
            case 80:
                // Popup 80 confirms a discard: one unit is consumed, and if the inventory is then
                // empty focus goes back to the tab bar.
                confirmCursor = 0;
                super.game.inventory.closeDetail();
                super.game.consumeItem(1);
                super.game.applySlotStats();
                if (super.game.inventory.itemCount == 0) { state = 0; }
                super.game.closePopUp();
                return 2;
            case 91:
                // Popup 91 leaves stage 5 or 4 by scene state 3 or by map 0 with scene state 10,
                // and returns 3.
                if (GameCanvas.stage == 5) {
                    super.game.exitRequested = true;
                    if (super.game.scriptFinished) {
                        super.game.prevStage = 5;
                        super.game.scene.setState(0x3);
                    } else {
                        super.game.nextMapId = 0;
                        super.game.scene.setState(0xa);
                    }
                } else if (GameCanvas.stage == 4) {
                    if (TycoonScreen.premium) {
                        super.game.prevStage = 4;
                        super.game.scene.setState(0x3);
                    } else {
                        super.game.nextMapId = 0;
                        super.game.scene.setState(0xa);
                    }
                }
                super.game.closePopUp();
                return 3;
            case 92:
                // Popup 92 sends the party to its town: loadTownIndex must run before townMapId is
                // read into nextMapId and both map cursors.
                super.game.inventory.closeDetail();
                super.game.worldMapOpen = true;
                super.game.storyScheme.busy = false;
                super.game.storyScheme.jumpRequested = false;
                super.game.resetPending = false;
                System.out.println("hot WorldMap.beforeWorldCursor // " + WorldMap.currentMap);
                WorldMap.mapZone = super.game.getAreaIndex(WorldMap.currentMap);
                super.game.loadTownIndex();
                super.game.nextMapId = super.game.townMapId;
                WorldMap.currentMap = WorldMap.cursorMap = super.game.townMapId;
                // A pending story jump is cancelled so it does not fire after the trip.
                if (super.game.storyScheme.hasPendingJump()) {
                    super.game.storyScheme.cancelJump();
                }
                super.game.scene.setState(0x3);
                super.game.inventory.closeDetail();
                super.game.consumeItem(1);
                // Setting active makes the next getState call return 3; the item is consumed and
                // the game auto-saved.
                super.active = true;
                super.game.autoSave();
                super.game.closePopUp();
                return 2;
            case 93:
                // Popup 93 flags a load, points the world cursor at the current map and enters map
                // mode 10.
                super.game.needLoad = true;
                WorldMap.cursorMap = WorldMap.currentMap;
                super.game.enterMap(0xa);
                super.game.closePopUp();
                return 3;
            case 97:
                // Popup 97 enters map mode 1 and reports 3.
                super.game.enterMap(0x1);
                super.game.closePopUp();
                return 3;
            case 98:
                // Popup 98 ends the application.
                super.game.app.destroyApp(true);
                return 2;
            case 99:
                // Popup 99 saves, then chains to popup 103.
                super.game.commitSave();
                super.game.showPopUp(103);
                return 2;
            default:
                super.game.closePopUp();
                return 2;
            }
        }
        // Any result other than popUpState 0 just closes the popup.
        super.game.closePopUp();
        return 2;
    }

    public void setState(int state) {
    }

    public void loadTab() {
        // Nothing is loaded when GameCanvas.verifyTimerB() returns true.
        if (GameCanvas.verifyTimerB()) return;
        // Re-reads the hero from WorldMap.mapStage, so leaving and reopening the character tab
        // shows the map hero again.
        heroIndex = WorldMap.mapStage;
        Object imgData = null;
        super.game.inventory.reset();
        // The previous tab's sheets and text are freed before the new set is loaded.
        menuImages = GameCanvas.releaseImages(menuImages);
        settingImages = GameCanvas.releaseImages(settingImages);
        skillIcons = GameCanvas.releaseImages(skillIcons);
        skillNames = GameCanvas.releaseStrings(skillNames);
        helpTexts = GameCanvas.releaseStrings(helpTexts);
        stateDescriptions = GameCanvas.releaseStrings(stateDescriptions);
        tooltipLines = GameCanvas.releaseStrings(tooltipLines);
        // (mapStage+1)%2 is the other hero: mapStage 0 frees face 1.
        if (super.game.iconImages[(WorldMap.mapStage+1)%2] != null) {
            super.game.iconImages[(WorldMap.mapStage+1)%2] = null;
        }
        // Sheet layout: 0 background, 1-5 tab titles, 6-10 normal tab icons, 11-15 highlighted
        // icons; tab 3 gets title 4 and highlighted icon 14.
        images = GameCanvas.loadImageSheet("hotMenuBase");
        baseImages = new Image[7];
        baseImages[0] = images[0];
        baseImages[1] = images[1+menuTab];
        for (int i = 0; i < 5; i++) {
            if (i == menuTab) baseImages[2+i] = images[11+i]; else baseImages[2+i] = images[6+i];
        }
        images = null;
        switch (menuTab) {
        case tabCharacter:
            // The face is loaded only if missing; only the entry for heroIndex is kept from the
            // sheet.
            if (super.game.iconImages[heroIndex] == null) {
                images = GameCanvas.loadImageSheet("heroFace");
                super.game.iconImages[heroIndex] = images[heroIndex];
                images = null;
            }
            menuImages = GameCanvas.loadImageSheet("hotMenuCharInfo");
            settingImages = new Image[1];
            images = GameCanvas.loadImageSheet("infoUI");
            settingImages[0] = images[0];
            images = null;
            // Four description lines per hero, read with heroIndex*4+cursor.
            stateDescriptions = GameCanvas.readLinesResource("stateDescript");
            break;
        case tabSkill:
            settingImages = GameCanvas.loadImageSheet("hotMenuSkill");
            skillNames = GameCanvas.readLinesResource("skillDescription");
            skillIcons = GameCanvas.loadImageSheet("skillIcon");
            // Runs after skillNames is loaded because it reads the description at cursor*2+1.
            updateSkillTooltip();
            break;
        case tabInventory:
            menuImages = GameCanvas.loadImageSheet("hotMenuInventory");
            // Puts the shared inventory panel into mode 4 for this tab.
            super.game.inventory.setMode(4);
            break;
        case tabStatus:
            // Prepares the wrapped text drawStatusPanel draws with drawWrapped(0).
            super.game.textRenderer.setText(super.game.storyScheme.titles[1], centerX-76, centerY-2+10, 10);
            break;
        case tabSystem:
            menuImages = GameCanvas.loadImageSheet("hotMenuSystem");
            break;
        }
    }

    /**
     * Negative codes pair with number keys throughout: -1 with 2, -2 with 8, -3 with 4, -4 with 6,
     * -5 with 5; -7 acts as back in every state.
     */
    public void onKey(int key) {
        if (this.state == 0) {
            switch (key) {
            case -7:
                // Back on the tab bar sets active, so the next getState returns 3.
                super.active = true;
                break;
            case -2:
            case -5:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM8:
                // The status tab has nothing to select, so it never gains focus.
                if (menuTab != tabStatus) {
                    this.state = 1;
                    // Restarts the character description from the right edge.
                    scrollOffset = 1;
                    if (menuTab == tabInventory) super.game.inventory.pageRow = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                // Adding 4 modulo 5 steps one tab left: tab 0 goes to 4.
                menuTab = (menuTab+4)%5;
                loadTab();
                break;
            case -4:
            case Canvas.KEY_NUM6:
                menuTab = (menuTab+1)%5;
                loadTab();
                break;
            }
        } else if (this.state == 1) {
            // Back leaves the tab unless the skill picker or item detail is open, since those
            // handlers take back themselves.
            if (((menuTab != tabInventory && !selectingSlot) || (menuTab == tabInventory && !super.game.inventory.detailOpen)) && key == -7) {
                // With pending attribute points popup 96 asks first, and getState then keeps or
                // undoes them.
                if (hasPendingChanges) super.game.showPopUp(96);
                else { cursor = 0; this.state = 0; }
            } else {
                switch (menuTab) {
                case tabCharacter:
                    handleCharacterKey(key);
                    break;
                case tabSkill:
                    handleSkillKey(key);
                    break;
                case tabInventory:
                    handleInventoryKey(key);
                    break;
                case tabSystem:
                    switch (key) {
                    case -1: case Canvas.KEY_NUM2:
                        // Five rows wrap: 0 up goes to 4.
                        cursor = (cursor+4)%5;
                        break;
                    case -2: case Canvas.KEY_NUM8:
                        cursor = (cursor+1)%5;
                        break;
                    case -5: case Canvas.KEY_NUM5:
                        switch (cursor) {
                        case 0:
                            // Row 0 when enabled shows popup 102 if a story jump is pending, 93
                            // outside stages 4 and 5, otherwise 91; when disabled it shows popup
                            // 99.
                            if (isEnabled(cursor)) {
                                if (super.game.storyScheme.jumpRequested) super.game.showPopUp(102);
                                else if (GameCanvas.stage != 4 && GameCanvas.stage != 5) super.game.showPopUp(93);
                                else super.game.showPopUp(91);
                            } else {
                                super.game.showPopUp(99);
                            }
                            break;
                        case 1:
                            // Help texts, the first entry's text and the help images load on entry
                            // and are freed by back in handleHelpKey.
                            helpTexts = GameCanvas.readLinesResource("help");
                            super.game.textRenderer.setText(helpTexts[helpIndex], centerX-60, centerY-40, 5);
                            helpImages = GameCanvas.loadImageSheet("hotMenuHelp");
                            this.state = 2;
                            break;
                        case 2:
                            // The settings sheet replaces settingImages; handleSettingsKey frees
                            // it on back.
                            settingImages = GameCanvas.loadImageSheet("hotMenuSetting");
                            this.state = 2;
                            break;
                        case 3:
                            super.game.showPopUp(97);
                            break;
                        case 4:
                            super.game.showPopUp(98);
                            break;
                        }
                        break;
                    }
                }
            }
        } else if (this.state == 2) {
            switch (menuTab) {
            case tabSkill:
                switch (key) {
                case -7:
                    this.state = 1;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // Confirm charges the next level's cost: with 3 points and a skill at level 2,
                    // the check uses skillCost for level 3.
                    if (super.game.skillLevels[cursor] < 20) {
                        // Too few points shows popup 101; a first-hero level below baseCost shows
                        // popup 83.
                        if (GameCanvas.skillPoints < super.game.skillCost(cursor, super.game.skillLevels[cursor]+1)) {
                            super.game.showPopUp(101);
                        } else if (GameCanvas.party[0].level < super.game.baseCost(cursor)) {
                            super.game.showPopUp(83);
                        } else {
                            GameCanvas.skillPoints = GameCanvas.skillPoints-super.game.skillCost(cursor, super.game.skillLevels[cursor]+1);
                            // The level rises only after the points are taken, and focus returns
                            // to the grid.
                            ++super.game.skillLevels[cursor];
                            this.state = 1;
                        }
                    }
                    break;
                }
                break;
            case tabSystem:
                // cursor still holds the system row that opened this view.
                if (cursor == 1) handleHelpKey(key);
                else if (cursor == 2) handleSettingsKey(key);
                break;
            }
        } else if (this.state == 3) {
            switch (cursor) {
            case 1:
                switch (key) {
                case -3: case Canvas.KEY_NUM4:
                    // Adding size-1 steps back one page with wrap: helpIndex 6 (11 pages) goes
                    // from page 0 to 10.
                    pageIndex = (pageIndex+pageSizes[helpIndex]-1)%pageSizes[helpIndex];
                    break;
                case -5: case -4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
                    pageIndex = (pageIndex+1)%pageSizes[helpIndex];
                    break;
                case -7:
                    this.state = 2;
                    // Back returns to the list and resets paging, so the next entry starts on page
                    // 1.
                    pageIndex = 0;
                    pageTotal = 0;
                    break;
                }
                break;
            }
        }
    }

    public void handleHelpKey(int key) {
        Object nullRef = null;
        // No help key is handled while GameCanvas.verifyTimerB() returns true.
        if (GameCanvas.verifyTimerB()) return;
        switch (key) {
        case -7:
            // Back resets the list position and frees the help text and images loaded by onKey.
            helpIndex = 0;
            helpScroll = 0;
            this.state = 1;
            helpTexts = GameCanvas.releaseStrings(helpTexts);
            helpImages = GameCanvas.releaseImages(helpImages);
            break;
        case -1: case Canvas.KEY_NUM2:
            // Adding 8 modulo 9 moves up with wrap; wrapping to 8 sets helpScroll to 5 so the last
            // four titles show.
            helpIndex = (helpIndex+8)%9;
            if (helpIndex == 8) { helpScroll = 5; }
            else if (helpIndex-helpScroll < 0 && helpIndex < 5 && helpScroll > 0) {
                --helpScroll;
            }
            // Each move swaps the prepared text to the new entry's help.
            super.game.textRenderer.setText(helpTexts[helpIndex], centerX-60, centerY-40, 5);
            break;
        case -2: case Canvas.KEY_NUM8:
            helpIndex = (helpIndex+1)%9;
            // Wrapping to 0 returns the window to the top; otherwise it scrolls once the selection
            // is more than three rows below: index 4 with helpScroll 0 makes helpScroll 1.
            if (helpIndex == 0) helpScroll = 0;
            else if (helpIndex-helpScroll > 3 && helpIndex > 3 && helpScroll < 5) {
                ++helpScroll;
            }
            super.game.textRenderer.setText(helpTexts[helpIndex], centerX-60, centerY-40, 5);
            break;
        case -5: case Canvas.KEY_NUM5:
            // Opens the page view for the selected entry.
            this.state = 3;
            break;
        }
    }

    public void handleSettingsKey(int key) {
        switch (key) {
        case -7:
            // Back saves the settings and frees the settings sheet before returning to the menu.
            settingsCursor = 0;
            this.state = 1;
            settingImages = GameCanvas.releaseImages(settingImages);
            super.game.saveSettings();
            break;
        case -1: case Canvas.KEY_NUM2:
            // Four rows wrap: adding 3 modulo 4 steps up.
            settingsCursor = (settingsCursor+3)%4;
            break;
        case -2: case Canvas.KEY_NUM8:
            settingsCursor = (settingsCursor+1)%4;
            break;
        case -5: case -4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
            if (settingsCursor == 0) {
                // Volume cycles 0-5, so 5 goes to 0; the new volume is applied and a sound is
                // played at once.
                super.game.volume = (super.game.volume+1)%6;
                GameCanvas.sound.setVolume(super.game.volume);
                GameCanvas.sound.play("item", false);
            } else if (settingsCursor == 1) {
                // Speed passes 0 on the wrap and is then raised to 1, so 5 goes to 1.
                super.game.gameSpeed = (super.game.gameSpeed+1)%6;
                if (super.game.gameSpeed < 1) { super.game.gameSpeed = 1; }
            } else if (settingsCursor == 2) {
                // The sound and auto-save rows flip on either key direction.
                super.game.soundEnabled = super.game.soundEnabled == false;
                super.game.checkSound();
            } else {
                super.game.autoSaveEnabled = super.game.autoSaveEnabled == false;
            }
            break;
        case -3: case Canvas.KEY_NUM4:
            if (settingsCursor == 0) {
                // Adding 5 modulo 6 steps volume down with wrap: 0 goes to 5.
                super.game.volume = (super.game.volume+5)%6;
                GameCanvas.sound.setVolume(super.game.volume);
                GameCanvas.sound.play("item", false);
            } else if (settingsCursor == 1) {
                // Stepping down from 1 gives 0, which is raised back to 1, so speed stops at 1
                // instead of wrapping.
                super.game.gameSpeed = (super.game.gameSpeed+5)%6;
                if (super.game.gameSpeed < 1) { super.game.gameSpeed = 1; }
            } else if (settingsCursor == 2) {
                super.game.soundEnabled = super.game.soundEnabled == false;
                super.game.checkSound();
            } else {
                super.game.autoSaveEnabled = super.game.autoSaveEnabled == false;
            }
            break;
        }
    }

    public void handleCharacterKey(int key) {
        switch (key) {
        case -1: case Canvas.KEY_NUM2:
            // Four rows wrap; scrollOffset 1 restarts the description for the new row.
            cursor = (cursor+3)%4;
            scrollOffset = 1;
            break;
        case -2: case Canvas.KEY_NUM8:
            cursor = (cursor+1)%4;
            scrollOffset = 1;
            break;
        case -3: case Canvas.KEY_NUM4: case -4: case Canvas.KEY_NUM6:
            // Switching hero waits until pending points are settled through popup 96.
            if (hasPendingChanges) {
                super.game.showPopUp(96);
            } else {
                cursor = 0;
                // A switch needs tutorialDone[2] to be 1; the old face is freed unless it belongs
                // to the map hero, which loadTab keeps.
                if (super.game.tutorialDone[2] == 1) {
                    if (heroIndex != WorldMap.mapStage) { super.game.iconImages[heroIndex] = null; }
                    // Toggles between heroes 0 and 1, then loads only the new hero's face.
                    heroIndex = (heroIndex+1)%2;
                    images = GameCanvas.loadImageSheet("heroFace");
                    super.game.iconImages[heroIndex] = images[heroIndex];
                    images = null;
                }
            }
            break;
        case -5: case Canvas.KEY_NUM5:
            // Each press moves one point into statBonus[cursor], tracked so getState can undo it.
            if (GameCanvas.party[heroIndex].bonusPoints > 0) {
                GameCanvas.party[heroIndex].statBonus[cursor] = GameCanvas.party[heroIndex].statBonus[cursor]+1;
                ++pendingDeltas[cursor];
                GameCanvas.party[heroIndex].bonusPoints = GameCanvas.party[heroIndex].bonusPoints-1;
                ++pendingPoints;
                hasPendingChanges = true;
            }
            // Spending the last point opens popup 96 at once: with 2 points, two presses raise
            // statBonus[cursor] by 2 and then ask.
            if (hasPendingChanges && GameCanvas.party[heroIndex].bonusPoints == 0) {
                super.game.showPopUp(96);
            }
            break;
        }
    }

    public void handleInventoryKey(int key) {
        if (super.game.inventory.detailOpen) {
            int confirmed = 0;      // 1 if an item use/inspect is confirmed
            switch (key) {
            case -7:
                // Back first closes the set view if it is showing, and only then the item
                // detail.
                if (setViewOpen) { setViewOpen = false; super.game.inventory.setItemImages = null; }
                else { confirmCursor = 0; super.game.inventory.closeDetail(); }
                return;
            case  -2:
            case  -1:
                // Only an item with a second option can toggle between the two.
                if (super.game.inventory.hasSecondOption()) confirmCursor = (confirmCursor + 1) % 2;
                return;
            case  Canvas.KEY_NUM1:
                // Key 1 confirms option 0 at once; key 2 confirms option 1 only if it exists.
                confirmed = 1;
                confirmCursor = 0;
                break;
            case  Canvas.KEY_NUM2:
                if (super.game.inventory.hasSecondOption()) {
                    confirmed = 1;
                    confirmCursor = 1;
                }
                break;
            case -5:
                confirmed = 1;
                break;
            }

            if (confirmed != 0) {
                // Option 1 on an item that is not usable leads to the discard popup 80.
                if (confirmCursor == 1 && !super.game.inventory.isUsable()) {
                    super.game.showPopUp(80);
                } else if (super.game.inventory.isUsable()) {
                    switch (super.game.selectedItemKind()) {
                    case 0:
                    case 1:
                        // Gear is discarded here, through its only option or through option 2
                        // next to the set view. Equipped items raise popup 32 instead of 80.
                        if (!super.game.inventory.hasSecondOption() || confirmCursor != 0) {
                            // An equipped item shows popup 32 instead of the discard prompt.
                            if (super.game.slots[super.game.inventory.cursor].equipped) {
                                super.game.showPopUp(32);
                            } else {
                                super.game.showPopUp(80);
                            }
                        } else {
                            // Option 0 on gear opens the set view, loading its stats for
                            // drawStatsPanel.
                            setViewOpen = true;
                            super.game.inventory.loadSetStats();
                        }
                        break;
                    default:
                        break;
                    }
                } else if (super.game.inventory.itemKinds[super.game.selectedItemId()] == 8) {
                    super.game.showPopUp(28);
                } else {
                    if (confirmCursor == 0) {
                        // Option 0 on other items goes by their use code: 11 asks popup 92 (town
                        // trip), 12 asks popup 79 or 151, 20 asks popup 151, 17 or 30.
                        switch (super.game.selectedItemUse()) {
                        case 11:
                            super.game.showPopUp(92);
                            break;
                        case 12:
                            // On a field map kind 5 items get popup 151 instead of popup 79.
                            if (!super.game.castleMode && super.game.currentMapId != 0) {
                                if (super.game.selectedItemKind() != 5) {
                                    super.game.showPopUp(79);
                                } else {
                                    super.game.showPopUp(151);
                                }
                            } else {
                                super.game.showPopUp(79);
                            }
                            break;
                        case 20:
                            // Popup 17 covers a full inventory before popup 30, whose result adds
                            // the box contents.
                            if (!super.game.castleMode && super.game.currentMapId != 0) {
                                super.game.showPopUp(151);
                            } else if (super.game.usedSlots == super.game.slotLimit) {
                                super.game.showPopUp(17);
                            } else {
                                super.game.showPopUp(30);
                            }
                            break;
                        default:
                            super.game.showPopUp(80);
                            break;
                        }
                    }
                }
            }
        } else {
            // The panel moves the cursor first; only '#' is acted on here.
            super.game.inventory.handleKey(key);
            switch (key) {
            case Canvas.KEY_POUND: {
                // '#' (key 35) on an empty cell past the used slots does nothing.
                if (super.game.inventory.cursor >= super.game.usedSlots) {
                } else {
                    switch (super.game.selectedItemKind()) {
                    case 0:
                        // For kind 0 gear, selectedItemUse is the gear slot. Pressing '#' on the
                        // item already in that slot unequips it.
                        if (GameCanvas.party[0].gearSlots[super.game.selectedItemUse()]
                                == super.game.inventory.cursor) {
                            super.game.slots[GameCanvas.party[0].gearSlots[super.game.selectedItemUse()]].equipped = false;
                            GameCanvas.party[0].gearSlots[super.game.selectedItemUse()] = -1;
                            break;
                        }
                        // stats[2] is the required level; too low shows popup 83 and skips the
                        // stat refresh.
                        if (GameCanvas.party[0].level < super.game.inventory.selectedItem.stats[2]) {
                            super.game.showPopUp(83);
                            return;
                        }
                        // The item leaving the slot loses its equipped flag before the new one
                        // takes the slot.
                        if (GameCanvas.party[0].gearSlots[super.game.selectedItemUse()] > -1) {
                            super.game.slots[GameCanvas.party[0].gearSlots[super.game.selectedItemUse()]].equipped = false;
                        }
                        GameCanvas.party[0].gearSlots[super.game.selectedItemUse()] = super.game.inventory.cursor;
                        super.game.slots[super.game.inventory.cursor].equipped = true;
                        break;
                    case 1:
                        // The second hero's gear needs dragonStates[0].kind of 2 or more.
                        if (GameCanvas.dragonStates[0].kind < 2) {
                            super.game.showPopUp(53);
                            break;
                        }
                        if (GameCanvas.party[1].gearSlots[super.game.selectedItemUse()]
                                == super.game.inventory.cursor) {
                            super.game.slots[GameCanvas.party[1].gearSlots[super.game.selectedItemUse()]].equipped = false;
                            GameCanvas.party[1].gearSlots[super.game.selectedItemUse()] = -1;
                            // A change to the second hero's gear refreshes missileLevel.
                            updateWeaponStats();
                            break;
                        }
                        // Same level rule for the second hero's gear.
                        if (GameCanvas.party[1].level < super.game.inventory.selectedItem.stats[2]) {
                            super.game.showPopUp(83);
                            return;
                        }
                        if (GameCanvas.party[1].gearSlots[super.game.selectedItemUse()] > -1) {
                            super.game.slots[GameCanvas.party[1].gearSlots[super.game.selectedItemUse()]].equipped = false;
                        }
                        GameCanvas.party[1].gearSlots[super.game.selectedItemUse()] = super.game.inventory.cursor;
                        super.game.slots[super.game.inventory.cursor].equipped = true;
                        // Equipping also refreshes missileLevel from the second hero's slot 1.
                        updateWeaponStats();
                        break;
                    case 2:
                        // Items with usedFlags 12 go to quick slot 4 when stats[0] is positive,
                        // else slot 5; '#' on an item already there clears the slot and its HUD
                        // icon.
                        if (super.game.inventory.usedFlags[super.game.selectedItemId()] == 12) {
                            if (super.game.inventory.selectedItem.stats[0] > 0) {
                                if (super.game.quickSlots[4] == super.game.selectedItemId()) {
                                    super.game.quickSlots[4] = -1;
                                    super.game.hud.im_slotItemIcon[0] = null;
                                    super.game.slots[super.game.inventory.cursor].equipped = false;
                                    break;
                                }
                                super.game.quickSlots[4] = super.game.selectedItemId();
                                // The HUD icon is loaded with the slot so it shows without a
                                // separate refresh.
                                super.game.hud.im_slotItemIcon[0] = GameCanvas.itemImage(super.game.quickSlots[4]);
                                super.game.slots[super.game.inventory.cursor].equipped = true;
                            } else {
                                if (super.game.quickSlots[5] == super.game.selectedItemId()) {
                                    super.game.quickSlots[5] = -1;
                                    super.game.hud.im_slotItemIcon[1] = null;
                                    super.game.slots[super.game.inventory.cursor].equipped = false;
                                    break;
                                }
                                super.game.quickSlots[5] = super.game.selectedItemId();
                                super.game.hud.im_slotItemIcon[1] = GameCanvas.itemImage(super.game.quickSlots[5]);
                                super.game.slots[super.game.inventory.cursor].equipped = true;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // After any change to a usable item, equipment bonuses are rebuilt and slot
                    // stats applied.
                    if (super.game.inventory.isUsable()) {
                        recalcStats();
                        super.game.applySlotStats();
                    }
                }
                return;
            }
            case -7:
                this.state = 0;
                break;
            }
        }
    }

    public void handleSkillKey(int key) {
        if (selectingSlot) {
            switch (key) {
            case -7:
                // Back closes the picker without assigning.
                slotCursor = 0;
                selectingSlot = false;
                blinkTick = 0;
                break;
            case -3: case Canvas.KEY_NUM4:
                slotCursor = (slotCursor+3)%4;
                break;
            case -4: case Canvas.KEY_NUM6:
                // Four slots wrap in both directions.
                slotCursor = (slotCursor+1)%4;
                break;
            case -5: case Canvas.KEY_NUM5:
                // A skill may sit in only one slot: the first other slot holding it is cleared, so
                // {5,-1,2,-1} with skill 5 put in slot 2 becomes {-1,-1,5,-1}.
                super.game.quickSlots[slotCursor] = cursor;
                for (int i = 0; i < 4; ++i) {
                    if (slotCursor != i && super.game.quickSlots[i] == super.game.quickSlots[slotCursor]) {
                        super.game.quickSlots[i] = -1;
                        break;
                    }
                }
                slotCursor = 0;
                selectingSlot = false;
                blinkTick = 0;
                break;
            }
        } else {
            switch (key) {
            case -5: case Canvas.KEY_NUM5:
                // Opens the skill detail; updateSkillTooltip below has already built its rows for
                // this cursor.
                this.state = 2;
                break;
            case -4: case Canvas.KEY_NUM6:
                // Right moves one index; past row 0 it holds only if skill cursor-4 is learned, so
                // 3 to 4 needs skillLevels[0], and 14 steps back to 13.
                ++cursor;
                if (cursor > 3) {
                    if (cursor < 14 && super.game.skillLevels[cursor-4] > 0) {
                        // Skill 12 needs 8, 9 and 10; otherwise the cursor falls back to 11. Skill
                        // 13 needs 11.
                        if (cursor == 12) {
                            if (super.game.skillLevels[8] == 0 || super.game.skillLevels[9] == 0 || super.game.skillLevels[10] == 0)
                                cursor = 11;
                        } else if (cursor == 13 && super.game.skillLevels[11] == 0) {
                            --cursor;
                        }
                    } else {
                        --cursor;
                    }
                }
                break;
            case -3: case Canvas.KEY_NUM4:
                // Left from 0 does nothing; otherwise it undoes the step when the new index is
                // locked.
                if (cursor > 0) {
                    --cursor;
                    if (cursor > 3) {
                        if (super.game.skillLevels[cursor-4] > 0) {
                            if (cursor == 12) {
                                if (super.game.skillLevels[8] == 0 || super.game.skillLevels[9] == 0 || super.game.skillLevels[10] == 0)
                                    ++cursor;
                            } else if (cursor > 13) {
                                ++cursor;
                            }
                        } else {
                            ++cursor;
                        }
                    }
                }
                break;
            case -1: case Canvas.KEY_NUM2:
                // Up subtracts a row: 12 goes to 9 and 13 to 11, matching their grid cells; any
                // skill on row 0 goes to 0.
                if (cursor > 3) {
                    if (cursor == 12) { cursor = 9; }
                    else if (cursor == 13) { cursor = 11; }
                    else { cursor = cursor-4; }
                } else cursor = 0;
                break;
            case -2: case Canvas.KEY_NUM8:
                // Down adds a row, then maps grid cells to skills: 12-14 become skill 12 when 8, 9
                // and 10 are learned, and 15 becomes skill 13 when 11 is learned; locked targets
                // step back.
                cursor += 4;
                if (cursor < 16) {
                    if (cursor >= 12 && cursor <= 14) {
                        if (super.game.skillLevels[8] == 0 || super.game.skillLevels[9] == 0 || super.game.skillLevels[10] == 0)
                            cursor = cursor-4;
                        else cursor = 12;
                    } else if (cursor == 15) {
                        if (super.game.skillLevels[11] > 0) cursor = 13;
                        else cursor = cursor-4;
                    } else if (super.game.skillLevels[cursor-4] == 0) {
                        cursor = cursor-4;
                    }
                } else cursor = cursor-4;
                break;
            case Canvas.KEY_POUND:
                // Only a learned skill can be put in a quick slot.
                if (super.game.skillLevels[cursor] > 0) {
                    this.state = 1;
                    selectingSlot = true;
                }
                break;
            }
            // Runs after each grid key so the detail always matches the cursor.
            updateSkillTooltip();
        }
    }

    /**
     * Rebuilds both heroes' equipment bonuses from their equipped slots.
     */
    public void recalcStats() {
        int[] prefixStats; // prefix stat table of the equipped item
        int attr; // equipment slot index
        // Both heroes are rebuilt from scratch: bonuses, set series, skill values and base stats
        // are zeroed first.
        for (int h = 0; h < 2; h++) {
            GameCanvas.party[h].attackBonus = 0;
            GameCanvas.party[h].defenseBonus = 0;
            GameCanvas.party[h].selectedSkill = -1;
            for (attr = 0; attr < GameCanvas.party[h].skillCap.length; attr++) {
                GameCanvas.party[h].skillCap[attr] = 0;
                GameCanvas.party[h].skillCost[attr] = 0;
            }
            for (attr = 0; attr < GameCanvas.party[h].statBase.length; attr++) {
                GameCanvas.party[h].statBase[attr] = 0;
            }
            // First pass finds the set: slot 0 sets selectedSkill to its series (itemId % 10); an
            // empty slot or a different series makes it -1, which no later slot can undo.
            for (attr = 0; attr < GameCanvas.party[h].gearSlots.length; attr++) {
                if (GameCanvas.party[h].gearSlots[attr] > -1) {
                    if (attr == 0) {
                        GameCanvas.party[h].selectedSkill =
                                super.game.slots[GameCanvas.party[h].gearSlots[attr]].itemId % 10;
                        // Slot 0 also loads the set effect into inventory.statsA, used below when
                        // the set is full.
                        super.game.inventory.loadSetEffect(super.game.selectedItemId(),
                                super.game.inventory.selectedSetId());
                    } else if (GameCanvas.party[h].selectedSkill !=
                            super.game.slots[GameCanvas.party[h].gearSlots[attr]].itemId % 10) {
                        GameCanvas.party[h].selectedSkill = -1;
                    }
                } else {
                    GameCanvas.party[h].selectedSkill = -1;
                }
            }
            // Second pass adds each equipped item's attack (stats[0]) and defense (stats[1]) plus
            // its prefix stats.
            for (attr = 0; attr < GameCanvas.party[h].gearSlots.length; attr++) {
                if (GameCanvas.party[h].gearSlots[attr] > -1) {
                    pendingItem = new ItemInfo(super.game.slots[GameCanvas.party[h].gearSlots[attr]].itemId);
                    {
                        int baseStat, partScale, itemStat;
                        GameCanvas.party[h].attackBonus += pendingItem.stats[0];
                        GameCanvas.party[h].defenseBonus += pendingItem.stats[1];

                        /* Prefix stats are scaled by partScale and added to statBase[0-3] and skillCost/skillCap[0-2]. */
                        prefixStats = GameCanvas.readIntList(
                                "prefix/prefix" + super.game.slots[GameCanvas.party[h].gearSlots[attr]].count,
                                false);
                        if (pendingItem.stats[0] > 0) {
                            baseStat = pendingItem.stats[0];
                        } else {
                            baseStat = pendingItem.stats[1];
                        }
                        // Prefix values scale with the item's main stat: attack 45 over a
                        // mapUseType of 10 gives 4, so prefix {1,0,2,...} adds {4,0,8,...}; the
                        // scale is at least 1.
                        partScale = baseStat / super.game.inventory.mapUseType(
                                super.game.slots[GameCanvas.party[h].gearSlots[attr]].itemId);
                        if (partScale < 1) {
                            partScale = 1;
                        }
                        for (itemStat = 0; itemStat < prefixStats.length; itemStat++) {
                            prefixStats[itemStat] *= partScale;
                        }
                        GameCanvas.party[h].statBase[0] += prefixStats[0];
                        GameCanvas.party[h].statBase[1] += prefixStats[1];
                        GameCanvas.party[h].statBase[2] += prefixStats[2];
                        GameCanvas.party[h].statBase[3] += prefixStats[3];
                        // Entries 0-3 go to both heroes; only hero 0 also takes entries 4-9 into
                        // skillCost and skillCap.
                        if (h == 0) {
                            GameCanvas.party[h].skillCost[0] += prefixStats[4];
                            GameCanvas.party[h].skillCost[1] += prefixStats[5];
                            GameCanvas.party[h].skillCost[2] += prefixStats[6];
                            GameCanvas.party[h].skillCap[0] += prefixStats[7];
                            GameCanvas.party[h].skillCap[1] += prefixStats[8];
                            GameCanvas.party[h].skillCap[2] += prefixStats[9];
                        }
                    }
                }
            }

            /* All slots hold the same series: the first hero gets the set stats, the second 1.5x attack/defense. */
            if (GameCanvas.party[h].selectedSkill >= 0) {
                // Hero 0 gets the set's statsA added to the same fields.
                if (h == 0) {
                    GameCanvas.party[h].statBase[0] += super.game.inventory.statsA[0];
                    GameCanvas.party[h].statBase[1] += super.game.inventory.statsA[1];
                    GameCanvas.party[h].statBase[2] += super.game.inventory.statsA[2];
                    GameCanvas.party[h].statBase[3] += super.game.inventory.statsA[3];
                    GameCanvas.party[h].skillCost[0] += super.game.inventory.statsA[4];
                    GameCanvas.party[h].skillCost[1] += super.game.inventory.statsA[5];
                    GameCanvas.party[h].skillCost[2] += super.game.inventory.statsA[6];
                    GameCanvas.party[h].skillCap[0] += super.game.inventory.statsA[7];
                    GameCanvas.party[h].skillCap[1] += super.game.inventory.statsA[8];
                    GameCanvas.party[h].skillCap[2] += super.game.inventory.statsA[9];
                } else {
                    // Hero 1 gets 1.5 times attack and defense with integer division: 45 becomes
                    // 67.
                    GameCanvas.party[h].attackBonus = (3 * GameCanvas.party[h].attackBonus / 2);
                    GameCanvas.party[h].defenseBonus = (3 * GameCanvas.party[h].defenseBonus / 2);
                }
            }
        }
        // Clears the scratch item used for the slot stats.
        pendingItem = null;
    }

    public void updateWeaponStats() {
        // missileLevel follows the series (itemId % 10) of the second hero's slot-1 item, and is 0
        // when that slot is empty.
        if (GameCanvas.party[1].gearSlots[1] == -1) {
            super.game.missileLevel = 0; return; }
        // levelTable is indexed by the series digit, 0-9.
        super.game.missileLevel = super.game.levelTable[super.game.slots[GameCanvas.party[1].gearSlots[1]].itemId%10];
    }
}
