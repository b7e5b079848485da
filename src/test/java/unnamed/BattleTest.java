package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.field;
import static unnamed.StartTest.inScene;
import static unnamed.StartTest.key;
import static unnamed.StartTest.use;
import static unnamed.StartTest.press;
import static unnamed.StartTest.waitFor;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalsafen.SmsPaymentCanvas;

/** Battles started from the field scene and played with the command keys. */
public class BattleTest {

    /** Objects of the field scene (scene 1) and the town's way out */
    private static final int GRASS = 1;
    private static final int CAVE = 2;
    private static final int TOWN_GATE = 7;

    @BeforeClass
    public static void newGameOnTheField() throws Exception {
        StartTest.toScene();
        use(TOWN_GATE);
        assertEquals(1, AppHost.instance.gameScreen.sceneId);
    }

    /** Starts the fight of object index with the party healed, and waits for the command menu. */
    private static BattleScene fight(int index) throws Exception {
        for (int i = 0; i < GameData.heroes.length; i++) {
            GameData.heroes[i].attrs[3] = GameData.heroes[i].maxHp();
        }
        use(index);
        BattleScene b = AppHost.instance.gameScreen.battle;
        assertNotNull(b);
        assertTrue(waitFor(() -> b.loadProgress == 1 && b.state == 1, 10000));
        assertNotNull(b.enemies);
        return b;
    }

    @Test
    public void attacksWinExperienceAndSilver() throws Exception {
        BattleScene b = fight(GRASS);
        Hero hero = b.party[0];
        int exp = hero.attrs[1];
        int gold = GameData.gold;
        for (int i = 0; i < b.enemies.length; i++) {
            b.enemies[i].stats.values[0] = 1;
        }
        // every hero attacks: FIRE on the menu (attack is highlighted), FIRE on the target
        assertTrue(waitFor(() -> {
            if (b.state == 1 && (b.subState == 0 || b.subState == 1)) {
                press(key(Canvas.FIRE));
            }
            return b.state == 4;
        }, 60000));
        assertNotNull(b.resultPanel);
        assertTrue(hero.attrs[1] > exp || hero.attrs[0] > 1);
        assertTrue(GameData.gold > gold);
        int won = GameData.gold;
        press(key(Canvas.FIRE));
        assertTrue(waitFor(() -> AppHost.instance.gameScreen.battle == null && inScene(), 5000));
        assertEquals(0, AppHost.instance.gameScreen.mode);
        assertEquals(won, GameData.gold);
    }

    @Test
    public void refusedReviveEndsInDefeat() throws Exception {
        BattleScene b = fight(CAVE);
        for (int i = 0; i < b.party.length; i++) {
            b.party[i].attrs[3] = 1;
        }
        int gold = GameData.gold;
        // every hero passes its turn (RIGHT from attack), until the party has fallen
        assertTrue(waitFor(() -> {
            if (AppHost.instance.gameScreen.shop == null && b.state == 1 && b.subState == 0) {
                press(b.selectedCommand == 3 ? key(Canvas.FIRE) : key(Canvas.RIGHT));
            }
            return AppHost.instance.gameScreen.shop != null;
        }, 60000));
        // the revive offer goes to the payment screen, which is left unpaid
        assertTrue(waitFor(() -> Main.display.getCurrent() instanceof SmsPaymentCanvas, 5000));
        for (int i = 0; i < 4 && Main.display.getCurrent() instanceof SmsPaymentCanvas; i++) {
            ((SmsPaymentCanvas) Main.display.getCurrent()).keyPressed(KeyCodes.CANCEL);
            Thread.sleep(300);
        }
        assertTrue(waitFor(() -> b.state == 5 && b.resultPanel != null, 5000));
        assertEquals(gold - gold / 2, GameData.gold);
        assertEquals(0, b.party[0].attrs[3]);
        press(key(Canvas.FIRE));
        assertTrue(waitFor(() -> AppHost.instance.gameScreen.battle == null && inScene(), 5000));
        // 回程: back in the town, the party on its feet
        assertTrue(inScene());
        assertEquals(0, AppHost.instance.gameScreen.sceneId);
        assertTrue(GameData.heroes[0].attrs[3] > 0);
        use(TOWN_GATE);
    }

    @Test
    public void caveRollsItsGroupFromItsEncounterOnly() throws Exception {
        BattleScene b = fight(CAVE);
        // the cave's encounter (enemy 3) takes the place of the area's pool (enemies 1 and 2)
        assertEquals(3, AppHost.instance.gameScreen.encounter.enemyPool[0]);
        for (int i = 0; i < b.enemyIds.length; i++) {
            assertEquals(3, b.enemyIds[i]);
        }
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertTrue(waitFor(() -> AppHost.instance.gameScreen.battle == null && inScene(), 5000));
    }

    @Test
    public void leavingReturnsToTheField() throws Exception {
        BattleScene b = fight(GRASS);
        int hp = b.party[0].attrs[3];
        // DOWN from attack highlights leave
        press(key(Canvas.DOWN));
        assertEquals(5, b.selectedCommand);
        press(key(Canvas.FIRE));
        assertTrue(waitFor(() -> AppHost.instance.gameScreen.battle == null && inScene(), 5000));
        assertTrue(inScene());
        assertEquals(hp, GameData.heroes[0].attrs[3]);
    }
}
