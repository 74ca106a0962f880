/*
 * Runs the whole game on one canvas. The game thread, started from showNotify, loads a fixed set
 * of images, sprites and animations. It then loops once per pass: it turns one-shot key flags into
 * calls on the current scene's handler widgets, and it drains an event queue whose entries either
 * rebuild the scene (splash, menus, options, help, about, preview, quit and confirmation screens)
 * or load and save data. Each pass ends by updating, painting and pacing itself to at least 50 ms.
 * Key callbacks on the UI thread only set flags, while other code posts Event objects through
 * postEvent; compound events fan out into further queued events that are handled in order within
 * the same drain. Game data is parsed from a tagged binary resource into static tables, with data
 * images and sprites appended after the startup ones. Settings and packed progress bits live in
 * record stores, and cached images and sprites are created on first use and dropped by unloadAll
 * whenever an event rebuilds the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable
{
    // Language.
    public static byte languageIndex = 0;

    // Ids of images used game-wide.
    public static short fontImageId = 0;
    /**
     * Image table indices; loadResources overwrites both font defaults with the indices that
     * addImage actually returns.
     */
    public static short font2ImageId = 1;
    /**
     * Index of the first of three preview images added back to back; the preview screen adds
     * previewIndex 0 to 2 to it, so those three addImage calls must stay consecutive.
     */
    public static short game1ImageId;

    // Sprite ids.
    public static short fontSpriteSheet;
    /**
     * Indices into spriteTable returned by addSprite in loadResources; they stay valid across
     * loadGameData because spriteTable is only cut back to fixedSpriteCount, never below.
     */
    public static short font2SpriteSheet;
    /**
     * Sprite of 3x3 frames: the preview screen rotates frame 0 for the four corners and stretches
     * frame 1 along the four sides.
     */
    public static short scrollBorderSprite;
    public static short scrollBorderCloudSprite;
    public static short scrollButtonsSprite;
    public static short menuIconHlSprite;
    /**
     * Cut into 10x10 frames; main menu items use frame 0, except the quit item, which uses frame
     * 2.
     */
    public static short menuIconsSprite;
    public static short splashSprite;
    /**
     * Cut into 12x12 frames; frame 0 is always placed bottom-left, while frames 1 and 2 are placed
     * bottom-right.
     */
    public static short softKeysSprite;
    public static short timebarSprite;
    public static short hourglassSprite;
    public static short gameOverSprite;

    // Animation ids.
    public static short fontAnimId = 0;

    /**
     * Millisecond timestamps taken at the start and end of each loop pass; frameDuration decides
     * how long run sleeps.
     */
    public long frameStartTime, frameEndTime, frameDuration;

    /**
     * Set in the constructor; loadResources reads an application property through it, and run ends
     * the application through it.
     */
    public static BMG2 midlet;

    /**
     * Created and started on the first showNotify only and never cleared, so later showNotify
     * calls do not start a second loop.
     */
    public Thread gameThread;

    /**
     * Checked at the top of each loop pass; once true, the current pass finishes and run ends
     * through the midlet.
     */
    public boolean quitting;
    /**
     * Queue of Event objects, oldest at index 0; every access locks the Vector itself, since posts
     * can come from UI callbacks such as sizeChanged while the game thread drains it.
     */
    public static Vector eventQueue;
    /**
     * Fixed at 128 by 128 in loadResources, with the center at 64,64; every layout here and the
     * size-prefixed sprite keys in game data use these values.
     */
    public static int screenWidth, screenHeight, centerX, centerY;
    /**
     * One-shot press flags, set by keyPressed or by key events; the next loop pass calls the
     * matching scene handler once and clears the flag.
     */
    public boolean leftHeld, rightHeld, upHeld, downHeld, fireHeld,
                   softLeftHeld, softRightHeld;
    /**
     * True while a direction key is down; cleared on release, by events 10 to 13 or by clearInput.
     * While true, the loop re-raises the matching held flag periodically.
     */
    public boolean upRepeating, downRepeating, leftRepeating, rightRepeating;
    /**
     * Pass counters for auto-repeat, started at -5 on each press; the repeat check at the end of
     * the loop counts them up.
     */
    public int upRepeatCount, downRepeatCount, leftRepeatCount, rightRepeatCount;
    /**
     * Created in loadResources, so random must not be called before the game thread has run it.
     */
    public static Random rng;
    /**
     * Selects which of the three preview images event 28 shows; events 29 and 30 keep it between 0
     * and 2.
     */
    public int previewIndex = 0;

    // Graphics context.
    public Graphics graphics;

    // A. Resource tables.
    public static Screen scene;
    /**
     * Game data strings in the current language only, in the order the kind-4 records appear;
     * cleared by loadGameData.
     */
    public static Vector stringTable;
    /**
     * The Image slot stays null until getImage loads it, and unloadAll empties it again; the
     * filename is kept for reloading.
     */
    public static Vector imageTable;        // Object[], String filename, Image image.
    /**
     * A frame size of 0 means the whole image is one frame; the Sprite slot is filled by getSprite
     * and emptied by unloadAll or unloadSprite.
     */
    public static Vector spriteTable;       // Object[], short imageIndex, short frameWidth, short frameHeight, Sprite sprite.
    /**
     * The Animation slot is rebuilt by each getAnimation call and disposed by unloadAll.
     */
    public static Vector animationTable;    // Object[], short spriteIndex, Animation animation.

    // B. Game data objects.
    public static Vector itemTable;
    /**
     * Scene objects from kind-11 and kind-17 records, in file order; link owner ids and the saved
     * unlocked bits both index this table.
     */
    public static Vector sceneTable;
    /**
     * Chapter objects from kind-15 records, in file order; the current-unit record and the saved
     * unit index both refer to positions here.
     */
    public static Vector unitTable;
    /**
     * SwitchState objects from kind-8 and kind-18 records; their enabled flags are stored as
     * progress bits.
     */
    public static Vector stateTable;
    /**
     * Entity objects from kind-16 records; those named PLAYER and NARRATOR are also kept in the
     * fields below.
     */
    public static Vector entityTable;

    // Current objects.
    public static Chapter currentUnit, savedUnit;

    // Data characters.
    public static Entity playerEntity;
    /**
     * Null until a kind-16 record with that name is read; loadGameData resets it first.
     */
    public static Entity narratorEntity;

    // Number of images and sprites loaded at startup. Game data resources are appended after them.
    public static int fixedImageCount = 0;
    /**
     * Counts taken after loadResources: 16 images and 13 sprites with the calls there.
     * loadGameData cuts both tables back to these counts, so data resources never pile up across
     * reloads.
     */
    public static int fixedSpriteCount = 0;

    // User settings.
    public static Hashtable settings;
    /**
     * Stored in the config record right after the language index; loadConfig sets it, and
     * saveConfig writes it back.
     */
    public static boolean soundEnabled;

    // **********************************
    //  ROUTINES
    // **********************************

    public MainCanvas(BMG2 _midlet)
    {
        // Passing false keeps keyPressed and keyReleased called for every key instead of
        // suppressing game keys, and all input here comes through those callbacks.
        super(false);

        // Init.
        MainCanvas.midlet = _midlet;
        // Created here rather than in run, so postEvent works from sizeChanged even before the
        // game thread has started.
        MainCanvas.eventQueue = new Vector(10, 10);             // Event queue. Enqueue in any incoming events.
        // Holds UI settings such as the language menu's selected index under the key menu.3.index.
        MainCanvas.settings = new Hashtable(10);
        this.setFullScreenMode(true);
        this.quitting = false;
    }

    /**
     * Runs once on the game thread at the start of run, before any event is handled; every static
     * table and startup entry must exist before the first scene event arrives.
     */
    private void loadResources()
    {
        // A. Resource tables.
        MainCanvas.stringTable = new Vector(100, 50);
        MainCanvas.imageTable = new Vector(100, 50);
        MainCanvas.spriteTable = new Vector(100, 50);
        MainCanvas.animationTable = new Vector(2, 1);

        // B. Game data objects.
        itemTable = new Vector(100, 50);
        sceneTable = new Vector(100, 50);
        unitTable = new Vector(100, 50);
        stateTable = new Vector(20, 5);
        entityTable = new Vector(10, 5);

        // Images.
        MainCanvas.fontImageId = MainCanvas.addImage("font.png");
        MainCanvas.font2ImageId = MainCanvas.addImage("font2.png");

        // game1, game2 and game3 get three consecutive indices, which the preview screen relies on
        // when it adds previewIndex to game1ImageId.
        MainCanvas.game1ImageId = MainCanvas.addImage("game1.png");
        MainCanvas.addImage("game2.png");
        MainCanvas.addImage("game3.png");

        // Sprites.
        MainCanvas.fontSpriteSheet = MainCanvas.addSprite(MainCanvas.fontImageId, 6, 10);
        MainCanvas.font2SpriteSheet = MainCanvas.addSprite(MainCanvas.font2ImageId, 6, 10);
        // The image and its sprite are added in one expression, so the image index passed on is
        // the one just appended.
        MainCanvas.scrollBorderSprite = MainCanvas.addSprite(MainCanvas.addImage("scroll_border.png"), 3, 3);
        MainCanvas.scrollBorderCloudSprite = MainCanvas.addSprite(MainCanvas.addImage("scroll_border_cloud.png"));

        MainCanvas.scrollButtonsSprite = MainCanvas.addSprite(MainCanvas.addImage("scroll_buttons.png"), 10, 10);
        MainCanvas.splashSprite = MainCanvas.addSprite(MainCanvas.addImage("splash1.png"));
        MainCanvas.addSprite(MainCanvas.addImage("menu_background.png"));
        MainCanvas.menuIconHlSprite = MainCanvas.addSprite(MainCanvas.addImage("menu_icon_hl.png"));
        MainCanvas.menuIconsSprite = MainCanvas.addSprite(MainCanvas.addImage("menu_icons.png"), 10, 10);
        MainCanvas.softKeysSprite = MainCanvas.addSprite(MainCanvas.addImage("softkeys.png"), 12, 12);
        MainCanvas.timebarSprite = MainCanvas.addSprite(MainCanvas.addImage("timebar.png"), 1, 4);
        MainCanvas.hourglassSprite = MainCanvas.addSprite(MainCanvas.addImage("hourglass.png"));
        MainCanvas.gameOverSprite = MainCanvas.addSprite(MainCanvas.addImage("gameover.png"));

        // Animations.
        MainCanvas.fontAnimId = MainCanvas.addAnimation(MainCanvas.fontSpriteSheet);
        MainCanvas.addAnimation(MainCanvas.font2SpriteSheet);

        // Set lower fixed limit for pool sizes.
        MainCanvas.fixedImageCount = MainCanvas.imageTable.size();
        MainCanvas.fixedSpriteCount = MainCanvas.spriteTable.size();

        // Quit at once when the application property is missing.
        try
        {
                String value;
                // The property name is assembled from a byte array. When getAppProperty returns
                // null, quitting is set before the loop begins, so run skips the loop entirely and
                // goes straight to the midlet's destroyApp. Exceptions from the lookup are
                // ignored.
                if ((value = MainCanvas.midlet.getAppProperty(new String(new byte[]{103, 109, 103, 45, 101, 110, 97, 98, 108, 101, 100}))) == null)
                            this.quitting = true;
                else
                        value.toLowerCase().equals("true");
        }
        catch (Exception e)
        {
        }

        // Other init.
        MainCanvas.screenWidth = 128;
        // The canvas size is not queried; every layout and the game-data sprite keys are built for
        // this fixed 128x128 size.
        MainCanvas.screenHeight = 128;
        MainCanvas.centerX = MainCanvas.screenWidth / 2;
        MainCanvas.centerY = MainCanvas.screenHeight / 2;

        // The root scene spans the whole screen; each screen event empties it with clear and fills
        // it with new widgets.
        MainCanvas.scene = new Screen();
        MainCanvas.scene.setBounds(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.rng = new Random();
    }

    /**
     * Called when the canvas leaves the display; input is cleared so held or auto-repeating keys
     * do not keep acting once the canvas returns.
     */
    public final void hideNotify()
    {
        super.hideNotify();

        this.clearInput();
    }

    /**
     * The first call starts the game thread, which loads resources and runs the loop; later calls
     * find gameThread already set and only pass through to the superclass.
     */
    public final void showNotify()
    {
        super.showNotify();

        if (this.gameThread == null)
        {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Only queues event kind 1; the canvas keeps its fixed 128x128 layout either way.
     */
    public final void sizeChanged(int w, int h)
    {
        MainCanvas.postEvent(new Event((short) 1));
    }

    /**
     * Appends to the tail under the queue's lock and ignores null. Events are handled in posting
     * order on the game thread: in the next drain, or in the current one when posted from an event
     * handler.
     */
    public static void postEvent(Event e)
    {
        synchronized (MainCanvas.eventQueue)
        {
            if (e != null)
                MainCanvas.eventQueue.addElement(e);
        }
    }

    /**
     * Game thread body: loads resources, blanks the screen, queues the reset and first-screen
     * events, then loops until quitting is set. Each pass handles one-shot key flags, drains the
     * event queue, applies key repeat, updates and paints the scene, and sleeps up to a 50 ms
     * minimum.
     */
    public final void run()
    {
        this.loadResources();

        // On a GameCanvas this is the off-screen buffer; nothing drawn here appears until
        // flushGraphics copies it to the display.
        this.graphics = this.getGraphics();
        this.graphics.setColor(0x000000);
        this.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.flushGraphics();

        // Send reset event.
        MainCanvas.postEvent(new Event((short) 0));

        // Without a saved configuration ask for the language first, else show the splash screen.
        if (this.loadConfig() == false)
        {
            // No readable config means first start: event 20 shows the language menu, whose items
            // set and save the language before moving on to the splash screen.
            MainCanvas.postEvent(new Event((short) 20));
        }
        else
        {
            // With a saved config the language is already known, so the splash screen comes first.
            MainCanvas.postEvent(new Event((short) 27));
        }

        // Game loop.
        while (this.quitting == false)
        {
            // Calculate next tick.
            this.frameStartTime = System.currentTimeMillis();

            // Menu commands.
            if (this.fireHeld == true)
            {
                // Handlers are read from the scene on every pass, so a scene rebuilt in the
                // previous drain receives the key. With a null handler the press does nothing but
                // is still consumed.
                BaseScreen handler;
                if ((handler = MainCanvas.scene.selectHandler) != null)
                    handler.handleSelect();
                // Clearing after the call makes each press or repeat tick act exactly once.
                this.fireHeld = false;
            }
            if (this.softLeftHeld == true)
            {
                // The left soft key goes to fireHandler.onFire, while the fire key goes to
                // selectHandler.handleSelect.
                BaseScreen handler;
                if ((handler = MainCanvas.scene.fireHandler) != null)
                    handler.onFire();
                this.softLeftHeld = false;
            }
            if (this.softRightHeld == true)
            {
                // The right soft key goes to menuHandler.toggleMenu.
                BaseScreen handler;
                if ((handler = MainCanvas.scene.menuHandler) != null)
                    handler.toggleMenu();
                this.softRightHeld = false;
            }
            if (this.upHeld == true)
            {
                // Direction flags may come from a fresh press or from the repeat check at the end
                // of the previous pass.
                BaseScreen handler;
                if ((handler = MainCanvas.scene.upHandler) != null)
                    handler.moveUp();
                this.upHeld = false;
            }
            if (this.downHeld == true)
            {
                BaseScreen handler;
                if ((handler = MainCanvas.scene.downHandler) != null)
                    handler.moveDown();
                this.downHeld = false;
            }
            if (this.leftHeld == true)
            {
                BaseScreen handler;
                if ((handler = MainCanvas.scene.leftHandler) != null)
                    handler.moveLeft();
                this.leftHeld = false;
            }
            if (this.rightHeld == true)
            {
                BaseScreen handler;
                if ((handler = MainCanvas.scene.rightHandler) != null)
                    handler.moveRight();
                this.rightHeld = false;
            }

            // Input event queue. Update keys.
            synchronized (MainCanvas.eventQueue)
            {
                // Drains until the queue is empty, so events posted from inside this loop, such as
                // the parts of a compound event, are handled in the same pass.
                while (MainCanvas.eventQueue.isEmpty() == false)
                {
                    // The head stays in the queue while its case runs; anything a case posts goes
                    // behind it, and removeElementAt(0) afterwards removes exactly this event.
                    Event e = (Event)MainCanvas.eventQueue.elementAt(0);
                    switch (e.kind)
                    {
                        // Reset.
                        case 0:
                        {
                            // Kind 0 blanks the whole back buffer to black and flushes at once,
                            // outside the normal paint at the end of the pass.
                            this.graphics.setColor(0x000000);
                            this.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            this.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            this.flushGraphics();
                            break;
                        }
                        // Buttons.
                        case 2:
                        {
                            // Kinds 2 to 8 mirror keyPressed, so a key press can be injected
                            // through the queue.
                            this.fireHeld = true;
                            break;
                        }
                        case 3:
                        {
                            this.upHeld = true;
                            this.upRepeating = true;
                            // Starting at -5 delays the first auto-repeat: counting up to 3 takes
                            // 8 passes.
                            this.upRepeatCount = -5;
                            break;
                        }
                        case 4:
                        {
                            this.downHeld = true;
                            this.downRepeating = true;
                            this.downRepeatCount = -5;
                            break;
                        }
                        case 5:
                        {
                            this.leftHeld = true;
                            this.leftRepeating = true;
                            this.leftRepeatCount = -5;
                            break;
                        }
                        case 6:
                        {
                            this.rightHeld = true;
                            this.rightRepeating = true;
                            this.rightRepeatCount = -5;
                            break;
                        }
                        case 7:
                        {
                            this.softLeftHeld = true;
                            break;
                        }
                        case 8:
                        {
                            this.softRightHeld = true;
                            break;
                        }
                        case 10:
                        {
                            // Kinds 10 to 13 mirror keyReleased and only stop auto-repeat; a press
                            // flag that is still pending is handled anyway.
                            this.upRepeating = false;
                            break;
                        }
                        case 11:
                        {
                            this.downRepeating = false;
                            break;
                        }
                        case 12:
                        {
                            this.leftRepeating = false;
                            break;
                        }
                        case 13:
                        {
                            this.rightRepeating = false;
                            break;
                        }
                        // Compound event. Split this one and enqueue the new events in.
                        case 19:
                        {
                            // data must be an Event[]; its elements are appended in array order.
                            // Example: [42, 38] queues 42 and then 38, so game data and progress
                            // are loaded before 38 builds the unit screen, all within this drain.
                            // postEvent locks the queue again, which Java allows for the thread
                            // already holding the lock.
                            Event[] e2 = (Event[])e.data;
                            for (int i = 0; i < e2.length; i++)
                                MainCanvas.postEvent(e2[i]);
                            break;
                        }
                        // First start. Language selection.
                        case 20:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            // unloadAll drops every cached image and sprite, startup ones
                            // included; the getSprite calls below reload only what this screen
                            // uses.
                            MainCanvas.unloadAll();

                            // Clear keys pressed at the old scene.
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Create menu for the language options.
                            Menu menu = new Menu((byte) 1);
                            // Each item posts compound [21 with a language index, 27]: set and
                            // save the language, then show the splash screen. Indices 1 and 3
                            // select getText's Polish and Russian branches, labelled with texts 14
                            // and 16.
                            Event e1 = new Event((short) 21, new Byte((byte) 1));
                            Event e2 = new Event((short) 27);
                            Event[] array = new Event[] { e1, e2 };
                            menu.addItem(new Banner(MainCanvas.getText(14)), new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0), new Event((short) 19, array));
                            e1 = new Event((short) 21, new Byte((byte) 3));
                            e2 = new Event((short) 27);
                            array = new Event[] { e1, e2 };
                            menu.addItem(new Banner(MainCanvas.getText(16)), new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0), new Event((short) 19, array));
                            menu.setLayout(4, 20);

                            MainCanvas.scene.addWidget(menu);

                            // Add backdrop softkeys.
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            // Flush with the bottom-left corner: y is the screen height minus the
                            // icon's own height.
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            MainCanvas.scene.addWidget(softLeft);

                            // Softkey actions.
                            MainCanvas.scene.selectHandler = menu;
                            MainCanvas.scene.fireHandler = menu;
                            MainCanvas.scene.upHandler = menu;
                            MainCanvas.scene.downHandler = menu;
                            break;
                        }
                        // Set language.
                        case 21:
                        {
                            // The Byte payload becomes the index used by getText and by the next
                            // loadGameData; strings already in stringTable keep the previous
                            // language until game data is read again.
                            languageIndex = ((Byte)e.data).byteValue();

                            // Save new language index immediately.
                            saveConfig();

                            // Update setting.
                            MainCanvas.settings.put("menu.3.index", new Byte(languageIndex));
                            break;
                        }
                        // Main menu.
                        case 22:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Create menu. Resume is offered only when a saved game exists.
                            Menu menu = new Menu((byte) 0);
                            // hasSave checks only that the save record store exists, not that its
                            // contents can be read.
                            if(hasSave())
                            {
                                // Resume posts compound [42, 38]: reload the game data and saved
                                // progress, then start the saved unit.
                                Event e1 = new Event((short) 42);
                                Event e2 = new Event((short) 38);
                                Event[] array = new Event[] { e1, e2 };

                                menu.addItem(new Banner(MainCanvas.getText(4)),
                                        new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                        new Event((short) 19, array));


                                // With a save present, New Game first goes to the confirmation
                                // screen (45), because starting over deletes the save.
                                menu.addItem(new Banner(MainCanvas.getText(5)),
                                new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                new Event((short) 45));
                            } else {
                                // Without a save, New Game starts directly: 36 reloads the data
                                // and takes the data file's current unit as the saved unit, then
                                // 38 starts it.
                                Event e1 = new Event((short) 36);
                                Event e2 = new Event((short) 38);
                                Event[] array = new Event[] { e1, e2 };

                                menu.addItem(new Banner(MainCanvas.getText(5)),
                                new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                new Event((short) 19, array));
                            }
                            

                            // Each remaining item posts a single event: 32 options, 37 help, 35
                            // about, 28 preview screen and 23 quit question.
                            menu.addItem(new Banner(MainCanvas.getText(6)),
                                         new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                         new Event((short) 32));
                            menu.addItem(new Banner(MainCanvas.getText(7)),
                                         new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                         new Event((short) 37));
                            menu.addItem(new Banner(MainCanvas.getText(8)),
                                         new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                         new Event((short) 35));
                            menu.addItem(new Banner(MainCanvas.getText(3)),
                                         new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
                                         new Event((short) 28));
                            menu.addItem(new Banner(MainCanvas.getText(9)),
                                         new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 2),
                                         new Event((short) 23));
                            menu.setLayout(4, 20);
                            MainCanvas.scene.addWidget(menu);

                            // Add backdrop softkeys.
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 2);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            MainCanvas.scene.addWidget(softLeft);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            MainCanvas.scene.selectHandler = menu;
                            MainCanvas.scene.fireHandler = menu;
                            MainCanvas.scene.upHandler = menu;
                            MainCanvas.scene.downHandler = menu;

                            // The right soft key also leads to the quit question; the Icon holds
                            // that event in its action and receives toggleMenu as menuHandler.
                            softRight.action = new Event((short) 23);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        // Quit question.
                        case 23:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Text.
                            BaseScreen quitText = new Banner(MainCanvas.getText(2), MainCanvas.screenWidth);
                            // Centered horizontally, with its middle two thirds of the way down:
                            // 128 / 3 * 2 is 84 in integer math, so y = 84 minus half the text
                            // height.
                            quitText.setPosition(centerX - quitText.width / 2, MainCanvas.screenHeight / 3 * 2 - quitText.height / 2);

                            // Add backdrop softkeys.
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 2);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);

                            // Backdrop.
                            FillRect quitScr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);

                            // Add to scene.
                            MainCanvas.scene.addWidget(quitScr);
                            MainCanvas.scene.addWidget(quitText);
                            MainCanvas.scene.addWidget(softLeft);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            softLeft.action = new Event((short) 24);
                            // The left soft key confirms with event 24, which sets quitting; the
                            // right soft key returns to the main menu with 22.
                            MainCanvas.scene.fireHandler = softLeft;

                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        // Quit game.
                        case 24:
                        {
                            // Only sets the flag; the current pass still finishes updating and
                            // painting before the loop exits.
                            this.quit();
                            break;
                        }
                        // Splash screen.
                        case 27:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Create widgets.
                            Banner prompt = new Banner(MainCanvas.getText(0), MainCanvas.screenWidth);
                            // Centered horizontally and raised 5 pixels above the bottom edge.
                            prompt.setPosition(MainCanvas.centerX - prompt.width / 2, MainCanvas.screenHeight - prompt.height - 5);
                            prompt.centered = true;
                            BaseScreen logo = new ImageWidget(MainCanvas.getSprite(MainCanvas.splashSprite));
                            MainCanvas.scene.addWidget(logo);
                            MainCanvas.scene.addWidget(prompt);

                            // Softkey actions.
                            logo.action = new Event((short) 22);
                            // Both the fire key and the left soft key are routed to the logo,
                            // whose action is the main menu event.
                            MainCanvas.scene.fireHandler = logo;
                            MainCanvas.scene.selectHandler = logo;
                            break;
                        }
                        // Game preview with scroll buttons.
                        case 28:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Softkeys.
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            // Backdrop.
                            FillRect backdrop = new FillRect(19, 8, 90, 104, 0x62d0e4);
                            // The backdrop covers x 19 to 109 and y 8 to 112; the border pieces
                            // below sit just outside these edges.
                            MainCanvas.scene.addWidget(backdrop);

                            //--- Border.
                            Sprite s = MainCanvas.getSprite(MainCanvas.scrollBorderSprite);

                            // Corners.
                            BaseScreen upperLeft = new ImageWidget(s, 0, Sprite.TRANS_NONE);
                            // The border sprite has 3x3 frames, so getWidth and getHeight return 3
                            // and the upper-left corner lands at (16, 5). The other corners reuse
                            // frame 0 rotated by 90, 270 and 180 degrees.
                            upperLeft.setPosition(19 - s.getWidth(), 8 - s.getHeight());
                            BaseScreen upperRight = new ImageWidget(s, 0, Sprite.TRANS_ROT90);
                            // x 109 is the backdrop's right edge, 19 + 90.
                            upperRight.setPosition(109, 8 - s.getHeight());
                            BaseScreen lowerLeft = new ImageWidget(s, 0, Sprite.TRANS_ROT270);
                            // y 112 is the backdrop's bottom edge, 8 + 104.
                            lowerLeft.setPosition(upperLeft.posX, 112);
                            BaseScreen lowerRight = new ImageWidget(s, 0, Sprite.TRANS_ROT180);
                            lowerRight.setPosition(upperRight.posX, lowerLeft.posY);

                            // Sides.
                            BaseScreen top = new ImageWidget(s, 1, Sprite.TRANS_NONE, 90, s.getHeight());
                            // Frame 1 is stretched to 90 by 3 for the top and bottom and to 3 by
                            // 104 for the sides, matching the backdrop's width and height.
                            top.setPosition(19, upperLeft.posY);
                            BaseScreen bottom = new ImageWidget(s, 1, Sprite.TRANS_ROT180, 90, s.getHeight());
                            bottom.setPosition(top.posX, lowerLeft.posY);
                            BaseScreen left = new ImageWidget(s, 1, Sprite.TRANS_ROT270, s.getWidth(), 104);
                            left.setPosition(upperLeft.posX, 8);
                            BaseScreen right = new ImageWidget(s, 1, Sprite.TRANS_ROT90, s.getWidth(), 104);
                            right.setPosition(upperRight.posX, left.posY);

                            // Add to scene.
                            MainCanvas.scene.addWidget(upperLeft);
                            MainCanvas.scene.addWidget(upperRight);
                            MainCanvas.scene.addWidget(lowerLeft);
                            MainCanvas.scene.addWidget(lowerRight);
                            MainCanvas.scene.addWidget(left);
                            MainCanvas.scene.addWidget(right);
                            MainCanvas.scene.addWidget(top);
                            MainCanvas.scene.addWidget(bottom);

                            // Add a preview image.
                            Image img = MainCanvas.getImage(MainCanvas.game1ImageId + this.previewIndex);

                            // The index is game1ImageId plus 0 to 2, one of the three consecutive
                            // preview images, loaded here on first use.
                            ImageWidget image = new ImageWidget(img);
                            image.backdrop = backdrop;
                            // Centered on (64, 60), the middle of the backdrop: 19 + 90 / 2 = 64
                            // and 8 + 104 / 2 = 60.
                            image.setPosition(64 - image.width / 2, 60 - image.height / 2);
                            MainCanvas.scene.addWidget(image);

                            // Scroll buttons.
                            Icon left_button = new Icon(MainCanvas.getSprite(MainCanvas.scrollButtonsSprite), 0);
                            // Placed 3 pixels inside the backdrop's left edge at 19 and vertically
                            // centered on 60.
                            left_button.setPosition(22, 60 - left_button.height / 2);
                            left_button.setState((byte) 1);
                            left_button.action = new Event((short) 29);
                            // The left and right keys go to these buttons, whose actions step the
                            // preview with events 29 and 30.
                            MainCanvas.scene.leftHandler = left_button;

                            Icon right_button = new Icon(MainCanvas.getSprite(MainCanvas.scrollButtonsSprite), 0, Sprite.TRANS_MIRROR);
                            // A mirrored copy of the same frame whose right side ends 3 pixels
                            // inside the backdrop's right edge at 109.
                            right_button.setPosition(106 - right_button.width, left_button.posY);
                            right_button.setState((byte) 2);
                            right_button.action = new Event((short) 30);
                            MainCanvas.scene.rightHandler = right_button;

                            MainCanvas.scene.addWidget(left_button);
                            MainCanvas.scene.addWidget(right_button);
                            break;
                        }
                        // Previous preview.
                        case 29:
                        {
                            // Wraps from below 0 to 2. Example: index 0 becomes -1 and then 2,
                            // showing game3.
                            this.previewIndex--;
                            if (this.previewIndex < 0)
                                this.previewIndex = 2;
                            // Event 28 is handled later in the same drain and rebuilds the whole
                            // screen with the new image.
                            MainCanvas.postEvent(new Event((short) 28));
                            break;
                        }
                        // Next preview.
                        case 30:
                        {
                            // Wraps from 3 back to 0. Example: index 2 becomes 3 and then 0,
                            // showing game1 again.
                            this.previewIndex++;
                            if (this.previewIndex == 3)
                                this.previewIndex = 0;
                            MainCanvas.postEvent(new Event((short) 28));
                            break;
                        }
                        // Options.
                        case 32:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Create the options menu.
                            Menu menu = new Menu((byte) 2);
                            // The single Language item opens the language list with event 34.
                            Event e1 = new Event((short) 34);
                            menu.addItem(new Banner(MainCanvas.getText(12), 90), new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0), e1);
                            menu.setLayout(4, 30);

                            // Add backdrop softkeys.
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Add to scene.
                            MainCanvas.scene.addWidget(menu);
                            MainCanvas.scene.addWidget(softLeft);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            MainCanvas.scene.selectHandler = menu;
                            MainCanvas.scene.fireHandler = menu;
                            MainCanvas.scene.upHandler = menu;
                            MainCanvas.scene.downHandler = menu;

                            // The right soft key returns to the main menu.
                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        // Change preferred language.
                        case 34:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Set the current language for multiple selection.
                            MainCanvas.settings.put("menu.3.index", new Byte(MainCanvas.languageIndex));

                            // Create menu for language options. Only Polish and Russian are offered.
                            Menu menu = new Menu((byte) 3);

                            // Each item posts compound [21, 32]: set and save the language, then
                            // rebuild the options menu. Unlike the first-start menu, this one
                            // returns to options rather than to the splash screen.
                            Event e1 = new Event((short) 21, new Byte((byte)1));
                            Event e2 = new Event((short) 32);
                            Event[] array = new Event[] { e1, e2 };
                            menu.addItem(new Banner(MainCanvas.getText(14)), new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0), new Event((short) 19, array));
                            e1 = new Event((short) 21, new Byte((byte)3));
                            e2 = new Event((short) 32);
                            array = new Event[] { e1, e2 };
                            menu.addItem(new Banner(MainCanvas.getText(16)), new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0), new Event((short) 19, array));
                            menu.setLayout(4, 20);

                            // Add to scene.
                            MainCanvas.scene.addWidget(menu);

                            // Add backdrop softkeys.
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            MainCanvas.scene.addWidget(softLeft);
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            // The right soft key goes back to options without changing the
                            // language.
                            softRight.action = new Event((short) 32);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            MainCanvas.scene.menuHandler = softRight;
                            MainCanvas.scene.selectHandler = menu;
                            MainCanvas.scene.fireHandler = menu;
                            MainCanvas.scene.upHandler = menu;
                            MainCanvas.scene.downHandler = menu;

                            break;
                        }
                        // About text.
                        case 35:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Paragraph.
                            BaseScreen textBox = new TextBox2(15, 20, 98, 90, MainCanvas.getText(20), 1, 8);
                            // The text box receives left and right moves; the paragraph is about
                            // text 20 in the current language.
                            MainCanvas.scene.addWidget(textBox);
                            MainCanvas.scene.leftHandler = textBox;
                            MainCanvas.scene.rightHandler = textBox;

                            // Softkeys.
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        // New game. Reload game data and drop the saved progress.
                        case 36:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Reloads every data table from the resource, resets currentUnit and
                            // savedUnit, and sets currentUnit again if the data holds a
                            // current-unit record.
                            this.loadGameData();

                            // Delete saved file.
                            deleteRecord("bmg2save");

                            // The new game begins at the data file's current unit; if that is
                            // null, the following event 38 returns to the main menu.
                            MainCanvas.savedUnit = MainCanvas.currentUnit;

                            break;
                        }
                        // Controls help.
                        case 37:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Set the background.
                            FillRect fr = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);
                            MainCanvas.scene.addWidget(fr);

                            // Paragraph.
                            BaseScreen textBox = new TextBox2(15, 20, 98, 90, MainCanvas.getText(57) + "\n\n" + 
                                            MainCanvas.getText(58), 1, 7);
                            // The help text is texts 57 and 58 joined by a blank line.
                            MainCanvas.scene.addWidget(textBox);
                            MainCanvas.scene.leftHandler = textBox;
                            MainCanvas.scene.rightHandler = textBox;

                            // Softkeys.
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        // Start the saved unit.
                        case 38:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // No unit to start (none in the game data, or the save could not be read): back to the main menu.
                            if (MainCanvas.savedUnit == null)
                            {
                                // break leaves the case, but the event is still removed from the
                                // queue after the switch.
                                MainCanvas.postEvent(new Event((short) 22));
                                break;
                            }

                            // Save progress.
                            if (MainCanvas.savedUnit != MainCanvas.currentUnit)
                                this.saveProgress();

                            // Load a unit.
                            BaseScreen s = null;
                            // Progress is saved just above only when the unit to start differs
                            // from the data file's current unit; after New Game both are the same
                            // object, so nothing is written. Unit kind 0 gets a Dialog and any
                            // other kind a ShuffleScreen, added without setting key handlers here.
                            if (MainCanvas.savedUnit.kind == 0)
                                    s = new Dialog();
                            else
                                    s = new ShuffleScreen();

                            MainCanvas.scene.addWidget(s);
                            break;
                        }
                        // Delete saved progress.
                        case 39:
                        {
                            // Deleting an absent store throws inside deleteRecord, which ignores
                            // it.
                            deleteRecord("bmg2save");
                            break;
                        }
                        // Resume. Reload game data and the saved progress.
                        case 42:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Order matters: loadProgress indexes the tables that loadGameData has
                            // just rebuilt. If the save cannot be read, savedUnit stays null and
                            // the following event 38 goes back to the main menu.
                            this.loadGameData();
                            this.loadProgress();

                            break;
                        }
                        case 43:
                        {
                            // data must be an Object[] whose first element is the BaseScreen to
                            // select.
                            BaseScreen widget = (BaseScreen)((Object[])e.data)[0];
                            widget.handleSelect();
                            break;
                        }
                        // New game confirmation.
                        case 45:
                        {
                            // Old scene. Clear resources.
                            MainCanvas.scene.clear();
                            MainCanvas.unloadAll();
                            this.clearInput();

                            // Create message box and softkeys.
                            BaseScreen dialogBox = new Banner(MainCanvas.getText(21), MainCanvas.screenWidth);
                            // Centered on the screen center (64, 64).
                            dialogBox.setPosition(MainCanvas.centerX - dialogBox.width / 2, MainCanvas.centerY - dialogBox.height / 2);
                            BaseScreen softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
                            softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
                            BaseScreen softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 2);
                            softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
                            FillRect f = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0x89b8f3);

                            // Add to scene.
                            MainCanvas.scene.addWidget(f);
                            MainCanvas.scene.addWidget(dialogBox);
                            MainCanvas.scene.addWidget(softLeft);
                            MainCanvas.scene.addWidget(softRight);

                            // Softkey actions.
                            Event e1 = new Event((short) 36);
                            Event e2 = new Event((short) 38);
                            Event[] eventArray = new Event[] { e1, e2 };
                            // The left soft key confirms with compound [36, 38]: reload the data,
                            // delete the save and set the start unit, then start it. The right
                            // soft key cancels to the main menu.
                            softLeft.action = new Event((short) 19, eventArray);
                            MainCanvas.scene.fireHandler = softLeft;

                            softRight.action = new Event((short) 22);
                            MainCanvas.scene.menuHandler = softRight;

                            break;
                        }
                        default:
                        {
                            // Unknown kinds, including the kind 1 posted by sizeChanged, are
                            // removed with no effect.
                            break;
                        }
                    }
                    // Removes the event just handled; later events, including any it posted, move
                    // up to index 0.
                    MainCanvas.eventQueue.removeElementAt(0);
                }
            }

            // Check key repeat.
            if (this.upRepeating)
            {
                // Counts passes while the key stays down. After a press at -5, the count reaches 3
                // on the eighth pass, which raises upHeld and restarts the count at 0, so repeats
                // follow every third pass: about 400 ms first, then every 150 ms at the 50 ms
                // minimum pass length.
                this.upRepeatCount++;
                if (this.upRepeatCount >= 3)
                {
                    this.upHeld = true;
                    this.upRepeatCount = 0;
                }
            }
            if (this.downRepeating)
            {
                // Same repeat timing for down, left and right.
                this.downRepeatCount++;
                if (this.downRepeatCount >= 3)
                {
                    this.downHeld = true;
                    this.downRepeatCount = 0;
                }
            }
            if (this.leftRepeating)
            {
                this.leftRepeatCount++;
                if (this.leftRepeatCount >= 3)
                {
                    this.leftHeld = true;
                    this.leftRepeatCount = 0;
                }
            }
            if (this.rightRepeating)
            {
                this.rightRepeatCount++;
                if (this.rightRepeatCount >= 3)
                {
                    this.rightHeld = true;
                    this.rightRepeatCount = 0;
                }
            }

            // Update display.
            MainCanvas.scene.update();
            // Painting goes to the off-screen buffer; it reaches the display only when the scene
            // reports needsFlush.
            MainCanvas.scene.paint(this.graphics);
            if (MainCanvas.scene.needsFlush == true)
                this.flushGraphics();

            // Frame timing.
            this.frameEndTime = System.currentTimeMillis();
            // Example: a pass that took 12 ms sleeps 38 ms; one taking 50 ms or more does not
            // sleep, and the next pass starts at once.
            this.frameDuration = this.frameEndTime - this.frameStartTime;

            // Keep each frame at least 50 ms long.
            if (this.frameDuration < 50)
            {
                 try
                 {
                     // An interrupted sleep is ignored, and the next pass simply starts early.
                     Thread.sleep(50 - this.frameDuration);
                 }
                 catch (Exception e)
                 {
                 }
            }
        }

        // Reached once quitting is set, by quit or by loadResources; the game thread ends the
        // application through the midlet.
        MainCanvas.midlet.destroyApp(false);
    }

    /**
     * True when a record store with the save name exists; event 22 uses it to choose the main menu
     * items.
     */
    private boolean hasSave()
    {
        return MainCanvas.hasRecord("bmg2save");
    }
    /**
     * Only sets the flag; the loop stops after finishing its current pass.
     */
    public final void quit()
    {
        this.quitting = true;
    }

    /**
     * Resets all press and repeat flags but not the repeat counters, which the next press sets to
     * -5 anyway. Called on each screen change and in hideNotify, so a key pressed for the old
     * screen does not act on the new one.
     */
    private void clearInput()
    {
        this.leftHeld = this.rightHeld = this.upHeld = this.downHeld = this.fireHeld = this.softLeftHeld = this.softRightHeld = false;
        this.upRepeating = this.downRepeating = this.leftRepeating = this.rightRepeating = false;
    }

    /**
     * Runs on the UI thread and only sets flags that the game loop reads. Mapping goes in order:
     * game action, then number keys, then the soft key codes -6 and -7, then a match on the key's
     * name; the first match returns.
     */
    public final void keyPressed(int keyCode)
    {
        try
        {
            // getGameAction throws IllegalArgumentException for invalid key codes; the catch lets
            // such codes fall through to the checks below.
            int gameAction = this.getGameAction(keyCode);
            switch (gameAction)
            {
                case UP:
                {
                    this.upHeld = true;
                    this.upRepeating = true;
                    // A direction press acts once right away and starts auto-repeat from -5.
                    this.upRepeatCount = -5;
                    return;
                }
                case LEFT:
                {
                    this.leftHeld = true;
                    this.leftRepeating = true;
                    this.leftRepeatCount = -5;
                    return;
                }
                case RIGHT:
                {
                    this.rightHeld = true;
                    this.rightRepeating = true;
                    this.rightRepeatCount = -5;
                    return;
                }
                case DOWN:
                {
                    this.downHeld = true;
                    this.downRepeating = true;
                    this.downRepeatCount = -5;
                    return;
                }
                case FIRE:
                {
                    // Fire has no auto-repeat.
                    this.fireHeld = true;
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }

        // Reached only when no game action matched, so the number keys still work when the device
        // maps them to no game action.
        switch (keyCode)
        {
            case (KEY_NUM2):
            {
                this.upHeld = true;
                this.upRepeating = true;
                this.upRepeatCount = -5;
                return;
            }
            case (KEY_NUM4):
            {
                this.leftHeld = true;
                this.leftRepeating = true;
                this.leftRepeatCount = -5;
                return;
            }
            case (KEY_NUM5):
            {
                this.fireHeld = true;
                return;
            }
            case (KEY_NUM6):
            {
                this.rightHeld = true;
                this.rightRepeating = true;
                this.rightRepeatCount = -5;
                return;
            }
            case (KEY_NUM8):
            {
                this.downHeld = true;
                this.downRepeating = true;
                this.downRepeatCount = -5;
                return;
            }
            default:
            {
                break;
            }
        }

        // -6 and -7 are checked as raw codes for the left and right soft keys.
        if (keyCode == -6)
        {
            this.softLeftHeld = true;
            return;
        }
        else if (keyCode == -7)
        {
            this.softRightHeld = true;
            return;
        }

        try
        {
            // Key names vary by device, so the lowercase name is searched. Example: SOFT1 or Left
            // Soft selects the left key, and SOFT2 or Right Soft the right; a name containing both
            // soft and 1 is taken as left before the right test runs.
            String s = this.getKeyName(keyCode).toLowerCase();

            // Left soft key.
            if (((s.indexOf("soft") >= 0) && (s.indexOf("1") >= 0)) || (((s.indexOf("left")) >= 0) && (s.indexOf("soft") >= 0)))
            {
                this.softLeftHeld = true;
                return;
            }
            // Right soft key.
            else if (((s.indexOf("soft") >= 0) && (s.indexOf("2") >= 0)) || (((s.indexOf("right")) >= 0) && (s.indexOf("soft") >= 0)))
            {
                this.softRightHeld = true;
                return;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only stops auto-repeat, using the same mapping order as keyPressed; the press flag is left
     * for the loop to consume. Fire and soft keys need no release handling.
     */
    public final void keyReleased(int keyCode)
    {
        try
        {
            int gameAction = this.getGameAction(keyCode);
            switch (gameAction)
            {
                case UP:
                {
                    this.upRepeating = false;
                    return;
                }
                case LEFT:
                {
                    this.leftRepeating = false;
                    return;
                }
                case RIGHT:
                {
                    this.rightRepeating = false;
                    return;
                }
                case DOWN:
                {
                    this.downRepeating = false;
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }

        // Same number-key fallback as keyPressed.
        switch (keyCode)
        {
            case (KEY_NUM2):
            {
                this.upRepeating = false;
                return;
            }
            case (KEY_NUM4):
            {
                this.leftRepeating = false;
                return;
            }
            case (KEY_NUM6):
            {
                this.rightRepeating = false;
                return;
            }
            case (KEY_NUM8):
            {
                this.downRepeating = false;
                return;
            }
            default:
            {
                break;
            }
        }
    }

    // **********************************
    //  GAME DATA
    // **********************************

    private void loadGameData()
    {
        // Rebuilds all data tables from the /game.dat resource, a stream of records that each
        // start with a short kind and a short size followed by the payload. Known kinds are parsed
        // field by field, and unknown ones are skipped by size. Reading ends at end of file or at
        // the first error, keeping whatever was added until then.
        InputStream stream = null;

        // Drop the game data resources, keeping the ones loaded at startup.
        MainCanvas.stringTable.removeAllElements();
        // setSize cuts the image and sprite tables back to the startup entries, so data images and
        // sprites from an earlier load are dropped and their indices are reused.
        MainCanvas.imageTable.setSize(MainCanvas.fixedImageCount);
        MainCanvas.spriteTable.setSize(MainCanvas.fixedSpriteCount);
        itemTable.removeAllElements();
        sceneTable.removeAllElements();
        unitTable.removeAllElements();
        stateTable.removeAllElements();
        entityTable.removeAllElements();
        MainCanvas.currentUnit = null;
        MainCanvas.savedUnit = null;

        MainCanvas.playerEntity = null;
        MainCanvas.narratorEntity = null;

        try
        {
            // If the resource is missing, the stream is null; the first read then throws, and
            // loading ends with empty tables.
            stream = this.getClass().getResourceAsStream("/game.dat");
            DataInputStream input = new DataInputStream(stream);

            // Loops record by record until readShort hits end of file.
            while (true)
            {
                // Each record starts with its kind and size. Reading stops at the end of the file.
                short kind = input.readShort(), size = input.readShort();
                // size is used only by the default branch. Known kinds read exactly their own
                // fields, so the layouts here must match the file exactly, or every later record
                // is misread.
                switch (kind)
                {
                    // String in all languages; only the current language is kept.
                    case 4:
                    {
                        // A leading string is skipped, then seven strings are read, one per
                        // language index 0 to 6; only the one at languageIndex is added. Example:
                        // with index 3 the fourth string is kept. String ids therefore count
                        // kind-4 records in file order.
                        input.readUTF();
                        for (int i = 0; i < 7; i++)
                        {
                            String s = input.readUTF();
                            if (i == languageIndex)
                            {
                                MainCanvas.addString(s);
                            }
                        }
                        break;
                    }
                    // Switch state.
                    case 8:
                    {
                            // A name and two shorts are read and discarded; the state is added
                            // with default fields, and its enabled flag comes later from the
                            // progress bits.
                            SwitchState object = new SwitchState();
                            input.readUTF();
                            input.readShort();
                            input.readShort();

                            // Transfer to state table.
                            MainCanvas.stateTable.addElement(object);
                            break;
                    }
                    // Link from a scene.
                    case 9:
                    {
                            // Resolve owner.
                            short id = input.readShort();

                            // Resolve object.
                            byte linkKind = input.readByte();
                            // The owner id indexes sceneTable, so a scene must come before its
                            // links in the file; otherwise elementAt throws and loading stops
                            // there.
                            short target = input.readShort();

                            // Transfer.
                            Scene owner = (Scene)MainCanvas.sceneTable.elementAt(id);
                            Link resource = new Link();
                            resource.kind = linkKind;
                            resource.target = target;
                            owner.links.addElement(resource);
                            break;
                    }
                    // Current unit.
                    case 10:
                    {
                            short id;
                            // A negative id leaves currentUnit null; otherwise the unit must
                            // already be in unitTable.
                            if ((id = input.readShort()) >= 0)
                                MainCanvas.currentUnit = (Chapter)MainCanvas.unitTable.elementAt(id);
                            break;
                    }
                    // Scene.
                    case 11:
                    {
                            Scene scene = new Scene();

                            // Set the scene properties.
                            scene.textIndex = input.readShort();
                            // Scenes are stored in file order, so their table index is the id that
                            // links, units and the progress bits use.
                            scene.visible = input.readBoolean();
                            scene.unlocked = input.readBoolean();

                            // Set default values.
                            scene.triggered = false;

                            // Transfer to object table.
                            MainCanvas.sceneTable.addElement(scene);
                            break;
                    }
                    // Image.
                    case 13:
                    {
                        // Data images are appended after the startup images, in file order.
                        addImage(input.readUTF());
                        break;
                    }
                    // Sprite.
                    case 14:
                    {
                        // The sprite's name is skipped.
                        input.readUTF();

                        // Image ids in the file count data images from 0, and fixedImageCount is
                        // added to get the table index. Example: with 16 startup images, file id 2
                        // becomes 18. -1 is kept as it is.
                        short imageId = input.readShort();
                        if (imageId != -1)
                            imageId += MainCanvas.fixedImageCount;
                        // The collected flag becomes the item's starting enabled state, which
                        // saved progress may later overwrite.
                        boolean collected = input.readBoolean();
                        short x = 0, y = 0, w = 0, h = 0;

                        // Only the properties for the current screen size are used.
                        short count = input.readShort();

                        // Keys are prefixed with the screen size, so with 128x128 the key
                        // 128x128.position.x sets x; keys for other sizes are ignored. A value
                        // that is not a short throws and stops loading. A missing width or height
                        // stays 0, which makes getSprite use the whole image.
                        for (int i = 0; i < count; i++)
                        {
                            String key = input.readUTF();
                            String value = input.readUTF();

                            if (key.equals(MainCanvas.screenWidth + "x" + MainCanvas.screenHeight + ".position.x") == true)
                            {
                                x = Short.parseShort(value);
                            }
                            else if (key.equals(MainCanvas.screenWidth + "x" + MainCanvas.screenHeight + ".position.y") == true)
                            {
                                y = Short.parseShort(value);
                            }
                            else if (key.equals(MainCanvas.screenWidth + "x" + MainCanvas.screenHeight + ".frame.width") == true)
                            {
                                w = Short.parseShort(value);
                            }
                            else if (key.equals(MainCanvas.screenWidth + "x" + MainCanvas.screenHeight + ".frame.height") == true)
                            {
                                h = Short.parseShort(value);
                            }
                        }

                        // Each sprite record becomes an item: a new sprite table entry plus its
                        // position and enabled flag.
                        ImageEntry resource = new ImageEntry();
                        resource.spriteId = addSprite(imageId, w, h);
                        resource.x = x;
                        resource.y = y;
                        resource.enabled = collected;
                        itemTable.addElement(resource);
                        break;
                    }
                    // Chapter.
                    case 15:
                    {
                            // Kind 0 later selects Dialog in event 38, and any other kind
                            // ShuffleScreen. The name is skipped.
                            Chapter unit = new Chapter();
                            unit.kind = input.readByte();
                            input.readUTF();
                            short count;

                            // Add scene id's.
                            count = input.readShort();
                            // The scene and item id lists are each a short count followed by that
                            // many shorts; a count of 0 gives an empty array.
                            unit.sceneIds = new short[count];
                            for (int i = 0; i < count; i++)
                            {
                                    unit.sceneIds[i] = input.readShort();
                            }

                            // Add item id's.
                            count = input.readShort();
                            unit.itemIds = new short[count];
                            for (int i = 0; i < count; i++)
                            {
                                    unit.itemIds[i] = input.readShort();
                            }

                            // Transfer to unit table.
                            MainCanvas.unitTable.addElement(unit);
                            break;
                    }
                    // Entity.
                    case 16:
                    {
                            // The name is used only to pick out the player and narrator; the short
                            // and the key-value properties are read and dropped.
                            Entity e = new Entity();
                            String name = input.readUTF();
                            input.readShort();

                            // Properties are skipped.
                            short count = input.readShort();
                            for (int i = 0; i < count; i++)
                            {
                                    input.readUTF();
                                    input.readUTF();
                            }

                            // Transfer to object table.
                            MainCanvas.entityTable.addElement(e);

                            // Set references.
                            if (name.equals("PLAYER"))
                            {
                                    MainCanvas.playerEntity = e;
                            }
                            else if (name.equals("NARRATOR"))
                            {
                                    MainCanvas.narratorEntity = e;
                            }

                            break;
                    }
                    // Switch: a scene that also stores the index of its next scene.
                    case 17:
                    {
                            // Same layout as kind 11, plus a trailing short for the next scene
                            // index.
                            Scene scene = new Scene();

                            // Set the scene properties.
                            scene.textIndex = input.readShort();
                            scene.visible = input.readBoolean();
                            scene.unlocked = input.readBoolean();

                            // Set default values.
                            scene.triggered = false;

                            scene.nextScene = input.readShort();

                            // Transfer to object table.
                            MainCanvas.sceneTable.addElement(scene);
                            break;
                    }
                    // Reset switch.
                    case 18:
                    {
                            SwitchState reset = new SwitchState();
                            input.readUTF();
                            input.readShort();
                            input.readShort();

                            // Same leading fields as kind 8, followed by the index this state
                            // stores.
                            reset.index = input.readShort();

                            // Transfer to object table.
                            MainCanvas.stateTable.addElement(reset);
                            break;
                    }
                    default:
                    {
                        // Skip data we dont use.
                        input.skip(size);
                    }
                }
            }
        }
        catch (EOFException e)
        {
            // End of file is the normal end of the data; the finally block still closes the
            // stream.
            return;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    // **********************************
    //  CONFIGURATION
    // **********************************

    private boolean loadConfig()
    {
        // 1. Get the file.
        DataInputStream input = MainCanvas.readRecord("bmg2conf");
        // A missing store or a failed read returns false, which run treats as a first start and
        // answers with the language menu.
        if (input == null)
                return false;

        // 2. Read in the saved parameters.
        try
        {
                // 1. Preferred language.
                MainCanvas.languageIndex = input.readByte();

                // 2. Sound enabled.
                MainCanvas.soundEnabled = input.readBoolean();
        }
        catch (Exception e)
        {
                // A record too short for both fields also counts as missing, even though the
                // language byte may already have been applied.
                return false;
        }
        finally
        {
                try
                {
                        input.close();
                }
                catch (Exception e1)
                {
                }
        }

        return true;
    }

    /**
     * Writes the language byte and the sound flag, in the order loadConfig reads them, and
     * replaces the config record with them.
     */
    private void saveConfig()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);

        // 1. Set the parameters in the data stream.
        try
        {
                output.writeByte(languageIndex);
                output.writeBoolean(soundEnabled);
        }
        catch (Exception e)
        {
                // On a write error nothing is saved, and the previous record stays.
                return;
        }
        finally
        {
                try
                {
                        output.close();
                }
                catch (Exception e1)
                {
                }
        }

        // 2. Save the configuration.
        saveRecord("bmg2conf", baos.toByteArray());
    }

    // **********************************
    //  PROGRESS
    // **********************************

    // save: saved unit index, then bit arrays of scene unlocked flags, item collected flags and switch states.
    private void loadProgress()
    {
            // Reads the save written by saveProgress into the tables that loadGameData built, so
            // it must run after it. If the record is missing, input is null and the first read
            // throws; the catch leaves savedUnit null and the tables at their data-file defaults.
            DataInputStream input = readRecord("bmg2save");

            try
            {
                    // counter steps by 8 for each byte read, while index walks the table entries
                    // one at a time.
                    int counter, index;

                    // 1. Read the saved unit.
                    MainCanvas.savedUnit = (Chapter)MainCanvas.unitTable.elementAt(input.readShort());

                    // 2. Read the unlocked scenes.
                    for (counter = index = 0; counter < MainCanvas.sceneTable.size();)
                    {
                        // Bit i of each byte belongs to entry counter + i, lowest bit first.
                        // Example: byte 5 (binary 101) unlocks the first and third scenes of that
                        // group and locks the second.
                        byte byteRead = input.readByte();

                            for (byte i = 0; i < 8; i++)
                            {
                                Scene scene = (Scene)MainCanvas.sceneTable.elementAt(index);
                                scene.unlocked = ((byteRead >>> i) & 1) == 1;

                                    // Stops inside the last byte once every scene is set, ignoring
                                    // its remaining high bits. An empty table reads no byte at
                                    // all.
                                    if (++index == MainCanvas.sceneTable.size())
                                            break;
                            }

                        counter += 8;
                    }

                    // 3. Read the collected items.
                    for (counter = index = 0; counter < MainCanvas.itemTable.size();)
                    {
                        byte byteRead = input.readByte();

                            for (byte i = 0; i < 8; i++)
                            {
                                // Same packing for the items' enabled flags.
                                ImageEntry item = (ImageEntry)MainCanvas.itemTable.elementAt(index);
                                item.enabled = ((byteRead >>> i) & 1) == 1;

                                    if (++index == MainCanvas.itemTable.size())
                                            break;
                            }

                        counter += 8;
                    }

                    // 4. Read the switch states.
                    for (counter = index = 0; counter < MainCanvas.stateTable.size();)
                    {
                        byte byteRead = input.readByte();

                            for (byte i = 0; i < 8; i++)
                            {
                                // Same packing for the switch states.
                                SwitchState object = (SwitchState)MainCanvas.stateTable.elementAt(index);
                                object.enabled = ((byteRead >>> i) & 1) == 1;

                                    if (++index == MainCanvas.stateTable.size())
                                            break;
                            }

                        counter += 8;
                    }
            }
            catch (Exception e)
            {
            }
            finally
            {
                    try
                    {
                            input.close();
                    }
                    catch (Exception e)
                    {
                    }
            }
    }

    private void saveProgress()
    {
            // Initial buffer size: 2 bytes for the unit index plus n / 8 + 1 per table; the stream
            // grows if needed. Example: 20 scenes reserve 3 bytes and write exactly 3.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2 + (MainCanvas.sceneTable.size() / 8) + 1 + (MainCanvas.itemTable.size() / 8) + 1 + (MainCanvas.stateTable.size() / 8) + 1);

            DataOutputStream output = new DataOutputStream(baos);
            try
            {
                    // The layout must match loadProgress: a short unit index, then scene unlocked
                    // bits, item enabled bits and switch state bits, each packed 8 per byte,
                    // lowest bit first.
                    int counter, index;

                    // 1. Save the saved unit.
                    output.writeShort(MainCanvas.unitTable.indexOf(MainCanvas.savedUnit));

                    // 2. Save the unlocked scenes.
                    for (counter = index = 0; counter < MainCanvas.sceneTable.size();)
                    {
                        byte byteToWrite = 0;

                            for (byte i = 0; i < 8; i++)
                            {
                                Scene object = (Scene)MainCanvas.sceneTable.elementAt(index);
                                // Example: with 10 scenes where only scenes 0 and 9 are unlocked,
                                // the first byte is 1 and the second byte is 2.
                                if (object.unlocked == true)
                                        byteToWrite |= 1 << i;

                                    // The last byte is written partly filled, with its unused high
                                    // bits left at 0.
                                    if (++index == MainCanvas.sceneTable.size())
                                            break;
                            }

                        // write(int) stores only the low 8 bits, so the sign of byteToWrite does
                        // not matter.
                        output.write(byteToWrite);
                        counter += 8;
                    }

                    // 3. Save the collected items.
                    for (counter = index = 0; counter < MainCanvas.itemTable.size();)
                    {
                        byte byteToWrite = 0;

                            for (byte i = 0; i < 8; i++)
                            {
                                ImageEntry item = (ImageEntry)MainCanvas.itemTable.elementAt(index);
                                if (item.enabled == true)
                                        byteToWrite |= 1 << i;

                                    if (++index == MainCanvas.itemTable.size())
                                            break;
                            }

                        output.write(byteToWrite);
                        counter += 8;
                    }

                    // 4. Save the switch states.
                    for (counter = index = 0; counter < MainCanvas.stateTable.size();)
                    {
                        byte byteToWrite = 0;

                            for (byte i = 0; i < 8; i++)
                            {
                                SwitchState object = (SwitchState)MainCanvas.stateTable.elementAt(index);
                                if (object.enabled == true)
                                        byteToWrite |= 1 << i;

                                    if (++index == MainCanvas.stateTable.size())
                                            break;
                            }

                        output.write(byteToWrite);
                        counter += 8;
                    }
            }
            catch (Exception e)
            {
                    return;
            }
            finally
            {
                    try
                    {
                            output.close();
                    }
                    catch (Exception e1)
                    {
                    }
            }

            // Reached only if every field was encoded; saveRecord replaces any earlier save.
            this.saveRecord("bmg2save", baos.toByteArray());
    }

    /**
     * Replaces a record store with a single record holding data. The old store is deleted first,
     * so the new store is created empty and its first record gets id 1, the id readRecord reads.
     * Errors are ignored.
     */
    private void saveRecord(String recordName, byte[] data)
    {
        // Clear the previous record.
        deleteRecord(recordName);

        try
        {
            // 1. Open the RMS.
            RecordStore rms = RecordStore.openRecordStore(recordName, true);

            // 2. Write the record and close.
            rms.addRecord(data, 0, data.length);
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the whole store; a missing or still-open store makes deleteRecordStore throw, and
     * the exception is ignored.
     */
    private static void deleteRecord(String recordName)
    {
            try
            {
                    RecordStore.deleteRecordStore(recordName);
            }
            catch (Exception e)
            {
            }
    }

    /**
     * Returns a stream over record 1 of the store, or null when the store or that record does not
     * exist. The record bytes sit in a memory stream, so closing the store before returning leaves
     * the stream usable.
     */
    private static DataInputStream readRecord(String recordName)
    {
            try
            {
                // 1. Open the given store.
                    RecordStore record = RecordStore.openRecordStore(recordName, false);
                // 2. Map the first record to a stream.
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
                // 3. Close the record.
                    record.closeRecordStore();
                    return input;
            }
            catch (Exception e)
            {
                    return null;
            }
    }

    /**
     * Compares every record store name of this suite with recordName; listRecordStores returns
     * null when the suite has none.
     */
    private static boolean hasRecord(String recordName)
    {
        // 1 Get the RMS listing.
        String[] list = RecordStore.listRecordStores();


        // 2. Check for our record.
        if (list != null)
            for (int i = 0; i < list.length; i++)
                if (list[i].compareTo(recordName) == 0)
                    return true;

        return false;
    }

    // **********************************
    //  HELPER ROUTINES
    // **********************************

    public static int random(int limit)
    {
        // Returns a value from 0 to limit - 1; limit must be positive, and rng must already have
        // been created by loadResources.
        return MainCanvas.rng.nextInt(limit);
    }
    /**
     * Divides two 16.16 fixed-point numbers: shifting f1 up 32 bits before dividing keeps 16 extra
     * bits, and shifting the quotient down 16 restores the format. Example: 3.0 / 2.0 is (196608
     * << 32) / 131072 >> 16 = 98304, which is 1.5. An f2 of 0 throws ArithmeticException.
     */
    public static final int fixedDiv(int f1, int f2)
    {
        long f = (((long)f1) << 32) / f2;
        return (int)(f >> 16);
    }
    /**
     * Multiplies two 16.16 fixed-point numbers in 64 bits, then drops the 16 extra fraction bits.
     * Example: 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608, which is 3.0. The cast keeps only the
     * low 32 bits of a larger result.
     */
    public static final int fixedMul(int f1, int f2)
    {
            long f = ((long)f1) * f2;
        return (int)(f >> 16);
    }

    // **********************************
    //  RESOURCE MANAGEMENT METHODS
    // **********************************

    // A. Strings.
    // Adds an existing string to the string table.
    private static short addString(String string)
    {
        // The returned index equals the number of strings added before this one, and
        // getText-independent data texts are looked up by it.
        short index = (short)MainCanvas.stringTable.size();
        MainCanvas.stringTable.addElement(string);
        return index;
    }

    // B. Images.
    // Adds an image file to the image table. The image is loaded on first use.
    private static short addImage(String filename)
    {
        // Stores the filename with an empty image slot and returns its index; adding the same
        // filename twice creates two entries.
        short index = (short)MainCanvas.imageTable.size();
        Object[] resource = new Object[2];
        resource[0] = filename;
        resource[1] = null;

        MainCanvas.imageTable.addElement(resource);
        return index;
    }

    // Gets an image from the image table.
    private static Image getImage(int index)
    {
            // Loads the image from the jar root, using / plus the filename, on first access and
            // caches it. A load failure or a bad index returns null and leaves the slot empty, so
            // the next call tries again.
            try
            {
                    Object[] resource = (Object[])MainCanvas.imageTable.elementAt(index);

                    // Load from resource on first use.
                    if (resource[1] == null)
                            resource[1] = Image.createImage("/" + resource[0]);

                    return (Image)resource[1];
            }
            catch (Exception e)
            {
                    return null;
            }
    }

    // Adds a sprite without frames for an image.
    private static short addSprite(int image)
    {
        // A frame size of 0 by 0 makes getSprite build a single-frame Sprite from the whole image.
        return MainCanvas.addSprite(image, 0, 0);
    }

    // C. Sprites.
    // Adds a sprite sheet to the sprite table.
    private static short addSprite(int image, int frameWidth, int frameHeight)
    {
        // Stores the image index and frame size as Shorts with an empty Sprite slot, without
        // loading the image. A negative image index is stored as well, and getSprite then returns
        // null for it.
        short index = (short)MainCanvas.spriteTable.size();
        Object[] resource = new Object[4];
        resource[0] = new Short((short)image);
        resource[1] = new Short((short)frameWidth);
        resource[2] = new Short((short)frameHeight);
        resource[3] = null;

        MainCanvas.spriteTable.addElement(resource);
        return index;
    }

    // Gets the image of a sprite table entry.
    public static Image getSpriteImage(int sheet)
    {
            // Resolves the sprite entry's image index through getImage, loading the image if
            // needed; returns null for a bad index or a failed load.
            try
            {
                    Object[] resource = (Object[])MainCanvas.spriteTable.elementAt(sheet);
                    return MainCanvas.getImage(((Short)resource[0]).shortValue());
            }
            catch (Exception e)
            {
                    return null;
            }
    }

    // Gets a sprite from the sprite table with a specified index.
    public static Sprite getSprite(int index)
    {
            // Builds the Sprite once and hands the same instance to every caller until it is
            // unloaded, so widgets using one sprite index share one Sprite object, including its
            // current frame and transform.
            try
            {
                    Object[] resource = (Object[])MainCanvas.spriteTable.elementAt(index);

            // Create the sprite on first use.
            if (resource[3] == null)
            {
                short imageIndex = ((Short)resource[0]).shortValue();
                short frameWidth = ((Short)resource[1]).shortValue();
                short frameHeight = ((Short)resource[2]).shortValue();
                        // If the image cannot be loaded, the slot stays empty and null is
                        // returned.
                        Image image = MainCanvas.getImage(imageIndex);
                // Both frame sizes must be positive to cut frames; otherwise the whole image
                // becomes one frame. Example: the softkey entry is cut into 12x12 frames. Frame
                // sizes that do not divide the image make the Sprite constructor throw, and the
                // catch returns null.
                if (image != null)
                    resource[3] = (frameWidth > 0 && frameHeight > 0) ? new Sprite(image, frameWidth, frameHeight) : new Sprite(image);
            }
            return (Sprite)resource[3];
            }
            catch (Exception e)
            {
                    return null;
            }
    }

    // D. Animations.
    // Maps an existing animation sprite to the animation table.
    private static short addAnimation(int sprite)
    {
            // Records only the sprite index; nothing is created until getAnimation runs.
            short index = (short)MainCanvas.animationTable.size();
            Object[] resource = new Object[2];
            resource[0] = new Short((short)sprite);
            resource[1] = null;

            MainCanvas.animationTable.addElement(resource);
            return index;
    }

    // Creates a new animation for an animation table entry.
    public static Animation getAnimation(int index)
    {
            // Each call creates a new Animation with argument 10 and stores it in the entry,
            // replacing the previous one; unloadAll disposes whatever is stored there. The stored
            // sprite index is not read here. A bad index returns null.
            try
            {
                    Object[] resource = (Object[])MainCanvas.animationTable.elementAt(index);

                    resource[1] = new Animation(10);

                    return (Animation)resource[1];
            }
            catch (Exception e)
            {
                    return null;
            }
    }

    // E. Unload.
    // Removes an image from the image table.
    private static void unloadImage(int index)
    {
            // Empties the cached image so the next getImage reloads it; the filename entry stays
            // in place.
            try
            {
                    Object[] resource = (Object[])MainCanvas.imageTable.elementAt(index);
                    resource[1] = null;
            }
            catch (Exception e)
            {
            }
    }

    // Unloads a sprite and its image.
    public static void unloadSprite(int index)
    {
            // Drops the cached Sprite and its image. Other sprites built on the same image keep
            // the Sprite objects they already have.
            try
            {
                    Object[] resource = (Object[])MainCanvas.spriteTable.elementAt(index);
                    short image = ((Short)resource[0]).shortValue();
                    unloadImage(image);
                    resource[3] = null;
            }
            catch (Exception e)
            {
            }
    }

    // Unloads all images, sprites and animations.
    private static void unloadAll()
    {
            // Images.
            for (int index = 0; index < MainCanvas.imageTable.size(); index++)
            {
                    // Runs on each screen change after scene.clear(). Every cached image and
                    // sprite, startup ones included, is dropped, so only what the new screen
                    // requests is loaded again; table entries and their indices stay valid.
                    Object[] resource = (Object[])MainCanvas.imageTable.elementAt(index);
                    resource[1] = null;
            }

            // Sprites.
            for (int index = 0; index < MainCanvas.spriteTable.size(); index++)
            {
                    Object[] resource = (Object[])MainCanvas.spriteTable.elementAt(index);
                    resource[3] = null;
            }

        // Animations.
        for (int index = 0; index < MainCanvas.animationTable.size(); index++)
        {
            Object[] resource = (Object[])MainCanvas.animationTable.elementAt(index);

            Animation anim;
                    // Only animations that were built are disposed; entries never passed to
                    // getAnimation remain null.
                    if ((anim = (Animation)resource[1]) != null)
                    {
                        anim.dispose();
                            resource[1] = null;
                    }
        }

        // Call the GC for immediate GC before new resources are loaded.
        System.gc();
    }

    // **********************************
    //  TEXTS
    // **********************************

    public static String getText(int i)
    {
        // Returns a UI text for the current languageIndex: 0 English, 1 Polish, 2 German, 3
        // Russian, 4 Italian, 5 French, 6 Spanish. Ids a language lacks fall through to the shared
        // switch below, which holds the language names 13 to 19; any other id returns an empty
        // string.
        switch (languageIndex)
        {
            case 0:    // English.
            {
                switch (i)
                {
                    // The same ids are used in every language: 0 splash prompt, 2 quit question, 3
                    // to 9 main menu items, 12 options item, 20 about text, 21 new-game warning,
                    // 57 and 58 help text.
                    case 0: return "Press any key";
                    case 1: return "Enable Sound?";
                    case 2: return "Quit the game?";
                    case 3: return "More Games";
                    case 4: return "Resume";
                    case 5: return "New Game";
                    case 6: return "Options";
                    case 7: return "Help";
                    case 8: return "About Game";
                    case 9: return "Quit";
                    case 10: return "Sound";
                    case 12: return "Language";
                    case 20: return "Bad Manga Girls 2\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\nQuestions or problems?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nGermany";
                    case 21: return "Warning! After starting new game your current game progress will be lost.\n\nAre you sure you want to continue?";
                    case 51: return "Quit to Main menu";
                    case 53: return "If you quit the minigame, you will have to play it from the begining once again.";
                    case 57: return "Controls";
                    case 58: return "Use 2, 4, 6 and 8 keys to navigate and 5 to execute.";
                    case 120: return "landscape mode not supported";
                    default: break;
                }
                // This break sends ids not listed above on to the language-name switch.
                break;
            }
            case 1:    // Polish.
            {
                switch (i)
                {
                    case 0: return "Wci\u015bnij dowolny klawisz";
                    case 1: return "W\u0142\u0105czy\u0107 d\u017awi\u0119k?";
                    case 2: return "Zako\u0144czy\u0107 gr\u0119?";
                    case 3: return "Wi\u0119cej Gier";
                    case 4: return "Wzn\u00f3w";
                    case 5: return "Nowa Gra";
                    case 6: return "Opcje";
                    case 7: return "Pomoc";
                    case 8: return "O Grze";
                    case 9: return "Wyj\u015bcie";
                    case 10: return "D\u017awi\u0119k";
                    case 12: return "J\u0119zyk";
                    case 20: return "Bad Manga Girls 2\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\nPytania lub problemy?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nNiemcy";
                    case 21: return "Rozpocz\u0119cie nowej gry usunie zapis wcze\u015bniej zacz\u0119tej rozgrywki.\n\nKontynuowa\u0107?";
                    case 51: return "Wr\u00f3\u0107 do menu g\u0142\u00f3wnego";
                    case 53: return "Je\u015bli opu\u015bcisz mini gr\u0119, b\u0119dziesz musia\u0142 zacz\u0105\u0107 j\u0105 od nowa.\n\nZako\u0144czy\u0107 gr\u0119?";
                    case 57: return "Sterowanie";
                    case 58: return "U\u017cywaj klawiszy 2, 4, 6 i 8 lub joysticka aby sterowa\u0107 i 5 aby zatwierdzi\u0107 lub wykona\u0107 akcj\u0119.";
                    case 120: return "tryb poziomy jest nieobs\u0142ugiwany";
                    default: break;
                }
                break;
            }
            case 2:    // German.
            {
                switch (i)
                {
                    case 0: return "Beliebige Taste dr\u00fccken";
                    case 1: return "Ton einschalten?";
                    case 2: return "Wirklich beenden?";
                    case 3: return "Mehr Spiele";
                    case 4: return "Weiter";
                    case 5: return "Neues Spiel";
                    case 6: return "Optionen";
                    case 7: return "Hilfe";
                    case 8: return "Impressum";
                    case 9: return "Beenden";
                    case 10: return "Ton";
                    case 12: return "Sprache ausw\u00e4hlen";
                    case 20: return "Pimp Empire\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\nFragen oder Probleme?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nGermany";
                    case 21: return "Achtung! Wenn du ein neues Spiel startest, wird dein aktueller Spielstand \u00fcberschrieben.\n\nM\u00f6chtest du wirklich fortfahren?";
                    case 51: return "Zum Hauptmen\u00fc";
                    case 53: return "Wenn du das Minispiel beendest, musst du noch einmal von vorne anfangen.\n\nWirklich beenden?";
                    case 57: return "Steuerung";
                    case 58: return "Nutze die Tasten  2, 4, 6 und 8 zum Navigieren und die Taste 5 um zu Best\u00e4tigen.";
                    case 120: return "Landschaftsmodus wird nicht unterst\u00fctzt";
                    default: break;
                }
                break;
            }
            case 3:    // Russian.
            {
                switch (i)
                {
                    case 0: return "\u041d\u0430\u0436\u043c\u0438 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443";
                    case 1: return "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?";
                    case 2: return "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c?";
                    case 3: return "\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440";
                    case 4: return "\u0414\u0430\u043b\u0435\u0435";
                    case 5: return "\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430";
                    case 6: return "\u041e\u043f\u0446\u0438\u0438";
                    case 7: return "\u041f\u043e\u043c\u043e\u0449\u044c";
                    case 8: return "\u041e\u0431 \u0438\u0433\u0440\u0435";
                    case 9: return "\u0412\u044b\u0445\u043e\u0434";
                    case 10: return "\u0417\u0432\u0443\u043a";
                    case 12: return "\u042f\u0437\u044b\u043a";
                    case 20: return "Bad Manga Girls 2\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\n\u0412\u043e\u043f\u0440\u043e\u0441\u044b \u0438\u043b\u0438 \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u044b?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nGermany";
                    case 21: return "\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435! \u041f\u043e\u0441\u043b\u0435 \u043d\u0430\u0447\u0430\u043b\u0430 \u043d\u043e\u0432\u043e\u0439 \u0438\u0433\u0440\u044b \u0442\u0435\u043a\u0443\u0449\u0430\u044f \u0438\u0433\u0440\u0430 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u0430!\n\n\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d, \u0447\u0442\u043e \u0445\u043e\u0447\u0435\u0448\u044c \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?";
                    case 51: return "\u0412\u044b\u0439\u0442\u0438 \u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e";
                    case 52: return "\u041e\u0431\u0440\u0430\u0442\u043d\u043e \u0432 \u0433\u043e\u0440\u043e\u0434";
                    case 53: return "\u0415\u0441\u043b\u0438 \u0442\u044b \u0432\u044b\u0439\u0434\u0435\u0448\u044c \u0438\u0437 \u043c\u0438\u043d\u0438-\u0438\u0433\u0440\u044b, \u0442\u043e \u0442\u0435\u0431\u0435 \u043f\u0440\u0438\u0439\u0434\u0435\u0442\u0441\u044f \u043d\u0430\u0447\u0430\u0442\u044c \u0435\u0435 \u0441 \u043d\u0430\u0447\u0430\u043b\u0430.\n\n\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c?";
                    case 57: return "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435";
                    case 58: return "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 2,4,6,8 \u0434\u043b\u044f \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u0438 \u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 5 \u0434\u043b\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f.";
                    case 120: return "landscape mode not supported";
                    default: break;
                }
                break;
            }
            case 4:    // Italian.
            {
                switch (i)
                {
                    case 0: return "Premere qualsiasi tasto";
                    case 1: return "Attivare il suono?";
                    case 2: return "Uscire dal gioco?";
                    case 3: return "Altri giochi";
                    case 4: return "Rinnova";
                    case 5: return "Nuovo gioco";
                    case 6: return "Opzioni";
                    case 7: return "Aiuto";
                    case 8: return "Informazioni";
                    case 9: return "Uscita";
                    case 10: return "Suono";
                    case 12: return "Idioma";
                    case 20: return "Bad Manga Girls 2\n\n\u00a9 2009 Example Studio\nTutti i diritti riservati\n\nDomande o problemi?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nGermania";
                    case 21: return "Attenzione! Se inizi un nuovo gioco, le informazioni sul gioco in corso saranno perse.\n\nSei sicuro di volere continuare?";
                    case 51: return "Andare al Menu Principale";
                    case 53: return "Se esci dal mini gioco, dovrai giocarlo di nuovo dall'inizio.\n\nUscire dal gioco?";
                    case 57: return "Controlli";
                    case 58: return "Usa i tasti 2, 4, 6 e 8 per navigare e il tasto 5 per eseguire.";
                    case 120: return "paesaggio modalit\u00e0 non \u00e8 disponibile";
                    default: break;
                }
                break;
            }
            case 5:    // French.
            {
                switch (i)
                {
                    case 0: return "Appuyer sur une touche";
                    case 1: return "Allumer le son?";
                    case 2: return "D\u00e9sirez-vous sortir du jeu?";
                    case 3: return "Plus de jeux";
                    case 4: return "Recommencer";
                    case 5: return "Nouveau jeu";
                    case 6: return "Options";
                    case 7: return "Aide";
                    case 8: return "A propos de";
                    case 9: return "Sortir";
                    case 10: return "Son";
                    case 12: return "Langue";
                    case 20: return "Bad Manga Girls2\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\nQuestions, probl\u00e8mes?\nsupport@studio.example\n\nExample Street 1\n12345 Exampletown\nGermany";
                    case 21: return "Attention! Recommencer te fera perdre tes progr\u00e8s actuels dans le jeu.\n\nEs-tu s\u00fbr de vouloir continuer?";
                    case 51: return "Quitter et revenir au menu principal";
                    case 53: return "Si tu quittes le mini-jeu, tu devras tout recommencer depuis le d\u00e9but.\n\nD\u00e9sirez-vous sortir du jeu?";
                    case 57: return "Commande";
                    case 58: return "Utilise les touches 2, 4, 6 et 8 pour naviguer et la touche 5 pour confirmer.";
                    case 120: return "mode de paysage pas disponible";
                    default: break;
                }
                break;
            }
            case 6:    // Spanish.
            {
                switch (i)
                {
                    case 0: return "Saltar";
                    case 1: return "Poner sonido?";
                    case 2: return "Salir del juego?";
                    case 3: return "M\u00e1s juegos";
                    case 4: return "Reanudar";
                    case 5: return "Nueva partida";
                    case 6: return "Opciones";
                    case 7: return "Ayuda";
                    case 8: return "Acerca de";
                    case 9: return "Salir";
                    case 10: return "Sonido";
                    case 12: return "Idioma";
                    case 20: return "Bad Manga Girls 2\n\n\u00a9 2009 Example Studio\nAll rights reserved\n\nPreguntas, problemas?\nsupport@studio.example\nwww.studio.example\n\nExample Street 1\n12345 Exampletown\nAlemania";
                    case 21: return "Precauci\u00f3n! Al empezar una nueva partida se perder\u00e1 la partida actual.\n\nEst\u00e1s seguro que deseas continuar?";
                    case 51: return "Salir al men\u00fa principal";
                    case 53: return "Si sales del mini juego tendr\u00e1s que volverlo a jugar desde el principio.\n\nSalir del juego?";
                    case 57: return "Mando";
                    case 58: return "Use 2, 4, 6 y 8 para navegar y 5 para ejecutar.";
                    case 120: return "modo horizontal no disponible";
                    default: break;
                }
                break;
            }
            // An index outside 0 to 6 still gets the language names, and an empty string for every
            // other id.
            default:
            {
                break;
            }
        }

        // Language names, the same in every language.
        switch (i)
        {
            // Example: getText(14) returns Polski whatever languageIndex is, because no language
            // branch above lists id 14.
            case 13: return "English";
            case 14: return "Polski";
            case 15: return "Deutsch";
            case 16: return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
            case 17: return "Italiano";
            case 18: return "Francais";
            case 19: return "Espa\u00f1ol";
            default: return "";
        }
    }
}
