package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    /** Starts the game in MicroEmulator's headless device, as its host does, and waits for the given condition. */
    static void startGame() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "unnamed.Main"});
    }

    static boolean waitFor(java.util.concurrent.Callable condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void logosShowOneAfterTheOtherThenTheTitleMenu() throws Exception {
        startGame();
        assertTrue(waitFor(() -> AppHost.instance != null && AppHost.instance.slideShow != null, 5000));
        assertTrue(waitFor(() -> AppHost.instance.menuShown, 10000));
    }
}
