import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A rail object that the board grinds along (round 3), with an object of another type after it in view. */
public class RailTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    static int row(int id) throws Exception {
        return (Integer) GameHost.call("GameCanvas", "findLevelIndex", null, new Class<?>[] { int.class }, id);
    }

    static int x() throws Exception {
        return ((Integer) GameHost.get("Renderer", "boardX")) >> 8;
    }

    static int action() throws Exception {
        return (Integer) GameHost.get("Renderer", "action");
    }

    static int stat(int i) throws Exception {
        return ((int[]) GameHost.get("Renderer", "stats"))[i];
    }

    /** From a fresh start: every round before this one has a medal, so Play starts it; up to riding. */
    static void play(int id) throws Exception {
        GameHost.toMenu();
        byte[] medals = (byte[]) GameHost.get("GameCanvas", "recordData1");
        for (int r = 0; r < row(id); r++) {
            medals[r] = 1;
        }
        GameHost.mainMenu(((byte[][]) GameHost.get("GameCanvas", "menuTables"))[0][0]);
        ride(id);
    }

    /** Passes the loading, the fly-over and the goal messages of this round until the board can ride. */
    static void ride(int id) throws Exception {
        GameHost.waitFor("round " + id, 30000, () -> ((Integer) GameHost.get("GameCanvas", "selectedLevel")) == id);
        GameHost.waitFor("the ride", 60000, () -> {
            int s = GameHost.state();
            if (s == 3 && (Integer) GameHost.get("GameCanvas", "pendingAction") == -1 && action() == 32) {
                return true;
            }
            if (s == 4 || s == 9 || s == 10 || s == 16) {
                GameHost.press('5');
            }
            return false;
        });
    }

    /** Holds 6 (faster) until the board reaches x, or the game leaves play. */
    static void rideTo(int x) throws Exception {
        GameHost.waitFor("x " + x, 60000, () -> {
            if (GameHost.state() != 3 || x() >= x) {
                return true;
            }
            GameHost.hold('6', 100);
            return false;
        });
    }

    /** Rides to the finish and dismisses the messages and results until the game leaves the round. */
    static void finish() throws Exception {
        GameHost.waitFor("the end of the round", 90000, () -> {
            int s = GameHost.state();
            if (s == 3 && ((Number) GameHost.get("Renderer", "finishStage")).intValue() == 0) {
                GameHost.hold('6', 100);
            } else if (s == 4) {
                GameHost.press('5');
            } else if (s != 3) {
                return true;
            }
            return false;
        });
    }

    @Test
    public void jumpAndFireOverTheRailGrindsAlongIt() throws Exception {
        play(3);
        rideTo(190);
        GameHost.hold('5', 100);
        boolean[] grinding = { false };
        GameHost.waitFor("the grind", 10000, () -> {
            if (action() == 128) {
                grinding[0] = true;
            } else if (x() >= 200) {
                GameHost.hold('5', 50);
            }
            return grinding[0] || x() > 320;
        });
        assertTrue("grind phase 128 on the rail", grinding[0]);
        int grindX = x();
        assertTrue("on the rail " + grindX, grindX >= 220 && grindX < 320);
        GameHost.waitFor("the rail's end", 10000, () -> action() != 128);
        assertTrue("slid past " + x(), x() > grindX);
        GameHost.waitFor("the grind banked", 10000, () -> stat(1) == 1);
    }
}
