import java.util.Vector;

public final class Scene {
    public boolean visible;
    public boolean unlocked;
    public boolean triggered;
    public short textIndex;
    public short nextScene;
    public Vector events;

    public static short pendingExit;

    public Scene() {
        events = new Vector();
    }

    public final byte runCommands() {
        Chapter found = null;
        boolean exitGame = false;

        for (int i = 0; i < events.size(); i++) {
            Link event = (Link) events.elementAt(i);

            if (event.kind == 0) {
                found = (Chapter) MainCanvas.unitTable.elementAt(event.target);
            } else if (event.kind == 1) {
                SwitchState state = (SwitchState) MainCanvas.stateTable.elementAt(event.target);
                state.enabled = true;
            } else if (event.kind == 2) {
                SwitchState state = (SwitchState) MainCanvas.stateTable.elementAt(event.target);
                state.enabled = false;
            } else if (event.kind == 10) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(event.target);
                scn.unlocked = true;
            } else if (event.kind == 11) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(event.target);
                scn.unlocked = false;
            } else if (event.kind == 3) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(event.target);

                if (scn.unlocked) {
                    scn.triggered = true;
                }
            } else if (event.kind == 4) {
                Scene scn = (Scene) MainCanvas.sceneTable.elementAt(event.target);
                scn.triggered = false;
            } else if (event.kind == 12) {
                if (event.target != -1) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(event.target);
                    item.enabled = true;
                }
            } else if (event.kind == 13) {
                if (event.target != -1) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(event.target);
                    item.enabled = false;
                }
            } else if (event.kind == 8) {
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(event.target);

                for (int j = 0; j < unit.sceneIds.length; j++) {
                    Scene scn = (Scene) MainCanvas.sceneTable.elementAt(unit.sceneIds[j]);
                    scn.triggered = false;
                }
            } else if (event.kind == 14) {
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(event.target);

                for (int j = 0; j < unit.itemIds.length; j++) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(unit.itemIds[j]);
                    item.enabled = false;
                }
            } else if (event.kind == 9) {
                Chapter unit = (Chapter) MainCanvas.unitTable.elementAt(event.target);

                for (int j = 0; j < unit.sceneIds.length; j++) {
                    Scene scn = (Scene) MainCanvas.sceneTable.elementAt(unit.sceneIds[j]);
                    scn.triggered = false;
                }

                for (int j = 0; j < unit.itemIds.length; j++) {
                    ImageEntry item = (ImageEntry) MainCanvas.itemTable.elementAt(unit.itemIds[j]);
                    item.enabled = false;
                }
            } else if (event.kind == 15) {
                pendingExit = event.target;
                exitGame = true;
            }
        }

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
