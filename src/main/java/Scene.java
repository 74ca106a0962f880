/*
 * Holds one scene's flags, text index, next-scene index and an ordered list of command links.
 * runCommands walks those links and changes flags on scenes, switches and items held in
 * MainCanvas's shared static tables. Its return value tells the caller whether to exit, move to a
 * chapter or do nothing. pendingExit is static, so every scene shares it and it keeps only the
 * target of the last exit link run.
 */
import java.util.Vector;

public final class Scene {
    public boolean visible;
    public boolean unlocked;
    public boolean triggered;
    public short textIndex;
    public short nextScene;
    public Vector links;

    public static short pendingExit;

    public Scene() {
        // Created here, so runCommands can loop over it even when no link was ever added; each
        // element must be a Link.
        links = new Vector();
    }

    /**
     * Applies links in list order, so a later link on the same target wins: unlock then lock of
     * one scene leaves it locked, and a trigger link works only if the scene is unlocked by the
     * time it is reached. Link kinds not tested below change nothing.
     */
    public final byte runCommands() {
        Chapter found = null;
        boolean exitGame = false;

        for (int i = 0; i < links.size(); i++) {
            Link link = (Link) links.elementAt(i);

            if (link.kind == 0) {
                // Only the last chapter link is kept, and it is acted on after the loop.
                found = (Chapter) MainCanvas.unitTable.elementAt(link.target);
            } else if (link.kind == 1) {
                SwitchState state = (SwitchState) MainCanvas.stateTable.elementAt(link.target);
                state.enabled = true;
            } else if (link.kind == 2) {
                SwitchState state = (SwitchState) MainCanvas.stateTable.elementAt(link.target);
                state.enabled = false;
            } else if (link.kind == 10) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(link.target);
                scn.unlocked = true;
            } else if (link.kind == 11) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(link.target);
                scn.unlocked = false;
            } else if (link.kind == 3) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(link.target);

                // Triggering is refused for a locked scene, while kind 4 clears the flag
                // regardless.
                if (scn.unlocked) {
                    scn.triggered = true;
                }
            } else if (link.kind == 4) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(link.target);
                scn.triggered = false;
            } else if (link.kind == 12) {
                // An item link with target -1 does nothing.
                if (link.target != -1) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(link.target);
                    item.enabled = true;
                }
            } else if (link.kind == 13) {
                if (link.target != -1) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(link.target);
                    item.enabled = false;
                }
            } else if (link.kind == 8) {
                // Kinds 8, 14 and 9 act on a whole chapter: 8 clears triggered on its scenes, 14
                // disables its items, and 9 does both.
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(link.target);

                for (int j = 0; j < unit.sceneIds.length; j++) {
                    Scene scn = (Scene) MainCanvas.sceneTable.elementAt(unit.sceneIds[j]);
                    scn.triggered = false;
                }
            } else if (link.kind == 14) {
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(link.target);

                for (int j = 0; j < unit.itemIds.length; j++) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(unit.itemIds[j]);
                    item.enabled = false;
                }
            } else if (link.kind == 9) {
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(link.target);

                for (int j = 0; j < unit.sceneIds.length; j++) {
                    Scene scn = (Scene) MainCanvas.sceneTable.elementAt(unit.sceneIds[j]);
                    scn.triggered = false;
                }

                for (int j = 0; j < unit.itemIds.length; j++) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(unit.itemIds[j]);
                    item.enabled = false;
                }
            } else if (link.kind == 15) {
                pendingExit = link.target;
                exitGame = true;
            }
        }

        // An exit link outranks a chapter link: with both present, 15 is returned and savedUnit
        // and event 38 are left alone. 0 means a chapter was stored and the event posted; -1 means
        // neither happened.
        if (exitGame) {
            return 15;
        } else if (found != null) {
            MainCanvas.savedUnit = found;
            MainCanvas.postEvent(new Event((short) 38));

            return 0;
        } else {
            return -1;
        }
    }
}
