/**
 * Lists scene and item table indices; updateVisibility sets each listed scene triggered exactly
 * when visible and unlocked.
 */
public final class Chapter {
    public byte kind;
    public short[] sceneIds;
    public short[] itemIds;

    public final void updateVisibility() {
        for (int i = 0; i < sceneIds.length; i++) {
            Scene scn = (Scene) MainCanvas.sceneTable.elementAt(sceneIds[i]);
            scn.triggered = scn.visible && scn.unlocked;
        }
    }
}
