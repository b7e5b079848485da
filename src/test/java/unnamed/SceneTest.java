package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.field;
import static unnamed.StartTest.key;
import static unnamed.StartTest.press;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The town scene played from a new game: the focus moves, the 行商's talk opens its shop, and all hands back. */
public class SceneTest {

    /** The object the marker stands over (a marker that played out is put again on the next frame). */
    private static Widget marked(GameScreen s) throws Exception {
        assertTrue(StartTest.waitFor(() -> field(s, "marker") != null, 1000));
        return ((SelectorItem) field(s, "marker")).parent;
    }

    @Test
    public void focusMovesAndTalkWithShopHandsBack() throws Exception {
        StartTest.toScene();
        GameScreen s = AppHost.instance.gameScreen;
        assertEquals("青石镇", s.sceneName);
        Object[] objects = (Object[]) field(s, "objects");
        assertEquals(0, s.focus);
        assertSame(objects[0], marked(s));

        // LEFT wraps to the last object, RIGHT comes back, DOWN goes on; the marker follows
        press(key(Canvas.LEFT));
        assertEquals(objects.length - 1, s.focus);
        press(key(Canvas.RIGHT));
        press(key(Canvas.DOWN));
        assertEquals(1, s.focus);
        assertSame(objects[1], marked(s));

        // 行商: two pages of talk, then his shop
        while (s.focus != 6) {
            press(key(Canvas.RIGHT));
        }
        press(key(Canvas.FIRE));
        assertEquals(5, s.mode);
        assertNotNull(s.dialog);
        press(key(Canvas.FIRE));
        assertNull(s.npcShop);
        press(key(Canvas.FIRE));
        assertTrue(StartTest.waitFor(() -> s.mode == 3, 2000));
        assertEquals(1, s.npcShop.mode);

        // leaving the shop goes back to the talk, whose end gives the scene back with the focus kept
        press(KeyCodes.CANCEL);
        assertNull(s.npcShop);
        assertEquals(5, s.mode);
        press(key(Canvas.FIRE));
        assertNull(s.dialog);
        assertEquals(0, s.mode);
        assertEquals(6, s.focus);
        assertSame(objects[6], marked(s));

        // the left soft key opens the pause menu, CANCEL closes it
        press(KeyCodes.SELECT);
        assertTrue(StartTest.waitFor(() -> s.mode == 1 && s.menu != null && s.menu.ready, 3000));
        press(KeyCodes.CANCEL);
        assertTrue(StartTest.waitFor(() -> s.mode == 0, 3000));
        assertNull(s.menu);
    }
}
