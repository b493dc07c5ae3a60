/*
 * Tests selecting, moving and fighting with units on level one's map, driven by GameHost's key
 * presses and hand-run ticks. levelOne seeds the shared random source and looks up three units by
 * cell. Each test then presses keys and ticks until the stage is back in its map state, and checks
 * modes, strengths and unit states.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BattleTest {

    PlayStage stage;
    Unit king, archer, enemy;

    @BeforeEach
    void levelOne() throws Exception {
        // A fixed seed makes MainCanvas.random give the same sequence on every run, so the
        // strengths after a fight repeat.
        MainCanvas.random = new Random(7);
        stage = GameHost.level(1);
        // With 0 as the last argument unitAt finds a standing unit;
        // aUnitBroughtToNothingLeavesAGrave finds a killed one with 1.
        king = stage.unitAt(3, 2, (byte) 0);
        archer = stage.unitAt(4, 1, (byte) 0);
        enemy = stage.unitAt(9, 9, (byte) 0);
    }

    @Test
    void selectedUnitWalksOnlyInsideItsOutline() throws Exception {
        GameHost.cursorTo(3, 2);
        GameHost.press('5');
        assertEquals(PlayStage.MODE_SELECTED, stage.mode);
        assertTrue(stage.showRange);
        // Positive rangeMap values mark cells the unit may walk to: (3, 3) is one step below the
        // king at (3, 2), and (11, 11) is far off.
        assertTrue(stage.rangeMap[3][3] > 0);
        assertTrue(stage.rangeMap[11][11] <= 0);
        GameHost.paint();
        // a cell outside is refused and the selection stays
        GameHost.cursorTo(11, 11);
        GameHost.press('5');
        assertEquals(PlayStage.MODE_SELECTED, stage.mode);
        GameHost.press(-7);
        assertEquals(PlayStage.MODE_FREE, stage.mode);
        assertFalse(stage.showRange);

        GameHost.walk(king, 3, 4);
        assertEquals(4, king.tileY);
        assertEquals("End", GameHost.popup(0).lines[GameHost.popup(0).lines.length - 1]);
        // the back key on the list puts the unit back
        GameHost.press(-7);
        assertEquals(PlayStage.MODE_FREE, stage.mode);
        assertEquals(2, king.tileY);
        assertEquals(2 * 24, king.posY);
    }

    @Test
    void selectOnAnEnemyAFinishedUnitOrAnEmptyCellStartsNoMove() throws Exception {
        GameHost.cursorTo(9, 9);
        GameHost.press('5');
        assertEquals(PlayStage.MODE_FREE, stage.mode);
        GameHost.cursorTo(5, 5);
        GameHost.press('5');
        assertEquals(PlayStage.MODE_FREE, stage.mode);
        GameHost.walk(king, 3, 3);
        GameHost.choose("End");
        // Choosing End leaves the king in state 2, and a unit in that state can no longer be
        // selected.
        assertEquals(2, king.state);
        GameHost.cursorTo(3, 3);
        GameHost.press('5');
        assertEquals(PlayStage.MODE_FREE, stage.mode);
    }

    @Test
    void attackPlaysTheBattleAndTheDefenderStrikesBack() throws Exception {
        // (4, 2) is next to the archer's (4, 1), so Attack heads the list.
        enemy.setTile(4, 2);
        GameHost.walk(archer, 4, 1);
        assertEquals("Attack", GameHost.popup(0).lines[0]);
        GameHost.choose("Attack");
        assertEquals(PlayStage.MODE_TARGET, stage.mode);
        assertEquals(2, stage.cursorRow);
        GameHost.press('5');
        GameHost.tick(1);
        assertEquals(PlayStage.STATE_BATTLE, stage.state);
        GameHost.paint();
        // Up to 50 ticks for the intro to end, then 20 more into the fight before painting
        // mid-battle.
        GameHost.tickUntil(() -> !stage.introActive, 50);
        GameHost.tick(20);
        GameHost.paint();
        // a field painted lower down keeps its tiles the same, only moved by the offset
        int[] atTop = new int[1], lower = new int[1];
        javax.microedition.lcdui.Image field = javax.microedition.lcdui.Image.createImage(88, 208);
        stage.attackerSquad.paintField(field.getGraphics(), 0, 0);
        // Drawn with a y offset of 24, the pixel at row 6 must reappear at row 30 (6 + 24).
        field.getRGB(atTop, 0, 1, 5, 6, 1, 1);
        field = javax.microedition.lcdui.Image.createImage(88, 208);
        stage.attackerSquad.paintField(field.getGraphics(), 0, 24);
        field.getRGB(lower, 0, 1, 5, 30, 1, 1);
        assertEquals(atTop[0], lower[0]);
        GameHost.tickUntil(() -> stage.state == PlayStage.STATE_MAP, 3000);
        assertEquals(PlayStage.STATE_MAP, stage.state);
        // Units here begin at strength 10, so both being lower shows the defender struck back.
        assertTrue(archer.strength < 10);
        assertTrue(enemy.strength < 10);
        assertEquals(2, archer.state);
    }

    @Test
    void shotsFlyAcrossTheBattleScreenAndTheBattleEnds() throws Exception {
        // Two rows below the archer puts the enemy in the archer's reach but leaves the archer out
        // of the enemy's.
        enemy.setTile(4, 3);
        GameHost.walk(archer, 4, 1);
        GameHost.choose("Attack");
        GameHost.press('5');
        GameHost.tick(1);
        assertEquals(PlayStage.STATE_BATTLE, stage.state);
        GameHost.tickUntil(() -> findShot() != null, 200);
        Sprite shot = findShot();
        int x = shot.posX;
        GameHost.tick(2);
        assertTrue(shot.posX > x);
        GameHost.tickUntil(() -> stage.state == PlayStage.STATE_MAP, 3000);
        assertEquals(PlayStage.STATE_MAP, stage.state);
        // out of the enemy's reach: no strike back
        assertEquals(10, archer.strength);
    }

    /**
     * Returns the first active sprite of type 3, the shot, or null when none is flying.
     */
    Sprite findShot() {
        for (int i = 0; i < stage.activeSprites.size(); ++i)
            if (((Sprite) stage.activeSprites.elementAt(i)).type == 3)
                return (Sprite) stage.activeSprites.elementAt(i);
        return null;
    }

    @Test
    void aUnitBroughtToNothingLeavesAGrave() throws Exception {
        enemy.setTile(4, 2);
        enemy.strength = 1;
        GameHost.attack(archer, enemy);
        assertEquals(0, enemy.strength);
        assertNull(stage.unitAt(4, 2, (byte) 0));
        assertSame(enemy, stage.unitAt(4, 2, (byte) 1));
        assertSame(enemy, stage.lastKilled);
        GameHost.paint();
    }

    @Test
    void experienceRaisesALevelWithAMessage() throws Exception {
        enemy.setTile(4, 2);
        archer.experience = 500;
        GameHost.attack(archer, enemy);
        assertEquals(1, archer.level);
        assertEquals("Level up!", stage.messagePopup.titleLines[0]);
    }
}
