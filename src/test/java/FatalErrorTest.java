/*
 * Checks that a MainCanvas built while the /lang.dat resource is renamed away shows a Form titled
 * Fatal error!. The file is renamed back in finally so later tests still find it, and the display
 * is polled for up to two seconds before the checks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class FatalErrorTest {

    @Test
    void withoutTheStringsTheErrorFormShows() throws Exception {
        GameHost.start();
        File strings = new File(GameMidlet.class.getResource("/lang.dat").toURI());
        File away = new File(strings.getPath() + ".away");
        assertTrue(strings.renameTo(away));
        try {
            new MainCanvas(GameMidlet.instance);
        } finally {
            away.renameTo(strings);
        }
        Display display = Display.getDisplay(GameMidlet.instance);
        for (int i = 0; i < 100 && !"Fatal error!".equals(display.getCurrent().getTitle()); ++i)
            Thread.sleep(20);
        assertTrue(display.getCurrent() instanceof Form);
        assertEquals("Fatal error!", display.getCurrent().getTitle());
    }
}
