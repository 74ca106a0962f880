// A looping frame counter, advanced once a frame while it runs.
public final class Animation
{
    public int frames;
    public int frame;
    public boolean stopped;

    public Animation(int frames)
    {
        this.frames = frames;
    }

    public final void tick()
    {
        if (this.stopped == false)
            this.frame = (this.frame + 1) % this.frames;
    }

    public final void dispose()
    {
        this.stopped = true;
    }
}
