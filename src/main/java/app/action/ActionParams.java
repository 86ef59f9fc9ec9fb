/*
 * Copies request parameters from a parent action's data onto a child action's data through the
 * shared merger instance.
 */
package app.action;

import app.actiondata.JsonData;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ActionParams {
    public static final ParamMerger merger = new ParamMerger(null);

    public static final class ParamMerger {
        private ParamMerger() {
        }

        public ParamMerger(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * The child is changed in place and returned. postParams, queryParams and pathParams come
         * from the parent's actionsData, each only if present, replacing any child value;
         * apiActionsFileName is always copied.
         */
        public final JsonData mergeParams(JsonData childActionData, JsonData parentActionData) {
            JsonData actionsData = parentActionData.getObject("actionsData");
            if (actionsData != null && actionsData.has("postParams")) {
                childActionData.putObject("postParams", actionsData.getObject("postParams"));
            }
            if (actionsData != null && actionsData.has("queryParams")) {
                childActionData.putObject("queryParams", actionsData.getObject("queryParams"));
            }
            if (actionsData != null && actionsData.has("pathParams")) {
                childActionData.putObject("pathParams", actionsData.getObject("pathParams"));
            }
            childActionData.putString("apiActionsFileName", parentActionData.getString("apiActionsFileName"));
            return childActionData;
        }
    }
}
