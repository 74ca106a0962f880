/*
 * Entry point for the MIDlet. It builds one MainCanvas the first time it starts and shows it on
 * every start. When destroyed, it notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BMG2 extends MIDlet
{
    public MainCanvas canvas;

    public void startApp()
    {
        if (this.canvas == null)
            this.canvas = new MainCanvas(this);

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        this.notifyDestroyed();
    }
}
