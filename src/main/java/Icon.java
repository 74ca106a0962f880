import javax.microedition.lcdui.game.Sprite;

// A sprite frame that shows another frame for each state.
public final class Icon extends ImageWidget
{
    public int baseFrame;

    public Icon(Sprite s, int frame)
    {
        this(s, frame, 0);
    }

    public Icon(Sprite s, int frame, int transform)
    {
        super(s, frame, transform);
        this.baseFrame = frame;
    }

    public final void setState(byte s)
    {
        this.frame = this.baseFrame + s;
    }
}
