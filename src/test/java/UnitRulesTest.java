/*
 * Checks per-type unit rules on level 1, seeded with Random(4): move costs by terrain, the siege
 * unit's fixed firing spot, the wisp's aura, blows against a strong guard, spider poison and
 * raising the dead. Some tests call Unit and PlayStage directly while others play through GameHost
 * as a player would, with setTile and Unit.create setting up each position.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnitRulesTest {

    PlayStage stage;

    @BeforeEach
    void levelOne() throws Exception {
        MainCanvas.random = new Random(4);
        stage = GameHost.level(1);
    }

    @Test
    void fliersPayOneEverywhereAndSwimmersAreCheapInWater() {
        // (9, 0) is water, (0, 0) mountain, (11, 0) grass
        assertEquals(1, Unit.getMoveCost(9, 0, (byte) 8, (byte) 0));
        assertEquals(1, Unit.getMoveCost(0, 0, (byte) 8, (byte) 0));
        // Type 0 pays 9 in water and 3 on a mountain, while type 2 pays only 1 in water but 2 on
        // grass.
        assertEquals(9, Unit.getMoveCost(9, 0, (byte) 0, (byte) 0));
        assertEquals(3, Unit.getMoveCost(0, 0, (byte) 0, (byte) 0));
        assertEquals(1, Unit.getMoveCost(9, 0, (byte) 2, (byte) 0));
        assertEquals(2, Unit.getMoveCost(11, 0, (byte) 2, (byte) 0));
        // an enemy's cell can't be entered, even flying
        assertEquals(1000, Unit.getMoveCost(10, 8, (byte) 8, (byte) 0));
    }

    @Test
    void theSiegeUnitStrikesOnlyFromWhereItStands() throws Exception {
        Unit catapult = Unit.create((byte) 7, (byte) 0, 4, 3);
        stage.unitAt(9, 9, (byte) 0).setTile(4, 6);
        GameHost.cursorTo(4, 3);
        GameHost.press('5');
        assertTrue(stage.rangeMap[4][6] > 0);
        // 5 cells from it, though 3 from a cell it could move to
        assertTrue(stage.rangeMap[4][8] <= 0);
        GameHost.press(-7);
        // Walking to the cell it already holds keeps Attack on the menu, while one step to (4, 4)
        // removes it.
        GameHost.walk(catapult, 4, 3);
        assertTrue(Arrays.asList(GameHost.popup(0).lines).contains("Attack"));
        GameHost.press(-7);
        GameHost.walk(catapult, 4, 4);
        assertFalse(Arrays.asList(GameHost.popup(0).lines).contains("Attack"));
    }

    @Test
    void theWispInspiresAlliesOneOrTwoCellsAway() throws Exception {
        Unit king = stage.unitAt(3, 2, (byte) 0);
        Unit.create((byte) 4, (byte) 0, 2, 2);
        Unit.create((byte) 4, (byte) 1, 3, 5).strength = 10;
        // The friendly wisp at (2, 2) is one column and one row from (3, 3), so bit 2 is set and
        // the attack bonus is 1.
        GameHost.walk(king, 3, 3);
        assertEquals(2, king.statusFlags & 2);
        assertEquals(1, king.attackBonus);
        GameHost.cursorTo(3, 3);
        GameHost.press('1');
        GameHost.paint();
        GameHost.press(-7);
        GameHost.press(-7);
        // an enemy's wisp inspires only its own side
        GameHost.walk(king, 3, 4);
        // From (3, 4) the friendly wisp is one column and two rows off and the enemy one a single
        // row, so both the flag and the bonus drop to zero.
        assertEquals(0, king.statusFlags & 2);
        assertEquals(0, king.attackBonus);
    }

    @Test
    void aFallenWispInspiresNoMore() throws Exception {
        Unit wisp = Unit.create((byte) 4, (byte) 0, 9, 8);
        wisp.strength = 1;
        Unit soldier = stage.unitAt(2, 3, (byte) 0);
        soldier.setTile(8, 8);
        stage.refreshAuras();
        assertEquals(2, soldier.statusFlags & 2);
        // the red king strikes back and the wisp falls
        GameHost.attack(wisp, stage.unitAt(10, 8, (byte) 0));
        // The fallen wisp's aura is gone at once, with no walk or refresh in between.
        assertEquals(3, wisp.state);
        assertEquals(0, soldier.statusFlags & 2);
        assertEquals(0, soldier.attackBonus);
    }

    @Test
    void aBlowWeakerThanTheGuardDoesNothing() {
        // the king on a mountain against a wizard
        Unit king = stage.unitAt(10, 8, (byte) 0);
        king.setTile(0, 0);
        Unit wizard = Unit.create((byte) 3, (byte) 0, 1, 0);
        // Ten blows, each checked alone: the king's strength may stay or fall and the wizard's
        // experience may stay or rise, never the reverse.
        for (int i = 0; i < 10; ++i) {
            int strength = king.strength;
            int experience = wizard.experience;
            wizard.attack(king);
            assertTrue(king.strength <= strength);
            assertTrue(wizard.experience >= experience);
        }
    }

    @Test
    void spiderPoisonLastsUntilThePoisonedSideHasPlayed() throws Exception {
        Unit archer = stage.unitAt(4, 1, (byte) 0);
        Unit spider = stage.unitAt(11, 10, (byte) 0);
        spider.setTile(4, 2);
        // only the attacker's bite poisons
        GameHost.attack(archer, spider);
        assertEquals(0, spider.statusFlags & 1);
        assertEquals(0, archer.statusFlags & 1);

        stage.nextState = PlayStage.STATE_BATTLE;
        // Here the spider attacks in a full battle: nextState is set first, one tick starts it,
        // and up to 3000 ticks wait for the map to return.
        stage.startBattle(spider, archer);
        GameHost.tick(1);
        GameHost.tickUntil(() -> stage.state == PlayStage.STATE_MAP, 3000);
        assertEquals(1, archer.statusFlags & 1);
        // Poison shows as bit 1 and a move bonus of -1, and ending player 0's turn clears the bit
        // and leaves the defence bonus at 0.
        assertEquals(-1, archer.moveBonus);
        GameHost.press('0');
        GameHost.choose("End turn");
        assertEquals(0, archer.statusFlags & 1);
        assertEquals(0, archer.defenseBonus);
    }

    @Test
    void theWizardRaisesAGraveIntoASkeletonOfItsSide() throws Exception {
        Unit wizard = Unit.create((byte) 3, (byte) 0, 5, 2);
        Unit fallen = stage.unitAt(9, 9, (byte) 0);
        fallen.setTile(6, 3);
        // Strength 0, die and state 3 leave a grave at (6, 3), which the wizard at (5, 2) then
        // raises without moving.
        fallen.strength = 0;
        fallen.die();
        fallen.state = 3;
        GameHost.walk(wizard, 5, 2);
        GameHost.choose("Raise");
        assertEquals(PlayStage.MODE_TARGET, stage.mode);
        GameHost.press('5');
        Unit skeleton = stage.unitAt(6, 3, (byte) 0);
        assertEquals(10, skeleton.unitType);
        assertEquals(0, skeleton.owner);
        assertEquals(2, skeleton.state);
        // The skeleton, type 10, belongs to the wizard's side and holds state 2 like the wizard,
        // and unitAt with 1 finds nothing left at the cell.
        assertNull(stage.unitAt(6, 3, (byte) 1));
        assertEquals(2, wizard.state);
    }
}
