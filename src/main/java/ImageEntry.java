/**
 * A plain record of a sprite id, an x and y position, and an enabled flag.
 */
public final class ImageEntry
{
    public short spriteId, x, y;
    public boolean enabled;
}
