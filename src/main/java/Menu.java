/*
 * A vertical menu widget. Parallel vectors hold each row's Banner label, Icon and Event, and the
 * cursor row posts its event on select or fire. Up and down move the cursor, wrapping at the ends
 * when enabled. While the menu is closed, movement, selection and painting are ignored. Rows are
 * laid out at paint time, each as tall as the larger of the highlight and the label.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Rows of an icon and a label; the cursor's row posts its event when chosen.
public final class Menu extends BaseScreen
{
    public byte id;
    /**
     * addItem keeps these vectors parallel: index i in each one belongs to the same row.
     */
    public Vector labels, icons, events;
    public int cursor;
    public int spacing = 4;
    public boolean centered;
    public boolean wrapping;
    public boolean open = true;
    public ImageWidget highlight;

    public Menu(byte id)
    {
        this.id = id;
        this.labels = new Vector(6, 2);
        this.icons = new Vector(6, 2);
        this.events = new Vector(6, 2);
        this.highlight = new ImageWidget(MainCanvas.getSprite(MainCanvas.menuIconHlSprite));
    }

    public final void addItem(Banner label, Icon icon, Event e)
    {
        this.labels.addElement(label);
        this.icons.addElement(icon);
        this.events.addElement(e);

        // Start on the stored row once the menu has it.
        Byte index = (Byte)MainCanvas.settings.get("menu." + this.id + ".index");
        // A saved cursor is restored only when its row is the one just added. A stored index
        // beyond the final row count is therefore ignored, and the stored value must be a Byte.
        if ((index != null) && (index.byteValue() == this.events.size() - 1))
            this.cursor = index.byteValue();
    }

    // Rows spacing px apart from y = top, centred across the screen.
    public final void setLayout(int spacing, int top)
    {
        this.spacing = spacing;
        this.centered = true;
        this.setPosition(0, top);
    }

    public final void setWrapping(boolean b)
    {
        this.wrapping = b;
    }

    public final void setOpen(boolean b)
    {
        this.open = b;
    }

    public final void moveUp()
    {
        if (this.open == false)
            return;
        if (this.cursor > 0)
            this.cursor--;
        else if (this.wrapping)
            this.cursor = this.events.size() - 1;
    }

    public final void moveDown()
    {
        if (this.open == false)
            return;
        if (this.cursor < this.events.size() - 1)
            this.cursor++;
        else if (this.wrapping)
            this.cursor = 0;
    }

    public final void handleSelect()
    {
        if (this.open)
            MainCanvas.postEvent((Event)this.events.elementAt(this.cursor));
    }

    public final void onFire()
    {
        this.handleSelect();
    }

    public final void paint(Graphics g)
    {
        if (this.open == false)
            return;

        int y = this.posY;
        for (int i = 0; i < this.events.size(); i++)
        {
            Banner label = (Banner)this.labels.elementAt(i);
            Icon icon = (Icon)this.icons.elementAt(i);
            int rowHeight = Math.max(this.highlight.height, label.height);
            // Centring spans the highlight width, a 2 px gap and the label width; for example, 16
            // + 2 + 50 = 68 gives x = centerX - 34.
            int x = this.centered ? MainCanvas.centerX - (this.highlight.width + 2 + label.width) / 2 : this.posX;

            if (i == this.cursor)
            {
                this.highlight.setPosition(x, y + (rowHeight - this.highlight.height) / 2);
                this.highlight.paint(g);
            }
            // The icon is centred inside the highlight's box, and the label follows after the gap.
            icon.setPosition(x + (this.highlight.width - icon.width) / 2, y + (rowHeight - icon.height) / 2);
            icon.paint(g);
            label.setPosition(x + this.highlight.width + 2, y + (rowHeight - label.height) / 2);
            label.paint(g);
            y += rowHeight + this.spacing;
        }
    }
}
