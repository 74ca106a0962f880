/*
 * Checks the story engine. A helper builds scenes from raw link pairs and runs their commands, and
 * the tests check the scene, item and switch flags they change, chapter changes and exits, and the
 * save record layout and reading. Together these show how reading, saving and resuming move
 * through chapters.
 */
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StoryTest
{
    static Map<String, byte[]> saved(byte... progress)
    {
        // The save bytes are stored exactly as given, so tests can hand in short or crafted
        // records.
        Map<String, byte[]> records = new HashMap<>(Phone.ENGLISH);
        records.put("bmg2save", progress);
        return records;
    }

    static Scene scene(int index)
    {
        return (Scene) MainCanvas.sceneTable.elementAt(index);
    }

    static ImageEntry item(int index)
    {
        return (ImageEntry) MainCanvas.itemTable.elementAt(index);
    }

    static SwitchState state(int index)
    {
        return (SwitchState) MainCanvas.stateTable.elementAt(index);
    }

    /** Runs a scene made of these links (kind, target, kind, target...). */
    static byte run(int... links)
    {
        // The links are added in argument order, and runCommands returns its result byte, for
        // example 15 when an exit link ran.
        Scene scn = new Scene();
        for (int i = 0; i < links.length; i += 2)
        {
            Link link = new Link();
            link.kind = (byte) links[i];
            link.target = (short) links[i + 1];
            scn.links.addElement(link);
        }
        return scn.runCommands();
    }

    /** A new game in English: the game data is loaded and the intro shows. */
    static Dialog newGame() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        Phone.key(Phone.FIRE);
        return (Dialog) Phone.widget(0);
    }

    @Test
    public void aNewGameTellsTheIntroThenThePhotoTextInTheChosenLanguageThenOpensThePuzzle() throws Exception
    {
        // Config {1, 0} selects Polish, so the story text comes from that language's strings.
        Phone.mainMenu(Collections.singletonMap("bmg2conf", new byte[] { 1, 0 }));
        Phone.key(Phone.FIRE);
        Dialog dialog = (Dialog) Phone.widget(0);
        assertEquals("Witaj w akademii! Dziewczyny czekaj\u0105 na ciebie w ogrodzie.", Phone.text(dialog.message.lines));
        assertFalse(item(0).enabled);
        // FIRE is pressed until scene 0's pages are done. Its commands then enable item 0, and the
        // next triggered scene's text shows.
        while (dialog.message.getScene() == scene(0))
            Phone.key(Phone.FIRE);
        assertEquals("Kto\u015b podar\u0142 zdj\u0119cie klasowe. Z\u0142\u00f3\u017c je, zanim zadzwoni dzwonek!", Phone.text(dialog.message.lines));
        assertTrue(item(0).enabled);
        assertEquals(ShuffleScreen.class, Phone.read().getClass());
    }

    @Test
    public void progressIsSavedWhenThePuzzleChapterStartsAndTheMainMenuThenOffersResume() throws Exception
    {
        newGame();
        assertNull(Phone.records().get("bmg2save"));
        Phone.read();
        // The save is written only once the puzzle chapter starts: chapter 1, scene bits 15, item
        // bits 1, switch bits 0.
        assertArrayEquals(new byte[] { 0, 1, 15, 1, 0 }, Phone.records().get("bmg2save"));
        // The pause menu's second row quits to the main menu.
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("Resume", Phone.rows().get(0));
        // Item 0 is cleared so that Resume has to restore it from the save.
        item(0).enabled = false;
        Phone.key(Phone.FIRE);
        assertTrue(item(0).enabled);
    }

    @Test
    public void resumeReopensTheSavedChapterWithItsFlags() throws Exception
    {
        // Save layout: byte 1 is the chapter, byte 2 the scene unlock bits, byte 3 the item bits,
        // byte 4 the switch bits. Here 31 unlocks scenes 0 to 4, 2 enables only item 1, and 1
        // enables only switch 0.
        Phone.mainMenu(saved((byte) 0, (byte) 1, (byte) 31, (byte) 2, (byte) 1));
        Phone.key(Phone.FIRE);
        assertEquals(ShuffleScreen.class, Phone.widget(0).getClass());
        assertSame(MainCanvas.unitTable.elementAt(1), MainCanvas.savedUnit);
        assertTrue(scene(4).unlocked);
        assertTrue(item(1).enabled);
        assertFalse(item(0).enabled);
        assertTrue(state(0).enabled);
        assertFalse(state(1).enabled);
    }

    @Test
    public void resumingASaveThatCannotBeReadGoesBackToTheMainMenu() throws Exception
    {
        // A one-byte save cannot be read, so no chapter is set and the main menu stays, still
        // offering Resume.
        Phone.mainMenu(saved((byte) 0));
        Phone.key(Phone.FIRE);
        assertNull(MainCanvas.savedUnit);
        assertEquals("Resume", Phone.rows().get(0));
    }

    @Test
    public void theEndingTellsTheEndTextThenDeletesTheSaveAndOpensTheMainMenu() throws Exception
    {
        // Chapter 2 tells the ending. Reading it through deletes the save, so the main menu starts
        // with New Game again.
        Phone.mainMenu(saved((byte) 0, (byte) 2, (byte) 31, (byte) 0, (byte) 1));
        Phone.key(Phone.FIRE);
        assertEquals("That is all for today. See you in the next episode!", Phone.text(((Dialog) Phone.widget(0)).message.lines));
        Phone.read();
        assertNull(Phone.records().get("bmg2save"));
        assertEquals("New Game", Phone.rows().get(0));
    }

    @Test
    public void theRightSoftKeyLeavesAStoryChapter() throws Exception
    {
        newGame();
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("New Game", Phone.rows().get(0));
    }

    @Test
    public void linksSetSwitchesAndSceneAndItemFlags() throws Exception
    {
        newGame();
        // Kinds 1 and 10 enable switch 1 and unlock scene 4, kind 3 triggers it, kind 13 disables
        // item 0, and kind 12 enables item 1. With no chapter or exit link the result is -1.
        assertEquals(-1, run(1, 1, 10, 4, 3, 4, 13, 0, 12, 1, 12, -1));
        assertTrue(state(1).enabled);
        assertTrue(scene(4).unlocked);
        assertTrue(scene(4).triggered);
        assertFalse(item(0).enabled);
        assertTrue(item(1).enabled);
        // Kinds 2, 11 and 4 undo switch 1 and scene 4, and a second 11 and 3 leave scene 2
        // untriggered.
        run(2, 1, 11, 4, 4, 4, 11, 2, 3, 2);
        assertFalse(state(1).enabled);
        assertFalse(scene(4).unlocked);
        assertFalse(scene(4).triggered);
        assertFalse(scene(2).triggered);
    }

    @Test
    public void linksResetAChaptersScenesAndItems() throws Exception
    {
        newGame();
        run(3, 0, 3, 1, 12, 0, 3, 2, 12, 1, 3, 3, 3, 4);
        // Kind 8 untriggers chapter 0's scenes 0 and 1 but leaves item 0 enabled. Kind 14 disables
        // it, and kind 9 clears chapter 1's scenes 2 and 3 and item 1.
        run(8, 0);
        assertFalse(scene(0).triggered || scene(1).triggered);
        assertTrue(item(0).enabled);
        run(14, 0);
        assertFalse(item(0).enabled);
        run(9, 1);
        assertFalse(scene(2).triggered || scene(3).triggered || item(1).enabled);
    }

    @Test
    public void aChapterLinkStartsItAndAnExitLinkWins() throws Exception
    {
        newGame();
        // A chapter link followed by exit link 7 returns 15 and records 7 as the pending exit. A
        // chapter link alone returns 0, sets savedUnit, and a Dialog for it shows two frames
        // later.
        assertEquals(15, run(0, 1, 15, 7));
        assertEquals(7, Scene.pendingExit);
        assertEquals(0, run(0, 2));
        assertSame(MainCanvas.unitTable.elementAt(2), MainCanvas.savedUnit);
        Phone.frames(2);
        assertSame(MainCanvas.unitTable.elementAt(2), ((Dialog) Phone.widget(0)).chapter);
    }

    @Test
    public void progressFlagsAreWrittenAndReadBack() throws Exception
    {
        newGame();
        for (int i = 0; i < 5; i++)
            scene(i).unlocked = i % 2 == 0;
        item(0).enabled = true;
        state(1).enabled = true;
        MainCanvas.savedUnit = (Chapter) MainCanvas.unitTable.elementAt(2);
        // Event 38 writes the save from savedUnit and the flags. Scenes 0, 2 and 4 give 1 + 4 + 16
        // = 21, item 0 gives 1, and switch 1 gives 2.
        MainCanvas.postEvent(new Event((short) 38));
        Phone.frames(2);
        assertArrayEquals(new byte[] { 0, 2, 21, 1, 2 }, Phone.records().get("bmg2save"));
        // Event 42 reads the record back into savedUnit and every flag.
        MainCanvas.postEvent(new Event((short) 42));
        Phone.frames(2);
        assertSame(MainCanvas.unitTable.elementAt(2), MainCanvas.savedUnit);
        for (int i = 0; i < 5; i++)
            assertEquals(i % 2 == 0, scene(i).unlocked);
        assertTrue(item(0).enabled && !item(1).enabled);
        assertTrue(!state(0).enabled && state(1).enabled);
    }

    @Test
    public void aChapterTriggersItsVisibleUnlockedScenes() throws Exception
    {
        newGame();
        // A locked scene stays untriggered even though newGame already cleared it, while a
        // visible, unlocked one is triggered.
        scene(0).unlocked = false;
        scene(1).visible = true;
        ((Chapter) MainCanvas.unitTable.elementAt(0)).updateVisibility();
        assertFalse(scene(0).triggered);
        assertTrue(scene(1).triggered);
    }
}
