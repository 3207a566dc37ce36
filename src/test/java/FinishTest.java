import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Ends of rounds: the failed-round menu, a medal by items, a replay's record. */
public class FinishTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) GameHost.get("GameCanvas", name);
    }

    @Test
    public void aPenaltyUnitFailsTheRoundAndRetryPlaysItAgain() throws Exception {
        RailTest.play(101);
        RailTest.finish();
        assertEquals("failed-round menu", 23, GameHost.state());
        assertEquals(0, bytes("recordData1")[RailTest.row(101)]);
        GameHost.choose(0);
        GameHost.waitFor("the retry", 10000, () -> GameHost.state() == 9 || GameHost.state() == 1000);
        assertEquals(101, GameHost.get("GameCanvas", "selectedLevel"));
    }

    @Test
    public void theItemQuotaNeedsTheCollectedUnit() throws Exception {
        RailTest.play(8);
        GameHost.press('8');
        RailTest.finish();
        assertEquals(1, GameHost.get("Unit", "movingCount"));
        assertEquals("silver", 1, bytes("recordData1")[RailTest.row(8)]);
    }

    @Test
    public void aReplayShowsTheBestAndSavesANewRecordThenIsNotBeaten() throws Exception {
        GameHost.toMenu();
        int row = RailTest.row(9);
        for (int pass = 0; pass < 2; pass++) {
            bytes("recordData1")[row] = 1;
            if (pass == 0) {
                GameHost.mainMenu(1);
            } else {
                GameHost.choose(0);
            }
            GameHost.waitState(22, 10000);
            GameHost.choose(row);
            GameHost.waitFor("the best score", 30000, () -> (Integer) GameHost.get("GameCanvas", "pendingAction") == -3);
            RailTest.ride(9);
            int[] end = { 0 };
            GameHost.waitFor("the record message", 90000, () -> {
                int p = (Integer) GameHost.get("GameCanvas", "pendingAction");
                if (p == -4 || p == -5) {
                    end[0] = p;
                    return true;
                }
                GameHost.hold('6', 100);
                return false;
            });
            assertEquals(pass == 0 ? -4 : -5, end[0]);
            assertEquals(500, ((bytes("recordData2")[row * 2] & 255) << 8) | (bytes("recordData2")[row * 2 + 1] & 255));
            GameHost.press('5');
            GameHost.waitState(12, 10000);
        }
    }
}
