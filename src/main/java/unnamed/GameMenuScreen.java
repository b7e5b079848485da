/*
 * Runs the in-game menu. The static screenState picks the page: 1 is the seven-icon bar and 2 to 9
 * are the detail pages. The static subState picks the mode inside a page. enterScreen loads the
 * images and animations a page needs, rebuilds its PagedList rows from GameData and the current
 * hero, and sets the starting subState. It sets initialized only after that, and paint waits for
 * initialized and for the ready flag set from outside. paint lays out a header, a body and a
 * bottom bar from the screen size, then hands each page to a private drawing helper. Static
 * helpers for backgrounds, frames, stat bars, popups and scrolling share static fields such as
 * tooltipBox, popupList and the list scroll values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold per-page images and lists. enterScreen loads an image only while its field
 * is null, so once loaded it stays for the life of the object. Static fields are shared with the
 * static helpers and stay in place across instances, so the scroll values, the popup and the
 * counting arrays carry over from page to page until something resets them.
 */
public final class GameMenuScreen {
    /**
     * Highlighted icon on the main bar, from 0 to 6. nextMenuItem and previousMenuItem wrap it at
     * both ends, and selectMenuItem turns it into a screenState.
     */
    private byte menuIndex;
    /**
     * First icon shown when fewer than seven fit on the bar. paint moves it so that menuIndex
     * stays inside the window of visibleCount icons.
     */
    private byte menuScroll = 0;
    /**
     * Number of icons that fit on the bar. paint recomputes it each frame from the screen width
     * and caps it at 7.
     */
    private byte visibleCount;
    private Image menuIconsImage;
    private Image menuIconsSelected;
    /**
     * Current page: 1 is the icon bar, 2 the eight-stat page, 3 the skill map, 4 per-slot
     * equipment, 5 the four-category bag, 6 the GameData.artifacts page, 7 the GameData.quests
     * list, 8 the system list, 9 the talent map. The constructor sets it to 1 and selectMenuItem
     * moves it to 2 through 8.
     */
    static byte screenState;
    /**
     * paint draws nothing until this is true, and no shown code sets it, so whoever owns this
     * screen must turn it on.
     */
    boolean ready;
    /**
     * Stays false while enterScreen loads, so a paint that arrives mid-load returns at once
     * instead of touching half-built lists.
     */
    private boolean initialized;
    /**
     * Mode within a page. Values 1 and 2 belong to page 3, 3 to 6 to page 4, 7 to 13 to page 5, 14
     * and 15 to page 7, 16 to 21 to page 8, 22 and 23 to page 6, and 24 and 25 to page 9.
     * enterScreen sets the first value of each page.
     */
    static byte subState;
    /**
     * How far the selected icon has risen, in pixels. Each paint adds 7. The first time it passes
     * the sheet height it is clamped and gets 3 more pixels once. With a 40 pixel sheet it runs 0,
     * 7 … 35, then 43, then settles at 40, a one-frame bounce.
     */
    private short scrollOffset;
    /**
     * Records that the 3 pixel overshoot has been used. The navigation methods reset it together
     * with scrollOffset so the next highlighted icon bounces again.
     */
    private boolean scrollDone;
    private Image statusImage;
    /**
     * Width of one cell of the status sheet, which is cut into two columns and four rows. That
     * gives one tile for each of the eight stats drawn on page 2.
     */
    private int statusWidth;
    private int statusHeight;
    /**
     * Talent node under the cursor on page 9. TalentNode.getPosStart and TalentNode.indexOf look
     * the node up with it.
     */
    byte selectedTab = 1;
    private Image textImage;
    Image iconImage;
    private Image frameImage;
    private Image arrowUpImage;
    /**
     * Left column of page 4: one row per equipment slot of the current hero, with the uid of the
     * equipped item as its value.
     */
    PagedList leftList;
    /**
     * Right column of page 4: one list per equipment slot, built only when that slot is visited.
     * Each holds the bag items for that slot and is indexed by selectedSlot.
     */
    PagedList[] itemLists;
    /**
     * Equipment slot in focus on page 4. It is also the row selected in leftList and the index
     * into itemLists and GameData.equipBag.
     */
    byte selectedSlot;
    /**
     * When set, the next equipSelected or equipFromBag clears the restricted flag on the bag item
     * being equipped, then resets this flag.
     */
    boolean pendingRemove;
    private Image wordImage;
    /**
     * Label width and height of one of the six rows in wordImage. The height is the sheet height
     * divided by six, and drawHeroStatRows uses both to lay out its six stats.
     */
    private int arrowWidth;
    private int arrowRowHeight;
    /**
     * Page 5 holds one list per category tab: listC for tab 0, listB for tab 1, listD for tab 2
     * and listE for tab 3. drawEquipMenu picks among them by selectedCategory or by subState 8 to
     * 11.
     */
    PagedList listB;
    PagedList listC;
    PagedList listD;
    PagedList listE;
    /**
     * Four tab labels for page 5. The length of this array sets how many tabs are drawn and how
     * many rows categoryTabsImage is cut into.
     */
    String[] categoryNames = {"\u9053\u5177", "\u88c5\u5907", "\u6750\u6599", "\u7279\u6b8a"};
    byte selectedCategory;
    /**
     * Row remembered across the page 5 lists. Each rebuild clamps it to its own list size before
     * using it, and the material hint in drawEquipMenu reads it as the row in listD.
     */
    static short listIndex;
    /**
     * Hero indices offered as targets while subState is 12 or 13. slotIndex picks the hero being
     * shown, and equipFromBag always equips the first entry.
     */
    byte[] pendingSlots;
    /**
     * First target hero of the last target selection, kept by cancelTargetSelect after
     * pendingSlots is cleared.
     */
    static byte lastTargetHero;
    static byte slotIndex;
    /**
     * Hero whose attached artifacts are shown in subState 23 and loaded by loadArtifactImages.
     */
    static byte artifactHero;
    /**
     * Artifact ids attached to artifactHero. taskIcons holds their images at the same positions.
     */
    byte[] equipIds;
    private Image titleImage;
    private Image subtitleImage;
    private Image bottomBarImage;
    private Image categoryTabsImage;
    private Image dividerImage;
    private Image helpTitleImage;
    private Image gameSettingsImage;
    private Image taskBarImage;
    private Image taskIconImage;
    /**
     * Quest tab on page 7. rebuildQuestList lists only quests whose category equals taskCursor
     * plus 1.
     */
    static byte taskCursor;
    /**
     * Quests shown on page 7. The rows of taskList match these entries one to one, so
     * taskList.selected indexes this array directly.
     */
    InfoPanel[] tasks;
    PagedList taskList;
    String[] menuItems;
    /**
     * Save slot under the cursor, passed to GameData.drawSaveSlots in subStates 19 and 20.
     */
    byte saveCursor;
    private String[] helpTitles;
    private String[] helpTexts;
    MessageBox helpBox;
    /**
     * Party drawn by every page. heroIndex picks the current member and switchHero cycles it with
     * wrap-around.
     */
    static Hero[] heroes;
    static byte heroIndex;
    /**
     * Left and top margins of the content, recomputed at the start of each paint from the screen
     * width.
     */
    private int contentX = 0;
    private int contentY = 0;
    static Image cornerImage;
    static Image frameBorderImage;
    static Image topBgImage;
    static Image bottomBgImage;
    static Image sideBgImage;
    static Image bg1Image;
    static Image bg2Image;
    static Image bg3Image;
    /**
     * Height of the header band above the body. paint recomputes it each frame, and bodyTop equals
     * it.
     */
    private int bodyHeight = 113;
    /**
     * Height of the body band, which is the screen height minus the header and the bottom bar.
     */
    private int bodyBoxHeight;
    /**
     * paint resets this to one font height plus 10 on every frame, so this starting value matters
     * only before the first paint.
     */
    private int bottomBarHeight = (DrawUtil.fontHeight << 1) + 5 + 5;
    /**
     * bodyTop is where the body band starts and bottomBarTop is where the bottom text bar starts.
     * Both are set by paint and read by the drawing helpers.
     */
    private int bodyTop;
    private int bottomBarTop;
    /**
     * Portrait animations for the three hero-panel layouts. drawHeroPanel mode 1 uses attackAnim,
     * mode 2 uses skillAnim and mode 3 uses itemAnim. Each is loaded only on the pages that draw
     * that mode.
     */
    private AnimPlayer attackAnim;
    private AnimPlayer skillAnim;
    private AnimPlayer itemAnim;
    private Image nameImage;
    private Image faceImage;
    private Image pageImage;
    /**
     * Images of the artifacts attached to artifactHero, laid out in two columns in subState 23. A
     * null entry is skipped.
     */
    Image[] taskIcons;
    private Image cancelImage;
    private Image menuBgImage;
    private Image dotImage;
    private Image arrowSideImage;
    /**
     * Item description box shared by pages 4, 5 and 6. It is filled once when created and reused
     * on later frames until something sets it back to null.
     */
    MessageBox detailBox;
    /**
     * Hint box at the bottom of several pages. drawTextBox fills it only when it is null, so
     * callers must null it for new text to appear. enterScreen and switchHero both do.
     */
    static MessageBox tooltipBox;
    /**
     * Skill under the cursor on page 3, as a skill id rather than a list position.
     */
    byte selectedSkill = 1;
    /**
     * Scroll state shared by every long text panel (skill detail, talent detail, quest detail).
     * listMaxHeight is the visible height, listContentHeight the height drawn last frame, and
     * listScrollY an offset from 0 down to minus the overflow.
     */
    static int listMaxHeight;
    static int listContentHeight;
    static int listScrollY;
    /**
     * Low-health flash: flashTimer counts HP-bar draws from 0 to 10, then flashPhase toggles
     * between 0 and 1, so the colour changes every eleventh draw.
     */
    private static int flashPhase;
    private static int flashTimer;
    /**
     * Small centred option popup. It is shown while popupItems is non-null, popupSelection marks
     * the highlighted line, and closePopup hides it.
     */
    static byte popupSelection;
    static String[] popupItems;
    /**
     * List used by page 8 and by the help menu. showMenu fills it, drawPopupList paints it, and
     * the row values are item positions.
     */
    static PagedList popupList;
    PagedList giftList;
    MessageBox giftBox;
    /**
     * While true, stat numbers count up from statBase toward statBase plus statMax instead of
     * showing the hero's value. Page 2's paint clears it, together with all the arrays, once every
     * statDone entry is true.
     */
    static boolean statCountingMode;
    /**
     * Indicator drawn next to a number while it is still counting. enterScreen loads it only for
     * page 9, together with levelupAnims.
     */
    static Image gaugeImage;
    /**
     * Counting arrays indexed by stat: 0 to 7 for the eight page 2 stats, 8 for max HP and 9 for
     * max SP. statCurrent climbs from 0 to statMax, and statDelta holds the indicator's rise for
     * each stat.
     */
    static int[] statBase;
    static int[] statMax;
    static int[] statCurrent;
    static short[] statDelta;
    /**
     * Ten level-up effects, one per stat index. They start hidden and each hides itself again
     * after its last frame.
     */
    static AnimPlayer[] levelupAnims;
    /**
     * Set per stat once its count and its effect have both finished.
     */
    static boolean[] statDone;
    /**
     * Skill map scroll origin. Page 3 sets cursorX/Y and viewX/Y to the same clamped value each
     * frame, and drawMapItems translates by viewX/Y.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Top-left of the focused skill node in map coordinates. The view is centred on it, and the
     * focus frame is drawn around it.
     */
    short focusX;
    short focusY;
    private short viewX;
    private short viewY;

    /**
     * Starts on the icon bar page. initialized stays false until enterScreen has run.
     */
    public GameMenuScreen() {
        screenState = 1;
        initialized = false;
    }

    /**
     * Prepares the current page. It loads each image or animation the page needs only while the
     * field is still null, builds the page's lists and sets the first subState. initialized is
     * turned on only at the end, so if any step throws, the exception is printed and paint keeps
     * drawing nothing.
     */
    public final void enterScreen() {
        try {
            // drawTextBox builds its box only while tooltipBox is null. Clearing it here makes the
            // new page's hint text appear.
            tooltipBox = null;
            initialized = false;
            if (Config.debug) {
                ResourceCache.clearAll();
            }
            // Frees memory and waits 200 ms before loading images. An interrupted sleep is
            // ignored.
            if (Config.gcOnLoad) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                }
            }
            // The five digit sets are reloaded on every entry, unlike the images below, which load
            // once.
            BorderDrawer.loadDigitSet(1);
            BorderDrawer.loadDigitSet(2);
            BorderDrawer.loadDigitSet(3);
            BorderDrawer.loadDigitSet(4);
            BorderDrawer.loadDigitSet(5);
            if (screenState == 1 && menuIconsImage == null) {
                menuIconsImage = ResourceCache.loadImage("/sys/menuicon01.png", 0);
                menuIconsSelected = ResourceCache.loadImage("/sys/menuicon02.png", 0);
            }
            if (screenState == 2 && statusImage == null) {
                statusImage = ResourceCache.loadImage("/sys/status000.png", 0);
                // For example, a 120 by 100 sheet gives 60 by 25 tiles: two columns and four rows.
                statusWidth = statusImage.getWidth() / 2;
                statusHeight = statusImage.getHeight() / 4;
                ResourceCache.loadImage("/sys/lingwu.png", 0);
            }
            if (screenState == 3) {
                if (textImage == null) {
                    textImage = ResourceCache.loadImage("/sys/wenzi01.png", 0);
                }
                // frameImage and iconImage are created together, so the null test on frameImage
                // guards both.
                if (frameImage == null) {
                    frameImage = ResourceCache.loadImage("/sys/biankuang03.png", 0);
                    // darkened copy of the skill icon sheet for skills that are not yet usable
                    byte[] iconBytes = PngImageTool.adjustBrightness(ResourceCache.loadBytes("/icon/10.png", 0), 60);
                    iconImage = Image.createImage(iconBytes, 0, iconBytes.length);
                }
            }
            // Pages 2, 5 and 6 draw hero panels in mode 1, so they need attackAnim. Page 3 uses
            // mode 2 and pages 4 and 5 use mode 3.
            if ((screenState == 2 || screenState == 5 || screenState == 6) && attackAnim == null) {
                attackAnim = new AnimPlayer();
                attackAnim.load("/sys/menuani1.av", "/sys/pics", 0);
            }
            if (screenState == 3 && skillAnim == null) {
                skillAnim = new AnimPlayer();
                skillAnim.load("/sys/menuani2.av", "/sys/pics", 0);
            }
            if ((screenState == 4 || screenState == 5) && itemAnim == null) {
                itemAnim = new AnimPlayer();
                itemAnim.load("/sys/menuani3.av", "/sys/pics", 0);
            }
            // arrowSideImage and wordImage are loaded together under one null test. wordImage is
            // cut into six label rows whose size drawHeroStatRows reads.
            if ((screenState == 2 || screenState == 3 || screenState == 4 || screenState == 5 || screenState == 6)
                    && wordImage == null) {
                arrowSideImage = ResourceCache.loadImage("/sys/arrow07.png", 0);
                wordImage = ResourceCache.loadImage("/sys/wenzi03.png", 0);
                arrowWidth = wordImage.getWidth();
                arrowRowHeight = wordImage.getHeight() / 6;
            }
            if (screenState == 6) {
                if (titleImage == null) {
                    titleImage = ResourceCache.loadImage("/sys/wenzi11.png", 0);
                }
                if (subtitleImage == null) {
                    subtitleImage = ResourceCache.loadImage("/sys/wenzi10.png", 0);
                }
            }
            if (screenState == 5) {
                if (bottomBarImage == null) {
                    bottomBarImage = ResourceCache.loadImage("/sys/wenzi12.png", 0);
                }
                if (categoryTabsImage == null) {
                    categoryTabsImage = ResourceCache.loadImage("/sys/wenzi05.png", 0);
                }
            }
            if (screenState == 8) {
                if (helpTitleImage == null) {
                    helpTitleImage = ResourceCache.loadImage("/sys/wenzi06.png", 0);
                }
                if (gameSettingsImage == null) {
                    gameSettingsImage = ResourceCache.loadImage("/sys/wenzi08.png", 0);
                }
            }
            // Both quest-page images are loaded together, and only when both are still missing.
            if (taskBarImage == null && taskIconImage == null && screenState == 7) {
                taskBarImage = ResourceCache.loadImage("/sys/wenzi02.png", 0);
                taskIconImage = ResourceCache.loadImage("/sys/icon01.png", 0);
            }
            if (screenState == 4 && dividerImage == null) {
                dividerImage = ResourceCache.loadImage("/sys/wenzi04.png", 0);
            }
            if (screenState == 4 && cancelImage == null) {
                cancelImage = ResourceCache.loadImage("/sys/biankuang04.png", 0);
            }
            if (screenState == 9) {
                if (menuBgImage == null) {
                    menuBgImage = ResourceCache.loadImage("/sys/menubg00.jpg", 0);
                }
                if (gaugeImage == null) {
                    gaugeImage = ResourceCache.loadImage("/sys/arrow03.png", 0);
                    // One level-up effect per stat index 0 to 9, matching the indices used by
                    // drawStatCounter.
                    levelupAnims = new AnimPlayer[10];
                    for (byte b = 0; b < levelupAnims.length; b++) {
                        levelupAnims[b] = new AnimPlayer();
                        levelupAnims[b].load("/sys/levelup01.av", "/sys/pics", 0);
                        levelupAnims[b].visible = false;
                    }
                }
                if (dotImage == null) {
                    dotImage = ResourceCache.loadImage("/sys/dot01.png", 0);
                }
            }
            // Pages 1 and 2 have no lists to build. Every other page picks its first mode here.
            if (screenState != 1 && screenState != 2) {
                if (screenState == 3) {
                    // The skill map opens centred on the first skill of the current hero.
                    focusFirstSkill();
                    subState = 1;
                } else if (screenState == 4) {
                    // selectedSlot is reset before rebuilding because rebuildSlotList builds the
                    // list for that slot and rebuildEquipList clamps it.
                    EquipData.init();
                    selectedSlot = 0;
                    rebuildEquipList();
                    rebuildSlotList();
                    subState = 3;
                } else if (screenState == 5) {
                    // All four category lists are built up front. Each rebuild clamps and applies
                    // the shared listIndex, and listE is built inline below from bag entries of
                    // item type 4, the type that rebuildBagList leaves out.
                    rebuildBagList();
                    listC.highlightFocus = false;
                    rebuildEquipBagList();
                    listB.highlightFocus = false;
                    rebuildMaterialList();
                    listD.highlightFocus = false;
                    GameData.refreshBag();
                    if (listE == null) {
                        listE = new PagedList();
                        listE.spacing = Config.listSpacing;
                        listE.layoutMode = 1;
                    } else {
                        listE.clear();
                    }
                    Image image = null;
                    byte iconWidth = 0;
                    byte iconHeight = 0;
                    byte iconFrame = 0;
                    // special items (type 4) from the bag
                    for (short s1 = 0; GameData.bagItems != null && s1 < GameData.bagItems.length; s1++) {
                        short itemIdx;
                        if ((itemIdx = GameData.itemIndex(GameData.bagItems[s1][0])) >= 0
                                && GameData.itemTypes[itemIdx] == 4) {
                            if (GameData.itemIconInfo != null) {
                                byte icon;
                                image = EquipData.iconImage(icon = GameData.itemIconInfo[itemIdx][0]);
                                iconWidth = EquipData.iconSize(icon)[0];
                                iconHeight = EquipData.iconSize(icon)[1];
                                // Icon frames are stored starting at 1, so 1 is taken off to get
                                // the tile index.
                                iconFrame = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                            }
                            // The row value is the item id and the count is
                            // GameData.bagItems[s1][1].
                            listE.addItem(GameData.itemNames[itemIdx], image, iconWidth, iconHeight, iconFrame,
                                    GameData.bagItems[s1][0], GameData.bagItems[s1][1], 3618615);
                        }
                    }
                    // listIndex is first clamped to the last row, then becomes the selection. For
                    // example, 5 rows with listIndex 9 gives a selection of 4.
                    if (listE.getItemCount() > 0) {
                        listE.selected = 0;
                        if (listIndex >= listE.getItemCount()) {
                            listIndex = (short) (listE.getItemCount() - 1);
                        } else {
                            listE.selected = listIndex;
                        }
                        listE.selected = listIndex;
                    }
                    listE.highlightFocus = false;
                    // After all four lists are built, the shared row goes back to 0 and the page
                    // opens on the category tabs in subState 7.
                    listIndex = 0;
                    subState = 7;
                } else if (screenState == 7) {
                    taskCursor = 0;
                    rebuildQuestList();
                    subState = 14;
                } else if (screenState == 8) {
                    // The list has four or five entries. The settings entry is added only when
                    // Config.showSettingsMenu is set, so the positions of the entries after it
                    // depend on that flag.
                    Vector vector = new Vector();
                    vector.addElement("\u50a8\u5b58\u8bb0\u5f55");
                    vector.addElement("\u8bfb\u53d6\u8bb0\u5f55");
                    if (Config.showSettingsMenu) {
                        vector.addElement("\u6e38\u620f\u8bbe\u7f6e");
                    }
                    vector.addElement("\u6e38\u620f\u5e2e\u52a9");
                    vector.addElement("\u8fd4\u56de\u6807\u9898");
                    menuItems = new String[vector.size()];
                    for (byte b = 0; b < menuItems.length; b++) {
                        menuItems[b] = vector.elementAt(b).toString();
                    }
                    // showMenu puts these labels into popupList, which paint draws for subState
                    // 16.
                    showMenu(menuItems, true, true);
                    subState = 16;
                } else if (screenState == 6) {
                    // loadGiftImage reads giftList.selected, so the list must be rebuilt first.
                    rebuildGiftList();
                    loadGiftImage();
                    subState = 22;
                } else if (screenState == 9) {
                    subState = 24;
                }
            }
            initialized = true;
            if (Config.debug) {
                ResourceCache.clearAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the current page. It returns early while a sub screen owns the display or while ready
     * or initialized is false, derives the header, body and bottom bar bands from the screen size
     * on every frame, then branches on screenState and subState. Any exception is printed and the
     * rest of the frame is skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            // While a sub screen is active it gets the whole paint and nothing of this menu is
            // drawn.
            if (AppHost.instance.gameScreen.hasSubScreen) {
                if (AppHost.instance.gameScreen.subScreen != null) {
                    AppHost.instance.gameScreen.subScreen.paint(graphics);
                }
                return;
            }
            if (!ready) {
                return;
            }
            if (!initialized) {
                return;
            }
            // Margins by width: below 240 they are 8 and 8, from 240 to 319 they are 25 and 15,
            // and from 320 up they are 40 and 15.
            contentX = 8;
            contentY = 8;
            if (AppHost.instance.screenWidth >= 320) {
                contentX = 40;
                contentY = 15;
            } else if (AppHost.instance.screenWidth >= 240) {
                contentX = 25;
                contentY = 15;
            }
            bottomBarHeight = DrawUtil.fontHeight + 10;
            // The header is tall (65 plus contentY plus 6) except on page 7 and on page 5 outside
            // subStates 12 and 13, where it is 14 plus contentY plus 6. At contentY 15 that is 86
            // or 35 pixels.
            if (screenState != 7 && (screenState != 5 || subState == 12 || subState == 13)) {
                bodyHeight = 65 + contentY + 6;
            } else {
                bodyHeight = 14 + contentY + 6;
            }
            // For example, on a 320 pixel tall screen with a 16 pixel font: the bottom bar is 26,
            // the header 86, the body 208, and bottomBarTop is 294.
            bodyTop = bodyHeight;
            bodyBoxHeight = AppHost.instance.screenHeight - bottomBarHeight - bodyHeight;
            bottomBarTop = bodyTop + bodyBoxHeight;
            // Pages 2 to 7 share this frame: three background bands, the outer border, and
            // decorative strips along the top of the body and 16 pixels above its bottom.
            if (screenState >= 2 && screenState <= 4 || screenState == 5 || screenState == 6 || screenState == 7) {
                drawPanelBackground1(graphics, 0, 0, AppHost.instance.screenWidth, bodyHeight);
                drawPanelBackground2(graphics, 0, bodyTop, AppHost.instance.screenWidth, bodyBoxHeight);
                drawPanelBackground3(graphics, 0, bottomBarTop, AppHost.instance.screenWidth, bottomBarHeight);
                drawPanelFrame(graphics, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                drawCardBackground(graphics, 0, bodyTop, AppHost.instance.screenWidth);
                drawCardBackgroundWide(graphics, 0, bodyTop + bodyBoxHeight - 16, AppHost.instance.screenWidth);
            }
            if (screenState == 1) {
                if (menuIconsSelected != null && menuIconsImage != null) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 0, AppHost.instance.screenHeight,
                            AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                    // The icon bar is 26 pixels tall and sits 14 pixels above the bottom edge.
                    int barY = AppHost.instance.screenHeight - 14 - 26;
                    // Each cell is one seventh of the sheet width plus 2. With a 280 pixel sheet
                    // the cell is 42. A 240 pixel screen then fits (240 minus 20) divided by 42,
                    // which is 5 icons, and startX is (240 minus 210) divided by 2, which is 15.
                    int cellWidth = menuIconsImage.getWidth() / 7 + 2;
                    visibleCount = (byte) ((AppHost.instance.screenWidth - 20) / cellWidth);
                    if (visibleCount > 7) {
                        visibleCount = 7;
                    }
                    byte startX = (byte) ((AppHost.instance.screenWidth - visibleCount * cellWidth) / 2);
                    // The bar reaches 10 pixels beyond the outer icons on each side.
                    drawMenuBar(graphics, startX - 10, barY, AppHost.instance.screenWidth - 2 * (startX - 10), 26);
                    // Slides the window just enough to show menuIndex. With 5 visible icons and
                    // menuIndex 6, menuScroll becomes 2 and icons 2 to 6 are shown.
                    if (menuIndex < menuScroll) {
                        menuScroll = menuIndex;
                    }
                    if (menuIndex > menuScroll + visibleCount - 1) {
                        menuScroll = (byte) (menuIndex - visibleCount + 1);
                    }
                    for (byte item = menuScroll; item < 7 && item < menuScroll + visibleCount; item++) {
                        int lift;
                        // The selected icon sits 5 pixels higher, and its row from the
                        // selected-state sheet rises above the bar by scrollOffset.
                        if (menuIndex == item) {
                            lift = 5;
                            scrollOffset += 7;
                            if (scrollOffset > menuIconsImage.getHeight()) {
                                scrollOffset = (short) menuIconsImage.getHeight();
                                if (!scrollDone) {
                                    scrollOffset += 3;
                                    scrollDone = true;
                                }
                            }
                            DrawUtil.drawTile(graphics, menuIconsSelected, menuIconsSelected.getWidth(),
                                    menuIconsSelected.getHeight() / 7, item, startX + (item - menuScroll) * cellWidth,
                                    barY + 26 - 5 - 5 - scrollOffset, 36, 0);
                        } else {
                            lift = 0;
                        }
                        DrawUtil.drawTile(graphics, menuIconsImage, menuIconsImage.getWidth() / 7,
                                menuIconsImage.getHeight(), item, startX + (item - menuScroll) * cellWidth,
                                barY + 26 - 5 - lift, 36, 0);
                    }
                    // The side arrows sit 6 pixels outside the bar and move outward by
                    // AppHost.instance.arrowOffset.
                    int arrowX = startX - 10 - 6;
                    // On the frame that first loads the arrow image nothing more is drawn, so the
                    // arrows appear on the next frame.
                    if (GameMenu.arrowImage == null) {
                        GameMenu.arrowImage = ResourceCache.loadImage("/sys/arrow01.png", 1);
                        return;
                    }
                    DrawUtil.drawTile(graphics, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2,
                            GameMenu.arrowImage.getHeight(), 0, arrowX - AppHost.instance.arrowOffset, barY + 13, 6, 0);
                    DrawUtil.drawTile(graphics, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2,
                            GameMenu.arrowImage.getHeight(), 1,
                            AppHost.instance.screenWidth - arrowX + AppHost.instance.arrowOffset, barY + 13, 10, 0);
                }
            } else if (screenState == 2) {
                // Page 2 shows eight stats of the current hero in two columns and four rows, each
                // row with a tile from statusImage and a number.
                Hero hero = heroes[heroIndex];
                int left = contentX;
                drawHeroPanel(graphics, hero, left, contentY, 1);
                BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                        AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                short gap;
                // The height left over after four tile rows is split into five equal gaps, and a
                // negative result becomes 0. With a 208 pixel body and 25 pixel tiles the gap is
                // 21 and each row is 46 apart.
                if ((gap = (short) ((bodyBoxHeight - 4 * statusHeight) / 5)) < 0) {
                    gap = 0;
                }
                int rowHeight = statusHeight + gap;
                int columnWidth = (AppHost.instance.screenWidth - left * 2) / 2;
                int top = bodyTop + gap;
                Image digits = BorderDrawer.statDigits;
                byte digitWidth = BorderDrawer.statDigitWidth;
                byte digitHeight = BorderDrawer.statDigitHeight;
                int digitOffset = (statusHeight - digitHeight) / 2;
                // Stat b goes to column b mod 2 and row b divided by 2, so the order of the value
                // branches must match the order of the tiles in the status sheet.
                for (byte b = 0; b < 8; b++) {
                    int x = left + columnWidth * (b % 2);
                    int y = top + rowHeight * (b / 2);
                    DrawUtil.drawTile(graphics, statusImage, statusWidth, statusHeight, b, x, y, 20, 0);
                    int valueX = x + statusWidth + 10;
                    int value = 0;
                    if (b == 0) {
                        value = hero.strength();
                    } else if (b == 1) {
                        value = hero.attack();
                    } else if (b == 2) {
                        value = hero.agility();
                    } else if (b == 3) {
                        value = hero.defense();
                    } else if (b == 4) {
                        value = hero.intellect();
                    } else if (b == 5) {
                        value = hero.speed();
                    } else if (b == 6) {
                        value = hero.vitality();
                    } else if (b == 7) {
                        value = hero.luck();
                    }
                    // In counting mode the number is drawn by drawStatCounter with the same index
                    // b, which also advances that stat's count.
                    if (!statCountingMode) {
                        DrawUtil.drawNumber(graphics, value, valueX, y + digitOffset, digits, digitWidth, digitHeight, 20);
                    } else {
                        drawStatCounter(graphics, digits, digitWidth, digitHeight, valueX, y + digitOffset, b);
                    }
                    // A divider runs under each pair of stats.
                    if (b % 2 == 1) {
                        drawDividerLines(graphics, 25, y + statusHeight + gap / 2, AppHost.instance.screenWidth - 50);
                    }
                }
                StringBuffer buffer = new StringBuffer();
                // Counting mode ends only when every stat has finished. Clearing the arrays makes
                // the next frame show plain values.
                if (statCountingMode && statBase != null && statMax != null && statCurrent != null && statDone != null) {
                    boolean allDone = true;
                    for (byte b = 0; b < statDone.length; b++) {
                        if (!statDone[b]) {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone) {
                        statCountingMode = false;
                        statCurrent = null;
                        statMax = null;
                        statBase = null;
                        statDelta = null;
                        statDone = null;
                    }
                }
                // This hint is used only when tooltipBox is null, so it stays fixed until
                // enterScreen or switchHero clears the box. The switch-hero part is added only
                // when there is more than one hero.
                buffer.append("<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u8fdb\u5165<1>\u7ecf\u8109\u754c\u9762</>\uff0c\u6253\u901a\u6216\u5347\u7ea7<1>\u7ecf\u8109\uff0c\u63d0\u5347\u80fd\u529b</>");
                if (heroes.length > 1) {
                    buffer.append("\uff0c\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269\u3002");
                }
                int textHeight = AppHost.instance.screenHeight - (bottomBarTop + 5);
                drawTextBox(graphics, buffer.toString(), 23, bottomBarTop, AppHost.instance.screenWidth - 46, textHeight);
            } else if (screenState == 3) {
                if (!AppHost.instance.softKeysHidden) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                }
                // Page 3 shows either the skill map (subState 1) or the detail text of the
                // selected skill (subState 2), then a hint about the selected skill in the bottom
                // box.
                Hero hero = heroes[heroIndex];
                int left = contentX;
                try {
                    drawHeroPanel(graphics, hero, left, contentY, 2);
                    int top = bodyTop + 6;
                    int width = AppHost.instance.screenWidth - left * 2;
                    int height = bodyBoxHeight - 12;
                    StringBuffer buffer = new StringBuffer();
                    if (Config.debugMode) {
                        graphics.setColor(16711680);
                        graphics.drawRect(left, top, width, height);
                    }
                    if (subState == 1) {
                        // keep the focused skill node in the middle of the view
                        short scrollX = (short) (focusX - width / 2);
                        short scrollY = (short) (focusY - height / 2);
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                        if (scrollY < 0) {
                            scrollY = 0;
                        }
                        cursorX = scrollX;
                        cursorY = scrollY;
                        viewX = cursorX;
                        viewY = cursorY;
                        // Left and right arrows sit at mid-height outside the view, and the two
                        // halves of arrowUpImage sit above and below it. Each image is loaded on
                        // the first frame and drawn from the next one.
                        if (GameMenu.arrowImage == null) {
                            GameMenu.arrowImage = ResourceCache.loadImage("/sys/arrow01.png", 0);
                        } else {
                            DrawUtil.drawTile(graphics, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2,
                                    GameMenu.arrowImage.getHeight(), 0, left - AppHost.instance.arrowOffset,
                                    top + height / 2, 10, 0);
                            DrawUtil.drawTile(graphics, GameMenu.arrowImage, GameMenu.arrowImage.getWidth() / 2,
                                    GameMenu.arrowImage.getHeight(), 1, left + width + AppHost.instance.arrowOffset,
                                    top + height / 2, 6, 0);
                        }
                        if (arrowUpImage == null) {
                            arrowUpImage = ResourceCache.loadImage("/sys/arrow02.png", 0);
                        } else {
                            BorderDrawer.drawRegion(graphics, arrowUpImage, 0, 0, arrowUpImage.getWidth(),
                                    arrowUpImage.getHeight() >> 1, 0, left + width / 2,
                                    top - AppHost.instance.arrowOffset, 33);
                            BorderDrawer.drawRegion(graphics, arrowUpImage, 0, arrowUpImage.getHeight() >> 1,
                                    arrowUpImage.getWidth(), arrowUpImage.getHeight() >> 1, 0, left + width / 2,
                                    top + height + AppHost.instance.arrowOffset, 17);
                        }
                        // The clip keeps the translated map inside the body box. Restoring the
                        // full-screen clip afterwards lets the text box below draw outside it.
                        graphics.setClip(left, top, width, height);
                        drawMapItems(graphics, left, top);
                        graphics.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                    } else if (subState == 2) {
                        // The translation uses the height measured on the previous frame.
                        // Skill.render returns the new height, and the scroll bar gets the thumb
                        // size and position as percentages. With 100 visible, 250 content and a
                        // scroll of -60, both come out at 40.
                        listMaxHeight = height;
                        graphics.setClip(0, top, AppHost.instance.screenWidth, listMaxHeight);
                        if (listContentHeight > listMaxHeight) {
                            graphics.translate(0, listScrollY);
                        }
                        if ((listContentHeight = Skill.render(graphics, heroes[heroIndex], selectedSkill, left, top,
                                width)) > listMaxHeight) {
                            graphics.translate(0, -listScrollY);
                            BorderDrawer.drawScrollBar(graphics, AppHost.instance.screenWidth - left, top, listMaxHeight,
                                    PagedList.borderColor, PagedList.fillColor, listMaxHeight * 100 / listContentHeight,
                                    Math.abs(listScrollY) * 100 / (listContentHeight - listMaxHeight), 3);
                        }
                        graphics.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                    }
                    // The result is the position of the skill in the hero's skill array, or
                    // negative if the hero has not learned it.
                    short skillSlot = GameData.findSkill(heroes[heroIndex].skills, selectedSkill);
                    short skillIndex;
                    // An unknown skill ends the frame without a hint box.
                    if ((skillIndex = Skill.indexOfSkill(selectedSkill)) < 0) {
                        return;
                    }
                    buffer.append(Skill.skillNames[skillIndex]);
                    // Skills whose type is 3 get no single-or-all target note. A learned skill
                    // takes the target mode from the hero's copy, otherwise from the skill table.
                    if (Skill.typeOf(selectedSkill)[0] != 3) {
                        if (skillSlot >= 0) {
                            buffer.append(hero.skills[skillSlot].targetMode == 1 ? "\uff0c<1>\u5355\u4f53</>"
                                    : "\uff0c<1>\u5168\u4f53</>");
                        } else {
                            buffer.append(Skill.skillTargetModes[skillIndex] == 1 ? "\uff0c<1>\u5355\u4f53</>"
                                    : "\uff0c<1>\u5168\u4f53</>");
                        }
                    }
                    // For a learned skill, text is added only once the requirement from
                    // Skill.secondaryBonus is met or absent. The upgrade prompt then depends on
                    // the skill not being maxed and on attrs[28] being above 0, the same attribute
                    // drawHeroPanel mode 2 shows as a number.
                    if (skillSlot >= 0) {
                        short required = Skill.secondaryBonus(selectedSkill);
                        short current = heroes[heroIndex].skills[skillSlot].schoolCostSpent(heroes[heroIndex]);
                        if (required <= 0 || current >= required) {
                            if (!heroes[heroIndex].skills[skillSlot].isMaxed()) {
                                if (heroes[heroIndex].attrs[28] > 0) {
                                    buffer.append("<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u5347\u7ea7\uff01");
                                } else {
                                    buffer.append("\uff0c" + Hero.statNames[12]
                                            + "\u4e0d\u591f\uff0c\u65e0\u6cd5\u5347\u7ea7\uff01");
                                }
                            } else {
                                buffer.append("\uff0c\u5df2\u8fbe\u5230<1>\u6700\u9ad8\u7b49\u7ea7</>\uff01");
                            }
                        }
                    } else {
                        buffer.append("\uff0c<1>\u672a\u5b66\u4e60\u8be5\u6280\u80fd</>");
                        // For an unlearned skill, Skill.primaryBonus is treated as an item id.
                        // When that item exists, the message depends on whether the bag holds at
                        // least one.
                        short bookId;
                        if ((bookId = Skill.primaryBonus(selectedSkill)) > 0
                                && GameData.itemIndex(bookId) >= 0) {
                            if (GameData.countOf(bookId) > 0) {
                                buffer.append("\uff0c\u5305\u88f9\u4e2d<1>\u6709</>\u6b64\u6280\u80fd\u4e66\uff0c<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u5b66\u4e60\u8be5\u6280\u80fd\uff01");
                            } else {
                                buffer.append("\uff0c\u5305\u88f9\u4e2d<1>\u65e0</>\u6b64\u6280\u80fd\u4e66\uff0c\u65e0\u6cd5\u9886\u609f\u6b64\u6280\u80fd\uff01");
                            }
                        }
                    }
                    int textHeight = AppHost.instance.screenHeight - (bottomBarTop + 5);
                    drawTextBox(graphics, buffer.toString(), 23, bottomBarTop, AppHost.instance.screenWidth - 46,
                            textHeight);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (screenState == 5) {
                // Page 5: subStates 7 to 11 are the list views drawn by drawEquipMenu, 12 and 13
                // are hero target views, and any other value draws only the shared background.
                if (subState != 7 && subState != 8 && subState != 9 && subState != 10 && subState != 11) {
                    if (subState != 12 && subState != 13) {
                        return;
                    }
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    if (subState == 13) {
                        // subState 13 shows the target hero and a note taken from
                        // GameData.itemTargets for the item selected in listC, where 1 picks the
                        // first message and any other value the second.
                        drawHeroPanel(graphics, heroes[pendingSlots[slotIndex]], contentX, contentY, 1);
                        short itemIdx;
                        if ((itemIdx = GameData.itemIndex(listC.getSelectedValue())) >= 0) {
                            if (GameData.itemTargets[itemIdx] == 1) {
                                graphics.setColor(16711680);
                                graphics.drawString("\u5bf9\u5355\u4f53\u4f7f\u7528", contentX, bodyTop + 10, 20);
                            } else {
                                graphics.setColor(16711680);
                                graphics.drawString("\u5bf9\u5168\u4f53\u4f7f\u7528", contentX, bodyTop + 10, 20);
                            }
                        }
                    } else if (subState == 12) {
                        // subState 12 uses the compact mode 3 panel, which adds stat rows with the
                        // change the chosen equipment would make.
                        drawHeroPanel(graphics, heroes[pendingSlots[slotIndex]], contentX, contentY, 3);
                    }
                    StringBuffer buffer = new StringBuffer();
                    if (heroes.length > 1) {
                        buffer.append("\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269\uff0c");
                    }
                    buffer.append("\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    // drawBottomText redraws its text every frame, so this hint follows the hero
                    // count without any box reset.
                    drawBottomText(graphics, buffer.toString(), bottomBarTop);
                } else {
                    drawEquipMenu(graphics, contentX);
                }
            } else if (screenState == 4) {
                drawHeroDetail(graphics, heroes[heroIndex], contentX, contentY);
            } else if (screenState == 7) {
                drawMenuContent(graphics, contentX);
            } else if (screenState == 8) {
                // Page 8 is not in the shared-frame range above, so it paints its own full-screen
                // background. It draws nothing while popupList is missing or empty.
                int left = contentX;
                int titleY = contentY;
                if (popupList == null || popupList.getItemCount() <= 0) {
                    return;
                }
                drawPanelBackground1(graphics, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                drawPanelFrame(graphics, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                // The list starts one font height plus 8 below the title and is ten characters
                // wide, centred.
                int listY = titleY + DrawUtil.fontHeight + 8;
                int listWidth = 10 * DrawUtil.charWidth;
                int listX = AppHost.instance.screenWidth - listWidth >> 1;
                // subState 16 is the main list, 19 and 20 are the save slot views, 18 the help
                // title list, 21 one help text, and 17 the volume view.
                if (subState == 16) {
                    if (helpTitleImage != null) {
                        graphics.drawImage(helpTitleImage, AppHost.instance.screenWidth >> 1, titleY, 17);
                    }
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    drawPopupList(graphics, listX, listY, listWidth, AppHost.instance.screenHeight - listY * 2,
                            DrawUtil.fontHeight + 8);
                    return;
                }
                if (subState == 19 || subState == 20) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    if (gameSettingsImage != null) {
                        // The two halves of gameSettingsImage serve as titles: the top half for
                        // subState 19 and the bottom half for 20.
                        int frame = subState == 20 ? 1 : 0;
                        DrawUtil.drawTile(graphics, gameSettingsImage, gameSettingsImage.getWidth(),
                                gameSettingsImage.getHeight() >> 1, (byte) frame, AppHost.instance.screenWidth >> 1,
                                titleY, 17, 0);
                    }
                    GameData.drawSaveSlots(graphics, saveCursor, left, listY, AppHost.instance.screenWidth - left * 2);
                    return;
                }
                if (subState == 18) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    DrawUtil.drawOutlinedString(graphics, "\u6e38\u620f\u5e2e\u52a9", AppHost.instance.screenWidth >> 1,
                            titleY, 11867911, 16776944, 17);
                    drawPopupList(graphics, listX, listY, listWidth, AppHost.instance.screenHeight - listY * 2,
                            DrawUtil.fontHeight + 8);
                    return;
                }
                if (subState == 21) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 2, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    DrawUtil.drawOutlinedString(graphics, helpTitles[popupList.selected],
                            AppHost.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                    int boxWidth = AppHost.instance.screenWidth - left * 2;
                    int boxHeight = AppHost.instance.screenHeight - listY * 2;
                    // The help box is built from the selected entry the first time it is drawn and
                    // reused until helpBox is set back to null.
                    if (helpBox == null) {
                        helpBox = new MessageBox();
                        helpBox.setPosition(left, listY);
                        helpBox.setSize(boxWidth, boxHeight);
                        helpBox.addLine("        " + helpTexts[popupList.selected], "|", 3618615);
                        helpBox.layout();
                    }
                    helpBox.paint(graphics, 0);
                    return;
                }
                if (subState == 17) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 2, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    DrawUtil.drawOutlinedString(graphics, "\u6e38\u620f\u8bbe\u7f6e", AppHost.instance.screenWidth >> 1,
                            titleY, 11867911, 16776944, 17);
                    GameMenu.drawVolume(graphics, Config.volume);
                }
            } else if (screenState == 6) {
                drawGiftScreen(graphics, contentX, contentY);
            } else if (screenState == 9) {
                drawHeroInfo(graphics, heroes[heroIndex]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the rectangle with a solid colour, then tiles the image from its top-left corner,
     * rounding the row and column counts up so the edges are covered. For a 50 pixel height and a
     * 16 pixel tile, 50 divided by 16 is 3 with 2 left over, so 4 rows are drawn and the clip
     * trims the last. The clip is then reset to the full screen, not to what the caller had set.
     */
    private static void fillTiledRect(Graphics graphics, int x, int y, int width, int height, int color, Image tile) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (tile != null) {
            graphics.setClip(x, y, width, height);
            int rows = height / tile.getHeight();
            if (height % tile.getHeight() != 0) {
                rows++;
            }
            int columns = width / tile.getWidth();
            if (width % tile.getWidth() != 0) {
                columns++;
            }
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    graphics.drawImage(tile, x + column * tile.getWidth(), y + row * tile.getHeight(), 20);
                }
            }
            graphics.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        }
    }

    /**
     * Header band background. The tile image loads on first use, and the solid colour shows until
     * then.
     */
    public static void drawPanelBackground1(Graphics graphics, int x, int y, int width, int height) {
        if (bg1Image == null) {
            bg1Image = ResourceCache.loadImage("/sys/menubg01.png", 0);
        }
        fillTiledRect(graphics, x, y, width, height, 15717000, bg1Image);
    }

    public static void drawPanelBackground2(Graphics graphics, int x, int y, int width, int height) {
        if (bg2Image == null) {
            bg2Image = ResourceCache.loadImage("/sys/menubg02.png", 0);
        }
        fillTiledRect(graphics, x, y, width, height, 14456913, bg2Image);
    }

    public static void drawPanelBackground3(Graphics graphics, int x, int y, int width, int height) {
        if (bg3Image == null) {
            bg3Image = ResourceCache.loadImage("/sys/menubg03.png", 0);
        }
        fillTiledRect(graphics, 0, y, width, height, 14263951, bg3Image);
    }

    /**
     * Outer panel border including the corner ornaments.
     */
    public static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height, true);
    }

    /**
     * Draws four nested one-pixel rectangles inset 0 to 3 pixels. When withCorners is set, one
     * corner image is placed at the top-left and, through BorderDrawer.drawRegion with transform
     * codes 2, 1 and 3, at the other three corners. The call that loads the corner image returns
     * before drawing corners.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean withCorners) {
        graphics.setColor(7297863);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16510955);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
        graphics.setColor(12426385);
        graphics.drawRect(x + 3, y + 3, width - 6 - 1, height - 6 - 1);
        if (withCorners) {
            if (frameBorderImage == null) {
                frameBorderImage = ResourceCache.loadImage("/sys/biankuang01.png", 0);
                return;
            }
            graphics.drawImage(frameBorderImage, x, y, 20);
            BorderDrawer.drawRegion(graphics, frameBorderImage, 0, 0, frameBorderImage.getWidth(),
                    frameBorderImage.getHeight(), 2, x + width, y, 24);
            BorderDrawer.drawRegion(graphics, frameBorderImage, 0, 0, frameBorderImage.getWidth(),
                    frameBorderImage.getHeight(), 1, x, y + height, 36);
            BorderDrawer.drawRegion(graphics, frameBorderImage, 0, 0, frameBorderImage.getWidth(),
                    frameBorderImage.getHeight(), 3, x + width, y + height, 40);
        }
    }

    /**
     * Tiles a strip across the screen at the given y, then puts the side image at both ends. Each
     * missing image is loaded and the call returns, so the full strip can take two frames to
     * appear.
     */
    public static void drawCardBackground(Graphics graphics, int x, int y, int width) {
        if (topBgImage == null) {
            topBgImage = ResourceCache.loadImage("/sys/menubg04.png", 0);
            return;
        }
        int tiles = width / topBgImage.getWidth();
        if (width % topBgImage.getWidth() != 0) {
            tiles++;
        }
        for (int i = 0; i < tiles; i++) {
            graphics.drawImage(topBgImage, 0 + i * topBgImage.getWidth(), y, 20);
        }
        if (sideBgImage == null) {
            sideBgImage = ResourceCache.loadImage("/sys/menubg06.png", 0);
            return;
        }
        graphics.drawImage(sideBgImage, 0, y, 20);
        BorderDrawer.drawRegion(graphics, sideBgImage, 0, 0, sideBgImage.getWidth(), sideBgImage.getHeight(), 2,
                AppHost.instance.screenWidth, y, 24);
    }

    /**
     * Same as drawCardBackground with the lower strip image. The side image is placed at both ends
     * through drawRegion with transform codes 1 and 3.
     */
    public static void drawCardBackgroundWide(Graphics graphics, int x, int y, int width) {
        if (bottomBgImage == null) {
            bottomBgImage = ResourceCache.loadImage("/sys/menubg05.png", 0);
            return;
        }
        int tiles = width / bottomBgImage.getWidth();
        if (width % bottomBgImage.getWidth() != 0) {
            tiles++;
        }
        for (int i = 0; i < tiles; i++) {
            graphics.drawImage(bottomBgImage, 0 + i * bottomBgImage.getWidth(), y, 20);
        }
        if (sideBgImage == null) {
            sideBgImage = ResourceCache.loadImage("/sys/menubg06.png", 0);
            return;
        }
        BorderDrawer.drawRegion(graphics, sideBgImage, 0, 0, sideBgImage.getWidth(), sideBgImage.getHeight(), 1, 0, y,
                20);
        BorderDrawer.drawRegion(graphics, sideBgImage, 0, 0, sideBgImage.getWidth(), sideBgImage.getHeight(), 3,
                AppHost.instance.screenWidth, y, 24);
    }

    /**
     * Draws the hero header. Mode 1 shows portrait, name, HP, MP and a bar built from attrs[1]
     * over attrs[2]. Mode 2 replaces that bar with the attrs[28] number. Mode 3 uses a half-width
     * bar, no HP or MP bars and no portrait image, and adds stat rows. The bars move right by the
     * width of the animation's frame 1 bounds, so the portrait never overlaps them.
     */
    private void drawHeroPanel(Graphics graphics, Hero hero, int x, int y, int mode) {
        int barX = x;
        int barY = y + 4;
        if (mode == 3) {
            barY = y + 1;
        }
        short faceWidth = 0;
        AnimPlayer anim = null;
        if (mode == 1) {
            anim = attackAnim;
        } else if (mode == 2) {
            anim = skillAnim;
        } else if (mode == 3) {
            anim = itemAnim;
        }
        if (anim != null) {
            short[] bounds;
            if ((bounds = anim.frameBounds(1)) != null) {
                faceWidth = bounds[2];
            }
            barX = x + faceWidth;
        }
        // The right margin matches the left one x. In mode 3 the bar ends at the middle of the
        // screen.
        int barWidth = AppHost.instance.screenWidth - barX - x;
        if (mode == 3) {
            barWidth = AppHost.instance.screenWidth / 2 - barX;
        }
        // A kind-0 bar is only the empty frame. It sits behind the name image, which is centred on
        // it.
        drawStatBar(graphics, hero, barWidth, barX - 2, barY + 13 - 7, null, null, 0, 0, 0, 2);
        nameImage = ResourceCache.loadImage("/sys/name0" + hero.id + ".png", 0);
        if (nameImage != null) {
            graphics.drawImage(nameImage, barX + barWidth / 2, barY - 4, 17);
        }
        // Bar tops are barY plus 6, 21, 36 and 51. Mode 2 puts its number label just below the MP
        // bar.
        if (mode != 3) {
            drawStatBar(graphics, hero, barWidth, barX - 2, barY + 26 + 2 - 7, BorderDrawer.hpDigits,
                    BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, 1, 1);
            drawStatBar(graphics, hero, barWidth, barX - 2, barY + 39 + 4 - 7, BorderDrawer.mpDigits,
                    BorderDrawer.mpDigits, BorderDrawer.mpDigitWidth, BorderDrawer.mpDigitHeight, 2, 1);
            if (mode == 1) {
                drawStatBar(graphics, hero, barWidth, barX - 2, barY + 52 + 6 - 7, BorderDrawer.numberDigits,
                        BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 3, 1);
            } else if (mode == 2 && textImage != null) {
                int textX = barX - 20;
                int textY = barY + 39 + 6 + 3;
                graphics.drawImage(textImage, textX, textY, 20);
                DrawUtil.drawNumber(graphics, heroes[heroIndex].attrs[28], textX + textImage.getWidth() + 5,
                        textY + (textImage.getHeight() - BorderDrawer.numberDigitHeight) / 2, BorderDrawer.numberDigits,
                        BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 20);
            }
        }
        if (anim != null) {
            anim.setPosition(x, y);
            if (mode != 3) {
                faceImage = ResourceCache.loadImage("/face/sys" + hero.id + ".png", 0);
                if (faceImage != null) {
                    graphics.drawImage(faceImage, x + 1, y + 1, 20);
                }
            }
            anim.paint(graphics);
        }
        // attrs[0] is drawn to the left of the bars.
        DrawUtil.drawNumber(graphics, hero.attrs[0], barX - 6, barY + 4, BorderDrawer.numberDigits,
                BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 24);
        // Side arrows for switching heroes appear only with more than one hero, at half the header
        // height, moved outward by arrowOffset.
        if (heroes.length > 1 && arrowSideImage != null) {
            BorderDrawer.drawRegion(graphics, arrowSideImage, 0, 0, arrowSideImage.getWidth() / 2,
                    arrowSideImage.getHeight(), 0, x + 5 - AppHost.instance.arrowOffset, bodyHeight / 2, 10);
            BorderDrawer.drawRegion(graphics, arrowSideImage, arrowSideImage.getWidth() / 2, 0,
                    arrowSideImage.getWidth() / 2, arrowSideImage.getHeight(), 0,
                    AppHost.instance.screenWidth - x - 5 + AppHost.instance.arrowOffset, bodyHeight / 2, 6);
        }
        // Mode 3 puts the stat rows just below the name bar.
        if (mode == 3) {
            drawHeroStatRows(graphics, hero, contentX, barY + 13 + 2);
        }
    }

    /**
     * Shows text in the shared tooltipBox. The box is created with this text only when it is null,
     * always at x 25, and later calls redraw the old text, so callers must null tooltipBox to
     * change it. Empty text draws nothing.
     */
    private static void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height) {
        if (!"".equals(text)) {
            if (tooltipBox == null) {
                tooltipBox = new MessageBox();
                tooltipBox.setPosition(25, y + 2);
                tooltipBox.setSize(width - 4, height);
                tooltipBox.addLine(text, null, 3618615);
            }
            tooltipBox.draw(graphics, 0, 0);
        }
    }

    /**
     * Draws a scrolling line of text in the bottom bar. Unlike drawTextBox it takes the text it is
     * given on every call.
     */
    public static void drawBottomText(Graphics graphics, String text, int top) {
        if (!"".equals(text)) {
            int height = AppHost.instance.screenHeight - (top + 2 + 5);
            BorderDrawer.drawMarqueeText(graphics, text, 23, top + 2, AppHost.instance.screenWidth - 46, height, 8, 1,
                    3618615);
        }
    }

    /**
     * Page 9. It returns at once when the hero has no talents. The footer sits below menuBgImage
     * when that image is loaded. The points number and the node positions from TalentNode are
     * moved by offsets chosen from the exact screen size, with defaults for other sizes. subState
     * 24 shows a one-line summary, and 25 adds a scrolling detail panel.
     */
    private void drawHeroInfo(Graphics graphics, Hero hero) {
        if (hero.talents == null) {
            return;
        }
        int footerHeight = 2 * DrawUtil.fontHeight + 10;
        int footerTop = AppHost.instance.screenHeight - footerHeight;
        if (menuBgImage != null) {
            footerTop = menuBgImage.getHeight();
            footerHeight = AppHost.instance.screenHeight - menuBgImage.getHeight();
            drawPanelBackground3(graphics, 0, footerTop, AppHost.instance.screenWidth, footerHeight);
            drawPanelFrame(graphics, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            graphics.drawImage(menuBgImage, 0, 0, 20);
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                    AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
        }
        // These fixed positions line up with menuBgImage at each listed width, and other widths
        // use the first pair.
        int pointsX = 186;
        int pointsY = 13;
        if (AppHost.instance.screenWidth == 176) {
            pointsX = 130;
            pointsY = 8;
        } else if (AppHost.instance.screenWidth == 208) {
            pointsX = 155;
            pointsY = 8;
        } else if (AppHost.instance.screenWidth == 320) {
            pointsX = 260;
            pointsY = 13;
        } else if (AppHost.instance.screenWidth == 360) {
            pointsX = 300;
            pointsY = 16;
        }
        DrawUtil.drawNumber(graphics, heroes[heroIndex].attrs[27], pointsX, pointsY, BorderDrawer.statDigits,
                BorderDrawer.statDigitWidth, BorderDrawer.statDigitHeight, 20);
        int offsetX = 0;
        int offsetY = 0;
        if (AppHost.instance.screenWidth == 176 && AppHost.instance.screenHeight == 220) {
            offsetX = 0;
            offsetY = 6;
        } else if (AppHost.instance.screenWidth == 208 && AppHost.instance.screenHeight == 208) {
            offsetX = 16;
            offsetY = 0;
        } else if (AppHost.instance.screenWidth == 240 && AppHost.instance.screenHeight == 268) {
            offsetX = 31;
            offsetY = 25;
        } else if (AppHost.instance.screenWidth == 320 && AppHost.instance.screenHeight == 240) {
            offsetX = 71;
            offsetY = 15;
        } else if (AppHost.instance.screenWidth == 360) {
            offsetX = 60;
            offsetY = 14;
        }
        // A dot marks each talent whose requirements the hero does not meet yet.
        if (dotImage != null) {
            for (byte b = 0; b < hero.talents.length; b++) {
                short[] position;
                if ((position = TalentNode.getPosEnd(hero.talents[b].nodeId)) != null
                        && !hero.talents[b].meetsRequirements(hero)) {
                    graphics.drawImage(dotImage, position[0] + offsetX, position[1] + offsetY, 20);
                }
            }
        }
        short[] cursor;
        // The cursor frame is 43 by 13 at the selected tab's start position, and drawArrowFrame
        // grows it by 4 on each side.
        if ((cursor = TalentNode.getPosStart(selectedTab)) != null) {
            drawArrowFrame(graphics, cursor[0] + 4 + offsetX, cursor[1] + 3 + offsetY, 43, 13);
        }
        byte node;
        // A negative index means the hero has no talent for the selected tab, so no footer text is
        // drawn.
        if ((node = TalentNode.indexOf(hero, selectedTab)) < 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        if (subState == 24) {
            buffer.append(hero.talents[node].label).append("\uff0c");
            if (hero.talents[node].meetsRequirements(hero)) {
                buffer.append(hero.talents[node].level).append("\u7ea7\uff0c");
                if (ItemShop.unlockedStageB && hero.talents[node].isFull()) {
                    buffer.append("\u8fbe\u5230\u9876\u7ea7\uff0c");
                }
            } else {
                buffer.append("\u5c1a\u672a\u6253\u901a\uff0c");
            }
            buffer.append("<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u67e5\u770b\u76f8\u5173<1>\u4fe1\u606f</>");
        } else if (subState == 25) {
            // The panel is inset 50 pixels from each side and starts at y 35. Content gets 8
            // pixels of padding, so it starts at (58, 43) and is the screen width minus 116 wide.
            // The scroll bar sits at the screen width minus 58.
            int boxWidth = AppHost.instance.screenWidth - 100;
            int boxHeight = AppHost.instance.screenHeight - 35 - footerHeight - 5;
            drawPanelBackground1(graphics, 50, 35, boxWidth, boxHeight);
            drawPanelFrame(graphics, 50, 35, boxWidth, boxHeight);
            int innerWidth = boxWidth - 16;
            listMaxHeight = boxHeight - 16;
            if (Config.debugMode) {
                graphics.setColor(16711680);
                graphics.drawRect(58, 43, AppHost.instance.screenWidth - 116, listMaxHeight);
            }
            graphics.setClip(0, 43, AppHost.instance.screenWidth, listMaxHeight);
            // The same scroll scheme as the skill detail: translate by the previous frame's
            // height, then measure again.
            if (listContentHeight > listMaxHeight) {
                graphics.translate(0, listScrollY);
            }
            if ((listContentHeight = hero.talents[node].draw(graphics, hero, 58, 43,
                    AppHost.instance.screenWidth - 116)) > listMaxHeight) {
                graphics.translate(0, -listScrollY);
                BorderDrawer.drawScrollBar(graphics, innerWidth + 58, 43, listMaxHeight, PagedList.borderColor,
                        PagedList.fillColor, listMaxHeight * 100 / listContentHeight,
                        Math.abs(listScrollY) * 100 / (listContentHeight - listMaxHeight), 3);
            }
            graphics.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            buffer.append(hero.talents[node].label).append("\uff0c");
            if (hero.talents[node].meetsRequirements(hero)) {
                buffer.append(hero.talents[node].level).append("\u7ea7");
                if (hero.talents[node].cost > 0) {
                    buffer.append("<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u5347\u7ea7\u3002");
                }
            } else {
                buffer.append("\u5c1a\u672a\u6253\u901a\u3002");
            }
        }
        drawTextBox(graphics, buffer.toString(), 23, footerTop, AppHost.instance.screenWidth - 46, footerHeight - 5);
    }

    /**
     * Blinking corner marks placed 4 pixels outside the given box.
     */
    public static void drawArrowFrame(Graphics graphics, int x, int y, int width, int height) {
        drawArrowCorners(graphics, x, y, width, height, true, true);
    }

    /**
     * Places the four quarters of cornerImage at the corners. When blink is set and the tick is a
     * multiple of 7, each corner moves 1 pixel outward. expand grows the box by 4 on every side,
     * so (100, 50, 43 by 13) becomes (96, 46, 51 by 21). On the frame that loads the image nothing
     * is drawn.
     */
    private static void drawArrowCorners(Graphics graphics, int x, int y, int width, int height, boolean blink,
            boolean expand) {
        if (cornerImage == null) {
            cornerImage = ResourceCache.loadImage("/sys/arrow06.png", 0);
            return;
        }
        int shift = 0;
        if (blink && AppHost.instance.tick % 7 == 0) {
            shift = 1;
        }
        int cornerWidth = cornerImage.getWidth() / 2;
        int cornerHeight = cornerImage.getHeight() / 2;
        if (expand) {
            x -= 4;
            y -= 4;
            width += 8;
            height += 8;
        }
        BorderDrawer.drawRegion(graphics, cornerImage, 0, 0, cornerWidth, cornerHeight, 0, x - shift, y - shift, 20);
        BorderDrawer.drawRegion(graphics, cornerImage, cornerWidth, 0, cornerWidth, cornerHeight, 0,
                x + width - cornerWidth + shift, y - shift, 20);
        BorderDrawer.drawRegion(graphics, cornerImage, 0, cornerHeight, cornerWidth, cornerHeight, 0, x - shift,
                y + height - cornerHeight + shift, 20);
        BorderDrawer.drawRegion(graphics, cornerImage, cornerWidth, cornerHeight, cornerWidth, cornerHeight, 0,
                x + width - cornerWidth + shift, y + height - cornerHeight + shift, 20);
    }

    /**
     * Page 4. subStates 3 and 5 show two columns, equipped items on the left and bag items for
     * selectedSlot on the right, with the highlighted header frame showing which side has focus.
     * subStates 4 and 6 show the description of the equipped item or of the selected bag item. Any
     * open popup is drawn centred in the body on top.
     */
    private void drawHeroDetail(Graphics graphics, Hero hero, int x, int y) {
        try {
            drawHeroPanel(graphics, hero, x, y, 3);
            StringBuffer buffer = new StringBuffer();
            int top = bodyTop + 3;
            if (subState != 3 && subState != 5) {
                if (subState == 4 || subState == 6) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 2, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                    // The description is built once. detailBox must be nulled for another item to
                    // show.
                    if (detailBox == null) {
                        detailBox = new MessageBox();
                        detailBox.setPosition(x, top);
                        detailBox.setSize(AppHost.instance.screenWidth - x * 2, bodyBoxHeight - 10);
                        if (subState == 4 && hero.equipment[selectedSlot] != null) {
                            hero.equipment[selectedSlot].describe(detailBox, 0);
                        } else if (subState == 6 && itemLists[selectedSlot].getItemCount() > 0) {
                            short uid = itemLists[selectedSlot].getSelectedValue();
                            short found = -1;
                            for (short s = 0; GameData.equipBag != null && GameData.equipBag[selectedSlot] != null
                                    && s < GameData.equipBag[selectedSlot].length; s++) {
                                if (GameData.equipBag[selectedSlot][s].uid == uid) {
                                    found = s;
                                    break;
                                }
                            }
                            GameData.equipBag[selectedSlot][found].describe(detailBox, 0);
                        }
                        detailBox.layout();
                    }
                    detailBox.paint(graphics, 2);
                }
            } else {
                if (!AppHost.instance.softKeysHidden) {
                    BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                            AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
                }
                int listTop = 0;
                if (dividerImage != null) {
                    // subState 3 uses frames 0 and 3 of the header sheet and subState 5 uses
                    // frames 1 and 2, so the highlight moves to the side that has focus.
                    byte leftFrame = (byte) (subState == 3 ? 0 : 1);
                    byte rightFrame = (byte) (subState == 3 ? 3 : 2);
                    byte frameWidth = (byte) (dividerImage.getWidth() >> 1);
                    byte frameHeight = (byte) (dividerImage.getHeight() >> 1);
                    DrawUtil.drawTile(graphics, dividerImage, frameWidth, frameHeight, leftFrame, x + 5, top, 20, 0);
                    DrawUtil.drawTile(graphics, dividerImage, frameWidth, frameHeight, rightFrame,
                            AppHost.instance.screenWidth / 2 + 5, top, 20, 0);
                    listTop = top + frameHeight + 3;
                }
                drawDividerLines(graphics, x + 5, listTop, AppHost.instance.screenWidth - 2 * (x + 5));
                // Each column is half the screen minus the left margin. Both lists stretch from
                // below the headers to the bottom of the body.
                short listWidth = (short) ((AppHost.instance.screenWidth >> 1) - x);
                short listY = (short) (listTop + 3);
                short listHeight = (short) (bodyTop + bodyBoxHeight - listY);
                drawPagedList(graphics, leftList, x, listY, listWidth, listHeight);
                short rightX = (short) (AppHost.instance.screenWidth / 2);
                drawPagedList(graphics, itemLists[selectedSlot], rightX, listY, listWidth, listHeight);
                if (subState == 3) {
                    if (!AppHost.instance.softKeysHidden && popupItems == null) {
                        if (heroes.length > 1) {
                            buffer.append("\u6309\u201c * \u201d\u6216\u201c # \u201d\u952e\u5207\u6362\u4eba\u7269");
                        }
                        buffer.append("\u6309<img>/sys/wenzi29.png</><1>\u62165\u952e</>\u64cd\u4f5c\u88c5\u5907");
                    }
                } else if (GameData.equipBag != null && GameData.equipBag[selectedSlot] != null) {
                    buffer.append(EquipData.slotNames[selectedSlot] + "\u6570\u91cf\uff1a")
                            .append(GameData.equipBag[selectedSlot].length);
                    buffer.append(" ; \u88c5\u5907\u5305\u88f9\u5bb9\u91cf\uff1a").append(GameData.equipCap);
                }
            }
            int textHeight = AppHost.instance.screenHeight - (bottomBarTop + 3);
            drawTextBox(graphics, buffer.toString(), 23, bottomBarTop, AppHost.instance.screenWidth - 46, textHeight);
            // The popup is four glyphs plus 4 pixels wide and one font line per option plus 10
            // pixels tall.
            if (popupItems != null) {
                int popupWidth = 4 * BorderDrawer.glyphWidth + 4;
                int popupHeight = popupItems.length * DrawUtil.fontHeight + 10;
                drawPopup(graphics, (AppHost.instance.screenWidth - popupWidth) / 2,
                        bodyTop + (bodyBoxHeight - popupHeight) / 2, popupWidth, popupHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the row height to one font line plus 2 and sets the bounds before every paint, so a
     * list can be moved between frames.
     */
    private static void drawPagedList(Graphics graphics, PagedList list, int x, int y, int width, int height) {
        list.setItemSize(width, DrawUtil.fontHeight + 2);
        list.setBounds(x, y, width, height);
        list.paint(graphics);
    }

    /**
     * Page 7. subState 14 shows the quest category tabs and the quest list. subState 15 shows the
     * selected quest on a full-screen panel with a scrolling body.
     */
    private void drawMenuContent(Graphics graphics, int left) {
        int top = bodyTop;
        if (subState == 14) {
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                    AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            if (taskBarImage != null) {
                // The tabs are centred with 12 pixel gaps. taskBarImage is cut into four rows, and
                // tab b uses row 2b when selected and row 2b plus 1 otherwise.
                int tabsX = (AppHost.instance.screenWidth - InfoPanel.tabCount * taskBarImage.getWidth()
                        - (InfoPanel.tabCount - 1) * 12) / 2;
                for (byte b = 0; b < InfoPanel.tabCount; b++) {
                    if (taskCursor == b) {
                        BorderDrawer.drawRegion(graphics, taskBarImage, 0, taskBarImage.getHeight() / 4 * b << 1,
                                taskBarImage.getWidth(), taskBarImage.getHeight() / 4, 0,
                                tabsX + b * (taskBarImage.getWidth() + 12), 8, 20);
                    } else {
                        BorderDrawer.drawRegion(graphics, taskBarImage, 0,
                                taskBarImage.getHeight() / 4 * ((b << 1) + 1), taskBarImage.getWidth(),
                                taskBarImage.getHeight() / 4, 0, tabsX + b * (taskBarImage.getWidth() + 12), 8, 20);
                    }
                }
            }
            if (tasks == null) {
                graphics.setColor(255);
                graphics.drawString("\u5f53\u524d\u65e0\u4efb\u52a1", AppHost.instance.screenWidth / 2,
                        AppHost.instance.screenHeight / 2 - DrawUtil.fontHeight / 2, 17);
                return;
            }
            int listHeight = bodyBoxHeight;
            short listX = (short) left;
            int listWidth = AppHost.instance.screenWidth - listX * 2;
            short listY = (short) top;
            if (taskList != null) {
                taskList.setItemSize(listWidth, DrawUtil.fontHeight + 2);
                taskList.setBounds(listX, listY, listWidth, listHeight);
                taskList.paint(graphics);
            }
            drawBottomText(graphics,
                    "\u6309\u5de6\u8f6f\u952e\u67e5\u770b\u201c\u4efb\u52a1\u8be6\u7ec6\u4fe1\u606f\u201d\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de",
                    AppHost.instance.screenHeight - bottomBarHeight);
        } else if (subState == 15) {
            // The detail view paints its own backgrounds over the whole screen. Quests for which
            // isMain is true use the upper half of taskIconImage and the rest use the lower half.
            int footerHeight = DrawUtil.fontHeight + 10;
            int footerTop = AppHost.instance.screenHeight - footerHeight;
            drawPanelBackground2(graphics, 0, 0, AppHost.instance.screenWidth, footerTop);
            drawPanelBackground3(graphics, 0, footerTop, AppHost.instance.screenWidth, footerHeight);
            drawPanelFrame(graphics, 0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            drawCardBackgroundWide(graphics, 0, footerTop - 16, AppHost.instance.screenWidth);
            BorderDrawer.drawSoftKeys(graphics, (byte) 2, 3, AppHost.instance.screenHeight - 3,
                    AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            byte iconWidth = 0;
            byte iconHeight = 0;
            if (taskIconImage != null) {
                iconWidth = (byte) taskIconImage.getWidth();
                iconHeight = (byte) (taskIconImage.getHeight() / 2);
                if (tasks[taskList.selected].isMain()) {
                    BorderDrawer.drawRegion(graphics, taskIconImage, 0, 0, iconWidth, iconHeight, 0, left, 8, 20);
                } else {
                    BorderDrawer.drawRegion(graphics, taskIconImage, 0, iconHeight, iconWidth, iconHeight, 0, left, 8,
                            20);
                }
            }
            String title = tasks[taskList.selected].title;
            // A title wider than the space left of the icon scrolls as a marquee. Otherwise it is
            // drawn plainly.
            if (DrawUtil.font.stringWidth(title) > AppHost.instance.screenWidth - (left + iconWidth + left)) {
                BorderDrawer.drawMarqueeText(graphics, title, left + iconWidth, 8,
                        AppHost.instance.screenWidth - (left + iconWidth + left), DrawUtil.fontHeight, 8, 1, 3618615);
            } else {
                graphics.setColor(3618615);
                graphics.drawString(title, left + iconWidth, 8, 20);
            }
            // The divider sits 13 pixels below the taller of the icon and one text line.
            int dividerY = (byte) (iconHeight > DrawUtil.fontHeight ? (short) iconHeight : DrawUtil.fontHeight) + 8 + 5;
            drawDividerLines(graphics, 25, dividerY, AppHost.instance.screenWidth - 50);
            int textTop = dividerY + 7;
            listMaxHeight = footerTop - textTop;
            if (Config.debugMode) {
                graphics.setColor(16711680);
                graphics.drawRect(left, textTop, AppHost.instance.screenWidth - left * 2, listMaxHeight);
            }
            graphics.setClip(0, textTop, AppHost.instance.screenWidth, listMaxHeight);
            if (listContentHeight > listMaxHeight) {
                graphics.translate(0, listScrollY);
            }
            if ((listContentHeight = tasks[taskList.selected].drawDetails(graphics, left, textTop,
                    AppHost.instance.screenWidth - left * 2)) > listMaxHeight) {
                graphics.translate(0, -listScrollY);
                BorderDrawer.drawScrollBar(graphics, AppHost.instance.screenWidth - left, textTop, listMaxHeight,
                        PagedList.borderColor, PagedList.fillColor, listMaxHeight * 100 / listContentHeight,
                        Math.abs(listScrollY) * 100 / (listContentHeight - listMaxHeight), 3);
            }
            graphics.setClip(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        }
    }

    /**
     * Scrolls whichever long text is showing. Key 1 moves toward the top and key 6 toward the end,
     * by the font height capped at 16. Nothing moves unless the content is taller than the view.
     * With 250 content and 100 visible the limit is -150: from -144, one step down of 16 reaches
     * -160 and is clamped to -150.
     */
    public static void scrollContent(int key) {
        byte step = 16;
        if (DrawUtil.fontHeight < 16) {
            step = (byte) DrawUtil.fontHeight;
        }
        if (key == 1) {
            if (listContentHeight > listMaxHeight && (listScrollY += step) > 0) {
                listScrollY = 0;
                return;
            }
        } else if (key == 6 && listContentHeight > listMaxHeight
                && (listScrollY -= step) < -(listContentHeight - listMaxHeight)) {
            listScrollY = -(listContentHeight - listMaxHeight);
        }
    }

    /**
     * Key 42 ('*') moves to the previous hero and key 35 ('#') to the next, wrapping at both ends.
     * The hint box is cleared so the next frame builds text for the new hero.
     */
    public static void switchHero(int key) {
        if (key == 42) {
            if (heroIndex > 0) {
                heroIndex--;
            } else {
                heroIndex = (byte) (heroes.length - 1);
            }
        } else if (key == 35) {
            if (heroIndex < heroes.length - 1) {
                heroIndex++;
            } else {
                heroIndex = 0;
            }
        }
        tooltipBox = null;
    }

    /**
     * kind selects the value: 0 is an empty frame, 1 is attrs[3] over maxHp, 2 is attrs[5] over
     * maxSp, and 3 is attrs[1] over attrs[2]. style 1 draws bar and numbers, 2 the bar only, and 3
     * numbers only. The fill is value times (width minus 4) divided by max. At width 100, 30 of
     * 500 fills 5 pixels, and any positive value that rounds to 0 still fills 1.
     */
    public static void drawStatBar(Graphics graphics, Hero hero, int width, int x, int y, Image maxDigits,
            Image valueDigits, int digitWidth, int digitHeight, int kind, int style) {
        short fill = 0;
        if (style == 1 || style == 2) {
            if (kind == 1) {
                fill = (short) (hero.attrs[3] * (width - 4) / hero.maxHp());
            } else if (kind == 2) {
                fill = (short) (hero.attrs[5] * (width - 4) / hero.maxSp());
            } else if (kind == 3) {
                fill = (short) (hero.attrs[1] * (width - 4) / hero.attrs[2]);
            }
            if (fill == 0) {
                if (kind == 1 && hero.attrs[3] > 0) {
                    fill = 1;
                } else if (kind == 2 && hero.attrs[5] > 0) {
                    fill = 1;
                } else if (kind == 3 && hero.attrs[1] > 0) {
                    fill = 1;
                }
            }
        }
        // A rounded frame with a dark track 3 pixels tall inside it, then the coloured fill for
        // the kind.
        if (style == 1 || style == 2) {
            graphics.setColor(12426385);
            graphics.drawRoundRect(x, y, width, 6, 6, 6);
            graphics.setColor(16510955);
            graphics.fillRoundRect(x, y + 1, width - 1, 5, 5, 5);
            if (kind == 0) {
                return;
            }
            graphics.setColor(3092273);
            graphics.fillRect(x + 2, y + 2, width - 4, 3);
            if (fill > 0 && kind == 1) {
                // low health flashes between two colours
                if (hero.attrs[3] < hero.maxHp() / 2) {
                    if (flashPhase == 0) {
                        graphics.setColor(13120016);
                    } else {
                        graphics.setColor(16776960);
                    }
                    if (flashTimer < 10) {
                        flashTimer++;
                    } else {
                        flashTimer = 0;
                        if (++flashPhase >= 2) {
                            flashPhase = 0;
                        }
                    }
                } else {
                    graphics.setColor(13120016);
                }
                graphics.fillRect(x + 2, y + 2, fill, 3);
            }
            if (fill > 0 && kind == 2) {
                graphics.setColor(4490180);
                graphics.fillRect(x + 2, y + 2, fill, 3);
            }
            if (fill > 0 && kind == 3) {
                graphics.setColor(4381502);
                graphics.fillRect(x + 2, y + 2, fill, 3);
            }
        }
        // Numbers sit 9 pixels above a style 1 bar, or at y itself for style 3. The current value
        // ends just left of a short slanted line at the bar's centre, and the maximum starts just
        // right of it.
        if (style == 1 || style == 3) {
            int textY = y - 9;
            if (style == 3) {
                textY = y;
            }
            int centerX = x + width / 2;
            if (AppHost.instance.screenWidth != 128) {
                graphics.setColor(3539200);
                graphics.drawLine(centerX - 2, textY + 6, centerX + 2, textY + 2);
            }
            if (AppHost.instance.screenWidth != 128) {
                if (kind == 1) {
                    DrawUtil.drawNumber(graphics, hero.attrs[3], centerX - 2, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                    // In counting mode the maximum HP and SP come from drawStatCounter with
                    // indices 8 and 9 instead of the hero's value.
                    if (!statCountingMode) {
                        DrawUtil.drawNumber(graphics, hero.maxHp(), centerX + 2, textY, maxDigits, digitWidth,
                                digitHeight, 20);
                        return;
                    }
                    drawStatCounter(graphics, maxDigits, digitWidth, digitHeight, centerX + 2, textY, 8);
                    return;
                }
                if (kind == 2) {
                    DrawUtil.drawNumber(graphics, hero.attrs[5], centerX - 2, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                    if (!statCountingMode) {
                        DrawUtil.drawNumber(graphics, hero.maxSp(), centerX + 2, textY, maxDigits, digitWidth,
                                digitHeight, 20);
                        return;
                    }
                    drawStatCounter(graphics, maxDigits, digitWidth, digitHeight, centerX + 2, textY, 9);
                    return;
                }
                if (kind == 3) {
                    DrawUtil.drawNumber(graphics, hero.attrs[1], centerX - 2, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                    DrawUtil.drawNumber(graphics, hero.attrs[2], centerX + 2, textY, maxDigits, digitWidth,
                            digitHeight, 20);
                    return;
                }
            } else {
                if (kind == 1) {
                    DrawUtil.drawNumber(graphics, hero.attrs[3], x + width - 4, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                    return;
                }
                if (kind == 2) {
                    DrawUtil.drawNumber(graphics, hero.attrs[5], x + width - 4, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                    return;
                }
                if (kind == 3) {
                    DrawUtil.drawNumber(graphics, hero.attrs[1], x + width - 4, textY, valueDigits, digitWidth,
                            digitHeight, 24);
                }
            }
        }
    }

    /**
     * Only page 1 changes the page here: icons 0 to 6 map to pages 2, 3, 4, 5, 6, 7 and 8, and
     * opening page 6 stops effects first. Page 9 is not reached from the bar. enterScreen runs on
     * every call, so calling this on another page reloads that page.
     */
    public final void selectMenuItem() {
        if (screenState == 1) {
            if (menuIndex == 0) {
                screenState = 2;
            } else if (menuIndex == 1) {
                screenState = 3;
            } else if (menuIndex == 2) {
                screenState = 4;
            } else if (menuIndex == 3) {
                screenState = 5;
            } else if (menuIndex == 5) {
                screenState = 7;
            } else if (menuIndex == 6) {
                screenState = 8;
            } else if (menuIndex == 4) {
                screenState = 6;
                EffectUtil.stopAll();
            }
        }
        enterScreen();
    }

    /**
     * Moves right with wrap-around from 6 to 0 and restarts the rise animation. It does nothing
     * outside page 1.
     */
    public final void nextMenuItem() {
        if (screenState == 1) {
            if (menuIndex < 6) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
            scrollOffset = 0;
            scrollDone = false;
        }
    }

    /**
     * Moves left with wrap-around from 0 to 6 and restarts the rise animation.
     */
    public final void previousMenuItem() {
        if (screenState == 1) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = 6;
            }
            scrollOffset = 0;
            scrollDone = false;
        }
    }

    /**
     * True when the bag item chosen in the right column is not restricted or the current hero
     * meets its requirement. It expects the selected row's uid to exist in GameData.equipBag for
     * selectedSlot.
     */
    public final boolean canEquipSelected() {
        short uid = itemLists[selectedSlot].getSelectedValue();
        int found = -1;
        for (int i = 0; GameData.equipBag != null && GameData.equipBag[selectedSlot] != null
                && i < GameData.equipBag[selectedSlot].length; i++) {
            if (GameData.equipBag[selectedSlot][i].uid == uid) {
                found = i;
                break;
            }
        }
        boolean allowed = false;
        if (!GameData.equipBag[selectedSlot][found].restricted
                || GameData.equipBag[selectedSlot][found].meetsRequirement(heroes[heroIndex])) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Puts the selected bag item into the current hero's slot and removes it from the bag. The
     * item it replaces, if its typeId is above 0, is appended to the end of that slot's bag. The
     * hero is then recalculated, both page 4 lists are rebuilt, and focus returns to the equipped
     * column.
     */
    public final void equipSelected() {
        short uid = itemLists[selectedSlot].getSelectedValue();
        int found = -1;
        for (int i = 0; GameData.equipBag != null && GameData.equipBag[selectedSlot] != null
                && i < GameData.equipBag[selectedSlot].length; i++) {
            if (GameData.equipBag[selectedSlot][i].uid == uid) {
                found = i;
                break;
            }
        }
        if (pendingRemove) {
            GameData.equipBag[selectedSlot][found].restricted = false;
            pendingRemove = false;
        }
        short oldType = 0;
        EquipData old = null;
        if (heroes[heroIndex].equipment[selectedSlot] != null) {
            oldType = heroes[heroIndex].equipment[selectedSlot].typeId;
            old = heroes[heroIndex].equipment[selectedSlot];
        }
        heroes[heroIndex].equipment[selectedSlot] = new EquipData();
        heroes[heroIndex].equipment[selectedSlot] = GameData.equipBag[selectedSlot][found];
        GameData.equipBag[selectedSlot] = GameData.removeAt(GameData.equipBag[selectedSlot], found);
        if (oldType > 0) {
            GameData.equipBag[selectedSlot] = GameData.append(GameData.equipBag[selectedSlot], old);
        }
        // Recalculation must come before the rebuilds so the rebuilt rows and any grey marks
        // reflect the new equipment.
        GameData.recalcHeroes(new Hero[]{heroes[heroIndex]});
        rebuildEquipList();
        rebuildSlotList();
        subState = 3;
    }

    /**
     * One row per equipment slot: an equipped item shows its type name, "+" and its enhance level,
     * coloured by its 1-based quality, with its uid as value. An empty slot shows the slot name
     * with cancelImage and value 0, so page 4 must have loaded cancelImage first. Items whose
     * typeId is unknown get no row, and selectedSlot is clamped to the rows that exist.
     */
    public final void rebuildEquipList() {
        if (leftList == null) {
            leftList = new PagedList();
            leftList.spacing = Config.listSpacing;
            leftList.layoutMode = 0;
        } else {
            leftList.clear();
        }
        leftList.highlightFocus = true;
        Image image = null;
        byte iconWidth = 0;
        byte iconHeight = 0;
        byte iconFrame = 0;
        for (short s1 = 0; heroes[heroIndex].equipment != null && s1 < heroes[heroIndex].equipment.length; s1++) {
            if (heroes[heroIndex].equipment[s1] != null) {
                short type;
                if ((type = EquipData.indexOf(heroes[heroIndex].equipment[s1].typeId)) >= 0) {
                    if (EquipData.iconTable != null) {
                        byte icon;
                        image = EquipData.iconImage(icon = EquipData.iconTable[type][0]);
                        iconWidth = EquipData.iconSize(icon)[0];
                        iconHeight = EquipData.iconSize(icon)[1];
                        iconFrame = (byte) (EquipData.iconTable[type][1] - 1);
                    }
                    int color = EquipData.qualityColors[heroes[heroIndex].equipment[s1].quality - 1];
                    leftList.addItem(EquipData.names[type] + "+" + heroes[heroIndex].equipment[s1].enhanceLevel, image,
                            iconWidth, iconHeight, iconFrame, heroes[heroIndex].equipment[s1].uid, 1, color);
                }
            } else {
                String label = EquipData.slotNames[s1] + "(\u65e0)";
                leftList.addItem(label, cancelImage, cancelImage.getWidth(), cancelImage.getHeight(), 0, 0, 1, 3618615);
            }
        }
        if (leftList.getItemCount() > 0) {
            leftList.selected = 0;
            if (selectedSlot >= leftList.getItemCount()) {
                selectedSlot = (byte) (leftList.getItemCount() - 1);
            } else {
                leftList.selected = (short) selectedSlot;
            }
            leftList.selected = (short) selectedSlot;
        }
    }

    /**
     * Fills the right column list for selectedSlot from that slot's bag, creating the eight-entry
     * array and the slot's list on first use. Rows the current hero cannot use are drawn grey. The
     * previous selection is kept when still in range, moved to the last row when past the end, and
     * set to 0 for an empty list.
     */
    public final void rebuildSlotList() {
        if (itemLists == null) {
            itemLists = new PagedList[8];
        }
        if (itemLists[selectedSlot] == null) {
            itemLists[selectedSlot] = new PagedList();
            itemLists[selectedSlot].spacing = Config.listSpacing;
            itemLists[selectedSlot].layoutMode = 0;
        } else {
            itemLists[selectedSlot].clear();
        }
        itemLists[selectedSlot].highlightFocus = false;
        Image image = null;
        byte iconWidth = 0;
        byte iconHeight = 0;
        byte iconFrame = 0;
        for (short s1 = 0; GameData.equipBag != null && GameData.equipBag[selectedSlot] != null
                && s1 < GameData.equipBag[selectedSlot].length; s1++) {
            short type;
            if ((type = EquipData.indexOf(GameData.equipBag[selectedSlot][s1].typeId)) >= 0) {
                if (EquipData.iconTable != null) {
                    byte icon;
                    image = EquipData.iconImage(icon = EquipData.iconTable[type][0]);
                    iconWidth = EquipData.iconSize(icon)[0];
                    iconHeight = EquipData.iconSize(icon)[1];
                    iconFrame = (byte) (EquipData.iconTable[type][1] - 1);
                }
                int color = EquipData.qualityColors[GameData.equipBag[selectedSlot][s1].quality - 1];
                // grey out what the current hero cannot use
                if (!GameData.equipBag[selectedSlot][s1].canUse(heroes[heroIndex])) {
                    color = 11184810;
                }
                itemLists[selectedSlot].addItem(EquipData.names[type] + "+" + GameData.equipBag[selectedSlot][s1].enhanceLevel,
                        image, iconWidth, iconHeight, iconFrame, GameData.equipBag[selectedSlot][s1].uid, 1, color);
            }
        }
        if (itemLists[selectedSlot].getItemCount() > 0 && itemLists[selectedSlot].selected >= 0) {
            if (itemLists[selectedSlot].selected >= itemLists[selectedSlot].getItemCount()) {
                itemLists[selectedSlot].selected = (byte) (itemLists[selectedSlot].getItemCount() - 1);
                return;
            }
        } else {
            itemLists[selectedSlot].selected = 0;
        }
    }

    /**
     * Lists every bag entry whose item type is not 4, with the item id as value and its count. The
     * bag is refreshed first, and the selection follows the clamped listIndex.
     */
    public final void rebuildBagList() {
        GameData.refreshBag();
        if (listC == null) {
            listC = new PagedList();
            listC.spacing = Config.listSpacing;
            listC.layoutMode = 1;
        } else {
            listC.clear();
        }
        Image image = null;
        byte iconWidth = 0;
        byte iconHeight = 0;
        byte iconFrame = 0;
        for (short s1 = 0; GameData.bagItems != null && s1 < GameData.bagItems.length; s1++) {
            short itemIdx;
            if ((itemIdx = GameData.itemIndex(GameData.bagItems[s1][0])) >= 0 && GameData.itemTypes[itemIdx] != 4) {
                if (GameData.itemIconInfo != null) {
                    byte icon;
                    image = EquipData.iconImage(icon = GameData.itemIconInfo[itemIdx][0]);
                    iconWidth = EquipData.iconSize(icon)[0];
                    iconHeight = EquipData.iconSize(icon)[1];
                    iconFrame = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                }
                listC.addItem(GameData.itemNames[itemIdx], image, iconWidth, iconHeight, iconFrame,
                        GameData.bagItems[s1][0], GameData.bagItems[s1][1], 3618615);
            }
        }
        if (listC.getItemCount() > 0) {
            listC.selected = 0;
            if (listIndex >= listC.getItemCount()) {
                listIndex = (short) (listC.getItemCount() - 1);
            } else {
                listC.selected = listIndex;
            }
            listC.selected = listIndex;
        }
    }

    /**
     * Reads the help file once into matching title and text arrays, one pair per parsed row, then
     * shows the titles in popupList. Later calls reuse the cached arrays.
     */
    public final void showHelpMenu() {
        if (helpTitles == null || helpTexts == null) {
            String[][] sections = DrawUtil.parseTable(DrawUtil.readText("/bin/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; sections != null && i < sections.length; i++) {
                helpTitles = DrawUtil.append(helpTitles, sections[i][0]);
                helpTexts = DrawUtil.append(helpTexts, sections[i][1]);
            }
        }
        showMenu(helpTitles, true, true);
    }

    /**
     * Draws each option one font line apart, centred, starting 5 pixels below the top. The option
     * at popupSelection is drawn outlined.
     */
    private static void drawPopup(Graphics graphics, int x, int y, int width, int height) {
        if (popupItems != null) {
            drawPanelBackground1(graphics, x, y, width, height);
            drawPanelFrame(graphics, x, y, width, height);
            int textY = y + 5;
            for (byte b = 0; b < popupItems.length; b++) {
                if (b == popupSelection) {
                    DrawUtil.drawOutlinedString(graphics, popupItems[b], x + width / 2, textY + DrawUtil.fontHeight * b,
                            16769628, 15626775, 17);
                } else {
                    graphics.setColor(3618615);
                    graphics.drawString(popupItems[b], x + width / 2, textY + DrawUtil.fontHeight * b, 17);
                }
            }
        }
    }

    /**
     * Hides the popup and resets the highlight, so the next popup opens on its first option.
     */
    public static void closePopup() {
        popupSelection = 0;
        popupItems = null;
    }

    /**
     * Replaces the rows of the shared popupList with items, using each position as its value, and
     * selects the first. centerText and wrapSelection are applied only when the list is first
     * created, so later calls keep the first settings. A null array leaves the list unchanged.
     */
    public static void showMenu(String[] items, boolean centerText, boolean wrapSelection) {
        if (items == null) {
            return;
        }
        if (popupList == null) {
            popupList = new PagedList();
            popupList.layoutMode = 0;
            popupList.centerText = centerText;
            popupList.centerList = wrapSelection;
        } else {
            popupList.clear();
        }
        for (byte b = 0; b < items.length; b++) {
            popupList.addItem(items[b], null, 0, 0, 0, b, 0, 3618615);
        }
        if (popupList.getItemCount() > 0) {
            popupList.selected = 0;
        }
    }

    public static void drawPopupList(Graphics graphics, int x, int y, int width, int height, int itemHeight) {
        if (popupList != null) {
            popupList.setItemSize(width, itemHeight);
            popupList.setBounds(x, y, width, height);
            popupList.paint(graphics);
        }
    }

    /**
     * A framed body-colour panel with fixed corner marks: no blink and no outward shift.
     */
    public static void drawMenuBar(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBackground2(graphics, x, y, width, height);
        graphics.setColor(12426385);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16510955);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        drawArrowCorners(graphics, x, y, width, height, false, false);
    }

    /**
     * One row per entry of GameData.artifacts, in the same order, so giftList.selected indexes
     * that array directly.
     */
    private void rebuildGiftList() {
        if (giftList == null) {
            giftList = new PagedList();
            giftList.layoutMode = 0;
            giftList.centerText = true;
        } else {
            giftList.clear();
        }
        for (byte b = 0; GameData.artifacts != null && b < GameData.artifacts.length; b++) {
            giftList.addItem(GameData.artifacts[b].name, null, 0, 0, 0, GameData.artifacts[b].id, 0, 3618615);
        }
        if (giftList.getItemCount() > 0) {
            giftList.selected = 0;
        }
    }

    /**
     * Page 6. subState 22 shows the artifact list on the right and the selected image on the left,
     * then an info row (how to obtain it, or level and owner) and a description. subState 23 shows
     * a hero with the artifacts attached to them. giftBox and detailBox are built once, so they
     * must be nulled when the selection changes.
     */
    private void drawGiftScreen(Graphics graphics, int left, int top) {
        StringBuffer buffer = new StringBuffer();
        if (subState == 22) {
            if (GameData.artifacts != null && pageImage != null) {
                // The list takes the right half of the header band. The image is centred in the
                // left quarter at half the header height.
                short listX = (short) (AppHost.instance.screenWidth / 2);
                short listY = (short) top;
                short listWidth = (short) (AppHost.instance.screenWidth / 2 - left);
                short listHeight = (short) (bodyHeight - top * 2);
                if (giftList != null) {
                    giftList.setItemSize(listWidth, DrawUtil.fontHeight);
                    giftList.setBounds(listX, listY, listWidth, listHeight);
                    giftList.paint(graphics);
                }
                graphics.drawImage(pageImage, AppHost.instance.screenWidth / 4, bodyHeight / 2, 3);
                if (GameData.artifacts[giftList.selected].owned) {
                    EffectUtil.drawVignette(graphics, AppHost.instance.screenWidth / 4 - pageImage.getWidth() / 2 + 2,
                            bodyHeight / 2 - pageImage.getHeight() / 2 + 2, pageImage.getWidth() - 4,
                            pageImage.getHeight() - 4, 10, 0, 0);
                }
                short infoTop = (short) (bodyHeight + 4);
                short lineHeight = DrawUtil.fontHeight;
                int rowHeight = subtitleImage.getHeight() > lineHeight ? subtitleImage.getHeight() : (int) lineHeight;
                String source = "";
                // For an item not owned, source[0] chooses the message: 3, 4, or any other value.
                if (!GameData.artifacts[giftList.selected].owned) {
                    if (GameData.artifacts[giftList.selected].source != null) {
                        short sourceKind;
                        if ((sourceKind = GameData.artifacts[giftList.selected].source[0]) == 3) {
                            source = "\u5b9d\u7bb1\u83b7\u53d6";
                        } else if (sourceKind == 4) {
                            source = "\u5267\u60c5\u83b7\u53d6";
                        } else {
                            source = "\u76f4\u63a5\u8d2d\u4e70";
                        }
                    }
                    if (giftBox == null) {
                        giftBox = new MessageBox();
                        giftBox.setPosition(left, infoTop);
                        giftBox.setSize(AppHost.instance.screenWidth - 2 * giftBox.x, rowHeight);
                        giftBox.appendText(source, 16711680);
                        giftBox.build(giftBox.segments, giftBox.segmentColors, giftBox.segmentImages);
                    }
                    buffer.append("\u6309\u5de6\u8f6f\u952e\u83b7\u53d6\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                } else {
                    byte level = GameData.artifacts[giftList.selected].level;
                    short owner = GameData.heroIndexOf(GameData.artifacts[giftList.selected].ownerId);
                    String ownerName = null;
                    if (owner >= 0) {
                        ownerName = GameData.heroNames[owner];
                    }
                    String ownerLabel;
                    if (ownerName != null) {
                        ownerLabel = ownerName;
                        buffer.append("\u6309\u5de6\u8f6f\u952e\u5378\u4e0b\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    } else {
                        ownerLabel = "\u65e0";
                        buffer.append("\u6309\u5de6\u8f6f\u952e\u7ed9\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    }
                    if (giftBox == null) {
                        giftBox = new MessageBox();
                        giftBox.setPosition(left, infoTop);
                        giftBox.setSize(AppHost.instance.screenWidth - 2 * giftBox.x, rowHeight);
                        giftBox.appendImage(titleImage);
                        giftBox.appendSpace(2);
                        // When Config.digitImageMode is above 0 the level goes in as one image per
                        // digit. Otherwise it goes in as frame indices into the statDigits strip.
                        if (Config.digitImageMode > 0) {
                            Image[] images = BorderDrawer.digitImages(level, BorderDrawer.statDigits,
                                    BorderDrawer.statDigitWidth, BorderDrawer.statDigitHeight);
                            giftBox.appendImages(images);
                        } else {
                            short[] frames = BorderDrawer.digitFrames(level);
                            giftBox.appendDigits(BorderDrawer.statDigits, BorderDrawer.statDigitWidth,
                                    BorderDrawer.statDigitHeight, frames);
                        }
                        giftBox.appendSpace(4);
                        giftBox.appendImage(subtitleImage);
                        giftBox.appendSpace(2);
                        giftBox.appendText(ownerLabel, 16711680);
                        giftBox.build(giftBox.segments, giftBox.segmentColors, giftBox.segmentImages);
                    }
                }
                if (giftBox != null) {
                    giftBox.draw(graphics, 0, 2);
                }
                short dividerY = (short) (infoTop + rowHeight + 4);
                drawDividerLines(graphics, 25, dividerY, AppHost.instance.screenWidth - 50);
                short descriptionTop = (short) (dividerY + 3 + 4);
                if (detailBox == null) {
                    detailBox = new MessageBox();
                    detailBox.setPosition(left, descriptionTop);
                    detailBox.setSize(AppHost.instance.screenWidth - 2 * detailBox.x,
                            bodyBoxHeight - (descriptionTop - bodyTop) - 4);
                    GameData.artifacts[giftList.selected].describe(detailBox);
                }
                detailBox.draw(graphics, 0, 2);
                BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                        AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            }
        } else if (subState == 23) {
            if (!AppHost.instance.softKeysHidden) {
                BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                        AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
            }
            // Attached artifacts sit side by side in two half-width columns, centred vertically in
            // the body.
            drawHeroPanel(graphics, heroes[artifactHero], left, top, 1);
            if (taskIcons != null) {
                for (byte b = 0; b < taskIcons.length; b++) {
                    if (taskIcons[b] != null) {
                        int columnWidth = (AppHost.instance.screenWidth - left * 2) / 2;
                        int offsetY = (bodyBoxHeight - 7 - taskIcons[b].getHeight()) / 2;
                        graphics.drawImage(taskIcons[b], left + b * columnWidth, bodyTop + offsetY, 20);
                    }
                }
            } else {
                graphics.setColor(16711680);
                graphics.drawString("\u8be5\u4eba\u7269\u672a\u9644\u4efb\u4f55\u795e\u5668", left, bodyTop + 10, 20);
            }
            buffer.append("\u6309\u5de6\u8f6f\u952e\u7ed9\u5f53\u524d\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
            if (heroes.length > 1) {
                buffer.append("\uff0c\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269");
            }
        }
        drawBottomText(graphics, buffer.toString(), bottomBarTop);
    }

    /**
     * An item not owned is shown as a grey copy made from its raw PNG bytes. An owned one uses the
     * cached image.
     */
    public final void loadGiftImage() {
        if (!GameData.artifacts[giftList.selected].owned) {
            byte[] imageBytes = PngImageTool.toGrayscale(
                    ResourceCache.loadBytes(GameData.artifacts[giftList.selected].imagePath, 0), null);
            pageImage = Image.createImage(imageBytes, 0, imageBytes.length);
            return;
        }
        pageImage = ResourceCache.loadImage(GameData.artifacts[giftList.selected].imagePath, 0);
    }

    /**
     * For each attached id, loads the image of the GameData.artifacts entry with that id. Ids with
     * no match leave null entries, which drawGiftScreen skips.
     */
    public final void loadArtifactImages() {
        equipIds = null;
        equipIds = ArtifactData.idsForHero(heroes[artifactHero].id);
        taskIcons = null;
        if (equipIds != null) {
            taskIcons = new Image[equipIds.length];
            for (int i = 0; i < equipIds.length; i++) {
                for (byte b = 0; GameData.artifacts != null && b < GameData.artifacts.length; b++) {
                    if (equipIds[i] == GameData.artifacts[b].id) {
                        taskIcons[i] = ResourceCache.loadImage(GameData.artifacts[b].imagePath, 1);
                    }
                }
            }
        }
    }

    /**
     * Flattens every slot of the equipment bag into one list for page 5, with uid as value and
     * quality colour. Unlike rebuildSlotList it does not grey out items by hero.
     */
    public final void rebuildEquipBagList() {
        EquipData.init();
        if (listB == null) {
            listB = new PagedList();
            listB.spacing = Config.listSpacing;
            listB.layoutMode = 0;
        } else {
            listB.clear();
        }
        Image image = null;
        byte iconWidth = 0;
        byte iconHeight = 0;
        byte iconFrame = 0;
        for (short s1 = 0; GameData.equipBag != null && s1 < GameData.equipBag.length; s1++) {
            for (short s2 = 0; GameData.equipBag[s1] != null && s2 < GameData.equipBag[s1].length; s2++) {
                short type;
                if ((type = EquipData.indexOf(GameData.equipBag[s1][s2].typeId)) >= 0) {
                    if (EquipData.iconTable != null) {
                        byte icon;
                        image = EquipData.iconImage(icon = EquipData.iconTable[type][0]);
                        iconWidth = EquipData.iconSize(icon)[0];
                        iconHeight = EquipData.iconSize(icon)[1];
                        iconFrame = (byte) (EquipData.iconTable[type][1] - 1);
                    }
                    listB.addItem(EquipData.names[type] + "+" + GameData.equipBag[s1][s2].enhanceLevel, image,
                            iconWidth, iconHeight, iconFrame, GameData.equipBag[s1][s2].uid, 1,
                            EquipData.qualityColors[GameData.equipBag[s1][s2].quality - 1]);
                }
            }
        }
        if (listB.getItemCount() > 0) {
            listB.selected = 0;
            if (listIndex >= listB.getItemCount()) {
                listIndex = (short) (listB.getItemCount() - 1);
            } else {
                listB.selected = listIndex;
            }
            listB.selected = listIndex;
        }
    }

    /**
     * Page 5 list view. It draws the category tabs, the list for the active category or mode,
     * capacity and gold figures, a hint for the selection, and any popup.
     */
    private void drawEquipMenu(Graphics graphics, int left) {
        if (categoryTabsImage != null) {
            // The tab sheet has two columns and one row per category. Tab b uses frame 2b when
            // selected and 2b plus 1 otherwise. Four 40 pixel tabs with 5 pixel gaps on a 240
            // pixel screen start at x 32.
            byte tabWidth = (byte) (categoryTabsImage.getWidth() >> 1);
            byte tabHeight = (byte) (categoryTabsImage.getHeight() / categoryNames.length);
            short tabsX = (short) (AppHost.instance.screenWidth - tabWidth * categoryNames.length
                    - 5 * (categoryNames.length - 1) >> 1);
            int tabsY = (bodyHeight - tabHeight) / 2;
            for (byte b = 0; b < categoryNames.length; b++) {
                byte frame = (byte) ((b << 1) + 1);
                if (b == selectedCategory) {
                    frame = (byte) (b << 1);
                }
                DrawUtil.drawTile(graphics, categoryTabsImage, tabWidth, tabHeight, frame, tabsX + (tabWidth + 5) * b,
                        tabsY, 20, 0);
            }
        }
        if (!AppHost.instance.softKeysHidden) {
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 3, AppHost.instance.screenHeight - 3,
                    AppHost.instance.screenWidth - 3, AppHost.instance.screenHeight - 3);
        }
        short listX = (short) left;
        short listY = (short) bodyTop;
        short listWidth = (short) (AppHost.instance.screenWidth - listX * 2);
        short listHeight = (short) (bodyBoxHeight - 20);
        short itemWidth = (short) (6 * BorderDrawer.glyphWidth);
        PagedList list = null;
        // On the tab row, subState 7, the list follows selectedCategory. In subStates 8 to 11 it
        // follows the mode: 8 is listB, 9 listC, 10 listD and 11 listE.
        if (subState == 7 && selectedCategory == 0 || subState == 9) {
            list = listC;
        } else if (subState == 7 && selectedCategory == 1 || subState == 8) {
            list = listB;
        } else if (subState == 7 && selectedCategory == 2 || subState == 10) {
            list = listD;
        } else if (subState == 7 && selectedCategory == 3 || subState == 11) {
            list = listE;
        }
        if (list != null) {
            list.setItemSize(itemWidth, DrawUtil.fontHeight + 2);
            list.setBounds(listX, listY, listWidth, listHeight);
            list.paint(graphics);
        }
        if (bottomBarImage != null) {
            byte labelWidth = (byte) bottomBarImage.getWidth();
            byte labelHeight = (byte) (bottomBarImage.getHeight() >> 1);
            short labelY = (short) (bodyHeight + bodyBoxHeight - (labelHeight + 6));
            drawDividerLines(graphics, 15, labelY - 5, AppHost.instance.screenWidth - 30);
            short valueX = (short) (labelWidth + 15 + 2);
            short valueY = (short) (labelY + 3);
            // Capacity is shown only inside the item list (used bag slots against
            // GameData.bagCapacity) or the equipment list (count against GameData.equipCap). Tile
            // 11 of the digit strip separates the two numbers.
            if (subState == 9 || subState == 8) {
                DrawUtil.drawTile(graphics, bottomBarImage, labelWidth, labelHeight, 0, 15, labelY, 20, 0);
                short used = GameData.bagCount();
                short capacity = GameData.bagCapacity;
                if (subState == 8) {
                    used = GameData.countEquips();
                    capacity = GameData.equipCap;
                }
                DrawUtil.drawNumber(graphics, used, valueX, valueY, BorderDrawer.numberDigits,
                        BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 20);
                short slashX = (short) (valueX + BorderDrawer.digitCount(used) * BorderDrawer.numberDigitWidth + 2);
                DrawUtil.drawTile(graphics, BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth,
                        BorderDrawer.numberDigitHeight, 11, slashX, valueY, 20, 0);
                DrawUtil.drawNumber(graphics, capacity, slashX + BorderDrawer.numberDigitWidth + 2, valueY,
                        BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 20);
            }
            // Gold is always shown, with the second label row starting at mid-screen.
            DrawUtil.drawTile(graphics, bottomBarImage, labelWidth, labelHeight, 1, AppHost.instance.screenWidth >> 1,
                    labelY, 20, 0);
            DrawUtil.drawNumber(graphics, GameData.gold,
                    labelWidth + AppHost.instance.screenWidth / 2 + BorderDrawer.numberDigitWidth, valueY,
                    BorderDrawer.numberDigits, BorderDrawer.numberDigitWidth, BorderDrawer.numberDigitHeight, 20);
        }
        StringBuffer buffer = new StringBuffer();
        if (subState == 7) {
            buffer.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b");
            buffer.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
        } else if (subState == 9) {
            short itemIdx;
            if (listC != null && listC.getItemCount() > 0
                    && (itemIdx = GameData.itemIndex(listC.getSelectedValue())) >= 0) {
                buffer.append(GameData.itemLabels[itemIdx]);
            }
        } else if (subState == 11) {
            short itemIdx;
            if (listE != null && listE.getItemCount() > 0
                    && (itemIdx = GameData.itemIndex(listE.getSelectedValue())) >= 0) {
                buffer.append(GameData.itemLabels[itemIdx]);
            }
        } else if (subState == 8) {
            EquipData equip;
            if ((equip = GameData.findEquip(listB.getSelectedValue())) != null) {
                if (detailBox == null) {
                    detailBox = new MessageBox();
                    detailBox.setPosition(23, bodyHeight + bodyBoxHeight + 3);
                    detailBox.setSize(AppHost.instance.screenWidth - 46, bottomBarHeight - 6);
                    equip.describe(detailBox, 0);
                }
                detailBox.draw(graphics, 0, 2);
            }
        } else if (subState == 10 && listD.getItemCount() > 0) {
            short value = listD.getSelectedValue();
            byte grade = 1;
            String description = "";
            int index = listIndex;
            // materials are grouped into three tiers; turn the list index into an index within the tier
            if (value > 20) {
                if (GameData.materials[0] != null) {
                    index -= GameData.materials[0].length;
                }
                if (GameData.materials[1] != null) {
                    index -= GameData.materials[1].length;
                }
                // A material code encodes the grade in its last digit and the description index in
                // the rest.
                grade = (byte) (GameData.materials[2][index][0] % 10);
                description = GameData.materialDescriptions[GameData.materials[2][index][0] / 10];
            } else if (value > 10) {
                if (GameData.materials[0] != null) {
                    index -= GameData.materials[0].length;
                }
                grade = (byte) (GameData.materials[1][index][0] % 10);
                description = GameData.materialDescriptions[GameData.materials[1][index][0] / 10];
            } else if (value > 0) {
                grade = (byte) (GameData.materials[0][index][0] % 10);
                description = GameData.materialDescriptions[GameData.materials[0][index][0] / 10];
            }
            if (grade == 1) {
                buffer.append("\u52a3\u8d28");
            } else if (grade == 2) {
                buffer.append("\u666e\u901a");
            } else if (grade == 3) {
                buffer.append("\u4f18\u8d28");
            }
            buffer.append("\uff0c" + description);
        }
        drawBottomText(graphics, buffer.toString(), bottomBarTop);
        if (popupItems != null) {
            short popupWidth = (short) (4 * BorderDrawer.glyphWidth + 4);
            short popupHeight = (short) (popupItems.length * DrawUtil.fontHeight + 10);
            drawPopup(graphics, (short) (AppHost.instance.screenWidth - popupWidth >> 1),
                    (short) (AppHost.instance.screenHeight - popupHeight >> 1), popupWidth, popupHeight);
        }
    }

    /**
     * Equips the item selected in listB on the first target hero, in the slot given by the item's
     * slotNumber minus 1. A displaced item takes the new item's place in the bag, while an empty
     * slot just removes the item from the bag. The hero is then recalculated and listB rebuilt.
     */
    public final void equipFromBag() {
        if (listB != null) {
            short uid;
            EquipData equip = GameData.findEquip(uid = listB.getSelectedValue());
            byte slot = -1;
            if (equip != null) {
                slot = (byte) (equip.slotNumber() - 1);
            }
            if (slot >= 0) {
                int found = -1;
                for (int i = 0; GameData.equipBag != null && GameData.equipBag[slot] != null
                        && i < GameData.equipBag[slot].length; i++) {
                    if (GameData.equipBag[slot][i].uid == uid) {
                        found = i;
                        break;
                    }
                }
                if (pendingRemove) {
                    GameData.equipBag[slot][found].restricted = false;
                    pendingRemove = false;
                }
                short oldType = 0;
                EquipData old = null;
                if (heroes[pendingSlots[0]].equipment[slot] != null) {
                    oldType = heroes[pendingSlots[0]].equipment[slot].typeId;
                    old = heroes[pendingSlots[0]].equipment[slot];
                }
                heroes[pendingSlots[0]].equipment[slot] = GameData.equipBag[slot][found];
                if (oldType > 0) {
                    GameData.equipBag[slot][found] = old;
                } else {
                    GameData.equipBag[slot] = GameData.removeAt(GameData.equipBag[slot], found);
                }
                GameData.recalcHeroes(new Hero[]{heroes[pendingSlots[0]]});
                rebuildEquipBagList();
                return;
            }
        }
    }

    /**
     * Leaves target selection: back to the matching item list if it still has rows, else to the
     * tab row. It records the first target hero and clears the pending targets, and leaving
     * subState 12 also clears the description box.
     */
    public final void cancelTargetSelect() {
        if (subState == 13) {
            if (listC != null && listC.getItemCount() > 0) {
                subState = 9;
            } else {
                subState = 7;
            }
        } else if (subState == 12) {
            if (listB != null && listB.getItemCount() > 0) {
                subState = 8;
            } else {
                subState = 7;
            }
            detailBox = null;
        }
        lastTargetHero = pendingSlots[0];
        pendingSlots = null;
        slotIndex = 0;
    }

    /**
     * Previews how equipment would change six stats. In subState 3 one of two specific popup
     * options compares the equipped item against nothing. In subState 5, with no popup or one
     * specific option, it compares the equipped item with the selected bag item. In subState 12 it
     * uses the listB selection. Each row shows the current value, then a non-zero difference.
     */
    private void drawHeroStatRows(Graphics graphics, Hero hero, int left, int top) {
        if (wordImage != null) {
            short oldHp = 0;
            short oldMp = 0;
            short oldAttack = 0;
            short oldDefense = 0;
            short oldSpeed = 0;
            short oldLuck = 0;
            short newHp = 0;
            short newMp = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newSpeed = 0;
            short newLuck = 0;
            short[] diffs = new short[6];
            if (subState == 3) {
                if (popupItems != null && (popupItems[popupSelection].equals("\u8131\u4e0b")
                        || popupItems[popupSelection].equals("\u4e22\u5f03"))) {
                    if (hero.equipment[selectedSlot] != null) {
                        oldHp = (short) hero.equipment[selectedSlot].maxHpBonus();
                        oldMp = (short) hero.equipment[selectedSlot].maxMpBonus();
                        oldAttack = (short) hero.equipment[selectedSlot].attackBonus();
                        oldDefense = (short) hero.equipment[selectedSlot].defenseBonus();
                        oldSpeed = hero.equipment[selectedSlot].speedBonus();
                        oldLuck = hero.equipment[selectedSlot].luckBonus();
                    }
                    newHp = 0;
                    newMp = 0;
                    newAttack = 0;
                    newDefense = 0;
                    newSpeed = 0;
                    newLuck = 0;
                }
            } else if (subState == 5) {
                if (popupItems == null || popupItems != null && popupItems[popupSelection].equals("\u7a7f\u4e0a")) {
                    short uid = itemLists[selectedSlot].getSelectedValue();
                    short found = -1;
                    if (GameData.equipBag != null && GameData.equipBag[selectedSlot] != null) {
                        for (short s = 0; s < GameData.equipBag[selectedSlot].length; s++) {
                            if (GameData.equipBag[selectedSlot][s].uid == uid) {
                                found = s;
                                break;
                            }
                        }
                        if (GameData.equipBag[selectedSlot][found] != null) {
                            if (hero.equipment[selectedSlot] != null) {
                                oldHp = (short) hero.equipment[selectedSlot].maxHpBonus();
                                oldMp = (short) hero.equipment[selectedSlot].maxMpBonus();
                                oldAttack = (short) hero.equipment[selectedSlot].attackBonus();
                                oldDefense = (short) hero.equipment[selectedSlot].defenseBonus();
                                oldSpeed = hero.equipment[selectedSlot].speedBonus();
                                oldLuck = hero.equipment[selectedSlot].luckBonus();
                            }
                            EquipData equip;
                            newHp = (short) (equip = GameData.equipBag[selectedSlot][found]).maxHpBonus();
                            newMp = (short) equip.maxMpBonus();
                            newAttack = (short) equip.attackBonus();
                            newDefense = (short) equip.defenseBonus();
                            newSpeed = equip.speedBonus();
                            newLuck = equip.luckBonus();
                        }
                    }
                }
            } else {
                EquipData equip;
                if (subState == 12 && listB != null && (equip = GameData.findEquip(listB.getSelectedValue())) != null) {
                    byte slot;
                    if ((slot = (byte) (equip.slotNumber() - 1)) >= 0 && hero.equipment[slot] != null) {
                        oldHp = (short) hero.equipment[slot].maxHpBonus();
                        oldMp = (short) hero.equipment[slot].maxMpBonus();
                        oldAttack = (short) hero.equipment[slot].attackBonus();
                        oldDefense = (short) hero.equipment[slot].defenseBonus();
                        oldSpeed = hero.equipment[slot].speedBonus();
                        oldLuck = hero.equipment[slot].luckBonus();
                    }
                    newHp = (short) equip.maxHpBonus();
                    newMp = (short) equip.maxMpBonus();
                    newAttack = (short) equip.attackBonus();
                    newDefense = (short) equip.defenseBonus();
                    newSpeed = equip.speedBonus();
                    newLuck = equip.luckBonus();
                }
            }
            // Difference is the candidate's bonus minus the current one. Going from +12 to +20
            // attack gives 8, drawn after the prefix tile below.
            diffs[0] = (short) (newHp - oldHp);
            diffs[1] = (short) (newMp - oldMp);
            diffs[2] = (short) (newAttack - oldAttack);
            diffs[3] = (short) (newDefense - oldDefense);
            diffs[4] = (short) (newSpeed - oldSpeed);
            diffs[5] = (short) (newLuck - oldLuck);
            int rowHeight = arrowRowHeight + 3;
            int columnWidth = (AppHost.instance.screenWidth - left * 2) / 2;
            // Six rows in two columns and three rows, each with a label from wordImage and a digit
            // strip chosen for that stat.
            for (byte b = 0; b < 6; b++) {
                int x = left + columnWidth * (b % 2);
                int y = top + rowHeight * (b / 2);
                BorderDrawer.drawRegion(graphics, wordImage, 0, arrowRowHeight * b, arrowWidth, arrowRowHeight, 0, x, y,
                        20);
                Image digits = null;
                byte digitWidth = 0;
                byte digitHeight = 0;
                int value = 0;
                if (b == 0) {
                    digits = BorderDrawer.hpDigits;
                    digitWidth = BorderDrawer.hpDigitWidth;
                    digitHeight = BorderDrawer.hpDigitHeight;
                    value = hero.maxHp();
                } else if (b == 1) {
                    digits = BorderDrawer.mpDigits;
                    digitWidth = BorderDrawer.mpDigitWidth;
                    digitHeight = BorderDrawer.mpDigitHeight;
                    value = hero.maxSp();
                } else if (b == 2) {
                    digits = BorderDrawer.hpDigits;
                    digitWidth = BorderDrawer.hpDigitWidth;
                    digitHeight = BorderDrawer.hpDigitHeight;
                    value = hero.attack();
                } else if (b == 3) {
                    digits = BorderDrawer.extraDigits;
                    digitWidth = BorderDrawer.extraDigitWidth;
                    digitHeight = BorderDrawer.extraDigitHeight;
                    value = hero.defense();
                } else if (b == 4) {
                    digits = BorderDrawer.numberDigits;
                    digitWidth = BorderDrawer.numberDigitWidth;
                    digitHeight = BorderDrawer.numberDigitHeight;
                    value = hero.speed();
                } else if (b == 5) {
                    digits = BorderDrawer.numberDigits;
                    digitWidth = BorderDrawer.numberDigitWidth;
                    digitHeight = BorderDrawer.numberDigitHeight;
                    value = hero.luck();
                }
                int offsetY = (arrowRowHeight - digitHeight) / 2;
                int valueX = x + arrowWidth + 2;
                DrawUtil.drawNumber(graphics, value, valueX, y + offsetY, digits, digitWidth, digitHeight, 20);
                int diffX = valueX + BorderDrawer.digitCount(value) * digitWidth + 2;
                // Only positive differences get tile 13 of the digit strip in front.
                if (diffs[b] != 0) {
                    if (diffs[b] > 0) {
                        DrawUtil.drawTile(graphics, digits, digitWidth, digitHeight, 13, diffX, y + offsetY, 20, 0);
                        diffX += digitWidth;
                    }
                    DrawUtil.drawNumber(graphics, diffs[b], diffX, y + offsetY, digits, digitWidth, digitHeight, 20);
                }
            }
        }
    }

    /**
     * Lists every material in all tiers. A code's tens part picks the name and icon, and its last
     * digit gives the grade, which sets a suffix and the colour. Code 42 uses name index 4 with
     * grade 2. The value is the code and the count is the second field.
     */
    public final void rebuildMaterialList() {
        GameData.refreshBag();
        if (listD == null) {
            listD = new PagedList();
            listD.spacing = Config.listSpacing;
            listD.layoutMode = 1;
        } else {
            listD.clear();
        }
        Image image = null;
        byte iconWidth = 0;
        byte iconHeight = 0;
        byte iconFrame = 0;
        for (short s1 = 0; GameData.materials != null && s1 < GameData.materials.length; s1++) {
            for (short s2 = 0; GameData.materials[s1] != null && s2 < GameData.materials[s1].length; s2++) {
                if (GameData.upgradeIcons != null) {
                    byte icon;
                    image = EquipData.iconImage(icon = GameData.upgradeIcons[GameData.materials[s1][s2][0] / 10][0]);
                    iconWidth = EquipData.iconSize(icon)[0];
                    iconHeight = EquipData.iconSize(icon)[1];
                    iconFrame = (byte) (GameData.upgradeIcons[GameData.materials[s1][s2][0] / 10][1] - 1);
                }
                byte grade = (byte) (GameData.materials[s1][s2][0] % 10);
                String gradeLabel = "";
                if (grade == 1) {
                    gradeLabel = "(\u52a3\u8d28)";
                } else if (grade == 2) {
                    gradeLabel = "(\u666e\u901a)";
                } else if (grade == 3) {
                    gradeLabel = "(\u4f18\u8d28)";
                }
                listD.addItem(GameData.materialNames[GameData.materials[s1][s2][0] / 10] + gradeLabel, image, iconWidth,
                        iconHeight, iconFrame, GameData.materials[s1][s2][0], GameData.materials[s1][s2][1],
                        EquipData.qualityColors[grade - 1]);
            }
        }
        if (listD.getItemCount() > 0) {
            listD.selected = 0;
            if (listIndex >= listD.getItemCount()) {
                listIndex = (short) (listD.getItemCount() - 1);
            } else {
                listD.selected = listIndex;
            }
            listD.selected = listIndex;
        }
    }

    /**
     * Collects quests whose status is 1 or 2 and whose category equals taskCursor plus 1, then
     * builds one row per quest. Main quests get icon frame 0 and their own colour, others frame 1.
     * With no match, tasks and taskList stay null, which page 7 draws as an empty message.
     */
    public final void rebuildQuestList() {
        taskList = null;
        tasks = null;
        for (short s1 = 0; GameData.quests != null && s1 < GameData.quests.length; s1++) {
            if ((GameData.quests[s1].status == 1 || GameData.quests[s1].status == 2)
                    && GameData.quests[s1].category == taskCursor + 1) {
                tasks = InfoPanel.append(tasks, GameData.quests[s1]);
            }
        }
        if (tasks != null) {
            if (taskList == null) {
                taskList = new PagedList();
                taskList.spacing = Config.listSpacing;
                taskList.layoutMode = 0;
            } else {
                taskList.clear();
            }
            Image image = null;
            byte iconWidth = 0;
            byte iconHeight = 0;
            int iconFrame = 0;
            for (short s1 = 0; s1 < tasks.length; s1++) {
                int color = 3618615;
                if (taskIconImage != null) {
                    image = taskIconImage;
                    iconWidth = (byte) taskIconImage.getWidth();
                    iconHeight = (byte) (taskIconImage.getHeight() / 2);
                    iconFrame = 1;
                    if (tasks[s1].isMain()) {
                        iconFrame = 0;
                        color = 16711680;
                    }
                }
                taskList.addItem(tasks[s1].title, image, iconWidth, iconHeight, iconFrame, tasks[s1].id, 0, color);
            }
            if (taskList.getItemCount() > 0) {
                taskList.selected = 0;
            }
        }
    }

    /**
     * A two-pixel line whose colour changes in steps from each end inward: 4 pixels, then 8, then
     * 16, then one colour across the middle, mirrored on both sides.
     */
    public static void drawDividerLines(Graphics graphics, int x, int y, int width) {
        graphics.setColor(13079646);
        graphics.drawLine(x, y, x + 4, y);
        graphics.drawLine(x + width - 4, y, x + width, y);
        graphics.setColor(11765332);
        graphics.drawLine(x + 4, y, x + 4 + 8, y);
        graphics.drawLine(x + width - 4 - 8, y, x + width - 4, y);
        graphics.setColor(10318150);
        graphics.drawLine(x + 4 + 8, y, x + 4 + 8 + 16, y);
        graphics.drawLine(x + width - 4 - 8 - 16, y, x + width - 4 - 8, y);
        graphics.setColor(7363636);
        graphics.drawLine(x + 4 + 8 + 16, y, x + width - 28, y);
        y++;
        graphics.setColor(14988157);
        graphics.drawLine(x, y, x + 4, y);
        graphics.drawLine(x + width - 4, y, x + width, y);
        graphics.setColor(15518115);
        graphics.drawLine(x + 4, y, x + 4 + 8, y);
        graphics.drawLine(x + width - 4 - 8, y, x + width - 4, y);
        graphics.setColor(15783093);
        graphics.drawLine(x + 4 + 8, y, x + 4 + 8 + 16, y);
        graphics.drawLine(x + width - 4 - 8 - 16, y, x + width - 4 - 8, y);
        graphics.setColor(15784626);
        graphics.drawLine(x + 4 + 8 + 16, y, x + width - 28, y);
    }

    /**
     * Counts stat number stat up by 1 per call from statBase toward statBase plus statMax, drawing
     * the running total. While counting, a gauge beside the number rises by current times 15
     * divided by max pixels: with max 20, a count of 10 rises 7. The stat is marked done only when
     * counting has ended and its level-up effect is hidden.
     */
    private static void drawStatCounter(Graphics graphics, Image digits, int digitWidth, int digitHeight, int x, int y,
            int stat) {
        if (digits != null && statBase != null && statMax != null && statCurrent != null && statDone != null) {
            int numberWidth = BorderDrawer.digitCount(statBase[stat] + statMax[stat]) * digitWidth;
            boolean counted = true;
            if (statCurrent[stat] < statMax[stat]) {
                short tick = AppHost.instance.tick;
                if (0 == 0) {
                    statCurrent[stat]++;
                    if (statCurrent[stat] > statMax[stat]) {
                        statCurrent[stat] = statMax[stat];
                    }
                }
                if (gaugeImage != null) {
                    int arrowX = numberWidth + 5;
                    // Indices 8 and 9 are the maximum HP and SP, whose gauge sits at the number's
                    // start.
                    if (stat == 8 || stat == 9) {
                        arrowX = 0;
                    }
                    statDelta[stat] = (short) (statCurrent[stat] * 15 / statMax[stat]);
                    graphics.drawImage(gaugeImage, x + arrowX, y + digitHeight / 2 - statDelta[stat], 20);
                }
                counted = false;
            }
            DrawUtil.drawNumber(graphics, statBase[stat] + statCurrent[stat], x, y, digits, digitWidth, digitHeight, 20);
            boolean animationDone = true;
            // The effect is centred on the number, advances every fourth tick and hides itself on
            // the last frame of its pose.
            if (levelupAnims[stat] != null && levelupAnims[stat].visible) {
                levelupAnims[stat].setPosition(x + numberWidth / 2, y + digitHeight / 2);
                levelupAnims[stat].paint(graphics);
                if (levelupAnims[stat].currentFrame() == levelupAnims[stat].frameCount(levelupAnims[stat].getPose())
                        - 1) {
                    levelupAnims[stat].visible = false;
                }
                if (AppHost.instance.tick % 4 == 0) {
                    levelupAnims[stat].advance(false);
                }
                animationDone = false;
            }
            if (counted && animationDone) {
                statDone[stat] = true;
            }
        }
    }

    /**
     * Each hero's skill ids come in blocks of 8, so hero 3 starts at skill 17. The focus moves to
     * that node if it has a position.
     */
    public final void focusFirstSkill() {
        selectedSkill = (byte) (1 + (heroes[heroIndex].id - 1 << 3));
        short[] position;
        if ((position = Skill.positionOf(selectedSkill)) != null) {
            focusX = position[0];
            focusY = position[1];
        }
    }

    /**
     * Draws the skill map translated so that map point (viewX, viewY) lands at (x, y). It draws
     * node frames, the icons and levels of learned skills, connectors between linked nodes and the
     * focus frame, then undoes the translation.
     */
    private void drawMapItems(Graphics graphics, int x, int y) {
        if (Skill.skillNodePositions != null && frameImage != null) {
            graphics.translate(x - viewX, y - viewY);
            for (byte b = 0; b < Skill.skillNodePositions.length; b++) {
                graphics.drawImage(frameImage, Skill.skillNodePositions[b][1] - 15, Skill.skillNodePositions[b][2] - 20, 20);
            }
            for (byte b = 0; heroes[heroIndex].skills != null && b < heroes[heroIndex].skills.length; b++) {
                short skillIndex;
                if ((skillIndex = Skill.indexOfSkill(heroes[heroIndex].skills[b].skillId)) >= 0) {
                    short required = Skill.secondaryBonus(heroes[heroIndex].skills[b].skillId);
                    short current = heroes[heroIndex].skills[b].schoolCostSpent(heroes[heroIndex]);
                    byte icon = Skill.skillIcons[skillIndex][0];
                    Image image;
                    // A learned skill whose requirement is not met uses the darkened icon sheet.
                    if (required > 0 && current < required) {
                        image = this.iconImage;
                    } else {
                        image = EquipData.iconImage(icon);
                    }
                    byte iconWidth = EquipData.iconSize(icon)[0];
                    byte iconHeight = EquipData.iconSize(icon)[1];
                    byte iconFrame = (byte) (Skill.skillIcons[skillIndex][1] - 1);
                    short[] position;
                    if ((position = Skill.positionOf(heroes[heroIndex].skills[b].skillId)) != null) {
                        DrawUtil.drawTile(graphics, image, iconWidth, iconHeight, iconFrame, position[0] + 3,
                                position[1] + 3, 20, 0);
                        DrawUtil.drawNumber(graphics, heroes[heroIndex].skills[b].level, position[0] + 18,
                                position[1] + 17, BorderDrawer.statDigits, BorderDrawer.statDigitWidth,
                                BorderDrawer.statDigitHeight, 20);
                    }
                }
            }
            // connectors between skill nodes; sides: 1 top, 2 bottom, 3 left, 4 right
            for (short s1 = 0; s1 < Skill.skillLinks.length; s1++) {
                short[] from = Skill.positionOf(Skill.skillLinks[s1][0]);
                byte fromSide;
                if ((fromSide = Skill.skillLinks[s1][2]) == 1) {
                    from[0] += 11;
                    from[1] += 2;
                } else if (fromSide == 2) {
                    from[0] += 11;
                    from[1] += 20;
                } else if (fromSide == 3) {
                    from[0] += 2;
                    from[1] += 11;
                } else if (fromSide == 4) {
                    from[0] += 20;
                    from[1] += 11;
                }
                short[] to = Skill.positionOf(Skill.skillLinks[s1][1]);
                byte toSide;
                if ((toSide = Skill.skillLinks[s1][3]) == 1) {
                    to[0] += 11;
                    to[1] += 2;
                } else if (toSide == 2) {
                    to[0] += 11;
                    to[1] += 20;
                } else if (toSide == 3) {
                    to[0] += 2;
                    to[1] += 11;
                } else if (toSide == 4) {
                    to[0] += 20;
                    to[1] += 11;
                }
                // State 1 draws a thin, pale connector with one arrow sheet. State 2, when the
                // target skill is learned and its requirement met, draws a thicker one with the
                // other sheet. Each sheet holds a head in frame 0 and a corner in frame 1, and
                // headInset centres the head on the line.
                int linkState = 1;
                short learned;
                if ((learned = GameData.findSkill(heroes[heroIndex].skills, Skill.skillLinks[s1][1])) >= 0) {
                    short required = Skill.secondaryBonus(Skill.skillLinks[s1][1]);
                    short current = heroes[heroIndex].skills[learned].schoolCostSpent(heroes[heroIndex]);
                    if (required <= 0 || current >= required) {
                        linkState = 2;
                    }
                }
                short fromX = from[0];
                short fromY = from[1];
                short toX = to[0];
                short toY = to[1];
                int color = linkState == 1 ? 11181715 : 16773225;
                byte thickness = (byte) (linkState == 1 ? 4 : 6);
                Image arrow;
                byte headWidth = (byte) ((arrow = ResourceCache.loadImage(
                        "/sys/arrow0" + (byte) (linkState == 1 ? 8 : 9) + ".png", 0)).getWidth() >> 1);
                byte headHeight = (byte) arrow.getHeight();
                byte headInset = (byte) (headWidth - thickness >> 1);
                // The outline is one pixel narrower except on the one model named here.
                byte edgeTrim = (byte) (Config.model.equals("N7370") ? 0 : 1);
                // Bottom to top goes straight down when both x values match. Otherwise it goes
                // down half-way, across, then down again. From (100, 50) to (60, 110) at thickness
                // 4 the bar runs at y 80 from x 58 to 100.
                if (fromSide == 2 && toSide == 1) {
                    if (fromX == toX) {
                        short length = (short) (Math.abs(fromY - toY) - headHeight);
                        short lineX = (short) (fromX - thickness / 2);
                        graphics.setColor(color);
                        graphics.fillRect(lineX, fromY, thickness, length);
                        graphics.setColor(7297863);
                        graphics.drawRect(lineX, fromY, thickness - edgeTrim, length);
                        DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, lineX - headInset, toY, 36, 0);
                    } else {
                        short startX = (short) fromX;
                        short midY = (short) (fromY + Math.abs(fromY - toY) / 2);
                        short endX = (short) (toX - thickness / 2);
                        short barY = midY;
                        boolean leftward = fromX > toX;
                        short stemX = (short) (fromX - 2);
                        short halfLength = (short) (Math.abs(fromY - toY) / 2);
                        graphics.setColor(color);
                        graphics.fillRect(stemX, fromY, thickness, halfLength);
                        graphics.setColor(7297863);
                        graphics.drawRect(stemX, fromY, thickness - edgeTrim, halfLength);
                        if (leftward) {
                            graphics.setColor(color);
                            graphics.fillRect(endX, barY, startX - endX, thickness);
                            graphics.setColor(7297863);
                            graphics.drawRect(endX, barY, startX - endX, thickness - edgeTrim);
                        } else {
                            graphics.setColor(color);
                            graphics.fillRect(startX, midY, endX - startX, thickness);
                            graphics.setColor(7297863);
                            graphics.drawRect(startX, midY, endX - startX, thickness - edgeTrim);
                        }
                        byte cornerShift = (byte) (linkState == 1 ? 0 : 1);
                        int cornerTransform = leftward ? 7 : 1;
                        DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, startX + headWidth / 2 + cornerShift,
                                midY - headInset, 24, cornerTransform);
                        short dropX = endX;
                        graphics.setColor(color);
                        graphics.fillRect(dropX, barY, thickness, halfLength - headHeight);
                        graphics.setColor(7297863);
                        graphics.drawRect(dropX, barY, thickness - edgeTrim, halfLength - headHeight);
                        DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, endX - headInset, barY - headInset,
                                20, leftward ? 0 : 2);
                        DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, endX - headInset, toY, 36, 0);
                    }
                } else if (fromSide == 3 && toSide == 1) {
                    short cornerX = (short) (toX - thickness / 2);
                    short cornerY = (short) (fromY - thickness / 2);
                    short barLength = (short) Math.abs(fromX - toX);
                    short dropLength = (short) (Math.abs(fromY - toY) - headHeight + thickness / 2);
                    graphics.setColor(color);
                    graphics.fillRect(cornerX, cornerY, barLength, thickness);
                    graphics.setColor(7297863);
                    graphics.drawRect(cornerX, cornerY, barLength, thickness - edgeTrim);
                    graphics.setColor(color);
                    graphics.fillRect(cornerX, cornerY, thickness, dropLength);
                    graphics.setColor(7297863);
                    graphics.drawRect(cornerX, cornerY, thickness - edgeTrim, dropLength);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, cornerX - 2, cornerY - 2, 20, 0);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, cornerX - headInset, toY, 36, 0);
                } else if (fromSide == 4 && toSide == 1) {
                    short cornerX = (short) (toX - thickness / 2);
                    short cornerY = (short) (fromY - thickness / 2);
                    short barLength = (short) (Math.abs(fromX - toX) - thickness / 2);
                    short dropLength = (short) (Math.abs(fromY - toY) - headHeight + thickness / 2);
                    graphics.setColor(color);
                    graphics.fillRect(fromX, fromY - thickness / 2, barLength, thickness);
                    graphics.setColor(7297863);
                    graphics.drawRect(fromX, fromY - thickness / 2, barLength, thickness - edgeTrim);
                    graphics.setColor(color);
                    graphics.fillRect(cornerX, cornerY, thickness, dropLength);
                    graphics.setColor(7297863);
                    graphics.drawRect(cornerX, cornerY, thickness - edgeTrim, dropLength);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, cornerX + headWidth - headInset,
                            cornerY - headInset, 24, 2);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, toX - headInset - thickness / 2, toY, 36,
                            0);
                } else if (fromSide == 2 && toSide == 3) {
                    short cornerX = (short) (fromX - thickness / 2);
                    short cornerY = (short) (toY - thickness / 2);
                    short barLength = (short) (Math.abs(fromX - toX) - headWidth + thickness / 2);
                    short dropLength = (short) Math.abs(fromY - toY);
                    graphics.setColor(color);
                    graphics.fillRect(fromX - thickness / 2, fromY, thickness, dropLength);
                    graphics.setColor(7297863);
                    graphics.drawRect(fromX - thickness / 2, fromY, thickness - edgeTrim, dropLength);
                    graphics.setColor(color);
                    graphics.fillRect(cornerX, cornerY, barLength, thickness);
                    graphics.setColor(7297863);
                    graphics.drawRect(cornerX, cornerY, barLength, thickness - edgeTrim);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, cornerX - 2, cornerY - 2, 20, 1);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, toX, cornerY - headInset, 24, 4);
                } else if (fromSide == 2 && toSide == 4) {
                    short cornerX = (short) (fromX - thickness / 2);
                    short cornerY = (short) (toY - thickness / 2);
                    short barLength = (short) (Math.abs(fromX - toX) - headWidth);
                    short dropLength = (short) (Math.abs(fromY - toY) - thickness / 2);
                    graphics.setColor(color);
                    graphics.fillRect(fromX - thickness / 2, fromY, thickness, dropLength);
                    graphics.setColor(7297863);
                    graphics.drawRect(fromX - thickness / 2, fromY, thickness - edgeTrim, dropLength);
                    graphics.setColor(color);
                    graphics.fillRect(cornerX - barLength, cornerY, barLength, thickness);
                    graphics.setColor(7297863);
                    graphics.drawRect(cornerX - barLength, cornerY, barLength, thickness - edgeTrim);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 1, cornerX - 2, cornerY - 2, 20, 3);
                    DrawUtil.drawTile(graphics, arrow, headWidth, headHeight, 0, toX + 1, cornerY - headInset, 20, 7);
                }
            }
            // The focus frame is 32 by 32, one pixel up and left of the focused node, and blinks
            // through drawArrowFrame.
            drawArrowFrame(graphics, focusX - 1, focusY - 1, 32, 32);
            graphics.translate(-(x - viewX), -(y - viewY));
        }
    }
}
