/*
 * Runs the title menu of a MIDlet game. start() shows a loading screen, and loadMenu() then loads
 * the intro movie, menu graphics, story text and music. After that, render() and handleKey() work
 * as a state machine keyed on the byte field state. render() is meant to run every frame and
 * advances animations and timers as it paints, while handleKey() reacts to one key per call and
 * switches screens or hands control to the midlet for a new or continued game. The volume bars and
 * falling petals keep their data in static arrays, so it lasts from frame to frame; setting those
 * arrays to null resets them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Has no screen of its own: a caller passes in the Graphics to paint on and the key codes to
 * handle.
 */
public final class GameMenu  {
  private AnimPlayer movie;
  private Image backImage;
  /**
   * Current screen: 1 loading, 2 intro movie, 3 main menu, 4 help, 5 volume settings, 7 scrolling
   * story, 8 waiting for a key before a new game, 9 about, 10 save slot list, 12 download list.
   * Any other value paints only the black fill.
   */
  private byte state;
  /**
   * Entries of the download list. Index i pairs with promoUrls[i], which is read from the app
   * property built as "Tj" + (i+1) + "Url".
   */
  private String[] downloadItems = {"下载{ 剑侠奇缘-龙霸天下 }","下载{ 圣斗士星矢 }","下载{ 傲剑江湖 }","下载{ 圣斗士紫龙 }","下载{ 宠物之王 }"};
  private String[] promoUrls;
  static Image arrowImage;
  private LoadingScreen loadingScreen;
  /**
   * Index into menuItems. It wraps at both ends, so it always stays inside the array.
   */
  private byte selected;
  private String[] menuItems;
  private AnimPlayer optionMovie;
  /**
   * Set to selected * 9 on each move, so entry 3 gives 27. It is passed to
   * optionMovie.setSelection and compared with that animation's frame count.
   */
  private short cursorY;
  /**
   * Set to -1 after moving back and 1 after moving forward, so the option animation knows the
   * direction of the last move.
   */
  private byte cursorDir;
  private String helpText;
  private String storyText;
  private String[] storyLines;
  private String aboutText;
  private byte saveIndex;
  /**
   * Y of the first story line. It starts at the screen height and falls each frame until it
   * reaches scrollLimit.
   */
  private short scrollY;
  private short textX;
  private byte scrollSpeed;
  private short scrollLimit;
  /**
   * Shared by every menu instance and created lazily on the first drawPetals call; petalSpeedX and
   * petalSpeedY hold one speed per petal at the same index.
   */
  private static AnimPlayer[] petals;
  private static byte petalMaxSpeed = 2;
  private static byte petalMaxSpeedY = 3;
  private static byte[] petalSpeedX;
  private static byte[] petalSpeedY;
  private MessageBox textPanel;
  /**
   * Current height of each volume bar; barTargets holds the height each bar is moving toward. Both
   * arrays have volume / 5 entries.
   */
  static short[] barHeights;
  static short[] barTargets;

  /**
   * handleKey picks the action by comparing the selected entry's text, not its index. This is why
   * optional entries can be inserted without changing what the other entries do.
   */
  public GameMenu() {
    Vector vector = new Vector();
    vector.addElement("初涉江湖");
    vector.addElement("再续情缘");
    vector.addElement("游戏帮助");
    if (Config.showSettingsMenu)
      vector.addElement("游戏设置");
    vector.addElement("关于我们");
    vector.addElement("归隐山林");
    // The configured extra entry is added only when it is non-empty. The recommended-downloads
    // entry follows it only when that text starts with the prefix checked here.
    if (GameConfig.addMenuText != null && !GameConfig.addMenuText.equals("")) {
      vector.addElement(GameConfig.addMenuText);
      if (GameConfig.addMenuText.startsWith("QQ游戏中心"))
        vector.addElement("精品推荐");
    }
    menuItems = new String[vector.size()];
    for (int i = 0; i < menuItems.length; i++)
      menuItems[i] = vector.elementAt(i).toString();
  }

  /**
   * Must run before loadMenu, which writes progress into the loading screen created here. State 1
   * makes render paint that screen.
   */
  public final void start() {
    loadingScreen = new LoadingScreen();
    state = 1;
    loadingScreen.start();
  }

  /**
   * Reads the text file only while one of the two texts is still missing, so later calls do
   * nothing. A configured about text takes the place of the file's about section, and the early
   * return skips reading that section.
   */
  private void loadTexts() {
    if (helpText == null || aboutText == null) {
      String textData = DrawUtil.readText("/bin/about.txt");
      helpText = DrawUtil.section(textData, "help:", "helpEnd");
      if (GameConfig.aboutUsText != null) {
        aboutText = GameConfig.aboutUsText;
        return;
      }
      aboutText = DrawUtil.section(textData, "aboutUs:", "aboutUsEnd");
    }
  }

  /**
   * While the story scrolls, holding key 6 or 8 sets the speed to 10, otherwise 2. Since render
   * subtracts 3 * scrollSpeed each frame, this is 30 pixels a frame instead of 6.
   */
  private void updateScrollSpeed() {
    if (state == 7) {
      if (DrawUtil.isKeyDown(AppHost.instance.keys, 6) || DrawUtil.isKeyDown(AppHost.instance.keys, 8))
        scrollSpeed = 10;
      else
        scrollSpeed = 2;
    }
  }

  /**
   * Dispatches on state. Every branch returns or runs to the end, so one key press acts in exactly
   * one state.
   */
  protected final void handleKey(int key) {
    // Confirming during the intro movie skips it only if the save record store exists or
    // Config.allowNoSave is set. render creates that store when the movie plays to its end, so
    // without that flag the first run has to watch it through.
    if (state == 2) {
      if (key == KeyCodes.SELECT || key == 8) {
        String[] recordStores;
        boolean hasSaveStore = false;
        if((recordStores = RecordStore.listRecordStores())!=null)
          for(int i = 0; i < recordStores.length; i++) {
            if(recordStores[i].equals(GameData.SAVE_STORE)) {
              hasSaveStore = true;
              break;
            }
          }
        if (hasSaveStore!=true && !Config.allowNoSave)
          return;
        if (movie != null)
          movie.setFrame(movie.frameCount(movie.getPose()) - 1);
        if (movie != null)
          movie.setAction(1);
        state = 3;
        movie = null;
        return;
      }
    }
    else if (state == 3) {
      if (key != KeyCodes.SELECT && key != 8) {
        // Key 2 or 1 moves back, wrapping from the first entry to the last. Key 5 or 6 moves
        // forward, wrapping to 0. Any other key is ignored.
        if (key == 2|| key == 1) {
          if (selected > 0)
            selected--;
          else
            selected = (byte)(menuItems.length - 1);
          cursorDir = -1;
          cursorY = (short)(selected * 9);
          return;
        }
        if (key == 5|| key == 6) {
          if (selected < menuItems.length - 1)
            selected++;
          else
            selected = 0;
          cursorDir = 1;
          cursorY = (short)(selected * 9);
          return;
        }
        else
          return;
      } else {
        // A new game needs ConnectionCheck.isOnline(). Otherwise AppHost.nextState is set to 6 and
        // the menu stays in state 3.
        if (menuItems[selected].equals("初涉江湖")){
          Main.midlet.newGameFlag = true;
          Main.midlet.lastPlayTime = System.currentTimeMillis();
          if (ConnectionCheck.isOnline()) {
            // With story text, the lines start just below the screen and scroll until scrollY
            // reaches minus the total text height; for example, 20 lines of a 16-pixel font give
            // -320. render then moves to state 8. Without story text the game starts at once.
            if (storyLines != null) {
              scrollSpeed = 1;
              textX = 10;
              scrollY = AppHost.instance.screenHeight;
              scrollLimit = (short)(-storyLines.length * DrawUtil.font.getHeight());
              state = 7;
            }
            else {
              movie = null;
              backImage = null;
              if (Main.midlet.newGameFlag)
                Main.midlet.newGame();
            }
            // Dropping the petals makes drawPetals build a fresh set the next time it is called.
            clearPetals();
            return;
          }
          AppHost.nextState = 6;
          return;
        }
        else if (menuItems[selected].equals("再续情缘")) {
          // Needs the same online check. It loads the save slot data before the slot list is
          // painted in state 10.
          if (ConnectionCheck.isOnline()) {
            state = 10;
            GameData.loadSaves();
            return;
          }
          AppHost.nextState = 6;
          return;
        } else if (menuItems[selected].equals("游戏帮助")) {
          loadTexts();
          state = 4;
          return;
        } else if (menuItems[selected].equals("游戏设置")) {
          state = 5;
          return;
        } else if (menuItems[selected].equals("关于我们")) {
          loadTexts();
          state = 9;
          return;
        }
        else if (menuItems[selected].equals("精品推荐")) {
          // promoUrls is refilled on each visit, with one URL per download entry, and the popup
          // list then opens in state 12.
          if (downloadItems!=null) {
            promoUrls = new String[downloadItems.length];
            for(byte i=0; i<downloadItems.length; i++) {
              promoUrls[i] = Main.midlet.getAppProperty("Tj" + (i+1) + "Url");
            }
            GameMenuScreen.showMenu(downloadItems, false, false);
            state = 12;
          }
        } else {
          // The configured extra entry opens either the URL from the app property read below, when
          // its text has the checked prefix, or GameConfig.addMenuLinkUrl. openUrl then ends the
          // app.
          if (menuItems[selected].equals(GameConfig.addMenuText)) {
            if (GameConfig.addMenuText.startsWith("QQ游戏中心")) {
              String qqGameUrl = Main.midlet.getAppProperty("QQGameUrl");
              openUrl(qqGameUrl);
              return;
            }
            openUrl(GameConfig.addMenuLinkUrl);
            return;
          }
          else if (menuItems[selected].equals("归隐山林")) {
            try {
              Main.midlet.destroyApp(true);
            } catch (MIDletStateChangeException err) {
              err.printStackTrace();
            }
          }
          return;
        }
      }
    }
    else if (state == 10) {
      // In the slot list, cancel returns to the menu, and keys 1 and 6 move through
      // GameData.saveSlots, wrapping at both ends.
      if (key == KeyCodes.CANCEL) {
        state = 3;
        return;
      }
      if (key == 1) {
        if (saveIndex > 0)
          saveIndex--;
        else
          saveIndex = (byte)(GameData.saveSlots.length - 1);
        return;
      }
      if (key == 6) {
        if (saveIndex < GameData.saveSlots.length - 1)
          saveIndex++;
        else
          saveIndex = 0;
        return;
      }
      if (key == 8 || key == KeyCodes.SELECT) {
        // An empty slot shows a message and leaves the list open. Otherwise the slot number is
        // handed to the midlet, which continues the game.
        if (GameData.saveSlotData[saveIndex] == null) {
          AppHost.instance.showMessage("没有存档数据", true);
          return;
        }
        Main.midlet.lastPlayTime = System.currentTimeMillis();
        movie = null;
        backImage = null;
        Main.midlet.continueFlag = true;
        Main.midlet.saveSlot = saveIndex;
        Main.midlet.continueGame();
        clearPetals();
        return;
      }
    }
    else if (state == 4 || state == 9) {
      // Cancel discards the text panel, so render builds a new one from the right text on the next
      // visit. Other keys go to the panel.
      if (key == KeyCodes.CANCEL) {
        state = 3;
        textPanel = null;
      } else {
        if (textPanel != null) {
          textPanel.handleKey(key);
          return;
        }
      }
    }
    else if (state == 5) {
      // Clearing the bar arrays makes the next visit start every bar from height zero.
      if (key == KeyCodes.CANCEL) {
        state = 3;
        barHeights = null;
        barTargets = null;
        return;
      }
      adjustVolume(key);
      return;
    }
    else if (state == 8) {
      // Any key here starts the new game after the story has finished scrolling.
      movie = null;
      backImage = null;
      if (Main.midlet.newGameFlag)
        Main.midlet.newGame();
    }
    else if(state==12){
      // Keys are ignored until the popup list exists and has items. Confirm opens a URL only when
      // the list's selected index lies inside promoUrls.
      if(GameMenuScreen.popupList==null || GameMenuScreen.popupList.getItemCount() <= 0) return;
      if(key==KeyCodes.SELECT || key==8){
        if(promoUrls!=null && (GameMenuScreen.popupList.selected<promoUrls.length && GameMenuScreen.popupList.selected>=0)){
          openUrl(promoUrls[GameMenuScreen.popupList.selected]);
        }
      }else if(key==KeyCodes.CANCEL){
        state = 3;
        GameMenuScreen.popupList = null;
      }
      else if(key == 1){
        GameMenuScreen.popupList.moveUp(true);
      }
      else if(key == 6){
        GameMenuScreen.popupList.moveDown(true);
      }
    }
  }

  /**
   * Shared backdrop for the help, about, settings, slot and download screens: a panel fill plus a
   * frame over the whole screen.
   */
  private static void drawBackground(Graphics g) {
    GameMenuScreen.drawPanelBackground1(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
    GameMenuScreen.drawPanelFrame(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
  }

  /**
   * First advances the current state's animations and timers, then clears the screen to black and
   * paints. A state change made in the first part is therefore painted in the same frame.
   */
  public final void render(Graphics g) {
    updateScrollSpeed();
    if (state == 2) {
      // The movie advances on every second tick. At its last frame it switches to its last action,
      // makes sure the save store exists, and moves to the menu.
      if (movie != null)
        if (movie.currentFrame() < movie.frameCount(movie.getPose()) - 1) {
          if ((AppHost.instance.tick % 2) == 0)
            movie.advance(true);
        } else {
          movie.setAction(movie.animCount() - 1);
          movie.setFrame(0);
          try {
            // Opening with create set to true and closing at once only ensures the store exists;
            // handleKey checks for it before allowing the movie to be skipped.
            RecordStore rs = RecordStore.openRecordStore(GameData.SAVE_STORE, true);
            rs.closeRecordStore();
          } catch (RecordStoreFullException err) {
            err.printStackTrace();
          } catch (RecordStoreNotFoundException rsnfe) {
          } catch (RecordStoreException err) {
            err.printStackTrace();
          }
          state = 3;
          movie = null;
        }
    } else if (state == 7) {
      // At speed 2 the text rises 6 pixels per frame. Once scrollY reaches scrollLimit the whole
      // story has passed the top, and state 8 waits for a key.
      scrollY = (short)(scrollY -3 * scrollSpeed);
      if (scrollY <= scrollLimit) {
        movie = null;
        state = 8;
      }
    }
    g.setColor(0x000000);
    g.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
    if (state == 1) {
      if (loadingScreen != null)
        loadingScreen.paint(g);
    } else if (state == 2) {
      if (backImage != null)
        g.drawImage(backImage, AppHost.instance.screenWidth >> 1, AppHost.instance.screenHeight >> 1, 3);
      if (movie != null) {
        // black bars around the 240x320 movie on larger screens
        int offsetX = AppHost.instance.screenWidth - 240;
        // On a 320x480 screen, offsetX is 80 and offsetY is 160, so 40-pixel bars go at each side
        // and 80-pixel bars above and below.
        int offsetY = AppHost.instance.screenHeight - 320;
        movie.paint(g);
        if (offsetX > 0) {
          g.setColor(0);
          g.fillRect(0, 0, offsetX / 2, AppHost.instance.screenHeight);
          g.fillRect(240 + offsetX / 2, 0, offsetX / 2, AppHost.instance.screenHeight);
        }
        if (offsetY > 0) {
          g.setColor(0);
          g.fillRect(0, 0, AppHost.instance.screenWidth, offsetY / 2);
          g.fillRect(0, 320 + offsetY / 2, AppHost.instance.screenWidth, offsetY / 2);
        }
        // Returning here skips the petals while the movie plays.
        return;
      }
    } else if (state == 3) {
      if (backImage != null)
        g.drawImage(backImage, AppHost.instance.screenWidth >> 1, AppHost.instance.screenHeight >> 1, 3);
      // The selected entry's label sits 48 pixels above the bottom edge.
      short y = (short)(AppHost.instance.screenHeight - 48);
       if (optionMovie != null) {
        // The animated label is used while cursorY is below the animation's last frame index.
        // Beyond that, the selected entry is drawn as plain outlined text.
        if (cursorY < optionMovie.frameCount() - 1) {
          optionMovie.setPosition(AppHost.instance.screenWidth >> 1, y);
          optionMovie.paint(g);
          optionMovie.setSelection(cursorY, cursorDir);
        } else {
          DrawUtil.drawOutlinedString(g, menuItems[selected],
                            (AppHost.instance.screenWidth >> 1), y - DrawUtil.fontHeight / 2,  0xFFE951, 0,
                            17);
        }
        // The arrow image is loaded on the first frame it is missing and drawn from the next frame
        // on. Its height is split into two tiles, drawn above and below the label and pushed apart
        // by arrowOffset.
        if (ImageCache.arrowImage == null) {
          ImageCache.arrowImage = ResourceCache.loadImage("/sys/arrow11.png", 1);
        }
        else {
          DrawUtil.drawTile(g, ImageCache.arrowImage,
                              ImageCache.arrowImage.getWidth(),
                              ImageCache.arrowImage.getHeight() >> 1, 0,
                              (AppHost.instance.screenWidth >> 1),
                              y - 15 - AppHost.instance.arrowOffset, 33,
                              0);
          DrawUtil.drawTile(g, ImageCache.arrowImage,
                              ImageCache.arrowImage.getWidth(),
                              ImageCache.arrowImage.getHeight() >> 1, 1,
                              (AppHost.instance.screenWidth >> 1),
                              y + 19 + AppHost.instance.arrowOffset, 17,
                              0);
        }
      } else {
        // Without the option movie, the arrow image is split by width. Its two halves go left and
        // right of the label, 4 pixels plus arrowOffset from its edges.
        int strWidth = DrawUtil.font.stringWidth(menuItems[selected]);
        DrawUtil.drawTile(g, arrowImage,
                            arrowImage.getWidth() >> 1,
                            arrowImage.getHeight(), 0, (AppHost.instance.screenWidth / 2) - (strWidth / 2) - 4 - AppHost.instance.arrowOffset, y + DrawUtil.fontHeight / 2, 10, 0);
        DrawUtil.drawTile(g, arrowImage, arrowImage.getWidth() >> 1,
                            arrowImage.getHeight(), 1, (AppHost.instance.screenWidth / 2) + (strWidth / 2) + 4 + AppHost.instance.arrowOffset, y + DrawUtil.fontHeight / 2, 6, 0);
        DrawUtil.drawOutlinedString(g, menuItems[selected],
                          (AppHost.instance.screenWidth >> 1), y,  0xFFE951, 0,
                          17);
      }
      drawPetals(g, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
    } else if (state == 10) {
      drawBackground(g);
      drawTitle(g);
      GameData.drawSaveSlots(g, saveIndex, 15, 45, AppHost.instance.screenWidth - 30);
      BorderDrawer.drawSoftKeys(g, (byte)3, 3, AppHost.instance.screenHeight - 3,
                              AppHost.instance.screenWidth - 3,
                              AppHost.instance.screenHeight - 3);
    }
    else if (state == 4 || state == 9) {
      drawBackground(g);
      drawTitle(g);
      int width = AppHost.instance.screenWidth - 30;
      // The text panel is built on the first paint of help or about. It sits below the title with
      // a 15-pixel side margin and leaves one font line free at the bottom.
      int height = AppHost.instance.screenHeight - 45 - DrawUtil.fontHeight;
      if (textPanel == null) {
        textPanel = new MessageBox();
        textPanel.setPosition(15, 45);
        textPanel.setSize(width, height);
        if (state == 4)
          textPanel.addLine(helpText, "|",  0x373737);
        else
          textPanel.addLine(aboutText, "|",  255);
        textPanel.layout();
      }
      textPanel.paint(g, 0);
      BorderDrawer.drawSoftKeys(g, (byte)2, 3, AppHost.instance.screenHeight - 3, AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
    }
    else if (state == 5) {
      drawBackground(g);
      drawTitle(g);
      drawVolume(g, Config.volume);
      BorderDrawer.drawSoftKeys(g, (byte)2, 3,
                              AppHost.instance.screenHeight - 3,
                              AppHost.instance.screenWidth - 3,
                              AppHost.instance.screenHeight - 3);
    }
    else if (state == 7) {
      updateScrollSpeed();
      g.setColor(0xFFFFFF);
      for (int i = 0; storyLines != null && i < storyLines.length; i++)
        g.drawString(storyLines[i], textX, scrollY + DrawUtil.fontHeight * i,
                     Graphics.LEFT | Graphics.BOTTOM);
    }
    else if (state == 8) {
      // Shown after the story has scrolled away; handleKey starts the game on any key in this
      // state.
      DrawUtil.drawOutlinedString(g, "按任意键开始", (AppHost.instance.screenWidth / 2),
                        (AppHost.instance.screenHeight - DrawUtil.fontHeight), 0xFFE951, 0x212121,
                        33);
    }else if(state==12){
      drawBackground(g);
      BorderDrawer.drawSoftKeys(g, (byte)3, 3, AppHost.instance.screenHeight - 3,
                              AppHost.instance.screenWidth - 3,
                              AppHost.instance.screenHeight - 3);
      // The list box is 80 pixels high, or 150 on screens at least 262 pixels high. The notice
      // text scrolls in the space left below it.
      int downloadBoxHeight = 80;
      if(downloadItems!=null){
        int downloadBoxX = 10;
        int downloadBoxY = downloadBoxX;
        int downloadBoxWidth = AppHost.instance.screenWidth - 20;
        if(AppHost.instance.screenHeight>=262){
          downloadBoxHeight = 150;
        }
        int itemH = DrawUtil.fontHeight;
        GameMenuScreen.drawPopupList(g, downloadBoxX, downloadBoxY, downloadBoxWidth, downloadBoxHeight, itemH);
        BorderDrawer.drawMarqueeText(g, "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", 23, downloadBoxHeight + 10, AppHost.instance.screenWidth -46, AppHost.instance.screenHeight - (downloadBoxHeight + 10) - 5, 8, 1, 0x373737);
      }
    }
  }

  /**
   * Relies on start() having created the loading screen. It reports progress at 10, 30, 50 and
   * 100, then drops the loading screen and enters state 2 if a movie player exists, or state 3
   * otherwise.
   */
  public final void loadMenu() {
    if (Config.debug)
      ResourceCache.clearAll();
    GameData.musicName = null;
    ItemShop.loadState();
    // With Config.useMovie, the intro movie and the animated option labels are loaded. Without it,
    // only the arrow image for the plain-text labels is loaded.
    if (Config.useMovie) {
      loadingScreen.progress = 10;
      backImage = ResourceCache.loadImage("/movie/menuBack.jpg", 0);
      if (movie == null) {
        movie = new AnimPlayer();
        movie.load("/movie/movie.av", "/movie/pics", 0);
        movie.setPosition((AppHost.instance.screenWidth / 2), (AppHost.instance.screenHeight / 2));
      }
      optionMovie = new AnimPlayer();
      optionMovie.load("/movie/xuanxiang.av", "/movie/pics", 0);
    } else {
      loadingScreen.progress = 10;
      backImage = ResourceCache.loadImage("/movie/menuBack.jpg", 0);
      arrowImage = ResourceCache.loadImage("/sys/arrow01.png", 0);
    }
    loadingScreen.progress = 30;
    // The story file supplies the start music name and the story section. The story is wrapped to
    // the screen width minus 40 and kept only as lines.
    String storyData = DrawUtil.readText("/bin/story.txt");
    GameData.musicName = DrawUtil.getValue(storyData, "startMusic");
    storyText = DrawUtil.section(storyData, "startStory:", "startStoryEnd");
    storyLines = DrawUtil.wrapText(storyText, "\r\n", AppHost.instance.screenWidth - 40);
    storyText = null;
    loadingScreen.progress = 50;
    if (GameData.musicName != null && !GameData.musicName.equals(""))
      Main.midlet.playMusic(GameData.musicName, -1, Config.volume);
    loadingScreen.progress = 100;
    if (Config.debug)
      ResourceCache.clearAll();
    if (movie != null)
      state = 2;
    else
      state = 3;
    loadingScreen = null;
  }

  /**
   * Heads the help, about, settings and slot screens with the selected entry: as the option
   * animation at y 20 when it exists, otherwise as shadowed text.
   */
  private void drawTitle(Graphics g) {
    if (optionMovie != null) {
      optionMovie.setPosition(AppHost.instance.screenWidth >> 1, 20);
      optionMovie.paint(g);
      optionMovie.setSelection(cursorY, cursorDir);
    } else {
      DrawUtil.drawShadowText(g, menuItems[selected],
                              AppHost.instance.getWidth() / 2, 7,
                              16776960, 0, 17);
    }
  }

  /**
   * The first call only creates ten petals with random actions, positions inside the area and
   * speeds, and paints nothing. Each later call paints every petal, advances its animation on
   * every third tick and moves it by its speed.
   */
  public static void drawPetals(Graphics g, int cx, int cy, int width,
                                int height) {
    if (petals == null) {
      petals = new AnimPlayer[10];
      petalSpeedX = new byte[10];
      petalSpeedY = new byte[10];
      for (int i = 0; i < petals.length; i++) {
        petals[i] = new AnimPlayer();
        petals[i].load("/movie/piaohua.av", 1);
        byte rnd = (byte)Math.abs(AppHost.random.nextInt() % petals[i].animCount());
        petals[i].setAction(rnd);
        // width - |r % width| gives a value from 1 to width, never 0.
        petals[i].x = (short)(width -
                              Math.abs(AppHost.random.nextInt() % width));
        petals[i].y = (short)(height -
                              Math.abs(AppHost.random.nextInt() % height));
        petalSpeedX[i] = (byte)BorderDrawer.randomInt( -petalMaxSpeed,
            petalMaxSpeed);
        petalSpeedY[i] = (byte)BorderDrawer.randomInt(1, petalMaxSpeedY);
      }
    } else {
      for (int i = 0; i < petals.length; i++) {
        petals[i].paint(g);
        if ( (AppHost.instance.tick % 3) == 0) {
          petals[i].advance(true);
        }
        petals[i].x += petalSpeedX[i];
        petals[i].y += petalSpeedY[i];
        // A petal that leaves the area by more than 10 pixels to either side or below is placed
        // back at a random x and a y from -10 to -1, just above the top, with new speeds.
        if (petals[i].x < -10 || petals[i].x > width + 10 || petals[i].y > height + 10) {
          petals[i].x = (short)(width -
                                Math.abs(AppHost.random.nextInt() % width));
          petals[i].y = (short)(Math.abs(AppHost.random.nextInt() % 10) -
                                10);
          petalSpeedX[i] = (byte)BorderDrawer.randomInt( -petalMaxSpeed,
              petalMaxSpeed);
          petalSpeedY[i] = (byte)BorderDrawer.randomInt(1, petalMaxSpeedY);
        }
      }
    }
  }

  /**
   * The next drawPetals call then builds a new set instead of painting.
   */
  public static void clearPetals() {
    petals = null;
    petalSpeedX = null;
    petalSpeedY = null;
  }

  /**
   * Draws a 20 by 15 grid of 5x2 dashes at 7- and 4-pixel pitch: a 140x60 area, centred and raised
   * 10 pixels. Over it goes one animated bar per 5 volume points, so volume 35 gives 7 bars.
   */
  public static void drawVolume(Graphics g, int volume) {
    // With music off, the stored volume is also forced to 0, so no bars are drawn.
    if (!Config.musicOn)
    { Config.volume = 0;
      volume = 0;
    }
    g.setColor(0xD4B8AF);
    int cx = (AppHost.instance.screenWidth - 140) / 2;
    int cy = (AppHost.instance.screenHeight - 60) / 2 - 10;
    for (int i = 0; i < 15; i++) {
      for (int j = 0; j < 20; j++) {
        g.fillRect(cx + j * 7, cy + i * 4, 5, 2);
      }
    }
    int barCount = volume / 5;
    int i;
    // The arrays are resized to barCount: grown with new bars at height 0 and a random target
    // below 60, cut down by copying their first barCount entries, or set to null when barCount is
    // 0.
    if (barHeights == null || barTargets == null) {
      for (i = 0; i < barCount; i++) {
        barHeights = DrawUtil.append(barHeights, 0);
        barTargets = DrawUtil.append(barTargets,
                                          Math.abs(AppHost.random.nextInt()) % 60);
      }
    } else if (barCount >= barHeights.length || barCount >= barTargets.length) {
      int add = barCount;
      if (barTargets != null)
        add = barCount - barTargets.length;
      for (i = 0; i < add; i++) {
        barHeights = DrawUtil.append(barHeights, 0);
        barTargets = DrawUtil.append(barTargets,
                                          Math.abs(AppHost.random.nextInt()) % 60);
      }
    } else if (barCount == 0) {
      barHeights = null;
      barTargets = null;
    } else {
      short[] nar = new short[barCount];
      System.arraycopy(barHeights, 0, nar, 0, barCount);
      barHeights = nar;
      nar = new short[barCount];
      System.arraycopy(barTargets, 0, nar, 0, barCount);
      barTargets = nar;
    }
    // Each bar climbs 4 pixels a frame or sinks 1. On reaching its target it snaps to it and picks
    // a new target below 60, so bars rise fast and fall slowly.
    for (i = 0; barHeights != null && barTargets != null &&
         i < barHeights.length && i < barTargets.length; i++) {
      if (barHeights[i] < barTargets[i]) {
        barHeights[i] += 4;
        if (barHeights[i] >= barTargets[i]) {
          barHeights[i] = barTargets[i];
          barTargets[i] = (short)(Math.abs(AppHost.random.nextInt()) % 60);
        }
      } else {
        barHeights[i]--;
        if (barHeights[i] <= barTargets[i]) {
          barHeights[i] = barTargets[i];
          barTargets[i] = (short)(Math.abs(AppHost.random.nextInt()) % 60);
        }
      }
      // Bars grow upward from 2 pixels above the grid's bottom edge.
      int y = cy + 60 - 2 - barHeights[i];
      g.setColor(0x476BCF);
      g.fillRect(cx + i * 7, y, 5, barHeights[i]);
    }
    g.setColor(0x000000);
    String music = "音量：" + volume;
    // The volume label sits 10 pixels below the grid.
    int endy = cy + 60 + 10;
    g.drawString(music, AppHost.instance.screenWidth / 2, endy, Graphics.HCENTER | Graphics.TOP);
    int mWidth = DrawUtil.font.stringWidth(music);
    // The arrows flank the label. When the image is missing it is loaded here and drawn from the
    // next frame on.
    if (arrowImage != null) {
      DrawUtil.drawTile(g, arrowImage, arrowImage.getWidth() / 2,
                          arrowImage.getHeight(), 0,
                          AppHost.instance.screenWidth / 2 - (mWidth / 2) - 10 - AppHost.instance.arrowOffset,
                          endy, 24, 0);
      DrawUtil.drawTile(g, arrowImage, arrowImage.getWidth() / 2,
                          arrowImage.getHeight(), 1,
                          AppHost.instance.screenWidth / 2 + (mWidth / 2) + 10 + AppHost.instance.arrowOffset,
                          endy, 20, 0);
    } else {
      arrowImage = ResourceCache.loadImage("/sys/arrow01.png", 1);
    }
  }


  /**
   * Key 2 lowers and key 5 raises the volume by 5, kept between 0 and 100. Reaching 0 turns music
   * off and stops it. Raising it while music is off turns music on and restarts the menu music at
   * the new volume, instead of only changing the player's volume.
   */
  public static void adjustVolume(int key) {
    if (key == 2) {
      Config.volume -= 5;
      if (Config.volume < 0)
        Config.volume = 0;
      if (Config.volume == 0) {
        Config.musicOn = false;
        Main.midlet.stopMusic();
        return;
      }
      if (Main.soundPlayer != null)
        Main.soundPlayer.setVolume(Config.volume);
    } else if (key == 5) {
      Config.volume += 5;
      if (Config.volume > 100)
        Config.volume = 100;
      if (Config.volume > 0) {
        if (!Config.musicOn) {
          Config.musicOn = true;
          Main.midlet.playMusic(GameData.musicName, -1, Config.volume);
          return;
        }
        if (Main.soundPlayer != null)
          Main.soundPlayer.setVolume(Config.volume);
      }
    }
  }

  /**
   * Stops the midlet's thread and drops the loaded image before asking the platform to open the
   * URL. It then ends the app whether or not the request worked; a null URL skips only the
   * request.
   */
  private static void openUrl(String url) {
    Main.midlet.stopThread();
    AppHost.instance.loadedImage = null;
    try {
      if (url != null)
        Main.midlet.platformRequest(url);
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      Main.midlet.destroyApp(true);
    } catch (MIDletStateChangeException err) {
      err.printStackTrace();
    }
  }
}
