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
        GameHost.play(8);
        GameHost.rideTo(150);
        GameHost.press('8');
        GameHost.rideTo(340);
        assertEquals("collected on lane 4", 1, ((Number) GameHost.get("Unit", "movingCount")).intValue());
        GameHost.finish();
        assertEquals("silver", 1, GameHost.bytes("recordData1")[GameHost.row(8)]);
    }
}
