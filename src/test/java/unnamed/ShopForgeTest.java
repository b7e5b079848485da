package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.field;
import static unnamed.StartTest.inScene;
import static unnamed.StartTest.key;
import static unnamed.StartTest.press;
import static unnamed.StartTest.use;
import static unnamed.StartTest.waitFor;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The NPC shop and the forge of the town (scene 0), played from a new game. */
public class ShopForgeTest {

    /** Town objects: 杂货商 sells items, 当铺 buys items and materials, 铁匠 forges */
    private static final int GROCER = 1;
    private static final int PAWNSHOP = 3;
    private static final int SMITH = 5;

    @BeforeClass
    public static void newGameInTown() throws Exception {
        StartTest.toScene();
    }

    /** Backs out of the open shop or forge to the scene. */
    private static void leave() throws Exception {
        for (int i = 0; i < 4 && !inScene(); i++) {
            press(KeyCodes.CANCEL);
        }
        assertTrue(inScene());
    }

    private static Object dialogText() throws Exception {
        return field(AppHost.instance, "dialogText");
    }

    private static int materialCount(int code) {
        for (int i = 0; GameData.materials[0] != null && i < GameData.materials[0].length; i++) {
            if (GameData.materials[0][i][0] == code) {
                return GameData.materials[0][i][1];
            }
        }
        return 0;
    }

    @Test
    public void buyTwoPotions() throws Exception {
        int gold = GameData.gold;
        int potions = GameData.countOf(1);
        use(GROCER);
        assertNotNull(AppHost.instance.gameScreen.npcShop);
        // 金创药, quantity 2, confirm, yes
        press(key(Canvas.FIRE), key(Canvas.RIGHT), key(Canvas.FIRE));
        assertEquals("一共" + 2 * GameData.itemPrices[GameData.itemIndex(1)] + "银两，是否购买？", dialogText());
        press(key(Canvas.FIRE));
        assertEquals(gold - 2 * GameData.itemPrices[GameData.itemIndex(1)], GameData.gold);
        assertEquals(potions + 2, GameData.countOf(1));
        leave();
    }

    @Test
    public void sellOnePotion() throws Exception {
        int gold = GameData.gold;
        int potions = GameData.countOf(1);
        use(PAWNSHOP);
        // the ore of rank 1 is offered as 劣质
        GameProgress[] rows = (GameProgress[]) field(field(AppHost.instance.gameScreen.npcShop, "itemList"), "items");
        assertTrue(Arrays.stream(rows).anyMatch(row -> "铁矿石(劣质)".equals(row.text)));
        // the first row is the bag's first item, 金创药
        press(key(Canvas.FIRE), key(Canvas.FIRE), key(Canvas.FIRE));
        assertEquals(gold + GameData.sellPrices[GameData.itemIndex(1)], GameData.gold);
        assertEquals(potions - 1, GameData.countOf(1));
        leave();
    }

    @Test
    public void forgeAPiecePlusOne() throws Exception {
        int ores = materialCount(1);
        use(SMITH);
        CraftScreen c = AppHost.instance.gameScreen.craftScreen;
        // a weapon from the bag, then 铁矿石(劣质) into the first material row
        press(key(Canvas.FIRE), key(Canvas.FIRE), key(Canvas.DOWN), key(Canvas.FIRE), key(Canvas.FIRE));
        EquipData piece = c.selectedEquip;
        int level = piece.enhanceLevel;
        assertEquals(1, c.materials[0]);
        int cost = piece.craftCost(c.materials);
        int gold = GameData.gold;
        // 开始锻造, yes
        press(key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.FIRE));
        assertEquals("锻造该装备需花费银两" + cost + "，是否锻造？", dialogText());
        press(key(Canvas.FIRE));
        assertEquals(level + 1, piece.enhanceLevel);
        assertEquals(gold - cost, GameData.gold);
        leave();
        // the ore is used up; the piece is back in the bag
        assertEquals(ores - 1, materialCount(1));
        assertNotNull(GameData.findEquip(piece.uid));
    }

    @Test
    public void forgeShortOfSilverOffersQuickBuy() throws Exception {
        int ores = materialCount(1);
        int gold = GameData.gold;
        use(SMITH);
        CraftScreen c = AppHost.instance.gameScreen.craftScreen;
        press(key(Canvas.FIRE), key(Canvas.FIRE), key(Canvas.DOWN), key(Canvas.FIRE), key(Canvas.FIRE));
        EquipData piece = c.selectedEquip;
        int level = piece.enhanceLevel;
        GameData.gold = piece.craftCost(c.materials) - 1;
        press(key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.FIRE), key(Canvas.FIRE));
        assertEquals("银两不够，是否便捷购买银两？", dialogText());
        assertEquals(level, piece.enhanceLevel);
        assertEquals(1, c.materials[0]);
        // yes: the quick-buy panel opens over the forge; back closes it
        press(key(Canvas.FIRE));
        assertTrue(AppHost.instance.gameScreen.hasSubScreen);
        assertNotNull(AppHost.instance.gameScreen.subScreen);
        press(KeyCodes.CANCEL);
        assertFalse(AppHost.instance.gameScreen.hasSubScreen);
        assertNull(dialogText());
        GameData.gold = gold;
        leave();
        // nothing was used: the ore goes back to the bag
        assertEquals(ores, materialCount(1));
    }
}
