/*
 * Runs the game's front end: a logo splash, a title screen, a main-menu carousel, a two- or
 * three-option sub-menu and a prologue cutscene, plus overlays for help, settings, ranking,
 * credits, a plain panel and a digit-entry code dialog. The screen field picks the stage, and
 * enterScreen loads that stage's image sheets and music. onKey sends each key to the topmost open
 * overlay first and only then to the current screen. render draws the screen and then every
 * visible overlay, and advances phase, which drives blinking through phase % 2. getState is polled
 * separately; it returns 3 once active is set, which hands control to the game, and otherwise
 * returns 2 after acting on pop-up results and the sky transition. slideDir and slideStep are
 * shared by the key handlers and drawMenuCarousel, so keys are ignored until a slide animation
 * finishes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMenu extends BaseScreen {
 /**
  * rowSlot0..2, slotBounce and slotOffsetA/B are scratch values rebuilt by drawMenuCarousel on
  * every sliding frame. slideDir is 0 when idle, 1 after a left key and 2 after a right key, and
  * slideStep counts 0..2 before the slide resets. screen is 0 logo, 1 title, 2 main menu, 3
  * sub-menu, 4 prologue. prologuePhase runs from -1 (a black pause) to 4 (finished). scrollPos
  * advances every second prologue frame.
  */
 int
  rowSlot0,
  rowSlot1,
  rowSlot2,
  slotBounce,
  slotOffsetA,
  slotOffsetB,
  screen,
  transitionTick,
  slideDir,
  slideStep,
  selectedItem,
  optionIndex,
  scrollPos,
  prologuePhase,
  phaseTick,
  flashFrame,
  fadeStep,
  frameCount;
 /**
  * menuShown and skyAltered pick the background palette in drawBackground, and menuShown wins when
  * both are set. Pressing a key on the title screen sets skyAltered, and getState then drives the
  * sky transition. textDone and the fade fields control when a prologue phase ends.
  */
 boolean
  menuShown,
  skyAltered,
  textDone,
  helpVisible,
  settingsVisible,
  rankingVisible,
  creditsVisible,
  panelVisible;
 /**
  * codeState is 0 when no code dialog is open, 1 for the yes/no prompt, 2 for digit entry and -1
  * once dismissed. Only values above 0 capture keys and draw the dialog. inputSelect is the
  * highlighted button (0 or 1) of the prompt.
  */
 int
  inputSelect,
  codeState;
 Image[]
  logoImages,
  titleImages,
  backImages,
  menuImages,
  prologueImages,
  helpImages;
 Image
  systemIcon;
 String[]
  prologueTexts,
  helpTexts,
  codeTexts;
 /**
  * helpIndex is the chosen topic (0..8) and helpScroll is the first of the four visible rows
  * (0..5). pageIndex is the page within the topic. helpMode is 0 for the topic list and 1 for the
  * page reader. blinkTick animates the sound row in settings. rankingTab selects the ranking
  * heading.
  */
 int
  helpIndex,
  helpScroll,
  pageIndex,
  pageHeight,
  helpMode,
  settingIndex,
  blinkTick,
  rankingTab;
 String
  codeInput;
 Image[]
  settingImages,
  settingFrames;
 final int
  levelZero = 0,
  levelOne = 1,
  levelTwo = 2,
  levelThree = 3,
  levelFour = 4,
  sideZero = 0,
  sideOne = 1,
  sideTwo = 2,
  sideThree = 3,
  sideFour = 4,
  sideFive = 5,
  tabZero = 0,
  tabOne = 1,
  slotZero = 0,
  slotOne = 1,
  slotTwo = 2,
  pageZero = 0,
  pageOne = 1,
  pageTwo = 2;
 /**
  * Indexed by helpIndex in parallel with helpTitles: the page count of each help topic.
  * drawHelpMenu starts page n at wrapped line n * 5.
  */
 final int[] pageCounts = { 2, 1, 6, 4, 3, 3, 12, 3, 2 };
 final String[] helpTitles = {
  "游戏说明", "竞速", "角色", "射击", "飞行", "种植", "养成", "世界地图", "按键操作"
 };
 final int[] priceTable = { 2, 5, 3, 1, 3, 1 };
 /**
  * Only entries 0 (the "my rank" heading) and 2 (the suffix after each rank number) are drawn by
  * drawRankingMenu.
  */
 final String[] rankLabels = {
  "我的排名", "分数", "位", "分", "等级", "记录", "时间", ":", "-"
 };
 final String[] rankTabs = {
  "综合排名", "阿伦排名", "龙的排名", "精确时间排名"
 };
 final int rowCount = 5;
 /**
  * Parallel arrays for five background sprites that drift left from the right edge. x =
  * screenWidth - age * speed, so an age of 0 means the sprite is respawned on its next frame.
  */
 int[] slotAge, slotY, slotSpeed;

 /**
  * A positive startMode skips the logo and title and opens the main menu directly. Otherwise the
  * logo shows first. If the stored purchase count is positive, the code dialog opens on top of it,
  * and one count is used up and saved at once.
  */
 public MainMenu(GameCanvas game, int startMode) {
  System.out.println("=======================MainMenu===========================");
  super.game = game;
  this.slotAge = new int[5];
  this.slotY = new int[5];
  this.slotSpeed = new int[5];
  if (startMode > 0) {
   enterScreen(2);
  } else {
   game.loadPurchaseCount();
   enterScreen(0);
   if (game.purchaseCount > 0) {
    codeTexts = GameCanvas.readLinesResource("CCash");
    codeState = 1;
    game.purchaseCount--;
    game.savePurchaseCount();
   }
  }
  WorldMap.cursorMap = WorldMap.currentMap;
 }

 /**
  * phase is reset so that each stage's per-frame counter starts from zero; render uses it to show
  * the logo for 15 frames.
  */
 public void enterScreen(int target) {
  screen = target;
  phase = 0;
  switch (target) {
   case 0:
    // If logo.png fails to load, the exception is swallowed and render draws logoImages[0] as
    // whatever createImage left there.
    try {
     logoImages = new Image[1];
     logoImages[0] = Image.createImage("/logo.png");
    } catch (Exception e) {
    }
    break;
   case 1:
    logoImages = null;
    backImages = GameCanvas.loadImageSheet("back/1sky");
    titleImages = GameCanvas.loadImageSheet("title");
    GameCanvas.sound.play("title", true);
    break;
   case 2:
    // When getState's sky transition has already set menuShown and loaded the 3sky sheet, it is
    // not loaded again. The title sheet is reused if still held, because drawBackground draws
    // titleImages[0] on every frame.
    if (!menuShown) {
     backImages = GameCanvas.loadImageSheet("back/3sky");
    }
    if (titleImages == null) {
     titleImages = GameCanvas.loadImageSheet("title");
    }
    menuImages = GameCanvas.loadImageSheet("mainMenu");
    prologuePhase = 0;
    menuShown = true;
    skyAltered = false;
    GameCanvas.sound.play("menu", true);
    break;
  }
 }

 /**
  * Settings draws row labels and pips from settingImages, and draws its heading and arrows from
  * the two frames that loadSystemImages extracts.
  */
 public void loadSettingImages() {
  settingImages = GameCanvas.loadImageSheet("hotMenuSetting");
  loadSystemImages();
 }

 public void releaseSettingImages() {
  settingImages = GameCanvas.releaseImages(settingImages);
  settingFrames = GameCanvas.releaseImages(settingFrames);
 }

 /**
  * The text of the current topic is handed to the shared textRenderer now, so drawHelpMenu's
  * drawWrapped can page through it. Only element 1 of the system sheet is kept, as the heading
  * image.
  */
 public void showHelp() {
  helpVisible = true;
  helpTexts = GameCanvas.readLinesResource("help");
  helpImages = GameCanvas.loadImageSheet("hotMenuHelp");
  super.game.textRenderer.setText(helpTexts[helpIndex],
    centerX - 60, centerY - 40, 5);
  systemIcon = GameCanvas.loadImageSheet("hotMenuSystem")[1];
 }

 /**
  * Keeps two frames of the system sheet: index 2 is the settings heading and index 18 the arrow
  * that settings and ranking draw on both sides of the selection.
  */
 public void loadSystemImages() {
  settingFrames = new Image[2];
  Image[] sheet = GameCanvas.loadImageSheet("hotMenuSystem");
  settingFrames[0] = sheet[2];
  settingFrames[1] = sheet[18];
 }

 /**
  * Resets every help cursor so the next showHelp opens at the first topic in list mode, and drops
  * the help text and images.
  */
 public void hideHelp() {
  helpVisible = false;
  helpIndex = 0;
  helpScroll = 0;
  pageIndex = 0;
  pageHeight = 0;
  helpMode = 0;
  helpTexts = GameCanvas.releaseStrings(helpTexts);
  helpImages = GameCanvas.releaseImages(helpImages);
 }

 /**
  * Priority order: an open code dialog takes every key. All other input is ignored while
  * getState's sky transition is counting (transitionTick > 0). After that, credits/panel, ranking,
  * settings and help are checked in turn before the current screen.
  */
 public void onKey(int key) {
  if (codeState > 0) {
   handleCodeKey(key);
  } else if (transitionTick <= 0) {
   if (creditsVisible || panelVisible) {
    if (key == -5 || key == Canvas.KEY_NUM5 || key == -7) {
     creditsVisible = false;
     panelVisible = false;
    }
   } else if (rankingVisible) {
    handleRankingKey(key);
   } else if (settingsVisible) {
    handleSettingsKey(key);
   } else if (helpVisible) {
    handleHelpKey(key);
   } else {
    switch (this.screen) {
     case 1:
      // The title screen accepts keys only after 13 drawn frames. A key then swaps to the 2sky
      // sheet and starts the transition that getState completes.
      if (frameCount > 13) {
       skyAltered = true;
       backImages = GameCanvas.loadImageSheet("back/2sky");
      }
      break;
     case 2:
      if (slideDir == 0 && slideStep == 0) {
       handleMainKey(key);
      }
      break;
     case 3:
      if (slideDir == 0 && slideStep == 0) {
       handleSubMenuKey(key);
      }
      break;
     case 4:
      // During the prologue only '#' does anything. It sets active, and the next getState returns
      // 3, which skips the rest of the cutscene.
      if (key == Canvas.KEY_POUND) {
       super.active = true;
      }
    }
   }
  }
 }

 /**
  * The six main-menu items wrap around: left computes (selectedItem + 5) % 6, so item 0 goes to 5,
  * and right goes 5 to 0. The selection changes at once, and slideDir tells drawMenuCarousel which
  * way to animate.
  */
 public void handleMainKey(int key) {
  switch (key) {
   case -3:
   case Canvas.KEY_NUM4:
    selectedItem = (selectedItem + 5) % 6;
    slideDir = 1;
    slideStep = 0;
    break;
   case -5:
   case Canvas.KEY_NUM5:
    optionIndex = 0;
    // Item 0 opens the sub-menu with "continue" preselected when a save exists, item 1 opens help
    // and item 3 opens credits. Item 2 stops the music while settings are open. Item 4 requests a
    // platform URL and then exits. Item 5 shows pop-up 98, and confirming it in getState exits.
    switch (selectedItem) {
     case 0:
     case 1:
     case 3:
      if (selectedItem == 0) {
       if (super.game.hasSaved) {
        optionIndex = 1;
       }
       screen = 3;
      } else if (selectedItem == 1) {
       showHelp();
      } else {
       creditsVisible = true;
      }
      break;
     case 2:
      loadSettingImages();
      GameCanvas.sound.stop();
      settingsVisible = true;
      break;
     case 4:
      try {
       MIDlet app = super.game.app;
       app.platformRequest("http://d.cn");
       super.game.app.destroyApp(true);
      } catch (Exception e) {
      }
      break;
     case 5:
      super.game.showPopUp(98);
      break;
    }
    break;
   case -4:
   case Canvas.KEY_NUM6:
    selectedItem = (selectedItem + 1) % 6;
    slideDir = 2;
    slideStep = 0;
    break;
  }
 }

 public void handleRankingKey(int key) {
  switch (key) {
   case -7:
    // Dropping settingFrames here means the settings overlay must call loadSystemImages again,
    // which loadSettingImages does.
    settingFrames = null;
    rankingVisible = false;
    rankingTab = 0;
    break;
   case -5:
   case -4:
   case Canvas.KEY_NUM5:
   case Canvas.KEY_NUM6:
    // rankingTab runs over 0..2 only, so rankTabs[3] is never selected here.
    rankingTab = (rankingTab + 1) % 3;
    break;
   case -3:
   case Canvas.KEY_NUM4:
    // Adding 2 modulo 3 steps back one tab with wrap-around, for example 0 to 2.
    rankingTab = (rankingTab + 2) % 3;
    break;
  }
 }

 /**
  * Only item 0 has two options, so only it toggles optionIndex, but every item still plays the
  * slide animation. The other items are drawn with three entries in render, yet optionIndex stays
  * 0 for them.
  */
 public void handleSubMenuKey(int key) {
  switch (key) {
   case -3:
   case Canvas.KEY_NUM4:
    if (selectedItem == 0) {
     optionIndex = (optionIndex + 1) % 2;
    }
    slideDir = 1;
    slideStep = 0;
    break;
   case -5:
   case Canvas.KEY_NUM5:
    switch (selectedItem) {
     case 0:
      // New game with a save present asks for confirmation through pop-up 13. Continue without a
      // save shows pop-up 14. In getState, confirming either one creates and saves a new game and
      // starts the prologue. Continue with a save sets active through setState(10), so getState
      // leaves the menu.
      if (optionIndex == 0) {
       if (super.game.hasSaved) {
        super.game.showPopUp(13);
       } else {
        super.game.newGame();
        super.game.commitSave();
        startPrologue();
       }
      } else if (!super.game.hasSaved) {
       super.game.showPopUp(14);
      } else {
       super.game.nextMapId = 0;
       setState(10);
      }
     default:
      break;
    }
    break;
   case -7:
    screen = 2;
    optionIndex = 0;
    break;
   case -4:
   case Canvas.KEY_NUM6:
    if (selectedItem == 0) {
     optionIndex = (optionIndex + 1) % 2;
    }
    slideDir = 2;
    slideStep = 0;
    break;
  }
 }

 /**
  * Mode 0 moves through nine topics in a four-row window, and helpScroll can be 0..5 so that rows
  * helpScroll..helpScroll+3 stay within helpTitles. Mode 1 pages through the chosen topic.
  */
 public void handleHelpKey(int key) {
  if (helpMode == 0) {
   switch (key) {
    case -7:
     helpTexts = GameCanvas.releaseStrings(helpTexts);
     hideHelp();
     break;
    case -5:
    case Canvas.KEY_NUM5:
     helpMode = 1;
     break;
    case -1:
    case Canvas.KEY_NUM2:
     // Moving up from topic 0 wraps to 8 and scrolls to the last window (5..8). Otherwise the
     // window moves up only when the cursor leaves its top. For example, with scroll 5 at index 5,
     // up gives index 4 and scroll 4.
     helpIndex = (helpIndex + 8) % 9;
     if (helpIndex == 8) {
      helpScroll = 5;
     } else if (helpIndex - helpScroll < 0
       && helpIndex < 5 && helpScroll > 0) {
      helpScroll--;
     }
     super.game.textRenderer.setText(helpTexts[helpIndex],
       centerX - 60, centerY - 40, 5);
     break;
    case -2:
    case Canvas.KEY_NUM8:
     // Moving down from 8 wraps to 0 and resets the window. Otherwise the window moves down once
     // the cursor is more than three rows below its top. For example, with scroll 0 at index 3,
     // down gives index 4, and 4 - 0 > 3 makes the scroll 1.
     helpIndex = (helpIndex + 1) % 9;
     if (helpIndex == 0) {
      helpScroll = 0;
     } else if (helpIndex - helpScroll > 3
       && helpIndex > 3 && helpScroll < 5) {
      helpScroll++;
     }
     super.game.textRenderer.setText(helpTexts[helpIndex],
       centerX - 60, centerY - 40, 5);
     break;
   }
  } else if (helpMode == 1) {
   switch (key) {
    case -7:
     helpMode = 0;
     pageIndex = 0;
     pageHeight = 0;
     break;
    case -3:
    case Canvas.KEY_NUM4:
     // Adding count - 1 steps back with wrap-around. For topic 6 with its 12 pages, page 0 goes to
     // page 11.
     pageIndex = (pageIndex + pageCounts[helpIndex]
       - 1) % pageCounts[helpIndex];
     break;
    case -5:
    case -4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
     pageIndex = (pageIndex + 1) % pageCounts[helpIndex];
     break;
   }
  }
 }

 public void handleSettingsKey(int key) {
  switch (key) {
   // Leaving settings frees the images, persists the values through saveSettings and restarts the
   // menu music that was stopped on entry.
   case -7:
    releaseSettingImages();
    settingsVisible = false;
    blinkTick = 0;
    super.game.saveSettings();
    GameCanvas.sound.play("menu", true);
    break;
   case -5:
   case -4:
   case Canvas.KEY_NUM5:
   case Canvas.KEY_NUM6:
    if (settingIndex == 0) {
     // volume cycles through 0..5. drawSettingsMenu shows it as five pips, filled for i <
     // volume.
     super.game.volume = (super.game.volume + 1) % 6;
     GameCanvas.sound.setVolume(super.game.volume);
     GameCanvas.sound.play("item", false);
    } else if (settingIndex == 1) {
     super.game.gameSpeed = (super.game.gameSpeed + 1) % 6;
     if (super.game.gameSpeed < 1) {
      super.game.gameSpeed = 1;
     }
    } else if (settingIndex == 2) {
     super.game.soundEnabled = !super.game.soundEnabled;
     super.game.checkSound();
    } else if (settingIndex == 3) {
     super.game.autoSaveEnabled = !super.game.autoSaveEnabled;
    }
    break;
   case -3:
   case Canvas.KEY_NUM4:
    if (settingIndex == 0) {
     // Adding 5 modulo 6 steps back, so volume 0 wraps to 5.
     super.game.volume = (super.game.volume + 5) % 6;
     GameCanvas.sound.setVolume(super.game.volume);
     GameCanvas.sound.play("item", false);
    } else if (settingIndex == 1) {
     super.game.gameSpeed = (super.game.gameSpeed + 5) % 6;
     if (super.game.gameSpeed < 1) {
      super.game.gameSpeed = 5;
     }
    } else if (settingIndex == 2) {
     // The sound and auto-save rows are plain toggles, so left and right do the same thing.
     super.game.soundEnabled = !super.game.soundEnabled;
     super.game.checkSound();
    } else if (settingIndex == 3) {
     super.game.autoSaveEnabled = !super.game.autoSaveEnabled;
    }
    break;
   case -1:
   case Canvas.KEY_NUM2:
    settingIndex = (settingIndex + 3) % 4;
    break;
   case -2:
   case Canvas.KEY_NUM8:
    settingIndex = (settingIndex + 1) % 4;
    break;
  }
 }

 /**
  * Key codes 48..57 are the ASCII digits that Canvas.KEY_NUM0..KEY_NUM9 use, so 52, 53 and 54 are
  * the 4, 5 and 6 keys, and key - 48 is the digit typed.
  */
 public void handleCodeKey(int key) {
  if (codeState == 1) {
   switch (key) {
    case -7:
     codeState = -1;
     codeTexts = GameCanvas.releaseStrings(codeTexts);
     break;
    case -3:
    case -4:
    case 52:
    case 54:
     inputSelect = (inputSelect + 1) % 2;
     break;
    case -5:
    case 53:
     if (inputSelect == 0) {
      codeState = 2;
      codeInput = "";
     } else {
      codeState = -1;
      codeTexts = GameCanvas.releaseStrings(codeTexts);
     }
     break;
   }
  } else if (codeState == 2) {
   if (key >= 48 && key <= 57) {
    // Input is capped at twelve digits, and only lengths 10..12 are accepted on confirm. For
    // example, a ten-digit entry becomes twelve characters before pop-up 118 is shown.
    if (codeInput.length() < 12) {
     codeInput = new StringBuffer().append(codeInput)
       .append(key - 48).toString();
    }
   } else if (key == -5) {
    if (codeInput.length() >= 10 && codeInput.length() <= 12) {
     // pad the entered digits to twelve characters
     if (codeInput.length() == 10) {
      codeInput = new StringBuffer().append(codeInput)
        .append("  ").toString();
     } else if (codeInput.length() == 11) {
      codeInput = new StringBuffer().append(codeInput)
        .append(" ").toString();
     }
     super.game.showPopUp(118);
    }
   } else if (key == -7) {
    // The right soft key works as backspace. On an empty entry it closes the dialog and sets
    // codeInput to null, which is safe because drawCodeEntry draws only while codeState is
    // positive.
    if (codeInput.length() > 0) {
     codeInput = codeInput.substring(0, codeInput.length() - 1);
    } else {
     codeInput = null;
     codeState = -1;
    }
   }
  }
 }

 /**
  * The value is stored in tickCount. Setting active is what makes getState return 3 on its next
  * call.
  */
 public void setState(int state) {
  super.active = true;
  this.tickCount = state;
 }

 public void render() {
  Object o = null;
  // The frame is drawn, and phase advanced, only while verifyTimerB returns false.
  if (!GameCanvas.verifyTimerB()) {
   if (screen == 0) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // The logo stays for 15 frames. The title screen then follows only if no code dialog is open,
    // so an open dialog holds the logo screen.
    if (phase < 15) {
     graphics.drawImage(logoImages[0], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }
    if (codeState <= 0 && phase >= 15) {
     enterScreen(1);
    }
   } else if (screen == 4) {
    drawPrologue();
   } else {
    drawBackground();
    if (screen == 1) {
     if (!skyAltered && !menuShown) {
      drawTitle();
     }
    } else if (screen == 2) {
     drawMenuCarousel(true, 6, 0);
    } else if (screen == 3) {
     // Sub-menu entries start at menuImages 12, 14 or 20 depending on the main item, with two
     // images per entry: a plain one and, at the next index, a highlighted one.
     if (selectedItem == 0) {
      drawMenuCarousel(false, 2, 12);
     } else if (selectedItem == 1) {
      drawMenuCarousel(false, 3, 14);
     } else if (selectedItem == 3) {
      drawMenuCarousel(false, 3, 20);
     }
    }
   }
   // Overlays are drawn in this fixed order, so the later ones cover the earlier ones, and the
   // code dialog always ends up on top.
   if (rankingVisible) {
    drawRankingMenu();
   }
   if (helpVisible) {
    drawHelpMenu();
   }
   if (settingsVisible) {
    drawSettingsMenu();
   }
   if (creditsVisible) {
    drawCredits();
   }
   if (panelVisible) {
    drawPanel();
   }
   if (codeState > 0) {
    drawCodeEntry();
   }
   phase++;
  }
 }

 public void drawTitle() {
  // frameCount is advanced by drawBackground, so these parts appear after 12 background frames.
  // The lower image is hidden when (frameCount / 2) % 3 is 0, for example at frames 12 and 13, and
  // shown from 14 to 17.
  if (frameCount >= 12) {
   graphics.drawImage(titleImages[3], screenWidth,
     centerY + 30, Graphics.TOP | Graphics.RIGHT);
   if (frameCount / 2 % 3 > 0) {
    graphics.drawImage(titleImages[5], centerX,
      screenHeight - 26, Graphics.TOP | Graphics.HCENTER);
   }
  }
  graphics.drawImage(titleImages[1], centerX, centerY + 70, Graphics.VCENTER | Graphics.HCENTER);
 }

 /**
  * Bands are offset 30 px down and span the full screen width.
  */
 public void fillBand(int color, int top, int height) {
  graphics.setColor(color);
  graphics.fillRect(0, top + 30, GameCanvas.screenWidth, height);
 }

 /**
  * The first matching palette is used. Each later band starts lower and is shorter, so it overlays
  * the middle of the previous one and builds a gradient. The first band covers y 65 to 148 and the
  * seventh covers y 94 to 119.
  */
 public void drawBackground() {
  int i;
  if (menuShown) {
   graphics.setColor(8612441);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   fillBand(8611417, 35, 83);
   fillBand(8610393, 40, 73);
   fillBand(8609625, 47, 59);
   fillBand(7364441, 52, 49);
   fillBand(7362905, 56, 41);
   fillBand(6379353, 62, 29);
   fillBand(6378329, 64, 25);
   fillBand(8612441, 118, 2);
  } else if (skyAltered) {
   graphics.setColor(14846266);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   fillBand(14845242, 35, 83);
   fillBand(14844218, 40, 73);
   fillBand(14843194, 47, 59);
   fillBand(14449978, 52, 49);
   fillBand(14448954, 56, 41);
   fillBand(14055226, 62, 29);
   fillBand(14054202, 64, 25);
   fillBand(14846266, 118, 2);
  } else if (screen == 1) {
   graphics.setColor(5751551);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   fillBand(5749503, 35, 83);
   fillBand(5747455, 40, 73);
   fillBand(5745407, 47, 59);
   fillBand(4107007, 52, 49);
   fillBand(4104703, 56, 41);
   fillBand(2529791, 62, 29);
   fillBand(2527743, 64, 25);
   fillBand(5751551, 118, 2);
  }
  // Each layer is tiled at the width of backImages[0], with four tiles beyond the screen width. It
  // is shifted left by 0, 16, 32 or 48 px, and the shift resets every 64 px. The divisors 3, 2 and
  // 1 make the three layer groups scroll at different speeds. For example, frameCount 7 gives 7 /
  // 3 % 4 = 2, a 32 px shift.
  for (i = 0;
    i < screenWidth / backImages[0].getWidth() + 4;
    i++) {
   graphics.drawImage(backImages[0], -16
       + i * backImages[0].getWidth()
       - frameCount / 3 % 4 * 16, centerY - 108 - 11, Graphics.TOP | Graphics.LEFT);
   graphics.drawImage(backImages[1], -16
       + i * backImages[0].getWidth()
       - frameCount / 3 % 4 * 16, centerY + 79, Graphics.BOTTOM | Graphics.LEFT);
  }
  for (i = 0;
    i < screenWidth / backImages[0].getWidth() + 4;
    i++) {
   graphics.drawImage(backImages[11], -16
       + i * backImages[0].getWidth()
       - frameCount / 2 % 4 * 16, centerY - 108 - 11, Graphics.BOTTOM | Graphics.LEFT);
   graphics.drawImage(backImages[2], -16
       + i * backImages[0].getWidth()
       - frameCount / 2 % 4 * 16, centerY + 79, Graphics.TOP | Graphics.LEFT);
  }
  for (i = 0;
    i < screenWidth / backImages[0].getWidth() + 4;
    i++) {
   graphics.drawImage(backImages[3], -16
       + i * backImages[0].getWidth()
       - frameCount / 1 % 4 * 16, centerY + 109, Graphics.TOP | Graphics.LEFT);
  }
  drawSlotRow(60, 200);
  graphics.drawImage(titleImages[0], centerX - 2, centerY, Graphics.VCENTER | Graphics.HCENTER);
  frameCount++;
 }

 /**
  * A sprite with age 0 gets a new y from randomRange(minY, maxY) and a speed from randomRange(5,
  * 8). Once it is fully past the left edge its age resets, and ages freeze while the game is
  * paused. For example, speed 6 at age 10 puts the sprite at screenWidth - 60.
  */
 public void drawSlotRow(int minY, int maxY) {
  for (int i = 0; i < 5; i++) {
   if (slotAge[i] == 0) {
    slotY[i] = GameCanvas.randomRange(minY, maxY);
    slotSpeed[i] = GameCanvas.randomRange(5, 8);
   }
   int x = GameCanvas.screenWidth
       - slotAge[i] * slotSpeed[i];
   if (x + backImages[5].getWidth() < 0) {
    slotAge[i] = 0;
   } else if (!super.game.paused) {
    slotAge[i]++;
   }
  }
  int j = 0;
  // order the sprites by y so lower ones are drawn last
  for (int i = 0; i < 4; i++) {
   int min = i;
   for (int j2 = i + 1; j2 < 5; j2++) {
    if (slotY[j2] <= slotY[min]) {
     min = j2;
    }
   }
   j = slotY[min];
   slotY[min] = slotY[i];
   slotY[i] = j;
   j = slotAge[min];
   slotAge[min] = slotAge[i];
   slotAge[i] = j;
   j = slotSpeed[min];
   slotSpeed[min] = slotSpeed[i];
   slotSpeed[i] = j;
  }
  for (int i = 0; i < 5; i++) {
   graphics.drawImage(backImages[5], GameCanvas.screenWidth
       - slotAge[i] * slotSpeed[i], slotY[i], Graphics.TOP | Graphics.LEFT);
  }
 }

 /**
  * Three overlapping white rectangles (142 wide and shorter, 140, 136 wide and taller) form a box
  * with stepped corners before fillBox is called over the 140 × height area.
  */
 public void drawDialogBox(int height) {
  graphics.setColor(16777215);
  graphics.fillRect(centerX - 71, centerY - height / 2 + 2,
    142, height - 4);
  graphics.fillRect(centerX - 70, centerY - height / 2,
    140, height);
  graphics.fillRect(centerX - 68, centerY - height / 2 - 1,
    136, height + 2);
  graphics.setColor(4858880);
  super.game.fillBox(centerX - 70, centerY - height / 2,
    140, height, 3);
 }

 /**
  * Idle: the highlighted image of base is at centre, bobbing with phase % 2, with the plain images
  * of base - 1 and base + 1 at the screen edges. The sub-menu form is raised 20 px and follows
  * optionIndex instead of selectedItem.
  */
 public void drawMenuCarousel(boolean useSelected, int count,
   int rowOffset) {
  int yAdj = 0;
  int base;
  if (useSelected == false) {
   yAdj = -20;
   base = optionIndex;
  } else {
   base = selectedItem;
  }
  // The selection has already changed, so the strip is drawn at its old place and offset by shift
  // = screenWidth / 8 * (slideStep + 1), which is 1/8, 2/8 and then 3/8 of the width. With count
  // 6, base 0 and slideDir 2, the slots show items 4, 5 and 0 (since 6 % 6 = 0), moving left.
  if (slideDir > 0) {
   int shift = screenWidth / 8 * (slideStep + 1);
   slotBounce = 2 * (slideStep + 1);
   if (slideDir == 2) {
    shift = -shift;
    slotOffsetA = 0;
    slotOffsetB = -slotBounce;
    rowSlot0 = count - 2;
    rowSlot1 = count - 1;
    rowSlot2 = count - 0;
   } else if (slideDir == 1) {
    slotOffsetA = -slotBounce;
    slotOffsetB = 0;
    rowSlot0 = 0;
    rowSlot1 = 1;
    rowSlot2 = 2;
   }
   graphics.drawImage(menuImages[28], shift,
     screenHeight - 40 + slotOffsetA + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(
     menuImages[rowOffset + (base + rowSlot0) % count * 2],
     shift, screenHeight - 45 + slotOffsetA + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(menuImages[29],
     centerX + shift, screenHeight - 48 + slotBounce + yAdj,
     Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(
     menuImages[rowOffset + (base + rowSlot1) % count * 2],
     centerX + shift, screenHeight - 53 + slotBounce + yAdj,
     Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(menuImages[29],
     screenWidth + shift, screenHeight - 40 + slotOffsetB
     + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(
     menuImages[rowOffset + (base + rowSlot2) % count * 2],
     screenWidth + shift, screenHeight - 45 + slotOffsetB
     + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   slideStep++;
   // After the third step a fill-in image is drawn at the edge the strip left. Clearing slideDir
   // and slideStep re-enables keys in onKey.
   if (slideStep == 3) {
    if (slideDir == 2) {
     graphics.drawImage(menuImages[29], screenWidth
       + screenWidth / 8, screenHeight - 40 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
    } else if (slideDir == 1) {
     graphics.drawImage(menuImages[29],
       -(screenWidth / 8), screenHeight - 40 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
    }
    slideDir = 0;
    slideStep = 0;
   }
  } else {
   graphics.drawImage(menuImages[29], 0,
     screenHeight - 40 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(menuImages[29], screenWidth,
     screenHeight - 40 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(menuImages[28], centerX,
     screenHeight - 48 + phase % 2 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(
     menuImages[rowOffset + (base + (count - 1)) % count
     * 2], 0, screenHeight - 45 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(
     menuImages[rowOffset + (base + 1) % count * 2],
     screenWidth, screenHeight - 45 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
   graphics.drawImage(menuImages[rowOffset + 1 + base * 2],
     centerX, screenHeight - 53 + phase % 2 + yAdj, Graphics.BOTTOM | Graphics.HCENTER);
  }
 }

 /**
  * The two arrows beside the tab title jitter by one pixel with phase % 2. They reuse
  * settingFrames[1], so that array must be loaded while the overlay is visible.
  */
 public void drawRankingMenu() {
  super.game.drawPopUpFrame(176, 202);
  graphics.setColor(7818639);
  super.game.fillBox(centerX - 43, centerY - 96, 86, 17, 2);
  super.game.fillBox(centerX - 80, centerY - 46, 160, 141, 2);
  graphics.setColor(10436737);
  super.game.fillBox(centerX - 80, centerY - 77, 160, 29, 2);
  super.game.textRenderer.drawText(rankTabs[rankingTab],
    centerX - GameCanvas.textWidth(rankTabs[rankingTab]) / 2,
    centerY - 93, false);
  super.game.textRenderer.drawText(rankLabels[0], centerX - 76,
    centerY - 75, false);
  super.game.textRenderer.drawText(rankLabels[2], centerX + 66,
    centerY - 75, false);
  if (rankingTab == 1) {
  }
  // Five rank rows are drawn 28 px apart, each labelled with its number and the rank suffix.
  for (int i = 0; i < 5; i++) {
   super.game.textRenderer.drawText(
     (i + 1) + rankLabels[2], centerX - 76,
     centerY - 44 + i * 28, false);
   if (rankingTab == 1) {
   }
  }
  super.game.drawImageAt(settingFrames[1],
    centerX - 54 - phase % 2, centerY - 94,
    settingFrames[1].getWidth() / 2,
    settingFrames[1].getWidth() / 2);
  super.game.drawImageAt(settingFrames[1],
    centerX + 47 + phase % 2, centerY - 94, 0,
    settingFrames[1].getWidth() / 2);
 }

 public void drawPrologue() {
  int left = centerX - 95;
  int top = 16;
  int stepSize = 2;
  int boxWidth = 190;
  int boxHeight = 140;
  boolean clearBars = false;
  boolean flashOn = false;
  boolean flashDone = false;
  int scroll = scrollPos;
  graphics.setColor(0);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
  // After startPrologue, six black frames pass before phase 0 begins.
  if (prologuePhase < 0) {
   phaseTick++;
   if (phaseTick > 5) {
    phaseTick = 0;
    prologuePhase = 0;
   }
   return;
  }
  // The text scrolls up 2 px per frame from screenHeight - 50. It is drawn first and then blacked
  // out above the bottom of the picture box, so it shows only below the box. The box drawing that
  // follows is clipped to the box.
  int yShift = phaseTick * stepSize;
  super.game.textRenderer.setMargins(left, left);
  super.game.textRenderer.curY = super.game.textRenderer
    .startY = screenHeight - yShift - 50;
  int lines = super.game.textRenderer.drawWrapped(0);
  graphics.setColor(0);
  graphics.fillRect(0, 0, screenWidth, boxHeight + top);
  graphics.setClip(left, top, boxWidth, boxHeight);
  if (textDone) {
   flashOn = true;
  }
  switch (prologuePhase) {
   case 0: {
    // scroll is capped at 6. frameIdx (scrollPos - 9, clamped 0..2) picks images 5..7, and
    // stepOffset picks a sprite that steps left and down. For example, at scrollPos 8 stepOffset
    // is 2, so image 2 is drawn at left + 42, top + 21.
    int stepOffset = scrollPos - 6;
    int frameIdx = scrollPos - 9;
    clearBars = true;
    if (scroll > 6) {
     scroll = 6;
     clearBars = false;
    }
    if (frameIdx > 2) {
     frameIdx = 2;
    } else if (frameIdx < 0) {
     frameIdx = 0;
    }
    graphics.drawImage(prologueImages[0], left,
      top + scroll - 6, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(prologueImages[4],
      left + boxWidth, top + boxHeight + 12
        - scroll * 2, Graphics.BOTTOM | Graphics.RIGHT);
    if (stepOffset > 0 && stepOffset < 4) {
     graphics.drawImage(prologueImages[stepOffset],
       left + 48 - 3 * stepOffset,
       top + 15 + 3 * stepOffset, Graphics.TOP | Graphics.RIGHT);
    } else if (stepOffset == 4) {
     graphics.drawImage(prologueImages[1],
       left + 48 - 5 * stepOffset,
       top + 15 + 5 * stepOffset, Graphics.TOP | Graphics.RIGHT);
    }
    graphics.drawImage(prologueImages[5 + frameIdx],
      left + 80, top + 99 - scroll * 2, Graphics.TOP | Graphics.LEFT);
    break;
   }
   case 1:
    // Image 8 slides down 10 px per step until scroll 8 brings it level with the box top.
    if (scroll > 8) {
     scroll = 8;
    }
    graphics.drawImage(prologueImages[8], left,
      top - 80 + 10 * scroll, Graphics.TOP | Graphics.LEFT);
    break;
   case 2: {
    int stepOffset = scrollPos - 20;
    clearBars = true;
    scroll = scrollPos;
    if (scroll > 6) {
     clearBars = false;
     scroll = 6;
    }
    graphics.setColor(86, 0, 23);
    graphics.fillRect(left, top, boxWidth, boxHeight);
    graphics.drawImage(
      prologueImages[13 + phaseTick % 2], centerX,
      top + boxHeight - 6 + 2 * (scroll / 2), Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawImage(prologueImages[9], centerX,
      top + boxHeight - 3 + scroll / 2, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawImage(prologueImages[15], centerX,
      top + boxHeight + 6 - scroll / 2 * 2, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawImage(prologueImages[16], centerX,
      top + boxHeight + 12 - scroll / 2 * 4, Graphics.BOTTOM | Graphics.HCENTER);
    // Once scrollPos passes 20, flashFrame counts frames: image 10 on the first, images 11 and 12
    // on the next two, and a pale fill of the box after that.
    if (stepOffset > 0) {
     int frame = ++flashFrame;
     if (frame == 1) {
      graphics.drawImage(prologueImages[10], centerX,
        top + boxHeight - 90, Graphics.VCENTER | Graphics.HCENTER);
     } else if (frame < 4) {
      graphics.drawImage(prologueImages[9 + frame],
        centerX, top + boxHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
     } else {
      graphics.setColor(255, 247, 189);
      graphics.fillRect(left, top, boxWidth, boxHeight);
     }
    }
    break;
   }
   case 3:
    clearBars = true;
    scroll = scrollPos;
    if (scroll > 6) {
     clearBars = false;
     scroll = 6;
    }
    graphics.drawImage(prologueImages[17], centerX, top, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(
      prologueImages[18 + phaseTick % 3], left - 2,
      top + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(
      prologueImages[18 + (phaseTick + 1) % 3], left + 83,
      top + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(
      prologueImages[18 + (phaseTick + 2) % 3], left + 128,
      top + boxHeight, Graphics.BOTTOM | Graphics.LEFT);
  }
  // Letterbox opening: each bar is 60 - 10 * scroll px tall, so at scroll 2 each bar is 40 px, and
  // at scroll 6 the bars are gone, which is why scroll is capped there. After the text ends, the
  // bars close instead, 10 px per frame, and flashDone is set after eight frames (80 px, more than
  // half the 140 px box).
  if (clearBars) {
   graphics.setColor(0);
   graphics.fillRect(left, top, boxWidth,
     boxHeight / 2 - 10 - 10 * scroll);
   graphics.fillRect(left, top + boxHeight / 2 + 10
       + 10 * scroll, boxWidth, boxHeight / 2 - 10
       - 10 * scroll);
  } else if (flashOn) {
   graphics.setColor(0);
   graphics.fillRect(left, top, boxWidth, 10 * fadeStep);
   graphics.fillRect(left, top + boxHeight
       - 10 * fadeStep, boxWidth, 10 * fadeStep);
   fadeStep++;
   if (fadeStep > 7) {
    flashDone = true;
   }
  }
  graphics.setClip(0, 0, screenWidth, screenHeight);
  graphics.setColor(0);
  graphics.fillRect(0, screenHeight - 21, screenWidth, 21);
  super.game.textRenderer.setMargins(0, 0);
  graphics.setColor(16777215);
  // The hint matches the '#' key that onKey treats as skip during screen 4.
  graphics.drawString("#：跳过", screenWidth,
    screenHeight - 21, Graphics.TOP | Graphics.RIGHT);
  if (phaseTick++ % stepSize == 0) {
   scrollPos++;
  }
  // Lines are 14 px apart. Once the last line rises above top + boxHeight - 30, the close fade
  // starts on the next frame. When it completes, the counters reset and the next phase's text is
  // loaded, and after phase 3, active hands control to the game.
  if (screenHeight - yShift - 50 + lines * 14 < top + boxHeight
    - 30) {
   textDone = true;
   if (flashDone) {
    textDone = false;
    fadeStep = 0;
    phaseTick = 0;
    scrollPos = 0;
    prologuePhase++;
    if (prologuePhase == 4) {
     super.active = true;
    } else {
     super.game.textRenderer.setText(
       prologueTexts[prologuePhase], left,
       screenHeight - yShift - 50, 100);
    }
   }
  }
 }

 public void drawHelpMenu() {
  drawDialogBox(140);
  if (helpMode == 0) {
   graphics.setColor(16711680);
   super.game.fillBox(centerX - 56, centerY - 55, 112, 18, 2);
   graphics.drawImage(systemIcon, centerX, centerY - 52, Graphics.TOP | Graphics.HCENTER);
   // Four rows are shown from helpScroll, and the row where i == helpIndex - helpScroll is
   // highlighted. The up arrow appears when scroll > 0 and the down arrow when scroll < 5.
   for (int i = 0; i < 4; i++) {
    if (i == helpIndex - helpScroll) {
     graphics.setColor(3249911);
    } else {
     graphics.setColor(9200953);
    }
    super.game.fillBox(centerX - 46, centerY - 25 + i * 22,
      92, 18, 2);
    super.game.textRenderer.drawText(helpTitles[helpScroll + i],
      centerX - GameCanvas.textWidth(helpTitles[helpScroll + i])
      / 2, centerY - 25 + i * 22, false);
   }
   if (helpScroll > 0) {
    super.game.drawImageAt(helpImages[0],
      centerX - helpImages[0].getWidth() / 4,
      centerY - 33 - phase % 2, 0,
      helpImages[0].getWidth() / 2);
   }
   if (helpScroll < 5) {
    super.game.drawImageAt(helpImages[0],
      centerX - helpImages[0].getWidth() / 4,
      centerY + 62 + phase % 2, helpImages[0].getWidth() / 2,
      helpImages[0].getWidth() / 2);
   }
  } else if (helpMode == 1) {
   graphics.setClip(centerX - 70, centerY - 65, 140, 130);
   graphics.drawImage(helpImages[1], centerX - 15,
     centerY - 57, Graphics.TOP | Graphics.LEFT);
   graphics.setClip(0, 0, screenWidth, screenHeight);
   super.game.textRenderer.drawText(helpTitles[helpIndex],
     centerX - 60, centerY - 60, false);
   super.game.textRenderer.setMargins(centerX - 61, centerX - 55);
   // drawWrapped starts from line pageIndex * 5, so each page shows five wrapped lines. The footer
   // reads "page/total", with page counted from 1.
   pageHeight = super.game.textRenderer.drawWrapped(pageIndex * 5);
   super.game.textRenderer.setMargins(0, 0);
   super.game.textRenderer.drawText(
     (pageIndex + 1) + "/" + pageCounts[helpIndex],
     centerX - 14
     - GameCanvas.textWidth(pageIndex + "/" + pageCounts[helpIndex]) / 2
     + 10, centerY + 50, false);
   super.game.drawImageAt(helpImages[2],
     centerX - 36 - phase % 2, centerY + 52 + 5, 0,
     helpImages[2].getWidth() / 2);
   super.game.drawImageAt(helpImages[2],
     centerX + 27 + phase % 2, centerY + 52 + 5,
     helpImages[2].getWidth() / 2,
     helpImages[2].getWidth() / 2);
  }
 }

 public void drawSettingsMenu() {
  drawDialogBox(150);
  graphics.setColor(16711680);
  super.game.fillBox(centerX - 56, centerY - 63, 112, 18, 2);
  graphics.drawImage(settingFrames[0], centerX, centerY - 60, Graphics.TOP | Graphics.HCENTER);
  for (int i = 0; i < 4; i++) {
   if (i == settingIndex) {
    graphics.setColor(3249911);
   } else {
    graphics.setColor(9200953);
   }
   super.game.fillBox(centerX - 46, centerY - 38 + i * 22, 92,
     18, 2);
   graphics.drawImage(settingImages[i], centerX - 41,
     centerY - 34 + i * 22, Graphics.TOP | Graphics.LEFT);
  }
  super.game.drawImageAt(settingFrames[1],
    centerX - 55 - phase % 2, centerY - 35 + settingIndex * 22,
    settingFrames[1].getWidth() / 2,
    settingFrames[1].getWidth() / 2);
  super.game.drawImageAt(settingFrames[1],
    centerX + 48 + phase % 2, centerY - 35 + settingIndex * 22, 0,
    settingFrames[1].getWidth() / 2);
  // Five pips are drawn per row, filled for i below the value. Volume 0 shows none. Game speed is
  // kept at least 1, so at least one pip is filled.
  for (int i = 0; i < 5; i++) {
   if (i < super.game.volume) {
    graphics.drawImage(settingImages[5], centerX + 3 + i * 8,
      centerY - 32, Graphics.TOP | Graphics.LEFT);
   } else {
    graphics.drawImage(settingImages[4], centerX + 3 + i * 8,
      centerY - 32, Graphics.TOP | Graphics.LEFT);
   }
   if (i < super.game.gameSpeed) {
    graphics.drawImage(settingImages[5], centerX + 3 + i * 8,
      centerY - 10, Graphics.TOP | Graphics.LEFT);
   } else {
    graphics.drawImage(settingImages[4], centerX + 3 + i * 8,
      centerY - 10, Graphics.TOP | Graphics.LEFT);
   }
  }
  // When sound is on, images 7 and 8 alternate by blinkTick, which advances only while the sound
  // row is selected. Images 10 and 9 show the on and off states of the sound and auto-save rows.
  if (super.game.soundEnabled == false) {
   graphics.drawImage(settingImages[6], centerX - 1,
     centerY + 23, Graphics.BOTTOM | Graphics.LEFT);
   graphics.drawImage(settingImages[9], centerX + 29,
     centerY + 21, Graphics.BOTTOM | Graphics.HCENTER);
  } else {
   graphics.drawImage(settingImages[7 + blinkTick % 2], centerX - 2,
     centerY + 23, Graphics.BOTTOM | Graphics.LEFT);
   graphics.drawImage(settingImages[10], centerX + 29,
     centerY + 21, Graphics.BOTTOM | Graphics.HCENTER);
  }
  if (super.game.autoSaveEnabled) {
   graphics.drawImage(settingImages[10], centerX + 29,
     centerY + 43, Graphics.BOTTOM | Graphics.HCENTER);
  } else {
   graphics.drawImage(settingImages[9], centerX + 29,
     centerY + 43, Graphics.BOTTOM | Graphics.HCENTER);
  }
  if (settingIndex == 2) {
   blinkTick++;
  }
 }

 public void drawPanel() {
  super.game.drawPopUpFrame(176, 84);
 }

 public void drawCodeEntry() {
  if (codeState == 1) {
   super.game.drawPopUpFrame(132, 160);
   int panelH = centerY - 110;
   super.game.drawImageAt(super.game.popUpImages[4],
     centerX - 27, centerY + panelH / 2 - 20, 0, 11);
   super.game.drawImageAt(super.game.popUpImages[4],
     centerX + 9, centerY + panelH / 2 - 20, 12, 11);
   graphics.setColor(2687073);
   // The highlight is five nested bars, each 2 px narrower on each side, under the chosen button.
   // It moves 46 px per inputSelect, so with inputSelect 1 the outer bar starts at centerX + 2.
   graphics.fillRect(centerX - 44 + inputSelect * 46,
     centerY + panelH / 2 - 22, 42, 14);
   graphics.setColor(5439585);
   graphics.fillRect(centerX - 42 + inputSelect * 46,
     centerY + panelH / 2 - 22, 38, 14);
   graphics.setColor(8192097);
   graphics.fillRect(centerX - 40 + inputSelect * 46,
     centerY + panelH / 2 - 22, 34, 14);
   graphics.setColor(10944609);
   graphics.fillRect(centerX - 38 + inputSelect * 46,
     centerY + panelH / 2 - 22, 30, 14);
   graphics.setColor(13631585);
   graphics.fillRect(centerX - 36 + inputSelect * 46,
     centerY + panelH / 2 - 22, 26, 14);
   if (inputSelect == 0) {
    super.game.drawImageAt(super.game.popUpImages[4],
      centerX - 27, centerY + panelH / 2 - 20,
      super.game.popUpImages[4].getWidth() / 2, 11);
   } else {
    super.game.drawImageAt(super.game.popUpImages[4],
      centerX + 9, centerY + panelH / 2 - 20,
      super.game.popUpImages[4].getWidth() / 2 + 12, 11);
   }
   super.game.textRenderer.setMargins(centerX - 58,
     centerX - 58);
   super.game.textRenderer.drawText(codeTexts[0], centerX - 58,
     centerY - 60, false);
   super.game.textRenderer.drawText(codeTexts[1], centerX - 58,
     centerY - 32, false);
   super.game.textRenderer.drawText(codeTexts[2], centerX - 58,
     centerY + 25, false);
   super.game.textRenderer.setMargins(0, 0);
  } else if (codeState == 2) {
   super.game.drawPopUpFrame(164, 76);
   super.game.textRenderer.drawText(codeTexts[3], centerX - 72,
     centerY - 18, false);
   graphics.setColor(16776960);
   graphics.fillRect(centerX - 71, centerY + 2, 142, 15);
   graphics.setColor(0);
   graphics.fillRect(centerX - 70, centerY + 3, 140, 13);
   super.game.textRenderer.drawText(codeInput, centerX - 69,
     centerY + 4, false);
   // The cursor blinks on even phases and is placed at 6 px per character. For example, four
   // digits put it at centerX - 69 + 24.
   if (phase % 2 == 0) {
    graphics.setColor(16777215);
    graphics.fillRect(centerX - 69 + codeInput.length() * 6,
      centerY + 3, 1, 13);
   }
  }
 }

 /**
  * The credits cover a fixed 240×320 area and are centred at x = 120 whatever the screen size,
  * with one line every 21 px.
  */
 public void drawCredits() {
  String[] credits = {
   "\u5173\u4e8e\u4fe1\u606f", "\u540d\u79f0\uff1a\u75f4\u60c5\u9f99\u9a91\u58eb",
   "\u53d1\u884c\uff1a\u793a\u4f8b\u4e92\u52a8",
   "\u79d1\u6280\u6709\u9650\u516c\u53f8", "\u7f51\u5740\uff1awww.",
   "\u624b\u673a\uff1ahttp://",
   "\u90ae\u7bb1\uff1asupport@games.example", "\u660e\u7738\u5584\u7750",
   "\u6211\u578b\u6211\u79c0", "\u7cbe\u54c1\u6e38\u620f\u4e3b\u9898!" };
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  graphics.setColor(16777215);
  for (int i = 0; i < credits.length; i++) {
   graphics.drawString(credits[i], 120, 20 + i * 21, Graphics.TOP | Graphics.HCENTER);
  }
 }

 public int getState() {
  // Any path that sets active (continue, skip, end of prologue) leaves through here with nextMapId
  // 0 and the story event loaded.
  if (super.active) {
   super.game.nextMapId = 0;
   setState(10);
   super.game.storyScheme.loadEvent();
   return 3;
  }
  // In effect this tests popUpResult == 3 alone.
  if ((super.game.popUpOpen || super.game.popUpResult == 3)
    && super.game.popUpResult == 3) {
   // Pop-up 140 closes on state 0 and exits the application on any other state. For other pop-ups,
   // state 0 runs the action listed for that id, and any other state just closes the pop-up.
   if (super.game.popUpId == 140) {
    if (super.game.popUpState == 0) {
     super.game.closePopUp();
     return 2;
    }
    super.game.app.destroyApp(true);
   } else if (super.game.popUpState == 0) {
    switch (super.game.popUpId) {
     case 13:
     case 14:
      super.game.newGame();
      super.game.commitSave();
      startPrologue();
      super.game.closePopUp();
      break;
     case 98:
     case 138:
      super.game.app.destroyApp(true);
      break;
     case 116:
      if (optionIndex == 2) {
       super.game.showPopUp(118);
       return 2;
      }
     case 117:
      break;
     case 139:
      enterScreen(2);
      super.game.closePopUp();
      return 2;
     case 131:
      super.game.showPopUp(132);
      return 2;
     case 132:
      super.game.showPopUp(133);
      super.game.commitSave();
      return 2;
     case 134:
      super.game.app.destroyApp(true);
      break;
     case 136:
      super.game.showPopUp(137);
      break;
     case 141:
      super.game.closePopUp();
      return 2;
     case 155:
     case 158:
      codeState = -1;
      codeTexts = GameCanvas.releaseStrings(codeTexts);
      super.game.purchaseCount = 0;
      super.game.savePurchaseCount();
      super.game.closePopUp();
      return 2;
     case 156:
     case 157:
     case 159:
      codeInput = "";
      super.game.closePopUp();
      return 2;
     case 123:
      super.game.showPopUp(118);
      return 2;
     case 8000:
      super.game.showPopUp(118);
      return 2;
     default:
      super.game.closePopUp();
      return 2;
    }
   } else {
    switch (super.game.popUpId) {
     case 8000:
      super.game.closePopUp();
      break;
     default:
      super.game.closePopUp();
    }
   }
  }
  // While one of these pop-ups has a timer below 8, the method returns early, so the sky
  // transition below does not advance.
  if ((super.game.popUpId == 118 || super.game.popUpId == 133
    || super.game.popUpId == 135 || super.game.popUpId == 137)
    && super.game.popUp.timer < 8) {
   return 2;
  }
  // The transition counts polls: at 4 the dark sky is loaded and menuShown is set, and at 6 the
  // main menu opens and the counter returns to 0, which lets onKey accept keys again.
  if (skyAltered) {
   transitionTick++;
   if (transitionTick == 4) {
    menuShown = true;
    backImages = GameCanvas.loadImageSheet("back/3sky");
   } else if (transitionTick == 6) {
    transitionTick = 0;
    enterScreen(2);
   }
  }
  return 2;
 }

 /**
  * The title and menu images are dropped before the prologue sheet loads. The first text starts at
  * the same x and baseline (centerX - 95, screenHeight - 50) that drawPrologue uses. prologuePhase
  * -1 gives a short black pause first.
  */
 public void startPrologue() {
  if (titleImages != null) {
   titleImages = null;
  }
  if (menuImages != null) {
   menuImages = null;
  }
  prologueImages = GameCanvas.loadImageSheet("prologue");
  fadeStep = 0;
  prologuePhase = -1;
  phaseTick = 0;
  prologueTexts = GameCanvas.readLinesResource("prologue");
  super.game.textRenderer.setText(prologueTexts[0],
    centerX - 95, screenHeight - 50, 100);
  screen = 4;
  GameCanvas.sound.play("prologue", true);
 }

 /**
  * Releases the menu's image sheets and texts, including those of any overlay that is still open.
  */
 public void onEnter() {
  logoImages = null;
  systemIcon = null;
  prologueTexts = null;
  titleImages = GameCanvas.releaseImages(titleImages);
  menuImages = GameCanvas.releaseImages(menuImages);
  prologueImages = GameCanvas.releaseImages(prologueImages);
  settingImages = GameCanvas.releaseImages(settingImages);
  settingFrames = GameCanvas.releaseImages(settingFrames);
  helpImages = GameCanvas.releaseImages(helpImages);
  helpTexts = GameCanvas.releaseStrings(helpTexts);
 }
}
