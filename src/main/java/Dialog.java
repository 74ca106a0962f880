/*
 * Shows one story chapter. It draws the chapter's enabled item pictures over a flat background and
 * feeds the text of the chapter's triggered scenes, in chapter order, into a message box. When a
 * message's last page is confirmed, handleSelect runs that scene's commands. It then either shows
 * the next triggered scene or posts events that leave the chapter.
 */
import javax.microedition.lcdui.Graphics;

// A story chapter (kind 0): its pictures and the text of its triggered scenes, one after another.
public final class Dialog extends BaseScreen
{
    public Chapter chapter;
    public ImageWidget[] items;
    public TextBox message;
    public Icon softRight;

    public Dialog()
    {
        this.setBounds(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The chapter is whatever MainCanvas.savedUnit holds, so that must be set beforehand.
        // updateVisibility marks the chapter's visible, unlocked scenes as triggered, and
        // showNextScene below finds nothing without that.
        this.chapter = MainCanvas.savedUnit;
        this.chapter.updateVisibility();

        // One widget is built per item id, whether or not the item is enabled; paint decides which
        // ones show.
        this.items = new ImageWidget[this.chapter.itemIds.length];
        for (int i = 0; i < this.items.length; i++)
        {
            ImageEntry item = (ImageEntry)MainCanvas.itemTable.elementAt(this.chapter.itemIds[i]);
            this.items[i] = new ImageWidget(MainCanvas.getSprite(item.spriteId));
            this.items[i].setPosition(item.x, item.y);
        }

        this.message = new TextBox(15, 92, 98, 24, 1);
        this.message.action = new Event((short) 43, new Object[] { this });

        this.softRight = new Icon(MainCanvas.getSprite(MainCanvas.softKeysSprite), 1);
        this.softRight.setPosition(MainCanvas.screenWidth - this.softRight.width, MainCanvas.screenHeight - this.softRight.height);
        this.softRight.action = new Event((short) 22);

        this.showNextScene();
    }

    // Shows the first triggered scene, untriggered; false when none is left.
    private boolean showNextScene()
    {
        for (int i = 0; i < this.chapter.sceneIds.length; i++)
        {
            Scene scn = (Scene)MainCanvas.sceneTable.elementAt(this.chapter.sceneIds[i]);
            if (scn.triggered)
            {
                // Clearing the flag before returning is what makes the next call move on to the
                // following triggered scene.
                scn.triggered = false;
                // The scene is passed along with its text so that handleSelect can get it back
                // through getScene.
                this.message.showText((scn.textIndex != -1) ? (String)MainCanvas.stringTable.elementAt(scn.textIndex) : "???", scn);
                return true;
            }
        }
        return false;
    }

    public final void setupLayers()
    {
        MainCanvas.scene.addWidget(this.message);
        MainCanvas.scene.addWidget(this.softRight);
        MainCanvas.scene.selectHandler = this.message;
        MainCanvas.scene.fireHandler = this.message;
        MainCanvas.scene.leftHandler = this.message;
        MainCanvas.scene.rightHandler = this.message;
        MainCanvas.scene.menuHandler = this.softRight;
    }

    // The message's last page was confirmed: carry out its scene's commands.
    public final void handleSelect()
    {
        // Result 15 posts 39 and then 22. For result -1, the next triggered scene is shown if one
        // exists, and 22 is posted only when none is left. The && means no scene is consumed for
        // any other result.
        byte result = this.message.getScene().runCommands();
        if (result == 15)
        {
            MainCanvas.postEvent(new Event((short) 39));
            MainCanvas.postEvent(new Event((short) 22));
        }
        else if ((result == -1) && (this.showNextScene() == false))
        {
            MainCanvas.postEvent(new Event((short) 22));
        }
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x89b8f3);
        g.fillRect(this.posX, this.posY, this.width, this.height);
        for (int i = 0; i < this.items.length; i++)
        {
            // The enabled flag is reread on every paint, so commands that change an item show up
            // without rebuilding the widgets.
            if (((ImageEntry)MainCanvas.itemTable.elementAt(this.chapter.itemIds[i])).enabled)
                this.items[i].paint(g);
        }
    }
}
