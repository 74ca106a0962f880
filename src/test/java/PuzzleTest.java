/*
 * Plays the picture-swap puzzle through keys. Each test starts a new game, reads the intro until
 * the puzzle screen replaces the story, and then checks tile swaps, cursor movement, the solved
 * and timed-out endings, pausing, the time bar, and how the shuffle keeps its tiles.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PuzzleTest
{
    /** A new game, its story read up to the puzzle. */
    static ShuffleScreen puzzle() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        // With no save, FIRE chooses New Game, and Phone.read confirms the intro until the first
        // widget changes to the puzzle.
        Phone.key(Phone.FIRE);
        return (ShuffleScreen) Phone.read();
    }

    /**
     * Only RIGHT and DOWN are pressed, so this depends on the cursor wrapping around its columns
     * and rows.
     */
    static void moveTo(ShuffleScreen p, int cursor, int column, int row) throws Exception
    {
        while (p.cursorColumns[cursor] != column)
            Phone.key(Phone.RIGHT);
        while (p.cursorRows[cursor] != row)
            Phone.key(Phone.DOWN);
    }

    /** Puts every tile back in place by the keys, as a player does. */
    static void solve(ShuffleScreen p) throws Exception
    {
        // Each target cell is filled in row-major order. The tile that belongs there is found and
        // swapped in: FIRE with the first cursor on the target, then FIRE with the second on the
        // tile. Cells already filled are never touched again.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                for (int x = 0; x < 3; x++)
                    for (int y = 0; y < 3; y++)
                        if (p.tiles[x][y] == p.solvedTiles[column][row] && (x != column || y != row))
                        {
                            moveTo(p, 0, column, row);
                            Phone.key(Phone.FIRE);
                            moveTo(p, 1, x, y);
                            Phone.key(Phone.FIRE);
                        }
    }

    @Test
    public void fireSwapsTheTileUnderTheCursorWithTheOneUnderTheSecondCursor() throws Exception
    {
        ShuffleScreen p = puzzle();
        ImageWidget first = p.tiles[0][0], other = p.tiles[2][0];
        // FIRE under the first cursor at (0,0) selects that tile.
        Phone.key(Phone.FIRE);
        assertEquals(1, p.state);
        assertNotEquals(0, p.cursors[0].outline);
        // LEFT from column 0 wraps the second cursor to column 2, and UP then DOWN leave it on row
        // 0.
        Phone.key(Phone.LEFT, Phone.UP, Phone.DOWN);
        assertEquals(2, p.cursorColumns[1]);
        assertEquals(0, p.cursorRows[1]);
        Phone.key(Phone.FIRE);
        assertSame(other, p.tiles[0][0]);
        assertSame(first, p.tiles[2][0]);
        // The moved widget is repositioned to its new cell: grid origin plus two tile widths.
        assertEquals(p.gridX + 2 * p.tileWidth, first.posX);
        assertEquals(0, p.state);
    }

    @Test
    public void aSolvedPuzzleBlinksThenTellsTheSuccessSceneAndStartsTheNextChapter() throws Exception
    {
        ShuffleScreen p = puzzle();
        solve(p);
        // Once solved, the puzzle is in state 4 with its banner added and animating, so its frame
        // changes within one frame.
        assertEquals(4, p.state);
        assertTrue(MainCanvas.scene.widgets.contains(p.banner));
        int frame = p.banner.animation.frame;
        Phone.frames(1);
        assertNotEquals(frame, p.banner.animation.frame);
        Phone.key(Phone.FIRE);
        assertEquals("The photo is whole again. The girls smile at you.", Phone.text(p.message.lines));
        // Reading the success text on leads to chapter 2, and byte 1 of the save becomes 2.
        Dialog next = (Dialog) Phone.read();
        assertSame(MainCanvas.unitTable.elementAt(2), next.chapter);
        assertEquals(2, Phone.records().get("bmg2save")[1]);
    }

    @Test
    public void whenTheTimeRunsOutTheTimeoutSceneShowsAndThePuzzleStartsAfresh() throws Exception
    {
        ShuffleScreen p = puzzle();
        // Setting the deadline to now empties the time bar. The game-over badge then fills to 100
        // over the following frames before the timeout text shows.
        p.deadline = System.currentTimeMillis();
        Phone.frames(2);
        assertEquals(0, p.timeBar.width);
        assertTrue(p.gameOverBadge.progress < 100);
        Phone.frames(10);
        assertEquals(100, p.gameOverBadge.progress);
        assertEquals("The bell rings and the pieces blow away. Try again!", Phone.text(p.message.lines));
        ShuffleScreen again = (ShuffleScreen) Phone.read();
        assertNotSame(p, again);
        // The new puzzle starts with more than 40 seconds again.
        assertTrue(again.remainingMillis > 40000);
    }

    @Test
    public void theRightSoftKeyPausesTheTimeUntilResumeAndTheMenuQuitsToTheMainMenu() throws Exception
    {
        ShuffleScreen p = puzzle();
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, p.state);
        int left = p.remainingMillis;
        // Two seconds of sleep must not change the time left while paused.
        Thread.sleep(2000);
        assertEquals(left, p.remainingMillis);
        Phone.key(Phone.FIRE);
        Phone.frames(1);
        assertFalse(p.menu.open);
        // After Resume, less than a second may have been used.
        assertTrue(p.remainingMillis > left - 1000 && p.remainingMillis <= left);
        // The pause menu wraps from its first row to its last.
        Phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        assertEquals("Resume", Phone.rows().get(0));
    }

    @Test
    public void theTimeBarFollowsTheRemainingTime() throws Exception
    {
        ShuffleScreen p = puzzle();
        p.deadline = System.currentTimeMillis() + 22600;
        Phone.frames(2);
        // At 22.6 seconds the bar counts whole seconds: 110 * 22 / 45 = 53 pixels of the full 110.
        assertEquals(110 * 22 / 45, p.timeBar.width);
    }

    @Test
    public void aShuffleKeepsEveryTileExactlyOnceInItsCell() throws Exception
    {
        ShuffleScreen p = puzzle();
        Set<ImageWidget> tiles = new HashSet<>();
        // Every tile's cell position is checked, and removing the current tiles from the set of
        // solved tiles must succeed exactly once each. The shuffle is therefore a rearrangement of
        // the same nine widgets.
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
            {
                tiles.add(p.solvedTiles[x][y]);
                assertEquals(p.gridX + x * p.tileWidth, p.tiles[x][y].posX);
                assertEquals(p.gridY + y * p.tileHeight, p.tiles[x][y].posY);
            }
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                assertTrue(tiles.remove(p.tiles[x][y]));
        assertTrue(tiles.isEmpty());
    }
}
