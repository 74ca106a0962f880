/**
 * Index plus an enabled flag that Scene.runCommands turns on or off.
 */
public final class SwitchState {
    public short index;
    public boolean enabled;
}
