import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host, as the emulator starts it, and drives its
 * tick and keys itself.
 */
final class GameHost {

    static MainCanvas start() throws Exception {
        if (GameMidlet.game == null)
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        for (int i = 0; i < 200 && (GameMidlet.game == null || GameMidlet.game.screen == null); ++i)
            Thread.sleep(50);
        // Another screen hides the canvas (a hide the game causes itself), so MainCanvas.run
        // stops ticking and the test ticks alone.
        GameMidlet.game.setScreen(new Form(""));
        for (int i = 0; i < 100 && GameMidlet.game.isShown(); ++i)
            Thread.sleep(20);
        return GameMidlet.game;
    }

    static PlayStage stage() {
        return GameMidlet.game.screen;
    }

    static void tick(int count) throws Exception {
        for (int i = 0; i < count; ++i)
            GameMidlet.game.screen.tick();
    }

    /** Holds a key down over one tick, as the title reads held keys. */
    static void hold(int keyCode) throws Exception {
        GameMidlet.game.keyPressed(keyCode);
        tick(1);
        GameMidlet.game.keyReleased(keyCode);
    }

    /** Ticks until the condition holds, at most the given number of ticks. */
    static void tickUntil(java.util.function.BooleanSupplier done, int most) throws Exception {
        for (int i = 0; i < most && !done.getAsBoolean(); ++i)
            tick(1);
    }

    /** The open popup of the given type that was opened last, or null. */
    static Popup popup(int type) {
        PlayStage stage = stage();
        for (int i = stage.popups.size() - 1; i >= 0; --i) {
            Popup popup = (Popup) stage.popups.elementAt(i);
            if (popup.type == type && popup.state != 3)
                return popup;
        }
        return null;
    }

    /** Paints the game as the canvas does and returns the picture. */
    static javax.microedition.lcdui.Image paint() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 208);
        stage().paintScreen(image.getGraphics());
        return image;
    }

    /** Presses and releases a key (a digit, or -6 / -7 for the soft keys), then ticks. */
    static void press(int keyCode) throws Exception {
        GameMidlet.game.keyPressed(keyCode);
        GameMidlet.game.keyReleased(keyCode);
        tick(1);
    }

    /** Moves the map's cursor to a cell with the arrow keys. */
    static void cursorTo(int col, int row) throws Exception {
        PlayStage stage = stage();
        for (int i = 0; i < 30 && stage.cursorCol != col; ++i)
            press(stage.cursorCol < col ? '6' : '4');
        for (int i = 0; i < 30 && stage.cursorRow != row; ++i)
            press(stage.cursorRow < row ? '8' : '2');
    }

    /** Selects a unit and the cell it is to walk to, and waits for its list of actions. */
    static void walk(Unit unit, int col, int row) throws Exception {
        cursorTo(unit.tileX, unit.tileY);
        press('5');
        cursorTo(col, row);
        press('5');
        tickUntil(() -> stage().mode == PlayStage.MODE_ACTIONS && popup(0).state == 2, 100);
    }

    /** Chooses the line of the open list. */
    static void choose(String line) throws Exception {
        Popup list = popup(0);
        tickUntil(() -> list.state == 2, 50);
        for (int i = 0; i < list.lines.length && !list.lines[list.selectedIndex].equals(line); ++i)
            press('8');
        press('5');
    }

    /** The unit attacks from where it stands; the battle is played to its end. */
    static void attack(Unit unit, Unit target) throws Exception {
        walk(unit, unit.tileX, unit.tileY);
        choose("Attack");
        cursorTo(target.tileX, target.tileY);
        press('5');
        tick(1);
        tickUntil(() -> stage().state == PlayStage.STATE_MAP, 3000);
    }

    /** A new game on the given level's map, its briefing paged through. */
    static PlayStage level(int level) throws Exception {
        start();
        LargePlayStage stage = new LargePlayStage(PlayStage.STATE_TITLE);
        GameMidlet.game.screen = stage;
        stage.startLevel(level);
        for (int i = 0; i < 100 && (stage.briefPage < stage.briefStrings.length || stage.lockCount > 0); ++i)
            hold('5');
        tick(1);
        return stage;
    }
}
