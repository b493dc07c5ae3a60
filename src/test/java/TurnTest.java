/*
 * Drives level 1 through GameHost, which presses keys, picks menu entries and ticks the PlayStage
 * it returns, to check what happens at turn boundaries. Each test reseeds MainCanvas.random first,
 * so the computer's turn plays out the same way every run. endTurn passes control from player 0 to
 * player 1, and waitForTheComputer ticks until control is back at player 0 with lockCount at zero,
 * so tests call them in that order to get through a full round.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TurnTest {

    PlayStage stage;

    @BeforeEach
    void levelOne() throws Exception {
        MainCanvas.random = new Random(3);
        stage = GameHost.level(1);
    }

    void endTurn() throws Exception {
        GameHost.press('0');
        GameHost.choose("End turn");
        assertEquals(1, stage.currentPlayer);
        // Player 1 is the side announced as the Red army.
        assertEquals("Red army", stage.messagePopup.titleLines[0]);
    }

    void waitForTheComputer() throws Exception {
        // Waits up to 5000 ticks, and the assert below fails the test if control has still not
        // come back to player 0.
        GameHost.tickUntil(() -> stage.currentPlayer == 0 && stage.lockCount == 0, 5000);
        assertEquals(0, stage.currentPlayer);
    }

    @Test
    void anOccupiedTownPaysFromTheNextTurn() throws Exception {
        Unit soldier = stage.unitAt(2, 3, (byte) 0);
        GameHost.walk(soldier, 1, 4);
        GameHost.choose("Occupy");
        assertEquals(0, stage.ownerAt(1, 4));
        // State 2 marks a unit that has acted this turn, so occupying uses up the soldier's move.
        assertEquals(2, soldier.state);
        int gold = stage.gold[0];
        endTurn();
        waitForTheComputer();
        // the castle, the town held from the start and the new one
        assertEquals(gold + 100 + 50 + 50, stage.gold[0]);
        // its own building offers no Occupy
        GameHost.walk(soldier, 1, 4);
        assertFalse(java.util.Arrays.asList(GameHost.popup(0).lines).contains("Occupy"));
    }

    @Test
    void buyingAtTheCastleOnlyWhatTheGoldPays() throws Exception {
        // 100 gold buys nothing while 500 buys type 0, so Unit.cost[0] lies above 100 and at most
        // 500.
        stage.gold[0] = 100;
        GameHost.cursorTo(3, 1);
        GameHost.press('5');
        Popup grid = GameHost.popup(2);
        GameHost.tickUntil(() -> grid.state == 2, 50);
        GameHost.paint();
        GameHost.press('5');
        assertSame(grid, GameHost.popup(2));
        assertEquals(100, stage.gold[0]);
        assertNull(stage.unitAt(3, 1, (byte) 0));
        GameHost.press(-7);
        assertNull(GameHost.popup(2));

        stage.gold[0] = 500;
        GameHost.press('5');
        Popup again = GameHost.popup(2);
        GameHost.tickUntil(() -> again.state == 2, 50);
        GameHost.press('5');
        assertNull(GameHost.popup(2));
        assertEquals(500 - Unit.cost[0], stage.gold[0]);
        Unit bought = stage.unitAt(3, 1, (byte) 0);
        assertEquals(0, bought.unitType);
        assertEquals(0, bought.owner);
        assertEquals(2, bought.state);
    }

    @Test
    void endTurnHandsTheTurnOverAndUnitsActAgain() throws Exception {
        Unit king = stage.unitAt(3, 2, (byte) 0);
        GameHost.walk(king, 3, 3);
        GameHost.choose("End");
        assertEquals(2, king.state);
        endTurn();
        // marked through the other side's turn, ready at its own
        assertEquals(2, king.state);
        waitForTheComputer();
        assertEquals(0, king.state);
    }
}
