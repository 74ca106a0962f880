/*
 * Drives the menus end to end in the headless emulator. Each test starts a fresh game through
 * Phone.begin or Phone.mainMenu with chosen record stores, presses keys frame by frame, and then
 * reads the selected menu's rows, a banner's or text box's lines, or the saved records.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

public class MenuTest
{
    /**
     * The first line of each main-menu row when no save exists; cursor rows 0 to 5 in that order.
     */
    static final List<Object> MAIN = Arrays.<Object>asList("New Game", "Options", "Help", "About Game", "More Games", "Quit");

    static Map<String, byte[]> withSave()
    {
        // ENGLISH is an unmodifiable singleton map, so it is copied before the save record is
        // added.
        Map<String, byte[]> records = new HashMap<>(Phone.ENGLISH);
        records.put("bmg2save", new byte[] { 0, 1, 15, 0, 0 });
        return records;
    }

    @Test
    public void theChosenLanguageIsSavedAndASavedOneGoesStraightToTheSplash() throws Exception
    {
        Phone.begin();
        // No config record exists, so the language list shows first. DOWN and FIRE choose its
        // second row, and the config is written as {3, 0]. The splash banner, widget 1, then uses
        // that language.
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new byte[] { 3, 0 }, Phone.records().get("bmg2conf"));
        assertEquals("\u041d\u0430\u0436\u043c\u0438 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443", Phone.text(((Banner) Phone.widget(1)).lines));

        // With a config record already stored, the language list is skipped and the splash shows
        // at once in the stored language.
        Phone.begin(Collections.singletonMap("bmg2conf", new byte[] { 1, 0 }));
        assertEquals("Wci\u015bnij dowolny klawisz", Phone.text(((Banner) Phone.widget(1)).lines));
    }

    @Test
    public void theSplashOpensTheMainMenuByFireOrTheLeftSoftKey() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        assertEquals(MAIN, Phone.rows());
        Phone.begin(Phone.ENGLISH);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(MAIN, Phone.rows());
    }

    @Test
    public void theMainMenuOffersResumeWithASaveAndChoosesByFireOrTheLeftSoftKey() throws Exception
    {
        Phone.mainMenu(withSave());
        // A save adds Resume at the top, so every other row moves down by one.
        assertEquals(Arrays.<Object>asList("Resume", "New Game", "Options", "Help", "About Game", "More Games", "Quit"), Phone.rows());

        Phone.mainMenu(Phone.ENGLISH);
        // From row 0, DOWN, DOWN and UP end on row 1, Options.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.FIRE);
        assertEquals(Arrays.<Object>asList("Language"), Phone.rows());
        // Going back resets the main-menu cursor to row 0, so two DOWNs reach Help and the left
        // soft key chooses it. The double space is an empty line between the heading and the text.
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals("Controls  Use 2, 4, 6 and 8 keys to navigate and 5 to execute.", Phone.text(((TextBox2) MainCanvas.scene.leftHandler).lines));
    }

    @Test
    public void optionsSaveTheLanguageAndTheRightSoftKeyGoesBack() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        // DOWN and FIRE open Options, and the second FIRE opens the language list.
        Phone.key(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(Arrays.<Object>asList("Polski", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"), Phone.rows());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Arrays.<Object>asList("Language"), Phone.rows());
        // FIRE reopens the list and FIRE picks Polski. It is saved as {1, 0}, and the menus redraw
        // in that language.
        Phone.key(Phone.FIRE, Phone.FIRE);
        assertArrayEquals(new byte[] { 1, 0 }, Phone.records().get("bmg2conf"));
        assertEquals(Arrays.<Object>asList("J\u0119zyk"), Phone.rows());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Nowa Gra", Phone.rows().get(0));
    }

    @Test
    public void helpAndAboutArePagedAndTheRightSoftKeyReturns() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, ((TextBox2) MainCanvas.scene.rightHandler).page);
        // Back on the main menu, three DOWNs reach About Game. RIGHT and LEFT then turn its pages.
        Phone.key(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        TextBox2 about = (TextBox2) MainCanvas.scene.rightHandler;
        assertTrue(Phone.text(about.lines).startsWith("Bad Manga Girls 2"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, about.page);
        Phone.key(Phone.LEFT);
        assertEquals(0, about.page);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(MAIN, Phone.rows());
    }

    @Test
    public void moreGamesStepsThroughThePreviewsAndWraps() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        // UP does nothing at row 0, so four DOWNs reach More Games. Three RIGHTs go 1, 2, then
        // wrap to 0, and LEFT from 0 wraps to 2.
        Phone.key(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int[] expected = { 1, 2, 0, 2 };
        int[] keys = { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT };
        for (int i = 0; i < keys.length; i++)
        {
            Phone.key(keys[i]);
            ImageWidget preview = (ImageWidget) Phone.widget(11);
            assertNotNull(preview.backdrop);
            // Element 1 of each preview's image-table entry is the image object the widget must
            // hold.
            assertSame(((Object[]) MainCanvas.imageTable.elementAt(MainCanvas.game1ImageId + expected[i]))[1], preview.image);
        }
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(MAIN, Phone.rows());
    }

    @Test
    public void quitAsksAndTheLeftSoftKeyEndsTheGame() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        // The right soft key on the main menu asks to quit, and a second right soft key cancels
        // the question.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Quit the game?", Phone.text(((Banner) Phone.widget(1)).lines));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(MAIN, Phone.rows());
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Only the key press is sent here: Phone.key would wait for frames and throw once the game
        // loop has stopped.
        Phone.canvas.keyPressed(Phone.SOFT_LEFT);
        Phone.canvas.gameThread.join(5000);
        assertFalse(Phone.canvas.gameThread.isAlive());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aNewGameOverASaveAsksFirst() throws Exception
    {
        Phone.mainMenu(withSave());
        Phone.key(Phone.DOWN, Phone.FIRE);
        // The question is compared through the same wrapping at width 128, so the test does not
        // depend on the text's wording.
        assertEquals(Phone.text(Banner.wrap(MainCanvas.getText(21), 128)), Phone.text(((Banner) Phone.widget(1)).lines));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Resume", Phone.rows().get(0));
        // DOWN and FIRE ask again, and the left soft key agrees. The save is deleted and a story
        // chapter opens.
        Phone.key(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertNull(Phone.records().get("bmg2save"));
        assertEquals(Dialog.class, Phone.widget(0).getClass());
    }

    @Test
    public void aHeldDirectionRepeatsUntilItIsReleased() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        Menu menu = (Menu) MainCanvas.scene.selectHandler;
        // The key is held for 13 frames without a release. The repeat must carry the cursor to at
        // least row 2, where one press would only reach row 1. Two frames let the release be
        // handled before the cursor is sampled.
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.frames(13);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.frames(2);
        int cursor = menu.cursor;
        assertTrue(cursor >= 2);
        Phone.frames(10);
        assertEquals(cursor, menu.cursor);
    }

    @Test
    public void aSoftKeyWithAnotherCodeIsFoundByItsName() throws Exception
    {
        Phone.begin(Phone.ENGLISH);
        Field code = J2SEButton.class.getDeclaredField("keyCode");
        code.setAccessible(true);
        J2SEButton soft = null;
        for (Object button : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) button).getName().equals("SOFT1"))
                soft = (J2SEButton) button;
        // The SOFT1 button is given another key code. Pressing that code still opens the main menu
        // from the splash, so the left soft key is found by the button's name and not by -6.
        code.setInt(soft, -21);
        try
        {
            Phone.key(-21);
            assertEquals(MAIN, Phone.rows());
        }
        finally
        {
            // The device is restored so that later tests still press the left soft key with -6.
            code.setInt(soft, Phone.SOFT_LEFT);
        }
    }

    @Test
    public void theMenuCursorStopsAtTheEnds() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        Menu menu = (Menu) MainCanvas.scene.selectHandler;
        Phone.key(Phone.UP);
        assertEquals(0, menu.cursor);
        // Six DOWNs from row 0 would reach row 6, but the cursor stops at row 5, the last of six
        // rows.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, menu.cursor);
    }

    @Test
    public void pagedTextStopsAtBothEnds() throws Exception
    {
        Phone.mainMenu(Phone.ENGLISH);
        Phone.key(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT);
        TextBox2 about = (TextBox2) MainCanvas.scene.rightHandler;
        assertEquals(0, about.page);
        Phone.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // There are eight lines per page, so the last page is (lines - 1) / 8: for example, 20
        // lines give pages 0 to 2. Extra RIGHTs stay there.
        assertEquals((about.lines.size() - 1) / 8, about.page);
    }

    @Test
    public void aBannerWrapsToItsWidth() throws Exception
    {
        Phone.begin();
        // The text is wrapped to 60 pixels. The blank line from "\n\n" shows up as a double space
        // once the lines are joined.
        Banner banner = new Banner("Use 2, 4, 6 and 8 keys to navigate\n\nand 5 to execute.", 60);
        assertEquals("Use 2, 4, 6 and 8 keys to navigate  and 5 to execute.", Phone.text(banner.lines));
        int widest = 0;
        for (Object line : banner.lines)
        {
            int width = Banner.font.stringWidth((String) line);
            // A line may only be wider than 60 pixels when it is a single word with no space to
            // break at.
            assertTrue(line + " is too wide", width <= 60 || ((String) line).indexOf(' ') < 0);
            widest = Math.max(widest, width);
        }
        assertEquals(widest, banner.width);
        assertTrue(banner.lines.size() > 4);
    }
}
