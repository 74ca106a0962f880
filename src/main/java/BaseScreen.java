/*
 * The base widget: a position and size for subclasses to paint into. Each key has a handler that,
 * by default, posts the widget's action event to MainCanvas. tick, paint, setupLayers and onHide
 * do nothing here. Screen calls setupLayers when a widget is added and onHide when it is removed.
 */
import javax.microedition.lcdui.Graphics;

// The base of every widget: a rectangle on screen that answers the keys by posting its action.
public class BaseScreen
{
    public int posX, posY, width, height;
    /**
     * All seven key handlers below post this event unless a subclass overrides them.
     */
    public Event action;

    public void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public void setBounds(int x, int y, int w, int h)
    {
        this.setPosition(x, y);
        this.width = w;
        this.height = h;
    }

    public void handleSelect()
    {
        MainCanvas.postEvent(this.action);
    }

    public void onFire()
    {
        MainCanvas.postEvent(this.action);
    }

    public void toggleMenu()
    {
        MainCanvas.postEvent(this.action);
    }

    public void moveUp()
    {
        MainCanvas.postEvent(this.action);
    }

    public void moveDown()
    {
        MainCanvas.postEvent(this.action);
    }

    public void moveLeft()
    {
        MainCanvas.postEvent(this.action);
    }

    public void moveRight()
    {
        MainCanvas.postEvent(this.action);
    }

    public void tick()
    {
    }

    public void paint(Graphics g)
    {
    }

    public void setupLayers()
    {
    }

    public void onHide()
    {
    }
}
