import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheSoundQuestion() throws Exception {
        GameHost.start();
        GameHost.waitState(28, 30000);
    }
}
