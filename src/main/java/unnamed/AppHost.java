package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's full-screen canvas: the frame loop, key input, dialogs and the screen that is showing. */
public final class AppHost extends Canvas implements Runnable {
    static AppHost instance;
    static short screenWidth;
    static short screenHeight;
    static Random random = new Random();
    /** Host state asked for by the title menu: 6 = the game may not start */
    static byte nextState;
    /** Frame counter */
    short tick;
    /** Oscillating x offset of bobbing arrows */
    int arrowOffset;
    /** true: the screens draw no soft-key captions */
    boolean softKeysHidden;
    /** Held game actions, bit 1 << action */
    int keys;
    Image loadedImage;
    SlideShowScreen slideShow;
    /** The "play sound?" question after the logos */
    boolean soundPrompt;
    GameMenu gameMenu;
    ChapterScreen chapterScreen;
    GameScreen gameScreen;
    volatile boolean running;
    /** Keys pressed since the last frame; handled on the frame thread */
    private int[] keyQueue = new int[16];
    private int queued;
    private static String dialogText;
    private static byte dialogType;
    private static int dialogAction;
    private String messageText;
    private int messageTicks;

    AppHost() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long began = System.currentTimeMillis();
            ++tick;
            arrowOffset = (tick >> 1) % 4;
            int n;
            int[] pressed;
            synchronized (this) {
                n = queued;
                pressed = new int[n];
                System.arraycopy(keyQueue, 0, pressed, 0, n);
                queued = 0;
            }
            for (int i = 0; i < n; ++i) {
                try {
                    handleKey(pressed[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - began);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = (short) w;
        screenHeight = (short) h;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (slideShow != null) {
                slideShow.paint(g);
            } else if (soundPrompt) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                DrawUtil.drawOutlinedString(g, "是否开启音乐？", screenWidth >> 1, screenHeight >> 1, 0xffffff, 0, 33);
                drawSoftKeys(g, "是", "否");
            } else if (gameMenu != null) {
                gameMenu.render(g);
            } else if (chapterScreen != null) {
                chapterScreen.paint(g);
            } else if (gameScreen != null) {
                gameScreen.paint(g);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (dialogText != null) {
                paintBox(g, dialogText);
                if (dialogType == 1) {
                    drawSoftKeys(g, "确定", "取消");
                } else {
                    drawSoftKeys(g, "确定", null);
                }
            } else if (messageText != null) {
                paintBox(g, messageText);
                if (--messageTicks <= 0) {
                    messageText = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void paintBox(Graphics g, String text) {
        String[] lines = DrawUtil.wrapText(text, screenWidth - 40);
        int h = lines.length * DrawUtil.fontHeight + 16;
        int y = (screenHeight - h) >> 1;
        g.setColor(0x1a3f53);
        g.fillRect(12, y, screenWidth - 24, h);
        g.setColor(0x9cdaf9);
        g.drawRect(12, y, screenWidth - 25, h - 1);
        for (int i = 0; i < lines.length; ++i) {
            DrawUtil.drawOutlinedString(g, lines[i], screenWidth >> 1, y + 8 + i * DrawUtil.fontHeight, 0xffffff, 0, 17);
        }
    }

    private void drawSoftKeys(Graphics g, String left, String right) {
        int y = screenHeight - 2;
        if (left != null) {
            DrawUtil.drawOutlinedString(g, left, 2, y, 0xffffff, 0, 36);
        }
        if (right != null) {
            DrawUtil.drawOutlinedString(g, right, screenWidth - 2, y, 0xffffff, 0, 40);
        }
    }

    /** A modal box. type 0: OK only; type 1: yes / no, and yes runs actionId (see runAction). */
    static void showDialog(String text, byte type, int actionId) {
        dialogText = text;
        dialogType = type;
        dialogAction = actionId;
    }

    /** A short message over the screen. */
    void showMessage(String text, boolean flag) {
        showMessage(text, flag, false, 25);
    }

    void showMessage(String text, boolean a, boolean b, int ticks) {
        messageText = text;
        messageTicks = ticks;
    }

    /** The key as the screens test it: game actions, '*' 42, '#' 35 and the soft keys KeyCodes.SELECT / CANCEL. */
    int translate(int keyCode) {
        if (keyCode == KeyCodes.SELECT || keyCode == KeyCodes.CANCEL || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        try {
            int action = getGameAction(keyCode);
            if (action != 0) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        int key = translate(keyCode);
        synchronized (this) {
            if (key > 0 && key < 32) {
                keys |= 1 << key;
            }
            if (queued < keyQueue.length) {
                keyQueue[queued++] = key;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = translate(keyCode);
        synchronized (this) {
            if (key > 0 && key < 32) {
                keys &= ~(1 << key);
            }
        }
    }

    private void handleKey(int key) {
        if (dialogText != null) {
            if (key == KeyCodes.SELECT || key == 8) {
                dialogText = null;
                if (dialogType == 1) {
                    runAction(dialogAction);
                }
            } else if (key == KeyCodes.CANCEL) {
                dialogText = null;
            }
        } else if (soundPrompt) {
            if (key == KeyCodes.SELECT || key == 8 || key == KeyCodes.CANCEL) {
                Config.musicOn = key != KeyCodes.CANCEL;
                soundPrompt = false;
                Main.midlet.showMenu();
            }
        } else if (gameMenu != null) {
            gameMenu.handleKey(key);
            if (nextState == 6) {
                // ConnectionCheck refused the start
                nextState = 0;
                showDialog("购买记录异常，无法进入游戏", (byte) 0, 0);
            }
        } else if (chapterScreen != null) {
            chapterScreen.onKey(key);
        } else if (gameScreen != null) {
            gameScreen.keyPressed(key);
        }
    }

    /**
     * Runs the action of a yes/no dialog (showDialog type 1) after the player chose yes.
     * The dialog must already be closed: action 10 may open a new one.
     */
    static void runAction(int actionId) {
        GameScreen scene = instance.gameScreen;
        GameMenuScreen menu = scene.menu;
        if (actionId == 2) {
            // 便捷购买银两: the quick-buy panel over the current screen
            if (scene.subScreen == null) {
                scene.subScreen = new BuyMoneyPanel(8000, 0);
            }
            scene.subScreen.init();
            scene.hasSubScreen = true;
        } else if (actionId == 3 && GameMenuScreen.subState == 9) {
            // bag: drop the whole stack of the selected item
            short id = menu.listC.getSelectedValue();
            GameData.removeItem(id, GameData.countOf(id));
            menu.rebuildBagList();
        } else if (actionId == 3 && GameMenuScreen.subState == 10) {
            // bag: drop the whole stack of the selected material
            short code = menu.listD.getSelectedValue();
            for (int i = 0; i < GameData.materials.length; i++) {
                for (int j = 0; GameData.materials[i] != null && j < GameData.materials[i].length; j++) {
                    if (GameData.materials[i][j][0] == code) {
                        GameData.removeFromPack(code, GameData.materials[i][j][1]);
                        break;
                    }
                }
            }
            menu.rebuildMaterialList();
        } else if (actionId == 6 && GameMenuScreen.subState == 3) {
            // equipment screen: drop the piece the hero wears
            Hero hero = GameMenuScreen.heroes[GameMenuScreen.heroIndex];
            hero.equipment[menu.selectedSlot] = null;
            GameData.recalcHeroes(new Hero[]{hero});
            menu.rebuildEquipList();
            menu.rebuildSlotList();
        } else if (actionId == 3 || actionId == 6) {
            // drop a bag piece: bag list B (subState 8) or the slot list of the equipment screen (subState 5)
            short uid = actionId == 3 ? menu.listB.getSelectedValue() : menu.itemLists[menu.selectedSlot].getSelectedValue();
            for (int i = 0; i < GameData.equipBag.length; i++) {
                for (int j = 0; GameData.equipBag[i] != null && j < GameData.equipBag[i].length; j++) {
                    if (GameData.equipBag[i][j].uid == uid) {
                        GameData.equipBag[i] = GameData.removeAt(GameData.equipBag[i], j);
                        break;
                    }
                }
            }
            if (actionId == 3) {
                menu.detailBox = null;
                menu.rebuildEquipBagList();
            } else {
                menu.rebuildSlotList();
            }
        } else if (actionId == 4) {
            // force-equip: spend one bought chance, the piece loses its restriction
            ItemShop.bonusPoints--;
            ItemShop.saveState();
            menu.pendingRemove = true;
            if (GameMenuScreen.screenState == 4) {
                menu.equipSelected();
                GameMenuScreen.tooltipBox = null;
            } else {
                menu.equipFromBag();
                menu.cancelTargetSelect();
            }
        } else if (actionId == 7) {
            // skill +1 level for one skill point
            Hero hero = GameMenuScreen.heroes[GameMenuScreen.heroIndex];
            hero.skills[GameData.findSkill(hero.skills, menu.selectedSkill)].upgrade(hero);
            // the footer tells the points left
            GameMenuScreen.tooltipBox = null;
        } else if (actionId == 8) {
            // NPC shop: modes 1/3 buy, modes 2/4 sell
            if (scene.npcShop.mode == 1 || scene.npcShop.mode == 3) {
                scene.npcShop.buy();
            } else {
                scene.npcShop.sell();
            }
            // back to browsing the list, which a sale may have shortened or emptied
            scene.npcShop.state = 0;
        } else if (actionId == 9) {
            // artifact bought with silver
            ArtifactData artifact = GameData.artifacts[menu.giftList.selected];
            GameData.gold -= artifact.source[1];
            artifact.owned = true;
            menu.loadGiftImage();
            menu.giftBox = null;
        } else if (actionId == 10) {
            // forge: silver and the held materials give the piece +1 (CraftScreen has checked the +10 cap)
            CraftScreen craft = scene.craftScreen;
            short cost = craft.selectedEquip.craftCost(craft.materials);
            if (GameData.gold < cost) {
                showDialog("银两不够，是否便捷购买银两？", (byte) 1, 2);
                return;
            }
            GameData.gold -= cost;
            for (int i = 0; i < craft.materials.length; i++) {
                craft.materials[i] = 0;
            }
            craft.selectedEquip.enhanceLevel++;
            instance.showMessage("锻造成功", true);
        } else if (actionId == 12) {
            // learn the skill, using up one of its books
            Hero hero = GameMenuScreen.heroes[GameMenuScreen.heroIndex];
            GameData.removeItem(Skill.primaryBonus(menu.selectedSkill), 1);
            GameData.learnSkill(hero, menu.selectedSkill);
            GameData.recalcHeroes(new Hero[]{hero});
            // the detail page and the footer now show a learned skill
            GameSession.clearSkillText();
            GameMenuScreen.tooltipBox = null;
        } else if (actionId == 13) {
            // meridian or acupoint +1 level for its talent points
            Hero hero = GameMenuScreen.heroes[GameMenuScreen.heroIndex];
            int[] before = statusValues(hero);
            hero.talents[TalentNode.indexOf(hero, menu.selectedTab)].levelUp(hero);
            int[] after = statusValues(hero);
            // back on the status screen the gains count up, with a sparkle on each raised value
            if (!GameMenuScreen.statCountingMode) {
                GameMenuScreen.statBase = before;
                GameMenuScreen.statMax = new int[before.length];
                GameMenuScreen.statCurrent = new int[before.length];
                GameMenuScreen.statDelta = new short[before.length];
                GameMenuScreen.statDone = new boolean[before.length];
                GameMenuScreen.statCountingMode = true;
            }
            for (int i = 0; i < after.length; i++) {
                if (after[i] > before[i]) {
                    GameMenuScreen.statMax[i] += after[i] - before[i];
                    if (GameMenuScreen.levelupAnims != null && GameMenuScreen.levelupAnims[i] != null) {
                        GameMenuScreen.levelupAnims[i].setFrame(0);
                        GameMenuScreen.levelupAnims[i].visible = true;
                    }
                }
            }
            GameMenuScreen.tooltipBox = null;
        } else if (actionId == 14) {
            // one item 50 raises the skill's level cap to 6, or 24 for type-3 skills
            Hero hero = GameMenuScreen.heroes[GameMenuScreen.heroIndex];
            GameData.removeItem(KeyInput.skillCapItemId, 1);
            hero.skills[GameData.findSkill(hero.skills, menu.selectedSkill)].maxLevel =
                    (byte) (Skill.typeOf(menu.selectedSkill)[0] != 3 ? 6 : 24);
            Skill.nextLevelLines = null;
            GameMenuScreen.tooltipBox = null;
        } else if (actionId == 15) {
            // buy one item 50 with silver
            GameData.gold -= GameData.itemPrices[GameData.itemIndex(KeyInput.skillCapItemId)];
            GameData.grantItem(KeyInput.skillCapItemId, 1);
            GameMenuScreen.tooltipBox = null;
        }
    }

    /** The values the status screen counts up: its 8 stats, then max HP and max SP. */
    private static int[] statusValues(Hero h) {
        return new int[]{h.strength(), h.attack(), h.agility(), h.defense(), h.intellect(), h.speed(), h.vitality(),
                h.luck(), h.maxHp(), h.maxSp()};
    }
}
