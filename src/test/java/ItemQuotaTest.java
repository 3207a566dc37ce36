import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Round 8: the level row asks for one collected unit (on lane 4) before it gives a medal. */
public class ItemQuotaTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void theItemQuotaNeedsTheCollectedUnit() throws Exception {
        RailTest.play(8);
        RailTest.rideTo(150);
        GameHost.press('8');
        RailTest.rideTo(340);
        assertEquals("collected on lane 4", 1, ((Number) GameHost.get("Unit", "movingCount")).intValue());
        RailTest.finish();
        assertEquals("silver", 1, GameHost.bytes("recordData1")[RailTest.row(8)]);
    }
}
