/*
 * Tests the campaign's path through the title menu, briefings, saving, victory and defeat. Games
 * are started either through a fresh title stage's menu or straight onto a level with
 * GameHost.level. Progress is read back from the record store PlayStage.SAVE_NAME, whose first
 * byte holds the level reached.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class CampaignTest {

    /** The title's menu, on a new title stage. */
    static Popup titleMenu() throws Exception {
        PlayStage stage = new LargePlayStage(PlayStage.STATE_TITLE);
        GameMidlet.game.screen = (LargePlayStage) stage;
        GameHost.tickUntil(() -> stage.phase == 3 && stage.phaseTicks >= 15, 300);
        GameHost.hold('6');
        Popup menu = GameHost.popup(0);
        GameHost.tickUntil(() -> menu.state == 2, 50);
        return menu;
    }

    @Test
    void newGameOpensLevelOneWithItsBriefingPagedByAnyKey() throws Exception {
        MainCanvas canvas = GameHost.start();
        titleMenu();
        GameHost.press('5');
        PlayStage stage = GameHost.stage();
        assertEquals(1, stage.level);
        assertEquals(PlayStage.STATE_MAP, stage.state);
        assertEquals(1, canvas.loadRecord(PlayStage.SAVE_NAME)[0]);
        GameHost.tick(1);
        // Popup type 6 is a briefing page; briefPage counts the pages opened so far.
        Popup page = GameHost.popup(6);
        assertEquals(1, stage.briefPage);
        GameHost.tickUntil(() -> page.state == 2, 50);
        GameHost.paint();
        // Any key pages on; '9' is held up to 10 times until the page is replaced.
        for (int i = 0; i < 10 && GameHost.popup(6) == page; ++i)
            GameHost.hold('9');
        GameHost.tick(1);
        assertNotSame(page, GameHost.popup(6));
        assertEquals(2, stage.briefPage);
    }

    @Test
    void continueStartsTheSavedLevelOrSaysThereIsNone() throws Exception {
        MainCanvas canvas = GameHost.start();
        try {
            // With no store, continue has nothing to load; the exception raised when none exists
            // is ignored.
            RecordStore.deleteRecordStore(PlayStage.SAVE_NAME);
        } catch (Exception e) {
            // none yet
        }
        Popup menu = titleMenu();
        // '8' moves the selection from the first line to the second, continue.
        GameHost.press('8');
        GameHost.press('5');
        assertEquals("No saved game.", GameHost.popup(9).lines[0]);
        assertSame(menu, GameHost.popup(0));
        assertEquals(PlayStage.STATE_TITLE, GameHost.stage().state);

        MainCanvas.saveRecord(PlayStage.SAVE_NAME, new byte[] {2});
        // The message must close before '5' reaches the menu again.
        GameHost.tickUntil(() -> GameHost.popup(9) == null, 100);
        GameHost.press('5');
        assertEquals(2, GameHost.stage().level);
        assertEquals(PlayStage.STATE_MAP, GameHost.stage().state);
    }

    @Test
    void beatingTheEnemyGoesOnToTheNextLevel() throws Exception {
        MainCanvas.random = new Random(2);
        PlayStage stage = GameHost.level(1);
        // The enemy's king is moved below the archer at (4, 1) and left with strength 1, so one
        // blow ends the level.
        Unit king = stage.unitAt(10, 8, (byte) 0);
        king.setTile(4, 2);
        king.strength = 1;
        GameHost.attack(stage.unitAt(4, 1, (byte) 0), king);
        assertEquals(1, stage.loser);
        assertEquals("Victory!", stage.messagePopup.titleLines[0]);
        GameHost.tickUntil(() -> stage.messagePopup.state == 2, 50);
        GameHost.press('5');
        GameHost.tick(2);
        assertEquals(2, stage.level);
        assertNotNull(GameHost.popup(6));
        assertEquals(2, GameMidlet.game.loadRecord(PlayStage.SAVE_NAME)[0]);
    }

    @Test
    void losingReturnsToTheTitle() throws Exception {
        PlayStage stage = GameHost.level(1);
        // the enemy's last blow fell on our king
        stage.attacker = stage.unitAt(9, 9, (byte) 0);
        stage.defender = stage.unitAt(3, 2, (byte) 0);
        stage.defender.strength = 0;
        stage.endBattle();
        assertEquals(0, stage.loser);
        assertEquals("Defeat!", stage.messagePopup.titleLines[0]);
        GameHost.tickUntil(() -> stage.messagePopup.state == 2, 50);
        GameHost.press('5');
        GameHost.tick(1);
        assertNotSame(stage, GameHost.stage());
        assertEquals(PlayStage.STATE_TITLE, GameHost.stage().state);
        // The new title stage reaches its phase 3 within 20 ticks.
        GameHost.tick(20);
        GameHost.paint();
        assertEquals(3, GameHost.stage().phase);
    }

    @Test
    void theGameMenuLeavesForTheTitle() throws Exception {
        PlayStage stage = GameHost.level(1);
        GameHost.press('0');
        GameHost.choose("Quit to title");
        assertEquals(PlayStage.STATE_TITLE, GameHost.stage().state);
        assertNotSame(stage, GameHost.stage());
    }
}
