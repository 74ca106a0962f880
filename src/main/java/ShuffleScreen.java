/*
 * Runs a timed tile-swap puzzle. The constructor cuts an image into a shuffled grid and builds
 * cursors, a time bar, a menu and soft-key icons; setupLayers must follow to put them on
 * MainCanvas.scene and route keys here. MainCanvas.savedUnit must already hold the chapter whose
 * first item supplies the image and whose scenes 0 and 1 supply the solved and timed-out texts.
 * tick animates the cursors, shrinks the bar and ends the puzzle at zero time. The move and select
 * methods drive a two-cursor pick-and-swap, and checkSolved ends the puzzle once every tile is
 * home.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShuffleScreen extends BaseScreen {
    public FillRect background;

    // 0 = picking first tile, 1 = picking second tile, 2 = message shown,
    // 3 = menu open, 4 = puzzle solved banner shown
    public byte state;
    /**
     * Indexed [column][row]; tiles[x][y] is always the widget shown at cell (x,y).
     */
    public ImageWidget[][] tiles;
    /**
     * Holds the same widget objects in their home cells, so checkSolved compares references, not
     * pixels.
     */
    public ImageWidget[][] solvedTiles;
    /**
     * cursors[0] is the full-cell frame of the first pick and cursors[1] the inset frame that
     * follows the second pick.
     */
    public FillRect[] cursors;
    public byte[] cursorColumns;
    public byte[] cursorRows;
    /**
     * Selects which entry of cursorColumns/cursorRows the move methods change: 0 while picking the
     * first tile, 1 while picking the second.
     */
    public byte activeCursor;

    /**
     * tick steps colorStep through these entries: fadeColors for the inner frame during the first
     * pick, glowColors for both frames during the second; both arrays need the same length because
     * the wrap tests glowColors.length.
     */
    public int[] glowColors = { 16777215, 16449389, 16765440, 16670216, 16670216, 16670216, 16765440, 16449389 };
    public int[] fadeColors = { 16777215, 12566463, 8355711, 4144959, 8355711, 12566463, 16777215, 16777215 };
    public byte colorStep;

    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int gridX;
    public int gridY;

    public ImageWidget hourglass;
    public ImageWidget[][] timeBarParts;
    public ImageWidget gameOverBadge;
    public FillRect timeBar;

    public long startTime;
    /**
     * Absolute wall-clock milliseconds; remainingMillis is recomputed from it each tick and is the
     * value kept across a menu pause.
     */
    public long deadline;
    public int durationSeconds;
    public int remainingMillis;

    public TextBox message;
    public Banner banner;
    public Menu menu;

    public Icon softLeft;
    public Icon softRight;

    public ShuffleScreen() {
        state = 0;
        background = new FillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0, -1);

        Image image = null;

        // With no items, or a null image from the item's sprite, a blank screen-sized image is
        // used instead.
        if (MainCanvas.savedUnit.itemIds.length != 0) {
            ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(MainCanvas.savedUnit.itemIds[0]);
            image = MainCanvas.getSpriteImage(item.spriteId);
        }

        if (image == null) {
            try {
                image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
            } catch (Exception e) {
            }
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // The shorter side gets about three cells, then each side's count and exact tile size
        // follow. A 176x208 image gives cellSize 58, 3 columns, 3 rows and 58x69 tiles; a 240x120
        // image gives 6 columns, 3 rows and 40x40 tiles.
        int cellSize = Math.min(imageWidth, imageHeight) / 3;

        columns = imageWidth / cellSize;
        rows = imageHeight / cellSize;
        tileWidth = imageWidth / columns;
        tileHeight = imageHeight / rows;
        // Centers the grid on the screen; integer division can leave it one pixel off center.
        gridX = MainCanvas.screenWidth / 2 - (tileWidth * columns) / 2;
        gridY = MainCanvas.screenHeight / 2 - (tileHeight * rows) / 2;

        solvedTiles = new ImageWidget[columns][rows];
        tiles = new ImageWidget[columns][rows];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Each tile gets offsets x*tileWidth, y*tileHeight into the image and is placed at
                // the matching screen cell; solvedTiles records this home layout before shuffling.
                tiles[x][y] = new ImageWidget(image, tileWidth, tileHeight, x * tileWidth, y * tileHeight);
                tiles[x][y].setPosition(gridX + x * tileWidth, gridY + y * tileHeight);
                solvedTiles[x][y] = tiles[x][y];
            }
        }

        // Shuffle by swapping every tile with a random one
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // The random cell may be the current one, which swapTiles skips, and a tile can be
                // moved several times. Solving is only checked after a player swap.
                swapTiles(
                    x,
                    y,
                    MainCanvas.random(columns),
                    MainCanvas.random(rows)
                );
            }
        }

        // The outer frame covers a whole cell and the inner one is inset by one pixel on each
        // side; both start on cell (0,0) because the byte arrays start at zero.
        cursors = new FillRect[2];
        cursors[0] = new FillRect(gridX, gridY, tileWidth, tileHeight, -1, 0);
        cursors[1] = new FillRect(gridX + 1, gridY + 1, tileWidth - 2, tileHeight - 2, -1, 16777215);
        cursorColumns = new byte[2];
        cursorRows = new byte[2];

        timeBarParts = new ImageWidget[2][3];

        Sprite barSprite = MainCanvas.getSprite(MainCanvas.timebarSprite);

        // Row 0 uses sprite frames 0-2 and row 1 frames 3-5: a left cap at (10,4), a middle piece
        // 108 pixels wide, then a right cap, each placed right after the previous piece's width.
        for (int row = 0; row < 2; row++) {
            int base = row * 3;

            timeBarParts[row][0] = new ImageWidget(barSprite, base + 0, Sprite.TRANS_NONE);
            timeBarParts[row][1] = new ImageWidget(barSprite, base + 1, Sprite.TRANS_NONE, 108, barSprite.getHeight());
            timeBarParts[row][2] = new ImageWidget(barSprite, base + 2, Sprite.TRANS_NONE);
            timeBarParts[row][0].setPosition(10, 4);
            timeBarParts[row][1].setPosition(
                timeBarParts[row][0].posX + timeBarParts[row][0].width,
                timeBarParts[row][0].posY
            );
            timeBarParts[row][2].setPosition(timeBarParts[row][1].posX + timeBarParts[row][1].width, timeBarParts[row][0].posY);
        }

        // Starts as wide as the three row-1 pieces together; tick narrows it as time runs out, and
        // the row-1 pieces hold it in their bar field.
        timeBar = new FillRect(
            10,
            4,
            timeBarParts[1][0].width + timeBarParts[1][1].width + timeBarParts[1][2].width,
            timeBarParts[1][0].height,
            -1,
            -1
        );

        timeBarParts[1][0].bar = timeBar;
        timeBarParts[1][1].bar = timeBar;
        timeBarParts[1][2].bar = timeBar;

        hourglass = new ImageWidget(MainCanvas.getSprite(MainCanvas.hourglassSprite));
        hourglass.setPosition(1, 1);

        startTime = System.currentTimeMillis();
        // remainingMillis and deadline both derive from durationSeconds, and tick reads it again
        // for the bar ratio, so this is the only value to change for a different time limit.
        durationSeconds = 45;
        remainingMillis = durationSeconds * 1000;
        deadline = startTime + remainingMillis;

        // Starts closed; toggleMenu opens it and gives it the arrow, fire and select keys.
        menu = new Menu((byte) 4);
        menu.addItem(
            new Banner(MainCanvas.getText(4), 90),
            new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 0),
            new Event((short) 8)
        );
        menu.addItem(
            new Banner(MainCanvas.getText(51), 90),
            new Icon(MainCanvas.getSprite(MainCanvas.menuIconsSprite), 2),
            new Event((short) 22)
        );
        menu.setPosition(10, 32);
        menu.setWrapping(true);
        menu.setOpen(false);

        // Pinned to the bottom corners. softRight shows from the start; softLeft is added only
        // while the menu is open or after the solved banner is dismissed.
        softLeft = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 0);
        softLeft.setPosition(0, MainCanvas.screenHeight - softLeft.height);
        softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
        softRight.setPosition(MainCanvas.screenWidth - softRight.width, MainCanvas.screenHeight - softRight.height);
    }

    /**
     * Adds widgets in a fixed order, background first and menu last, and points every key handler
     * at this screen; it needs the constructor to have built every widget.
     */
    public final void setupLayers() {
        MainCanvas.scene.addWidget(background);

        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                MainCanvas.scene.addWidget(tiles[x][y]);
            }
        }

        MainCanvas.scene.addWidget(cursors[0]);
        MainCanvas.scene.addWidget(cursors[1]);

        for (int row = 0; row < 2; row++) {
            MainCanvas.scene.addWidget(timeBarParts[row][0]);
            MainCanvas.scene.addWidget(timeBarParts[row][1]);
            MainCanvas.scene.addWidget(timeBarParts[row][2]);
        }

        MainCanvas.scene.addWidget(hourglass);
        MainCanvas.scene.addWidget(softRight);
        MainCanvas.scene.addWidget(menu);
        MainCanvas.scene.upHandler = this;
        MainCanvas.scene.fireHandler = this;
        MainCanvas.scene.selectHandler = this;
        MainCanvas.scene.leftHandler = this;
        MainCanvas.scene.rightHandler = this;
        MainCanvas.scene.downHandler = this;
        MainCanvas.scene.menuHandler = this;
    }

    public final void tick() {
        // Nothing runs while the menu is open, which freezes remainingMillis for the pause.
        if (state == 3) {
            return;
        }

        if (state == 0) {
            colorStep++;

            if (colorStep == glowColors.length) {
                colorStep = 0;
            }

            cursors[0].setColor(0);
            cursors[1].setColor(fadeColors[colorStep]);
        } else if (state == 1) {
            colorStep++;

            if (colorStep == glowColors.length) {
                colorStep = 0;
            }

            cursors[0].setColor(glowColors[colorStep]);
            cursors[1].setColor(glowColors[colorStep]);
        }

        // The countdown runs only while picking tiles; in states 2 and 4 the bar stays where it
        // stopped.
        if (state != 2 && state != 4) {
            remainingMillis = (int) (deadline - System.currentTimeMillis());

            if (remainingMillis < 0) {
                remainingMillis = 0;
            }

            // 16.16 fixed point: bar width scaled by remaining seconds / total seconds
            int fullProgress = (remainingMillis / 1000) << 16;
            int fullDuration = durationSeconds << 16;
            int ratio = MainCanvas.fixedDiv(fullProgress, fullDuration);
            // Whole seconds are used, so the bar steps once a second: with 22500 ms left, 22 of 45
            // seconds gives just under half the full width, and below 1000 ms the width is already
            // 0.
            int barWidth = timeBarParts[1][0].width + timeBarParts[1][1].width + timeBarParts[1][2].width;
            barWidth = (barWidth << 16);
            barWidth = MainCanvas.fixedMul(ratio, barWidth);
            barWidth = barWidth >> 16;

            // setWidth is called only when the pixel width changes.
            if (timeBar.width != barWidth) {
                timeBar.setWidth(barWidth);
            }

            // On timeout, the message shows the saved chapter's second scene text, or ??? if it
            // has none. Cursors and softRight are removed, fire, select, left and right go to the
            // message, and menuHandler becomes null so the menu cannot open.
            if (remainingMillis == 0) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(MainCanvas.savedUnit.sceneIds[1]);
                message = new TextBox(15, 92, 98, 24, 1);
                message.action = new Event((short) 43, new Object[] { this });

                if (scn.textIndex != -1) {
                    message.showText((String) MainCanvas.stringTable.elementAt(scn.textIndex), scn);
                } else {
                    message.showText("???", scn);
                }

                MainCanvas.scene.remove(cursors[0]);
                MainCanvas.scene.remove(cursors[1]);
                MainCanvas.scene.remove(softRight);
                MainCanvas.scene.addWidget(message);

                // The badge is centered at progress 0; because state becomes 2 below, the state-2
                // block in this same tick already raises it to 10.
                gameOverBadge = new ImageWidget(MainCanvas.getSpriteImage(MainCanvas.gameOverSprite));
                gameOverBadge.setPosition(
                    MainCanvas.centerX - gameOverBadge.width / 2,
                    MainCanvas.centerY - gameOverBadge.height / 2
                );
                gameOverBadge.setProgress(0);
                MainCanvas.scene.addWidget(gameOverBadge);
                MainCanvas.scene.fireHandler = message;
                MainCanvas.scene.selectHandler = message;
                MainCanvas.scene.leftHandler = message;
                MainCanvas.scene.rightHandler = message;
                MainCanvas.scene.menuHandler = null;

                state = 2;
            }
        }

        if (state == 2) {
            // Adds 10 per tick up to 100, reaching full in ten ticks; after a solve the badge was
            // never created and this is skipped.
            if (gameOverBadge != null) {
                int progress = gameOverBadge.progress;

                if (progress < 100) {
                    progress += 10;

                    if (progress > 100) {
                        progress = 100;
                    }

                    gameOverBadge.setProgress(progress);
                }
            }
        }
    }

    /**
     * Exchanges both screen positions and array slots, keeping tiles[x][y] the widget at cell
     * (x,y); swapping a cell with itself returns early.
     */
    private void swapTiles(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            return;
        }

        ImageWidget a = tiles[x1][y1];
        ImageWidget b = tiles[x2][y2];
        int x = a.posX;
        int y = a.posY;

        a.setPosition(b.posX, b.posY);
        b.setPosition(x, y);

        tiles[x1][y1] = b;
        tiles[x2][y2] = a;
    }

    /**
     * Returns at the first cell that differs from its home widget. When all match, it shows the
     * first scene's text and a banner, gives fire and select to this screen, blocks left, right
     * and the menu, and sets state 4.
     */
    private void checkSolved() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (tiles[x][y] != solvedTiles[x][y]) {
                    return;
                }
            }
        }

        Scene scn = (Scene) MainCanvas.sceneTable.elementAt(MainCanvas.savedUnit.sceneIds[0]);
        message = new TextBox(15, 92, 98, 24, 1);
        message.action = new Event((short) 43, new Object[] { this });

        if (scn.textIndex != -1) {
            message.showText((String) MainCanvas.stringTable.elementAt(scn.textIndex), scn);
        } else {
            message.showText("???", scn);
        }

        MainCanvas.scene.remove(cursors[0]);
        MainCanvas.scene.remove(cursors[1]);
        MainCanvas.scene.remove(softLeft);
        MainCanvas.scene.remove(softRight);
        // Banner is screen-wide, centered and placed 5 pixels above the bottom edge.
        banner = new Banner(MainCanvas.getText(0), MainCanvas.screenWidth);
        banner.setPosition(
            MainCanvas.centerX - banner.width / 2,
            MainCanvas.screenHeight - banner.height - 5
        );
        banner.active = true;
        banner.start();
        MainCanvas.scene.addWidget(banner);
        MainCanvas.scene.fireHandler = this;
        MainCanvas.scene.selectHandler = this;
        MainCanvas.scene.leftHandler = null;
        MainCanvas.scene.rightHandler = null;
        MainCanvas.scene.menuHandler = null;

        state = 4;
    }

    public final void onFire() {
        handleSelect();
    }

    public final void handleSelect() {
        switch (state) {
        case 0:
            // updateCursor already copied the first cell into cursor 1 in state 0, so the second
            // pick starts on the first tile.
            activeCursor = 1;
            state = 1;
            break;
        case 1:
            // Swaps the tiles under both cursors, then the first cursor takes the second's cell:
            // picking (0,0), moving to (2,1) and pressing leaves both on (2,1). Picking the same
            // cell twice swaps nothing.
            swapTiles(
                cursorColumns[1],
                cursorRows[1],
                cursorColumns[0],
                cursorRows[0]
            );
            cursorColumns[0] = cursorColumns[1];
            cursorRows[0] = cursorRows[1];
            activeCursor = 0;
            state = 0;
            updateCursor();
            checkSolved();

            break;

        case 2: {
                // Runs the commands of the message's scene; only an exit result (15) posts further
                // events here.
                Scene currentScene = message.getScene();
                byte action = currentScene.runCommands();

                if (action == 15) {
                    MainCanvas.postEvent(new Event((short) 39));
                    MainCanvas.postEvent(new Event((short) 22));
                }
            }

            break;

        case 4:
            // Dismisses the solved banner and shows the message checkSolved prepared, handing
            // input to it.
            MainCanvas.scene.remove(banner);
            MainCanvas.scene.addWidget(softLeft);
            MainCanvas.scene.addWidget(message);
            MainCanvas.scene.fireHandler = message;
            MainCanvas.scene.selectHandler = message;
            MainCanvas.scene.leftHandler = message;
            MainCanvas.scene.rightHandler = message;

            state = 2;
        }
    }

    public final void toggleMenu() {
        // Ignored while a message or banner is up. Opening moves every key except menu to the
        // menu, so the menu key, still routed here, closes it again.
        if (state != 2 && state != 4) {
            if (state != 3) {
                MainCanvas.scene.bringToFront(menu);
                menu.setOpen(true);
                MainCanvas.scene.addWidget(softLeft);
                MainCanvas.scene.upHandler = menu;
                MainCanvas.scene.downHandler = menu;
                MainCanvas.scene.leftHandler = menu;
                MainCanvas.scene.rightHandler = menu;
                MainCanvas.scene.fireHandler = menu;
                MainCanvas.scene.selectHandler = menu;
                state = 3;
            } else {
                menu.setOpen(false);
                MainCanvas.scene.remove(softLeft);
                MainCanvas.scene.upHandler = this;
                MainCanvas.scene.downHandler = this;
                MainCanvas.scene.leftHandler = this;
                MainCanvas.scene.rightHandler = this;
                MainCanvas.scene.fireHandler = this;
                MainCanvas.scene.selectHandler = this;
                MainCanvas.scene.menuHandler = this;
                // Closing always returns to the first pick: updateCursor in state 0 snaps cursor 1
                // back onto cursor 0, dropping any half-made second pick.
                activeCursor = 0;
                state = 0;
                updateCursor();
                // Resume the countdown from where it was paused
                deadline = System.currentTimeMillis() + remainingMillis;
            }
        }
    }

    public final void moveLeft() {
        // Only the two picking states move a cursor; leaving column 0 wraps to the last column.
        if (state == 0 || state == 1) {
            cursorColumns[activeCursor]--;

            if (cursorColumns[activeCursor] < 0) {
                cursorColumns[activeCursor] = (byte) (columns - 1);
            }

            updateCursor();
        }
    }

    public final void moveRight() {
        if (state == 0 || state == 1) {
            cursorColumns[activeCursor]++;

            // Wraps past the last column: with 3 columns, column 2 becomes 0.
            if (cursorColumns[activeCursor] == columns) {
                cursorColumns[activeCursor] = 0;
            }

            updateCursor();
        }
    }

    public final void moveUp() {
        if (state == 0 || state == 1) {
            cursorRows[activeCursor]--;

            // Leaving row 0 wraps to the last row.
            if (cursorRows[activeCursor] < 0) {
                cursorRows[activeCursor] = (byte) (rows - 1);
            }

            updateCursor();
        }
    }

    public final void moveDown() {
        if (state == 0 || state == 1) {
            cursorRows[activeCursor]++;

            // Wraps past the last row back to row 0.
            if (cursorRows[activeCursor] == rows) {
                cursorRows[activeCursor] = 0;
            }

            updateCursor();
        }
    }

    private void updateCursor() {
        // In state 0 both frames follow the first cursor, cursor 1's cell is reset to it and the
        // colors are restored; in state 1 only the inner frame moves, so the outer frame marks the
        // first pick.
        if (state == 0) {
            cursors[0].setPosition(
                gridX + cursorColumns[0] * tileWidth,
                gridY + cursorRows[0] * tileHeight
            );
            cursors[1].setPosition(
                gridX + cursorColumns[0] * tileWidth + 1,
                gridY + cursorRows[0] * tileHeight + 1
            );
            cursorColumns[1] = cursorColumns[0];
            cursorRows[1] = cursorRows[0];
            cursors[0].setColor(0);
            cursors[1].setColor(16777215);
        } else {
            cursors[1].setPosition(
                gridX + cursorColumns[1] * tileWidth + 1,
                gridY + cursorRows[1] * tileHeight + 1
            );
        }
    }

    public final void onHide() {
        super.onHide();
    }
}
