/*
 * A container of widgets painted in insertion order, so later ones draw on top; bringToFront moves
 * one to the end. addWidget calls the widget's setupLayers, while remove and clear call onHide.
 * clear also drops every key handler.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The widgets on screen, painted in order, and the widgets that answer each key.
public final class Screen extends BaseScreen
{
    public BaseScreen selectHandler, fireHandler, menuHandler, upHandler, downHandler, leftHandler, rightHandler;
    public boolean needsFlush;
    public Vector widgets = new Vector(20, 10);

    public final void addWidget(BaseScreen w)
    {
        this.widgets.addElement(w);
        w.setupLayers();
    }

    public final void remove(BaseScreen w)
    {
        if (this.widgets.removeElement(w))
            w.onHide();
    }

    public final void bringToFront(BaseScreen w)
    {
        this.widgets.removeElement(w);
        this.widgets.addElement(w);
    }

    public final void clear()
    {
        for (int i = 0; i < this.widgets.size(); i++)
            ((BaseScreen)this.widgets.elementAt(i)).onHide();
        this.widgets.removeAllElements();
        this.selectHandler = this.fireHandler = this.menuHandler = null;
        this.upHandler = this.downHandler = this.leftHandler = this.rightHandler = null;
    }

    public final void update()
    {
        // A widget may add or remove widgets while it ticks.
        BaseScreen[] list = new BaseScreen[this.widgets.size()];
        // Ticking a snapshot keeps the loop stable if the vector changes, so a widget removed
        // mid-frame still ticks this frame.
        this.widgets.copyInto(list);
        for (int i = 0; i < list.length; i++)
            list[i].tick();
    }

    public final void paint(Graphics g)
    {
        this.needsFlush = false;
        for (int i = 0; i < this.widgets.size(); i++)
        {
            // The clip is reset before every widget, so one widget's clip changes never reach the
            // next.
            g.setClip(this.posX, this.posY, this.width, this.height);
            ((BaseScreen)this.widgets.elementAt(i)).paint(g);
            // This is true only after at least one widget has painted, and false for an empty
            // screen.
            this.needsFlush = true;
        }
    }
}
