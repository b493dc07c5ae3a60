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
        assertEquals(1, stage.modalCount);
        assertSame(menu, GameHost.popup(0));

        GameHost.press(-7);
        assertNull(GameHost.popup(0));
        assertEquals(0, stage.modalCount);
        GameHost.hold('6');
        assertNotNull(GameHost.popup(0));
        assertNotSame(menu, GameHost.popup(0));
        assertEquals(1, stage.modalCount);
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
