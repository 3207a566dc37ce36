import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Round 10, where tricks score ten times their points from 500 px on. */
public class TrickTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    static void key(String name) throws Exception {
        GameHost.call("GameCanvas", name, GameHost.canvas, new Class<?>[] { int.class }, (int) '6');
    }

    @Test
    public void aSecondFlipEarlyInTheFirstUpgradesItAndScoresOnlyTheUpgrade() throws Exception {
        GameHost.play(10);
        GameHost.rideTo(540);
        GameHost.hold('5', 100);
        key("keyPressed");
        byte[] tokens = (byte[]) GameHost.get("Renderer", "tokens");
        GameHost.waitFor("the flip, tallied", 5000, () -> tokens[0] == 1 && (Integer) GameHost.get("Renderer", "comboPoints") == 150);
        key("keyReleased");
        Thread.sleep(100);
        key("keyPressed");
        GameHost.waitFor("the upgrade, tallied", 5000, () -> tokens[0] == 2 && (Byte) GameHost.get("Renderer", "tokenCount") == 1);
        assertEquals("token 2's 20 points, tenfold", 200, GameHost.get("Renderer", "comboPoints"));
        key("keyReleased");
    }
}
