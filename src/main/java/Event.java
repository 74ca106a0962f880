/**
 * A posted message that pairs a short kind with an optional data object, which stays null when
 * omitted.
 */
public final class Event
{
    public short kind;
    public Object data;

    public Event(short kind)
    {
        this.kind = kind;
    }

    public Event(short kind, Object data)
    {
        this.kind = kind;
        this.data = data;
    }
}
