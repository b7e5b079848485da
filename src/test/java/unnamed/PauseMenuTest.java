/*
 * Drives the pause menu through the game canvas's own key handlers and checks what each screen
 * does to the game data. `press` sends a key, then waits until the frame loop has consumed it, so
 * every assertion sees the state after that key took effect. The @Before method brings any running
 * game back to the title through the system screen and starts a new one, so each test begins in
 * the first scene with the menu closed. Tests set hero, bag or silver fields directly, open one
 * menu icon with `open`, and step through popups and dialogs. Purchases that lead to the SMS
 * payment screen are turned down with `unpaid`.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.jalsafen.SmsPaymentCanvas;

/** The pause menu opened from the scene, driven by key presses as the player drives it. */
public class PauseMenuTest {

    /** Presses a key and waits until the frame loop has handled it. */
    static void press(int keyCode) throws Exception {
        // The tick is read before the key is sent. The wait needs an empty input queue and at
        // least two frames since then. The difference is cast to short so it survives wrap-around:
        // with t = 32767 and a later tick of -32767, (short)(-65534) is 2.
        final short t = AppHost.instance.tick;
        // Sending the release straight after the press stops the key from counting as held for the
        // presses that follow.
        AppHost.instance.keyPressed(keyCode);
        AppHost.instance.keyReleased(keyCode);
        assertTrue(StartTest.waitFor(() -> ((Integer) StartTest.field(AppHost.instance, "queued")).intValue() == 0
                && (short) (AppHost.instance.tick - t) >= 2, 5000));
    }

    /**
     * Maps a game action such as Canvas.FIRE to this canvas's key code, because `press` takes raw
     * key codes.
     */
    static void key(int gameAction) throws Exception {
        press(AppHost.instance.getKeyCode(gameAction));
    }

    /**
     * SELECT is the left soft key. On the plain scene it opens the menu bar, and in menus and
     * dialogs it confirms.
     */
    static void ok() throws Exception {
        press(KeyCodes.SELECT);
    }

    /**
     * CANCEL closes the current dialog or screen one level at a time. Both newGame and the tests
     * count on that when backing out.
     */
    static void back() throws Exception {
        press(KeyCodes.CANCEL);
    }

    /**
     * Reads the private dialogText by reflection. It is null when no dialog shows, which is how
     * tests and newGame tell that a dialog has closed.
     */
    static String dialog() throws Exception {
        return (String) StartTest.field(AppHost.instance, "dialogText");
    }

    /** A new game from the title menu, up to its first scene. */
    static void toScene() throws Exception {
        // Only the first call in the JVM builds the application up to the title menu. Later calls
        // reuse the running instance.
        if (AppHost.instance == null) {
            StartTest.toTitleMenu();
        }
        // This runs only while the title menu is up. It waits for menu state 3, and FIRE starts
        // the new game. FIRE then repeats until the title menu is gone, passing menu state 8 or
        // the chapter screen. CANCEL dismisses the chapter screen.
        if (AppHost.instance.gameMenu != null) {
            assertTrue(StartTest.waitFor(() -> StartTest.menuState() == 3, 10000));
            key(Canvas.FIRE);
            assertTrue(StartTest.waitFor(() -> AppHost.instance.chapterScreen != null || StartTest.menuState() == 8, 10000));
            while (AppHost.instance.gameMenu != null) {
                key(Canvas.FIRE);
            }
            assertTrue(StartTest.waitFor(() -> AppHost.instance.chapterScreen != null, 10000));
            back();
            assertTrue(StartTest.waitFor(() -> AppHost.instance.chapterScreen == null, 10000));
        }
        // The scene counts as ready only once its name is set. This wait also covers the case
        // where the game was already past the title.
        assertTrue(StartTest.waitFor(() -> AppHost.instance.gameScreen != null && AppHost.instance.gameScreen.sceneName != null, 10000));
    }

    /** Opens the pause menu from the scene with the left soft key and picks icon n (0 status .. 6 system). */
    static GameMenuScreen open(int n) throws Exception {
        // The first ok opens the bar with state 1 on the first icon. Each RIGHT moves one icon,
        // and the second ok enters it, so the screen state becomes 2 + n. For example, n = 6
        // (system) gives 8, as SaveTest also expects.
        ok();
        assertTrue(StartTest.waitFor(() -> AppHost.instance.gameScreen.menu != null, 3000));
        for (int i = 0; i < n; i++) {
            key(Canvas.RIGHT);
        }
        ok();
        assertEquals(2 + n, GameMenuScreen.screenState);
        return AppHost.instance.gameScreen.menu;
    }

    /**
     * The hero that the menu screens show is chosen by the static heroIndex, which the # and *
     * keys step through.
     */
    static Hero hero() {
        return GameMenuScreen.heroes[GameMenuScreen.heroIndex];
    }

    /** Turns down the SMS purchase screens until the game's canvas is back. */
    static void unpaid() throws Exception {
        // Up to six CANCEL presses, 400 ms apart, because the payment screen can show more than
        // one page before it hands the display back. The loop stops once the game's canvas is
        // current again. The final wait for the shop to close makes sure the next key reaches the
        // menu.
        assertTrue(StartTest.waitFor(() -> Main.display.getCurrent() instanceof SmsPaymentCanvas, 3000));
        for (int i = 0; i < 6 && Main.display.getCurrent() != AppHost.instance; i++) {
            ((SmsPaymentCanvas) Main.display.getCurrent()).keyPressed(KeyCodes.CANCEL);
            Thread.sleep(400);
        }
        assertTrue(StartTest.waitFor(() -> Main.display.getCurrent() == AppHost.instance, 3000));
        assertTrue(StartTest.waitFor(() -> AppHost.instance.gameScreen.shop == null, 3000));
    }

    /** Each test plays a new game: back to the title through the system menu when one is running. */
    @Before
    public void newGame() throws Exception {
        // Skipped when no application exists yet or the title menu is already showing. Up to
        // twelve CANCEL presses clear dialogs and menu screens. Then the system icon (6) opens,
        // four DOWN presses reach 返回标题, and confirming it returns to title state 3.
        if (AppHost.instance != null && AppHost.instance.gameMenu == null) {
            for (int i = 0; i < 12 && (AppHost.instance.gameScreen.menu != null || dialog() != null); i++) {
                back();
            }
            open(6);
            for (int i = 0; i < 4; i++) {
                key(Canvas.DOWN);
            }
            ok();
            assertTrue(StartTest.waitFor(() -> StartTest.menuState() == 3, 10000));
        }
        // Starts the new game for this test. The assertion makes sure the test begins on the bare
        // scene, not inside a leftover menu.
        toScene();
        assertNull(AppHost.instance.gameScreen.menu);
    }

    @Test
    public void menuBarOpensEachScreenAndClosesBackToTheScene() throws Exception {
        ok();
        assertTrue(StartTest.waitFor(() -> AppHost.instance.gameScreen.menu != null, 3000));
        assertEquals(1, GameMenuScreen.screenState);
        assertEquals(3, GameMenuScreen.heroes.length);
        // Holds the sub-state each icon's screen enters on opening, indexed like the icons. Entry
        // 0 (status) is not checked.
        int[] subStates = {0, 1, 3, 7, 22, 14, 16};
        // Each of the seven icons is opened with ok and checked as screen state 2 + i. Back
        // returns the bar to state 1, and RIGHT moves to the next icon. The back after the loop
        // closes the bar and leaves the scene in mode 0.
        for (int i = 0; i < 7; i++) {
            ok();
            assertEquals(2 + i, GameMenuScreen.screenState);
            if (i > 0) {
                assertEquals(subStates[i], GameMenuScreen.subState);
            }
            back();
            assertEquals(1, GameMenuScreen.screenState);
            key(Canvas.RIGHT);
        }
        back();
        assertNull(AppHost.instance.gameScreen.menu);
        assertEquals(0, AppHost.instance.gameScreen.mode);
    }

    @Test
    public void statusSwitchesHeroAndMeridianLevelUpSpendsTalentPoints() throws Exception {
        open(0);
        // # goes to the next hero and * to the previous one, so the index moves 0 to 1 and back to
        // 0.
        press(Canvas.KEY_POUND);
        assertEquals(1, GameMenuScreen.heroIndex);
        press(Canvas.KEY_STAR);
        assertEquals(0, GameMenuScreen.heroIndex);
        Hero h = hero();
        // Gives the hero 6 talent points, so the level-up below is affordable and the expected
        // remainder is 6 - node.cost.
        h.attrs[27] = 6;
        // From the status screen, ok opens the meridian chart (screen 9, sub-state 24), with node
        // 1 selected first.
        ok();
        assertEquals(9, GameMenuScreen.screenState);
        assertEquals(24, GameMenuScreen.subState);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        assertEquals(1, menu.selectedTab);
        // 承浆 (node 2) is left of 任脉 (node 1) on the chart
        key(Canvas.LEFT);
        assertEquals(2, menu.selectedTab);
        // indexOf turns a node id into its position in h.talents. The parent is looked up as well,
        // because raising node 2 also raises node 1 by one level, as checked below.
        TalentNode node = h.talents[TalentNode.indexOf(h, (byte) 2)];
        TalentNode parent = h.talents[TalentNode.indexOf(h, (byte) 1)];
        int level = node.level;
        int strength = h.strength();
        // The first ok selects the node (sub-state 25), the second asks "是否升级", and the third
        // confirms and closes the dialog. After that, strength is 2 higher.
        ok();
        assertEquals(25, GameMenuScreen.subState);
        ok();
        assertTrue(dialog().indexOf("是否升级") >= 0);
        ok();
        assertNull(dialog());
        assertEquals(level + 1, node.level);
        assertEquals(level + 1, parent.level);
        assertEquals(6 - node.cost, h.attrs[27]);
        assertEquals(strength + 2, h.strength());
        // at its level cap the node offers the doubled cap for sale, which ends unpaid
        node.level = node.getMaxLevel();
        // With the node set straight to its cap, ok offers the higher cap for sale instead of a
        // level-up, which opens the shop. Turned down, unlockedStageB stays false and the level
        // stays at the cap.
        ok();
        assertNotNull(AppHost.instance.gameScreen.shop);
        unpaid();
        assertTrue(!ItemShop.unlockedStageB);
        assertEquals(node.getMaxLevel(), node.level);
        // a node whose requirement is unmet offers the purchase, which ends unpaid
        back();
        // Two RIGHT presses and one DOWN land on a node whose requirements the hero does not meet,
        // and the assertion checks this rather than assuming it. Here selectedTab holds the node
        // id passed to indexOf.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        TalentNode locked = h.talents[TalentNode.indexOf(h, menu.selectedTab)];
        assertTrue(!locked.meetsRequirements(h));
        ok();
        ok();
        assertNotNull(AppHost.instance.gameScreen.shop);
        unpaid();
        assertTrue(!ItemShop.unlockedStageA);
        assertEquals(9, GameMenuScreen.screenState);
    }

    @Test
    public void skillUpgradeAndLearnWithTheBook() throws Exception {
        // Grants item 51, the book needed to learn skill 2. Learning uses it up, so its count ends
        // at 0.
        GameData.grantItem(51, 1);
        open(1);
        Hero h = hero();
        // Two skill points. One upgrade costs one, leaving 1.
        h.attrs[28] = 2;
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        assertEquals(1, menu.selectedSkill);
        Skill s = h.skills[GameData.findSkill(h.skills, 1)];
        int level = s.level;
        ok();
        assertEquals(2, GameMenuScreen.subState);
        ok();
        assertTrue(dialog().indexOf("是否升级") >= 0);
        ok();
        assertEquals(level + 1, s.level);
        assertEquals(1, h.attrs[28]);
        back();
        // DOWN moves to skill 2. findSkill returning -1 confirms the hero has not learned it yet,
        // so the popup offers "是否学习".
        key(Canvas.DOWN);
        assertEquals(2, menu.selectedSkill);
        assertEquals(-1, GameData.findSkill(h.skills, 2));
        ok();
        ok();
        assertTrue(dialog().indexOf("是否学习") >= 0);
        ok();
        assertTrue(GameData.findSkill(h.skills, 2) >= 0);
        assertEquals(0, GameData.countOf(51));
    }

    @Test
    public void skillCapRaisedWithItem50AndItem50BoughtWithSilver() throws Exception {
        open(1);
        Hero h = hero();
        Skill s = h.skills[GameData.findSkill(h.skills, 1)];
        // With the skill at its maximum level, ok offers to raise the cap, which needs item 50.
        // With none in the bag, the dialog first offers to buy one for the silver listed in
        // itemPrices. After buying, ok asks "是否提升", and confirming sets the cap to 6 and uses up
        // the item.
        s.level = s.maxLevel;
        GameData.gold = 1000;
        short price = (short) GameData.itemPrices[GameData.itemIndex(50)];
        ok();
        ok();
        // no item 50 yet: buy one for silver
        assertTrue(dialog().indexOf("是否购买") >= 0);
        ok();
        assertEquals(1000 - price, GameData.gold);
        assertEquals(1, GameData.countOf(50));
        ok();
        assertTrue(dialog().indexOf("是否提升") >= 0);
        ok();
        assertEquals(6, s.maxLevel);
        assertEquals(0, GameData.countOf(50));
    }

    @Test
    public void equipmentTakeOffPutOnAndForcedEquip() throws Exception {
        open(2);
        Hero h = hero();
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        // Slot 0 holds a sword at the start of a new game. The popup for a worn piece lists 脱下
        // second, so DOWN selects it, and removing the sword lowers attack by its attackBonus.
        assertNotNull(h.equipment[0]);
        EquipData sword = h.equipment[0];
        int attack = h.attack();
        // 脱下
        ok();
        assertEquals("脱下", GameMenuScreen.popupItems[1]);
        key(Canvas.DOWN);
        ok();
        assertNull(h.equipment[0]);
        assertEquals(attack - sword.attackBonus(), h.attack());
        // 穿上 from the bag list on the right
        key(Canvas.RIGHT);
        // RIGHT moves to the bag list (sub-state 5). DOWN repeats until the list's selected value
        // is the sword's uid, and putting it back on restores the original attack.
        assertEquals(5, GameMenuScreen.subState);
        while (menu.itemLists[0].getSelectedValue() != sword.uid) {
            key(Canvas.DOWN);
        }
        ok();
        assertEquals("穿上", GameMenuScreen.popupItems[0]);
        ok();
        assertTrue(h.equipment[0] == sword);
        assertEquals(attack, h.attack());
        // a piece the hero is too weak for: one forced-equip chance
        ItemShop.bonusPoints = 1;
        // bonusPoints = 1 grants one forced equip. RIGHT selects a bag piece that canUse rejects
        // for this hero. Two oks lead to the "强行装备" dialog, and confirming spends the point.
        // Attack then equals the base minus the sword plus the strong piece.
        key(Canvas.RIGHT);
        EquipData strong = GameData.findEquip(menu.itemLists[0].getSelectedValue());
        assertTrue(!strong.canUse(h));
        ok();
        ok();
        assertTrue(dialog().indexOf("强行装备") >= 0);
        ok();
        assertTrue(h.equipment[0] == strong);
        assertEquals(0, ItemShop.bonusPoints);
        assertEquals(attack - sword.attackBonus() + strong.attackBonus(), h.attack());
    }

    @Test
    public void equipmentDiscardWornAndFromTheBag() throws Exception {
        open(2);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        Hero h = hero();
        EquipData armour = h.equipment[1];
        int hp = h.maxHp();
        // DOWN selects slot 1, the armour, and ok opens its popup. UP lands on 丢弃, and two oks
        // choose and confirm it, so max HP drops by the armour's bonus.
        key(Canvas.DOWN);
        assertEquals(1, menu.selectedSlot);
        ok();
        key(Canvas.UP);
        assertEquals("丢弃", GameMenuScreen.popupItems[GameMenuScreen.popupSelection]);
        ok();
        ok();
        assertNull(h.equipment[1]);
        assertEquals(hp - armour.maxHpBonus(), h.maxHp());
        // Back on the slot list, UP then RIGHT moves to the bag list. Discarding a bag piece the
        // same way removes it from the data, so findEquip no longer finds its uid.
        key(Canvas.UP);
        key(Canvas.RIGHT);
        short uid = menu.itemLists[0].getSelectedValue();
        assertNotNull(GameData.findEquip(uid));
        ok();
        key(Canvas.UP);
        assertEquals("丢弃", GameMenuScreen.popupItems[GameMenuScreen.popupSelection]);
        ok();
        assertTrue(dialog().indexOf("丢弃") >= 0);
        ok();
        assertNull(GameData.findEquip(uid));
    }

    @Test
    public void bagPotionHealsOneHeroAndIsUsedUp() throws Exception {
        // Hero 1 starts at 10 HP. The bag opens at sub-state 7, and ok enters the items tab (9)
        // with item 1 selected. The popup's first entry, 使用, goes to target choice (13), where #
        // moves the target to hero 1 and pendingSlots[0] holds that choice. The expected HP is
        // 160, or the hero's maximum when that is lower.
        Hero target = GameData.heroes[1];
        target.attrs[3] = 10;
        int count = GameData.countOf(1);
        open(3);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        assertEquals(7, GameMenuScreen.subState);
        ok();
        assertEquals(9, GameMenuScreen.subState);
        assertEquals(1, menu.listC.getSelectedValue());
        ok();
        assertEquals("使用", GameMenuScreen.popupItems[0]);
        ok();
        assertEquals(13, GameMenuScreen.subState);
        press(Canvas.KEY_POUND);
        assertTrue(GameMenuScreen.heroes[menu.pendingSlots[0]] == target);
        ok();
        assertEquals(9, GameMenuScreen.subState);
        assertEquals(Math.min(160, target.maxHp()), target.attrs[3]);
        assertEquals(count - 1, GameData.countOf(1));
    }

    @Test
    public void bagItemForAllHeroesHealsEveryone() throws Exception {
        // Item 4 works on the whole party, so pendingSlots lists all three heroes. Every hero
        // starts at 1 HP, so any heal shows as a value above 1.
        GameData.grantItem(4, 1);
        for (int i = 0; i < GameData.heroes.length; i++) {
            GameData.heroes[i].attrs[3] = 1;
        }
        open(3);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        ok();
        while (menu.listC.getSelectedValue() != 4) {
            key(Canvas.RIGHT);
        }
        ok();
        ok();
        assertEquals(3, menu.pendingSlots.length);
        ok();
        for (int i = 0; i < GameData.heroes.length; i++) {
            assertTrue(GameData.heroes[i].attrs[3] > 1);
        }
    }

    @Test
    public void bagEquipsAHeroAndDiscardsItemsAndMaterials() throws Exception {
        open(3);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        // 装备 tab: put a bag piece on the current hero
        key(Canvas.RIGHT);
        // RIGHT then ok opens the equipment tab (sub-state 8). RIGHT repeats until canUse accepts
        // the selected piece for the current hero. Choosing 装备 goes to hero choice (12), and after
        // confirming, the piece sits in slot slotNumber() - 1 and is gone from the bag.
        ok();
        assertEquals(8, GameMenuScreen.subState);
        EquipData piece = GameData.findEquip(menu.listB.getSelectedValue());
        while (!piece.canUse(hero())) {
            key(Canvas.RIGHT);
            piece = GameData.findEquip(menu.listB.getSelectedValue());
        }
        ok();
        assertEquals("装备", GameMenuScreen.popupItems[0]);
        ok();
        assertEquals(12, GameMenuScreen.subState);
        Hero h = GameMenuScreen.heroes[menu.pendingSlots[0]];
        ok();
        assertTrue(h.equipment[piece.slotNumber() - 1] == piece);
        assertNull(GameData.findEquip(piece.uid));
        back();
        // 道具 tab: discard a stack
        key(Canvas.LEFT);
        // LEFT returns to the items tab. ok opens the selected stack's popup, DOWN picks discard,
        // and confirming the dialog removes the whole stack, so its count is 0.
        ok();
        short id = menu.listC.getSelectedValue();
        ok();
        key(Canvas.DOWN);
        ok();
        assertTrue(dialog().indexOf("丢弃") >= 0);
        ok();
        assertEquals(0, GameData.countOf(id));
        back();
        // 材料 tab
        key(Canvas.RIGHT);
        // Two RIGHT presses reach the materials tab (sub-state 10). Three oks open the row's
        // popup, choose, and confirm, so the list has one row fewer.
        key(Canvas.RIGHT);
        ok();
        assertEquals(10, GameMenuScreen.subState);
        int rows = menu.listD.getItemCount();
        ok();
        ok();
        ok();
        assertEquals(rows - 1, menu.listD.getItemCount());
    }

    @Test
    public void artifactBoughtWithSilverAttachedAndDetached() throws Exception {
        // With 5000 silver, the first artifact has source[0] = 2, which means it is bought with
        // silver for source[1]. After "是否获取" is confirmed, it is owned and that price is taken
        // from the silver.
        GameData.gold = 5000;
        open(4);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        ArtifactData a = GameData.artifacts[menu.giftList.selected];
        assertEquals(2, a.source[0]);
        assertTrue(!a.owned);
        ok();
        assertTrue(dialog().indexOf("是否获取") >= 0);
        ok();
        assertTrue(a.owned);
        assertEquals(5000 - a.source[1], GameData.gold);
        // attach to the current hero: its attack rises
        Hero h = GameMenuScreen.heroes[0];
        // ok goes to hero choice (sub-state 23), and the next ok attaches the artifact to hero 0,
        // so attack rises by value(). Back then ok detaches it, setting ownerId to 0 and restoring
        // attack.
        int attack = h.attack();
        ok();
        assertEquals(23, GameMenuScreen.subState);
        ok();
        assertEquals(h.id, a.ownerId);
        assertEquals(attack + a.value(), h.attack());
        // detach
        back();
        ok();
        assertEquals(0, a.ownerId);
        assertEquals(attack, h.attack());
        // an artifact sold by SMS: the purchase prompt, which ends unpaid
        key(Canvas.DOWN);
        // The next artifact has source[0] = 1 and is sold by SMS. Turning the payment down leaves
        // it not owned, and the menu stays on the artifact screen (state 6).
        assertEquals(1, GameData.artifacts[menu.giftList.selected].source[0]);
        ok();
        assertNotNull(AppHost.instance.gameScreen.shop);
        unpaid();
        assertTrue(!GameData.artifacts[menu.giftList.selected].owned);
        assertEquals(6, GameMenuScreen.screenState);
    }

    @Test
    public void questTabsListAndDetail() throws Exception {
        // RIGHT moves taskCursor to tab 1, so the selected task changes. ok opens a task's detail
        // (sub-state 15), and back returns to the list (14).
        open(5);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        assertNotNull(menu.tasks);
        short first = menu.taskList.getSelectedValue();
        key(Canvas.RIGHT);
        assertEquals(1, GameMenuScreen.taskCursor);
        assertTrue(menu.taskList.getSelectedValue() != first);
        ok();
        assertEquals(15, GameMenuScreen.subState);
        back();
        assertEquals(14, GameMenuScreen.subState);
    }

    @Test
    public void systemSaveLoadSettingsHelpAndBackToTitle() throws Exception {
        // The system popup is stepped through in order: 储存记录 (19), the next entry (20), settings
        // (17), where RIGHT raises Config.volume, and 游戏帮助 (18), which shows a three-entry list.
        // ok there opens the help page (21), whose helpBox appears later, hence the wait. Two
        // backs return to the popup, four DOWN presses land on 返回标题, and confirming it reaches
        // title state 3.
        open(6);
        assertEquals("储存记录", GameMenuScreen.popupList.getSelectedText());
        ok();
        assertEquals(19, GameMenuScreen.subState);
        back();
        key(Canvas.DOWN);
        ok();
        assertEquals(20, GameMenuScreen.subState);
        back();
        key(Canvas.DOWN);
        ok();
        assertEquals(17, GameMenuScreen.subState);
        int volume = Config.volume;
        key(Canvas.RIGHT);
        assertTrue(Config.volume > volume);
        back();
        key(Canvas.DOWN);
        assertEquals("游戏帮助", GameMenuScreen.popupList.getSelectedText());
        ok();
        assertEquals(18, GameMenuScreen.subState);
        assertEquals(3, GameMenuScreen.popupList.getItemCount());
        ok();
        assertEquals(21, GameMenuScreen.subState);
        assertTrue(StartTest.waitFor(() -> AppHost.instance.gameScreen.menu.helpBox != null, 2000));
        back();
        back();
        for (int i = 0; i < 4; i++) {
            key(Canvas.DOWN);
        }
        assertEquals("返回标题", GameMenuScreen.popupList.getSelectedText());
        ok();
        assertTrue(StartTest.waitFor(() -> StartTest.menuState() == 3, 10000));
    }
}
