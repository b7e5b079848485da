package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene the game returns to between its screens. It holds the screens opened from it and hands
 * paint and keys to the one on top: shop or purchase, NPC shop, forge, pause menu, quick-buy panel,
 * battle, talk, and the scene itself. A screen closes itself by dropping its field here.
 *
 * /bin/scene.txt holds each scene in a block scene<id>: ... scene<id>End with the keys
 *   name, bgColor, bgImage             title, background colour and picture (drawn centred)
 *   backgroundPath, backgroundAnims,   battle background: image or .map, extra layers (.av or images)
 *   backgroundPositions                and their positions "x,y|x,y"
 *   pools, rates                       enemy ids and rates of each area, areas split by '|'
 *   obj0: ... obj0End, obj1: ...       the objects, in focus order
 * and each object the keys label, x, y (foot point), h (height), av (animation), action and its own:
 *   talk      text1, text2 ... the pages ('|' breaks a line); with mode and shop an NPC shop follows
 *   shop      mode (ShopPanel 1 buy items, 2 sell items, 3 buy equipment, 4 sell equipment), shop (key in /bin/shop.txt)
 *   forge     equipSlot, materialKind
 *   fight     enemies (a preset group; none = the pool of area), area, scripted, noRevive, noFlee,
 *             enemyPool, enemyRates (ids and rates of a scripted encounter, in place of the area's pool)
 *   service   shopType (1 value services, 2 portable shop), data (the menu file)
 *   scene     scene, entry (the object focused on entering)
 *   chapter   chapter (card in /bin/chapter.txt), scene (opened when the card names none)
 */
final class GameScreen {
    /** Pause menu, null when closed */
    GameMenuScreen menu;
    /** Quick-buy silver panel over the current screen while hasSubScreen */
    BuyMoneyPanel subScreen;
    boolean hasSubScreen;
    /** Screen on top: 0 scene, 1 menu, 2 battle, 3 NPC shop, 4 forge, 5 talk, 6 shop or purchase */
    byte mode;
    /** Mode a shop or purchase returns to: 5 back from the shop, 1 menu, 2 battle, 6 stays in the shop */
    byte nextState;
    /** Purchase in progress */
    Object pendingPurchase;
    ItemShop shop;
    BattleScene battle;
    CraftScreen craftScreen;
    /** NPC shop */
    ShopPanel npcShop;
    /** The talk in progress, or null; an NPC shop opened from it hands back to it */
    ScriptDialog dialog;
    /** 2: the NPC shop was opened from the talk and hands back to it */
    byte screenType;
    /** Quality of equipment bought in an NPC shop */
    int shopEquipQuality = 1;
    HudPanel panel = new HudPanel();
    /** Scene id (a Short) to open when the chapter card ends without naming one */
    Object pendingScene;
    /** Set when a chapter card hands over to the scene it names */
    boolean skipNext;
    WidgetList widgetList = new WidgetList();

    /** The open scene */
    short sceneId;
    byte entry;
    String sceneName;
    int sceneColor;
    private Image sceneImage;
    /** The scene's objects in focus order, the focused one and the marker above it */
    private SceneObject[] objects;
    int focus;
    private SelectorItem marker;
    private AnimPlayer markerAnim;

    /** Battle background: image or .map, extra layers (.av or images) and their positions */
    String backgroundPath;
    String[] backgroundAnims;
    short[][] backgroundPositions;
    /** Enemy pool of a scripted encounter; null = the area's pool */
    Encounter encounter;
    /** Area whose pool the next battle rolls from; areas[i] is non-null where area i has a pool */
    byte areaIndex;
    Object[] areas;
    short[][] areaEnemyPools;
    short[][] areaEnemyRates;
    BattleConfig battleConfig = new BattleConfig();
    /** Full-screen battle effect */
    Effect overlay;
    /** Input lock */
    boolean waitingInput;

    GameScreen() {
    }

    void paint(Graphics g) {
        if (panel.mode == 2) {
            removeMarkers();
            panel.setMode(0);
        }
        syncMode();
        g.setClip(0, 0, AppHost.screenWidth, AppHost.screenHeight);
        if (shop != null) {
            shop.paintScreen(g);
        } else if (npcShop != null) {
            npcShop.paint(g);
        } else if (craftScreen != null) {
            craftScreen.paint(g);
        } else if (menu != null) {
            if (GameMenuScreen.screenState == 1 && !hasSubScreen) {
                // the menu bar lies over the scene
                paintScene(g);
            }
            menu.paint(g);
        } else if (hasSubScreen && subScreen != null) {
            subScreen.paint(g);
        } else if (battle != null) {
            battle.draw(g);
        } else {
            paintScene(g);
            if (dialog != null) {
                dialog.paint(g);
            }
        }
    }

    /** The scene: its background, its objects with the marker, its title and the menu key. */
    private void paintScene(Graphics g) {
        g.setColor(sceneColor);
        g.fillRect(0, 0, AppHost.screenWidth, AppHost.screenHeight);
        if (sceneImage != null) {
            g.drawImage(sceneImage, AppHost.screenWidth >> 1, AppHost.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (marker == null) {
            markFocus();
        }
        widgetList.paint(g);
        panel.paint(g, sceneName);
    }

    void keyPressed(int key) {
        if (shop != null) {
            shop.onKeyPressed(key);
        } else if (npcShop != null) {
            npcShop.handleKey(key);
        } else if (craftScreen != null) {
            craftScreen.keyPressed(key);
        } else if (menu != null) {
            KeyInput.handleKey(key);
        } else if (hasSubScreen && subScreen != null) {
            subScreen.handleKey(key);
        } else if (battle != null) {
            // a lost battle that shows 回程 ends in the town, the party back on its feet
            boolean homeward = battle.state == 5 && !battle.cannotFlee && !battleConfig.scripted;
            battle.handleKey(key);
            if (battle.party == null) {
                // a key on the result or leaving ended the battle: back to the scene and its music
                battle = null;
                if (homeward) {
                    Hero[] party = partyHeroes();
                    for (int i = 0; i < party.length; i++) {
                        party[i].attrs[3] = Math.max(party[i].attrs[3], 1);
                    }
                    openSceneAt((short) 0, (byte) 0);
                }
                refresh();
                clearHeldKeys();
                Main.midlet.playMusic(GameData.musicName, -1, Config.volume);
            }
        } else if (dialog != null) {
            dialog.keyPressed(key);
        } else if (key == KeyCodes.SELECT) {
            openMenu();
        } else if (objects != null) {
            if (key == 2 || key == 1) {
                focus = (focus + objects.length - 1) % objects.length;
                markFocus();
            } else if (key == 5 || key == 6) {
                focus = (focus + 1) % objects.length;
                markFocus();
            } else if (key == 8) {
                use(objects[focus].data);
            }
        }
        syncMode();
    }

    private void syncMode() {
        if (shop != null) {
            mode = 6;
        } else if (npcShop != null) {
            mode = 3;
        } else if (craftScreen != null) {
            mode = 4;
        } else if (menu != null) {
            mode = 1;
        } else if (battle != null) {
            mode = 2;
        } else if (dialog != null) {
            mode = 5;
        } else {
            mode = 0;
        }
    }

    /** Drops the markers whose animation has played out. */
    private void removeMarkers() {
        for (int i = 0; widgetList.widgets != null && i < widgetList.widgets.length; i++) {
            if (widgetList.widgets[i].playedOut) {
                widgetList.remove(widgetList.widgets[i]);
                i--;
            }
        }
        if (marker != null && marker.playedOut) {
            marker = null;
        }
    }

    /** Puts a new marker above the focused object; the marker plays once and is put again. */
    private void markFocus() {
        if (marker != null) {
            widgetList.remove(marker);
            marker = null;
        }
        if (objects != null && markerAnim != null) {
            markerAnim.setFrame(0);
            marker = new SelectorItem(objects[focus], markerAnim);
            widgetList.add(marker);
        }
    }

    /** The scene takes over again after a full-screen panel closed. */
    void refresh() {
        syncMode();
        waitingInput = false;
        markFocus();
    }

    /** Forgets the keys held, so the key that closed a screen does not go on acting. */
    void clearHeldKeys() {
        AppHost.instance.keys = 0;
    }

    void openMenu() {
        if (menu == null) {
            GameMenuScreen.heroes = partyHeroes();
            GameMenuScreen.heroIndex = 0;
            menu = new GameMenuScreen();
            menu.enterScreen();
            menu.ready = true;
            syncMode();
        }
    }

    /**
     * Offers the purchase of ITEM_TABLE row kind: note is the prompt; the shop returns to returnState
     * (1 menu, 2 battle) when it ends; shopType 1 pays by SMS, 2 with silver.
     */
    void showPurchase(byte kind, String note, int price, byte returnState, byte shopType) {
        ItemShop s = new ItemShop();
        s.itemKind = kind;
        s.overrideNote = note;
        s.price = price;
        s.returnState = returnState;
        s.shopType = shopType;
        shop = s;
        pendingPurchase = s;
        syncMode();
        s.buildDescription(kind);
    }

    /** Runs the action of an object (its text in the scene file). */
    private void use(String t) {
        String action = DrawUtil.getValue(t, "action");
        if ("talk".equals(action)) {
            String[] pages = null;
            for (int i = 1; DrawUtil.getValue(t, "text" + i) != null; i++) {
                pages = DrawUtil.append(pages, DrawUtil.getValue(t, "text" + i));
            }
            dialog = new ScriptDialog(pages, DrawUtil.getByte(t, "mode"), DrawUtil.getByte(t, "shop"));
        } else if ("shop".equals(action)) {
            openShop(DrawUtil.getByte(t, "mode"), DrawUtil.getByte(t, "shop"));
        } else if ("forge".equals(action)) {
            CraftScreen c = new CraftScreen();
            c.equipSlot = DrawUtil.getByte(t, "equipSlot");
            c.materialKind = DrawUtil.getByte(t, "materialKind");
            craftScreen = c;
            c.load();
        } else if ("fight".equals(action)) {
            areaIndex = DrawUtil.getByte(t, "area");
            short[] pool = DrawUtil.readShorts(t, "enemyPool");
            encounter = null;
            if (pool != null) {
                encounter = new Encounter();
                encounter.enemyPool = pool;
                encounter.enemyRates = DrawUtil.readShorts(t, "enemyRates");
            }
            startBattle(DrawUtil.readShorts(t, "enemies"), DrawUtil.getFlag(t, "scripted"),
                    DrawUtil.getFlag(t, "noRevive"), DrawUtil.getFlag(t, "noFlee"));
        } else if ("service".equals(action)) {
            ItemShop s = new ItemShop();
            s.shopType = DrawUtil.getByte(t, "shopType");
            s.parseShopData(DrawUtil.readText(DrawUtil.getValue(t, "data")));
            shop = s;
        } else if ("scene".equals(action)) {
            openSceneAt(DrawUtil.readShort(t, "scene"), DrawUtil.getByte(t, "entry"));
        } else if ("chapter".equals(action)) {
            ChapterScreen c = new ChapterScreen();
            if (DrawUtil.getValue(t, "scene") != null) {
                pendingScene = new Short(DrawUtil.readShort(t, "scene"));
            }
            if (c.showChapter("/bin/chapter.txt", DrawUtil.getInt(t, "chapter"))) {
                AppHost.instance.chapterScreen = c;
            } else if (pendingScene != null) {
                openSceneAt(((Short) pendingScene).shortValue(), (byte) 0);
            }
        }
    }

    /** Opens the NPC shop: mode 1..4, key = its row in /bin/shop.txt. A talk that opens it sets dialog and screenType 2 first. */
    void openShop(byte mode, byte key) {
        ShopPanel p = new ShopPanel();
        p.mode = mode;
        p.itemId = key;
        npcShop = p;
        p.loadResources();
        syncMode();
    }

    /**
     * Starts a battle of the party against enemyIds, or against a group rolled from the pool of areaIndex
     * when enemyIds is null. The battle loads on its own thread, so that its loading bar moves.
     */
    void startBattle(short[] enemyIds, boolean scripted, boolean noRevive, boolean noFlee) {
        battleConfig = new BattleConfig();
        battleConfig.scripted = scripted;
        battleConfig.noRevivePrompt = noRevive;
        final BattleScene b = new BattleScene();
        b.party = partyHeroes();
        b.enemyIds = enemyIds;
        b.cannotFlee = noFlee;
        // the command menu opens on attack, as in every later round
        b.selectedCommand = 2;
        battle = b;
        b.enter();
        syncMode();
        new Thread() {
            public void run() {
                b.begin();
            }
        }.start();
    }

    /** The heroes in the party, at most 3. */
    static Hero[] partyHeroes() {
        Hero[] party = new Hero[0];
        for (int i = 0; GameData.heroes != null && i < GameData.heroes.length && party.length < 3; i++) {
            if (GameData.heroes[i].inParty) {
                Hero[] list = new Hero[party.length + 1];
                System.arraycopy(party, 0, list, 0, party.length);
                list[party.length] = GameData.heroes[i];
                party = list;
            }
        }
        return party;
    }

    void openScene(byte id) {
        openSceneAt(id, (byte) 0);
    }

    /** Opens scene id from /bin/scene.txt with the focus on its object number entry. */
    void openSceneAt(short id, byte entry) {
        // a chapter card that hands over here ends
        AppHost.instance.chapterScreen = null;
        pendingScene = null;
        sceneId = id;
        this.entry = entry;
        String text = DrawUtil.section(DrawUtil.readText("/bin/scene.txt"), "scene" + id + ":", "scene" + id + "End");
        sceneName = DrawUtil.getValue(text, "name");
        sceneColor = DrawUtil.parseColor(DrawUtil.getValue(text, "bgColor"));
        String path = DrawUtil.getValue(text, "bgImage");
        sceneImage = path == null ? null : ResourceCache.loadImage(path, 1);
        backgroundPath = DrawUtil.getValue(text, "backgroundPath");
        backgroundAnims = DrawUtil.getStringArray(text, "backgroundAnims");
        backgroundPositions = rows(DrawUtil.getValue(text, "backgroundPositions"));
        areaEnemyPools = rows(DrawUtil.getValue(text, "pools"));
        areaEnemyRates = rows(DrawUtil.getValue(text, "rates"));
        areas = areaEnemyPools;
        areaIndex = 0;
        encounter = null;
        widgetList = new WidgetList();
        objects = null;
        marker = null;
        for (int i = 0; ; i++) {
            String o = DrawUtil.section(text, "obj" + i + ":", "obj" + i + "End");
            if (o == null) {
                break;
            }
            SceneObject w = new SceneObject();
            w.data = o;
            w.label = DrawUtil.getValue(o, "label");
            w.x = DrawUtil.readShort(o, "x");
            w.y = DrawUtil.readShort(o, "y");
            w.height = DrawUtil.readShort(o, "h");
            if (DrawUtil.getValue(o, "av") != null) {
                w.anim = new AnimPlayer();
                w.anim.load(DrawUtil.getValue(o, "av"), 1);
            }
            SceneObject[] list = new SceneObject[objects == null ? 1 : objects.length + 1];
            if (objects != null) {
                System.arraycopy(objects, 0, list, 0, objects.length);
            }
            list[list.length - 1] = w;
            objects = list;
            widgetList.add(w);
        }
        if (markerAnim == null) {
            markerAnim = new AnimPlayer();
            markerAnim.load("/scene/marker.av", 1);
        }
        focus = objects != null && entry < objects.length ? entry : 0;
        markFocus();
        panel.setMode(0);
        syncMode();
    }

    /** "1,2|3,4" as {{1, 2}, {3, 4}}; null for null. */
    private static short[][] rows(String s) {
        String[] parts = DrawUtil.parseList(s, "|");
        if (parts == null) {
            return null;
        }
        short[][] out = new short[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            out[i] = DrawUtil.parseShorts(parts[i], ",");
        }
        return out;
    }

    /** An object of the scene: its animation, its name under its foot point and the text of its action. */
    static final class SceneObject extends Widget {
        String label;
        String data;

        public void paint(Graphics g) {
            if (anim != null && AppHost.instance.tick % 3 == 0) {
                anim.advance(true);
            }
            super.paint(g);
            if (label != null) {
                DrawUtil.drawOutlinedString(g, label, x, y + 2, 0xffffff, 0x202020, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
