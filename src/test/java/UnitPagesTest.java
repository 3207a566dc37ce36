import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Round 100: a leader unit leads to the unit pages after the round. */
public class UnitPagesTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void theLeaderLeadsToTheUnitPages() throws Exception {
        GameHost.play(100);
        GameHost.finish();
        assertEquals(6, GameHost.state());
        assertEquals(1, ((Number) GameHost.get("GameCanvas", "maxMenuItems")).intValue());
        GameHost.press('5');
        GameHost.waitFor("the next round", 10000, () -> GameHost.state() != 6);
    }
}
