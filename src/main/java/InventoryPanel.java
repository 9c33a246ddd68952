/*
 * Runs a six-column, three-row item grid that serves shop lists, the inventory, item lists
 * filtered by use flag and a bank list, plus an item detail popup and a set bonus panel. setMode
 * fills entries with item id and count rows from the mode's source, sorts the filtered modes,
 * loads one image per cell and works out the page count; reset has to come first because filling
 * starts at filledSlots. The key handlers move cursor or listCursor, with pageRow as the first
 * visible row and pageColumn as the cursor's visible row, and then refreshSelected rebuilds
 * selectedItem, its prefix bonuses and the title and scrolling description texts. drawFrame
 * renders all of this each frame and, while detailOpen is set, the popup whose image sheets
 * showDetail loads and closeDetail releases. The bank helpers edit game.bankSlots in place and
 * keep listCount, listImages and the list pages in step, while tmp and labels are scratch fields
 * that several methods overwrite.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All methods share state through fields, so setMode must have run before any draw method, since
 * it captures graphics and builds the image arrays those methods read.
 */
public class InventoryPanel {
    /**
     * Chooses the list source: 0 to 2 are shop lists, 3 and 17 the used inventory slots, 4 and 16
     * every slot up to slotLimit, and 5 to 15 items filtered by use flag.
     */
    int mode;
    GameCanvas game;
    /**
     * Index into entries across all rows, from 0 up to (pageCount + 2) * 6 - 1; it may rest past
     * itemCount on an empty cell.
     */
    int cursor;
    /**
     * Number of rows of entries that hold listed items, copied from filledSlots at the end of
     * setMode.
     */
    int itemCount;
    /**
     * While true, both key handlers ignore input and drawFrame draws the detail popup on top of
     * the grid.
     */
    boolean detailOpen;
    /**
     * Picks the bank list over the inventory grid for the name line, the detail popup and
     * showDetail.
     */
    boolean fromBank;
    /**
     * Pixels the scrolling description has moved left; each selection change sets it back to 0.
     */
    int scrollX;
    ItemInfo selectedItem;
    String levelText;
    String descText;
    /**
     * Prefix name lines, indexed by the prefix number that a slot keeps in its count.
     */
    String[] prefixNames;
    String[] setNames;
    /**
     * Scratch value overwritten by setMode, the sort and the page computations; no method relies
     * on its value from an earlier call.
     */
    int tmp;
    /**
     * One image per entries row, or per slot index in modes 4 and 16; drawGrid skips null cells.
     */
    Image[] slotImages;
    /**
     * Rows of {itemId, count}, where an id of -1 marks an empty cell; shop modes leave count at 0.
     */
    int[][] entries;
    /**
     * Shared text buffer holding TSV cells in setMode and loadSetEffect and state names in
     * buildDescription; each use replaces the one before.
     */
    String[] labels;
    /**
     * Number of positions of the three-row window, equal to the total rows minus 2 and never below
     * 1.
     */
    int pageCount;
    /**
     * Index of the first visible row; drawGrid shifts every cell up by pageRow * 24 px.
     */
    int pageRow;
    /**
     * Visible row of the cursor, 0 to 2; when a move would push it past either edge, pageRow
     * changes instead.
     */
    int pageColumn;
    /**
     * Bank counterparts of cursor, itemCount, pageCount, pageRow and pageColumn, driven by
     * handleListKey and the bank helpers.
     */
    int listCursor;
    int listCount;
    int listPageCount;
    int listPageRow;
    int listPageColumn;
    /**
     * Bank slot images, 120 of them, indexed like game.bankSlots.
     */
    Image[] listImages;
    /**
     * Counts cursor draws; its parity picks the cursor image.
     */
    int animFrame;
    Image[] uiImages;
    int textOffset;
    Graphics graphics;
    Image[] titleImages;
    Image[] keyImages;
    Image[] missileImages;
    int[] itemIds;
    /**
     * Prices by item id in modes 0, 1 and 3, and by list position in mode 2.
     */
    int[] prices;
    /**
     * Use flag for each item id, loaded once in the constructor.
     */
    int[] usedFlags;
    /**
     * Kind for each item id; kinds 0 and 1 are treated as gear with prefixes and level text.
     */
    int[] itemKinds;
    /**
     * Ascending item ids of one kind, filled by buildKindIndex.
     */
    int[] kindIndexes;                   
    int slotCapacity;
    /**
     * Rows written so far; list building appends at this index.
     */
    int filledSlots;
    String titleLine;
    /**
     * Ten set bonus values for kind 0 sets, filled by loadSetEffect.
     */
    int[] statsA;
    /**
     * Set bonus values for kind 1: ten from loadSetEffect, or two halved totals from loadSetStats.
     */
    int[] statsB;
    /**
     * Per-stat prefix bonuses read from the prefix file and scaled in place by applyMultiplier;
     * index i pairs with state label 8 + i and popup icon i.
     */
    int[] prefixBonus;
    /**
     * Scratch item used while loadSetStats sums gear stats.
     */
    ItemInfo statItem;
    /**
     * Cached popup icon, loaded on the first drawItemDetail after closeDetail.
     */
    Image itemImage;
    /**
     * Stat icons for the popup and the stats panel, loaded by showDetail and released by
     * closeDetail.
     */
    Image[] setPageImages;
    Image[] hotMenuImages;
    Image[] setItemImages;

    /**
     * Loads the data kept for the panel's lifetime: the shared UI sheet and the use flag and kind
     * tables indexed by item id. reset leaves these alone.
     */
    public InventoryPanel(GameCanvas game) {
        System.out.println("====================Inven=========================");
        this.game = game;
        this.uiImages = GameCanvas.loadImageSheet("uiBase");
        this.usedFlags = GameCanvas.readIntList("itemUsed", false);
        this.itemKinds = GameCanvas.readIntList("itemKind", false);
    }
    /**
     * Returns per-mode state to its starting values, filledSlots and slotCapacity above all, since
     * setMode appends at filledSlots. The bank list fields, slotImages, statsA, statsB and the
     * constructor tables are kept.
     */
    public void reset() {
        itemIds = null;
        prices = null;
        selectedItem = null;
        keyImages = null;
        titleImages = null;
        hotMenuImages = null;
        missileImages = null;
        levelText = null;
        descText = null;
        prefixNames = null;
        entries = null;
        labels = null;
        mode = 0;
        cursor = 0;
        itemCount = 0;
        detailOpen = false;
        pageCount = 0;
        pageRow = 0;
        pageColumn = 0;
        scrollX = 0;
        animFrame = 0;
        textOffset = 0;
        tmp = 0;
        slotCapacity = 0;
        filledSlots = 0;
    }
    /**
     * Collects, in ascending order, every id from 0 to 273 whose kind equals kind. The capacity
     * must cover the number of matches, or the store into kindIndexes throws
     * ArrayIndexOutOfBoundsException; kinds other than 3, 4, 6 and 7 reuse the previous
     * slotCapacity.
     */
    public void buildKindIndex(int kind) {
        filledSlots = 0;
        switch(kind){
            case 3:slotCapacity = 37;break;
            case 4:slotCapacity = 43;break;
            case 6:slotCapacity = 8;break;
            case 7:slotCapacity = 4;break;
            default:break;
        }
        kindIndexes = new int[slotCapacity];
        for (int itemId = 0; itemId < 274; ++itemId) {
            if (this.itemKinds[itemId] != kind) continue;
            kindIndexes[filledSlots] = itemId;
            ++filledSlots;
        }
    }

    /**
     * Rebuilds the panel for mode m: captures graphics, loads the title and key images, fills
     * entries from the mode's source, sorts the filtered modes, builds the slot images, computes
     * pages and refreshes the selection. reset should run first so filledSlots starts from 0.
     */
    public void setMode(int m) {
        graphics = GameCanvas.graphics;
        mode = m;
        loadImages(m);
        switch (mode) {
            case 0:
            case 1:
            case 2: {
                int listSize;
                // Each shop list has a fixed length, which is also the size of its blocks inside
                // the TSV.
                if (mode == 0) {
                    listSize = 44;
                } else if (mode == 1) {
                    listSize = 20;
                } else {
                    listSize = 16;
                }
                // The TSV is read as one flat array of cells, with the ids in blocks of listSize.
                labels = GameCanvas.readTsvResource("itemSellList" + mode);
                if (mode == 2) {
                    // the sell list carries its own prices after the item ids
                    prices = new int[listSize];
                    for (int y = 0; y < listSize; ++y) {
                        // Price y is cell listSize + y, so mode 2 reads ids from cells 0 to 15 and
                        // prices from cells 16 to 31.
                        prices[y] = Integer.parseInt(labels[listSize + y]);
                    }
                } else {
                    // Modes 0 and 1 look up the price by item id.
                    prices = GameCanvas.readIntList("itemPrice", false);
                }
                // Only column 0 is filled here, so shop rows keep a count of 0.
                entries = new int[listSize][2];
                if (listSize == 16) {
                    tmp = 0;
                } else if (game.townMapId == 401) {
                    tmp = 0;
                } else {
                    tmp = game.townMapId - 402;
                }
                // Block tmp of the TSV holds this list's ids. With listSize 44 and townMapId 404, tmp
                // is 2 and cells 88 to 131 are read. Shop ids 401 and 402 both read block 0, and
                // an empty cell ends the list early.
                for (int y = 0; y < listSize && labels[listSize * tmp + y].length() != 0; ++y) {
                    entries[filledSlots][0] = Integer.parseInt(labels[listSize * tmp + y]);
                    ++filledSlots;
                }
                break;
            }
            // Copies the occupied slots in slot order. Mode 3 also needs the price table, because
            // buildDescription shows half the price as the sell value.
            case 17:
            case 3: {
                if (mode == 3) {
                    prices = GameCanvas.readIntList("itemPrice", false);
                }
                prefixNames = GameCanvas.readLinesResource("itemPrefixName");
                // Sized to usedSlots, so the first usedSlots entries of game.slots must be the
                // occupied ones.
                entries = new int[game.usedSlots][2];
                for (int y = 0; y < game.usedSlots; ++y) {
                    entries[filledSlots][0] = game.slots[y].itemId;
                    entries[filledSlots][1] = game.slots[y].count;
                    ++filledSlots;
                }
                break;
            }
            case 4: 
            case 16: {
                if(mode==16)
                {
                    // listCount becomes the index of the first empty bank slot; with no empty slot
                    // it keeps its earlier value.
                    for (int y = 0; y < game.bankSlots.length; ++y) {
                        if (game.bankSlots[y].itemId != -1) continue;
                        listCount = y;
                        break;
                    }
                    computeListPages();
                    // Fixed at 120 images, so bank indices past 119 have no image slot.
                    listImages = new Image[120];
                    for (int y = 0; y < listCount; ++y) {
                        listImages[y] = GameCanvas.itemImage(game.bankSlots[y].itemId);
                    }
                }
                // An empty inventory in mode 4 leaves entries and slotImages as they were; the
                // page and selection updates below still run.
                if (mode == 4 && game.usedSlots == 0) break;
                prefixNames = GameCanvas.readLinesResource("itemPrefixName");
                // One row per slot index up to slotLimit, empty ones included, so row y always
                // matches game.slots[y]; drawGrid relies on this for the equipped mark.
                entries = new int[game.slotLimit][2];
                slotImages = new Image[120];
                for (int y = 0; y < game.slotLimit; ++y) {
                    if (game.slots[y].itemId > -1) {
                        entries[y][0] = game.slots[y].itemId;
                        entries[y][1] = game.slots[y].count;
                    } else {
                        entries[y][0] = -1;
                        entries[y][1] = 0;
                    }
                }
                // itemCount counts every slot here, not only the filled ones.
                filledSlots = game.slotLimit;
                
                for (int y = 0; y < game.slotLimit; ++y) {
                    if (game.slots[y].itemId <= -1) continue;
                    // Empty slots keep a null image, which drawGrid skips.
                    slotImages[y] = GameCanvas.itemImage(game.slots[y].itemId);
                    
                }
                // Item ids 0 and 50 are passed only for their itemKinds entry, which decides
                // whether loadSetEffect fills statsA or statsB.
                loadSetEffect(0, GameCanvas.party[0].selectedSkill);
                loadSetEffect(50, GameCanvas.party[1].selectedSkill);
                break;
            }
            
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                // Mode 9 holds up to 17 matching items and the others 5; more matches than that
                // would run past the end of entries.
                if(mode == 9)
                {
                    slotCapacity = 10+7;
                }
                else
                    slotCapacity = 5;

                entries = new int[slotCapacity][2];
                for (int y = 0; y < game.usedSlots; ++y) {
                    // Modes 5 to 10 list the items whose use flag equals the mode number itself.
                    if (this.usedFlags[game.slots[y].itemId] != mode) continue;
                    entries[filledSlots][0] = game.slots[y].itemId;
                    entries[filledSlots][1] = game.slots[y].count;
                    ++filledSlots;
                }
                // Rows that were never written still hold id 0 from allocation; this pass turns
                // every id-0 row into -1.
                for (int y = 0; y < entries.length; ++y) {
                    if (entries[y][0] != 0) continue;
                    entries[y][0] = -1;
                }
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                switch(mode){
                    // Capacities are 37 for mode 11, 4 for mode 12 and 2 for modes 13 to 15.
                    case 11:slotCapacity = 12+25;break;
                    case 12:slotCapacity = 4;break;
                    case 13:slotCapacity = 2;break;
                    case 14:slotCapacity = 2;break;
                    case 15:slotCapacity = 2;break;
                    default:break;
                }

                entries = new int[slotCapacity][2];
                for (int y = 0; y < game.usedSlots; ++y) {
                    // modes 11..15 list the items whose use flag is 13..17
                    if (this.usedFlags[game.slots[y].itemId] != mode-11+13) continue;
                    entries[filledSlots][0] = game.slots[y].itemId;
                    entries[filledSlots][1] = game.slots[y].count;
                    ++filledSlots;
                }
                for (int y = 0; y < entries.length; ++y) {
                    if (entries[y][0] != 0) continue;
                    entries[y][0] = -1;
                }
                break;
            }
            default:{
                break;
            }
        }
        // For the filtered modes itemCount is the number of matches, which can be smaller than
        // entries.length.
        itemCount = filledSlots;
        if (mode > 4 && mode < 16 && itemCount > 1) {
            // sort by item id, empty slots (-1) last
            for (int y = 0; y < itemCount - 1; ++y) {
                for (int x = y; x < itemCount; ++x) {
                    // Swaps whenever row y is empty or its id is larger than row x's, moving ids
                    // and counts together. Ids 7, 3, 5 become 3, 7, 5 after y = 0 and 3, 5, 7
                    // after y = 1.
                    if (entries[y][0] <= entries[x][0] && entries[y][0] != -1) continue;
                    tmp = entries[x][0];
                    entries[x][0] = entries[y][0];
                    entries[y][0] = tmp;
                    tmp = entries[x][1];
                    entries[x][1] = entries[y][1];
                    entries[y][1] = tmp;
                }
            }
        }
        // Modes 4 and 16 keep the per-slot images built above and page by slotLimit; the other
        // modes get one image per entries row, empty rows included.
        if (mode == 4 || mode == 16) {
            computeGridPages();
        } else {
            slotImages = new Image[entries.length];
            for (int y = 0; y < this.slotImages.length; ++y) {
                slotImages[y] = GameCanvas.itemImage(entries[y][0]);

            }
        }
        // Mode 16 reaches both page computations. computePages gives the same value here, because
        // itemCount equals slotLimit.
        if (mode != 4) {
            computePages();
        }
        // Fills selectedItem, titleLine and descText for the current cursor, so drawFrame has text
        // on its first frame.
        refreshSelected();
    }

    /**
     * pageCount is the number of rows, rounded up, minus 2, and never below 1. For itemCount 25,
     * tmp is 1 and 25 / 6 is 4, so pageCount is 4 - 2 + 1 = 3: five rows, with the window at row
     * 0, 1 or 2. Eighteen or fewer items give 1.
     */
    public void computePages() {
        tmp = itemCount % 6 > 0 ? 1 : 0;
        if (itemCount <= 18) {
            pageCount = 1;
            return;
        }
        pageCount = itemCount / 6 - 2 + tmp;
    }

    /**
     * Same rule as computePages, taken from game.slotLimit; a slotLimit of 30 gives 30 / 6 - 2 + 0
     * = 3.
     */
    public void computeGridPages() {
        tmp = game.slotLimit % 6 > 0 ? 1 : 0;
        if (game.slotLimit <= 18) {
            pageCount = 1;
            return;
        }
        pageCount = game.slotLimit / 6 - 2 + tmp;
    }

    /**
     * Same rule for the bank, taken from game.bankCount and stored in listPageCount.
     */
    public void computeListPages() {
        tmp = game.bankCount % 6 > 0 ? 1 : 0;
        if (game.bankCount <= 18) {
            listPageCount = 1;
            return;
        }
        listPageCount = game.bankCount / 6 - 2 + tmp;
    }

    /**
     * Five set images with ids selectedSetId() + 10*y + 50*selectedItemKind(). Selected id 23 with
     * selectedItemKind() 1 gives 53, 63, 73, 83 and 93.
     */
    public void loadSetStats() {
        // Five images, one per set piece, each 10 ids apart.
        setItemImages = new Image[5];
        for (int y = 0; y < setItemImages.length; ++y) {
            setItemImages[y] = GameCanvas.itemImage(this.selectedSetId() + y * 10 + 50 * game.selectedItemKind());
        }
        // Set names indexed by selectedSetId, drawn by drawStatsPanel.
        setNames = GameCanvas.readLinesResource("itemSetName");
        if (game.selectedItemKind() == 1) {
            // Replaces the ten-value statsB from loadSetEffect with two totals; for kind 1,
            // drawStatsPanel reads only indexes 0 and 1.
            statsB = new int[2];
            statsB[0] = 0;
            statsB[1] = 0;
            // gearSlots are rows of entries. Each equipped item adds stats[0] when its use flag
            // is 1 and stats[1] otherwise, and both totals are halved with truncation.
            for (int y = 0; y < GameCanvas.party[1].gearSlots.length; ++y) {
                if (GameCanvas.party[1].gearSlots[y] <= -1) continue;
                // statItem is built from the entries row that the gear slot names, so entries must
                // be in slot order, as in modes 4 and 16.
                statItem = new ItemInfo(this.entries[GameCanvas.party[1].gearSlots[y]][0]);
                if (usedFlags[entries[GameCanvas.party[1].gearSlots[y]][0]] == 1) {
                    statsB[0]+=statItem.stats[0];
                    continue;
                }
                statsB[1]+=statItem.stats[1];
            }
            // Halving truncates, so totals of 7 and 4 become 3 and 2.
            statsB[0]/=2;
            statsB[1]/=2;
        }
    }

    /**
     * Last decimal digit of the selected id, so id 47 gives 7; a negative id gives a negative
     * result because Java's % keeps the sign of the dividend.
     */
    public int selectedSetId() {
        return game.selectedItemId() % 10;
    }

    /**
     * While the hot menu is open this loads nothing and keeps the previous title and key images.
     * titleImages[2] exists only for modes 0 to 4, and drawFrame reads it only for modes up to 3.
     */
    public void loadImages(int m) {
        if (!game.overlayActive) {
            Image[] img = GameCanvas.loadImageSheet("keyInfo");
            // Only the first two keyInfo frames are kept; drawFrame places them at the bottom
            // centre and bottom right.
            keyImages = new Image[2];
            keyImages[0] = img[0];
            keyImages[1] = img[1];
            Image[] imgs = GameCanvas.loadImageSheet("invenTitle"); 
            // Modes 0 to 2 use frame 2 as the title icon and every other mode frame 4; only modes
            // up to 4 put frame 0 into titleImages[2].
            if (m <= 2) {
                titleImages = new Image[3];
                titleImages[0] = imgs[2];
                titleImages[2] = imgs[0];
            } else if (m == 4 || m == 3) {
                titleImages = new Image[3];
                titleImages[0] = imgs[4];
                titleImages[2] = imgs[0];
            } else {
                titleImages = new Image[2];
                titleImages[0] = imgs[4];
            }
            titleImages[1] = imgs[1];
            img=null;
        }
    }

    /**
     * Divisor for applyMultiplier, chosen by the use flag of item itemId. Any flag outside 0..4
     * gives 1, so the result is never zero.
     */
    public int mapUseType(int itemId) {
        switch (usedFlags[itemId]) {
            case 0: {
                return 4;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 5;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 6;
            }
        }
        return 1;
    }

    /**
     * Scales every prefix bonus in place by the item's base stat divided by its use-flag divisor,
     * with a floor of 1. A base stats[0] of 14 with flag 0 gives 14 / 4 = 3, so a bonus of 2
     * becomes 6; a base of 3 with flag 2 gives 0, which is raised to 1. prefixBonus must be
     * freshly read before each call, or the scaling compounds.
     */
    public void applyMultiplier(int itemId) {
        int factor;
        int baseStat = selectedItem.stats[0] > 0 ? selectedItem.stats[0] : selectedItem.stats[1];
        factor = baseStat / this.mapUseType(itemId);
        if (factor < 1) {
            factor = 1;
        }
        for (int i2 = 0; i2 < prefixBonus.length; ++i2) {
            prefixBonus[i2] = factor * prefixBonus[i2];
        }
    }

    /**
     * selectedItemId() serves as the selected item id, with -1 for none, and selectedItemCount() serves as
     * the prefix index. Prefixes apply only when isUsable holds, and mode 1 keeps the name without
     * the prefix.
     */
    public void refreshSelected() {
        // A cursor on an empty cell past itemCount, or on a slot whose id is -1, leaves the
        // previous selection and texts in place.
        if (cursor < itemCount) {
            if (game.selectedItemId() == -1) {
                return;
            }
            // Restarts the scrolling line at the right edge for the new item.
            scrollX = 0;
            selectedItem = new ItemInfo(game.selectedItemId());
            if (this.isUsable()) {
                if (mode != 1) {
                    selectedItem.name = prefixNames[game.selectedItemCount()] + selectedItem.name;
                }
                // Loaded even in mode 1, where the name stays without its prefix, because
                // buildDescription and the popup still show the bonuses.
                prefixBonus = GameCanvas.readIntList("prefix/prefix" + game.selectedItemCount(), false);
                this.applyMultiplier(game.selectedItemId());
            }

            // The kind and use flag decide which stat lines buildDescription appends.
            this.buildDescription(game.selectedItemKind(), game.selectedItemUse());
        }
    }

    /**
     * Bank version of refreshSelected. Gear is recognised by kind alone, with no verifyTimerB
     * check and no mode 1 exception, so the prefix is always added. prefixNames must already be
     * loaded, which setMode does for modes 3, 4, 16 and 17.
     */
    public void refreshListSelected() {
        if (listCursor < listCount) {
            scrollX = 0;
            selectedItem = new ItemInfo(game.bankSlots[listCursor].itemId);
            if (this.isGearAtListCursor()) {
                selectedItem.name = prefixNames[game.bankSlots[listCursor].count] + selectedItem.name;
                prefixBonus = GameCanvas.readIntList("prefix/prefix" + game.bankSlots[listCursor].count, false);
                this.applyMultiplier(game.bankSlots[listCursor].itemId);
            }
            // Kind and use flag come from the tables, looked up by the bank slot's id.
            buildDescription(itemKinds[game.bankSlots[listCursor].itemId], usedFlags[game.bankSlots[listCursor].itemId]);
        }
    }

    public boolean isGearAtListCursor() {
        return itemKinds[game.bankSlots[listCursor].itemId] == 0 || itemKinds[game.bankSlots[listCursor].itemId] == 1;
    }

    /**
     * Draws one whole frame: panel boxes, title images, gold in modes up to 3, the grid, the name
     * line, the blinking cursor and the key hints, then the detail popup last so it covers
     * everything else.
     */
    public void drawFrame() {
        //inventory frame
        graphics.setColor(9710592);
        graphics.fillRect(GameCanvas.centerX - 88, GameCanvas.centerY - 62, 176, 154);
        graphics.setColor(5426101);// title background color
        graphics.fillRect(GameCanvas.centerX - 86, GameCanvas.centerY - 60, 172, 16);
        graphics.setColor(1610363);
        graphics.fillRect(GameCanvas.centerX - 85, GameCanvas.centerY - 59, 170, 14);
        graphics.setColor(16248757);
        graphics.fillRect(GameCanvas.centerX - 86, GameCanvas.centerY - 42, 172, 132);
        graphics.setColor(4858880);
        graphics.fillRect(GameCanvas.centerX - 84, GameCanvas.centerY + 34, 168, 43);
        graphics.drawImage(titleImages[0], GameCanvas.centerX - 88 + 5, GameCanvas.centerY - 60 + 3, Graphics.TOP | Graphics.LEFT);//title icon
        graphics.drawImage(titleImages[1], GameCanvas.centerX - 88 + 34, GameCanvas.centerY - 60 + 3, Graphics.TOP | Graphics.LEFT);//title
        if (mode <= 3) {
            graphics.drawImage(titleImages[2], GameCanvas.centerX - 88 + 161, GameCanvas.centerY - 60 + 3, Graphics.TOP | Graphics.LEFT);
            // Gold sits beside titleImages[2], in the shop and sell modes only.
            game.drawNumber(GameCanvas.centerX + 66, GameCanvas.centerY - 55, GameCanvas.gold, game.numberImage);
        }
        // drawGrid paints the slot background itself before the item icons.
        drawGrid();
        drawScrollingName();
        //cursor
        drawCursor(cursor, pageColumn);
        //key buttons
        graphics.drawImage(keyImages[0], GameCanvas.centerX + -88 + 88, GameCanvas.centerY + 49 + 30, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(keyImages[1], GameCanvas.centerX + -88 + 171, GameCanvas.centerY + 49 + 30, Graphics.TOP | Graphics.RIGHT);
        // The popup reads the bank slot at listCursor when fromBank is set, and the selected
        // inventory item otherwise.
        if (detailOpen) {
            if (fromBank) {
                drawItemDetail(game.bankSlots[listCursor].itemId);
            } else {
                drawItemDetail(game.selectedItemId());
            }
        }
    }

    /**
     * Paints the empty grid: the well, the scrollbar track with both halves of uiImages[4] at its
     * ends, and 18 slot frames. Item layers drawn afterwards rely on this order.
     */
    public void drawBackground() {
        graphics.setColor(7040338);
        graphics.fillRect(GameCanvas.centerX - 84, GameCanvas.centerY - 40, 168, 72);
        graphics.setColor(14605229);
        graphics.fillRect(GameCanvas.centerX + 70, GameCanvas.centerY - 39, 13, 70);
        graphics.setColor(11908690);
        graphics.fillRect(GameCanvas.centerX + 71, GameCanvas.centerY - 38, 11, 68);
        game.drawImageAt(uiImages[4], GameCanvas.centerX + 71, GameCanvas.centerY - 38, 0, uiImages[4].getWidth() / 2);
        game.drawImageAt(uiImages[4], GameCanvas.centerX + 71, GameCanvas.centerY + 22, uiImages[4].getWidth() / 2, uiImages[4].getWidth() / 2);

        // Six columns 25 px apart and three rows 24 px apart. The VCENTER|HCENTER anchor centres
        // each image on its cell point.
        for (int y = 0; y < 18; ++y) {
            graphics.drawImage(this.uiImages[0], GameCanvas.centerX - 70 + y % 6 * 25, GameCanvas.centerY - 28 + y / 6 * 24, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void drawGrid() {
        drawBackground();
        // Draws only the 18 cells of the visible window. With pageRow 2, slot 14 is in column 2
        // and row 14 / 6 - 2 = 0, so it lands on the top row.
        for (int slot = pageRow * 6; slot < pageRow * 6 + 18 && slot < itemCount; ++slot) {
            if (slotImages[slot] != null) {
                graphics.drawImage(slotImages[slot], GameCanvas.centerX - 70 + slot % 6 * 25, GameCanvas.centerY - 28 + slot / 6 * 24 - pageRow * 24, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Shop modes show icons only, with no equipped mark or count.
            if (mode < 3) continue;
            if (mode == 4 || mode == 16 || mode == 3) {
                // The equipped mark reads game.slots by cell index, which matches only when
                // entries is in slot order, as in modes 3, 4 and 16.
                if (game.slots[slot].equipped) {
                    graphics.drawImage(this.uiImages[7], GameCanvas.centerX - 70 + 4 + slot % 6 * 25, GameCanvas.centerY - 28 - 9 + slot / 6 * 24 - pageRow * 24, Graphics.TOP | Graphics.LEFT);
                }
            }
            // A count is shown only for filled, non-gear cells holding more than one.
            if (entries[slot][0] <= -1 || itemKinds[entries[slot][0]] == 0 || itemKinds[entries[slot][0]] == 1 || entries[slot][1] <= 1) continue;
            game.drawNumber(GameCanvas.centerX - 70 + 4 + slot % 6 * 25, GameCanvas.centerY - 28 + 2 + slot / 6 * 24 - pageRow * 24, entries[slot][1], game.numberImage);
        }
        // The thumb follows pageRow over pageCount window positions.
        drawScrollBar(pageRow, pageCount);
    }

    public void drawListGrid() {
        drawBackground();
        // Same layout as drawGrid for the bank, using listImages and listPageRow; non-gear items
        // show their count when it is above 1.
        for (int y = listPageRow * 6; y < listPageRow * 6 + 18 && y < listCount; ++y) {
            graphics.drawImage(listImages[y], GameCanvas.centerX - 70 + y % 6 * 25, GameCanvas.centerY - 28 + y / 6 * 24 - listPageRow * 24, Graphics.VCENTER | Graphics.HCENTER);
            if (itemKinds[game.bankSlots[y].itemId] == 0 || itemKinds[game.bankSlots[y].itemId] == 1 || game.bankSlots[y].count <= 1) continue;
            game.drawNumber(GameCanvas.centerX - 70 + 4 + y % 6 * 25, GameCanvas.centerY - 28 + 2 + y / 6 * 24 - listPageRow * 24, game.bankSlots[y].count, game.numberImage);
        }
        drawScrollBar(listPageRow, listPageCount);
    }

    public void drawScrollingName() {
        // The name line shows only when the active list's cursor sits on a listed item; && binds
        // before ||.
        if (!fromBank && cursor < itemCount || fromBank && listCursor < listCount) {
            game.textRenderer.setMargins(GameCanvas.centerX - 82, GameCanvas.centerX - 82);

            // Modes up to 3 show the fixed, centred price line and the others scroll descText;
            // both draw inside a 164 by 20 clip, which is then set back to the full screen.
            if (mode <= 3) {
                graphics.setClip(GameCanvas.centerX - 82, GameCanvas.centerY + 35, 164, 20);
                game.textRenderer.drawText(titleLine, GameCanvas.centerX - GameCanvas.textWidth(titleLine) / 2, GameCanvas.centerY + 35, false);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                graphics.setClip(GameCanvas.centerX - 82, GameCanvas.centerY + 35, 164, 20);
                game.textRenderer.drawText(descText, GameCanvas.centerX + 82 - scrollX, GameCanvas.centerY + 35, true);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // descText scrolls left 5 px a frame and restarts once its right edge is more than
                // 100 px past the clip's left side. With the hot menu open, it advances only while
                // overlayScene.scrollOffset is above 0.
                if (GameCanvas.centerX + 82 - scrollX + GameCanvas.textWidth(descText) < GameCanvas.centerX - 82-100) {
                    // The restart test holds once scrollX > 264 + text width, so a 100 px line
                    // restarts after scrollX passes 364, about 73 frames at 5 px each.
                    scrollX = 0;
                }
                if (!game.overlayActive || game.overlayScene.scrollOffset > 0) {
                    scrollX += 5;
                }
            }
            // Margins go back to 0 for the other text drawn this frame.
            game.textRenderer.setMargins(0, 0);
        }
    }

    /**
     * Needs setItemImages from loadSetStats and setPageImages from showDetail. The 10 values of
     * statsA fill columns of 4 and 6; otherwise only statsB[0] and statsB[1] show.
     */
    public void drawStatsPanel() {
        // Popup box 154 by 183, then a strip with the five set piece icons on slot frames 26 px
        // apart.
        game.drawPopUpFrame(154, 183);
        graphics.setColor(3258240);
        game.fillBox(GameCanvas.centerX - 72, GameCanvas.centerY - 76, 144, 42, 2);
        for (int d = 0; d < 5; ++d) {
            graphics.drawImage(this.uiImages[0], GameCanvas.centerX - 72 + 9 + d * 26, GameCanvas.centerY - 76 + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(setItemImages[d], GameCanvas.centerX - 72 + 20 + d * 26, GameCanvas.centerY - 76 + 13, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Icons 0 to 9 label the statsA values; statsB uses icons 10 and 11, placed 68 px apart.
        if (game.selectedItemKind() == 0) {
            for (int d = 0; d < 4; ++d) {

                graphics.drawImage(setPageImages[d], GameCanvas.centerX - 72 + 4, GameCanvas.centerY - 76 + 54 + d * 16, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + statsA[d], GameCanvas.centerX - 72 + 4 + 28, GameCanvas.centerY - 76 + 52 + d * 16, false);
            }
            for (int d = 0; d < 6; ++d) {
                graphics.drawImage(setPageImages[d + 4], GameCanvas.centerX - 72 + 4 + 68, GameCanvas.centerY - 76 + 54 + d * 16, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + statsA[d + 4], GameCanvas.centerX - 72 + 4 + 68 + 28, GameCanvas.centerY - 76 + 52 + d * 16, false);
            }
        } else {
            for (int d = 0; d < 2; ++d) {
                graphics.drawImage(setPageImages[d + 10], GameCanvas.centerX - 72 + 4 + d * 68, GameCanvas.centerY - 76 + 54, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + statsB[d], GameCanvas.centerX - 72 + 4 + 28 + d * 68, GameCanvas.centerY - 76 + 52, false);
            }
        }
        // The set name is centred using its measured width.
        game.textRenderer.drawText(setNames[this.selectedSetId()], GameCanvas.centerX - GameCanvas.textWidth(setNames[this.selectedSetId()]) / 2, GameCanvas.centerY - 76 + 27, false);
    }

    /**
     * Draws the detail popup for itemId: a 170 by 203 frame, the icon on a slot frame, name and
     * level, the description, stat lines chosen by kind, and last the option highlight while the
     * overlay is active. selectedItem and setPageImages must match itemId, which refreshSelected
     * and showDetail provide.
     */
    public void drawItemDetail(int itemId) {
        // Loaded once per opening and reused every frame until closeDetail clears it.
        if (itemImage == null) {
            itemImage = GameCanvas.itemImage(itemId);
        }
        game.drawPopUpFrame(154 + 16, 183 + 20);
        graphics.setColor(3258240);
        game.fillBox(GameCanvas.centerX - 72, GameCanvas.centerY - 76 - 20, 144, 42 + 4, 2);
        graphics.drawImage(this.uiImages[0], GameCanvas.centerX - 57, GameCanvas.centerY - 63 - 20, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(itemImage, GameCanvas.centerX - 57, GameCanvas.centerY - 63 - 20, Graphics.VCENTER | Graphics.HCENTER);
        game.textRenderer.setMargins(GameCanvas.centerX - 72 + 4, GameCanvas.centerX - 72 + 4);
        // Gear shows a level line under the name; other kinds place the name lower, between the
        // two lines.
        if (itemKinds[itemId] == 0 || itemKinds[itemId] == 1) {
            game.textRenderer.drawText(selectedItem.name, GameCanvas.centerX + 12 - GameCanvas.textWidth(selectedItem.name) / 2, GameCanvas.centerY - 74 - 3 - 20, false);
            game.textRenderer.drawText(levelText, GameCanvas.centerX + 12 - GameCanvas.textWidth(levelText) / 2, GameCanvas.centerY - 62 + 5 - 20, false);
        } else {
            game.textRenderer.drawText(selectedItem.name, GameCanvas.centerX + 12 - GameCanvas.textWidth(selectedItem.name) / 2, GameCanvas.centerY - 68 - 3 - 20, false);
        }
        game.textRenderer.setMargins(GameCanvas.centerX - 72 + 4, GameCanvas.centerX - 72 + 4);
        game.textRenderer.drawText(selectedItem.description, GameCanvas.centerX - 72 + 4, GameCanvas.centerY - 76 + 30, false);
        game.textRenderer.setMargins(0, 0);
        if (itemKinds[itemId] == 0 || itemKinds[itemId] == 1) {
            // Icon 10 goes with a positive stats[0] and icon 11 with stats[1].
            if (selectedItem.stats[0] > 0) {
                graphics.drawImage(setPageImages[10], GameCanvas.centerX - 67, GameCanvas.centerY + 21 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("+" + selectedItem.stats[0], GameCanvas.centerX - 46 + 15, GameCanvas.centerY + 19, false);
            } else {
                graphics.drawImage(setPageImages[11], GameCanvas.centerX - 67, GameCanvas.centerY + 21 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("+" + selectedItem.stats[1], GameCanvas.centerX - 46 + 15, GameCanvas.centerY + 19, false);
            }
            int col = 0;
            int i2 = 0;
            // Positive bonuses pack into columns 46 px apart, each with the icon of the same
            // index. prefixBonus {0, 3, 0, 5} puts icon 1 with +3 in column 0 and icon 3 with +5
            // in column 1.
            while (i2 < prefixBonus.length) {
                if (prefixBonus[i2] > 0) {
                    graphics.drawImage(setPageImages[i2], GameCanvas.centerX - 67 + col * 46, GameCanvas.centerY + 38 + 5, Graphics.TOP | Graphics.LEFT);
                    game.textRenderer.drawText("+" + prefixBonus[i2], GameCanvas.centerX - 46 + col * 46 + 8, GameCanvas.centerY + 36, false);
                    ++col;
                }
                ++i2;
            }
            if (itemKinds[itemId] == 1) {
                if (usedFlags[itemId] == 1) {
                    // Missile slots appear only for kind 1 items with use flag 1 and a positive
                    // ammo level at the id's last digit. missileImages comes from showDetail.
                    if (game.levelTable[itemId % 10] > 0) {

                        graphics.drawImage(this.uiImages[0], GameCanvas.centerX + 56, GameCanvas.centerY + 7, Graphics.VCENTER | Graphics.HCENTER);
                        graphics.drawImage(this.missileImages[0], GameCanvas.centerX + 56, GameCanvas.centerY + 7, Graphics.VCENTER | Graphics.HCENTER);
                        if (missileImages.length > 1) {

                            graphics.drawImage(this.uiImages[0], GameCanvas.centerX + 33, GameCanvas.centerY + 7, Graphics.VCENTER | Graphics.HCENTER);
                            graphics.drawImage(this.missileImages[1], GameCanvas.centerX + 33, GameCanvas.centerY + 7, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        } else if (itemKinds[itemId] == 7) {
            // Kind 7 shows icons 10 to 13 in two columns 70 px apart, followed by all four stats.
            for (int y = 0; y < 4; ++y) {
                graphics.drawImage(setPageImages[10 + y], GameCanvas.centerX - 67 + y % 2 * 70, GameCanvas.centerY + 25 - y / 2 * 14 + 5, Graphics.TOP | Graphics.LEFT);
            }
            game.textRenderer.drawText("+" + selectedItem.stats[0], GameCanvas.centerX - 40 + 15, GameCanvas.centerY + 9, false);
            game.textRenderer.drawText("+" + selectedItem.stats[1], GameCanvas.centerX + 30 + 15, GameCanvas.centerY + 9, false);
            game.textRenderer.drawText("+" + selectedItem.stats[2], GameCanvas.centerX - 34 + 15, GameCanvas.centerY + 22, false);
            game.textRenderer.drawText("+" + selectedItem.stats[3], GameCanvas.centerX + 42 + 15, GameCanvas.centerY + 22, false);
        } else if (itemKinds[itemId] == 3) {
            // For kind 3, stats[0] and stats[1] both negative shows three values with icons 14 to
            // 16; otherwise only the first case that holds is shown, and a positive stats[3] uses
            // icon 17 with a plus sign.
            if (selectedItem.stats[0] < 0 && selectedItem.stats[1] < 0) {
                graphics.drawImage(setPageImages[14], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(setPageImages[15], GameCanvas.centerX + 7, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(setPageImages[16], GameCanvas.centerX - 67, GameCanvas.centerY + 25 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + selectedItem.stats[0], GameCanvas.centerX - 22 + 2, GameCanvas.centerY + 11, false);
                game.textRenderer.drawText("" + selectedItem.stats[1], GameCanvas.centerX + 42 + 2, GameCanvas.centerY + 11, false);
                game.textRenderer.drawText("" + selectedItem.stats[2], GameCanvas.centerX - 22 + 2, GameCanvas.centerY + 22 + 3, false);
            } else if (selectedItem.stats[0] < 0) {
                graphics.drawImage(setPageImages[14], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + selectedItem.stats[0], GameCanvas.centerX - 26 + 15, GameCanvas.centerY + 11, false);
            } else if (selectedItem.stats[1] < 0) {
                graphics.drawImage(setPageImages[15], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);

                game.textRenderer.drawText("" + selectedItem.stats[1], GameCanvas.centerX - 26 + 15, GameCanvas.centerY + 11, false);
            } else if (selectedItem.stats[2] < 0) {
                graphics.drawImage(setPageImages[16], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("" + selectedItem.stats[2], GameCanvas.centerX - 26 + 15, GameCanvas.centerY + 11, false);
            } else if (selectedItem.stats[3] > 0) {
                graphics.drawImage(setPageImages[17], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("+" + selectedItem.stats[3], GameCanvas.centerX - 26 + 15, GameCanvas.centerY + 11, false);
            }
        } else {if(usedFlags[itemId]==12){
            if (selectedItem.stats[0] > 0) {
                graphics.drawImage(setPageImages[12], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("+" + selectedItem.stats[0], GameCanvas.centerX - 46, GameCanvas.centerY + 9, false);
            } else if(selectedItem.stats[1] > 0) {
                graphics.drawImage(setPageImages[13], GameCanvas.centerX - 67, GameCanvas.centerY + 11 + 5, Graphics.TOP | Graphics.LEFT);
                game.textRenderer.drawText("+" + selectedItem.stats[1], GameCanvas.centerX - 46, GameCanvas.centerY + 9, false);
            }
        }
        }
    
        // The option menu over the popup appears only while the overlay is active.
        if (game.overlayActive) {
            int offset = 0;
            if (!hasSecondOption()) {
                offset = 21;
            }
            graphics.setColor(15319383);
            // Option rows are 21 px apart. When the item has no second option, the only option sits on
            // the lower line, so the highlight shifts down 21 px.
            graphics.fillRect(GameCanvas.centerX - 73, GameCanvas.centerY + 48 + game.overlayScene.confirmCursor * 21 + offset, 73 + 73, 21);

            // The three stacked fills step in 1 px at the top and shrink by 2 px each, which gives
            // the highlight an edge; the hot menu end caps go on both sides.
            graphics.setColor(12066392);
            graphics.fillRect(GameCanvas.centerX - 73, GameCanvas.centerY + 49 + game.overlayScene.confirmCursor * 21 + offset, 73 + 73, 19);

            graphics.setColor(16259694);
            graphics.fillRect(GameCanvas.centerX - 73, GameCanvas.centerY + 50 + game.overlayScene.confirmCursor * 21 + offset, 73 + 73, 17);

            graphics.drawImage(hotMenuImages[1], GameCanvas.centerX - 73, GameCanvas.centerY + 48 + game.overlayScene.confirmCursor * 21 + offset, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(hotMenuImages[2], GameCanvas.centerX + 73, GameCanvas.centerY + 48 + game.overlayScene.confirmCursor * 21 + offset, Graphics.TOP | Graphics.RIGHT);
            // With a second option, the option 1 label depends on isUsable and option 2 is fixed;
            // without one, a single label sits on the lower line.
            if (hasSecondOption()) {
                game.textRenderer.drawText("2.丢弃", GameCanvas.centerX - 68, GameCanvas.centerY + 71 - 2, false);
                if (isUsable()) {
                    game.textRenderer.drawText("1.查看效果", GameCanvas.centerX - 68, GameCanvas.centerY + 50 - 2, false);
                } else {

                    game.textRenderer.drawText("1.使用", GameCanvas.centerX - 68, GameCanvas.centerY + 50 - 2, false);
                }
            } else {
                game.textRenderer.drawText("1.丢弃", GameCanvas.centerX - 68, GameCanvas.centerY + 71 - 2, false);
            }
        }
    }

    /**
     * Thumb height is 50 / pages, the thumb steps down by that height per row, and the last row is
     * pinned so its bottom sits at centerY + 21. With pages 3 the height is 16 and the tops are
     * -29, -13 and 21 - 16 = 5; pages 1 gives top -29 and height 50. pages must be at least 1,
     * which the page computations ensure.
     */
    public void drawScrollBar(int row, int pages) {
        if (row < pages - 1) {
            drawScrollThumb(-29 + row * (50 / pages), pages);
        } else {
            drawScrollThumb(21 - 50 / pages, pages);
        }
    }

    /**
     * Moves cursor over all (pageCount + 2) * 6 cells, keeps pageRow and pageColumn in step and
     * then refreshes the selection; keys are ignored while the popup is open.
     */
    public void handleKey(int keyCode) {
        if (detailOpen) {
            return;
        }
        switch (keyCode) {
            case -5: 
            case Canvas.KEY_NUM5: {// 5
                // Select opens the popup only while the overlay is active, and # only while it is
                // not.
                if (game.overlayActive && cursor < itemCount && game.selectedItemId() > -1) {
                    this.showDetail();
                }
                break;
            }
            case -4: 
            case Canvas.KEY_NUM6: {// 6
                // Right from the last cell wraps to 0 and resets the window. From column 5 the
                // cursor drops a row, moving pageColumn until it reaches 2 and then scrolling
                // pageRow; with pageCount 3, cursor 17 on pageColumn 2 becomes 18 with pageRow 1.
                if (cursor == (pageCount + 2) * 6 -1) {
                    pageColumn = 0;
                    pageRow = 0;
                } else if (cursor % 6 == 5) {
                    if (pageColumn == 2) {
                        ++pageRow;
                    } else {
                        ++pageColumn;
                    }
                }
                cursor = (cursor + 1) % ((pageCount + 2) * 6);
                refreshSelected();
                break;
            }
            case -3: 
            case Canvas.KEY_NUM4: {// 4
                // Left from 0 wraps to the last cell and shows the bottom window with the cursor
                // on visible row 2.
                if (cursor == 0) {
                    pageColumn = 2;
                    pageRow = pageCount-1;
                } else if (cursor % 6 == 0) {
                    if (pageColumn == 0) {
                        --pageRow;
                    } else {
                        --pageColumn;
                    }
                }
                // Adding the cell total before % keeps the result non-negative: cursor 0 with 30
                // cells gives 29.
                cursor = (cursor + (pageCount+ 2) * 6 - 1) % ((pageCount+ 2) * 6);
                refreshSelected();
                break;
            }
            case -2: 
            case Canvas.KEY_NUM8: {// 8
                // Down is refused on the last row, and up below is refused on the first.
                if (cursor < (pageCount + 2) * 6 - 6) {
                    cursor+=6;
                    if (pageColumn == 2) {
                        ++pageRow;
                    } else {
                        ++pageColumn;
                    }
                }
                refreshSelected();
                break;
            }
            case -1: 
            case Canvas.KEY_NUM2: {// 2
                if (cursor > 5) {
                    cursor-=6;
                    if (pageColumn == 0) {
                        --pageRow;
                    } else {
                        --pageColumn;
                    }
                }
                refreshSelected();
                break;
            }
            case Canvas.KEY_POUND: {// #
                if (!game.overlayActive && cursor < itemCount && game.selectedItemId() > -1) {
                    this.showDetail();
                }
                break;
            }
            case 131: {
                // Key 131 adds one more of the selected item through game.addItem, only in phase 2
                // and only on a real item.
                if (GameCanvas.phase != 2 || game.selectedItemId() <= -1) break;
                game.addItem(game.selectedItemId(), 1);
                break;
            }
        }
    }

    /**
     * Bank counterpart of handleKey, using the list fields with the same wrap and scroll rules. It
     * has no select key, and # opens the popup on any listed bank item while the overlay is
     * closed.
     */
    public void handleListKey(int keyCode) {
        if (detailOpen) {
            return;
        }
        switch (keyCode) {
            case -4: 
            case Canvas.KEY_NUM6: {// 6
                if (listCursor == (listPageCount + 2) * 6 - 1) {
                    listPageColumn = 0;
                    listPageRow = 0;
                } else if (listCursor % 6 == 5) {
                    if (listPageColumn == 2) {
                        ++listPageRow;
                    } else {
                        ++listPageColumn;
                    }
                }
                listCursor = (listCursor + 1) % ((listPageCount + 2) * 6);
                refreshListSelected();
                break;
            }
            case -3: 
            case Canvas.KEY_NUM4: {// 4
                if (listCursor == 0) {
                    listPageColumn = 2;
                    listPageRow = listPageCount - 1;
                } else if (listCursor % 6 == 0) {
                    if (listPageColumn == 0) {
                        --listPageRow;
                    } else {
                        --listPageColumn;
                    }
                }
                listCursor = (listCursor + (listPageCount + 2) * 6 - 1) % ((listPageCount + 2) * 6);
                refreshListSelected();
                break;
            }
            case -2: 
            case Canvas.KEY_NUM8: {// 8
                if (listCursor < (listPageCount + 2) * 6 - 6) {
                    listCursor+=6;
                    if (listPageColumn == 2) {
                        ++listPageRow;
                    } else {
                        ++listPageColumn;
                    }
                }
                refreshListSelected();
                break;
            }
            case -1: 
            case Canvas.KEY_NUM2: {// 2
                if (listCursor > 5) {
                    listCursor-=6;
                        if (listPageColumn == 0) {
                        --listPageRow;
                    } else {
                        --listPageColumn;
                    }
                }
                refreshListSelected();
                break;
            }
            case Canvas.KEY_POUND: {// #
                if (!game.overlayActive && listCursor < listCount) {
                    this.showDetail();
                }
                break;
            }
        }
    }

    /**
     * Builds titleLine for modes 0 to 3 and the one-line descText: the name, then for gear the
     * level, base stat and every positive prefix bonus, for other kinds the lines their use flag
     * selects, and finally the description. Gear reads prefixBonus, so it must be loaded first.
     */
    public void buildDescription(int kind, int useFlag) {
         if(mode==0 || mode==1)
        {
            // Modes 0 and 1 look up the price by item id.
            titleLine = "[" + selectedItem.name + "] " + prices[game.selectedItemId()] + "金";
        }else if(mode ==2){
            // Mode 2 prices follow list position, so the cursor indexes prices.
            titleLine = "[" + selectedItem.name + "] " + prices[cursor] + "元";
        }else if(mode==3){
            // Selling pays half, truncated, so a price of 151 gives 75.
            titleLine = "[" + selectedItem.name + "] " + prices[game.selectedItemId()] / 2 + "金";
        }
        // State names replace whatever labels held, and labels is cleared again at the end.
        labels = GameCanvas.readLinesResource("itemStateName");
        levelText = "";
        textOffset = 0;
        descText = "[" + selectedItem.name + "]";

        if (kind == 0 || kind == 1) {
            // A stats[2] of 0 means no level requirement; any other value is shown as the level.
            if (selectedItem.stats[2] == 0) {

                levelText = "(无等级限制)";
            } else {

                levelText = "(等级" + selectedItem.stats[2] + ")";
            }
            descText = descText + levelText + " " + " ";
            // Only one base stat is named: stats[0] when positive, or else stats[1].
            if (selectedItem.stats[0] > 0) {

                descText = descText + labels[0] + " +" + selectedItem.stats[0] + " ";
            } else if(selectedItem.stats[1] > 0){
                descText = descText + labels[1] + " +" + selectedItem.stats[1] + " ";
            }
            int i = 0;
            // Prefix bonus i uses state label 8 + i, so a bonus of 4 at index 2 appends labels[10]
            // and +4.
            while (i < prefixBonus.length) {
                if (prefixBonus[i] > 0) {

                    descText = descText + labels[8+i] + " +" + prefixBonus[i] + " ";
                }
                ++i;
            }
                
        } else if(useFlag == 12&& kind!=5){
            // Use flag 12 on any kind but 5 names stats[0] or stats[1] with labels 2 and 3.
            if (selectedItem.stats[0] > 0) {
                descText = descText + labels[2] + " +" + selectedItem.stats[0] + " ";
            } else if(selectedItem.stats[1] > 0) {
                descText = descText + labels[3] + " +" + selectedItem.stats[1] + " ";
            }
        }else if (useFlag == 13){
            // Use flag 13 shows a positive stats[3] with label 7, or else each negative stats[0]
            // to stats[2] with labels 4 to 6, keeping the minus sign.
            if(selectedItem.stats[3]>0){
                descText = descText + labels[7] + " " + selectedItem.stats[3] + " ";
            }else{
                for (int i = 0; i < 3; ++i) {
                        if (selectedItem.stats[0+i]<0) 
                            descText = descText + labels[4+i] + " " + selectedItem.stats[0+i] + " ";
                }
            }
                
        }else if (kind==2 && useFlag == 17){//recovery potion
            descText = descText + "体力魔法全恢复" + " ";
        }
        descText = descText + selectedItem.description;
        // The plain description also goes to the text renderer, placed 68 px left of centre and 18
        // px above it.
        game.textRenderer.setText(selectedItem.description, GameCanvas.centerX - 68, GameCanvas.centerY - 18, 10);
        labels = null;
    }

    /**
     * && binds tighter than ||, so a selectedItemUse() of 11, 12 or 20 qualifies whatever isUsable
     * returns. The other test compares the selected id's last decimal digit with either save's
     * slotId.
     */
    public boolean hasSecondOption() {
        // drawItemDetail calls this both to shift the highlight and to choose which labels to
        // draw.
        return isUsable() && (game.selectedItemId() % 10 == GameCanvas.party[0].selectedSkill || game.selectedItemId() % 10 == GameCanvas.party[1].selectedSkill)
                || game.selectedItemUse() == 11 || game.selectedItemUse() == 12 || game.selectedItemUse() == 20;
    }

    /**
     * Returns false whenever verifyTimerB() is true, whatever selectedItemKind() gives.
     */
    public boolean isUsable() {
        if (GameCanvas.verifyTimerB()) return false;
        if (game.selectedItemKind() == 0 || game.selectedItemKind() == 1) return true;
        return false;
    }

    /**
     * Loads the detail overlay sheets and opens the overlay; drawFrame then redraws it every frame
     * until closeDetail. Items chosen from the bank are read through inventory.listCursor, not
     * this panel's own listCursor.
     */
    public void showDetail() {
            // Each opening reloads the two sheets, and closeDetail releases them.
            setPageImages = GameCanvas.loadImageSheet("setPage");
            hotMenuImages = GameCanvas.loadImageSheet("hotMenuSkill");
                // From here on the key handlers ignore input until closeDetail.
                this.detailOpen = true;

        int itemIndex = 0;
        if(fromBank)
        {
            itemIndex = game.bankSlots[game.inventory.listCursor].itemId;
        }else{
            itemIndex = game.selectedItemId();
        }
        // Only kind 1 items get missile images, picked by the level at the id's last digit: 1
        // gives frame 4, 2 gives frame 2, and 3 gives frames 2 and 4. Any other level leaves
        // missileImages as it was.
        if(itemKinds[itemIndex] == 1){
            if(itemKinds[itemIndex] == 1){
                Image[] img = GameCanvas.loadImageSheet("missile");
                switch (game.levelTable[itemIndex % 10]) {
                    case 1:{
                        missileImages = new Image[1];
                        missileImages[0] = img[4];break;

                    }
                    case 2:{
                        missileImages = new Image[1];
                        missileImages[0]=img[2];break;
                    }
                    case 3:{
                        missileImages = new Image[2];
                        missileImages[0]=img[2];
                        missileImages[1] = img[4];break;
                    }
                }
                img=null;
                }
        }
    }

    /**
     * Clearing itemImage makes the next drawItemDetail load the image of the item selected at that
     * time.
     */
    public void closeDetail() {
        setPageImages = GameCanvas.releaseImages(setPageImages);
        hotMenuImages = GameCanvas.releaseImages(hotMenuImages);
        itemImage = null;
        detailOpen = false;
    }

    /**
     * Removes from the bank slot at listCursor: ids below 100 go whole, while larger ids lose one
     * and vanish at 0. A count of 3 becomes 2 and returns early without compacting.
     */
    public void removeSelected() {
        if (GameCanvas.verifyTimerB()) {
            return;
        }
        // Ids below 100 never stack, since addItem gives each one its own slot, so the slot is
        // cleared outright.
        if (game.bankSlots[listCursor].itemId < 100) {
            game.bankSlots[listCursor].count = 0;
            game.bankSlots[listCursor].itemId = -1;
            --listCount;
        } else {
            --game.bankSlots[listCursor].count;
            if (game.bankSlots[listCursor].count > 0) {
                return;
            }
            game.bankSlots[listCursor].itemId = -1;
            --listCount;
        }
        compactList();
    }

    /**
     * Removes n of item i from the first bank slot that holds it. Ids below 100 clear the slot.
     * Larger ids subtract n only when the count reaches n: a count of 5 with n 5 empties the slot
     * and compacts, while a count of 3 with n 5 stays 3 and returns. When no slot matches,
     * compactList still runs.
     */
    public void removeItem(int i, int n) {
        int y;
        if (GameCanvas.verifyTimerB()) {
            return;
        }
        for (y = 0; y < listCount; ++y) {
            if (game.bankSlots[y].itemId != i) continue;
            if (i < 100) {
                game.bankSlots[y].count = 0;
                game.bankSlots[y].itemId = -1;
                --listCount;
                break;
            }
            if (game.bankSlots[y].count >= n) {
                game.bankSlots[y].count -= n;
            }
            if (game.bankSlots[y].count > 0) {
                return;
            }
            game.bankSlots[y].itemId = -1;
            --listCount;
            break;
        }
        compactList();
    }

    /**
     * For each empty slot y it moves slot y + 1 down and puts a new ScriptState at y + 1, so slot
     * objects are moved rather than shared; listImages[y] is reloaded for the moved item. The
     * pages and the selected bank item are recomputed afterwards.
     */
    public void compactList() {

        for (int y = 0; y < game.bankCount - 1; ++y) {
            if (game.bankSlots[y].itemId != -1) continue;
            game.bankSlots[y] = game.bankSlots[y + 1];
            listImages[y] = GameCanvas.itemImage(game.bankSlots[y].itemId);
            game.bankSlots[y + 1] = new ScriptState();
        }
        computeListPages();
        refreshListSelected();
    }

    /**
     * row is the cursor's on-screen row, 0 to 2. The image alternates between uiImages[2] and uiImages[3] on
     * every call.
     */
    public void drawCursor(int cell, int row) {
        // The y position comes from row, not from cell, so callers pass the visible row
        // (pageColumn) rather than cell / 6.
        graphics.drawImage(uiImages[2 + animFrame % 2], GameCanvas.centerX - 70 + cell % 6 * 25, GameCanvas.centerY - 28 + row * 24, Graphics.VCENTER | Graphics.HCENTER);
        ++animFrame;
    }

    /**
     * Three nested fills, each 1 px smaller on every side, form the thumb; its height of 50 /
     * pages matches drawScrollBar's step.
     */
    public void drawScrollThumb(int top, int pages) {
        graphics.setColor(4793344);
        graphics.fillRect(GameCanvas.centerX + 71, GameCanvas.centerY + top, 11, 50 / pages);
        graphics.setColor(14642433);
        graphics.fillRect(GameCanvas.centerX + 72, GameCanvas.centerY + top + 1, 9, 50 / pages - 2);
        graphics.setColor(16758272);
        graphics.fillRect(GameCanvas.centerX + 73, GameCanvas.centerY + top + 2, 7, 50 / pages - 4);
    }

    /**
     * Reads row setId of the itemSetEffect TSV, ten cells starting at setId * 10, so set 3 uses
     * cells 30 to 39. A kind 0 item fills statsA and kind 1 fills statsB; any other kind, or a
     * setId of -1, changes neither.
     */
    public void loadSetEffect(int itemId, int setId) {
        if (setId == -1) {
            return;
        }


        labels = GameCanvas.readTsvResource("itemSetEffect");
        if (itemKinds[itemId] == 0) {
            statsA = new int[10];
            for (int y = 0; y < statsA.length; ++y) {
                statsA[y] = Integer.parseInt(labels[setId * 10 + y]);
            }
            labels = null;
        } else if (itemKinds[itemId] == 1) {
            statsB = new int[10];
            for (int y = 0; y < statsB.length; ++y) {
                statsB[y] = Integer.parseInt(labels[setId * 10 + y]);
            }
            labels = null;
        }
    }
    
    /**
     * True when any used slot holds an item whose use flag equals useFlag.
     */
    public boolean hasUseFlag(int useFlag) {
        if (game.usedSlots == 0) {
            return false;
        }
        for (int y = 0; y < game.usedSlots; ++y) {
        if (usedFlags[game.slots[y].itemId] != useFlag) continue;
                    
            return true;
        }
        
        return false;
    }

    /**
     * Adds to the bank. Ids below 100 always take the first empty slot and never stack. Other ids
     * stop at the first slot that is empty or already holds the same id, and a matching stack
     * grows only if the total stays within 99, so 98 plus 2 is refused and nothing changes. If no
     * slot qualifies, nothing is stored, and listCount rises only when a slot is filled.
     */
    public void addItem(int itemId, int count) {
        for (int y = 0; y < game.bankCount; ++y) {
            if (itemId < 100) {
                if (game.bankSlots[y].itemId != -1) continue;
                game.bankSlots[y].itemId = itemId;
                game.bankSlots[y].count = count;
                ++listCount;
                listImages[y] = GameCanvas.itemImage(game.bankSlots[y].itemId);
                break;
            }
            if (game.bankSlots[y].itemId == -1) {
                ++listCount;
                game.bankSlots[y].itemId = itemId;
                game.bankSlots[y].count = count;
                listImages[y] = GameCanvas.itemImage(game.bankSlots[y].itemId);
                break;
            }
            if (game.bankSlots[y].itemId != itemId) continue;
            // stackable items cap at 99
            if (game.bankSlots[y].count + count <= 99) {
                game.bankSlots[y].count+=count;
            }
            break;
        }
    }

}
