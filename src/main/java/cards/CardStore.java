package cards;

import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.CcmdActionHandler;

/**
 * The request data that a module's handled API action hands on: the handler's load data, holding
 * the submitted form under "formData".
 */
public final class CardStore {
    private CardStore() {
    }

    public static JsonData create(CcmdActionHandler handler) {
        return handler.getLoadData();
    }
}
