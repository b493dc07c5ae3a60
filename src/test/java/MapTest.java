/*
 * Tests level one's map: its size, each side's units and towns, terrain, recoloured sprites,
 * scrolling with the cursor, the info and minimap popups, and smoke over held towns. Pictures are
 * checked pixel by pixel, and colour is judged only as bluish or not.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class MapTest {

    /**
     * Reads the single ARGB value at (x, y) through a one-element array.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static boolean bluish(int rgb) {
        // Compares the blue byte with the red one: 0xFF2040C0 has blue 0xC0 over red 0x20, so it
        // is bluish.
        return (rgb & 0xFF) > (rgb >> 16 & 0xFF);
    }

    @Test
    void levelOneShowsBothSidesInTheirColours() throws Exception {
        PlayStage stage = GameHost.level(1);
        assertEquals(12, stage.mapCols);
        assertEquals(12, stage.mapRows);
        assertEquals(3, stage.countUnits((byte) 0));
        assertEquals(3, stage.countUnits((byte) 1));
        assertEquals(0, stage.ownerAt(3, 1));
        assertEquals(1, stage.ownerAt(10, 9));
        // -1 marks cells no side holds, such as the free town at (10, 1).
        assertEquals(-1, stage.ownerAt(10, 1));
        assertEquals(-1, stage.ownerAt(0, 0));
        assertEquals(8, stage.terrainAt(3, 1));
        assertEquals(5, stage.terrainAt(9, 0));
        // the second side's sprites are recoloured from the sheet's blue
        assertTrue(bluish(pixel(stage.unitSprites[0][0].frames[0].image, 12, 12)));
        assertFalse(bluish(pixel(stage.unitSprites[1][0].frames[0].image, 12, 12)));
        // the map is drawn with the king at his cell (3, 2)
        assertTrue(bluish(pixel(GameHost.paint(), 3 * 24 + 12, 2 * 24 + 12)));
    }

    @Test
    void cursorScrollsTheMapAndThePanelsGiveWay() throws Exception {
        PlayStage stage = GameHost.level(1);
        assertEquals(8, stage.endTurnButton.direction);
        GameHost.cursorTo(11, 11);
        // At the far corner the scroll is 176 - 288 = -112 and 208 - 288 = -80, so the map's right
        // and bottom edges meet the screen's.
        assertEquals(176 - 12 * 24, stage.mapScrollX);
        assertEquals(208 - 12 * 24, stage.mapScrollY);
        // With the cursor at the bottom right, both panels settle (state 2) with direction 4
        // rather than 8.
        GameHost.tickUntil(() -> stage.endTurnButton.state == 2 && stage.terrainCard.state == 2, 100);
        assertEquals(4, stage.endTurnButton.direction);
        assertEquals(4, stage.terrainCard.direction);
        GameHost.paint();
        GameHost.cursorTo(0, 0);
        assertEquals(0, stage.mapScrollX);
        assertEquals(0, stage.mapScrollY);
        GameHost.tickUntil(() -> stage.endTurnButton.state == 2 && stage.endTurnButton.direction == 8, 100);
        assertEquals(8, stage.endTurnButton.direction);
        // the cursor stays on the map
        GameHost.press('4');
        assertEquals(0, stage.cursorCol);
    }

    @Test
    void infoKeyShowsTheUnitUnderTheCursorAndNothingOnAnEmptyCell() throws Exception {
        PlayStage stage = GameHost.level(1);
        Unit king = stage.unitAt(3, 2, (byte) 0);
        GameHost.cursorTo(3, 2);
        GameHost.press('1');
        Popup info = GameHost.popup(4);
        assertSame(king, info.item);
        GameHost.tickUntil(() -> info.state == 2, 50);
        GameHost.paint();
        assertTrue(info.lines[0].startsWith("The king"));
        // The text has more lines than fit, so '8' and '2' each scroll it by one line.
        assertTrue(info.lines.length > info.visibleLines);
        GameHost.press('8');
        assertEquals(1, info.scrollTop);
        GameHost.press('2');
        assertEquals(0, info.scrollTop);
        GameHost.press(-7);
        assertNull(GameHost.popup(4));

        GameHost.cursorTo(4, 2);
        GameHost.press('1');
        assertNull(GameHost.popup(4));
        assertEquals(0, stage.lockCount);
    }

    @Test
    void minimapShowsTheWholeLevel() throws Exception {
        PlayStage stage = GameHost.level(1);
        GameHost.press('3');
        Popup minimap = GameHost.popup(7);
        // 10 pixels per map column plus 12: 12 * 10 + 12 = 132.
        assertEquals(12 * 10 + 12, minimap.width);
        GameHost.tickUntil(() -> minimap.state == 2, 50);
        GameHost.paint();
        GameHost.press(-7);
        assertNull(GameHost.popup(7));
        assertEquals(0, stage.lockCount);
    }

    @Test
    void smokeRisesOnlyFromTownsThatAreHeld() throws Exception {
        LargePlayStage stage = (LargePlayStage) GameHost.level(1);
        int width = stage.smokeSprite.getWidth();
        boolean seen = false;
        for (int i = 0; i < 100; ++i) {
            GameHost.tick(1);
            for (int j = 0; j < stage.activeSprites.size(); ++j) {
                int x = ((Sprite) stage.activeSprites.elementAt(j)).posX;
                // the towns at (6, 2) and (7, 10) are held; (10, 1), (1, 4), (10, 6), (1, 8) are not
                assertTrue(x == 7 * 24 - width || x == 8 * 24 - width, "smoke at " + x);
                seen = true;
            }
        }
        assertTrue(seen);
    }
}
