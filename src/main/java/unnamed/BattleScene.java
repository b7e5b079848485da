/*
 * Runs a turn-based battle on a MIDP Graphics canvas. It loads the assets and rolls the enemy
 * group, orders combatants by speed, plays scripted attack, skill and item animations, applies
 * damage and special effects, and settles victory rewards or defeat penalties. enter() shows a
 * loading view and begin() loads everything and turns on battle drawing; from then on draw() is
 * both painter and clock, counting frames every second tick and calling nextTurn() once an
 * action's animations finish. Keys come in through handleKey(), which GameScreen calls; it drives
 * command entry through the package-visible fields and through nextActor(), buildSkillPanel(),
 * buildItemPanel() and nextRound(). A round runs from command entry (state 1) through hero and enemy actions (states 2
 * and 3) to end-of-round recovery (state 6), until victory (4) or defeat (5).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

    /**
     * Loading view that draw() paints while loadProgress is 0; enter() creates it and begin()
     * drops it once loading has returned.
     */
    private LoadingScreen view;
    /**
     * Zero while loading; begin() sets it to 1, after which draw() paints the battle instead of
     * the loading view.
     */
    byte loadProgress;
    /**
     * Battle phase that draw() switches on: 1 command entry, 2 a hero acting, 3 an enemy acting, 4
     * victory result or level-cap prompt, 5 defeat result, 6 end-of-round recovery banner.
     */
    byte state;
    /**
     * Which banner state 6 shows: 1 or 2 after HP or SP regeneration, 3 after a passive revive. It
     * is reset to 0 when the banner closes.
     */
    private byte result;
    /**
     * Counts every second tick in state 6 once no float texts remain; at 15 it is reset and the
     * next round starts.
     */
    private byte waitTimer;
    /**
     * Step of command entry as drawCommandPanel reads it: 0 action menu, 1 enemy target, 2 skill
     * list, 3 skill target, 4 item list, 5 item target, 6 world overlay effect.
     */
    byte subState;

    /**
     * Single scrolling list shared by skills and items; buildSkillPanel or buildItemPanel fills
     * it, and drawCommandPanel sizes and paints it for subStates 2 and 4.
     */
    PagedList skillPanel;
    private Image background;
    private AnimPlayer[] bgAnims;
    private Image[] bgImages;
    private Image arrowImage;
    private AnimPlayer menuAnim;
    /**
     * Passed to menuAnim.setAction while the command menu is drawn; nextRound and nextActor reset
     * it to 2 when a hero's menu opens.
     */
    byte selectedCommand;
    /**
     * Height of the bottom status panel, recomputed on every drawPanel call and then used by
     * drawPartyFaces and by the skill or item list layout.
     */
    private short panelHeight;

    /**
     * Enemy combatants in the same slot order as enemyIds. Hero targets address them by slot plus
     * 10.
     */
    Hero[] enemies;
    /**
     * Tinted copies of animated enemies, one per slot, loaded only with Settings.flashHits;
     * drawHpBars shows them on damage flash frames.
     */
    private AnimPlayer[] enemyAnims;
    private Image[] enemyImages;

    /**
     * Set by begin() and cleared by release(); gates the battle branch of draw() and both action
     * drawers.
     */
    private boolean inBattle = false;
    /**
     * Horizontal gap between small faces in drawPartyFaces, also passed as the width of their
     * compact stat bars.
     */
    private short columnGap = 35;

    /**
     * Alternates between 0 and 3 every second tick, so target arrows bob by 3 pixels.
     */
    private byte bobOffset;
    /**
     * Slot of the enemy acting in state 3, taken from its turn code minus 10.
     */
    private byte enemyIndex;
    /**
     * Party slot the acting enemy aims at, rolled in nextTurn with a fall-back to the first living
     * hero.
     */
    private byte targetIndex;
    /**
     * Position in turnOrder of the combatant now acting; each round starts it at 0.
     */
    private byte turnIndex;
    /**
     * Rows of {turn code, speed} built once at load and sorted fastest first; nextTurn walks them
     * with turnIndex.
     */
    private short[][] turnOrder;
    /**
     * Number of enemies, set from the rolled or preset enemyIds.
     */
    byte enemyCount = 0;
    /**
     * Position in partyOrder of the hero now entering a command; nextActor moves it forward.
     */
    byte actorIndex;
    /**
     * Party slots in descending speed order, extracted from the sorted turnOrder; heroes enter
     * commands in this order.
     */
    byte[] partyOrder;
    /**
     * Copied into restartRound by nextRound. When true, the next round skips command entry and
     * every living hero makes a default attack.
     */
    boolean pendingRestart;
    boolean restartRound;
    /**
     * Heroes in battle, assigned before loading. Their attrs hold level at 0, experience at 1,
     * experience needed for the next level at 2, HP at 3 and SP at 5, as read throughout.
     */
    Hero[] party;
    private Image[] faces;
    private Image[] fullPortraits;
    private Image[] nameImages;
    /**
     * Party slot of the hero entering a command or performing an action.
     */
    byte activeIndex;
    /**
     * Selected row of the skill list, copied from skillPanel.selected.
     */
    byte skillIndex;
    /**
     * Selected row of itemList; loadItemList keeps it inside the list.
     */
    byte itemIndex;
    /**
     * Battle-usable inventory rows, or null when there are none. Row [0] is the item id, and [1]
     * must be above 0 for the item to be used.
     */
    short[][] itemList;
    /**
     * Skill id an enemy chose for this turn; 0 when it makes a plain attack.
     */
    private byte skillId;
    /**
     * 0 when an enemy uses its plain attack script, 1 when it uses skillId.
     */
    private byte skillMode;
    /**
     * Enemy ids for this battle. Ids set before loading are used as given; otherwise loadBattle
     * rolls them.
     */
    short[] enemyIds;
    /**
     * Party slots in the order drawPartyAnims paints them, read from the layout file; it stays
     * null for party sizes the file does not cover.
     */
    private byte[] drawOrder;

    /**
     * Rows of the action script's actStep table: frame, clip action, clip frame, x percent, x
     * offset, y percent, y offset. drawPartyAnims moves the acting hero with them.
     */
    private byte[][] actSteps;
    /**
     * Rows of the effectStep table: frame, effect clip frame, x percent, x offset, y percent, y
     * offset. drawEffectAt places actEffect with them.
     */
    private byte[][] effectSteps;
    /**
     * moveBloodDisappear marks from the action script. For a hero action: [0] targets start
     * shaking, [1] damage is resolved, pending special effects apply after [2], and death clips
     * start at [3]. Enemy actions use [0] to [2] as start, hit and end frames.
     */
    private byte[] moveBloodTimes;
    /**
     * Frames on which a critical action flashes the screen and flashHits enemies show their tinted
     * image.
     */
    private byte[] damageFlashFrames;

    /**
     * Numbers from showDamageTexts and from end-of-round regeneration.
     */
    private FloatText[] floatTexts;
    /**
     * Numbers created when pending special effects are applied in draw().
     */
    private FloatText[] hitTexts;
    /**
     * Vanish clips per enemy slot, started in drawPlayerAttack and removed by drawDeathAnims when
     * they finish.
     */
    private AnimPlayer[] deathAnims;

    /**
     * Digit strips cut into 12 equal cells. The cell width and height stored beside each image are
     * passed to FloatText.
     */
    private Image hpDigits1;
    private byte digitWidth1;
    private byte digitHeight1;
    private Image hpDigits2;
    private byte digitWidth2;
    private byte digitHeight2;
    private Image numDigits;
    private byte numWidth;
    private byte numHeight;
    private Image missImage;

    /**
     * Special effect clip per target slot, created by applySkillEffect and played beside the
     * target by drawSkillAnims.
     */
    private AnimPlayer[] skillEffects;
    /**
     * Optional clip named by the action script's actEffect key, placed frame by frame by
     * drawEffectAt.
     */
    private AnimPlayer actEffect;

    /**
     * Guard so the damage step of an action runs once, even though each frame value is drawn on
     * two ticks.
     */
    private boolean attackDone;
    /**
     * Guard for the death step of an action; nextTurn clears both guards.
     */
    private boolean deathDone;
    /**
     * Set by callers. When true, elite upgrades are not rolled and a defeat costs no money or
     * experience.
     */
    boolean cannotFlee;
    /**
     * Color of the command panel's info line; it switches to an elite tier color while an elite
     * target is shown.
     */
    private int textColor = 16711680;
    private Image starImage;
    private int titleColor = 15815936;
    private int outlineColor = 7476489;
    /**
     * Whether the current hero action rolled a critical hit. It drives the screen flash and
     * selects the second digit strip for enemy losses.
     */
    private boolean critical;
    /**
     * Percent added to damage on a critical hit; at 100 a hit of 240 becomes 480.
     */
    private byte critBonus = 100;
    /**
     * True on a critical action's damage flash frames; the background is then replaced by a solid
     * fill and the crit banner is shown.
     */
    private boolean showCrit;
    /**
     * One row per target slot of {kind, amount, extra}, filled by applySkillEffect. draw() applies
     * kinds 1 to 8 once frame passes moveBloodTimes[2].
     */
    private int[][] pendingDamage;
    /**
     * Set once pending effects have been applied; draw() tests it before applying them again on
     * later frames.
     */
    private boolean damageApplied;

    static byte[][] actionTable = new byte[][]{
            {0, 1, 5}, {1, 1, 0}, {2, 1, 4}, {3, 1, 4}, {4, 1, 3}, {5, 1, 1},
            {0, 6, 1}, {1, 6, 5}, {2, 6, 5}, {3, 6, 4}, {4, 6, 3}, {5, 6, 0},
            {0, 2, 4}, {1, 2, 0}, {2, 2, 1}, {3, 2, 2}, {4, 2, 0}, {5, 2, 3},
            {0, 5, 4}, {1, 5, 2}, {2, 5, 3}, {3, 5, 5}, {4, 5, 0}, {5, 5, 2},
    };

    /**
     * True when hit texts, float texts and death clips have all finished; draw() requires it
     * before it ends an action.
     */
    private boolean animsDone;
    /**
     * Animation frame of the current action, advanced every second tick while waitingAnim is set.
     */
    private byte frame;
    /**
     * Frame count after which an action may end; whenever a script supplies marks it becomes
     * moveBloodTimes[3] + 6.
     */
    private byte frameLimit = 20;
    /**
     * Set when an action starts; draw() counts frames only while it is true.
     */
    private boolean waitingAnim;
    /**
     * Party slot whose full portrait drawPartyFaces shows.
     */
    private byte focusIndex;
    /**
     * Top padding and extra height of the info bar at the top of the command screen.
     */
    private int topMargin = 2;
    private int lineSpacing = 3;
    /**
     * Victory or defeat summary, painted at the top in states 4 and 5.
     */
    MessageBox resultPanel;


    /**
     * Prepares the loading view; draw() paints it until begin() has finished loading.
     */
    public final void enter() {
        view = new LoadingScreen();
        loadProgress = 0;
        view.start();
    }

    /**
     * Loads everything the battle needs in one blocking pass and reports progress through
     * view.progress. In order it loads shared images, the background, layout positions, the enemy
     * group with stats, drops and elite upgrades, then hero portraits and battle clips, and
     * finally the speed-sorted turn order. Any exception is printed and the method returns false.
     */
    private boolean loadBattle() {
        try {
            // With low memory the image cache is emptied first, so battle assets have room.
            if (Config.debug) {
                ResourceCache.clearAll();
            }
            // Optional garbage collection plus a short pause before the large loads.
            if (Config.gcOnLoad) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Menu clip and digit strips survive between battles, so they are loaded only when
            // still null.
            if (menuAnim == null) {
                menuAnim = new AnimPlayer();
                menuAnim.load("/battle/battlemenu.av", "/battle/pics/", 0);
            }
            if (hpDigits1 == null) {
                hpDigits1 = ResourceCache.loadImage("/battle/hpNum1.png", 0);
                // A strip holds 12 cells side by side, so one cell is a twelfth of the width; a
                // 120-pixel strip gives 10-pixel cells.
                digitWidth1 = (byte) (hpDigits1.getWidth() / 12);
                digitHeight1 = (byte) hpDigits1.getHeight();
            }
            if (hpDigits2 == null) {
                hpDigits2 = ResourceCache.loadImage("/battle/hpNum2.png", 0);
                digitWidth2 = (byte) (hpDigits2.getWidth() / 12);
                digitHeight2 = (byte) hpDigits2.getHeight();
            }
            if (numDigits == null) {
                numDigits = ResourceCache.loadImage("/battle/num08.png", 0);
                numWidth = (byte) (numDigits.getWidth() / 12);
                numHeight = (byte) numDigits.getHeight();
            }
            BorderDrawer.loadDigitSet(2);
            BorderDrawer.loadDigitSet(3);
            BorderDrawer.loadDigitSet(4);
            // Progress values from 20 to 100 feed the loading view's bar between load stages.
            view.progress = 20;
            // The background comes from the world. A .map path is rendered by
            // DrawUtil.loadMapImage and any other non-empty path is loaded as an image; a null or
            // empty path leaves background null, and drawBackground then fills a solid color.
            // A previous battle's background and layers are dropped first.
            background = null;
            bgAnims = null;
            bgImages = null;
            if (AppHost.instance.gameScreen.backgroundPath != null && !AppHost.instance.gameScreen.backgroundPath.equals("")) {
                if (AppHost.instance.gameScreen.backgroundPath.endsWith(".map")) {
                    background = DrawUtil.loadMap(AppHost.instance.gameScreen.backgroundPath);
                } else {
                    background = ResourceCache.loadImage(AppHost.instance.gameScreen.backgroundPath, 0);
                }
            }
            // The first entry's extension decides for the whole list: .av entries become clips
            // placed at backgroundPositions, anything else becomes static images drawn at the same
            // positions.
            if (AppHost.instance.gameScreen.backgroundAnims != null) {
                if (AppHost.instance.gameScreen.backgroundAnims[0].endsWith(".av")) {
                    bgAnims = new AnimPlayer[AppHost.instance.gameScreen.backgroundAnims.length];
                    for (int i = 0; i < AppHost.instance.gameScreen.backgroundAnims.length; i++) {
                        bgAnims[i] = new AnimPlayer();
                        bgAnims[i].load(AppHost.instance.gameScreen.backgroundAnims[i], 1);
                        bgAnims[i].setPosition(AppHost.instance.gameScreen.backgroundPositions[i][0], AppHost.instance.gameScreen.backgroundPositions[i][1]);
                        bgAnims[i].visible = true;
                    }
                } else {
                    bgImages = new Image[AppHost.instance.gameScreen.backgroundAnims.length];
                    for (int i = 0; i < AppHost.instance.gameScreen.backgroundAnims.length; i++) {
                        bgImages[i] = ResourceCache.loadImage(AppHost.instance.gameScreen.backgroundAnims[i], 1);
                    }
                }
            }
            view.progress = 30;
            arrowImage = ResourceCache.loadImage("/sys/arrow02.png", 0);
            // Layout file with team and enemy sections, each holding positions under amount1 to
            // amount3 for the matching group size.
            String posText = DrawUtil.readText("/bin/bpos.txt");
            String teamText = DrawUtil.section(posText, "team:", "teamEnd");
            String enemyText = DrawUtil.section(posText, "enemy:", "enemyEnd");
            // Zero-filled arrays serve the single-hero case; for two or three heroes they are
            // replaced by arrays read from the file.
            short[] partyX = new short[party.length];
            short[] partyY = new short[party.length];
            drawOrder = null;
            // One hero reads scalar x and y and gets drawOrder {0}; two or three heroes read
            // arrays plus a drawOrder. Any other party size leaves drawOrder null, and
            // drawPartyAnims then paints no heroes.
            if (party.length == 1) {
                String amountText = DrawUtil.section(teamText, "amount1:", "amount1End");
                partyX[0] = DrawUtil.readShort(amountText, "x");
                partyY[0] = DrawUtil.readShort(amountText, "y");
                drawOrder = new byte[]{0};
            } else if (party.length == 2) {
                String amountText = DrawUtil.section(teamText, "amount2:", "amount2End");
                partyX = DrawUtil.readShorts(amountText, "x");
                partyY = DrawUtil.readShorts(amountText, "y");
                drawOrder = DrawUtil.readBytes(amountText, "drawOrder");
            } else if (party.length == 3) {
                String amountText = DrawUtil.section(teamText, "amount3:", "amount3End");
                partyX = DrawUtil.readShorts(amountText, "x");
                partyY = DrawUtil.readShorts(amountText, "y");
                drawOrder = DrawUtil.readBytes(amountText, "drawOrder");
            }
            // A group is rolled only when none was preset. Screen height caps its size at 1, at 2
            // from height 204, or at 3 from height 240.
            if (enemyIds == null) {
                int maxEnemies = 1;
                if (AppHost.instance.screenHeight >= 240) {
                    maxEnemies = 3;
                } else if (AppHost.instance.screenHeight >= 204) {
                    maxEnemies = 2;
                }
                short dropPool[] = null;
                short dropRates[] = null;
                // Candidates come from the scripted encounter when there is one, else from the
                // current area's pool and rates.
                if (AppHost.instance.gameScreen.encounter != null) {
                    dropPool = AppHost.instance.gameScreen.encounter.enemyPool;
                    dropRates = AppHost.instance.gameScreen.encounter.enemyRates;
                } else {
                    byte areaIndex = AppHost.instance.gameScreen.areaIndex;
                    if (AppHost.instance.gameScreen.areas != null && AppHost.instance.gameScreen.areas[areaIndex] != null) {
                        dropPool = AppHost.instance.gameScreen.areaEnemyPools[areaIndex];
                        dropRates = AppHost.instance.gameScreen.areaEnemyRates[areaIndex];
                    }
                }
                // The size roll runs over 0 to 99. Above 80 or at most 10 gives the cap, 41 to 80
                // one less and 11 to 40 two less; a reduction that would leave fewer than one
                // enemy gives the cap. With cap 3, roll 55 gives 2 and roll 25 gives 1; with cap
                // 2, roll 25 gives 2.
                int roll;
                if ((roll = Math.abs(AppHost.random.nextInt()) % 100) <= 80) {
                    if (roll > 40) {
                        if (maxEnemies > 1) {
                            enemyCount = (byte) (maxEnemies - 1);
                        } else {
                            enemyCount = (byte) maxEnemies;
                        }
                    } else if (roll > 10) {
                        if (maxEnemies > 2) {
                            enemyCount = (byte) (maxEnemies - 2);
                        } else {
                            enemyCount = (byte) maxEnemies;
                        }
                    } else {
                        enemyCount = (byte) maxEnemies;
                    }
                } else {
                    enemyCount = (byte) maxEnemies;
                }
                // Debug builds replace the rolled size with ItemData.debugEnemyCount.
                if (Config.debugMode) {
                    enemyCount = GameData.debugEnemyCount;
                }
                // One threshold roll picks every pool entry whose rate is at least the roll, so
                // higher rates appear more often. With rates {80, 30, 10} and roll 50 only the
                // first id is picked.
                if (dropPool != null) {
                    if (dropRates != null) {
                        short picked[] = null;
                        int threshold = Math.abs(AppHost.random.nextInt()) % 100;
                        for (byte i = 0; i < dropRates.length; i++) {
                            if (threshold <= dropRates[i]) {
                                picked = DrawUtil.append(picked, dropPool[i]);
                            }
                        }
                        // The pick is then brought toward enemyCount using pool entries from the
                        // end: missing places get the last ids appended, surplus ids are passed to
                        // DrawUtil.remove. In the example above, enemyCount 2 appends the last
                        // pool id. enemyCount then follows the final list length.
                        if (picked != null) {
                            int diff;
                            if ((diff = picked.length - enemyCount) < 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (dropPool.length - 1 - i >= 0 && dropPool.length - 1 - i < dropPool.length) {
                                        picked = DrawUtil.append(picked, dropPool[dropPool.length - 1 - i]);
                                    }
                                }
                            } else if (diff > 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (dropPool.length - 1 - i < 0 || dropPool.length - 1 - i >= dropPool.length) {
                                        continue;
                                    }
                                    picked = DrawUtil.remove(picked, dropPool[dropPool.length - 1 - i]);
                                }
                            }
                            enemyIds = picked;
                            enemyCount = (byte) enemyIds.length;
                        }
                    }
                    // Without rates, or when no rate reached the roll, enemyCount ids are drawn
                    // uniformly from the pool, and repeats are allowed.
                    if (enemyIds == null) {
                        for (byte i = 0; i < enemyCount; i++) {
                            byte pick = (byte) (Math.abs(AppHost.random.nextInt()) % dropPool.length);
                            enemyIds = DrawUtil.append(enemyIds, dropPool[pick]);
                        }
                    }
                }
            } else {
                // A preset group keeps its ids and only sets the count.
                enemyCount = (byte) enemyIds.length;
            }
            short enemyX[] = null;
            short enemyY[] = null;
            // Enemy positions come from the layout section for the group size, which covers groups
            // of 1 to 3.
            if (enemyCount == 1) {
                String amountText = DrawUtil.section(enemyText, "amount1:", "amount1End");
                enemyX = DrawUtil.readShorts(amountText, "x");
                enemyY = DrawUtil.readShorts(amountText, "y");
            } else if (enemyCount == 2) {
                String amountText = DrawUtil.section(enemyText, "amount2:", "amount2End");
                enemyX = DrawUtil.readShorts(amountText, "x");
                enemyY = DrawUtil.readShorts(amountText, "y");
            } else if (enemyCount == 3) {
                String amountText = DrawUtil.section(enemyText, "amount3:", "amount3End");
                enemyX = DrawUtil.readShorts(amountText, "x");
                enemyY = DrawUtil.readShorts(amountText, "y");
            }
            view.progress = 40;
            // The MonsterTemplate tables must be loaded before indexOf and the per-monster arrays
            // below are read.
            EnemyData.load();
            enemies = new Hero[enemyIds.length];
            // Flash copies exist only with Settings.flashHits; drawHpBars checks the same flag
            // before reading them.
            if (Config.flashHits) {
                enemyAnims = new AnimPlayer[enemyIds.length];
                enemyImages = new Image[enemyIds.length];
            }
            view.progress = 50;
            // Each id becomes a Hero built from its template; an id missing from the table leaves
            // a null slot.
            for (byte i = 0; i < enemyIds.length; i++) {
                enemies[i] = null;
                short monsterIndex;
                if ((monsterIndex = EnemyData.indexOfId(enemyIds[i])) >= 0) {
                    String path;
                    // An .av file becomes an animated clip whose images sit in a pics folder next
                    // to the file; any other path is a static image.
                    if ((path = new StringBuffer().append("/enemy/").append(EnemyData.descriptions[monsterIndex]).toString()).endsWith(".av")) {
                        AnimPlayer clip = new AnimPlayer();
                        String dir = path.substring(0, path.lastIndexOf('/') + 1);
                        clip.load(path, new StringBuffer().append(dir).append("pics/").toString(), 0);
                        enemies[i] = new Hero(clip);
                        // A random start frame keeps identical enemies from animating in step.
                        int startFrame = Math.abs(AppHost.random.nextInt()) % enemies[i].clip.frameCount();
                        enemies[i].setFrame(startFrame);
                        enemies[i].id = enemyIds[i];
                        short[] frameBox;
                        // The box from actionFrameBounds(0, 1) supplies width and height in
                        // entries 2 and 3; bars, arrows and effect anchors use them.
                        if ((frameBox = enemies[i].clip.actionFrameBounds(0, 1)) != null) {
                            enemies[i].width = frameBox[2];
                            enemies[i].height = frameBox[3];
                        }
                        // Tinted copy of the same clip, painted instead of the normal one on
                        // damage flash frames.
                        if (Config.flashHits) {
                            enemyAnims[i] = new AnimPlayer();
                            enemyAnims[i].loadTinted(path, new StringBuffer().append(dir).append("pics/").toString(), null, null, null, new int[]{16777215}, 1);
                        }
                    } else {
                        enemies[i] = new Hero(ResourceCache.loadImage(path, 0), path);
                        enemies[i].width = (short) enemies[i].image.getWidth();
                        enemies[i].height = (short) enemies[i].image.getHeight();
                        if (Config.flashHits) {
                            byte[] rawBytes;
                            // Static enemies get a recolored copy built from the raw image bytes
                            // for the same flash.
                            byte[] decoded = PngImageTool.replaceColor(rawBytes = ResourceCache.loadBytes(path, 0), null, 16777215);
                            enemyImages[i] = Image.createImage(decoded, 0, decoded.length);
                        }
                    }
                    enemies[i].name = EnemyData.names[monsterIndex];
                    // Stats are copied into a fresh array per enemy, so elite scaling and damage
                    // never write into the template arrays.
                    enemies[i].stats = new EnemyData();
                    enemies[i].stats.values = new int[EnemyData.statCount];
                    for (byte s = 0; s < EnemyData.statCount; s++) {
                        enemies[i].stats.values[s] = EnemyData.stats[monsterIndex][s];
                    }
                    // Snapshots that showDamageTexts compares against; nextTurn refreshes them
                    // before every action.
                    enemies[i].hpBefore = enemies[i].stats.values[0];
                    enemies[i].spBefore = enemies[i].stats.values[2];
                    // Drop rows (items and equipment with a minimum elite tier, plus materials)
                    // and skill rows {skill id, chance percent} are copied element by element, so
                    // elite scaling can change them per enemy.
                    if (EnemyData.rewardIds[monsterIndex] != null) {
                        int length = EnemyData.rewardIds[monsterIndex].length;
                        enemies[i].stats.itemDrops = new short[length];
                        enemies[i].stats.itemRates = new short[length];
                        enemies[i].stats.itemMinTiers = new byte[length];
                        for (byte s = 0; s < length; s++) {
                            enemies[i].stats.itemDrops[s] = EnemyData.rewardIds[monsterIndex][s];
                            enemies[i].stats.itemRates[s] = EnemyData.rewardCounts[monsterIndex][s];
                            enemies[i].stats.itemMinTiers[s] = EnemyData.rewardTypes[monsterIndex][s];
                        }
                    }
                    if (EnemyData.extraIds[monsterIndex] != null) {
                        int length = EnemyData.extraIds[monsterIndex].length;
                        enemies[i].stats.equipDrops = new short[length];
                        enemies[i].stats.equipRates = new short[length];
                        enemies[i].stats.equipMinTiers = new byte[length];
                        for (byte s = 0; s < length; s++) {
                            enemies[i].stats.equipDrops[s] = EnemyData.extraIds[monsterIndex][s];
                            enemies[i].stats.equipRates[s] = EnemyData.extraCounts[monsterIndex][s];
                            enemies[i].stats.equipMinTiers[s] = EnemyData.extraTypes[monsterIndex][s];
                        }
                    }
                    if (EnemyData.bonusIds[monsterIndex] != null) {
                        int length = EnemyData.bonusIds[monsterIndex].length;
                        enemies[i].stats.materialDrops = new short[length];
                        enemies[i].stats.materialRates = new short[length];
                        for (byte s = 0; s < length; s++) {
                            enemies[i].stats.materialDrops[s] = EnemyData.bonusIds[monsterIndex][s];
                            enemies[i].stats.materialRates[s] = EnemyData.bonusCounts[monsterIndex][s];
                        }
                    }
                    if (EnemyData.spawnPoints[monsterIndex] != null) {
                        int length = EnemyData.spawnPoints[monsterIndex].length;
                        enemies[i].stats.skills = new short[length][];
                        for (byte s = 0; s < length; s++) {
                            int length1 = EnemyData.spawnPoints[monsterIndex][s].length;
                            enemies[i].stats.skills[s] = new short[length1];
                            for (byte t = 0; t < length1; t++) {
                                enemies[i].stats.skills[s][t] = EnemyData.spawnPoints[monsterIndex][s][t];
                            }
                        }
                    }
                    // values[10] equal to 1 marks an elite candidate; ids listed in
                    // ItemData.eliteEnemyIds are forced to it.
                    if (DrawUtil.contains(GameData.eliteEnemyIds, enemyIds[i])) {
                        enemies[i].stats.values[10] = 1;
                    }
                    byte[] eliteInfo;
                    // The elite roll is skipped when cannotFlee is set or the template has no
                    // eliteInfo row. eliteInfo[2] picks the tierWeights row, [1] the tierScales
                    // row and [0] the bonusScales entry, all counted from 1.
                    if (enemies[i].stats.values[10] == 1 && !cannotFlee && (eliteInfo = EnemyData.dropChances[monsterIndex]) != null) {
                        starImage = ResourceCache.loadImage("/battle/star.png", 1);
                        // A roll of 0 to 999 is walked against running weight totals; the first k
                        // whose total reaches the roll is the tier, and 0 means no upgrade. With
                        // weights {300, 200, …} and roll 350, 300 is passed and 500 covers it, so
                        // tier 1.
                        short eliteRoll = (short) Math.abs(AppHost.random.nextInt() % 1000);
                        short cumulative = 0;
                        byte tierRow = (byte) (eliteInfo[2] - 1);
                        byte tier = 0;
                        for (byte k = 0; tierRow < EnemyData.outRules.length && k < EnemyData.outRules[tierRow].length; k++) {
                            cumulative += EnemyData.outRules[tierRow][k];
                            if (eliteRoll <= cumulative) {
                                tier = k;
                                break;
                            }
                        }
                        // Tiers 1 to 3 give elite tier 1 and 5 extra levels (values[9]), tiers 4
                        // to 6 give tier 2 and 10 levels, and 7 and up give tier 3 and 20 levels.
                        if (tier != 0) {
                            if (tier < 4) {
                                enemies[i].stats.eliteTier = 1;
                                enemies[i].stats.values[9] += 5;
                            } else if (tier < 7) {
                                enemies[i].stats.eliteTier = 2;
                                enemies[i].stats.values[9] += 10;
                            } else {
                                enemies[i].stats.eliteTier = 3;
                                enemies[i].stats.values[9] += 20;
                            }
                            byte rowA;
                            // The tier's percent raises HP, values[4], values[5], experience, gold
                            // and the item and equipment drop rates. HP 1000 at scale 50 becomes
                            // 1500, and max HP (values[1]) is set to match.
                            if ((rowA = (byte) (eliteInfo[1] - 1)) < EnemyData.addRules.length) {
                                short scale = EnemyData.addRules[rowA][enemies[i].stats.eliteTier - 1];
                                enemies[i].stats.values[0] += enemies[i].stats.values[0] * scale / 100;
                                enemies[i].stats.values[1] = enemies[i].stats.values[0];
                                enemies[i].stats.values[4] += enemies[i].stats.values[4] * scale / 100;
                                enemies[i].stats.values[5] += enemies[i].stats.values[5] * scale / 100;
                                enemies[i].stats.values[7] += enemies[i].stats.values[7] * scale / 100;
                                enemies[i].stats.values[8] += enemies[i].stats.values[8] * scale / 100;
                                for (short x = 0; enemies[i].stats.itemRates != null && x < enemies[i].stats.itemRates.length; x++) {
                                    enemies[i].stats.itemRates[x] += enemies[i].stats.itemRates[x] * scale / 100;
                                }
                                for (short x = 0; enemies[i].stats.equipRates != null && x < enemies[i].stats.equipRates.length; x++) {
                                    enemies[i].stats.equipRates[x] += enemies[i].stats.equipRates[x] * scale / 100;
                                }
                            }
                            byte rowB;
                            // A second, tier-specific percent from bonusScales raises one or more
                            // of HP, values[4] and values[5], and prefixes the name with a label.
                            // Tier 7 raises all three.
                            if ((rowB = (byte) (eliteInfo[0] - 1)) < EnemyData.strongIds.length) {
                                short scale = EnemyData.strongIds[rowB];
                                if (tier == 1) {
                                    enemies[i].stats.values[0] += enemies[i].stats.values[0] * scale / 100;
                                    enemies[i].stats.values[1] = enemies[i].stats.values[0];
                                    enemies[i].name = new StringBuffer().append("(").append(Hero.statNames[0]).append("强化)").append(enemies[i].name).toString();
                                } else if (tier == 2) {
                                    enemies[i].stats.values[4] += enemies[i].stats.values[4] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(").append(Hero.statNames[2]).append("强化)").append(enemies[i].name).toString();
                                } else if (tier == 3) {
                                    enemies[i].stats.values[5] += enemies[i].stats.values[5] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(").append(Hero.statNames[3]).append("强化)").append(enemies[i].name).toString();
                                } else if (tier == 4) {
                                    enemies[i].stats.values[0] += enemies[i].stats.values[0] * scale / 100;
                                    enemies[i].stats.values[1] = enemies[i].stats.values[0];
                                    enemies[i].stats.values[4] += enemies[i].stats.values[4] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(精英)").append(enemies[i].name).toString();
                                } else if (tier == 5) {
                                    enemies[i].stats.values[0] += enemies[i].stats.values[0] * scale / 100;
                                    enemies[i].stats.values[1] = enemies[i].stats.values[0];
                                    enemies[i].stats.values[5] += enemies[i].stats.values[5] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(精英)").append(enemies[i].name).toString();
                                } else if (tier == 6) {
                                    enemies[i].stats.values[4] += enemies[i].stats.values[4] * scale / 100;
                                    enemies[i].stats.values[5] += enemies[i].stats.values[5] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(精英)").append(enemies[i].name).toString();
                                } else if (tier == 7) {
                                    enemies[i].stats.values[0] += enemies[i].stats.values[0] * scale / 100;
                                    enemies[i].stats.values[1] = enemies[i].stats.values[0];
                                    enemies[i].stats.values[4] += enemies[i].stats.values[4] * scale / 100;
                                    enemies[i].stats.values[5] += enemies[i].stats.values[5] * scale / 100;
                                    enemies[i].name = new StringBuffer().append("(首领)").append(enemies[i].name).toString();
                                }
                            }
                        }
                    }
                    // Positions are indexed by enemy slot, so the layout must hold an entry for
                    // every slot.
                    enemies[i].x = enemyX[i];
                    enemies[i].y = enemyY[i];
                    enemies[i].visible = true;
                }
            }
            view.progress = 70;
            // Each hero gets a small face (/face/<id>b.png), a full portrait (a.png) and a name
            // image, all looked up by hero id.
            faces = new Image[party.length];
            fullPortraits = new Image[party.length];
            nameImages = new Image[party.length];
            for (byte i = 0; i < party.length; i++) {
                faces[i] = ResourceCache.loadImage(new StringBuffer().append("/face/").append(party[i].id).append("b.png").toString(), 0);
                fullPortraits[i] = ResourceCache.loadImage(new StringBuffer().append("/face/").append(party[i].id).append("a.png").toString(), 1);
                nameImages[i] = ResourceCache.loadImage(new StringBuffer().append("/sys/name0").append(party[i].id).append(".png").toString(), 0);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Heroes switch to renderMode 1 and get a battle clip loaded from their clipPath
                // with a pics folder beside it. The clip starts on action 0 at the layout
                // position.
                party[i].renderMode = 1;
                party[i].battleClip = new AnimPlayer();
                String heroPath;
                String heroDir = (heroPath = party[i].clipPath).substring(0, heroPath.lastIndexOf('/') + 1);
                party[i].battleClip.load(heroPath, new StringBuffer().append(heroDir).append("pics").toString(), 0);
                party[i].battleClip.setAction(0);
                party[i].battleX = partyX[i];
                party[i].battleY = partyY[i];
                party[i].offsetX = party[i].offsetY = 0;
                party[i].visible = true;
                // Only skills whose table entry is marked battle-usable go into battleSkills. With
                // none it stays null, and the skill list shows its no-skills text.
                Vector vector = new Vector();
                party[i].battleSkills = null;
                for (byte k = 0; party[i].skills != null && k < party[i].skills.length; k++) {
                    short skillIdx;
                    if ((skillIdx = Skill.indexOfSkill(party[i].skills[k].skillId)) >= 0 && Skill.skillFlags[skillIdx] == 1) {
                        vector.addElement(party[i].skills[k]);
                    }
                }
                if (vector.size() > 0) {
                    party[i].battleSkills = new Skill[vector.size()];
                    for (byte k = 0; k < party[i].battleSkills.length; k++) {
                        party[i].battleSkills[k] = (Skill) vector.elementAt(k);
                    }
                }
            }
            view.progress = 80;
            // ids below 10 are party slots, ids from 10 up are enemy slots
            turnOrder = new short[enemyCount + party.length][2];
            // Heroes contribute speed() and enemies values[6]. With hero 0 at 50, hero 1 at 80 and
            // enemy 0 at 65, the sorted codes are 1, 10, 0.
            for (byte i = 0; i < party.length; i++) {
                turnOrder[i][0] = (short) i;
                turnOrder[i][1] = (short) party[i].speed();
            }
            int length = party.length;
            for (byte i = 0; i < enemyCount; i++) {
                turnOrder[length + i][0] = (short) (i + 10);
                turnOrder[length + i][1] = (short) enemies[i].stats.values[6];
            }
            sortTurnOrder(turnOrder, (byte) 1);
            // partyOrder keeps only the party codes of the sorted order, so command entry follows
            // speed too; the example above gives {1, 0}.
            partyOrder = new byte[party.length];
            int count = 0;
            for (int i = 0; i < turnOrder.length; i++) {
                if (turnOrder[i][0] < 10) {
                    partyOrder[count] = (byte) turnOrder[i][0];
                    count++;
                }
            }
            // Command entry starts with the fastest hero, moving on to the first living one in
            // partyOrder; if all are down, activeIndex stays on the fastest.
            actorIndex = 0;
            activeIndex = partyOrder[actorIndex];
            if (party[activeIndex].attrs[3] <= 0) {
                for (int i = 0; i < partyOrder.length; i++) {
                    if (party[partyOrder[i]].attrs[3] > 0) {
                        actorIndex = (byte) i;
                        activeIndex = partyOrder[actorIndex];
                        break;
                    }
                }
            }
            view.progress = 90;
            // Final steps: build the item list, clear restart flags, set state 1 so draw() opens
            // the command menu, and start battle music.
            loadItemList();
            pendingRestart = false;
            restartRound = false;
            EnemyData.clear();
            this.state = 1;
            if (menuAnim != null) {
                menuAnim.setFrame(0);
            }
            Main.midlet.playMusic(GameData.battleMusic, -1, Config.volume);
            view.progress = 100;
            if (Config.debug) {
                ResourceCache.clearAll();
            }
            CacheManager.flush();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Collects inventory rows whose item is battle-usable into itemList, after ItemData.refresh.
     * copyInto stores references, so the rows are the inventory's own arrays. itemIndex is pulled
     * back to the last row when the list shrank, and reset to 0 when the list is empty.
     */
    public final void loadItemList() {
        GameData.refreshBag();
        Vector vector = new Vector();
        for (int i = 0; GameData.bagItems != null && i < GameData.bagItems.length; i++) {
            short itemIdx;
            if ((itemIdx = GameData.itemIndex(GameData.bagItems[i][0])) >= 0 && GameData.battleUsable[itemIdx] == 1) {
                vector.addElement(GameData.bagItems[i]);
            }
        }
        if (vector.size() > 0) {
            itemList = new short[vector.size()][];
            vector.copyInto(itemList);
        } else {
            itemList = null;
        }
        if (itemList != null) {
            if (itemIndex > itemList.length - 1) {
                itemIndex = (byte) (itemList.length - 1);
                return;
            }
        } else {
            itemIndex = 0;
        }
    }

    /**
     * Ends the battle. It clears per-battle fields on each hero, drops the party, enemy and
     * portrait references, clears the world overlay and the enemy attack script, and optionally
     * frees caches and collects garbage.
     */
    public final void release() {
        inBattle = false;
        // Battle clips, targets, slots, skills and offsets are cleared on each hero before the
        // party reference is dropped.
        for (byte i = 0; party != null && i < party.length; i++) {
            party[i].battleClip = null;
            party[i].action = 0;
            party[i].targets = null;
            party[i].skillSlot = 0;
            party[i].itemSlot = 0;
            party[i].battleSkills = null;
            party[i].offsetX = party[i].offsetY = 0;
        }
        party = null;
        enemies = null;
        faces = null;
        fullPortraits = null;
        nameImages = null;
        AppHost.instance.gameScreen.overlay = null;
        EnemyData.attackText = null;
        if (Config.debug) {
            BorderDrawer.release();
            ResourceCache.clearAll();
        }
        CacheManager.flush();
        if (Config.gcOnLoad) {
            try {
                System.gc();
                Thread.sleep(200L);
                return;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Paints one frame and also drives battle timing. On every second tick it advances frame for a
     * running action, and ends the action once frame passes frameLimit with all animations done.
     * It then paints the background, enemies and heroes, applies pending effects on time, plays
     * texts and death clips, and finally draws the panel for the current state. Exceptions are
     * printed and swallowed.
     */
    public final void draw(Graphics graphics) {
        try {
            if (loadProgress == 0) {
                if (view != null) {
                    view.paint(graphics);
                }
            } else if (inBattle) {
                // Frame counting runs only on even ticks, at half the tick rate; with frameLimit
                // 24 an action ends after 25 counted frames, about 50 ticks.
                if (AppHost.instance.tick % 2 == 0) {
                    if (waitingAnim) {
                        // The action ends only when the frame budget is spent and animsDone is
                        // set; turnIndex moves on before nextTurn picks the next combatant.
                        if (frame > frameLimit && animsDone) {
                            waitingAnim = false;
                            frame = 0;
                            turnIndex++;
                            nextTurn();
                        } else {
                            frame++;
                        }
                    }
                    if (bobOffset == 0) {
                        bobOffset = 3;
                    } else {
                        bobOffset = 0;
                    }
                }
                // On a critical action, each damageFlash frame replaces the background with a
                // solid fill.
                if (critical) {
                    if (damageFlashFrames != null) {
                        // Any flash entry equal to the current frame lights showCrit for this
                        // frame only.
                        int flash = 0;
                        for (byte i = 0; i < damageFlashFrames.length; i++) {
                            if (frame == damageFlashFrames[i]) {
                                flash = 1;
                            }
                        }
                        if (flash != 0) {
                            showCrit = true;
                        } else {
                            showCrit = false;
                        }
                    } else {
                        showCrit = false;
                    }
                    if (showCrit) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
                    } else {
                        drawBackground(graphics);
                    }
                } else {
                    drawBackground(graphics);
                }
                // Command entry draws a bar across the top for the info line; its height is one
                // font line plus margins, starting 9 pixels above the screen.
                if (state == 1) {
                    GameMenuScreen.drawPanelBackground1(graphics, 0, -9, AppHost.instance.screenWidth, DrawUtil.fontHeight + topMargin + lineSpacing + 9);
                    GameMenuScreen.drawPanelFrame(graphics, 0, -9, AppHost.instance.screenWidth, DrawUtil.fontHeight + topMargin + lineSpacing + 9);
                }
                // During an enemy action heroes are painted before enemies, so the lunging
                // attacker appears on top; otherwise heroes are painted over enemies.
                if (state == 3) {
                    drawPartyAnims(graphics);
                    drawHpBars(graphics);
                } else {
                    drawHpBars(graphics);
                    drawPartyAnims(graphics);
                }
                boolean hitsDone = true;
                boolean floatsDone = true;
                boolean deathsDone = true;
                // Pending effects, their texts and death clips are processed only for actions
                // whose script supplied moveBloodTimes; otherwise the three done flags stay true.
                if (moveBloodTimes != null) {
                    // Pending effects apply once frame passes mark [2]; the damage step at mark
                    // [1] created them.
                    if (frame > moveBloodTimes[2] && pendingDamage != null && !damageApplied) {
                        // The flag is cleared at the top of each row and set again after a row is
                        // applied, so every filled row is applied in this one pass. The value left
                        // after the loop is what the outer condition tests on later frames.
                        for (byte i = 0; i < pendingDamage.length; i++) {
                            if (damageApplied) {
                                damageApplied = false;
                            }
                            if (pendingDamage[i] != null && !damageApplied) {
                                short baseX = (short) (party[activeIndex].battleX - party[activeIndex].width / 2 + 10);
                                short baseY = (short) (party[activeIndex].battleY - party[activeIndex].height);
                                // In a hero action, rows are indexed by enemy slot. Kind 1 damages
                                // the enemy; 2, 3 and 4 take HP from it and give the actor HP, SP
                                // or both; 5 lowers attack; 6 costs the actor [1] HP and deals
                                // [2]; 7 empties the enemy's HP; 8 stuns. Enemy changes land only
                                // on living enemies.
                                if (state == 2) {
                                    short targetX = (short) (enemies[i].x + enemies[i].width + 20);
                                    short targetY = (short) (enemies[i].y - enemies[i].height + 10);
                                    if (pendingDamage[i][0] == 1) {
                                        if (enemies[i].stats.values[0] > 0) {
                                            // clampAdd leaves 0 HP untouched and clamps to the
                                            // range 0 to max; HP 50 taking 70 becomes 0.
                                            enemies[i].stats.values[0] = clampAdd(enemies[i].stats.values[0], enemies[i].stats.values[1], -pendingDamage[i][1]);
                                            if (pendingDamage[i][1] > 0) {
                                                hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            }
                                        }
                                    } else if (pendingDamage[i][0] == 2) {
                                        // The acting hero's gain is applied even if the enemy is
                                        // already down; only the enemy's loss needs it alive.
                                        addHp(party[activeIndex], pendingDamage[i][1]);
                                        if (enemies[i].stats.values[0] > 0) {
                                            enemies[i].stats.values[0] = clampAdd(enemies[i].stats.values[0], enemies[i].stats.values[1], -pendingDamage[i][1]);
                                        }
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), baseX, baseY, hpDigits1, digitWidth1, digitHeight1, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 3) {
                                        addSp(party[activeIndex], pendingDamage[i][1]);
                                        if (enemies[i].stats.values[0] > 0) {
                                            enemies[i].stats.values[0] = clampAdd(enemies[i].stats.values[0], enemies[i].stats.values[1], -pendingDamage[i][1]);
                                        }
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), baseX, baseY, numDigits, numWidth, numHeight, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 4) {
                                        addHp(party[activeIndex], pendingDamage[i][1]);
                                        addSp(party[activeIndex], pendingDamage[i][1]);
                                        if (enemies[i].stats.values[0] > 0) {
                                            enemies[i].stats.values[0] = clampAdd(enemies[i].stats.values[0], enemies[i].stats.values[1], -pendingDamage[i][1]);
                                            enemies[i].stats.values[2] = clampAdd(enemies[i].stats.values[2], enemies[i].stats.values[3], -pendingDamage[i][1]);
                                        }
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), baseX, baseY, hpDigits1, digitWidth1, digitHeight1, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), baseX - 20, baseY + 15, numDigits, numWidth, numHeight, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX - 20, targetY + 15, numDigits, numWidth, numHeight, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 5) {
                                        if (enemies[i].stats.values[0] > 0) {
                                            // Kind 5 stores [1] as the turn count and subtracts
                                            // [2] from attackBuff; nextRound counts the turns down
                                            // and zeroes the buff when they run out.
                                            enemies[i].attackBuffTurns = (byte) pendingDamage[i][1];
                                            enemies[i].attackBuff -= pendingDamage[i][2];
                                        }
                                    } else if (pendingDamage[i][0] == 6) {
                                        if (enemies[i].stats.values[0] > 0) {
                                            // Kind 6 takes [1] from the actor's HP, clamped to its
                                            // maxHp, and [2] from the enemy.
                                            party[activeIndex].attrs[3] = clampAdd(party[activeIndex].attrs[3], party[activeIndex].maxHp(), -pendingDamage[i][1]);
                                            enemies[i].stats.values[0] = clampAdd(enemies[i].stats.values[0], enemies[i].stats.values[1], -pendingDamage[i][2]);
                                            if (pendingDamage[i][1] > 0) {
                                                hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), baseX, baseY, hpDigits1, digitWidth1, digitHeight1, 0);
                                            }
                                            if (pendingDamage[i][2] > 0) {
                                                hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][2])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            }
                                        }
                                    } else if (pendingDamage[i][0] == 7) {
                                        if (enemies[i].stats.values[0] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(enemies[i].stats.values[0])).toString(), targetX, targetY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            // Kind 7 shows the enemy's whole remaining HP as the
                                            // damage number before setting it to 0.
                                            enemies[i].stats.values[0] = 0;
                                        }
                                    } else if (pendingDamage[i][0] == 8) {
                                        if (enemies[i].stats.values[0] > 0) {
                                            // Kind 8 stuns for [1] turns; nextTurn skips stunned
                                            // combatants and nextRound counts the turns down.
                                            enemies[i].stunTurns = (byte) pendingDamage[i][1];
                                        }
                                    }
                                } else {
                                    short targetX = (short) (enemies[enemyIndex].x + enemies[enemyIndex].width - 10);
                                    short targetY = (short) (enemies[enemyIndex].y - enemies[enemyIndex].height - 10);
                                    short heroX = (short) (party[i].battleX - party[i].width / 2 - 35);
                                    short heroY = (short) (party[i].battleY - party[i].height + 25);
                                    if (pendingDamage[i][0] == 1) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].attrs[3] = clampAdd(party[i].attrs[3], party[i].maxHp(), -pendingDamage[i][1]);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 2) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].attrs[3] = clampAdd(party[i].attrs[3], party[i].maxHp(), -pendingDamage[i][1]);
                                        }
                                        enemies[enemyIndex].stats.values[0] = clampAdd(enemies[enemyIndex].stats.values[0], enemies[enemyIndex].stats.values[1], pendingDamage[i][1]);
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits1, digitWidth1, digitHeight1, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 3) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].attrs[3] = clampAdd(party[i].attrs[3], party[i].maxHp(), -pendingDamage[i][1]);
                                        }
                                        enemies[enemyIndex].stats.values[2] = clampAdd(enemies[enemyIndex].stats.values[2], enemies[enemyIndex].stats.values[3], pendingDamage[i][1]);
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, numDigits, numWidth, numHeight, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 4) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].attrs[3] = clampAdd(party[i].attrs[3], party[i].maxHp(), -pendingDamage[i][1]);
                                            party[i].attrs[5] = clampAdd(party[i].attrs[5], party[i].maxSp(), -pendingDamage[i][1]);
                                        }
                                        enemies[enemyIndex].stats.values[0] = clampAdd(enemies[enemyIndex].stats.values[0], enemies[enemyIndex].stats.values[1], pendingDamage[i][1]);
                                        enemies[enemyIndex].stats.values[2] = clampAdd(enemies[enemyIndex].stats.values[2], enemies[enemyIndex].stats.values[3], pendingDamage[i][1]);
                                        if (pendingDamage[i][1] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), heroX + 20, heroY + 20, numDigits, numWidth, numHeight, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits1, digitWidth1, digitHeight1, 0);
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("+").append(String.valueOf(pendingDamage[i][1])).toString(), targetX + 20, targetY + 20, numDigits, numWidth, numHeight, 0);
                                        }
                                    } else if (pendingDamage[i][0] == 5) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].attackBuffTurns = (byte) pendingDamage[i][1];
                                            party[i].attackBuff -= pendingDamage[i][2];
                                        }
                                    } else if (pendingDamage[i][0] == 6) {
                                        if (party[i].attrs[3] > 0) {
                                            enemies[enemyIndex].stats.values[0] = clampAdd(enemies[enemyIndex].stats.values[0], enemies[enemyIndex].stats.values[1], -pendingDamage[i][1]);
                                            party[i].attrs[3] = clampAdd(party[i].attrs[3], party[i].maxHp(), -pendingDamage[i][2]);
                                            if (pendingDamage[i][1] > 0) {
                                                hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][1])).toString(), targetX, targetY, hpDigits1, digitWidth1, digitHeight1, 0);
                                            }
                                            if (pendingDamage[i][2] > 0) {
                                                hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(pendingDamage[i][2])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            }
                                        }
                                    } else if (pendingDamage[i][0] == 7) {
                                        if (party[i].attrs[3] > 0) {
                                            hitTexts = addFloatText(hitTexts, new StringBuffer().append("-").append(String.valueOf(party[i].attrs[3])).toString(), heroX, heroY, hpDigits2, digitWidth2, digitHeight2, 0);
                                            party[i].attrs[3] = 0;
                                        }
                                    } else if (pendingDamage[i][0] == 8) {
                                        if (party[i].attrs[3] > 0) {
                                            party[i].stunTurns = (byte) pendingDamage[i][1];
                                        }
                                    }
                                }
                                damageApplied = true;
                            }
                        }
                    }
                    // Effect clips, hit numbers and regular floats play only while marks exist;
                    // their return values feed animsDone.
                    drawSkillAnims(graphics);
                    hitsDone = drawHitTexts(graphics);
                    floatsDone = drawFloatTexts(graphics);
                }
                // Death clips start only once no numbers are floating, so the killing blow's
                // number is read before the enemy vanishes.
                if (hitsDone && floatsDone) {
                    deathsDone = drawDeathAnims(graphics);
                }
                if (hitsDone && floatsDone && deathsDone) {
                    animsDone = true;
                } else {
                    animsDone = false;
                }
                // State 6 shows the recovery banner while float texts remain, then waits 15
                // half-rate steps (about 30 ticks) before nextRound opens the next command entry.
                if (state == 6) {
                    drawPanel(graphics);
                    drawPartyFaces(graphics);
                    // Outside command entry and hero actions, focusIndex 0 keeps the first hero's
                    // full portrait in the panel.
                    focusIndex = 0;
                    int hasFloat = 0;
                    // Whether the array is dropped depends on the last non-null entry visited: an
                    // expired one sets hasFloat, a live one clears it.
                    if (floatTexts != null) {
                        for (byte i = 0; i < floatTexts.length; i++) {
                            if (floatTexts[i] != null) {
                                if (floatTexts[i].alive) {
                                    floatTexts[i].paint(graphics, 33);
                                    hasFloat = 0;
                                } else {
                                    floatTexts[i] = null;
                                    hasFloat = 1;
                                }
                            }
                        }
                        if (hasFloat != 0) {
                            floatTexts = null;
                        }
                        String banner = null;
                        // Results 1 and 2 share the recovery banner; result 3 shows the revive
                        // banner.
                        if (result != 1 && result != 2) {
                            if (result == 3) {
                                banner = "神器复活";
                            }
                        } else {
                            banner = "回复中";
                        }
                        if (banner != null) {
                            DrawUtil.drawOutlinedString(graphics, banner, AppHost.instance.screenWidth / 2, AppHost.instance.screenHeight / 2 - DrawUtil.fontHeight, titleColor, outlineColor, 17);
                        }
                    } else {
                        // With no float texts left, the wait counts one step per even tick.
                        if (AppHost.instance.tick % 2 == 0) {
                            waitTimer++;
                        }
                        if (waitTimer >= 15) {
                            floatTexts = null;
                            waitTimer = 0;
                            result = 0;
                            nextRound();
                        }
                    }
                } else if (state == 1) {
                    // States 4 and 5 show the result panel at the top, framed to its height plus
                    // 16 pixels.
                    drawCommandPanel(graphics);
                } else if (state == 4 || state == 5) {
                    drawPanel(graphics);
                    drawPartyFaces(graphics);
                    focusIndex = 0;
                    if (resultPanel != null) {
                        GameMenuScreen.drawPanelBackground1(graphics, 0, 0, AppHost.instance.screenWidth, resultPanel.height + 16);
                        GameMenuScreen.drawPanelFrame(graphics, 0, 0, AppHost.instance.screenWidth, resultPanel.height + 16);
                        resultPanel.paint(graphics, 2);
                    }
                } else if (state == 2) {
                    // State 2 puts the acting hero's portrait in focus and plays its action; state
                    // 3 plays the enemy action.
                    drawPanel(graphics);
                    drawPartyFaces(graphics);
                    focusIndex = activeIndex;
                    drawPlayerAttack(graphics);
                } else if (state == 3) {
                    drawPanel(graphics);
                    drawPartyFaces(graphics);
                    focusIndex = 0;
                    drawEnemySkill(graphics);
                }
                // The crit banner appears on the same frames as the flash.
                if (showCrit) {
                    DrawUtil.drawOutlinedString(graphics, "暴 击", AppHost.instance.screenWidth / 2, AppHost.instance.screenHeight / 2 - DrawUtil.fontHeight, titleColor, outlineColor, 17);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives each fallen hero one roll against Combat.reviveChance for its id, and success restores
     * full HP and SP. With chance 30, a roll of 0 to 30 out of 0 to 99 succeeds, 31 percent. HP
     * below 0 is normalised to 0 first. Returns whether anyone came back.
     */
    private boolean tryRevive() {
        int revived = 0;
        for (byte i = 0; i < party.length; i++) {
            if (party[i].attrs[3] <= 0) {
                party[i].attrs[3] = 0;
                short reviveChance;
                if ((reviveChance = Combat.reviveChance(party[i].id)) > 0) {
                    int roll;
                    if ((roll = Math.abs(AppHost.random.nextInt()) % 100) <= reviveChance) {
                        party[i].attrs[3] = party[i].maxHp();
                        party[i].attrs[5] = party[i].maxSp();
                        revived = 1;
                    }
                }
            }
        }
        if (revived != 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts the next turnOrder entry or ends the round. It resets per-action state and handles a
     * wiped party or a cleared enemy side, then snapshots HP and SP. It then prepares a hero
     * action (state 2) or an enemy action (state 3) and sets waitingAnim so draw() plays it.
     * Skipped combatants go through advanceTurn, which calls back into this method.
     */
    public final void nextTurn() {
        // The world's input wait and every per-action flag are cleared before anything is chosen.
        AppHost.instance.gameScreen.waitingInput = false;
        critical = false;
        showCrit = false;
        animsDone = false;
        subState = 0;
        skillIndex = 0;
        pendingDamage = null;
        skillEffects = null;
        int totalHp = 0;
        for (byte i = 0; i < party.length; i++) {
            totalHp += party[i].attrs[3];
        }
        // A wiped party first tries passive revives. Failing that, the battle config either ends
        // in defeat or shows a prompt offering a full revive, and leaves the answer to the dialog
        // handler in state 1.
        if (totalHp <= 0) {
            if (tryRevive()) {
                result = 3;
                state = 6;
                return;
            }
            if (AppHost.instance.gameScreen.battleConfig.noRevivePrompt) {
                finishDefeat();
                return;
            }
            AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[0][0], "是否立即复活全体人物，附送1000银两？", 2, (byte) 2, (byte) 1);
            pendingRestart = false;
            state = 1;
            subState = 0;
            return;
        }
        int enemyHp = 0;
        // Dead enemies lose their image or clip and are hidden; enemyHp sums all HP and reaches 0
        // only when every enemy is down.
        for (byte i = 0; i < enemies.length; i++) {
            if (enemies[i].stats.values[0] <= 0) {
                if (enemies[i].renderMode == 0) {
                    enemies[i].image = null;
                } else {
                    enemies[i].clip = null;
                }
                enemies[i].visible = false;
            }
            enemyHp += enemies[i].stats.values[0];
        }
        if (enemyHp <= 0) {
            StringBuffer buffer = new StringBuffer();
            int levelCapHit = 0;
            // Outside scripted battles, heroes at the level cap without the unlock are named in a
            // prompt before rewards; state 4 then waits on that dialog instead of showing results.
            if (!AppHost.instance.gameScreen.battleConfig.scripted) {
                for (byte i = 0; i < party.length; i++) {
                    if (party[i].attrs[0] >= ItemShop.plainStyle && !ItemShop.unlockedFeatureD) {
                        buffer.append(new StringBuffer().append(party[i].name).append(" ").toString());
                        levelCapHit = 1;
                    }
                }
            }
            if (levelCapHit != 0) {
                buffer.append(new StringBuffer().append("已达").append(ItemShop.plainStyle).append("级上限，未开启“等级上限”功能将无法获得经验").toString());
                buffer.append("，开启此功能后，将取消此上限，可无限升级，是否开启？");
                AppHost.instance.gameScreen.showPurchase(ItemShop.ITEM_TABLE[18][0], buffer.toString(), 2, (byte) 2, (byte) 1);
                pendingRestart = false;
                state = 4;
                subState = 0;
                return;
            }
            finishVictory();
            return;
        }
        attackDone = false;
        deathDone = false;
        skillId = 0;
        // Before-action snapshots that showDamageTexts turns into floating numbers.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hpBefore = enemies[i].stats.values[0];
            enemies[i].spBefore = enemies[i].stats.values[2];
        }
        for (int i = 0; i < party.length; i++) {
            party[i].hpBefore = party[i].attrs[3];
            party[i].spBefore = party[i].attrs[5];
            party[i].dodged = false;
        }
        if (turnIndex < turnOrder.length) {
            frame = 0;
            // Codes below 10 are heroes; dead or stunned heroes pass their turn.
            if (turnOrder[turnIndex][0] < 10) {
                activeIndex = (byte) turnOrder[turnIndex][0];
                if (party[activeIndex].attrs[3] <= 0 || party[activeIndex].stunTurns > 0) {
                    advanceTurn();
                    return;
                }
                // In a restarted round, and when no command was entered, the hero falls back to a
                // plain attack on code 10, the first enemy slot.
                if (restartRound) {
                    party[activeIndex].action = 0;
                    party[activeIndex].targets = new byte[]{10};
                }
                if (party[activeIndex].targets == null && party[activeIndex].action != 3) {
                    party[activeIndex].action = 0;
                    party[activeIndex].targets = new byte[]{10};
                }
                // Action 3 is set by updatePose when a hero marked dead is alive again; that hero
                // passes this turn.
                if (party[activeIndex].action == 3) {
                    advanceTurn();
                    return;
                }
                // A plain attack always has one enemy target, so several targets or a party target
                // are reset to code 10.
                if (party[activeIndex].action == 0) {
                    if (party[activeIndex].targets.length > 1) {
                        party[activeIndex].targets = new byte[]{10};
                    }
                    if (party[activeIndex].targets.length == 1 && party[activeIndex].targets[0] < 10) {
                        party[activeIndex].targets[0] = 10;
                    }
                }
                // If the single chosen enemy is dead, the loop ends on the last living slot as the
                // new target; the list is then filtered to living enemies.
                if (party[activeIndex].targets.length == 1 && party[activeIndex].targets[0] >= 10 && enemies[party[activeIndex].targets[0] - 10].stats.values[0] <= 0) {
                    for (byte i = 0; i < enemyCount; i++) {
                        if (enemies[i].stats.values[0] > 0) {
                            party[activeIndex].targets[0] = (byte) (i + 10);
                        }
                    }
                }
                if (party[activeIndex].targets.length > 0 && party[activeIndex].targets[0] >= 10) {
                    byte[] aliveTargets = null;
                    for (byte i = 0; i < party[activeIndex].targets.length; i++) {
                        if (enemies[party[activeIndex].targets[i] - 10].stats.values[0] > 0) {
                            aliveTargets = DrawUtil.append(aliveTargets, party[activeIndex].targets[i]);
                        }
                    }
                    party[activeIndex].targets = aliveTargets;
                }
                // A skill needs current SP (attrs[5]) at least equal to its cost from
                // Skill.effectValue in mode 1; otherwise a tip is shown and the turn passes.
                int canAct = 1;
                if (party[activeIndex].action == 1) {
                    Skill chosen = party[activeIndex].battleSkills[party[activeIndex].skillSlot];
                    int cost = Skill.effectValue(party[activeIndex], chosen.skillId, chosen.level, (byte) 1);
                    if (party[activeIndex].attrs[5] < cost) {
                        AppHost.instance.showMessage("使用技能失败，灵力不够", true, false, 110);
                        canAct = 0;
                    }
                }
                if (canAct != 0) {
                    actEffect = null;
                    String skillActions = null;
                    if (Config.gcOnLoad) {
                        try {
                            System.gc();
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The script is the hero's attackScript for attacks, the skill<category>
                    // section of /bin/sk<category>.txt for skills, and ItemData.itemUseScript for
                    // items.
                    if (party[activeIndex].action == 0) {
                        skillActions = party[activeIndex].attackScript;
                    } else if (party[activeIndex].action == 1) {
                        short skillIdx;
                        short actSkill;
                        if ((skillIdx = Skill.indexOfSkill(actSkill = party[activeIndex].battleSkills[party[activeIndex].skillSlot].skillId)) >= 0) {
                            String skillText;
                            skillActions = DrawUtil.section(skillText = DrawUtil.readText(new StringBuffer().append("/bin/sk").append(Skill.skillCategories[skillIdx]).append(".txt").toString()), new StringBuffer().append("skill").append(Skill.skillCategories[skillIdx]).append(":").toString(), new StringBuffer().append("skill").append(Skill.skillCategories[skillIdx]).append("End").toString());
                        }
                    } else if (party[activeIndex].action == 2) {
                        skillActions = GameData.itemUseScript;
                    }
                    String actEffectPath;
                    // actEffect names an .av clip. A bare name is loaded from /skill/, and a path
                    // is used as given with its own pics folder. For a hero, Skill.effectFacing 1
                    // keeps the effect unmirrored and any other value mirrors it.
                    if ((actEffectPath = DrawUtil.getValue(skillActions, "actEffect")) != null && actEffectPath.toLowerCase().endsWith(".av")) {
                        actEffect = new AnimPlayer();
                        short effSkill;
                        short skillIdx;
                        if (party[activeIndex].action == 1 && (skillIdx = Skill.indexOfSkill(effSkill = party[activeIndex].battleSkills[party[activeIndex].skillSlot].skillId)) >= 0) {
                            if (Skill.skillRanges[skillIdx] == 1) {
                                actEffect.mirrored = false;
                            } else {
                                actEffect.mirrored = true;
                            }
                        }
                        if (actEffectPath != null && actEffectPath.indexOf("/") < 0) {
                            actEffect.load(new StringBuffer().append("/skill/").append(actEffectPath).toString(), "/skill/pics", 0);
                        } else {
                            String effDir = actEffectPath.substring(0, actEffectPath.lastIndexOf('/') + 1);
                            actEffect.load(actEffectPath, new StringBuffer().append(effDir).append("pics").toString(), 0);
                        }
                    }
                    // Timing tables are re-read for each action when a script exists; frameLimit
                    // changes only when marks are present.
                    if (skillActions != null) {
                        actSteps = DrawUtil.readByteTable(skillActions, "actStep:", "actStepEnd", "=");
                        effectSteps = DrawUtil.readByteTable(skillActions, "effectStep:", "effectStepEnd", "=");
                        damageFlashFrames = DrawUtil.readBytes(skillActions, "damageFlash");
                        moveBloodTimes = DrawUtil.readBytes(skillActions, "moveBloodDisappear");
                        if (moveBloodTimes != null) {
                            // frameLimit is six frames past the death mark; mark 18 gives 24.
                            frameLimit = (byte) (moveBloodTimes[3] + 6);
                        }
                    }
                    // Entering state 2 with frame 0 and waitingAnim set hands the action to
                    // draw(); the HP check passes the turn for a hero who is down.
                    state = 2;
                    if (party[activeIndex].attrs[3] <= 0) {
                        advanceTurn();
                        return;
                    }
                    frame = 0;
                    waitingAnim = true;
                } else {
                    advanceTurn();
                }
                return;
            }
            // Codes from 10 up map to enemy slots; dead or stunned enemies pass.
            enemyIndex = (byte) (turnOrder[turnIndex][0] - 10);
            if (enemies[enemyIndex].stats.values[0] <= 0) {
                advanceTurn();
                return;
            }
            if (enemies[enemyIndex].stunTurns > 0) {
                advanceTurn();
                return;
            }
            targetIndex = 0;
            // A random party slot is chosen, falling back to the first living hero when the roll
            // lands on a fallen one.
            targetIndex = (byte) (Math.abs(AppHost.random.nextInt()) % party.length);
            if (party[targetIndex].attrs[3] <= 0) {
                for (byte i = 0; i < party.length; i++) {
                    if (party[i].attrs[3] > 0) {
                        targetIndex = i;
                        break;
                    }
                }
            }
            // Enemies with skill rows pick one at random. They use it when a 0 to 99 roll is at
            // most the row's chance and their SP covers Skill.skillFormulasB at the skill's row;
            // otherwise they make a plain attack.
            if (enemies[enemyIndex].stats.skills != null) {
                byte pickSkill = (byte) (Math.abs(AppHost.random.nextInt()) % enemies[enemyIndex].stats.skills.length);
                if ((byte) (Math.abs(AppHost.random.nextInt()) % 100) <= enemies[enemyIndex].stats.skills[pickSkill][1]) {
                    skillId = (byte) enemies[enemyIndex].stats.skills[pickSkill][0];
                    if (enemies[enemyIndex].stats.values[2] >= Skill.skillFormulasB[Skill.indexOfSkill(skillId)][0]) {
                        skillMode = 1;
                    } else {
                        skillMode = 0;
                    }
                } else {
                    skillMode = 0;
                }
            } else {
                skillMode = 0;
            }
            actEffect = null;
            String enemyActions = null;
            if (Config.gcOnLoad) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Plain attacks use MonsterTemplate.attackScript; skills read the same sk<category>
            // section format as hero skills.
            if (skillMode == 0) {
                enemyActions = EnemyData.attackText;
            } else {
                short enemySkill;
                if (skillMode == 1 && (enemySkill = Skill.indexOfSkill((short) skillId)) >= 0) {
                    String enemyText;
                    enemyActions = DrawUtil.section(enemyText = DrawUtil.readText(new StringBuffer().append("/bin/sk").append(Skill.skillCategories[enemySkill]).append(".txt").toString()), new StringBuffer().append("skill").append(Skill.skillCategories[enemySkill]).append(":").toString(), new StringBuffer().append("skill").append(Skill.skillCategories[enemySkill]).append("End").toString());
                }
            }
            String enemyEffectPath;
            // An enemy effect is mirrored only for Skill.effectFacing 2 and is anchored on the
            // target hero, 8 pixels up.
            if ((enemyEffectPath = DrawUtil.getValue(enemyActions, "actEffect")) != null && enemyEffectPath.toLowerCase().endsWith(".av")) {
                actEffect = new AnimPlayer();
                if (skillMode != 0) {
                    short effIdx;
                    if (skillMode == 1 && (effIdx = Skill.indexOfSkill((short) skillId)) >= 0) {
                        if (Skill.skillRanges[effIdx] == 2) {
                            actEffect.mirrored = true;
                        } else {
                            actEffect.mirrored = false;
                        }
                    }
                } else {
                    actEffect.mirrored = false;
                }
                if (enemyEffectPath != null && enemyEffectPath.indexOf("/") < 0) {
                    actEffect.load(new StringBuffer().append("/skill/").append(enemyEffectPath).toString(), "/skill/pics", 0);
                } else {
                    String enemyDir = enemyEffectPath.substring(0, enemyEffectPath.lastIndexOf('/') + 1);
                    actEffect.load(enemyEffectPath, new StringBuffer().append(enemyDir).append("pics").toString(), 0);
                }
                actEffect.x = party[targetIndex].battleX;
                actEffect.y = (short) (party[targetIndex].battleY - 8);
            }
            // Enemy actions read only effect steps and frame marks; heroes alone use actSteps.
            effectSteps = DrawUtil.readByteTable(enemyActions, "effectStep:", "effectStepEnd", "=");
            moveBloodTimes = DrawUtil.readBytes(enemyActions, "moveBloodDisappear");
            if (moveBloodTimes != null) {
                frameLimit = (byte) (moveBloodTimes[3] + 6);
            }
            state = 3;
            if (enemies[enemyIndex].stats.values[0] <= 0) {
                advanceTurn();
                return;
            }
            frame = 0;
            waitingAnim = true;
        } else {
            // All combatants have acted. Living heroes regain Combat.hpRegenPercent and
            // spRegenPercent of their maxima, so 5 percent of 800 HP is 40, and passive revives
            // are tried. Any gain shows the recovery banner in state 6; otherwise the next round
            // starts at once.
            int acted = 0;
            for (byte i = 0; i < party.length; i++) {
                if (party[i].attrs[3] > 0) {
                    int hpGain = Combat.hpRegenPercent(party[i].id) * party[i].maxHp() / 100;
                    int spGain = Combat.spRegenPercent(party[i].id) * party[i].maxSp() / 100;
                    if (hpGain > 0) {
                        result = 1;
                        acted = 1;
                        addHp(party[i], hpGain);
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(hpGain).toString(), party[i].battleX, party[i].battleY - party[i].height, hpDigits1, digitWidth1, digitHeight1, 0);
                    }
                    if (spGain > 0) {
                        result = 2;
                        acted = 1;
                        addSp(party[i], spGain);
                        // The SP number sits 15 pixels higher when an HP number was also added.
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(spGain).toString(), party[i].battleX, party[i].battleY - party[i].height - (hpGain != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                    }
                }
            }
            if (tryRevive()) {
                result = 3;
                acted = 1;
            }
            if (acted != 0) {
                state = 6;
                return;
            }
            nextRound();
        }
    }

    /**
     * Moves to the next turnOrder entry. Because nextTurn may call back here, a run of skipped
     * combatants recurses until one acts or the round ends.
     */
    private void advanceTurn() {
        turnIndex++;
        frame = 0;
        nextTurn();
    }

    /**
     * Paints the background image, or a solid fill when none was loaded. It then paints either the
     * animated layers, advanced every second tick, or the static layers at their world positions.
     */
    private void drawBackground(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
        } else {
            graphics.setColor(12902299);
            graphics.fillRect(0, 0, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
        }
        if (bgAnims != null) {
            for (byte i = 0; i < bgAnims.length; i++) {
                if (bgAnims[i] != null) {
                    bgAnims[i].paint(graphics);
                    if (AppHost.instance.tick % 2 == 0) {
                        bgAnims[i].advance(true);
                    }
                }
            }
        } else if (bgImages != null) {
            for (byte i = 0; i < bgImages.length; i++) {
                if (bgImages[i] != null) {
                    graphics.drawImage(bgImages[i], AppHost.instance.gameScreen.backgroundPositions[i][0], AppHost.instance.gameScreen.backgroundPositions[i][1], 20);
                }
            }
        }
    }

    /**
     * Fills and shades the bottom status panel. Its height is 30 when faces are loaded, else one
     * font line plus 22, and the fill reaches 10 pixels past the screen bottom.
     */
    private void drawPanel(Graphics graphics) {
        if (faces != null) {
            panelHeight = 30;
        } else {
            panelHeight = (short) (DrawUtil.fontHeight + 16 + 6);
        }
        short panelY = (short) (AppHost.instance.screenHeight - panelHeight);
        GameMenuScreen.drawPanelBackground1(graphics, 0, panelY, AppHost.instance.screenWidth, panelHeight + 10);
        GameMenuScreen.drawFrame(graphics, 0, panelY, AppHost.instance.screenWidth, panelHeight + 10, false);
    }

    /**
     * Shows the hero at focusIndex with full portrait, name image and large bars, and the others
     * as small faces with compact bars to the right. spacingX centres the faces: at screen width
     * 240 with face width 30, columnGap 35 and three heroes, (240 - 84 - 65 * 2) >> 1 = 13,
     * placing the faces at 92 and 170.
     */
    private void drawPartyFaces(Graphics graphics) {
        drawPanel(graphics);
        byte shown = 0;
        for (byte i = 0; i < party.length; i++) {
            if (faces != null && fullPortraits != null) {
                if (i == focusIndex) {
                    if (fullPortraits[i] != null) {
                        // Focused hero: a wide bar above the panel, then the portrait, whose left
                        // edge is placed so its centre lands 43 pixels from the left, anchored to
                        // the screen bottom; its name image and the HP and SP bars sit at x 74.
                        GameMenuScreen.drawStatBar(graphics, party[i], 130, -2, AppHost.instance.screenHeight - panelHeight - 12, BorderDrawer.hpDigits, BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, 0, 2);
                        byte halfWidth = (byte) (fullPortraits[i].getWidth() >> 1);
                        graphics.drawImage(fullPortraits[i], 43 - halfWidth, AppHost.instance.screenHeight, 36);
                        if (nameImages != null && nameImages[i] != null && !DrawUtil.contains(enemyIds, 36)) {
                            graphics.drawImage(nameImages[i], 74, AppHost.instance.screenHeight - panelHeight - 8, 36);
                        }
                        GameMenuScreen.drawStatBar(graphics, party[i], 74, 5, AppHost.instance.screenHeight - panelHeight + BorderDrawer.hpDigitHeight, BorderDrawer.hpDigits, BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, 1, 1);
                        GameMenuScreen.drawStatBar(graphics, party[i], 74, 5, AppHost.instance.screenHeight - panelHeight / 2 + BorderDrawer.hpDigitHeight, BorderDrawer.mpDigits, BorderDrawer.mpDigits, BorderDrawer.mpDigitWidth, BorderDrawer.mpDigitHeight, 2, 1);
                    }
                } else if (faces[i] != null) {
                    byte spacingX = (byte) (AppHost.instance.screenWidth - 10 - 74 - (columnGap + faces[i].getWidth()) * (party.length - 1) >> 1);
                    short faceX = (short) (spacingX + 79);
                    short nameX = (short) (faceX + faces[i].getWidth());
                    if (shown == 0) {
                        graphics.drawImage(faces[i], faceX, AppHost.instance.screenHeight, 36);
                    } else {
                        graphics.drawImage(faces[i], faceX + columnGap + faces[i].getWidth() + spacingX, AppHost.instance.screenHeight, 36);
                        nameX = (short) (faceX + columnGap + (faces[i].getWidth() << 1) + spacingX);
                    }
                    GameMenuScreen.drawStatBar(graphics, party[i], columnGap, nameX, AppHost.instance.screenHeight - 16, BorderDrawer.hpDigits, BorderDrawer.hpDigits, BorderDrawer.hpDigitWidth, BorderDrawer.hpDigitHeight, 1, 2);
                    GameMenuScreen.drawStatBar(graphics, party[i], columnGap, nameX, AppHost.instance.screenHeight - 8, BorderDrawer.mpDigits, BorderDrawer.mpDigits, BorderDrawer.mpDigitWidth, BorderDrawer.mpDigitHeight, 2, 2);
                    shown++;
                }
            }
        }
    }

    private void drawCommandPanel(Graphics graphics) {
        StringBuffer buffer = new StringBuffer();
        if (subState == 0) {
            drawPartyFaces(graphics);
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 0, AppHost.instance.screenHeight, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            focusIndex = activeIndex;
            // A bobbing arrow marks the acting hero; menuAnim is drawn at the screen centre, using
            // selectedCommand as its action.
            drawArrow(graphics, party[activeIndex].battleX, party[activeIndex].battleY - party[activeIndex].height - bobOffset);
            menuAnim.setAction(selectedCommand);
            menuAnim.setPosition(AppHost.instance.screenWidth / 2, AppHost.instance.screenHeight / 2);
            menuAnim.paint(graphics);
            if (AppHost.instance.tick % 2 == 0) {
                menuAnim.advance(true);
            }
            textColor = 16711680;
            buffer.append(party[activeIndex].name);
            if (party[activeIndex].stunTurns <= 0) {
                if (party[activeIndex].attrs[3] > 0) {
                    buffer.append(new StringBuffer().append(" [LV:").append(party[activeIndex].attrs[0]).append("] 行动中").toString());
                } else {
                    buffer.append(" 死亡");
                }
            } else {
                buffer.append(" 暂停行动");
            }
        } else if (subState == 1) {
            drawPartyFaces(graphics);
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 0, AppHost.instance.screenHeight, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            focusIndex = activeIndex;
            textColor = 16711680;
            if (party[activeIndex].attrs[3] > 0) {
                int showTarget = 1;
                // When the current enemy target has died, it moves to the first living enemy; if
                // none is found, no name or arrow is drawn.
                if (party[activeIndex].targets != null && party[activeIndex].targets[0] >= 10) {
                    if (enemies[party[activeIndex].targets[0] - 10].stats.values[0] <= 0) {
                        showTarget = 0;
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].stats.values[0] > 0) {
                                party[activeIndex].targets[0] = (byte) (i + 10);
                                showTarget = 1;
                                break;
                            }
                        }
                    }
                    if (showTarget != 0) {
                        if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 1) {
                            textColor = EquipData.qualityColors[0];
                        } else if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 2) {
                            textColor = EquipData.qualityColors[1];
                        } else if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 3) {
                            textColor = EquipData.qualityColors[2];
                        } else {
                            textColor = 0;
                        }
                        buffer.append(enemies[party[activeIndex].targets[0] - 10].name);
                        if (Combat.showEnemyInfo()) {
                            buffer.append("[LV:").append(new StringBuffer().append(enemies[party[activeIndex].targets[0] - 10].stats.values[9]).append("][HP:").toString()).append(new StringBuffer().append(enemies[party[activeIndex].targets[0] - 10].stats.values[0]).append("]").toString());
                        }
                        drawArrow(graphics, enemies[party[activeIndex].targets[0] - 10].x, enemies[party[activeIndex].targets[0] - 10].y - enemies[party[activeIndex].targets[0] - 10].height - bobOffset - 5);
                    }
                }
            }
        } else if (subState == 2 || subState == 4) {
            drawPartyFaces(graphics);
            focusIndex = activeIndex;
            // The list box is 60 pixels narrower than the screen, starts at y 50 and ends 20
            // pixels above the panel. Column titles come from glyph strips; on the frame that
            // loads ItemData.titleGlyphs only a font line is reserved.
            short panelW = (short) (AppHost.instance.screenWidth - 60);
            short panelX = (short) (AppHost.instance.screenWidth - panelW >> 1);
            short panelTop = (short) (AppHost.instance.screenHeight - 50 - panelHeight - 20);
            GameMenuScreen.drawPanelBackground2(graphics, panelX, 50, panelW, panelTop);
            GameMenuScreen.drawPanelFrame(graphics, panelX, 50, panelW, panelTop);
            int innerX = panelX + 3;
            int innerY = panelTop + 50 - 3;
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, innerX, innerY, panelX + panelW - 3, innerY);
            short titleH = DrawUtil.fontHeight;
            if (GameData.sprite == null) {
                GameData.sprite = ResourceCache.loadImage("/sys/wenzi16.png", 1);
            } else {
                short[] titleLeft = new short[]{59, 60};
                short[] titleRight = new short[]{61, 62};
                if (subState == 2) {
                    titleLeft = new short[]{56, 57};
                    titleRight = new short[]{17, 18};
                }
                DrawUtil.drawSprites(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, titleLeft, panelX + panelW / 4, 54, 0, 17);
                DrawUtil.drawSprites(graphics, GameData.sprite, GameData.cellWidth, GameData.cellHeight, titleRight, panelX + panelW - panelW / 4, 54, 0, 17);
                titleH = GameData.cellHeight;
            }
            int listY = titleH + 54 + 4;
            GameMenuScreen.drawDividerLines(graphics, panelX + 8, listY, AppHost.instance.screenWidth - (panelX + 8 << 1));
            short listTop = (short) (listY + 2 + 4);
            short listX = (short) innerX;
            short listW = (short) (AppHost.instance.screenWidth - listX * 2);
            // The list fills the box down to its bottom, less the footer image height and a
            // 3-pixel margin.
            short listH = (short) (panelTop + 50 - listTop - BorderDrawer.statDigits.getHeight() - 3);
            skillPanel.showScrollBar = true;
            skillPanel.setItemSize(listW, DrawUtil.fontHeight + 2);
            skillPanel.setBounds(listX, listTop, listW, listH);
            textColor = 16711680;
            if (subState == 2) {
                if (party[activeIndex].battleSkills != null) {
                    skillPanel.paint(graphics);
                    buffer.append(party[activeIndex].battleSkills[skillIndex].describe(party[activeIndex], false));
                } else {
                    buffer.append("未学习任何技能");
                }
            } else if (itemList != null) {
                skillPanel.paint(graphics);
                short itemIdx;
                if ((itemIdx = GameData.itemIndex(itemList[itemIndex][0])) >= 0) {
                    buffer.append(GameData.itemLabels[itemIdx]);
                }
            } else {
                buffer.append("没有任何道具");
            }
        } else if (subState == 3) {
            drawPartyFaces(graphics);
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 0, AppHost.instance.screenHeight, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            textColor = 16711680;
            // Skill targeting: for typeOf()[0] 1, enemies get arrows plus one target name or an
            // all-targets label; for 2, heroes get arrows, the portrait follows a single target
            // and the skill description is shown.
            byte skillNo;
            short skillIdx;
            if (party[activeIndex].battleSkills != null && (skillIdx = Skill.indexOfSkill(skillNo = party[activeIndex].battleSkills[party[activeIndex].skillSlot].skillId)) >= 0) {
                if (Skill.typeOf((short) skillNo)[0] == 1) {
                    focusIndex = activeIndex;
                    if (party[activeIndex].attrs[3] > 0) {
                        if (party[activeIndex].targets.length == 1) {
                            if (party[activeIndex].targets[0] >= 10 && enemies[party[activeIndex].targets[0] - 10].stats.values[0] <= 0) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].stats.values[0] > 0) {
                                        party[activeIndex].targets[0] = (byte) (i + 10);
                                        break;
                                    }
                                }
                            }
                            if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 1) {
                                textColor = EquipData.qualityColors[0];
                            } else if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 2) {
                                textColor = EquipData.qualityColors[1];
                            } else if (enemies[party[activeIndex].targets[0] - 10].stats.eliteTier == 3) {
                                textColor = EquipData.qualityColors[2];
                            } else {
                                textColor = 0;
                            }
                            buffer.append(enemies[party[activeIndex].targets[0] - 10].name);
                            if (Combat.showEnemyInfo()) {
                                buffer.append("[LV:").append(new StringBuffer().append(enemies[party[activeIndex].targets[0] - 10].stats.values[9]).append("][HP:").toString()).append(new StringBuffer().append(enemies[party[activeIndex].targets[0] - 10].stats.values[0]).append("]").toString());
                            }
                        } else {
                            buffer.append("攻击全体");
                        }
                        for (byte i = 0; i < party[activeIndex].targets.length; i++) {
                            drawArrow(graphics, enemies[party[activeIndex].targets[i] - 10].x, enemies[party[activeIndex].targets[i] - 10].y - enemies[party[activeIndex].targets[i] - 10].height - bobOffset - 5);
                        }
                    }
                } else if (Skill.typeOf((short) skillNo)[0] == 2) {
                    if (party[activeIndex].targets.length > 1) {
                        focusIndex = activeIndex;
                    } else {
                        focusIndex = party[activeIndex].targets[0];
                    }
                    for (byte i = 0; i < party[activeIndex].targets.length; i++) {
                        drawArrow(graphics, party[party[activeIndex].targets[i]].battleX, party[party[activeIndex].targets[i]].battleY - party[party[activeIndex].targets[i]].height - bobOffset - 5);
                    }
                    buffer.append(Skill.skillDescriptions[skillIdx]);
                }
            }
        } else if (subState == 5) {
            drawPartyFaces(graphics);
            BorderDrawer.drawSoftKeys(graphics, (byte) 3, 0, AppHost.instance.screenHeight, AppHost.instance.screenWidth, AppHost.instance.screenHeight);
            textColor = 16711680;
            // Item targeting: party targets get arrows and the item description, while enemy codes
            // only move the portrait focus back to the actor.
            if (party[activeIndex].targets[0] < 10) {
                if (party[activeIndex].targets.length > 1) {
                    focusIndex = activeIndex;
                } else {
                    focusIndex = party[activeIndex].targets[0];
                }
                for (byte i = 0; i < party[activeIndex].targets.length; i++) {
                    drawArrow(graphics, party[party[activeIndex].targets[i]].battleX, party[party[activeIndex].targets[i]].battleY - party[party[activeIndex].targets[i]].height - bobOffset);
                }
                short itemIdx;
                if ((itemIdx = GameData.itemIndex(itemList[itemIndex][0])) >= 0) {
                    buffer.append(GameData.itemLabels[itemIdx]);
                }
            } else if (party[activeIndex].targets[0] >= 10) {
                focusIndex = activeIndex;
            }
        } else if (subState == 6 && AppHost.instance.gameScreen.overlay != null) {
            AppHost.instance.gameScreen.overlay.paint(graphics);
        }
        String text;
        // Text wider than the screen minus 24 pixels wraps in textColor; shorter text is centred
        // in textColor.
        if ((text = buffer.toString()) != null && !text.equals("")) {
            if (DrawUtil.font.stringWidth(text) > AppHost.instance.screenWidth - 24) {
                BorderDrawer.drawMarqueeText(graphics, text, 12, topMargin, AppHost.instance.screenWidth - 24, DrawUtil.fontHeight, 8, 1, textColor);
            } else {
                graphics.setColor(textColor);
                graphics.drawString(text, AppHost.instance.screenWidth / 2, topMargin, 17);
            }
        }
    }

    /**
     * Sets a hero's idle pose from HP and refreshes width and height from the frame bounds each
     * time: hurt action at half max HP or less, action 0 above that, dead action at 0. A dead hero
     * gets action -1 and loses its targets; once alive again, -1 becomes 3, which nextTurn treats
     * as a passed turn.
     */
    private void updatePose(int index) {
        if (party[index] != null && party[index].battleClip != null) {
            if (party[index].attrs[3] > 0) {
                if (party[index].attrs[3] <= party[index].maxHp() / 2) {
                    party[index].battleClip.setAction(Hero.hurtAction);
                    short[] pose;
                    if ((pose = party[index].battleClip.frameBounds(1)) != null) {
                        party[index].width = pose[2];
                        party[index].height = pose[3];
                    }
                } else {
                    party[index].battleClip.setAction(0);
                    short[] pose;
                    if ((pose = party[index].battleClip.frameBounds(1)) != null) {
                        party[index].width = pose[2];
                        party[index].height = pose[3];
                    }
                }
                if (party[index].action == -1) {
                    party[index].action = 3;
                    return;
                }
            } else {
                party[index].battleClip.setAction(Hero.deadAction);
                short[] pose;
                if ((pose = party[index].battleClip.frameBounds(1)) != null) {
                    party[index].width = pose[2];
                    party[index].height = pose[3];
                }
                party[index].action = -1;
                party[index].targets = null;
            }
        }
    }

    /**
     * Plays and resolves the acting hero's turn in state 2. The effect travels between hero and
     * target, or the screen centre for area actions, and enemy targets shake between marks [0] and
     * [1]. Damage, healing, buffs or item use resolve once at mark [1], and death clips start at
     * mark [3].
     */
    private void drawPlayerAttack(Graphics graphics) {
        if (inBattle && party[activeIndex].attrs[3] > 0) {
            short actorX = party[activeIndex].battleX;
            short actorY = party[activeIndex].battleY;
            if (party[activeIndex].targets[0] < 10) {
                short targetX = party[party[activeIndex].targets[0]].battleX;
                short targetY = party[party[activeIndex].targets[0]].battleY;
                if (party[activeIndex].action == 1) {
                    if (party[activeIndex].battleSkills[party[activeIndex].skillSlot].targetMode == 2) {
                        // targetMode 2 skills and multi-target items aim the effect at the screen
                        // centre.
                        targetX = (short) (AppHost.instance.screenWidth >> 1);
                        targetY = (short) (AppHost.instance.screenHeight >> 1);
                    }
                } else if (party[activeIndex].targets.length > 1) {
                    targetX = (short) (AppHost.instance.screenWidth >> 1);
                    targetY = (short) (AppHost.instance.screenHeight >> 1);
                }
                if (state != 1) {
                    drawEffectAt(graphics, actorX, actorY, targetX, targetY);
                }
            } else {
                if (moveBloodTimes != null && frame >= moveBloodTimes[0] && frame <= moveBloodTimes[1]) {
                    int shift = 0;
                    // Targets sit 7 pixels left on even counts from the start mark and at 0
                    // otherwise, which makes them shake.
                    if ((frame - moveBloodTimes[0]) % 2 == 0) {
                        shift = -7;
                    }
                    for (byte i = 0; i < party[activeIndex].targets.length; i++) {
                        enemies[party[activeIndex].targets[i] - 10].offsetX = (short) shift;
                    }
                }
                short cx = enemies[party[activeIndex].targets[0] - 10].x;
                short cy = enemies[party[activeIndex].targets[0] - 10].y;
                if (party[activeIndex].action == 1 && party[activeIndex].battleSkills[party[activeIndex].skillSlot].targetMode == 2) {
                    cx = (short) (AppHost.instance.screenWidth >> 1);
                    cy = (short) (AppHost.instance.screenHeight >> 1);
                }
                if (state != 1) {
                    drawEffectAt(graphics, actorX, actorY, cx, cy);
                }
            }
            if (moveBloodTimes != null && frame == moveBloodTimes[1] && !attackDone) {
                int chanceRoll;
                byte critChance;
                // Crit chance is a tenth of critRate(), capped at 60 through critChanceOf;
                // critRate 450 gives 45, so a 0 to 99 roll at or under 45 crits.
                if ((critChance = critChanceOf(chanceRoll = party[activeIndex].critRate())) > 0) {
                    int critRoll;
                    if ((critRoll = Math.abs(AppHost.random.nextInt()) % 100) <= critChance) {
                        critical = true;
                    }
                }
                if (party[activeIndex].action == 0) {
                    // Plain attack: attack() times Resources.damageScale against the target's
                    // defense, its defenseBuff and a 0 to 9 jitter. With scale 1, attack 300 and
                    // total defense 500 the hit is 300 * 2000 / 2500 = 240. A result at or below 0
                    // becomes level / 2 + 1, and a crit adds critBonus percent.
                    int jitter = Math.abs(AppHost.random.nextInt()) % 10;
                    int attack;
                    int damage;
                    if ((damage = defenseReduction((attack = party[activeIndex].attack()) * ItemShop.damageScale, enemies[party[activeIndex].targets[0] - 10].stats.values[5] + enemies[party[activeIndex].targets[0] - 10].defenseBuff + jitter)) <= 0) {
                        damage = party[activeIndex].attrs[0] / 2 + 1;
                    }
                    if (critical) {
                        damage += damage * critBonus / 100;
                    }
                    int hpBefore;
                    int hpAfter;
                    if ((hpAfter = (hpBefore = enemies[party[activeIndex].targets[0] - 10].stats.values[0]) - damage) < 0) {
                        hpAfter = 0;
                    }
                    enemies[party[activeIndex].targets[0] - 10].stats.values[0] = hpAfter;
                } else if (party[activeIndex].action == 1) {
                    // Skills pay their SP cost. cooldownLeft starts at cooldown + 1 and nextRound
                    // takes one off at the end of this round, leaving cooldown full rounds.
                    Skill chosen = party[activeIndex].battleSkills[party[activeIndex].skillSlot];
                    short skillIdx;
                    if ((skillIdx = Skill.indexOfSkill(chosen.skillId)) >= 0) {
                        int cost = Skill.effectValue(party[activeIndex], chosen.skillId, chosen.level, (byte) 1);
                        party[activeIndex].attrs[5] -= cost;
                        if (chosen.cooldown > 0) {
                            chosen.cooldownLeft = (byte) (chosen.cooldown + 1);
                        }
                        // Damage skills use Skill.secondaryEffectValue as power; scope 1 hits the
                        // chosen enemy, other scopes hit every enemy slot. A hit that leaves its
                        // target alive may roll the special effect against getSkillRate.
                        if (Skill.typeOf(chosen.skillId)[0] == 1) {
                            int power = Skill.secondaryEffectValue(party[activeIndex], chosen.skillId, chosen.level, (byte) 1) * ItemShop.damageScale;
                            if (Skill.skillTargetModes[skillIdx] == 1) {
                                int targetDef = enemies[party[activeIndex].targets[0] - 10].stats.values[5] + enemies[party[activeIndex].targets[0] - 10].defenseBuff;
                                int dmg;
                                if ((dmg = defenseReduction(power, targetDef)) <= 0) {
                                    dmg = party[activeIndex].attrs[0] / 2 + 1;
                                }
                                if (critical) {
                                    dmg += dmg * critBonus / 100;
                                }
                                enemies[party[activeIndex].targets[0] - 10].stats.values[0] -= dmg;
                                if (enemies[party[activeIndex].targets[0] - 10].stats.values[0] <= 0) {
                                    enemies[party[activeIndex].targets[0] - 10].stats.values[0] = 0;
                                } else {
                                    byte hitRoll;
                                    if (Skill.skillEffectIds[skillIdx] > 0 && (hitRoll = (byte) (Math.abs(AppHost.random.nextInt()) % 100)) <= getSkillRate(Skill.skillEffectIds[skillIdx], chosen.level)) {
                                        applySkillEffect(Skill.skillEffectIds[skillIdx], chosen.level, power, dmg, targetDef, (byte) 1, (byte) (party[activeIndex].targets[0] - 10));
                                    }
                                }
                            } else {
                                for (byte i = 0; enemies != null && i < enemies.length; i++) {
                                    int targetDef = enemies[i].stats.values[5] + enemies[i].defenseBuff;
                                    int dmg;
                                    if ((dmg = defenseReduction(power, targetDef)) <= 0) {
                                        dmg = party[activeIndex].attrs[0] / 2 + 1;
                                    }
                                    if (critical) {
                                        dmg += dmg * critBonus / 100;
                                    }
                                    enemies[i].stats.values[0] -= dmg;
                                    if (enemies[i].stats.values[0] <= 0) {
                                        enemies[i].stats.values[0] = 0;
                                    } else {
                                        byte hitRoll;
                                        if ((hitRoll = (byte) (Math.abs(AppHost.random.nextInt()) % 100)) <= getSkillRate(Skill.skillEffectIds[skillIdx], chosen.level)) {
                                            applySkillEffect(Skill.skillEffectIds[skillIdx], chosen.level, power, dmg, targetDef, (byte) 1, i);
                                        }
                                    }
                                }
                            }
                        } else if (Skill.typeOf(chosen.skillId)[0] == 2) {
                            // Support skills take their amount from Skill.rangedValue, and a crit
                            // raises it too. typeOf()[1] selects an HP heal, an SP restore, an
                            // attack buff or a defense buff, with primaryBonus as the buff turns.
                            // Heals add only to values above 0 and then clamp to the maximum, so
                            // they never raise a fallen hero.
                            int amount = Skill.rangedValue(party[activeIndex], chosen.skillId, chosen.level) * ItemShop.damageScale;
                            if (critical) {
                                amount += amount * critBonus / 100;
                            }
                            byte sub = Skill.continueTurns(chosen.skillId, chosen.level);
                            int hpNow;
                            int hpMax;
                            if (Skill.skillTargetModes[skillIdx] == 1) {
                                if (Skill.typeOf(chosen.skillId)[1] == 1) {
                                    if ((hpNow = party[party[activeIndex].targets[0]].attrs[3]) > 0) {
                                        hpNow += amount;
                                    }
                                    if (hpNow > (hpMax = party[party[activeIndex].targets[0]].maxHp())) {
                                        hpNow = hpMax;
                                    }
                                    party[party[activeIndex].targets[0]].attrs[3] = hpNow;
                                } else if (Skill.typeOf(chosen.skillId)[1] == 2) {
                                    int spNow;
                                    if ((spNow = party[party[activeIndex].targets[0]].attrs[5]) > 0) {
                                        spNow += amount;
                                    }
                                    int maxSp;
                                    if (spNow > (maxSp = party[party[activeIndex].targets[0]].maxSp())) {
                                        spNow = maxSp;
                                    }
                                    party[party[activeIndex].targets[0]].attrs[5] = spNow;
                                } else if (Skill.typeOf(chosen.skillId)[1] == 3) {
                                    if (party[party[activeIndex].targets[0]].attrs[3] > 0) {
                                        party[party[activeIndex].targets[0]].attackBuff = (short) amount;
                                        party[party[activeIndex].targets[0]].attackBuffTurns = sub;
                                    }
                                } else if (Skill.typeOf(chosen.skillId)[1] == 4) {
                                    if (party[party[activeIndex].targets[0]].attrs[3] > 0) {
                                        party[party[activeIndex].targets[0]].defenseBuff = (short) amount;
                                        party[party[activeIndex].targets[0]].defenseBuffTurns = sub;
                                    }
                                }
                            } else if (Skill.typeOf(chosen.skillId)[1] == 1) {
                                for (byte i = 0; party != null && i < party.length; i++) {
                                    if ((hpNow = party[i].attrs[3]) > 0) {
                                        hpNow += amount;
                                    }
                                    if (hpNow > (hpMax = party[i].maxHp())) {
                                        hpNow = hpMax;
                                    }
                                    party[i].attrs[3] = hpNow;
                                }
                            } else if (Skill.typeOf(chosen.skillId)[1] == 2) {
                                for (byte i = 0; party != null && i < party.length; i++) {
                                    int spNow;
                                    if ((spNow = party[i].attrs[5]) > 0) {
                                        spNow += amount;
                                    }
                                    int maxSp;
                                    if (spNow > (maxSp = party[i].maxSp())) {
                                        spNow = maxSp;
                                    }
                                    party[i].attrs[5] = spNow;
                                }
                            } else if (Skill.typeOf(chosen.skillId)[1] == 3) {
                                for (byte i = 0; party != null && i < party.length; i++) {
                                    if (party[i].attrs[3] > 0) {
                                        party[i].attackBuff = (short) amount;
                                        party[i].attackBuffTurns = sub;
                                    }
                                }
                            } else if (Skill.typeOf(chosen.skillId)[1] == 4) {
                                for (byte i = 0; party != null && i < party.length; i++) {
                                    if (party[i].attrs[3] > 0) {
                                        party[i].defenseBuff = (short) amount;
                                        party[i].defenseBuffTurns = sub;
                                    }
                                }
                            }
                        }
                    }
                } else if (party[activeIndex].action == 2) {
                    // Items apply only to party targets, and only when the selected row's second
                    // value is above 0; ItemData.useItem receives the heroes from getTargets.
                    if (party[activeIndex].targets[0] < 10) {
                        if (itemList != null && party[activeIndex].itemSlot < itemList.length && itemList[party[activeIndex].itemSlot][1] > 0) {
                            Hero[] targets;
                            if ((targets = getTargets()) != null) {
                                GameData.useItem(targets, itemList[party[activeIndex].itemSlot][0]);
                            }
                        }
                    }
                }
                // Changes against the snapshots become floating numbers; attackDone stops the step
                // from repeating while frame stays on this mark.
                showDamageTexts(1);
                attackDone = true;
            }
            // At mark [3], enemies that fell to 0 during this action get a vanish clip at their
            // position and are reported to Layout.onEnemyKilled. Enemies already dead before the
            // action are skipped, since their HP is not below hpBefore.
            if (moveBloodTimes != null && frame == moveBloodTimes[3] && !deathDone) {
                if (deathAnims == null || deathAnims.length < enemies.length) {
                    deathAnims = new AnimPlayer[enemies.length];
                }
                for (byte i = 0; i < enemies.length; i++) {
                    if (enemies[i].stats.values[0] < enemies[i].hpBefore && enemies[i].stats.values[0] <= 0) {
                        deathAnims[i] = new AnimPlayer();
                        deathAnims[i].load("/battle/disapper.av", "/battle/pics", 0);
                        deathAnims[i].x = enemies[i].x;
                        deathAnims[i].y = enemies[i].y;
                        InfoPanel.onEnemyKilled(enemies[i].id);
                    }
                }
                deathDone = true;
            }
        }
    }

    /**
     * Plays each pending effect's clip beside its target: the enemy slot in state 2, otherwise the
     * party slot. When a clip reaches its last frame it is dropped and the row's kind is set to 0,
     * which no branch of the application step in draw() handles.
     */
    private void drawSkillAnims(Graphics graphics) {
        if (pendingDamage != null) {
            for (byte i = 0; i < pendingDamage.length; i++) {
                if (pendingDamage[i] != null && pendingDamage[i][0] != 0) {
                    if (state == 2) {
                        short animX = (short) (enemies[i].x + enemies[i].width + 20);
                        short animY = (short) (enemies[i].y - enemies[i].height - 10);
                        skillEffects[i].setPosition(animX, animY);
                    } else {
                        short animX = (short) (party[i].battleX - party[i].width - 20);
                        short animY = (short) (party[i].battleY - party[i].height);
                        skillEffects[i].setPosition(animX, animY);
                    }
                    int done;
                    if (skillEffects[i].currentFrame() >= skillEffects[i].frameCount() - 1) {
                        skillEffects[i] = null;
                        done = 1;
                    } else {
                        done = 0;
                        skillEffects[i].paint(graphics);
                        if (AppHost.instance.tick % 2 == 0) {
                            skillEffects[i].advance(false);
                        }
                    }
                    if (done != 0) {
                        pendingDamage[i][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws actEffect for every effectSteps row whose frame equals the current frame,
     * interpolating between the two points. From (40, 200) to (200, 100) at 50 percent on both
     * axes with no offset gives (120, 150). Frames without a row draw nothing.
     */
    private void drawEffectAt(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        if (actEffect == null) {
            return;
        }
        for (short s = 0; effectSteps != null && s < effectSteps.length; s++) {
            if (effectSteps[s][0] == frame) {
                byte stepFrame = effectSteps[s][1];
                byte stepPctX = effectSteps[s][2];
                byte offsetX = effectSteps[s][3];
                byte stepPctY = effectSteps[s][4];
                byte offsetY = effectSteps[s][5];
                actEffect.setFrame(stepFrame);
                actEffect.x = (short) (fromX + (toX - fromX) * stepPctX / 100 + offsetX);
                actEffect.y = (short) (fromY + (toY - fromY) * stepPctY / 100 + offsetY);
                actEffect.paint(graphics);
            }
        }
    }

    /**
     * Turns HP and SP differences against the nextTurn snapshots into floating numbers. Mode 1
     * follows a hero action: enemy HP losses (second digit strip on crits), enemy SP losses, hero
     * HP changes and SP gains. Mode 2 follows an enemy action: enemy gains, and for each hero a
     * dodge image or its HP and SP changes.
     */
    private void showDamageTexts(int mode) {
        if (mode == 1) {
            for (byte i = 0; i < enemies.length; i++) {
                int hpDelta;
                if ((hpDelta = enemies[i].stats.values[0] - enemies[i].hpBefore) < 0) {
                    if (critical) {
                        floatTexts = addFloatText(floatTexts, String.valueOf(hpDelta), enemies[i].x, enemies[i].y - enemies[i].height - 10, hpDigits2, digitWidth2, digitHeight2, 0);
                    } else {
                        floatTexts = addFloatText(floatTexts, String.valueOf(hpDelta), enemies[i].x, enemies[i].y - enemies[i].height - 10, hpDigits1, digitWidth1, digitHeight1, 0);
                    }
                }
                int spDelta;
                if ((spDelta = enemies[i].stats.values[2] - enemies[i].spBefore) < 0) {
                    floatTexts = addFloatText(floatTexts, String.valueOf(spDelta), enemies[i].x, enemies[i].y - enemies[i].height - 10 - (hpDelta != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                }
            }
            for (byte i = 0; i < party.length; i++) {
                int hpDelta;
                if ((hpDelta = party[i].attrs[3] - party[i].hpBefore) > 0) {
                    if (critical) {
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(hpDelta).toString(), party[i].battleX, party[i].battleY - party[i].height, hpDigits2, digitWidth2, digitHeight2, 0);
                    } else {
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(hpDelta).toString(), party[i].battleX, party[i].battleY - party[i].height, hpDigits1, digitWidth1, digitHeight1, 0);
                    }
                } else if (hpDelta < 0) {
                    floatTexts = addFloatText(floatTexts, String.valueOf(hpDelta), party[i].battleX, party[i].battleY - party[i].height, hpDigits1, digitWidth1, digitHeight1, 0);
                }
                int spDelta;
                if ((spDelta = party[i].attrs[5] - party[i].spBefore) > 0) {
                    floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(spDelta).toString(), party[i].battleX, party[i].battleY - party[i].height - (hpDelta != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                }
            }
        }
        if (mode == 2) {
            for (byte i = 0; i < enemies.length; i++) {
                int hpDelta;
                if ((hpDelta = enemies[i].stats.values[0] - enemies[i].hpBefore) > 0) {
                    floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(hpDelta).toString(), enemies[i].x, enemies[i].y - enemies[i].height - 10, hpDigits1, digitWidth1, digitHeight1, 0);
                }
                int spDelta;
                if ((spDelta = enemies[i].stats.values[2] - enemies[i].spBefore) > 0) {
                    floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(spDelta).toString(), enemies[i].x, enemies[i].y - enemies[i].height - 10 - (hpDelta != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                }
            }
            for (byte i = 0; i < party.length; i++) {
                if (party[i].dodged && party[i].attrs[3] > 0) {
                    if (missImage == null) {
                        missImage = ResourceCache.loadImage("/battle/miss.png", 1);
                    }
                    if (missImage != null) {
                        floatTexts = addFloatText(floatTexts, "闪避", party[i].battleX, party[i].battleY - party[i].height, missImage, missImage.getWidth() / 2, missImage.getHeight(), 0);
                    }
                } else {
                    int hpDelta;
                    if ((hpDelta = party[i].attrs[3] - party[i].hpBefore) > 0) {
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(hpDelta).toString(), party[i].battleX, party[i].battleY - party[i].height, hpDigits1, digitWidth1, digitHeight1, 0);
                    } else if (hpDelta < 0) {
                        floatTexts = addFloatText(floatTexts, String.valueOf(hpDelta), party[i].battleX, party[i].battleY - party[i].height, hpDigits1, digitWidth1, digitHeight1, 0);
                    }
                    int spDelta;
                    if ((spDelta = party[i].attrs[5] - party[i].spBefore) > 0) {
                        floatTexts = addFloatText(floatTexts, new StringBuffer().append("+").append(spDelta).toString(), party[i].battleX, party[i].battleY - party[i].height - (hpDelta != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                    } else if (spDelta < 0) {
                        floatTexts = addFloatText(floatTexts, String.valueOf(spDelta), party[i].battleX, party[i].battleY - party[i].height - (hpDelta != 0 ? 15 : 0), numDigits, numWidth, numHeight, 0);
                    }
                }
            }
        }
    }

    // the last parameter is not read; texts are always created with style 0
    private FloatText[] addFloatText(FloatText[] texts, String text, int x, int y, Image image, int digitW, int digitH, int offset) {
        // Appends a new FloatText after compacting the old array's null entries, so {a, null, b}
        // becomes {a, b, new}. A null or all-null array yields a one-element array, and a null
        // image falls back to setStyle(0, 0).
        int style = 0;
        FloatText[] updated;
        if (texts == null) {
            (updated = new FloatText[1])[0] = new FloatText(text, x, y, 1);
            if (image != null) {
                updated[0].setDigits(image, digitW, digitH, style);
            } else {
                updated[0].setStyle(0, 0);
            }
        } else {
            int usedCount = 0;
            for (byte b = 0; b < texts.length; b++) {
                if (texts[b] != null) {
                    usedCount++;
                }
            }
            if (usedCount == 0) {
                (updated = new FloatText[1])[0] = new FloatText(text, x, y, 1);
                if (image != null) {
                    updated[0].setDigits(image, digitW, digitH, style);
                } else {
                    updated[0].setStyle(0, 0);
                }
            } else {
                FloatText[] compact = new FloatText[usedCount];
                int fill = 0;
                for (byte b = 0; texts != null && b < texts.length; b++) {
                    if (texts[b] != null) {
                        compact[fill] = texts[b];
                        fill++;
                    }
                }
                FloatText[] grown = new FloatText[compact.length + 1];
                System.arraycopy(compact, 0, grown, 0, compact.length);
                grown[grown.length - 1] = new FloatText(text, x, y, 1);
                if (image != null) {
                    grown[grown.length - 1].setDigits(image, digitW, digitH, style);
                } else {
                    grown[grown.length - 1].setStyle(0, 0);
                }
                updated = grown;
            }
        }
        return updated;
    }

    /**
     * Plays and resolves the acting enemy's turn in state 3, using marks [0] to [2] as start, hit
     * and end frames (defaults 5, 10 and 13). A plain attack lunges at the target, rolls dodge and
     * damage at the hit frame, then returns. A skill pays its SP cost, damages one hero or all of
     * them with dodge rolls, and may trigger its special effect.
     */
    private void drawEnemySkill(Graphics graphics) {
        if (!inBattle) {
            return;
        }
        if (enemies[enemyIndex].stats.values[0] > 0) {
            byte startFrame = 5;
            byte hitFrame = 10;
            byte endFrame = 13;
            if (moveBloodTimes != null) {
                startFrame = moveBloodTimes[0];
                hitFrame = moveBloodTimes[1];
                endFrame = moveBloodTimes[2];
            }
            if (skillMode == 0) {
                if (frame == 1) {
                    // Frame 1 moves the enemy beside its target, 35 pixels short on x. The start
                    // and end frames nudge it 4 pixels, and end + 2 returns everyone to place.
                    enemies[enemyIndex].offsetX = (short) (party[targetIndex].battleX - enemies[enemyIndex].x - 35);
                    enemies[enemyIndex].offsetY = (short) (party[targetIndex].battleY - enemies[enemyIndex].y);
                } else if (frame == startFrame) {
                    enemies[enemyIndex].offsetX += 4;
                } else if (frame == hitFrame && !attackDone) {
                    int dodgeRate;
                    byte dodgeChance;
                    // Dodge chance is a tenth of dodgeRate(), capped at 60. A zero chance leaves
                    // the flag as nextTurn cleared it.
                    if ((dodgeChance = critChanceOf(dodgeRate = party[targetIndex].dodgeRate())) > 0) {
                        int dodgeRoll = Math.abs(AppHost.random.nextInt()) % 100;
                        party[targetIndex].dodged = false;
                        if (dodgeRoll <= dodgeChance) {
                            party[targetIndex].dodged = true;
                        }
                    }
                    if (!party[targetIndex].dodged) {
                        int jitter = Math.abs(AppHost.random.nextInt()) % 5;
                        int damage;
                        // Damage is the enemy's values[4] plus attackBuff against the hero's
                        // defense() times damageScale, plus 0 to 4; attack 200 against 500 gives
                        // 160 to 164. A result at or below 0 becomes level / 3 + 1.
                        if ((damage = defenseReduction(enemies[enemyIndex].stats.values[4] + enemies[enemyIndex].attackBuff, party[targetIndex].defense() * ItemShop.damageScale) + jitter) <= 0) {
                            damage = enemies[enemyIndex].stats.values[9] / 3 + 1;
                        }
                        party[targetIndex].attrs[3] -= damage;
                        if (party[targetIndex].attrs[3] < 0) {
                            party[targetIndex].attrs[3] = 0;
                        }
                    }
                    showDamageTexts(2);
                    attackDone = true;
                } else if (frame == endFrame) {
                    enemies[enemyIndex].offsetX -= 4;
                } else if (frame == endFrame + 2) {
                    enemies[enemyIndex].offsetX = 0;
                    enemies[enemyIndex].offsetY = 0;
                    party[targetIndex].offsetX = 0;
                    party[targetIndex].offsetY = 0;
                    deathDone = true;
                }
                // A hero who dodged does not shake, and no effect is drawn toward it.
                if (!party[targetIndex].dodged) {
                    if (frame >= startFrame && frame <= hitFrame) {
                        int flashOffset;
                        if ((frame - startFrame) % 2 == 0) {
                            flashOffset = 7;
                        } else {
                            flashOffset = 0;
                        }
                        party[targetIndex].offsetX = (short) flashOffset;
                    }
                    drawEffectAt(graphics, enemies[enemyIndex].x, enemies[enemyIndex].y, party[targetIndex].battleX, party[targetIndex].battleY);
                }
                return;
            }
            if (skillMode == 1) {
                if (frame == 1 && !attackDone) {
                    enemies[enemyIndex].offsetX = 5;
                }
                if (frame == hitFrame && !attackDone) {
                    short skillNo = (short) skillId;
                    short skillIdx;
                    if ((skillIdx = Skill.indexOfSkill(skillNo)) >= 0) {
                        byte power;
                        // The enemy's skill level is its level / 10, capped at 6; level 45 gives
                        // 4, level 80 gives 6.
                        if ((power = (byte) (enemies[enemyIndex].stats.values[9] / 10)) > 6) {
                            power = 6;
                        }
                        int cost = Skill.effectValue(enemies[enemyIndex], skillNo, power, (byte) 2);
                        enemies[enemyIndex].stats.values[2] -= cost;
                        if (Skill.typeOf(skillNo)[0] == 1) {
                            int dmgBase = Skill.secondaryEffectValue(enemies[enemyIndex], (byte) skillNo, power, (byte) 2);
                            if (Skill.skillTargetModes[skillIdx] == 1) {
                                int dodgeRate;
                                byte dodgeChance;
                                if ((dodgeChance = critChanceOf(dodgeRate = party[targetIndex].dodgeRate())) > 0) {
                                    int dodgeRoll = Math.abs(AppHost.random.nextInt()) % 100;
                                    party[targetIndex].dodged = false;
                                    if (dodgeRoll <= dodgeChance) {
                                        party[targetIndex].dodged = true;
                                    }
                                }
                                if (!party[targetIndex].dodged) {
                                    if (party[targetIndex].attrs[3] > 0) {
                                        int defenseRef = party[targetIndex].defense() * ItemShop.damageScale;
                                        int damage;
                                        if ((damage = defenseReduction(dmgBase, defenseRef)) <= 0) {
                                            damage = enemies[enemyIndex].stats.values[9] / 3 + 1;
                                        }
                                        party[targetIndex].attrs[3] -= damage;
                                        if (party[targetIndex].attrs[3] < 0) {
                                            party[targetIndex].attrs[3] = 0;
                                        } else {
                                            byte hitRoll;
                                            if ((hitRoll = (byte) (Math.abs(AppHost.random.nextInt()) % 100)) <= getSkillRate(Skill.skillEffectIds[skillIdx], power)) {
                                                applySkillEffect(Skill.skillEffectIds[skillIdx], power, dmgBase, damage, defenseRef, (byte) 2, targetIndex);
                                            }
                                        }
                                    } else {
                                        // A hero already at 0 HP is flagged as dodged, so
                                        // showDamageTexts shows the dodge image instead of a
                                        // number.
                                        party[targetIndex].dodged = true;
                                    }
                                }
                            } else {
                                for (byte i = 0; party != null && i < party.length; i++) {
                                    int dodgeRate;
                                    byte dodgeChance;
                                    if ((dodgeChance = critChanceOf(dodgeRate = party[i].dodgeRate())) > 0) {
                                        int dodgeRoll = Math.abs(AppHost.random.nextInt()) % 100;
                                        party[i].dodged = false;
                                        if (dodgeRoll <= dodgeChance) {
                                            party[i].dodged = true;
                                        }
                                    }
                                    if (!party[i].dodged) {
                                        if (party[i].attrs[3] > 0) {
                                            int defenseRef = party[i].defense() * ItemShop.damageScale;
                                            int damage;
                                            if ((damage = defenseReduction(dmgBase, defenseRef)) <= 0) {
                                                damage = enemies[enemyIndex].stats.values[9] / 3 + 1;
                                            }
                                            party[i].attrs[3] -= damage;
                                            if (party[i].attrs[3] < 0) {
                                                party[i].attrs[3] = 0;
                                            } else {
                                                byte hitRoll;
                                                if ((hitRoll = (byte) (Math.abs(AppHost.random.nextInt()) % 100)) <= getSkillRate(Skill.skillEffectIds[skillIdx], power)) {
                                                    applySkillEffect(Skill.skillEffectIds[skillIdx], power, dmgBase, damage, defenseRef, (byte) 2, i);
                                                }
                                            }
                                        } else {
                                            party[i].dodged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    attackDone = true;
                    showDamageTexts(2);
                } else if (frame == endFrame) {
                    enemies[enemyIndex].offsetX = 0;
                    party[targetIndex].offsetX = 0;
                    party[targetIndex].offsetY = 0;
                    deathDone = true;
                }
                // Skill visuals: single-target skills shake the target; area skills shake every
                // hero that did not dodge and aim the effect at the screen centre.
                short skillIdx2;
                if (skillId > 0 && (skillIdx2 = Skill.indexOfSkill((short) skillId)) >= 0) {
                    short fromX = enemies[enemyIndex].x;
                    short fromY = enemies[enemyIndex].y;
                    short toX = party[targetIndex].battleX;
                    short toY = party[targetIndex].battleY;
                    if (Skill.skillTargetModes[skillIdx2] == 1) {
                        if (!party[targetIndex].dodged && frame >= startFrame && frame <= hitFrame) {
                            int flashOffset;
                            if ((frame - startFrame) % 2 == 0) {
                                flashOffset = 7;
                            } else {
                                flashOffset = 0;
                            }
                            party[targetIndex].offsetX = (short) flashOffset;
                        }
                    } else {
                        for (byte i = 0; party != null && i < party.length; i++) {
                            if (!party[i].dodged && frame >= startFrame && frame <= hitFrame) {
                                int flashOffset;
                                if ((frame - startFrame) % 2 == 0) {
                                    flashOffset = 7;
                                } else {
                                    flashOffset = 0;
                                }
                                party[i].offsetX = (short) flashOffset;
                            }
                        }
                        toX = (short) (AppHost.instance.screenWidth >> 1);
                        toY = (short) (AppHost.instance.screenHeight >> 1);
                    }
                    drawEffectAt(graphics, fromX, fromY, toX, toY);
                }
            }
        }
    }

    /**
     * Clears cooldowns, stuns and all buffs on the party when a battle ends, so none carry into
     * the next fight.
     */
    public final void resetTurnFlags() {
        for (byte i = 0; party != null && i < party.length; i++) {
            for (byte k = 0; party[i].battleSkills != null && k < party[i].battleSkills.length; k++) {
                party[i].battleSkills[k].cooldownLeft = 0;
            }
            party[i].stunTurns = 0;
            party[i].attackBuff = 0;
            party[i].attackBuffTurns = 0;
            party[i].defenseBuffTurns = 0;
            party[i].defenseBuff = 0;
            party[i].extraBuffTurns = 0;
            party[i].extraBuff = 0;
        }
    }

    /**
     * Plays victory music and builds the result panel. Scripted battles show only a victory line.
     * Otherwise heroes earn experience and level up, gold is shared, and equipment, item, material
     * and treasure rewards are rolled; state 4 then shows the panel.
     */
    public final void finishVictory() {
        resetTurnFlags();
        Main.midlet.playMusic(GameData.victoryMusic, 1, Config.volume);
        // The panel starts at the screen width and half its height, less padding; closeResultPanel
        // shrinks it to the content.
        resultPanel = new MessageBox();
        resultPanel.setPosition(8, 8);
        resultPanel.setSize(AppHost.instance.screenWidth - 2 * resultPanel.x, AppHost.instance.screenHeight / 2 - 2 * resultPanel.y);
        if (AppHost.instance.gameScreen.battleConfig.scripted) {
            resultPanel.addLine("战斗胜利", null, Combat.messageColors[0]);
            closeResultPanel();
            state = 4;
        } else {
            int totalGold = 0;
            short totalSp = 0;
            int gainedExtra = 0;
            short spBonus = Combat.expBonus();
            for (byte i = 0; i < party.length; i++) {
                // A hero earns experience unless it is at the level cap without the unlock; fallen
                // heroes earn only with Resources.fallenGainExp.
                if ((ItemShop.unlockedFeatureD && party[i].attrs[0] >= ItemShop.plainStyle) || party[i].attrs[0] < ItemShop.plainStyle) {
                    if (party[i].attrs[3] > 0 || ItemShop.unlockedFeatureA) {
                        int heroExp = 0;
                        if (!ItemShop.unlockedFeatureB) {
                            for (byte k = 0; enemies != null && k < enemies.length; k++) {
                                // The level gap d = hero level - enemy level (values[9]) sets the
                                // share of the enemy's experience (values[7]) and gold
                                // (values[8]): d < -3 gives 120 percent, -3 to 3 full, 4 to 5 80
                                // percent, 6 to 8 half, above 8 just 1 each. totalSp adds the
                                // matching percent per hero-enemy pair.
                                if (party[i].attrs[0] - enemies[k].stats.values[9] < -3) {
                                    heroExp += enemies[k].stats.values[7] * 120 / 100;
                                    totalGold += enemies[k].stats.values[8] * 120 / 100;
                                    totalSp += 120;
                                } else if (party[i].attrs[0] - enemies[k].stats.values[9] >= -3 && party[i].attrs[0] - enemies[k].stats.values[9] <= 3) {
                                    heroExp += enemies[k].stats.values[7];
                                    totalGold += enemies[k].stats.values[8];
                                    totalSp += 100;
                                } else if (party[i].attrs[0] - enemies[k].stats.values[9] > 3 && party[i].attrs[0] - enemies[k].stats.values[9] <= 5) {
                                    heroExp += enemies[k].stats.values[7] * 80 / 100;
                                    totalGold += enemies[k].stats.values[8] * 80 / 100;
                                    totalSp += 80;
                                } else if (party[i].attrs[0] - enemies[k].stats.values[9] > 5 && party[i].attrs[0] - enemies[k].stats.values[9] <= 8) {
                                    heroExp += enemies[k].stats.values[7] / 2;
                                    totalGold += enemies[k].stats.values[8] / 2;
                                    totalSp += 50;
                                } else {
                                    ++heroExp;
                                    ++totalGold;
                                    totalSp += 50;
                                }
                            }
                        } else {
                            // In flatExp mode only the 120 percent band for stronger enemies
                            // remains; every other gap counts in full.
                            for (byte k = 0; enemies != null && k < enemies.length; k++) {
                                if (party[i].attrs[0] - enemies[k].stats.values[9] < -3) {
                                    heroExp += enemies[k].stats.values[7] * 120 / 100;
                                    totalGold += enemies[k].stats.values[8] * 120 / 100;
                                    totalSp += 120;
                                } else {
                                    heroExp += enemies[k].stats.values[7];
                                    totalGold += enemies[k].stats.values[8];
                                    totalSp += 100;
                                }
                            }
                        }
                        if (heroExp > 0) {
                            int gained;
                            // Experience is multiplied by Resources.expMultiplier[2] when that is
                            // above 1, then Combat.expBonus percent is added; 50 with multiplier 1
                            // and bonus 20 gives 60.
                            if (ItemShop.attackBoost[2] > 1) {
                                int raw;
                                gained = (raw = heroExp * ItemShop.attackBoost[2]) + raw * spBonus / 100;
                                resultPanel.addLine(new StringBuffer().append(party[i].name).append("获得").append(ItemShop.attackBoost[2]).append("倍经验").append(gained).toString(), null, Combat.messageColors[2]);
                            } else {
                                gained = heroExp + heroExp * spBonus / 100;
                                resultPanel.addLine(new StringBuffer().append(party[i].name).append("获得经验").append(gained).toString(), null, Combat.messageColors[2]);
                            }
                            party[i].attrs[1] += gained;
                            short oldLevel = (short) party[i].attrs[0];
                            // Levels rise while experience covers the requirement, and the rest
                            // carries over: level 5 needing 420 with 460 experience reaches level
                            // 6 with 40 left and a new requirement of expForLevel(6) = 540.
                            while (party[i].attrs[1] >= party[i].attrs[2]) {
                                party[i].attrs[0]++;
                                party[i].attrs[1] -= party[i].attrs[2];
                                party[i].attrs[2] = expForLevel(party[i].attrs[0]);
                            }
                            byte levelsGained = (byte) (party[i].attrs[0] - oldLevel);
                            // Layout.applyLevelUps gets the number of levels gained together with
                            // the result panel.
                            Quest.showHeroGain(party[i], levelsGained, resultPanel, 0);
                        }
                    }
                } else {
                    resultPanel.addLine(new StringBuffer().append(party[i].name).append("已达").append(ItemShop.plainStyle).append("级上限，无法升级").toString(), null, 16711680);
                    gainedExtra = 1;
                }
            }
            if (gainedExtra != 0) {
                resultPanel.addLine("请开启等级上限功能", null, 16711680);
            }
            GameData.recalcHeroes(party);
            int goldShare;
            // Gold was summed once per hero, so dividing by party size gives one share; the
            // multiplier and bonus then apply as they do for experience.
            if ((goldShare = totalGold / party.length) > 0) {
                if (ItemShop.dropBoost[2] > 1) {
                    int raw;
                    goldShare = (raw = goldShare * ItemShop.dropBoost[2]) + raw * spBonus / 100;
                    resultPanel.addLine(new StringBuffer().append("获得").append(ItemShop.dropBoost[2]).append("倍银两").append(goldShare).toString(), null, Combat.messageColors[2]);
                } else {
                    goldShare += goldShare * spBonus / 100;
                    resultPanel.addLine(new StringBuffer().append("获得银两").append(goldShare).toString(), null, Combat.messageColors[2]);
                }
            }
            GameData.gold += goldShare;
            GameData.refreshBag();
            // Average level-gap percent over all hero-enemy pairs, used to scale every drop chance
            // below. Two heroes and two enemies, all within 3 levels, give 400 / 4 = 100, which
            // leaves chances as listed.
            short spShare = (short) (totalSp / (enemies.length * party.length));
            int fullBag = 0;
            for (byte i = 0; enemies != null && i < enemies.length; i++) {
                byte n = 0;
                while (enemies[i].stats.equipDrops != null && n < enemies[i].stats.equipDrops.length) {
                    // Equipment drops only while there is bag space. The first full bag adds a
                    // warning line once, and from then on every enemy's remaining equipment drops
                    // are skipped.
                    if (GameData.countEquips() < GameData.equipCap) {
                        int dropped = 0;
                        if (enemies[i].stats.equipRates != null && n < enemies[i].stats.equipRates.length) {
                            byte minTier = 0;
                            if (enemies[i].stats.equipMinTiers != null && n < enemies[i].stats.equipMinTiers.length) {
                                minTier = enemies[i].stats.equipMinTiers[n];
                            }
                            // A drop needs the enemy's eliteTier to be at least the row's minimum.
                            // The chance is per mille: rate 50 with dropBonus 20 becomes 60,
                            // applyLevelScale may raise it, and with spShare 100 a roll of 0 to
                            // 999 at or under 60 drops the item.
                            if (enemies[i].stats.eliteTier >= minTier) {
                                short baseRate = enemies[i].stats.equipRates[n];
                                int scaled = applyLevelScale(baseRate + baseRate * Combat.dropBonus() / 100);
                                if (Math.abs(AppHost.random.nextInt()) % 1000 <= scaled * spShare / 100) {
                                    dropped = 1;
                                } else {
                                    dropped = 0;
                                }
                            }
                        }
                        short equipIdx;
                        if (dropped != 0 && (equipIdx = EquipData.indexOf(enemies[i].stats.equipDrops[n])) >= 0) {
                            // The quality roll is 1 to 1000 plus luck * 200, compared with
                            // cumulative EquipData.qualityWeights times 10. With weights {70, 25,
                            // 5}, rolls up to 700 give quality 1, up to 950 quality 2 and up to
                            // 1000 quality 3; anything higher gives quality 3.
                            int roll = BorderDrawer.randomInt(1, 1000);
                            if (ItemShop.talentCount > 0) {
                                roll += ItemShop.talentCount * 20 * 10;
                            }
                            int quality;
                            String gotText;
                            if (roll <= EquipData.qualityWeights[0] * 10) {
                                quality = 1;
                                gotText = new StringBuffer().append("获得").append(EquipData.names[equipIdx]).append("(普通)").toString();
                            } else if (roll <= (EquipData.qualityWeights[0] + EquipData.qualityWeights[1]) * 10) {
                                quality = 2;
                                gotText = new StringBuffer().append("获得").append(EquipData.names[equipIdx]).append("(精致)").toString();
                            } else if (roll <= (EquipData.qualityWeights[0] + EquipData.qualityWeights[1] + EquipData.qualityWeights[2]) * 10) {
                                quality = 3;
                                gotText = new StringBuffer().append("获得").append(EquipData.names[equipIdx]).append("(天赐)").toString();
                            } else {
                                quality = 3;
                                gotText = new StringBuffer().append("获得").append(EquipData.names[equipIdx]).append("(天赐)").toString();
                            }
                            // The quality also picks the line color from qualityColors.
                            GameData.grantEquip(enemies[i].stats.equipDrops[n], quality);
                            resultPanel.addLine(gotText, null, EquipData.qualityColors[quality - 1]);
                        }
                        n++;
                        continue;
                    }
                    if (fullBag == 0) {
                        resultPanel.addLine("包裹中装备格子不够，请及时清理", null, 16711680);
                    }
                    fullBag = 1;
                    break;
                }
                for (byte j = 0; enemies[i].stats.itemDrops != null && j < enemies[i].stats.itemDrops.length; j++) {
                    short itemIdx;
                    if ((itemIdx = GameData.itemIndex(enemies[i].stats.itemDrops[j])) >= 0) {
                        int itemOk = 0;
                        // Item type 4 drops only while an active quest (state 1) still needs more
                        // of it.
                        if (GameData.itemTypes[itemIdx] == 4) {
                            for (byte k = 0; GameData.quests != null && k < GameData.quests.length; k++) {
                                if (GameData.quests[k].status == 1 && GameData.quests[k].requirements != null) {
                                    for (byte m = 0; m < GameData.quests[k].requirements.length; m++) {
                                        if (GameData.quests[k].requirements[m][0] == enemies[i].stats.itemDrops[j] && GameData.countOf(GameData.quests[k].requirements[m][0]) < GameData.quests[k].requirements[m][1]) {
                                            itemOk = 1;
                                        }
                                    }
                                }
                            }
                        } else {
                            itemOk = 1;
                        }
                        if (itemOk != 0) {
                            int dropRoll = 0;
                            if (enemies[i].stats.itemRates != null && j < enemies[i].stats.itemRates.length) {
                                byte minLevel = 0;
                                if (enemies[i].stats.itemMinTiers != null && j < enemies[i].stats.itemMinTiers.length) {
                                    minLevel = enemies[i].stats.itemMinTiers[j];
                                }
                                if (enemies[i].stats.eliteTier >= minLevel) {
                                    short baseChance = enemies[i].stats.itemRates[j];
                                    int chanceScaled = applyLevelScale(baseChance + baseChance * Combat.dropBonus() / 100);
                                    if (Math.abs(AppHost.random.nextInt()) % 1000 <= chanceScaled * spShare / 100) {
                                        dropRoll = 1;
                                    } else {
                                        dropRoll = 0;
                                    }
                                }
                            }
                            // A drop needs a free item slot unless the item is type 4.
                            if (dropRoll != 0 && (GameData.bagCount() < GameData.bagCapacity || GameData.itemTypes[itemIdx] == 4)) {
                                GameData.grantItem(enemies[i].stats.itemDrops[j], 1);
                                resultPanel.addLine(new StringBuffer().append("获得").append(GameData.itemNames[itemIdx]).toString(), null, Combat.messageColors[3]);
                            }
                        }
                    }
                }
                // A material without a rate row always drops. The id holds a name index in its
                // tens and a quality color in its units: id 42 reads materialNames[4] and
                // qualityColors[1].
                for (byte j = 0; enemies[i].stats.materialDrops != null && j < enemies[i].stats.materialDrops.length; j++) {
                    int moneyOk = 1;
                    if (enemies[i].stats.materialRates != null && j < enemies[i].stats.materialRates.length) {
                        short baseMoney = enemies[i].stats.materialRates[j];
                        int moneyScaled = applyLevelScale(baseMoney + baseMoney * Combat.dropBonus() / 100);
                        if (Math.abs(AppHost.random.nextInt()) % 1000 <= moneyScaled * spShare / 100) {
                            moneyOk = 1;
                        } else {
                            moneyOk = 0;
                        }
                    }
                    if (moneyOk != 0) {
                        GameData.giveToPack(enemies[i].stats.materialDrops[j], 1);
                        resultPanel.addLine(new StringBuffer().append("获得").append(GameData.materialNames[enemies[i].stats.materialDrops[j] / 10]).toString(), null, EquipData.qualityColors[enemies[i].stats.materialDrops[j] % 10 - 1]);
                    }
                }
            }
            // Equipped treasures below Combat.maxTreasureLevel whose owner fought gain 2 points
            // and may level up.
            if (GameData.artifacts != null) {
                byte count = (byte) GameData.artifacts.length;
                for (byte j = 0; j < count; j++) {
                    if (GameData.artifacts[j] != null && GameData.artifacts[j].owned && GameData.artifacts[j].level < Combat.maxTreasureLevel) {
                        int inParty = 0;
                        for (byte k = 0; k < party.length; k++) {
                            if (GameData.artifacts[j].ownerId == party[k].id) {
                                inParty = 1;
                                break;
                            }
                        }
                        if (inParty != 0) {
                            GameData.artifacts[j].points += 2;
                            resultPanel.addLine(new StringBuffer().append(GameData.artifacts[j].name).append(" 灵力点 +2").toString(), null, Combat.messageColors[2]);
                            if (GameData.artifacts[j].tryLevelUp()) {
                                resultPanel.addLine(new StringBuffer().append(GameData.artifacts[j].name).append(" 升到 ").append(GameData.artifacts[j].level).append("级").toString(), null, Combat.messageColors[3]);
                            }
                        }
                    }
                }
            }
            // An empty panel still gets a closing line.
            if (resultPanel.lineCount() <= 0) {
                resultPanel.addLine("战斗结束", null, Combat.messageColors[0]);
            }
            closeResultPanel();
            state = 4;
        }
    }

    /**
     * Shrinks the result panel to its content when that is shorter, then lays it out.
     */
    private void closeResultPanel() {
        if (resultPanel != null) {
            if (resultPanel.contentHeight() < resultPanel.height) {
                resultPanel.height = resultPanel.contentHeight();
            }
            resultPanel.layout();
        }
    }

    // shell sort, highest speed first
    private static void sortTurnOrder(short[][] rows, byte unused) {
        // The gap starts at half the length and halves down to 1. Each pass shifts rows with lower
        // speed (entry 1) toward the end, so speeds {50, 80, 65} end as {80, 65, 50}. Rows with
        // equal speed keep no guaranteed order.
        if (rows == null) {
            return;
        }
        int length;
        for (int gap = (length = rows.length) / 2; gap != 0; gap /= 2) {
            for (int i = gap; i < length; i++) {
                short[] current = rows[i];
                int j = i - gap;
                short[] shifted = current;
                short[] prev;
                for (prev = rows[j]; shifted[1] > prev[1] && j >= 0 && j < length; prev = rows[j]) {
                    rows[j + gap] = rows[j];
                    if ((j -= gap) < 0 || j >= length) break;
                }
                rows[j + gap] = current;
            }
        }
    }

    /**
     * Queues a special effect on one target slot instead of applying it now. On first use it sizes
     * pendingDamage and skillEffects to the opposing side, then loads the effect clip, swapping in
     * the skill's label graphic unless the label is "0", and writes {kind, amount, extra} for
     * draw() to apply after mark [2]. mode 1 is a hero acting on enemies, mode 2 an enemy acting
     * on heroes.
     */
    private void applySkillEffect(byte skill, byte level, int casterAtk, int dmg, int targetDef, byte mode, byte slot) {
        short skillIdx;
        if ((skillIdx = Skill.indexOfSpecial((int) skill)) < 0) {
            return;
        }
        damageApplied = false;
        floatTexts = null;
        if (pendingDamage == null) {
            // A hero's turn code, below 10, means the targets are enemies.
            if (turnOrder[turnIndex][0] < 10) {
                pendingDamage = new int[enemyCount][3];
            } else {
                pendingDamage = new int[party.length][3];
            }
        }
        if (skillEffects == null) {
            if (turnOrder[turnIndex][0] < 10) {
                skillEffects = new AnimPlayer[enemyCount];
            } else {
                skillEffects = new AnimPlayer[party.length];
            }
        }
        if (skillEffects[slot] == null) {
            skillEffects[slot] = new AnimPlayer();
        }
        if (!Skill.specialLabels[skillIdx].equals("0")) {
            skillEffects[slot].loadWithSwaps("/battle/sktexiao01.av", "/battle/pics/", new String[]{"wenzi17.gf"}, new String[]{new StringBuffer().append(Skill.specialLabels[skillIdx]).append(".gf").toString()}, 1);
        } else {
            skillEffects[slot].load("/battle/sktexiao01.av", "/battle/pics/", 1);
        }
        skillEffects[slot].setFrame(0);
        // Skills map to kinds: 1 and 9 flat damage, 2 a percent of caster attack, 3 and 4 HP or SP
        // drains, 5 the extra from partly ignoring defense, 6 a drain of both, 7 a percent of the
        // hit just dealt, 8 attack down (heroes only), 10 an HP-for-damage trade, 11 a percent of
        // current HP, 12 stun (heroes only), 13 instant kill.
        if (skill == 1) {
            pendingDamage[slot][0] = 1;
            pendingDamage[slot][1] = getSkillPower(skill, level);
            return;
        }
        if (skill == 2) {
            pendingDamage[slot][0] = 1;
            pendingDamage[slot][1] = casterAtk * getSkillPower(skill, level) / 100;
            return;
        }
        if (skill == 3) {
            pendingDamage[slot][0] = 2;
            pendingDamage[slot][1] = getSkillPower(skill, level);
            return;
        }
        if (skill == 4) {
            pendingDamage[slot][0] = 3;
            pendingDamage[slot][1] = getSkillPower(skill, level);
            return;
        }
        if (skill == 5) {
            pendingDamage[slot][0] = 1;
            // Skill 5 recomputes the attack with defense lowered by the power percent and queues
            // the difference. Caster attack 300, defense 500, power 40: 300 * 2000 / 2300 = 260
            // against the original 240, so 20 more.
            int reduced = defenseReduction(casterAtk, targetDef - getSkillPower(skill, level) * targetDef / 100);
            pendingDamage[slot][1] = Math.abs(reduced - dmg);
            return;
        }
        if (skill == 6) {
            pendingDamage[slot][0] = 4;
            pendingDamage[slot][1] = getSkillPower(skill, level);
            return;
        }
        if (skill == 7) {
            pendingDamage[slot][0] = 1;
            pendingDamage[slot][1] = dmg * getSkillPower(skill, level) / 100;
            return;
        }
        if (skill == 8 && mode == 1) {
            pendingDamage[slot][0] = 5;
            // Turns come from getSkillLevelValue, and the reduction is the power percent of the
            // enemy's values[4].
            byte turns = getSkillLevelValue(skill, level);
            int extra = enemies[slot].stats.values[4] * getSkillPower(skill, level) / 100;
            pendingDamage[slot][1] = turns;
            pendingDamage[slot][2] = extra;
            return;
        }
        if (skill == 9) {
            pendingDamage[slot][0] = 1;
            pendingDamage[slot][1] = getSkillPower(skill, level);
            return;
        }
        if (skill == 10) {
            pendingDamage[slot][0] = 6;
            // Skill 10: the amount is the power percent of the caster's maximum HP (hero maxHp or
            // enemy values[1]). The target takes that amount times the bonus percent from
            // specialParamsB entries 2 and 3. Power 10 on 800 max HP with bonus 150 costs 80 and
            // deals 120.
            int amount = getSkillPower(skill, level) * party[activeIndex].maxHp() / 100;
            if (mode == 2) {
                amount = getSkillPower(skill, level) * enemies[enemyIndex].stats.values[1] / 100;
            }
            short effectBonus = 0;
            byte lvl = level;
            byte skillId2 = skill;
            short skillRow;
            int extra;
            if ((skillRow = Skill.indexOfSpecial((int) skillId2)) >= 0 && Skill.specialParamsB != null && Skill.specialParamsB[skillRow] != null && Skill.specialParamsB[skillRow].length >= 4) {
                effectBonus = (short) (Skill.specialParamsB[skillRow][2] + Skill.specialParamsB[skillRow][3] * lvl);
            }
            extra = amount * effectBonus / 100;
            pendingDamage[slot][1] = amount;
            pendingDamage[slot][2] = extra;
            return;
        }
        if (skill == 11) {
            pendingDamage[slot][0] = 1;
            if (mode == 1) {
                pendingDamage[slot][1] = getSkillPower(skill, level) * enemies[slot].stats.values[0] / 100;
                return;
            }
            pendingDamage[slot][1] = getSkillPower(skill, level) * party[slot].attrs[3] / 100;
            return;
        }
        if (skill == 12 && mode == 1) {
            pendingDamage[slot][0] = 8;
            byte value = getSkillLevelValue(skill, level);
            pendingDamage[slot][1] = value;
            return;
        }
        if (skill == 13) {
            pendingDamage[slot][0] = 7;
        }
    }

    /**
     * Returns target codes (slot + 10) of living enemies in slot order. HP {0, 30, 12} gives {11,
     * 12}, and all dead gives an empty array.
     */
    public final byte[] getAliveEnemyIndexes() {
        int aliveCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].stats.values[0] > 0) {
                aliveCount++;
            }
        }
        byte[] alive = new byte[aliveCount];
        int fill = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].stats.values[0] > 0) {
                alive[fill] = (byte) (i + 10);
                fill++;
            }
        }
        return alive;
    }

    /**
     * Runs the blocking load, then switches draw() from the loading view to the battle.
     */
    public final void begin() {
        loadBattle();
        loadProgress = 1;
        inBattle = true;
        view = null;
    }

    /**
     * Plays defeat music and builds the result panel for state 5. cannotFlee or scripted battles
     * show only an end line, whose wording depends on noRevivePrompt; otherwise money and
     * experience are lost.
     */
    public final void finishDefeat() {
        resetTurnFlags();
        Main.midlet.playMusic(GameData.defeatMusic, 1, Config.volume);
        resultPanel = new MessageBox();
        resultPanel.setPosition(8, 8);
        resultPanel.setSize(AppHost.instance.screenWidth - 2 * resultPanel.x, AppHost.instance.screenHeight / 2 - 2 * resultPanel.y);
        if (cannotFlee || AppHost.instance.gameScreen.battleConfig.scripted) {
            if (AppHost.instance.gameScreen.battleConfig.noRevivePrompt) {
                resultPanel.addLine("战斗结束", null, Combat.messageColors[0]);
            } else {
                resultPanel.addLine("战斗失败", null, Combat.messageColors[0]);
            }
        } else {
            int goldLoss;
            // Loss is 1000 when money is above 2000, else half; 1500 loses 750.
            if (GameData.gold > 2000) {
                goldLoss = 1000;
            } else {
                goldLoss = GameData.gold / 2;
            }
            GameData.gold -= goldLoss;
            resultPanel.addLine("战斗失败", null, Combat.messageColors[0]);
            resultPanel.addLine(new StringBuffer().append("金钱损失 ").append(goldLoss).toString(), null, Combat.messageColors[2]);
            int lost = 0;
            for (byte i = 0; party != null && i < party.length; i++) {
                int expLoss;
                // Each hero loses 5 percent of its experience toward the next level (attrs[1]), so
                // 300 loses 15. The party is saved only when someone lost experience.
                if ((expLoss = party[i].attrs[1] * 5 / 100) > party[i].attrs[1]) {
                    expLoss = party[i].attrs[1];
                }
                if (expLoss > 0) {
                    lost = 1;
                    party[i].attrs[1] -= expLoss;
                    resultPanel.addLine(new StringBuffer().append(party[i].name).append("掉经验").append(expLoss).toString(), null, Combat.messageColors[2]);
                }
            }
            if (lost != 0) {
                GameData.recalcHeroes(party);
            }
            resultPanel.addLine("回程", null, Combat.messageColors[0]);
        }
        closeResultPanel();
        state = 5;
    }

    /**
     * Ends a round. It rebuilds the item list and counts down stuns, buffs and cooldowns of living
     * enemies and of all heroes, zeroing a buff when its counter reaches 0. It then either replays
     * a round of default attacks, when pendingRestart was set, or returns to command entry with
     * the fastest living hero.
     */
    public final void nextRound() {
        loadItemList();
        for (byte i = 0; enemies != null && i < enemies.length; i++) {
            if (enemies[i].stats.values[0] > 0) {
                if (enemies[i].stunTurns > 0) {
                    enemies[i].stunTurns--;
                }
                if (enemies[i].attackBuffTurns > 0) {
                    enemies[i].attackBuffTurns--;
                    if (enemies[i].attackBuffTurns <= 0) {
                        enemies[i].attackBuff = 0;
                    }
                }
                if (enemies[i].defenseBuffTurns > 0) {
                    enemies[i].defenseBuffTurns--;
                    if (enemies[i].defenseBuffTurns <= 0) {
                        enemies[i].defenseBuff = 0;
                    }
                }
            }
        }
        for (byte i = 0; party != null && i < party.length; i++) {
            for (byte k = 0; party[i].battleSkills != null && k < party[i].battleSkills.length; k++) {
                if (party[i].battleSkills[k].cooldownLeft > 0) {
                    party[i].battleSkills[k].cooldownLeft--;
                }
            }
            if (party[i].stunTurns > 0) {
                party[i].stunTurns--;
            }
            if (party[i].attackBuffTurns > 0) {
                party[i].attackBuffTurns--;
                if (party[i].attackBuffTurns <= 0) {
                    party[i].attackBuff = 0;
                }
            }
            if (party[i].defenseBuffTurns > 0) {
                party[i].defenseBuffTurns--;
                if (party[i].defenseBuffTurns <= 0) {
                    party[i].defenseBuff = 0;
                }
            }
            if (party[i].extraBuffTurns > 0) {
                party[i].extraBuffTurns--;
                if (party[i].extraBuffTurns <= 0) {
                    party[i].extraBuff = 0;
                }
            }
        }
        // A restarted round begins straight at turnIndex 0, and nextTurn gives every hero a
        // default attack.
        if (pendingRestart) {
            restartRound = true;
        } else {
            restartRound = false;
        }
        if (restartRound) {
            turnIndex = 0;
            frame = 0;
            nextTurn();
            return;
        }
        state = 1;
        subState = 0;
        turnIndex = 0;
        frame = 0;
        actorIndex = 0;
        // Command entry restarts with the fastest hero, moving on to the first living one in
        // partyOrder; selectedCommand 2 resets the menu animation.
        activeIndex = partyOrder[actorIndex];
        if (party[activeIndex].attrs[3] <= 0) {
            for (byte i = 0; i < partyOrder.length; i++) {
                if (party[partyOrder[i]].attrs[3] > 0) {
                    actorIndex = i;
                    activeIndex = partyOrder[actorIndex];
                    break;
                }
            }
        }
        selectedCommand = 2;
    }

    /**
     * Fills skillPanel with the acting hero's battle skills: name, icon cell from EquipData, id
     * and SP cost. An entry gets the second color when SP is short or the skill is cooling down.
     * The hero's remembered skillSlot is clamped to the list, then becomes the selection and
     * skillIndex.
     */
    public final void buildSkillPanel() {
        if (skillPanel == null) {
            skillPanel = new PagedList();
            skillPanel.spacing = Config.listSpacing;
        } else {
            skillPanel.clear();
        }
        skillPanel.layoutMode = 1;
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconFrame = 0;
        for (byte i = 0; party[activeIndex].battleSkills != null && i < party[activeIndex].battleSkills.length; i++) {
            short skillIdx;
            if ((skillIdx = Skill.indexOfSkill(party[activeIndex].battleSkills[i].skillId)) >= 0) {
                if (Skill.skillIcons != null) {
                    byte iconId;
                    image = EquipData.iconImage(iconId = Skill.skillIcons[skillIdx][0]);
                    iconW = EquipData.iconSize(iconId)[0];
                    iconH = EquipData.iconSize(iconId)[1];
                    iconFrame = (byte) (Skill.skillIcons[skillIdx][1] - 1);
                }
                int color = 3618615;
                int cost = Skill.effectValue(party[activeIndex], party[activeIndex].battleSkills[i].skillId, party[activeIndex].battleSkills[i].level, (byte) 1);
                if (party[activeIndex].attrs[5] < cost || party[activeIndex].battleSkills[i].cooldownLeft > 0) {
                    color = 11184810;
                }
                skillPanel.addItem(Skill.skillNames[skillIdx], image, iconW, iconH, iconFrame, party[activeIndex].battleSkills[i].skillId, cost, color);
            }
        }
        if (skillPanel.getItemCount() > 0) {
            skillPanel.selected = 0;
            if (party[activeIndex].skillSlot >= skillPanel.getItemCount()) {
                party[activeIndex].skillSlot = (short) (skillPanel.getItemCount() - 1);
            } else {
                skillPanel.selected = party[activeIndex].skillSlot;
            }
            skillPanel.selected = party[activeIndex].skillSlot;
            skillIndex = (byte) skillPanel.selected;
        }
    }

    /**
     * Fills skillPanel the same way from itemList, passing each item's id and its second value.
     * itemSlot is clamped to the list, then becomes the selection and itemIndex.
     */
    public final void buildItemPanel() {
        if (skillPanel == null) {
            skillPanel = new PagedList();
            skillPanel.spacing = Config.listSpacing;
        } else {
            skillPanel.clear();
        }
        skillPanel.layoutMode = 1;
        Image image = null;
        byte iconW = 0;
        byte iconH = 0;
        byte iconFrame = 0;
        for (short s = 0; itemList != null && s < itemList.length; s++) {
            short itemIdx;
            if ((itemIdx = GameData.itemIndex(itemList[s][0])) >= 0) {
                if (GameData.itemIconInfo != null) {
                    byte iconId;
                    image = EquipData.iconImage(iconId = GameData.itemIconInfo[itemIdx][0]);
                    iconW = EquipData.iconSize(iconId)[0];
                    iconH = EquipData.iconSize(iconId)[1];
                    iconFrame = (byte) (GameData.itemIconInfo[itemIdx][1] - 1);
                }
                skillPanel.addItem(GameData.itemNames[itemIdx], image, iconW, iconH, iconFrame, itemList[s][0], itemList[s][1], 3618615);
            }
        }
        if (skillPanel.getItemCount() > 0) {
            skillPanel.selected = 0;
            if (party[activeIndex].itemSlot >= skillPanel.getItemCount()) {
                party[activeIndex].itemSlot = (short) (skillPanel.getItemCount() - 1);
            } else {
                skillPanel.selected = party[activeIndex].itemSlot;
            }
            skillPanel.selected = party[activeIndex].itemSlot;
            itemIndex = (byte) skillPanel.selected;
        }
    }

    /**
     * Starts a world overlay effect with duration 20 and mode 1, and switches command entry to
     * subState 6, where drawCommandPanel paints it.
     */
    public final void showEffect(int effectId) {
        AppHost.instance.gameScreen.overlay = new Effect();
        AppHost.instance.gameScreen.overlay.duration = 20;
        AppHost.instance.gameScreen.overlay.mode = 1;
        AppHost.instance.gameScreen.overlay.start();
        subState = 6;
    }

    /**
     * Draws the enemies as well as their bars. With flashHits on, targeted enemies show their
     * tinted copy on damage flash frames of a hero action. Idle animation advances every second
     * tick, except for the acting enemy in state 3. Living enemies get elite stars and a 32 by 6
     * bar, HP on its upper two rows and SP on the lower two, with widths from Draw.scaledWidth out
     * of 30.
     */
    private void drawHpBars(Graphics graphics) {
        for (byte i = 0; enemies != null && i < enemies.length; i++) {
            if (enemies[i] != null) {
                if (Config.flashHits && state == 2 && enemies[i].visible) {
                    int drewImage = 0;
                    for (short s = 0; damageFlashFrames != null && s < damageFlashFrames.length; s++) {
                        if (damageFlashFrames[s] == frame) {
                            for (byte k = 0; party[activeIndex].targets != null && k < party[activeIndex].targets.length; k++) {
                                int slot;
                                if (party[activeIndex].targets[k] >= 10 && (slot = party[activeIndex].targets[k] - 10) == i) {
                                    if (enemies[i].renderMode == 1) {
                                        if (enemyAnims[i] != null) {
                                            enemyAnims[i].paintAt(graphics, enemies[i].x + enemies[i].offsetX, enemies[i].y + enemies[i].offsetY);
                                        }
                                    } else if (enemyImages[i] != null) {
                                        graphics.drawImage(enemyImages[i], enemies[i].x + enemies[i].offsetX, enemies[i].y + enemies[i].offsetY, 33);
                                    }
                                    drewImage = 1;
                                }
                            }
                        }
                    }
                    if (drewImage == 0) {
                        enemies[i].paint(graphics);
                    }
                } else {
                    enemies[i].paint(graphics);
                }
                if (AppHost.instance.tick % 2 == 0 && (state != 3 || state == 3 && enemyIndex != i)) {
                    enemies[i].advance(true);
                }
                if (enemies[i].visible) {
                    if (starImage != null) {
                        byte eliteTier = enemies[i].stats.eliteTier;
                        for (int k = 0; k < eliteTier; k++) {
                            // One star per elite tier, spaced by the star width plus 1, starting
                            // 10 pixels left of the enemy's x.
                            graphics.drawImage(starImage, enemies[i].x + enemies[i].offsetX - 10 + k * (starImage.getWidth() + 1), enemies[i].y + enemies[i].offsetY - enemies[i].height - 8, 36);
                        }
                    }
                    int hpNow = enemies[i].stats.values[0];
                    int hpMax = enemies[i].stats.values[1];
                    int spNow = enemies[i].stats.values[2];
                    int spMax = enemies[i].stats.values[3];
                    short barX = (short) (enemies[i].x + enemies[i].offsetX - 16);
                    short barY = (short) (enemies[i].y + enemies[i].offsetY - enemies[i].height - 6);
                    byte hpW = (byte) BorderDrawer.scaledWidth(hpNow, hpMax, 30);
                    byte spW = (byte) BorderDrawer.scaledWidth(spNow, spMax, 30);
                    graphics.setColor(16313833);
                    graphics.fillRect(barX, barY, 32, 6);
                    graphics.setColor(3289652);
                    graphics.fillRect(barX + 1, barY + 1, 30, 4);
                    if (hpW > 0) {
                        graphics.setColor(13979950);
                        graphics.drawLine(barX + 1, barY + 1, barX + hpW, barY + 1);
                        graphics.setColor(12400164);
                        graphics.drawLine(barX + 1, barY + 2, barX + hpW, barY + 2);
                    }
                    if (spW > 0) {
                        graphics.setColor(5864641);
                        graphics.drawLine(barX + 1, barY + 3, barX + spW, barY + 3);
                        graphics.setColor(4017289);
                        graphics.drawLine(barX + 1, barY + 4, barX + spW, barY + 4);
                    }
                }
                if (Config.debugMode && enemies[i].visible) {
                    enemies[i].paintDebug(graphics);
                }
            }
        }
    }

    /**
     * Paints heroes in drawOrder and advances their clips, then sets poses. State 4 gives a plain
     * idle or dead pose. In state 2 the acting hero follows actSteps: a matching row sets the clip
     * action, the frame and an offset, and actions 0 to 2 fall back to updatePose. Other heroes,
     * and the actor after its last step, use updatePose.
     */
    private void drawPartyAnims(Graphics graphics) {
        for (byte i = 0; party != null && drawOrder != null && i < drawOrder.length; i++) {
            if (party[drawOrder[i]] != null) {
                party[drawOrder[i]].paint(graphics);
                if (AppHost.instance.tick % 2 == 0 && party[drawOrder[i]].battleClip != null) {
                    party[drawOrder[i]].battleClip.advance(true);
                }
                if (Config.debugMode) {
                    party[drawOrder[i]].paintDebug(graphics);
                }
            }
        }
        if (inBattle) {
            if (state == 4) {
                for (byte i = 0; drawOrder != null && i < drawOrder.length; i++) {
                    if (party[drawOrder[i]] != null && party[drawOrder[i]].battleClip != null) {
                        if (party[drawOrder[i]].attrs[3] > 0) {
                            party[drawOrder[i]].battleClip.setAction(0);
                        } else {
                            party[drawOrder[i]].battleClip.setAction(Hero.deadAction);
                        }
                    }
                }
                return;
            }
            for (byte i = 0; drawOrder != null && i < drawOrder.length; i++) {
                if (state == 2 && drawOrder[i] == activeIndex) {
                    for (byte k = 0; actSteps != null && k < actSteps.length; k++) {
                        if (actSteps[k][0] == frame) {
                            byte action = actSteps[k][1];
                            byte stepFrame = actSteps[k][2];
                            byte stepPctX = actSteps[k][3];
                            byte offsetX = actSteps[k][4];
                            byte stepPctY = actSteps[k][5];
                            byte offsetY = actSteps[k][6];
                            if (action != 0 && action != 1 && action != 2) {
                                short fromX;
                                short fromY;
                                int toX;
                                short toY;
                                if (party[activeIndex].targets[0] < 10) {
                                    fromX = party[activeIndex].battleX;
                                    fromY = party[activeIndex].battleY;
                                    toX = party[party[activeIndex].targets[0]].battleX;
                                    toY = party[party[activeIndex].targets[0]].battleY;
                                } else {
                                    fromX = party[activeIndex].battleX;
                                    fromY = party[activeIndex].battleY;
                                    toX = enemies[party[activeIndex].targets[0] - 10].x + enemies[party[activeIndex].targets[0] - 10].width / 2;
                                    toY = enemies[party[activeIndex].targets[0] - 10].y;
                                }
                                if (party[drawOrder[i]].battleClip != null) {
                                    party[drawOrder[i]].battleClip.setAction(action);
                                    party[drawOrder[i]].battleClip.setFrame(stepFrame);
                                    // Offsets are relative to the hero's own spot: 50 percent
                                    // toward an enemy 160 pixels to the right, with offset -10,
                                    // moves it 70 pixels.
                                    party[drawOrder[i]].offsetX = (short) ((toX - fromX) * stepPctX / 100 + offsetX);
                                    party[drawOrder[i]].offsetY = (short) ((toY - fromY) * stepPctY / 100 + offsetY);
                                }
                            } else {
                                updatePose(drawOrder[i]);
                            }
                        }
                    }
                    if (actSteps == null) {
                        updatePose(drawOrder[i]);
                        continue;
                    }
                    // stay in the scripted pose until the last act step has passed
                    if (frame <= actSteps[actSteps.length - 1][0]) {
                        continue;
                    }
                    // Past the last step the actor's offsets snap back before updatePose restores
                    // its idle pose.
                    party[drawOrder[i]].offsetX = 0;
                    party[drawOrder[i]].offsetY = 0;
                }
                updatePose(drawOrder[i]);
            }
        }
    }

    /**
     * Draws the lower half of the arrow image with its bottom centre at the given point.
     */
    private void drawArrow(Graphics graphics, int x, int y) {
        BorderDrawer.drawRegion(graphics, arrowImage, 0, arrowImage.getHeight() >> 1, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, x, y, 33);
    }

    /**
     * Moves command entry to the next living hero in partyOrder and reopens the menu with
     * selectedCommand 2. When no living hero is left, nextTurn starts the round's actions.
     */
    public final void nextActor() {
        if (actorIndex >= partyOrder.length - 1) {
            nextTurn();
            return;
        }
        actorIndex++;
        activeIndex = partyOrder[actorIndex];
        if (party[activeIndex].attrs[3] <= 0) {
            int found = 0;
            for (int i = actorIndex + 1; i < partyOrder.length; i++) {
                if (party[partyOrder[i]].attrs[3] > 0) {
                    actorIndex = (byte) i;
                    activeIndex = partyOrder[actorIndex];
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                subState = 0;
                selectedCommand = 2;
            } else {
                nextTurn();
            }
        } else {
            subState = 0;
            selectedCommand = 2;
        }
    }

    /**
     * Maps the acting hero's targets to party heroes, so it only makes sense for codes below 10.
     * Returns null when there are no targets.
     */
    public final Hero[] getTargets() {
        Hero[] targets = null;
        Vector vector = new Vector();
        for (int i = 0; party[activeIndex].targets != null && i < party[activeIndex].targets.length; i++) {
            vector.addElement(party[party[activeIndex].targets[i]]);
        }
        if (vector.size() > 0) {
            targets = new Hero[vector.size()];
            vector.copyInto(targets);
        }
        return targets;
    }

    /**
     * Scales a drop chance by Resources.rewardMultiplier[2]: 2 doubles it, 3 gives 250 percent, 4
     * triples it and 5 gives 350 percent; other values leave it unchanged. A chance of 60 at
     * multiplier 3 becomes 150.
     */
    private static int applyLevelScale(int value) {
        if (ItemShop.dropBoost[2] == 2) {
            value <<= 1;
        } else if (ItemShop.dropBoost[2] == 3) {
            value = value * 250 / 100;
        } else if (ItemShop.dropBoost[2] == 4) {
            value *= 3;
        } else if (ItemShop.dropBoost[2] == 5) {
            value = value * 350 / 100;
        }
        return value;
    }

    /**
     * Experience needed at a level: (level + 9) * level * 6, so 420 at level 5 and 540 at level 6.
     */
    public static int expForLevel(int level) {
        int exp;
        return exp = (level + 9) * level * 6;
    }

    /**
     * Adds to HP and caps it at maxHp(); unlike clampAdd, this also changes a hero at 0 HP.
     */
    private static void addHp(Hero hero, int amount) {
        hero.attrs[3] += amount;
        if (hero.attrs[3] > hero.maxHp()) {
            hero.attrs[3] = hero.maxHp();
        }
    }

    /**
     * Adds to SP and caps it at maxSp(), with no lower bound.
     */
    private static void addSp(Hero hero, int amount) {
        hero.attrs[5] += amount;
        if (hero.attrs[5] > hero.maxSp()) {
            hero.attrs[5] = hero.maxSp();
        }
    }

    /**
     * Trigger chance in percent for a special effect. A rate row r gives r[0] + r[1] * level, and
     * a negative result becomes 100; a null or one-element row gives 100, and an unknown effect
     * gives 0. Row {20, 5} at level 3 gives 35.
     */
    private static short getSkillRate(byte skill, byte level) {
        short skillIdx;
        if ((skillIdx = Skill.indexOfSpecial((int) skill)) >= 0) {
            if (Skill.specialParamsA[skillIdx] != null && Skill.specialParamsA[skillIdx].length != 1) {
                int rate;
                if ((rate = Skill.specialParamsA[skillIdx][0] + Skill.specialParamsA[skillIdx][1] * level) < 0) {
                    rate = 100;
                }
                short clamped;
                return clamped = (short) rate;
            }
            return 100;
        }
        return 0;
    }

    /**
     * Power of a special effect: specialParamsB entry 0 plus entry 1 times level, or 0 without
     * data; {10, 4} at level 3 gives 22.
     */
    private static short getSkillPower(byte skill, byte level) {
        short skillIdx;
        if ((skillIdx = Skill.indexOfSpecial((int) skill)) >= 0 && Skill.specialParamsB != null && Skill.specialParamsB[skillIdx] != null && Skill.specialParamsB[skillIdx].length >= 2) {
            return (short) (Skill.specialParamsB[skillIdx][0] + Skill.specialParamsB[skillIdx][1] * level);
        }
        return 0;
    }

    /**
     * Damage after defense: attack * 2000 / (defense + 2000), so 2000 defense halves a hit and 300
     * against 500 gives 240. Integer division truncates.
     */
    private static int defenseReduction(int attack, int defense) {
        return attack * 2000 / (defense + 2000);
    }

    /**
     * Turn count for an effect: specialParamsB entry 2 plus level divided by entry 3, or 0 without
     * data; entries 2 and 3 at level 7 give 2 + 7 / 3 = 4.
     */
    private static byte getSkillLevelValue(byte skill, byte level) {
        short skillIdx;
        if ((skillIdx = Skill.indexOfSpecial((int) skill)) >= 0 && Skill.specialParamsB != null && Skill.specialParamsB[skillIdx] != null && Skill.specialParamsB[skillIdx].length >= 4) {
            return (byte) (Skill.specialParamsB[skillIdx][2] + level / Skill.specialParamsB[skillIdx][3]);
        }
        return 0;
    }

    /**
     * Turns a rating into a percent chance, a tenth of it capped at 60: 450 gives 45 and 900 gives
     * 60.
     */
    private static byte critChanceOf(int value) {
        int chance;
        if ((chance = value / 10) > 60) {
            chance = 60;
        }
        return (byte) chance;
    }

    /**
     * Paints live float texts and nulls expired ones. The result follows the last non-null entry
     * visited: false if it is live, true if it expired or none exist. When the result is true the
     * array is dropped.
     */
    private boolean drawFloatTexts(Graphics graphics) {
        boolean done = true;
        for (byte i = 0; floatTexts != null && i < floatTexts.length; i++) {
            if (floatTexts[i] != null) {
                if (floatTexts[i].alive) {
                    floatTexts[i].paint(graphics, 33);
                    done = false;
                } else {
                    floatTexts[i] = null;
                    done = true;
                }
            }
        }
        if (done) {
            floatTexts = null;
        }
        return done;
    }

    /**
     * Same bookkeeping for hitTexts, the numbers created by pending special effects.
     */
    private boolean drawHitTexts(Graphics graphics) {
        boolean done = true;
        for (byte i = 0; hitTexts != null && i < hitTexts.length; i++) {
            if (hitTexts[i] != null) {
                if (hitTexts[i].alive) {
                    hitTexts[i].paint(graphics, 33);
                    done = false;
                } else {
                    hitTexts[i] = null;
                    done = true;
                }
            }
        }
        if (done) {
            hitTexts = null;
        }
        return done;
    }

    /**
     * Plays vanish clips. While a clip runs, its enemy is hidden and its image or clip released; a
     * finished clip is removed. The result follows the last non-null clip visited, and is true
     * when there are none.
     */
    private boolean drawDeathAnims(Graphics graphics) {
        boolean done = true;
        if (deathAnims != null) {
            for (byte i = 0; i < deathAnims.length; i++) {
                if (deathAnims[i] != null) {
                    if (deathAnims[i].currentFrame() >= deathAnims[i].frameCount() - 1) {
                        deathAnims[i] = null;
                        done = true;
                    } else {
                        if (enemies[i].renderMode == 0) {
                            enemies[i].image = null;
                        } else {
                            enemies[i].clip = null;
                        }
                        enemies[i].visible = false;
                        deathAnims[i].paint(graphics);
                        if (AppHost.instance.tick % 2 == 0) {
                            deathAnims[i].advance(false);
                        }
                        done = false;
                    }
                }
            }
        }
        return done;
    }

    /**
     * Adds delta and clamps to the range 0 to max, but only for values above 0, so a fallen
     * combatant stays at 0. 50 with max 100 and delta 80 gives 100, and 0 stays 0 whatever the
     * delta.
     */
    private static int clampAdd(int value, int max, int delta) {
        if (value > 0) {
            if ((value += delta) < 0) {
                value = 0;
            }
            if (value > max) {
                value = max;
            }
        }
        return value;
    }

    /**
     * Key handler the scene calls for every key while this battle is shown. Only command entry
     * (state 1) and the result panel (states 4 and 5) take keys; during the actions of an
     * automatic round any key ends the automatic rounds after the current one. On the menu the
     * direction keys move selectedCommand through actionTable, and selectedCommand picks the command: 0
     * skill, 1 item, 2 attack, 3 pass the turn, 4 automatic rounds, 5 leave. Confirm (FIRE or
     * the left soft key) goes from the menu to an enemy target or a list, from a list to its
     * targets and from the targets to nextActor(); the right soft key steps back. Up and down
     * scroll the result panel; any other key on it ends the battle with release(), after which
     * party is null.
     */
    void handleKey(int key) {
        if (loadProgress == 0 || party == null) {
            return;
        }
        boolean confirm = key == KeyCodes.SELECT || key == 8;
        if (state == 4 || state == 5) {
            // up and down scroll a result longer than its panel; any other key ends the battle
            if (resultPanel != null && (key == 1 || key == 6)) {
                resultPanel.handleKey(key);
            } else if (resultPanel != null) {
                release();
            }
            return;
        }
        if (state != 1) {
            pendingRestart = false;
            return;
        }
        Hero hero = party[activeIndex];
        if (subState == 0) {
            if (!confirm) {
                for (int i = 0; i < actionTable.length; i++) {
                    if (actionTable[i][0] == selectedCommand && actionTable[i][1] == key) {
                        selectedCommand = actionTable[i][2];
                        break;
                    }
                }
            } else if (selectedCommand == 0) {
                buildSkillPanel();
                subState = 2;
            } else if (selectedCommand == 1) {
                buildItemPanel();
                subState = 4;
            } else if (selectedCommand == 2) {
                // attack: the first living enemy is the first target
                hero.action = 0;
                hero.targets = new byte[]{getAliveEnemyIndexes()[0]};
                subState = 1;
            } else if (selectedCommand == 3) {
                hero.action = 3;
                nextActor();
            } else if (selectedCommand == 4) {
                // this round and the next ones run as default attacks until a key is pressed
                pendingRestart = true;
                restartRound = true;
                nextTurn();
            } else if (cannotFlee) {
                AppHost.instance.showMessage("无法逃跑", true, false, 110);
            } else {
                resetTurnFlags();
                release();
            }
        } else if (subState == 2 || subState == 4) {
            if (key == KeyCodes.CANCEL) {
                subState = 0;
            } else if ((key == 1 || key == 6) && skillPanel.getItemCount() > 0) {
                // the selection wraps; the row becomes the hero's remembered slot
                if (key == 1) {
                    skillPanel.moveUp(true);
                } else {
                    skillPanel.moveDown(true);
                }
                if (subState == 2) {
                    skillIndex = (byte) skillPanel.selected;
                    hero.skillSlot = skillIndex;
                } else {
                    itemIndex = (byte) skillPanel.selected;
                    hero.itemSlot = itemIndex;
                }
            } else if (confirm && subState == 2 && hero.battleSkills != null) {
                // A skill short of SP or still cooling down cannot be chosen. Damage skills aim
                // at living enemies, support skills at party slots; a single-target skill starts
                // on the first enemy or on the actor.
                Skill chosen = hero.battleSkills[skillIndex];
                short skillIdx = Skill.indexOfSkill(chosen.skillId);
                if (skillIdx >= 0 && Skill.effectValue(hero, chosen.skillId, chosen.level, (byte) 1) <= hero.attrs[5] && chosen.cooldownLeft <= 0) {
                    hero.action = 1;
                    if (Skill.typeOf(chosen.skillId)[0] == 1) {
                        hero.targets = getAliveEnemyIndexes();
                        if (Skill.skillTargetModes[skillIdx] == 1) {
                            hero.targets = new byte[]{hero.targets[0]};
                        }
                    } else if (Skill.skillTargetModes[skillIdx] == 1) {
                        hero.targets = new byte[]{activeIndex};
                    } else {
                        hero.targets = new byte[party.length];
                        for (byte i = 0; i < party.length; i++) {
                            hero.targets[i] = i;
                        }
                    }
                    subState = 3;
                }
            } else if (confirm && subState == 4 && itemList != null) {
                // the actor first, or the whole party for an item that is not single-target
                hero.action = 2;
                short itemIdx = GameData.itemIndex(itemList[itemIndex][0]);
                if (itemIdx >= 0 && GameData.itemTargets[itemIdx] != 1) {
                    hero.targets = new byte[party.length];
                    for (byte i = 0; i < party.length; i++) {
                        hero.targets[i] = i;
                    }
                } else {
                    hero.targets = new byte[]{activeIndex};
                }
                subState = 5;
            }
        } else if (subState == 1 || subState == 3 || subState == 5) {
            if (key == KeyCodes.CANCEL) {
                // back from a target step to its menu or list: 1 to 0, 3 to 2, 5 to 4
                subState--;
            } else if (confirm) {
                nextActor();
            } else if (hero.targets.length == 1 && (key == 1 || key == 2 || key == 5 || key == 6)) {
                // one target moves through the living enemies or the party slots; up and left go
                // back, down and right forward, wrapping at the ends
                byte[] codes;
                if (hero.targets[0] >= 10) {
                    codes = getAliveEnemyIndexes();
                } else {
                    codes = new byte[party.length];
                    for (byte i = 0; i < party.length; i++) {
                        codes[i] = i;
                    }
                }
                int pos = 0;
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == hero.targets[0]) {
                        pos = i;
                    }
                }
                if (key == 1 || key == 2) {
                    pos += codes.length - 1;
                } else {
                    pos++;
                }
                hero.targets[0] = codes[pos % codes.length];
            }
        }
    }
}
