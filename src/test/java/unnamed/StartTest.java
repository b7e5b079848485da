package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    /** Starts the game in MicroEmulator's headless device, as its host does. */
    static void startGame() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "unnamed.Main"});
    }

    static boolean waitFor(Callable condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The title menu's state: 3 = the menu is up. */
    static int menuState() throws Exception {
        GameMenu menu = AppHost.instance.gameMenu;
        return menu == null ? -1 : ((Byte) field(menu, "state")).intValue();
    }

    /** Presses a key as the device does (game action keys by their key code). */
    static void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            AppHost.instance.keyPressed(keyCodes[i]);
            AppHost.instance.keyReleased(keyCodes[i]);
            Thread.sleep(150);
        }
    }

    /** Logos, the sound question, then the title menu once its loading ends. */
    static void toTitleMenu() throws Exception {
        startGame();
        assertTrue(waitFor(() -> AppHost.instance != null && AppHost.instance.slideShow != null, 5000));
        assertTrue(waitFor(() -> AppHost.instance.soundPrompt, 10000));
        press(KeyCodes.CANCEL);
        assertTrue(waitFor(() -> menuState() == 3, 10000));
    }

    static int key(int gameAction) {
        return AppHost.instance.getKeyCode(gameAction);
    }

    static boolean inScene() {
        AppHost host = AppHost.instance;
        return host.gameMenu == null && host.chapterScreen == null && host.gameScreen != null && host.gameScreen.mode == 0;
    }

    /** A new game from the title: 初涉江湖, the story, the chapter card skipped, then the town scene. */
    static void toScene() throws Exception {
        toTitleMenu();
        for (int i = 0; i < 20 && !inScene(); i++) {
            press(AppHost.instance.chapterScreen != null ? KeyCodes.CANCEL : key(javax.microedition.lcdui.Canvas.FIRE));
            Thread.sleep(300);
        }
        assertTrue(inScene());
    }

    /** Focuses object index of the scene and uses it. */
    static void use(int index) throws Exception {
        GameScreen s = AppHost.instance.gameScreen;
        for (int i = 0; i < 12 && s.focus != index; i++) {
            press(key(javax.microedition.lcdui.Canvas.RIGHT));
        }
        press(key(javax.microedition.lcdui.Canvas.FIRE));
    }

    @Test
    public void logosSoundQuestionAndTitleMenu() throws Exception {
        toTitleMenu();
        assertTrue(!Config.musicOn);
        String[] items = (String[]) field(AppHost.instance.gameMenu, "menuItems");
        assertEquals("初涉江湖", items[0]);
        press(key(javax.microedition.lcdui.Canvas.DOWN));
        assertEquals(1, ((Byte) field(AppHost.instance.gameMenu, "selected")).intValue());
    }
}
