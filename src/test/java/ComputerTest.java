import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ComputerTest {

    @Test
    void theComputerMovesFightsBuysAndHandsTheTurnBack() throws Exception {
        MainCanvas.random = new Random(5);
        PlayStage stage = GameHost.level(1);
        Unit soldier = stage.unitAt(2, 3, (byte) 0);
        soldier.setTile(8, 7);
        Unit spider = stage.unitAt(11, 10, (byte) 0);
        int enemyGold = stage.gold[1];
        GameHost.press('0');
        GameHost.choose("End turn");
        boolean[] fought = {false};
        GameHost.tickUntil(() -> {
            fought[0] |= stage.state == PlayStage.STATE_BATTLE;
            return stage.currentPlayer == 0 && stage.lockCount == 0;
        }, 5000);
        assertEquals(0, stage.currentPlayer);
        assertTrue(fought[0]);
        assertTrue(soldier.strength < 10);
        // a unit bought at its castle, paid for from the turn's gold
        Unit bought = stage.unitAt(10, 9, (byte) 0);
        assertEquals(1, bought.owner);
        assertEquals(enemyGold + 100 + 50 - Unit.cost[bought.unitType], stage.gold[1]);
        // out of reach at first, the spider still moves toward the enemy
        assertTrue(spider.tileX + spider.tileY < 11 + 10);
    }
}
