/*
 * Starts the game the two ways the tests use: as the phone does, where it quits at once, and
 * behind the start check, where a first start shows the language list.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @Test
    public void startedAsThePhoneStartsItTheGameQuitsAtOnce() throws Exception
    {
        Phone.start();
        // The game thread may not exist yet when start returns, so the test waits for it before
        // joining.
        while (Phone.canvas.gameThread == null)
            Thread.sleep(1);
        Phone.canvas.gameThread.join(5000);
        assertFalse(Phone.canvas.gameThread.isAlive());
        // The reset and language events were never handled, and the host was told.
        assertEquals(2, MainCanvas.eventQueue.size());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theFirstStartAsksForTheLanguage() throws Exception
    {
        Phone.begin();
        assertEquals(java.util.Arrays.<Object>asList("Polski", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"), Phone.rows());
    }
}
