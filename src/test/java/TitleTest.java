/*
 * Tests the title stage's logo phases and menu, the reading of archive entries through streams
 * that move one byte at a time, and the pause hint on a hide from outside. The menu test waits
 * through phases 0 and 1 for each of two logos, then through phase 3, before holding a key to open
 * the menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TitleTest {

    @Test
    void logosThenTitleThenOneMenuThatWraps() throws Exception {
        MainCanvas canvas = GameHost.start();
        PlayStage stage = GameHost.stage();
        assertEquals(0, stage.phase);
        GameHost.paint();
        // the first logo fades out, then the second one runs the same phases
        GameHost.tickUntil(() -> stage.phase == 1, 100);
        GameHost.paint();
        GameHost.tickUntil(() -> stage.phase == 0, 100);
        assertFalse(MainCanvas.running);
        assertNotNull(stage.logo);
        GameHost.tickUntil(() -> stage.phase == 3 && stage.phaseTicks >= 15, 200);
        assertEquals(3, stage.phase);
        GameHost.paint();

        GameHost.hold('5');
        Popup menu = GameHost.popup(0);
        assertNotNull(menu);
        GameHost.tickUntil(() -> menu.state == 2, 50);
        GameHost.paint();
        GameHost.press('8');
        assertEquals(1, menu.selectedIndex);
        GameHost.press('2');
        GameHost.press('2');
        assertEquals(2, menu.selectedIndex);
        GameHost.press('8');
        assertEquals(0, menu.selectedIndex);

        // any key while the menu is open opens no second one
        GameHost.hold('3');
        GameHost.hold('6');
        // modalCount stays 1 while the menu is open, whichever key is held.
        assertEquals(1, stage.modalCount);
        assertSame(menu, GameHost.popup(0));

        GameHost.press(-7);
        assertNull(GameHost.popup(0));
        assertEquals(0, stage.modalCount);
        // After -7 closes it, holding a key opens a new menu.
        GameHost.hold('6');
        assertNotNull(GameHost.popup(0));
        assertNotSame(menu, GameHost.popup(0));
        assertEquals(1, stage.modalCount);
    }

    @Test
    void theArchiveGivesWholeEntriesFromAStreamThatMovesOneByteAtATime() throws Exception {
        // A jar's stream may skip and read fewer bytes than asked; this one always moves only one.
        ClassLoader oneByteStreams = new ClassLoader(null) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    byte[] code = TitleTest.class.getResourceAsStream("/" + name + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public java.io.InputStream getResourceAsStream(String name) {
                return new java.io.FilterInputStream(TitleTest.class.getResourceAsStream("/" + name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        // Each read moves at most one byte, and below each skip moves at most one
                        // byte.
                        return super.read(b, off, Math.min(len, 1));
                    }

                    @Override
                    public long skip(long n) throws java.io.IOException {
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        };
        Class<?> archive = oneByteStreams.loadClass("ResourceArchive");
        Object slow = archive.getConstructor(String.class).newInstance("/1.pak");
        ResourceArchive whole = new ResourceArchive("/1.pak");
        for (String entry : new String[] {"units.bin", "bolt.png"}) {
            byte[] expected = whole.getEntry(entry);
            assertNotNull(expected);
            // The slow ResourceArchive is a different class from the test's own, so its getEntry
            // is called by reflection.
            assertArrayEquals(expected, (byte[]) archive.getMethod("getEntry", String.class).invoke(slow, entry));
        }
    }

    @Test
    void hideThatTheGameDidNotCausePausesUntilStar() throws Exception {
        MainCanvas canvas = GameHost.start();
        // the emulator's window minimised while the game runs: the host pauses the midlet
        org.microemu.MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        assertTrue(canvas.showHint);
        canvas.keyPressed('5');
        assertTrue(canvas.showHint);
        canvas.keyPressed('*');
        assertFalse(canvas.showHint);

        // a hide the game caused itself does not pause
        canvas.setScreen(new javax.microedition.lcdui.Form(""));
        canvas.hideNotify();
        assertFalse(canvas.showHint);
    }
}
