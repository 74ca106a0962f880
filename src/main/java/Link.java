/**
 * A plain record of a byte kind and a short target.
 */
public final class Link
{
    public byte kind;
    public short target;
}
