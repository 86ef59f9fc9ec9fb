/*
 * Turns a UI component's JSON action description into CcmdActionHandler objects and runs them.
 * createActions splits a JSON object by key. A key in groupActions yields one handler per array
 * element, and a key in conditionActions yields one handler holding the whole array. Any other key
 * whose value is an object yields one handler. The run methods all end in applyData, which
 * executes handlers one after another in list order. queueSignupActions and updateActionStatus
 * instead look up an existing handler in ActionRegistry by its id.
 */
package app.action;

import android.view.View;

import app.actiondata.ApiResponse;
import app.actiondata.JsonData;
import app.crypto.Logger;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class ActionDispatcher {
    /**
     * Upper-case names whose value is an array that is split into one handler per element;
     * initActionSets puts eight names here.
     */
    private static HashSet groupActions = new HashSet();
    /**
     * Upper-case names whose whole array stays in one handler; initActionSets adds only SWITCH.
     */
    private static HashSet conditionActions = new HashSet();

    /**
     * Runs at the start of every createActions call, and re-adding names leaves the HashSets
     * unchanged. Integer.parseInt("0") is 0, so each test takes the branch that adds a name, and
     * every hashSetN holding a set points at groupActions. The result is SET, ENABLE, DISABLE,
     * SHOW, HIDE, COLLAPSE, SELECT and DESELECT.
     */
    private static void initActionSets() {
        if (Integer.parseInt("0") == 0) {
            groupActions.add("SET");
        }
        HashSet hashSet = null;
        if (Integer.parseInt("0") != 0) {
            hashSet = null;
        } else {
            groupActions.add("ENABLE");
        }
        HashSet hashSet2 = hashSet;
        if (Integer.parseInt("0") == 0) {
            groupActions.add("DISABLE");
            hashSet2 = groupActions;
        }
        HashSet hashSet3 = groupActions;
        if (Integer.parseInt("0") != 0) {
            hashSet3 = null;
            hashSet2 = null;
        } else {
            hashSet2.add("SHOW");
        }
        HashSet hashSet4 = hashSet3;
        if (Integer.parseInt("0") == 0) {
            hashSet4.add("HIDE");
            hashSet4 = groupActions;
        }
        HashSet hashSet5 = hashSet4;
        if (Integer.parseInt("0") != 0) {
            hashSet5 = null;
            hashSet4 = null;
        } else {
            hashSet4.add("COLLAPSE");
        }
        HashSet hashSet6 = hashSet5;
        HashSet hashSet7 = null;
        String str = null;
        if (Integer.parseInt("0") != 0) {
            hashSet5 = null;
        } else {
            hashSet6 = groupActions;
            str = "SELECT";
        }
        hashSet6.add(str);
        if (Integer.parseInt("0") == 0) {
            hashSet7 = groupActions;
            str = "DESELECT";
        }
        hashSet7.add(str);
        conditionActions.add("SWITCH");
    }

    /**
     * actionId defaults to -1, and register hands out ids from 0 upward, so a missing field finds
     * no handler and does nothing. A handler whose status is "waiting" is left alone; any other
     * found handler is finished with str.
     */
    public static void updateActionStatus(JsonData jsonData, String str) {
        CcmdActionHandler action = ActionRegistry.getInstance().get(jsonData.getInt("actionId", -1));
        if (action != null && !"waiting".equals(action.getStatus())) {
            action.finish(str);
        }
    }

    /**
     * Handler i must be registered, since getActionData is called on the lookup result before any
     * test. Follow-ups are queued only when apiResponse is non-null, str equals SUBMITSIGNUP
     * ignoring case and the response has accountNumber.
     */
    public static void queueSignupActions(String str, ApiResponse apiResponse, int i) {
        JsonData jsonData;
        JsonData jsonData2;
        CcmdActionHandler action = ActionRegistry.getInstance().get(i);
        JsonData actionData = action.getActionData();
        if (apiResponse != null && str.equalsIgnoreCase("SUBMITSIGNUP") && apiResponse.has("accountNumber")) {
            JsonData jsonData4 = new JsonData("{\"cmd\":\"GetMemberProfile\"}");
            String str2 = "0";
            int i2 = 8;
            JsonData jsonData5 = null;
            // parseInt("0") is 0, so with the two steps below this leaves jsonData as
            // GetMemberProfile, jsonData2 as GetLoyaltyCards, jsonData6 as GetUserPreferences and
            // jsonData5 as ClearPageStack.
            if (Integer.parseInt("0") != 0) {
                jsonData2 = null;
                jsonData = null;
            } else {
                jsonData5 = new JsonData("{\"cmd\":\"GetLoyaltyCards\"}");
                jsonData = jsonData4;
                jsonData2 = jsonData5;
                jsonData4 = new JsonData("{\"cmd\":\"GetUserPreferences\"}");
                i2 = 10;
                str2 = "25";
            }
            if (i2 != 0) {
                jsonData5 = jsonData4;
                str2 = "0";
                jsonData4 = new JsonData("{\"cmd\":\"ClearPageStack\"}");
            }
            JsonData jsonData6 = null;
            if (Integer.parseInt(str2) == 0) {
                jsonData6 = jsonData5;
                jsonData5 = jsonData4;
            }
            // suppressError reaches only the three fetch commands, never ClearPageStack, and only
            // when the parent's value reads true in any case.
            if (actionData.has("suppressError") && actionData.getString("suppressError").equalsIgnoreCase("true")) {
                jsonData.putString("suppressError", "true");
                jsonData2.putString("suppressError", "true");
                jsonData6.putString("suppressError", "true");
            }
            // Order is member profile, loyalty cards, user preferences, then ClearPageStack last.
            action.pushAction(jsonData);
            if (Integer.parseInt("0") == 0) {
                action.pushAction(jsonData2);
            }
            action.pushAction(jsonData6);
            action.pushAction(jsonData5);
        }
    }

    public static List createActions(UiComponent uiComponent, JsonData jsonData, CcmdActivity ccmdActivity, View view) {
        initActionSets();
        ArrayList arrayList = new ArrayList();
        // A null description gives an empty, non-null list.
        if (jsonData == null) {
            return arrayList;
        }
        Iterator<String> keys = jsonData.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            int i;
            String str;
            HashSet hashSet;
            if (Integer.parseInt("0") != 0) {
                i = 9;
                next = null;
                str = null;
            } else {
                i = 2;
                str = "Standalone";
            }
            if (i != 0) {
                hashSet = groupActions;
            } else {
                hashSet = null;
                str = null;
            }
            // Classify the key as a group, condition or standalone action
            if (hashSet.contains(next.toUpperCase(Locale.ROOT))) {
                // Keys are matched upper-cased with Locale.ROOT, so "show" counts as a group
                // action, but the wrapped JSON keeps the key's original spelling.
                str = "Group";
            }
            if (conditionActions.contains(next.toUpperCase(Locale.ROOT))) {
                str = "Condition";
            }
            // c stays 65535 for Standalone. The hash is only a pre-check, and equals confirms it,
            // giving 0 for Condition and 1 for Group.
            char c = 65535;
            int hashCode = str.hashCode();
            if (hashCode != 69076575) {
                if (hashCode == 1142656251 && str.equals("Condition")) {
                    c = 0;
                }
            } else if (str.equals("Group")) {
                c = 1;
            }
            if (c == 0) {
                // A condition key nests its array one level deeper under the same key: "switch":
                // [a, b] becomes {"switch": {"switch": [a, b]}} in a single handler.
                JsonData jsonData2 = new JsonData("{}");
                if (Integer.parseInt("0") != 0) {
                    jsonData2 = null;
                } else {
                    jsonData2.putArray(next, jsonData.getArray(next));
                }
                JsonData jsonData3 = new JsonData("{}");
                jsonData3.putObject(next, jsonData2);
                arrayList.add(new CcmdActionHandler(uiComponent, jsonData3, ccmdActivity, view));
            } else if (c != 1) {
                // A standalone key needs an object value; when getObject returns null, the key
                // adds no handler. "k": {...} becomes {"k": {...}}.
                JsonData object2 = jsonData.getObject(next);
                if (object2 != null) {
                    JsonData jsonData3 = new JsonData("{}");
                    int i2 = 5;
                    if (Integer.parseInt("0") != 0) {
                        i2 = 15;
                        jsonData3 = null;
                    } else {
                        jsonData3.putObject(next, object2);
                    }
                    arrayList.add(i2 != 0 ? new CcmdActionHandler(uiComponent, jsonData3, ccmdActivity, view) : null);
                }
            } else {
                // Each element is cast to JsonData. "SHOW": [a, b] yields two handlers, {"SHOW":
                // a} and then {"SHOW": b}.
                for (Object obj : jsonData.getArray(next)) {
                    String str2;
                    JsonData jsonData4;
                    JsonData jsonData5;
                    int i3;
                    if (Integer.parseInt("0") != 0) {
                        str2 = "0";
                        jsonData4 = null;
                        jsonData5 = null;
                        i3 = 15;
                    } else {
                        jsonData4 = (JsonData) obj;
                        jsonData5 = new JsonData("{}");
                        str2 = "14";
                        i3 = 5;
                    }
                    if (i3 != 0) {
                        jsonData5.putObject(next, jsonData4);
                        str2 = "0";
                    } else {
                        jsonData5 = null;
                    }
                    arrayList.add(Integer.parseInt(str2) != 0 ? null : new CcmdActionHandler(uiComponent, jsonData5, ccmdActivity, view));
                }
            }
        }
        return arrayList;
    }

    /**
     * An object under the event name wins and is split by createActions. Only without it is the
     * list form used, with its elements wrapped as they are and no group splitting. With neither,
     * the result is empty.
     */
    public static List createActionsFor(UiComponent uiComponent, String str, CcmdActivity ccmdActivity, View view) {
        CcmdActionHandler ccmdActionHandler;
        List arrayList = new ArrayList();
        JsonData action = uiComponent.getAction(str);
        if (action != null) {
            arrayList = createActions(uiComponent, action, ccmdActivity, view);
        } else {
            List actions = uiComponent.getActions(str);
            if (actions != null && actions.size() > 0) {
                Iterator it = actions.iterator();
                while (it.hasNext()) {
                    if (Integer.parseInt("0") != 0) {
                        ccmdActionHandler = null;
                    } else {
                        ccmdActionHandler = new CcmdActionHandler(uiComponent, (JsonData) it.next(), ccmdActivity, view);
                    }
                    arrayList.add(ccmdActionHandler);
                }
            }
        }
        return arrayList;
    }

    /**
     * Each element must be a JsonData and gets its own handler sharing the same component,
     * activity and view; a null or empty list gives an empty list.
     */
    public static List wrapActions(UiComponent uiComponent, List list, CcmdActivity ccmdActivity, View view) {
        CcmdActionHandler ccmdActionHandler;
        ArrayList arrayList = new ArrayList();
        if (list != null && list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (Integer.parseInt("0") != 0) {
                    ccmdActionHandler = null;
                } else {
                    ccmdActionHandler = new CcmdActionHandler(uiComponent, (JsonData) it.next(), ccmdActivity, view);
                }
                arrayList.add(ccmdActionHandler);
            }
        }
        return arrayList;
    }

    public static void runActionData(UiComponent uiComponent, JsonData jsonData, CcmdActivity ccmdActivity) {
        ArrayList arrayList = new ArrayList();
        if (Integer.parseInt("0") == 0) {
            arrayList.add(jsonData);
        }
        applyData(wrapActions(uiComponent, arrayList, ccmdActivity, null), null);
    }

    /**
     * Like runActionData, but with no component or activity either.
     */
    public static void runData(JsonData jsonData) {
        ArrayList arrayList = new ArrayList();
        if (Integer.parseInt("0") == 0) {
            arrayList.add(jsonData);
        }
        applyData(wrapActions(null, arrayList, null, null), null);
    }

    public static void runAction(UiComponent uiComponent, String str, CcmdActivity ccmdActivity, View view) {
        // For CLICK or MAP with a view, field focus moves to that view before any action runs.
        if (("CLICK".equalsIgnoreCase(str) || "MAP".equalsIgnoreCase(str)) && view != null) {
            ccmdActivity.focusTaggedField(uiComponent, view);
        }
        applyData(createActionsFor(uiComponent, str, ccmdActivity, view), uiComponent.toDataNode());
    }

    public static void forwardAction(CcmdActionHandler ccmdActionHandler, JsonData jsonData) {
        // The child shares the parent's page, activity and view, is linked through setParent and
        // runs at once with the page's current data node.
        CcmdActionHandler ccmdActionHandler2 = new CcmdActionHandler(ccmdActionHandler.getCurrentPage(), jsonData, ccmdActionHandler.getActivity(), ccmdActionHandler.getView());
        if (Integer.parseInt("0") != 0) {
            ccmdActionHandler2 = null;
        } else {
            ccmdActionHandler2.setParent(ccmdActionHandler);
        }
        ccmdActionHandler2.executeAction(ccmdActionHandler.getCurrentPage().toDataNode());
    }

    /**
     * Runs synchronously with the same data for each; list must be non-null and hold only
     * CcmdActionHandler objects.
     */
    public static void applyData(List list, JsonData jsonData) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ((CcmdActionHandler) it.next()).executeAction(jsonData);
        }
    }

    public static void applyDataUnlessBlocked(List list, JsonData jsonData, UiComponent uiComponent) {
        CcmdActivity ccmdActivity;
        String str;
        String str2;
        StringBuilder sb;
        for (Object obj : list) {
            CcmdActionHandler ccmdActionHandler = null;
            if (Integer.parseInt("0") == 0) {
                ccmdActionHandler = (CcmdActionHandler) obj;
                ccmdActivity = CcmdActivity.instance;
            } else {
                ccmdActivity = null;
            }
            // With no activity instance this throws NullPointerException before the handler runs.
            Objects.requireNonNull(ccmdActivity);
            // A custom popup is only allowed when it comes from the page opened by the deep link
            if (ccmdActivity.deepLinkUri == null || !CcmdActivity.instance.getCurrentPage().equals(CcmdActivity.instance.deepLinkUri.toString()) || CcmdActivity.instance.getCurrentPage().equals(uiComponent.getName()) || !ccmdActionHandler.getActionData().toString().toUpperCase().contains("SHOWCUSTOMPOPUP")) {
                // A handler runs if any test fails. It is skipped only when four things hold: a
                // deep link is set, and it is the current page. The current page must not be the
                // component's name. The upper-cased action JSON must contain SHOWCUSTOMPOPUP. Deep
                // link x, current page x, component y and a showCustomPopup action is skipped.
                ccmdActionHandler.executeAction(jsonData);
            } else {
                // The log entry, tagged with this class's name, is the fixed prefix, the deep link
                // URI, then " page"; later handlers in the list are still processed.
                String name = ActionDispatcher.class.getName();
                if (Integer.parseInt("0") != 0) {
                    str = null;
                    sb = null;
                } else {
                    sb = new StringBuilder();
                    str = "SHOWCUSTOMPOPUP was blocked because it is not originated from ";
                }
                if (Integer.parseInt("0") != 0) {
                    str2 = null;
                } else {
                    sb.append(str);
                    str2 = CcmdActivity.instance.deepLinkUri.toString();
                    str = " page";
                }
                if (Integer.parseInt("0") == 0) {
                    sb.append(str2);
                    str = " page";
                }
                Logger.log(name, sb.append(str).toString());
            }
        }
    }
}
