/*
 * Checks saving from the pause menu's system screen and loading from the title, within one new
 * game started in town. Methods run in name order, so step1 saves and reloads before step2 runs on
 * the loaded game. Step 1 sets a mix of silver, items, materials, equipment, levels, quests and
 * artifacts directly. It then saves to the first slot from the mountain road, returns to the
 * title, loads with 再续情缘, and compares each value and the scene and focus. Step 2 picks the second
 * slot, which needs a purchase, turns the payment down, and checks that nothing was written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.field;
import static unnamed.StartTest.menuState;
import static unnamed.StartTest.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalsafen.SmsPaymentCanvas;

/** 储存记录 in the pause menu's system screen and 再续情缘 on the title, played in one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void newGameInTown() throws Exception {
        PurchaseTest.newGameInTown();
    }

    /**
     * Values below zero are sent unchanged as key codes, and the rest are mapped from Canvas game
     * actions. This lets KeyCodes.SELECT and CANCEL be mixed into one call, provided they are
     * negative.
     */
    private static void press(int... gameActions) throws Exception {
        for (int i = 0; i < gameActions.length; i++) {
            int a = gameActions[i];
            StartTest.press(a < 0 ? a : AppHost.instance.getKeyCode(a));
        }
    }

    private static int focus() {
        return AppHost.instance.gameScreen.focus;
    }

    /** F1, the system item, and 储存记录 on the slot: the slot list is showing. */
    private static void toSaveSlot(int slot) throws Exception {
        press(KeyCodes.SELECT);
        GameMenuScreen menu = AppHost.instance.gameScreen.menu;
        assertNotNull(menu);
        // RIGHT repeats, at most seven times, until the private menuIndex reads 6 (the system
        // icon), whichever icon the bar opened on.
        for (int i = 0; i < 7 && ((Byte) field(menu, "menuIndex")).intValue() != 6; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        assertEquals(8, GameMenuScreen.screenState);
        // The system screen fills its popup after opening, so the test waits for menuItems and
        // sub-state 16 before reading the selected text.
        assertTrue(waitFor(() -> menu.menuItems != null && GameMenuScreen.subState == 16, 2000));
        assertEquals("储存记录", GameMenuScreen.popupList.getSelectedText());
        press(Canvas.FIRE);
        assertEquals(19, GameMenuScreen.subState);
        // Row 0 is the first slot, and each DOWN moves one row, so slot 1 means one DOWN.
        for (int i = 0; i < slot; i++) {
            press(Canvas.DOWN);
        }
    }

    private static int[] talentLevels(Hero h) {
        int[] l = new int[h.talents.length];
        for (int i = 0; i < l.length; i++) {
            l[i] = h.talents[i].level;
        }
        return l;
    }

    /**
     * Stores id and level side by side, so a changed or reordered skill list also fails the
     * comparison.
     */
    private static int[] skillLevels(Hero h) {
        int[] l = new int[h.skills.length * 2];
        for (int i = 0; i < h.skills.length; i++) {
            l[i * 2] = h.skills[i].skillId;
            l[i * 2 + 1] = h.skills[i].level;
        }
        return l;
    }

    private static int[] worn(Hero h) {
        int[] u = new int[h.equipment.length];
        for (int i = 0; i < u.length; i++) {
            // Packs uid and quality into one int, for example uid 7 with quality 3 gives 73. An
            // empty slot gives 0, so one array compares both.
            u[i] = h.equipment[i] == null ? 0 : h.equipment[i].uid * 10 + h.equipment[i].quality;
        }
        return u;
    }

    @Test
    public void step1Slot1SavesAndTheTitleContinuesInTheSavedScene() throws Exception {
        // the state a while into the game
        Hero h = GameData.heroes[0];
        // All changes are made on the data directly. recalcHeroes runs after the level and
        // equipment changes, and HP is set afterwards, so 77 is the value present when the save is
        // made.
        GameData.gold -= 66;
        GameData.grantItem(2, 4);
        GameData.giveToPack(12, 3);
        GameData.grantEquip(7, 3);
        h.attrs[0] = 5;
        h.attrs[1] = 40;
        h.attrs[27] = 9;
        h.skills[0].level = 3;
        h.talents[0].level = 2;
        h.equipment[1] = null;
        GameData.quests[0].status = 2;
        GameData.artifacts[0].owned = true;
        GameData.artifacts[0].level = 3;
        GameData.artifacts[0].ownerId = h.id;
        GameData.recalcHeroes(GameData.heroes);
        h.attrs[3] = 77;
        int gold = GameData.gold;
        // Snapshots are taken before saving and compared with the loaded game at the end.
        int[] attrs = (int[]) h.attrs.clone();
        int[] skills = skillLevels(h);
        int[] talents = talentLevels(h);
        int[] equipment = worn(h);
        int items = GameData.countOf(2);
        int equips = GameData.countEquips();

        // 出镇 to the mountain road, focus on its object 3
        for (int i = 0; i < 12 && focus() != 7; i++) {
            // RIGHT repeats, at most twelve times, until focus is 7 (the town gate), and FIRE
            // moves to scene 1. Three RIGHT presses then put the focus on object 3, which the load
            // must restore.
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        assertEquals(1, AppHost.instance.gameScreen.sceneId);
        press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        assertEquals(3, focus());

        toSaveSlot(0);
        // FIRE on the first slot opens a confirmation dialog, and SELECT confirms it. The slot
        // label then shows the hero's name, level 5 set above, and the silver left.
        press(Canvas.FIRE);
        assertNotNull(field(AppHost.instance, "dialogText"));
        press(KeyCodes.SELECT);
        assertEquals(h.name + " 等级5 银两" + gold, GameData.saveSlots[0]);

        // 返回标题
        press(KeyCodes.CANCEL, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
        // CANCEL leaves the slot list, and four DOWN presses reach 返回标题. At the title, heroes is
        // null, so any value read after loading must come from the save.
        assertEquals("返回标题", GameMenuScreen.popupList.getSelectedText());
        press(Canvas.FIRE);
        assertTrue(waitFor(() -> menuState() == 3, 10000));
        assertNull(GameData.heroes);

        // 再续情缘, slot 1
        String[] titleItems = (String[]) field(AppHost.instance.gameMenu, "menuItems");
        // RIGHT repeats, bounded by the item count, until the selected title item is 再续情缘. FIRE
        // opens its slot list (menu state 10), and FIRE on the first slot loads it.
        for (int i = 0; i < titleItems.length && !"再续情缘".equals(titleItems[((Byte) field(AppHost.instance.gameMenu, "selected")).intValue()]); i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        assertEquals(10, menuState());
        press(Canvas.FIRE);
        assertTrue(waitFor(() -> AppHost.instance.gameMenu == null, 2000));

        GameScreen s = AppHost.instance.gameScreen;
        assertEquals(1, s.sceneId);
        assertEquals("镇外山路", s.sceneName);
        assertEquals(3, focus());
        h = GameData.heroes[0];
        assertEquals(gold, GameData.gold);
        assertEquals(items, GameData.countOf(2));
        // Material 12 was added last, so it sits at the end of materials[1] with its count of 3.
        assertEquals(3, GameData.materials[1][GameData.materials[1].length - 1][1]);
        assertEquals(equips, GameData.countEquips());
        assertArrayEquals(attrs, h.attrs);
        assertArrayEquals(skills, skillLevels(h));
        assertArrayEquals(talents, talentLevels(h));
        assertArrayEquals(equipment, worn(h));
        assertEquals(2, GameData.quests[0].status);
        assertTrue(GameData.artifacts[0].owned);
        assertEquals(3, GameData.artifacts[0].level);
        assertEquals(h.id, GameData.artifacts[0].ownerId);
    }

    @Test
    public void step2Slot2AsksForTheExtraSlotAndUnpaidSavesNothing() throws Exception {
        // Choosing the second slot opens a shop and the payment screen instead of saving. Up to
        // three CANCEL presses leave it unpaid. unlockedFeatureE stays false, readSlot(3) stays
        // null, and the slot label is still "空".
        toSaveSlot(1);
        press(Canvas.FIRE);
        assertNotNull(AppHost.instance.gameScreen.shop);
        assertTrue(waitFor(() -> Main.display.getCurrent() instanceof SmsPaymentCanvas, 5000));
        SmsPaymentCanvas pay = (SmsPaymentCanvas) Main.display.getCurrent();
        // 返回 (and 退出 where it asks again): the game is back, unpaid
        for (int i = 0; i < 3 && Main.display.getCurrent() != AppHost.instance; i++) {
            pay.keyPressed(KeyCodes.CANCEL);
            Thread.sleep(300);
        }
        assertTrue(Main.display.getCurrent() == AppHost.instance);
        assertTrue(waitFor(() -> AppHost.instance.gameScreen.shop == null, 2000));
        assertFalse(ItemShop.unlockedFeatureE);
        assertNull(GameData.readSlot(3));
        assertEquals("空", GameData.saveSlots[1]);
    }
}
