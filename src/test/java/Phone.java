import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts BMG2 in MicroEmulator's headless phone, presses its keys and reads its record stores. */
public class Phone
{
    /**
     * Key codes passed to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * A language record that makes the game English.
     */
    public static final Map<String, byte[]> ENGLISH = java.util.Collections.singletonMap("bmg2conf", new byte[] { 0, 0 });

    public static BMG2 midlet;
    public static MainCanvas canvas;

    /** Starts BMG2 as the phone does: without gmg-enabled it quits at once. */
    public static void start()
    {
        Headless.main(new String[] { "--usesystemclassloader", "BMG2" });
        midlet = (BMG2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /**
     * Starts BMG2 in Headless's phone with these record stores and begins behind the gmg-enabled check:
     * run() is held in loadConfig(), after loadResources() has set quitting, and quitting is cleared there.
     */
    public static void begin(Map<String, byte[]> records) throws Exception
    {
        // The phone runs one game at a time.
        if (canvas != null && canvas.gameThread != null)
        {
            // Setting quitting ends the running loop. The join makes sure two games never share
            // MainCanvas's statics.
            canvas.quitting = true;
            canvas.gameThread.join();
        }
        // A static, so it would otherwise keep the last test's language.
        MainCanvas.languageIndex = 0;
        Common emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "BMG2")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        RecordStoreManager rms = emulator.getRecordStoreManager();
        for (Map.Entry<String, byte[]> r : records.entrySet())
        {
            // Each store gets one record, id 1, which records() reads back.
            RecordStore store = rms.openRecordStore(r.getKey(), true);
            store.addRecord(r.getValue(), 0, r.getValue().length);
            store.closeRecordStore();
        }
        // While this lock is held, the game thread blocks when loadConfig reaches the record
        // stores. That lets quitting be cleared after loadResources has set it, and before the
        // loop reads it.
        synchronized (field(rms, "recordStores"))
        {
            emulator.initMIDlet(true);
            midlet = (BMG2) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            while (canvas.gameThread == null || !Arrays.toString(canvas.gameThread.getStackTrace()).contains("loadConfig"))
                Thread.sleep(1);
            canvas.quitting = false;
        }
        // Lets the first screen be built before any key.
        frames(3);
    }

    public static void begin() throws Exception
    {
        begin(new Hashtable<String, byte[]>());
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) throws InterruptedException
    {
        for (int i = 0; i < n; i++)
        {
            long start = canvas.frameStartTime;
            // frameStartTime changes once per frame. Polling gives up after about 5000
            // one-millisecond sleeps, or as soon as the thread dies.
            for (int t = 0; start == canvas.frameStartTime; t++)
            {
                if (t > 5000 || !canvas.gameThread.isAlive())
                    throw new AssertionError("the game loop stopped");
                Thread.sleep(1);
            }
        }
    }

    /** Presses and releases a key, then lets the loop handle it. */
    public static void key(int... codes) throws InterruptedException
    {
        for (int code : codes)
        {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            // Two frames per key, so the next key meets the screen the last one led to.
            frames(2);
        }
    }

    /** Begins with these records and opens the main menu from the splash. */
    public static void mainMenu(Map<String, byte[]> records) throws Exception
    {
        begin(records);
        key(FIRE);
    }

    public static BaseScreen widget(int index)
    {
        return (BaseScreen) MainCanvas.scene.widgets.elementAt(index);
    }

    /** Confirms the message's pages until the screen's first widget is another one. */
    public static BaseScreen read() throws InterruptedException
    {
        BaseScreen first = widget(0);
        // At most 40 presses, so a screen that never changes fails instead of looping forever.
        for (int i = 0; i < 40 && widget(0) == first; i++)
            key(FIRE);
        return widget(0);
    }

    /** The first line of each row of the menu that fire chooses from. */
    public static List<Object> rows()
    {
        List<Object> result = new ArrayList<>();
        for (Object label : ((Menu) MainCanvas.scene.selectHandler).labels)
            result.add(((Banner) label).lines.elementAt(0));
        return result;
    }

    /** A text's lines joined by spaces. */
    public static String text(java.util.Vector lines)
    {
        StringBuilder result = new StringBuilder();
        for (Object line : lines)
            result.append(result.length() == 0 ? "" : " ").append(line);
        return result.toString();
    }

    /** The saved record stores, by name. */
    public static Map<String, byte[]> records() throws Exception
    {
        Map<String, byte[]> result = new Hashtable<>();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists.
        for (int i = 0; names != null && i < names.length; i++)
        {
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            // Only record 1 is read, the one begin writes.
            result.put(names[i], store.getRecord(1));
            store.closeRecordStore();
        }
        return result;
    }

    private static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
