/*
 * Checks the game's rules by calling GameCanvas's static methods directly rather than through
 * menus: a creature walking into tiles, where items may go, how levels unpack, the palette swap
 * and its CRC, record saving, text wrapping and item selection. Tests change nLevel cells and
 * creature fields in place, so setUp reloads level 1 before each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The rules the jobs rest on, on level 1 (12 columns, floor on row 10) unless a test says otherwise.
public class RulesIT {
    @Before
    public void setUp() {
        Phone.start();
        Phone.level(0);
    }

    /* The first creature standing on the floor in a cell, walking with dx. */
    private static Sprite walker(int cell, int dx) {
        // Reuses pCreatures[0] and overwrites its position and state; x is cell * 16 pixels and y
        // 144 is the standing height the creature reaches in JobsIT.
        Sprite c = GameCanvas.pCreatures[0];
        c.x = cell * 16;
        c.y = 144;
        c.dx = dx;
        c.dy = 0;
        c.data[0] = 1;
        c.data[1] = 0;
        return c;
    }

    /**
     * Puts tile in row 9 of column tileCell, steps the walker until data[0], data[1] or dx changes
     * or 20 steps pass, then empties the cell so later calls in the same test start clean.
     */
    private static Sprite walkInto(int tile, int tileCell, int fromCell, int dx) {
        GameCanvas.nLevel[tileCell][9] = tile;
        Sprite c = walker(fromCell, dx);
        for (int i = 0; i < 20 && c.data[0] == 1 && c.data[1] == 0 && c.dx == dx; i++)
            GameCanvas.creaturePlatformMovement(c);
        GameCanvas.nLevel[tileCell][9] = 0;
        return c;
    }

    @Test
    public void catapultsLaunchFromTheFrontAndTurnWalkersAtTheBack() {
        // Tile 2 met walking left from cell 3 sends the creature right at 5300 from x 16 with
        // data[1] 1. Tiles 3, 4 and 5 met walking right give -5300, 2200 and 3000.
        Sprite c = walkInto(2, 1, 3, -4000);
        assertEquals(5300, c.dx);
        assertEquals(16, c.x);
        assertEquals(1, c.data[1]);
        assertEquals(-5300, walkInto(3, 8, 6, 4000).dx);
        assertEquals(2200, walkInto(4, 8, 6, 4000).dx);
        assertEquals(3000, walkInto(5, 8, 6, 4000).dx);

        // From their other side, tiles 2 and 3 only reverse dx and leave data[1] at 0.
        c = walkInto(2, 8, 6, 4000);
        assertEquals(-4000, c.dx);
        assertEquals(0, c.data[1]);
        assertEquals(4000, walkInto(3, 1, 3, -4000).dx);
    }

    @Test
    public void goalSavesOnceAndDeadlyTilesKill() {
        GameCanvas.nLevel[8][3] = 7;
        // A goal cell in row 3, away from the walker's row, makes handleTile return false.
        assertFalse(GameCanvas.handleTile(walker(8, 4000), 8, 3));
        GameCanvas.nLevel[8][3] = 0;
        // Walking into tile 7 sets data[0] to 4, but nSavedCreatures reaches 1 only after frames
        // are painted.
        Sprite c = walkInto(7, 8, 6, 4000);
        assertEquals(4, c.data[0]);
        Phone.frames(3);
        assertEquals(1, GameCanvas.nSavedCreatures);

        assertEquals(2, walkInto(8, 8, 6, 4000).data[0]);
        // Tile 9 sits in floor row 10 under the path, and nDeadCreatures counts 2 with the tile-8
        // death before it.
        GameCanvas.nLevel[5][10] = 9;
        c = walker(3, 4000);
        for (int i = 0; i < 20 && c.data[0] == 1; i++) GameCanvas.creaturePlatformMovement(c);
        assertEquals(2, c.data[0]);
        assertEquals(2, GameCanvas.nDeadCreatures);

        // A creature with data[0] 2 keeps moving under updateCreatures until y is above -16, then
        // data[0] becomes 3.
        for (int i = 0; i < 100 && c.data[0] == 2; i++) GameCanvas.updateCreatures();
        assertEquals(3, c.data[0]);
        assertTrue(c.y < -16);
    }

    @Test
    public void itemsNeedTheirSupport() {
        // Cells (6, 8) and (6, 9) are filled. Row item - 1 of allowed says which of the five cells
        // accept that item.
        GameCanvas.nLevel[6][8] = 1;
        GameCanvas.nLevel[6][9] = 1;
        int[][] cells = { { 5, 8 }, { 7, 8 }, { 5, 9 }, { 4, 7 }, { 6, 9 } };
        boolean[][] allowed = {
            { true, true, true, false, false },
            { false, true, true, false, false },
            { true, false, true, false, false },
            { false, false, true, false, false },
            { false, false, true, false, false },
        };
        for (int item = 1; item <= 5; item++) {
            GameCanvas.nSelectedItem = item;
            for (int i = 0; i < cells.length; i++)
                assertEquals("item " + item + " at " + i, allowed[item - 1][i], GameCanvas.canPlaceItem(cells[i][0], cells[i][1]));
        }
    }

    @Test
    public void levelsUnpackNibblesAndCornerTiles() {
        // pLevelTiles runs to x = 2 * width, and rows 20 and 21 there hold values such as 8 and
        // 24.
        assertEquals(0, GameCanvas.nLevel[8][9]);
        assertEquals(6, GameCanvas.nLevel[9][9]);
        assertEquals(7, GameCanvas.nLevel[10][9]);
        assertEquals(8, GameCanvas.pLevelTiles[0][20]);
        assertEquals(24, GameCanvas.pLevelTiles[0][21]);
        assertEquals(24, GameCanvas.pLevelTiles[23][21]);
        assertEquals(-1, GameCanvas.pLevelTiles[0][19]);

        // Level index 5 gives other values, 25 and 26, at x 14.
        GameCanvas.setScreen(3, new int[] { 5 });
        assertEquals(25, GameCanvas.pLevelTiles[14][20]);
        assertEquals(26, GameCanvas.pLevelTiles[14][21]);

        // Every one of the 25 levels must match its width in levelInfo and fill the last corner
        // cell.
        for (int n = 0; n < 25; n++) {
            GameCanvas.setScreen(3, new int[] { n });
            int width = Resources.levelInfo[n][1];
            assertEquals(width, GameCanvas.nLevel.length);
            // Cells are built row by row, so a level cut short leaves the last corner at 0.
            assertNotEquals("level " + n, 0, GameCanvas.pLevelTiles[2 * width - 1][21]);
        }
    }

    @Test
    public void paletteIsReplacedWithStandardCrc() {
        // The image from resource 8 gets HELP_PALETTE in the chunk findChunk locates.
        byte[] png = GameCanvas.replacePalette(GameCanvas.getResource(8), GameCanvas.HELP_PALETTE);
        int at = GameCanvas.findChunk(png, 0x504C5445);
        // at points to the chunk's length field, the type follows at at + 4 and the data at at +
        // 8. The CRC over type and data, 4 + length bytes, must equal the int right after the
        // data.
        int length = GameCanvas.readInt(png, at);
        assertArrayEquals(GameCanvas.HELP_PALETTE, Arrays.copyOfRange(png, at + 8, at + 8 + GameCanvas.HELP_PALETTE.length));
        CRC32 crc = new CRC32();
        crc.update(png, at + 4, 4 + length);
        assertEquals((int) crc.getValue(), GameCanvas.readInt(png, at + 8 + length));
        assertEquals(176, GameCanvas.makeImage(png).getWidth());

        // Resource 0 makes replacePalette return null.
        assertNull(GameCanvas.replacePalette(GameCanvas.getResource(0), GameCanvas.HELP_PALETTE));
    }

    @Test
    public void saveRecordCreatesThenOverwritesRecordOne() throws Exception {
        // Deleting first, with the error ignored when no store exists, makes loadRecord see no
        // store and return null.
        try {
            RecordStore.deleteRecordStore("rules");
        } catch (Exception e) {
        }
        assertNull(GameCanvas.loadRecord("rules"));
        assertTrue(GameCanvas.saveRecord("rules", new byte[] { 1, 2 }));
        // The second save replaces record one instead of adding, so the store keeps a single
        // record.
        assertTrue(GameCanvas.saveRecord("rules", new byte[] { 3 }));
        assertArrayEquals(new byte[] { 3 }, GameCanvas.loadRecord("rules"));
        RecordStore store = RecordStore.openRecordStore("rules", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void textBreaksAtSpacesAndSkipsLines() {
        Graphics g = GameCanvas.g = Phone.screen.getGraphics();
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String text = "ONE TWO THREE FOUR ";
        // At the width of "ONE TWO ", getLineCount gives 4 for this text.
        int width = g.getFont().stringWidth("ONE TWO ");
        assertEquals(4, GameCanvas.getLineCount(text, width));

        // Skipping 2 lines still draws, while skipping 3 or 4 leaves the checked area blank.
        assertTrue(drawsSomething(text, 2, width));
        assertFalse(drawsSomething(text, 3, width));
        assertFalse(drawsSomething(text, 4, width));
    }

    /**
     * Whitens the screen, draws text after skipping skip lines into a box at the top left, and
     * reports whether any pixel in its first 20 rows and width columns changed.
     */
    private static boolean drawsSomething(String text, int skip, int width) {
        Graphics g = GameCanvas.g;
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        GameCanvas.drawText(text, skip, 0, 0, width, 100, Graphics.LEFT);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < 20; y++)
                if (Phone.pixel(x, y) != 0xffffff) return true;
        return false;
    }

    @Test
    public void itemSelectionMovesRightToWhatIsLeft() {
        // On level index 23, with pItems[0] emptied, entering state 1 selects item 2. With every
        // item gone the selection ends on 5.
        Phone.level(23);
        GameCanvas.pItems[0] = 0;
        GameCanvas.setGameState(1);
        assertEquals(2, GameCanvas.nSelectedItem);

        Arrays.fill(GameCanvas.pItems, 0);
        // State 0 comes first so the second setGameState(1) chooses afresh.
        GameCanvas.setGameState(0);
        GameCanvas.setGameState(1);
        assertEquals(5, GameCanvas.nSelectedItem);
    }
}
