/*
 * A rectangle widget that fills its bounds in one colour and outlines them in another. Either
 * colour is skipped when it is -1. setColor changes only the outline, and setWidth changes only
 * the width.
 */
import javax.microedition.lcdui.Graphics;

// A filled and outlined rectangle; a colour of -1 is not drawn.
public final class FillRect extends BaseScreen
{
    public int fill, outline;

    public FillRect(int x, int y, int w, int h, int colour)
    {
        this(x, y, w, h, colour, -1);
    }

    public FillRect(int x, int y, int w, int h, int fill, int outline)
    {
        this.setBounds(x, y, w, h);
        this.fill = fill;
        this.outline = outline;
    }

    public final void setColor(int c)
    {
        this.outline = c;
    }

    public final void setWidth(int w)
    {
        this.width = w;
    }

    public final void paint(Graphics g)
    {
        if (this.fill != -1)
        {
            g.setColor(this.fill);
            g.fillRect(this.posX, this.posY, this.width, this.height);
        }
        if (this.outline != -1)
        {
            g.setColor(this.outline);
            // drawRect covers width plus one pixels, so subtracting one keeps the outline inside
            // the filled area.
            g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
        }
    }
}
