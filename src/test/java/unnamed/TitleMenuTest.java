package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.field;
import static unnamed.StartTest.key;
import static unnamed.StartTest.menuState;
import static unnamed.StartTest.press;
import static unnamed.StartTest.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title menu's items, played in one MIDlet: the steps run in name order, the new game and the exit
 * leave the title, so they come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void title() throws Exception {
        StartTest.toTitleMenu();
    }

    /** Moves the title menu to the item and presses FIRE on it. */
    private static void choose(String item) throws Exception {
        String[] items = (String[]) field(AppHost.instance.gameMenu, "menuItems");
        for (int i = 0; i < items.length && !item.equals(items[selected()]); i++) {
            press(key(Canvas.RIGHT));
        }
        assertEquals(item, items[selected()]);
        press(key(Canvas.FIRE));
    }

    private static int selected() throws Exception {
        return ((Byte) field(AppHost.instance.gameMenu, "selected")).intValue();
    }

    private static void back() throws Exception {
        press(KeyCodes.CANCEL);
        assertEquals(3, menuState());
    }

    @Test
    public void step1ContinueOnAnEmptySlotSaysSo() throws Exception {
        choose("再续情缘");
        assertEquals(10, menuState());
        assertEquals("空", GameData.saveSlots[0]);
        press(key(Canvas.FIRE));
        assertEquals("没有存档数据", field(AppHost.instance, "messageText"));
        assertEquals(10, menuState());
        back();
    }

    @Test
    public void step2HelpScrollsAndAboutOpens() throws Exception {
        choose("游戏帮助");
        assertEquals(4, menuState());
        assertTrue(waitFor(() -> field(AppHost.instance.gameMenu, "textPanel") != null, 2000));
        Object help = field(AppHost.instance.gameMenu, "textPanel");
        press(key(Canvas.DOWN));
        press(key(Canvas.DOWN));
        assertEquals(2, ((Integer) field(help, "top")).intValue());
        back();
        choose("关于我们");
        assertEquals(9, menuState());
        assertTrue(waitFor(() -> field(AppHost.instance.gameMenu, "textPanel") != null, 2000));
        assertEquals("关于我们|本游戏的版权与客服信息。", field(AppHost.instance.gameMenu, "aboutText"));
        back();
    }

    @Test
    public void step3SettingsMoveTheVolumeBy5() throws Exception {
        choose("游戏设置");
        assertEquals(5, menuState());
        // the sound question was answered no: the volume shows 0 and the music is off
        assertTrue(waitFor(() -> Config.volume == 0, 2000));
        press(key(Canvas.RIGHT));
        press(key(Canvas.RIGHT));
        assertEquals(10, Config.volume);
        assertTrue(Config.musicOn);
        assertNotNull(Main.soundPlayer);
        press(key(Canvas.LEFT));
        assertEquals(5, Config.volume);
        press(key(Canvas.LEFT));
        assertEquals(0, Config.volume);
        assertFalse(Config.musicOn);
        assertNull(Main.soundPlayer);
        back();
    }

    @Test
    public void step4NewGameReachesTheChapterCardAndTheScene() throws Exception {
        choose("初涉江湖");
        assertEquals(7, menuState());
        assertTrue(waitFor(() -> menuState() == 8, 20000));
        press(key(Canvas.FIRE));
        ChapterScreen card = AppHost.instance.chapterScreen;
        assertNotNull(card);
        assertNull(AppHost.instance.gameMenu);
        assertEquals("第一章　断剑", ((String[]) field(card, "contentLines"))[0]);
        // FIRE does not end the card while its text is still in view
        press(key(Canvas.FIRE));
        assertTrue(AppHost.instance.chapterScreen == card);
        // DOWN held speeds the text up; once it is gone FIRE goes on to the scene nextScene names
        AppHost.instance.keyPressed(key(Canvas.DOWN));
        short[] box = (short[]) field(card, "contentBox");
        int lines = ((String[]) field(card, "contentLines")).length;
        assertTrue(waitFor(() -> ((Short) field(card, "textY")).intValue() < box[1] - lines * (DrawUtil.fontHeight + 2), 30000));
        AppHost.instance.keyReleased(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertTrue(waitFor(() -> AppHost.instance.chapterScreen == null, 2000));
        assertEquals(0, AppHost.instance.gameScreen.sceneId);
        assertEquals("青石镇", AppHost.instance.gameScreen.sceneName);
        assertTrue(GameData.heroes.length > 0);
        // a card whose title is an image draws it, then scrolls its text as the first card does
        ChapterScreen titled = new ChapterScreen();
        assertTrue(titled.showChapter("/titlecard.txt", 1));
        short top = ((Short) field(titled, "textY")).shortValue();
        Graphics g = Image.createImage(240, 320).getGraphics();
        assertTrue(waitFor(() -> {
            titled.paint(g);
            return ((Short) field(titled, "textY")).shortValue() < top;
        }, 2000));
    }

    @Test
    public void step5ExitEndsTheMidlet() throws Exception {
        if (AppHost.instance.gameMenu == null) {
            // back to the title, as the pause menu's 返回标题 does
            Main.midlet.showMenu();
            assertTrue(waitFor(() -> menuState() == 3, 10000));
        }
        choose("归隐山林");
        assertTrue(waitFor(() -> !AppHost.instance.running, 2000));
        assertTrue(waitFor(() -> MIDletBridge.getMIDletContext(Main.midlet) == null, 2000));
    }
}
