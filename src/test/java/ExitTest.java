/*
 * Checks that the title menu's last line ends the midlet: '2' wraps the selection from the first
 * line to the last, and GameMidlet.instance is polled for up to two seconds until it is null.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExitTest {

    @Test
    void exitInTheTitleMenuEndsTheMidlet() throws Exception {
        GameHost.start();
        PlayStage stage = GameHost.stage();
        GameHost.tickUntil(() -> stage.phase == 3 && stage.phaseTicks >= 15, 300);
        GameHost.hold('5');
        GameHost.tickUntil(() -> GameHost.popup(0).state == 2, 50);
        GameHost.press('2');
        GameHost.press('5');
        for (int i = 0; i < 100 && GameMidlet.instance != null; ++i)
            Thread.sleep(20);
        assertNull(GameMidlet.instance);
    }
}
