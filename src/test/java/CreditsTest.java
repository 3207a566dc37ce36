import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** After the last round (104): the credits, confirming raises the difficulty, then the about pages. */
public class CreditsTest {
    @After
    public void stop() throws Exception {
        GameHost.stop();
    }

    @Test
    public void theLastRoundEndsInTheCreditsAndRaisesTheDifficulty() throws Exception {
        GameHost.play(104);
        GameHost.finish();
        GameHost.waitState(17, 10000);
        byte difficulty = ((byte[]) GameHost.get("GameCanvas", "settings"))[3];
        GameHost.press('5');
        GameHost.waitState(15, 10000);
        assertEquals(difficulty + 1, ((byte[]) GameHost.get("GameCanvas", "settings"))[3]);
    }
}
