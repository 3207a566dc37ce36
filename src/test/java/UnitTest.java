/*
 * Plays round 6 and reads each unit's stampTime by reflection, where -1 means the unit has not
 * been activated. Riding to 200 must activate unit 0 but leave unit 1 waiting. A flip after 280,
 * made by holding '5' and then pressing '6', must activate unit 1 before x passes 360.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Round 6: a unit whose order names a trick is activated only by that trick. */
public class UnitTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    static int stamp(int i) throws Exception {
        Object unit = ((Object[]) GameHost.get("Unit", "units"))[i];
        // getDeclaredField looks only at the unit's own class, not at inherited fields.
        java.lang.reflect.Field f = unit.getClass().getDeclaredField("stampTime");
        f.setAccessible(true);
        return f.getInt(unit);
    }

    @Test
    public void aFlipInTheAirActivatesTheUnitWhoseOrderIsFlip() throws Exception {
        GameHost.play(6);
        GameHost.rideTo(200);
        assertTrue("the plain unit activates on contact", stamp(0) != -1);
        assertEquals("the flip unit waits", -1, stamp(1));
        GameHost.rideTo(280);
        GameHost.hold('5', 100);
        GameHost.press('6');
        GameHost.waitFor("past the flip unit", 10000, () -> GameHost.x() > 360);
        assertTrue("activated by the flip", stamp(1) != -1);
    }
}
