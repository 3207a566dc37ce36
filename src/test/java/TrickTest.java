/*
 * Plays round 10 and rides past 540 px, where tricks score tenfold, then flips twice in quick
 * succession. The second flip must turn token 1 into token 2 and raise comboPoints from 150 to
 * 200, not add a second full score.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Round 10, where tricks score ten times their points from 500 px on. */
public class TrickTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void aSecondFlipEarlyInTheFirstUpgradesItAndScoresOnlyTheUpgrade() throws Exception {
        GameHost.play(10);
        GameHost.rideTo(540);
        GameHost.hold('5', 100);
        GameHost.key("keyPressed", '6');
        byte[] tokens = (byte[]) GameHost.get("Renderer", "tokens");
        // 150 is token 1's 15 points times ten.
        GameHost.waitFor("the flip, tallied", 5000, () -> tokens[0] == 1 && (Integer) GameHost.get("Renderer", "comboPoints") == 150);
        GameHost.key("keyReleased", '6');
        // The release and the pause come before the second press of '6'.
        Thread.sleep(100);
        GameHost.key("keyPressed", '6');
        GameHost.waitFor("the upgrade, tallied", 5000, () -> tokens[0] == 2 && (Byte) GameHost.get("Renderer", "tokenCount") == 1);
        assertEquals("token 2's 20 points, tenfold", 200, GameHost.get("Renderer", "comboPoints"));
        GameHost.key("keyReleased", '6');
    }
}
