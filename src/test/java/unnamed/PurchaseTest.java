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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalsafen.SmsPaymentCanvas;

/** 超值服务 (SMS), 随身商店 (silver) and the quick-buy silver panel of the town, played from a new game. */
public class PurchaseTest {

    /** Town objects of scene 0 */
    private static final int VALUE_SERVICES = 8;
    private static final int PORTABLE_SHOP = 9;

    @BeforeClass
    public static void newGameInTown() throws Exception {
        StartTest.toScene();
    }

    /** Focuses scene object index and uses it. */
    private static ItemShop open(int index) throws Exception {
        use(index);
        assertNotNull(AppHost.instance.gameScreen.shop);
        return AppHost.instance.gameScreen.shop;
    }

    private static void leave() throws Exception {
        for (int i = 0; i < 5 && !inScene(); i++) {
            press(KeyCodes.CANCEL);
        }
        assertTrue(inScene());
    }

    private static int resultCode(ItemShop shop) throws Exception {
        return ((Byte) field(shop, "resultCode")).intValue();
    }

    /** The payment screen once it is showing. */
    private static SmsPaymentCanvas payScreen() throws Exception {
        assertTrue(waitFor(() -> Main.display.getCurrent() instanceof SmsPaymentCanvas, 5000));
        return (SmsPaymentCanvas) Main.display.getCurrent();
    }

    private static String leftLabel(SmsPaymentCanvas c) throws Exception {
        return (String) field(c, "leftButtonText");
    }

    /**
     * Leaves the payment screen unpaid: 下一步, the send is refused (确定 / 返回), 返回, 退出. Without an
     * order there is no 下一步 and 返回 leaves at once: on Java 9 and later Object's class finds no
     * /ddp on the system class loader unless the JVM runs with the pom's --patch-module.
     */
    private static void refuse(SmsPaymentCanvas c) throws Exception {
        if ("下一步".equals(leftLabel(c))) {
            c.keyPressed(KeyCodes.SELECT);
            assertTrue(waitFor(() -> "确定".equals(leftLabel(c)), 5000));
        }
        c.keyPressed(KeyCodes.CANCEL);
        if ("退出".equals(field(c, "rightButtonText"))) {
            c.keyPressed(KeyCodes.CANCEL);
        }
        assertTrue(waitFor(() -> Main.display.getCurrent() == AppHost.instance, 5000));
    }

    /** Threads still in a payment screen's repaint loop. */
    private static long repaintLoops() {
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(
                f -> f.getClassName().equals(SmsPaymentCanvas.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void silverPurchaseGrantsAndSaves() throws Exception {
        int gold = GameData.gold;
        int potions = GameData.countOf(1);
        ItemShop shop = open(PORTABLE_SHOP);
        // 道具, 金创药 x5 for 200, buy
        press(key(Canvas.FIRE), key(Canvas.FIRE), KeyCodes.SELECT);
        assertEquals(2, resultCode(shop));
        assertEquals(gold - 200, GameData.gold);
        assertEquals(potions + 5, GameData.countOf(1));
        // the purchase state and the save of record 1, with the silver left
        assertNotNull(GameData.readSlot(GameData.slotId));
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(GameData.readSlot(2)));
        save.readByte();
        save.readUTF();
        save.readInt();
        assertEquals(gold - 200, save.readInt());
        leave();
    }

    @Test
    public void smsPurchaseEndsUnpaid() throws Exception {
        int gold = GameData.gold;
        int potions = GameData.countOf(1);
        int paid = ItemShop.battleCount;
        ItemShop shop = open(VALUE_SERVICES);
        // 道具, 金创药 x10: straight to the payment screen
        press(key(Canvas.FIRE), key(Canvas.FIRE));
        refuse(payScreen());
        assertTrue(waitFor(() -> "购买失败".equals(field(AppHost.instance, "messageText")), 2000));
        assertEquals(0, resultCode(shop));
        assertEquals(potions, GameData.countOf(1));
        assertEquals(gold, GameData.gold);
        assertEquals(paid, ItemShop.battleCount);
        // the screen that was left stops repainting
        assertTrue(waitFor(() -> repaintLoops() == 0, 2000));
        leave();
    }

    @Test
    public void quickBuyPanelPagesPaysUnpaidAndCloses() throws Exception {
        int gold = GameData.gold;
        int bought = ItemShop.gold2Total;
        ItemShop shop = open(PORTABLE_SHOP);
        // 装备, 青锋剑 for 600: more than the silver held
        press(key(Canvas.DOWN), key(Canvas.FIRE), key(Canvas.FIRE), KeyCodes.SELECT);
        assertEquals("银两不够，是否便捷购买银两？", field(AppHost.instance, "dialogText"));
        press(KeyCodes.SELECT);
        GameScreen s = AppHost.instance.gameScreen;
        assertTrue(s.hasSubScreen);
        BuyMoneyPanel panel = s.subScreen;
        assertEquals(1, panel.state);
        press(key(Canvas.RIGHT));
        assertEquals(1, ((Byte) field(panel, "tierIndex")).intValue());
        press(key(Canvas.LEFT), key(Canvas.LEFT));
        assertEquals(4, ((Byte) field(panel, "tierIndex")).intValue());
        press(KeyCodes.SELECT);
        SmsPaymentCanvas c = payScreen();
        assertEquals(3, panel.state);
        refuse(c);
        assertTrue(waitFor(() -> panel.state == 1, 2000));
        assertEquals(gold, GameData.gold);
        assertEquals(bought, ItemShop.gold2Total);
        // BACK closes the panel over the description page
        press(KeyCodes.CANCEL);
        assertFalse(s.hasSubScreen);
        assertNull(s.subScreen);
        assertEquals(1, resultCode(shop));
        leave();
    }
}
