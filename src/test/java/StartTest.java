/*
 * Drives the game through GameHost from launch to the main menu by pressing keys and polling its
 * fields and states until each step is reached. The left soft key at the sound choice must store 1
 * in settings[0], and the right soft key must store 0. Each test starts the host itself, and the
 * @After method stops it, so every test begins from a fresh launch.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The start: loading screens with the logo, the sound question, the intro, the title, the main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void loadsAsksForSoundAndReachesTheMainMenu() throws Exception {
        GameHost.start();
        // Waiting for loadStep to pass 0 first means a stall in loading fails under its own
        // description rather than at the state-28 timeout.
        GameHost.waitFor("the loading steps", 10000, () -> ((Integer) GameHost.get("GameCanvas", "loadStep")).intValue() >= 1);
        GameHost.waitState(28, 30000);
        assertEquals(4, GameHost.get("GameCanvas", "loadStep"));
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitState(13, 5000);
        assertEquals("left soft key plays without sound", 1, ((byte[]) GameHost.get("GameCanvas", "settings"))[0]);
        GameHost.press(GameHost.FIRE);
        GameHost.waitState(30, 5000);
        // animTimer must pass 14 before '*' is pressed.
        GameHost.waitFor("the title", 5000, () -> ((Long) GameHost.get("GameCanvas", "animTimer")).longValue() > 14);
        GameHost.press('*');
        GameHost.waitState(8, 5000);
        GameHost.waitFor("the menu label", 5000, () -> ((Long) GameHost.get("GameCanvas", "animTimer")).longValue() > 2);
        assertTrue(GameHost.drawnText().contains(GameHost.text(((byte[][]) GameHost.get("GameCanvas", "menuTables"))[0][0])));
    }

    @Test
    public void rightSoftKeyPlaysWithSound() throws Exception {
        GameHost.start();
        GameHost.waitState(28, 30000);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.waitState(13, 5000);
        assertEquals(0, ((byte[]) GameHost.get("GameCanvas", "settings"))[0]);
    }
}
