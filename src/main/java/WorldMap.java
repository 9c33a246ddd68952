/*
 * Runs the world map screen: a grid of 32-pixel tiles scrolled to keep the cursor node in view,
 * with nodes linked in four directions, a move range per genre, and menus to pick a genre or act
 * on the current node. init() loads node links and positions, settles GameCanvas.stage and
 * mapStage, marks the nodes reachable from currentMap and places the cursor. onKey() routes keys
 * to the action menu, the genre picker or cursor movement. getState() is polled each frame, heals
 * the party, and returns 3 once setState() has chosen the next screen. currentMap, cursorMap,
 * mapStage and mapZone are static, so they persist across WorldMap instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class WorldMap extends BaseScreen {

   /**
    * Area index of the node chosen for travel, set through getAreaIndex in onKey and getState.
    */
   static int mapZone;
   String[] mapNames;
   // 光标所在节点的地图名
   String mapName;
   final String[] genreNames = new String[]{"竞速", "角色", "射击", "飞行"};
   /**
    * Node ids run 0-415. Ids 351-400 carry no data, and ids from 401 up read names, levels and
    * links 50 rows earlier.
    */
   final int mapSize = 416;
   /**
    * currentMap is the node the player stands on and the origin of reachability. cursorMap is the
    * highlighted node, and it drives scrolling, the title and mapLevel.
    */
   static int currentMap;
   static int cursorMap;
   /**
    * mapStage is 0 for stages 0 and 1 and 1 for stages 2 and 3; when it is 1, travel also runs
    * isEntryRefused.
    */
   static int mapStage;
   static int mapSlot;
   /**
    * World pixel coordinates of each node; a node's screen position is its coordinate minus scroll
    * plus view.
    */
   int[][] mapPositions;
   /**
    * Slots 0-3 hold the neighbour reached with key 4, 2, 6 and 8, negative for none. Slots 4-7
    * hold one value per stage, and a negative value blocks that stage from entering.
    */
   int[][] mapLinks;
   /**
    * 18 rows by 25 columns; tile (y, x) loads image map/m(y*25+x), and only tiles in the window
    * around the cursor stay loaded.
    */
   Image[][] tiles;
   Image blankTile;
   /**
    * scrollX/Y is the cursor node's world position and viewX/Y is where it appears on screen, so
    * scrollX - viewX is the world x of the screen's left edge.
    */
   int scrollX;
   int scrollY;
   int viewX;
   int viewY;
   /**
    * Index of the first tile column and row on screen.
    */
   int tileCol;
   int tileRow;
   /**
    * Set only when travelling to another node; in getState it stops exchangeItems on node 401.
    */
   boolean startBattle;
   boolean enterMap;
   Image[] cursorImages;
   Image[] menuImages;
   Image[] mapUi;
   Image[] questMarks;
   /**
    * Filled by markReachable; entries are cleared only by handleGenreKey's loop or when init
    * builds a new array.
    */
   boolean[] reachable;
   int lastSelected;
   /**
    * Node count of the reach search, start node included, set by updateMoveRange.
    */
   int moveRange;
   int[] mapLevels;

   boolean menuOpen;
   int menuIndex;

   boolean genreMode;
   int genreIndex;
   Image[] genreButtons;
   Image[] genreImages;


   public WorldMap(GameCanvas game) {
      System.out.println("=======================WorldMap===========================");
      this.game = game;
      this.init();
   }

   public void drawTitle() {
      // Each character is counted at the width of '我' plus 1 px, so a 5-character name with 12-px
      // glyphs measures 65 px.
      int width = mapName.length() * (TextWriter.font.charWidth('我') + 1);
      int targetX = (screenWidth - width) / 2;
      graphics.drawImage(mapUi[4], targetX - 2, 30, Graphics.TOP | Graphics.RIGHT);
      int i = 0;
      // The middle piece repeats until it covers width + 2, so the right cap lands just past the
      // text.
      while (i <= width + 1) {
         graphics.drawImage(mapUi[5], targetX + i - 2, 30, Graphics.TOP | Graphics.LEFT);
         i += mapUi[5].getWidth();
      }
      graphics.drawImage(mapUi[6], targetX + i - 2, 30, Graphics.TOP | Graphics.LEFT);
      game.textRenderer.drawText(mapName, centerX - width / 2, 32, false);
   }

   public void loadImages() {
      mapNames = GameCanvas.readLinesResource("mapName");
      cursorImages = GameCanvas.loadImageSheet("mapCursor"+GameCanvas.stage);
      mapUi = GameCanvas.loadImageSheet("mapUI");
      questMarks = GameCanvas.loadImageSheet("questMark");
      // The inherited images field is borrowed for the selectGenre sheet; only the stage's button
      // and frame 8 are kept before it is dropped.
      images = GameCanvas.loadImageSheet("selectGenre");
      genreButtons = new Image[2];
      genreButtons[0] = images[GameCanvas.stage];
      genreButtons[1] = images[8];
      images = null;
      blankTile = GameCanvas.loadImage("map/m0");
   }

   public void init() {
      this.mapPositions = new int[mapSize][2];
      this.mapLinks = new int[mapSize][8];
      this.reachable = new boolean[mapSize];
      this.tiles = new Image[18][25];
      this.loadMapData();
      this.lastSelected = -1;
      // The static cursorMap carries the cursor over from the last visit, and the player starts on
      // that node.
      this.currentMap = this.cursorMap;
      System.out.println("22 WorldMap.beforeWorldCursor // "+currentMap);
      game.nextMapId = game.currentMapId = 0;
      GameCanvas.stage = game.prevStage;
      this.updateMoveRange();
      // Stages 4 and above fall back to 1. Stages 2 and 3 need stats[3] of at least 50, stats[2]
      // not equal to 100 and party[1].hp above 0, or they fall back to stage 0.
      if (GameCanvas.stage != 2 && GameCanvas.stage != 3) {
         mapStage = 0;
         if (GameCanvas.stage >= 4)
            GameCanvas.stage = 1;
      } else {
         mapStage = 1;
         if (GameCanvas.dragonStates[game.activeDragon].stats[3] < 50
               || GameCanvas.dragonStates[game.activeDragon].stats[2] == 100
               || GameCanvas.party[this.mapStage].hp == 0) {
            mapStage = 0;
            GameCanvas.stage = 0;
         }
      }
      // After the checks above, any of stages 1-3 whose tutorialDone entry is not 1 falls back to
      // stage 0.
      if (GameCanvas.stage == 1 && game.tutorialDone[1] != 1
            || GameCanvas.stage == 2 && game.tutorialDone[2] != 1
            || GameCanvas.stage == 3 && game.tutorialDone[3] != 1) {
         mapStage = 0;
         GameCanvas.stage = 0;
      }
      // The range is recomputed because the stage may have changed above. For example, stage 5
      // becomes 1 with range 2, or stage 0 with range 4 if tutorialDone[1] is not 1.
      this.updateMoveRange();
      game.dateImage = GameCanvas.loadImage("dateString");
      this.loadImages();
      // Reach is marked from currentMap before moveCursorTo loads the name, level and tiles around
      // the same node.
      this.markReachable(this.currentMap, this.moveRange);
      this.moveCursorTo(this.currentMap);
      game.loadTownIndex();
      game.entering = false;
   }

   public void updateTiles() {
      this.scrollX = this.mapPositions[cursorMap][0];
      this.scrollY = this.mapPositions[cursorMap][1];

      // Near the top or left edge the cursor sits at its true screen spot; elsewhere it is
      // centred. With centerX 120 and scrollX 300, viewX is 120, the left edge is world x 180 and
      // tileCol is 5.
      if (this.scrollX < this.centerX) {
         this.viewX = this.scrollX;
      } else {
         this.viewX = this.centerX;
      }
      this.tileCol = (this.scrollX - this.viewX) / 32;
      if (this.scrollY < this.centerY) {
         this.viewY = this.scrollY;
      } else {
         this.viewY = this.centerY;
      }
      this.tileRow = (this.scrollY - this.viewY) / 32;
      for (int y = 0; y < this.tiles.length; y++) {
         for (int x = 0; x < this.tiles[0].length; x++) {
            // Keeps a 12-row by 10-column window loaded from the first visible tile and nulls
            // tiles outside it; drawTiles reads only 11 by 9 of these.
            if (y >= this.tileRow
                  && y <= 11 + this.tileRow
                  && x >= this.tileCol
                  && x <= 9 + this.tileCol) {
               if (this.tiles[y][x] == null) {
                  this.tiles[y][x] = GameCanvas
                        .loadImage("map/m" + (y * this.tiles[0].length + x));
               }
            } else if (this.tiles[y][x] != null) {
               this.tiles[y][x] = null;
            }
         }
      }
   }

   public void setupGenreButtons() {
      // Requires genreImages to be loaded, as KEY_NUM0 does. It clears genreImages afterwards, so
      // each call needs a fresh load.
      this.genreButtons = new Image[2];
      this.genreButtons[0] = this.genreImages[GameCanvas.stage];
      this.genreButtons[1] = this.genreImages[8];
      this.genreImages = null;
   }

   public void onEnter() {
      // Drops the date image, the blank tile and the genre and map UI sheets; render and drawTitle
      // use mapUi and blankTile, so they need init() again afterwards.
      game.dateImage = null;
      this.blankTile = null;
      this.genreImages = GameCanvas.releaseImages(this.genreImages);
      this.mapUi = GameCanvas.releaseImages(this.mapUi);
   }

   public boolean isEntryRefused() {
      // The first failing check picks the pop-up. A stats[3] of 0 shows 71 rather than the
      // below-50 pop-up 68, and a dragon with stats[3] of 30 and stats[2] of 100 shows 69.
      if (GameCanvas.dragonStates[game.activeDragon].stats[3] == 0) {
          game.showPopUp(71);
          return true;
       } else if (GameCanvas.dragonStates[game.activeDragon].stats[2] == 100) {
          game.showPopUp(69);
          return true;
       } else if (GameCanvas.party[1].hp == 0) {
          game.showPopUp(70);
          return true;
       } else if (GameCanvas.dragonStates[game.activeDragon].stats[3] < 50) {
          game.showPopUp(68);
          return true;
       } else if (GameCanvas.dragonStates[game.activeDragon].activity != 0) {
          game.showPopUp(52);
          return true;
       } else {
          return false;
       }
   }

   public void handleGenreKey(int key) {
      switch(key) {
         case -7:
            // Cancel leaves the stage unchanged and rebuilds the corner buttons from the loaded
            // sheet.
            this.genreMode = false;
            this.genreIndex = GameCanvas.stage;
            this.setupGenreButtons();
            return;
         case -5:
         case Canvas.KEY_NUM5:
            // A genre can be chosen only when its tutorialDone entry is 1. A value of 2 gives
            // pop-up 154, other values give a pop-up for that genre, and genre 0 gives none.
            if (game.tutorialDone[this.genreIndex] == 1) {
               if ((this.genreIndex == 2 || this.genreIndex == 3) && this.isEntryRefused()) {
                  return;
               }
               GameCanvas.stage = this.genreIndex;
               this.lastSelected = this.genreIndex;
               // Integer division makes mapStage 0 for genres 0-1 and 1 for genres 2-3.
               mapStage = GameCanvas.stage / 2;
               game.hud = new HudPanel(game);
               this.updateMoveRange();
               this.cursorImages = GameCanvas.loadImageSheet("mapCursor"+GameCanvas.stage);
               // If the cursor node is no longer within the new range of currentMap, the cursor
               // snaps back there; switching to range 2 keeps only nodes one link away.
               if (!this.canReach(this.cursorMap, this.moveRange)) {
                  this.cursorMap = this.currentMap;
                  this.loadMapInfo();
               }
               this.genreMode = false;
               // reachable is cleared before re-marking, because markReachable only sets flags.
               for (int i = 0; i < this.reachable.length; i++) {
                  this.reachable[i] = false;
               }
               this.markReachable(this.currentMap, this.moveRange);
               this.setupGenreButtons();
               this.updateTiles();
            } else if (game.tutorialDone[this.genreIndex] == 2) {
               game.showPopUp(154);
            } else if (this.genreIndex == 1) {
               game.showPopUp(104);
            } else if (this.genreIndex == 2) {
               game.showPopUp(105);
            } else if (this.genreIndex == 3) {
               game.showPopUp(106);
            }
            return;
         case -4:
         case Canvas.KEY_NUM6:
            this.genreIndex = (this.genreIndex + 1) % 4;
            return;
         case -3:
         case Canvas.KEY_NUM4:
            // Adding 3 mod 4 steps back one place, so genre 0 wraps to 3.
            this.genreIndex = (this.genreIndex + 3) % 4;
            return;
         default:
            return;
      }
   }

   /**
    * Cancel (-7), and confirm with an index outside 0-2, fall through to the code after the switch
    * that closes the menu. Entry 1 needs tutorialDone[5] == 1. Entry 2 needs tutorialDone[4] == 1 and at least
    * one item 221.
    */
   public void handleMenuKey(int key) {
      switch(key) {
         case -7:
            break;
         case -5:
         case Canvas.KEY_NUM5:
            switch(this.menuIndex) {
               case 0:
                  // getState acts on enterMap next frame; cursorMap equals currentMap here,
                  // because the menu only opens on the current node.
                  this.enterMap = true;
                  return;
               case 1:
                  if (game.tutorialDone[5] == 1) {
                     game.entering = true;
                     game.hudHidden = false;
                     game.scriptFinished = false;
                     // Both map ids are set to the cursor node before the switch to state 9; entry
                     // 2 does the same with state 8.
                     game.nextMapId = game.currentMapId = cursorMap;
                     this.setState(9);
                  } else {
                     game.showPopUp(114);
                  }
                  return;
               case 2:
                  if (game.tutorialDone[4] == 1) {
                     if (game.getItemCount(221) == 0) {
                        game.showPopUp(90);
                     } else {
                        game.entering = true;
                        game.hudHidden = false;
                        game.tycoonFlag = false;
                        game.nextMapId = game.currentMapId = cursorMap;
                        this.setState(8);
                     }
                  } else {
                     game.showPopUp(114);
                  }
                  return;
               default:
                  break;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            this.menuIndex = (this.menuIndex + 1) % 3;
            return;
         case -1:
         case Canvas.KEY_NUM2:
            // Adding 2 mod 3 moves up one entry, wrapping from 0 to 2.
            this.menuIndex = (this.menuIndex + 2) % 3;
            return;
         default:
            return;
      }
      // Closing clears the hudHidden flag that opening the menu set, and frees the menu sheet.
      game.hudHidden = false;
      this.menuOpen = false;
      this.menuIndex = 0;
      this.menuImages = GameCanvas.releaseImages(this.menuImages);
   }

   public void onKey(int keyCode) {
      // While the pay panel is open every key is ignored here. Otherwise an open menu, then genre
      // mode, take keys before map movement.
      if (game.payPanelOpen) return;

      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }
      if (this.genreMode) {
         this.handleGenreKey(keyCode);
         return;
      }
      switch(keyCode) {
      case -6:
         game.openOverlay();
         break;
      case -5:
      case Canvas.KEY_NUM5: {
         // While saveFlag[0] is 0, confirming with this exact title opens the pay configuration
         // instead.
         if (mapName.equals("等级12阿布罗依塔")) {
            if (game.saveFlag[0] == 0) {
               game.loadPayConfig();
               return;
            }
         }

         // Confirming on the node the player stands on opens the three-entry action menu.
         if (this.cursorMap == this.currentMap) {
            game.hudHidden = true;
            this.menuImages = GameCanvas.loadImageSheet("mapMenu");
            this.menuOpen = true;
         } else {
            mapZone = game.getAreaIndex(this.cursorMap);
            // The travel checks below run in order, and only while GameCanvas.phase is below 2;
            // from 2 on, any cursor node can be entered.
            if (GameCanvas.phase < 2) {
               if (!this.reachable[this.cursorMap]) {
                  game.showPopUp(113);
                  return;
               }

               // Stages 0 and 1 may not leave the current area; stages 2 and 3 may.
               if (mapZone != game.getAreaIndex(this.currentMap)
                     && GameCanvas.stage <= 1) {
                  game.showPopUp(149);
                  return;
               }

               // Slot 4 + stage holds the per-stage entry value, and a negative value blocks this
               // stage.
               if (this.mapLinks[this.cursorMap][4 + GameCanvas.stage]
                     < 0) {
                  game.showPopUp(148);
                  return;
               }

               // Areas past 0 need unlocked[zone - 1]; a locked zone 3 shows pop-up 109.
               if (mapZone > 0 && !game.unlocked[mapZone - 1]) {
                  game.showPopUp(107 + (mapZone - 1));
                  return;
               }

               if (this.mapStage == 1 && this.isEntryRefused()) {
                  return;
               }
            }

            // getState consumes enterMap and startBattle on the next frame.
            game.entering = true;
            this.enterMap = true;
            this.startBattle = true;
         }
         break;
      }
      case -4:
      case Canvas.KEY_NUM6:
         // A missing neighbour is negative and moveCursorTo ignores it, so the cursor stays put.
         this.moveCursorTo(this.mapLinks[this.cursorMap][2]);
         break;
      case -3:
      case Canvas.KEY_NUM4:
         this.moveCursorTo(this.mapLinks[this.cursorMap][0]);
         break;
      case -2:
      case Canvas.KEY_NUM8:
         this.moveCursorTo(this.mapLinks[this.cursorMap][3]);
         break;
      case -1:
      case Canvas.KEY_NUM2:
         this.moveCursorTo(this.mapLinks[this.cursorMap][1]);
         break;
      case Canvas.KEY_NUM0:
         this.genreMode = true;
         this.genreIndex = GameCanvas.stage;
         // The full sheet is loaded for the picker, and the two corner buttons are released until
         // setupGenreButtons rebuilds them.
         this.genreImages = GameCanvas.loadImageSheet("selectGenre");
         this.genreButtons = GameCanvas.releaseImages(this.genreButtons);
         break;
      case Canvas.KEY_NUM9:
         this.moveCursorTo(this.currentMap);// 光标回到当前所在地图
         break;
      case 190:
         game.commitSave();
         game.showPopUp(103);
      }
   }

   public void updateMoveRange() {
      // Stages other than 0-3 leave moveRange unchanged.
      switch(GameCanvas.stage) {
      case 0:
         this.moveRange = 4;
         break;
      case 1:
         this.moveRange = 2;
         break;
      case 2:
         this.moveRange = 6;
         break;
      case 3:
         this.moveRange = 8;
      }
   }

   public void moveCursorTo(int target) {
      // Negative targets are ignored; otherwise the title, mapLevel and tile window follow the new
      // node.
      if (target > -1) {
         this.cursorMap = target;
         this.loadMapInfo();
         this.updateTiles();
      }
   }

   public void drawCursor() {
      if (this.cursorMap > -1) {
         // Screen position of the node, found as its world position minus scroll plus view and
         // shifted 2 px left as in the other markers.
         int x = this.mapPositions[this.cursorMap][0] - this.scrollX + this.viewX - 2;
         int y = this.mapPositions[this.cursorMap][1] - this.scrollY + this.viewY;
         switch(GameCanvas.stage) {
         case 0:
            // phase % 3 picks the animation frame.
            graphics.drawImage(this.cursorImages[phase % 3], x - 9, y - 1 + phase % 2, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 1:
            graphics.drawImage(this.cursorImages[phase % 3], x - 7, y, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 2:
            if (phase % 3 == 0) {
               graphics.drawImage(this.cursorImages[0], x - 12, y - 1, Graphics.BOTTOM | Graphics.LEFT);
            } else if (phase % 3 == 1) {
               graphics.drawImage(this.cursorImages[1], x - 11, y - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               graphics.drawImage(this.cursorImages[2], x - 8, y + 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            // Stage 3 anchors its frames by their right edge, 19 px right of the node.
            case 3:
               if (phase % 3 == 0) {
                  graphics.drawImage(this.cursorImages[0], x + 19, y, Graphics.BOTTOM | Graphics.RIGHT);
               } else if (phase % 3 == 1) {
                  graphics.drawImage(this.cursorImages[1], x + 19, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
               } else {
                  graphics.drawImage(this.cursorImages[2], x + 19, y + 8, Graphics.BOTTOM | Graphics.RIGHT);
               }
         }
      }
   }

   /**
    * 地图渲染
    */
   public void drawTiles() {
      // Draws 11 rows by 9 columns from the first visible tile, shifted by the scroll remainder. A
      // left edge at world x 180 gives tileCol 5 and an offset of 20, so column 5 starts at x -20.
      for(int y = this.tileRow; y < 11 + this.tileRow; ++y) {
         for(int x = this.tileCol; x < 9 + this.tileCol; ++x) {
            // Positions past the grid's bottom or right edge get blankTile.
            if (y < this.tiles.length && x < this.tiles[y].length) {
               graphics.drawImage(this.tiles[y][x], x * 32 - this.tileCol * 32 - (this.scrollX - this.viewX) % 32, y * 32 - this.tileRow * 32 - (this.scrollY - this.viewY) % 32, 0);
            } else {
               graphics.drawImage(this.blankTile, x * 32 - this.tileCol * 32 - (this.scrollX - this.viewX) % 32, y * 32 - this.tileRow * 32 - (this.scrollY - this.viewY) % 32, 0);
            }
         }
      }
   }

   public void drawQuestMark() {
      Object object = null;
      if (GameCanvas.verifyTimerB()) return;

      // The mark shows only when the story scheme is unlocked, eventConditions[36] is not 2 and
      // condition 0 holds. eventConditions[0] then names the node, with 399 drawn at node 401, and
      // branchState picks the mark image.
      if (!game.storyScheme.locked && game.storyScheme.eventConditions[36] != 2) {
         if (!game.storyScheme.hasCondition(0))
            return;

         if (game.storyScheme.eventConditions[0] != 0) {
            int markNode;

            if (game.storyScheme.eventConditions[0] == 399)
               markNode = 401;
            else
               markNode =  game.storyScheme.eventConditions[0];

            // The mark moves 2 px every 3 frames (phase/3 % 2 * 2).
            graphics.drawImage(questMarks[game.storyScheme.branchState],
                  mapPositions[markNode][0] - this.scrollX + this.viewX - 2,
                  mapPositions[markNode][1] - this.scrollY + this.viewY - 2 + phase / 3 % 2 * 2, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }
   }

   public void drawGenreSelect() {
      if (this.genreMode) {
         graphics.setColor(0, 0, 85);
         graphics.fillRect(0, this.centerY - 71, screenWidth, 69);
         graphics.drawImage(this.genreImages[0], this.centerX - 77, this.centerY - 64, Graphics.TOP | Graphics.LEFT);
         game.drawImageAt(this.genreImages[7], this.centerX - 37, this.centerY - 26, 0, this.genreImages[7].getWidth() / 2);
         game.drawImageAt(this.genreImages[7], this.centerX + 31, this.centerY - 26, this.genreImages[7].getWidth() / 2, this.genreImages[7].getWidth() / 2);

         // Icons for genres 1-3 use frames 1-3 when the tutorial is done and frames 4-6 otherwise,
         // spaced one icon width plus 4 px around the centre.
         for(int i = 0; i < 3; ++i) {
            int offset;
            if (game.tutorialDone[i + 1] == 1) {
               offset = 0;
            } else {
               offset = 3;
            }

            graphics.drawImage(this.genreImages[i + offset + 1], this.centerX + (this.genreImages[2].getWidth() + 4) * (i - 1) + 3, this.centerY - 64, 0);
         }

         game.textRenderer.drawText(this.genreNames[this.genreIndex], this.centerX - GameCanvas.textWidth(this.genreNames[this.genreIndex]) / 2, this.centerY - 26, false);
         // The selection frame blinks, shown for 3 of every 6 phase steps. Genre g sits at slot g
         // - 2, which matches icon i = g - 1 placed at slot i - 1.
         if (phase / 3 % 2 > 0) {
            graphics.drawImage(this.genreImages[8], this.centerX + (this.genreImages[2].getWidth() + 4) * (this.genreIndex - 2) + 2, this.centerY - 65, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         // Outside the picker only the two corner buttons are drawn, with the frame 1 px up and
         // left of the genre button.
         graphics.drawImage(this.genreButtons[0], 4, 22, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.genreButtons[1], 3, 21, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void drawMenu() {
      if (this.menuOpen) {
         // The menu hangs 5 px right of the cursor node's screen position.
         int x = mapPositions[cursorMap][0] - this.scrollX + this.viewX + 5;
         int y = mapPositions[cursorMap][1] - this.scrollY + this.viewY;
         graphics.drawImage(this.menuImages[0], x, y, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(16702683);
         game.fillBox(x + 14, y + 4 + this.menuIndex * 17, 53, 15, 2);
         graphics.setColor(16777215);
         graphics.fillRect(x + 15, y + 5 + this.menuIndex * 17, 51, 13);

         // Entries are 17 px apart; entry i uses frame 1 + 2i, or the next frame when it is
         // selected.
         for(int i = 0; i < 3; ++i) {
            if (i == this.menuIndex) {
               graphics.drawImage(this.menuImages[1 + i * 2 + 1], x + 41, y + 6 + i * 17, Graphics.TOP | Graphics.HCENTER);
            } else {
               graphics.drawImage(this.menuImages[1 + i * 2], x + 41, y + 6 + i * 17, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

   }

   /***
    * 绘制可到达节点的标记和当前所在位置的标记
    */
   public void drawMapMarkers() {
      if (this.currentMap > -1) {
         for(int i = 0; i < this.mapPositions.length; ++i) {
            if (this.reachable[i]) {
               graphics.drawImage(this.mapUi[3], this.mapPositions[i][0] - this.scrollX + this.viewX - 2, this.mapPositions[i][1] - this.scrollY + this.viewY - 2, Graphics.VCENTER | Graphics.HCENTER);
            }
         }

         // The current node's marker alternates between mapUi[1] and mapUi[2] on each phase step.
         graphics.drawImage(this.mapUi[1 + phase % 2], this.mapPositions[currentMap][0] - this.scrollX + this.viewX - 2, this.mapPositions[currentMap][1] - this.scrollY + this.viewY - 2, Graphics.VCENTER | Graphics.HCENTER);
      }

   }

   /**
    * Depth-first marking in which range counts nodes, start included: range 2 marks the node and
    * its four neighbours, and range 1 marks only the node. Marked nodes are not skipped, so every
    * path within range is walked.
    */
   public void markReachable(int mapId, int range) {
      if (mapId > -1 && range > 0 && this.mapLinks[mapId] != null) {
         this.reachable[mapId] = true;
         --range;

         this.markReachable(this.mapLinks[mapId][0], range);
         this.markReachable(this.mapLinks[mapId][1], range);
         this.markReachable(this.mapLinks[mapId][2], range);
         this.markReachable(this.mapLinks[mapId][3], range);
      }

   }

   /**
    * Searches from startMap toward currentMap under the same range rule; with range 1, only
    * startMap itself can match.
    */
   public boolean canReach(int startMap, int range) {
      if (startMap > -1 && range > 0 && this.mapLinks[startMap] != null) {
         if (startMap == this.currentMap)
            return true;

         --range;
         if (this.canReach(this.mapLinks[startMap][0], range))
            return true;

         if (this.canReach(this.mapLinks[startMap][1], range))
            return true;

         if (this.canReach(this.mapLinks[startMap][2], range))
            return true;

         if (this.canReach(this.mapLinks[startMap][3], range))
            return true;
      }

      return false;
   }

   public void loadMapInfo() {
      // With levelBase 10 the base is 990 + 5 = 995, and the node's level is added to it.
      GameCanvas.mapLevel =
              game.levelBase * 99 + game.levelBase / 2;
      if(this.cursorMap >= 401){
         // Ids from 401 read entry id - 50, so node 405 uses name and level 355.
         mapName = this.mapNames[this.cursorMap - 50];
         GameCanvas.mapLevel += this.mapLevels[this.cursorMap - 50];
      }else {
         mapName = this.mapNames[this.cursorMap];
         GameCanvas.mapLevel += this.mapLevels[this.cursorMap];
      }
   }

   /**
    * 每帧更新地图状态，返回下一个画面状态
    */
   public int getState() {

      // A result of 2 keeps the map running; 3 tells the caller the screen is changing.
      int result = 2;

      // Once setState has run, every later call returns 3 at once.
      if (super.active){
         return 3;
         }

      if (game.popUpOpen) {
         // While a pop-up is open, phase stops and healing pauses. A result of 3 closes the
         // pop-up, and closing the unreachable-node pop-up 113 also returns the cursor to
         // currentMap.
         if (game.popUpResult
               == 3) {
            if (game.popUpId
                  == 113) {
               this.moveCursorTo(currentMap);
            }
            game.closePopUp();
         }
         return result;
      }

      phase++;

      // Every 60 frames, party[0] regains 5 hp and 5 mp while its hp is above 0. party[1] does the
      // same only when tutorialDone[2] == 1.
      if (phase % 60 == 59 ){
         if (game.tutorialDone[2] == 1
               && GameCanvas.party[1].hp > 0)

         {
            GameCanvas.party[1].healHp(5);
            GameCanvas.party[1].restoreMp(5);
         }
         if (GameCanvas.party[0].hp > 0)

         {
            GameCanvas.party[0].healHp(5);
            GameCanvas.party[0].restoreMp(5);
         }
      }


      if (enterMap) {
         mapZone = game.getAreaIndex(cursorMap);

         // Entering the node the player stands on with an id above 399 picks state 3, and node 401
         // also runs exchangeItems unless startBattle is set. Any other entry picks stage + 4, for
         // example state 6 for stage 2.
         if (cursorMap == currentMap && cursorMap > 399) {
            game.nextMapId = cursorMap;
            this.setState(3);
            if (cursorMap == 401)
               if (!startBattle)
                  game.exchangeItems();
         } else {
            game.nextMapId = cursorMap;
            this.setState(GameCanvas.stage + 4);
         }
         result = 3;

         game.loadTownIndex();
      }

      return result;
   }

   public void setState(int state) {
      Object ignored = null;
      if (GameCanvas.verifyTimerB()) return;

      // tickCount holds the chosen state id once active is set.
      super.active = true;
      this.tickCount = state;
   }

   public void loadMapData() {
      // mapInfo holds 8 ints per node with data, and mapNum holds 2 ints for every node id.
      int[] links = GameCanvas.readIntList("mapInfo", true);
      int[] positions = GameCanvas.readIntList("mapNum", true);
      int offset = 0;

      for(int i = 0; i < this.mapLinks.length; ++i) {
         // Ids 351-400 are skipped. From 401 on, link rows are read from id - 50, so id 401 uses
         // row 351 while its position still comes from index 401 * 2.
         if (i == 351) {
            i += 50;
         }

         int n;
         if (i > 350) {
            n = i - 50;
         } else {
            n = i;
         }

         // Only nodes with a non-negative x in mapNum get links and a position.
         if (positions[i * 2] > -1) {
            // Link rows list the key 2, 8, 4 and 6 neighbours first, and they are stored into
            // slots 1, 3, 0 and 2 to match onKey.
            this.mapLinks[i][1] = links[n * 8 + 0];
            this.mapLinks[i][3] = links[n * 8 + 1];

            this.mapLinks[i][0] = links[n * 8 + 2];
            this.mapLinks[i][2] = links[n * 8 + 3];

            this.mapLinks[i][4] = links[n * 8 + 4];
            this.mapLinks[i][5] = links[n * 8 + 5];
            this.mapLinks[i][6] = links[n * 8 + 6];
            this.mapLinks[i][7] = links[n * 8 + 7];

            this.mapPositions[i][0] = positions[i * 2 + 0];
            this.mapPositions[i][1] = positions[i * 2 + 1];
         }
      }

      this.mapLevels = GameCanvas.readIntList("mapLevel", true);
   }

   public void render() {
      Object ignored = null;
      if (GameCanvas.verifyTimerB()) return;

      // While the pay panel is open it replaces the whole map.
      if (game.payPanelOpen) {
         game.drawPayPanel(graphics);
         return;
      }
      drawTiles();
      drawMapMarkers();
      drawCursor();
      drawQuestMark();
      graphics.drawImage(this.mapUi[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.mapUi[7], screenWidth - 4, screenHeight - 62, Graphics.BOTTOM | Graphics.RIGHT);
      drawTitle();
      // The HUD is drawn only while hudHidden is true, which opening the action menu sets.
      if (game.hudHidden) {
         game.hud.update();
         game.hud.paint();
      }

      drawMenu();
      drawGenreSelect();
   }
}
