/*
 * Keeps action handlers by numeric id and maps a handler's id to an index, in static maps shared
 * by every caller of the singleton.
 */
package app.action;

import com.quaridor.ccmd.ui.CcmdActionHandler;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {
    private static Map<Integer, CcmdActionHandler> actionsById = new HashMap();
    private static Map<Integer, Integer> actionIndexes = new HashMap();
    /**
     * clear sets this back to -1, so the next register returns 0 again.
     */
    private static int lastId = -1;

    public static ActionRegistry getInstance() {
        return RegistryHolder.INSTANCE;
    }

    public CcmdActionHandler get(int i) {
        if (actionsById.containsKey(Integer.valueOf(i))) {
            return actionsById.get(Integer.valueOf(i));
        }
        return null;
    }

    /**
     * Gives -1 when no index was bound for the id.
     */
    public int indexOf(int i) {
        if (actionIndexes.containsKey(Integer.valueOf(i))) {
            return actionIndexes.get(Integer.valueOf(i)).intValue();
        }
        return -1;
    }

    /**
     * Drops only the index entry; the handler stays reachable through get.
     */
    public void remove(int i) {
        actionIndexes.remove(Integer.valueOf(i));
    }

    public void clear() {
        actionsById.clear();
        actionIndexes.clear();
        lastId = -1;
    }

    /**
     * i must be a registered id: get returns null otherwise, and marking it waiting would
     * fail before the handler runs.
     */
    public void bindAction(int i, CcmdActionHandler ccmdActionHandler) {
        // Keyed by the handler's own id, so indexOf of that id returns i.
        actionIndexes.put(Integer.valueOf(ccmdActionHandler.getActionId()), Integer.valueOf(i));
        setActionStatus(i, "waiting");
        ccmdActionHandler.executeAction(null);
    }

    /**
     * Ids grow by one: the first register after start or clear returns 0, the next 1, and the
     * handler is stored under the returned id.
     */
    public int register(CcmdActionHandler ccmdActionHandler) {
        int i;
        if (Integer.parseInt("0") != 0) {
            i = 1;
        } else {
            i = lastId + 1;
            lastId = i;
        }
        actionsById.put(Integer.valueOf(i), ccmdActionHandler);
        return lastId;
    }

    public void unregister(CcmdActionHandler ccmdActionHandler) {
        actionsById.remove(Integer.valueOf(ccmdActionHandler.getActionId()));
    }

    /**
     * The id must be registered, since get's null result is used directly.
     */
    public void setActionStatus(int i, String str) {
        get(i).finish(str);
    }

    private abstract static class RegistryHolder {
        public static final ActionRegistry INSTANCE = new ActionRegistry();
    }
}
