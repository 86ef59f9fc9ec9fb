/*
 * Reshapes JSON-like data for configured actions. Each parameter, such as source, target, key or
 * conditions, comes from a CcmdActionHandler's action data. The data itself is a list or object
 * held in AppDataStore or reached through an AppDataLoader path. The static methods at the bottom
 * each forward to one method of the shared Handlers instance. Filtering, sorting and grouping
 * write a new list at the target path, while removal and value setting edit the stored data in
 * place. runSyncLoop, prefixSyncSources and runRequest run nested actions by building new
 * CcmdActionHandler instances, and SyncWorker threads give each action its own store key that
 * holds a copy of the data.
 */
package app.actiondata;

import app.action.UiUtils;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;
import com.quaridor.ccmd.ui.CcmdActionHandler;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

/**
 * Holds no instance state; all behaviour lives in the nested Handlers class and is reached through
 * the static forwarding methods.
 */
public abstract class ActionFacade {

    /**
     * Single shared instance with no fields, so concurrent SyncWorker threads can call into it;
     * resolveStack also recurses through this field.
     */
    public static final Handlers handlers = new Handlers(null);

    public static final class Handlers {

        /**
         * The marker argument is ignored, so passing null, as the static field does, is the
         * expected use.
         */
        public Handlers(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Handlers() {
        }

        /**
         * Filters the list at the source path with the conditions expression and stores the
         * filtered list at the target path. Nothing is written unless conditions and source are
         * both non-empty, and source is checked only after conditions passed. A null conditions
         * value fails the not-null check and throws instead of being skipped. Returns resultData
         * unchanged.
         */
        public final JsonData mapConditions(CcmdActionHandler action, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            String str = action.getActionData().getString("conditions");
            String str2 = action.getActionData().getString("source");
            String str3 = action.getActionData().getString("target");
            Intrinsics.checkNotNull(str);
            if (str.length() > 0) {
                Intrinsics.checkNotNull(str2);
                if (str2.length() > 0) {
                    // The list is fetched by its full dotted path, so source must name a list and
                    // not an object.
                    DataList dataList = new DataList(AppDataLoader.helper.getDataListByPath(str2));
                    JsonData.putListAtPath(str3, dataList.filter(str));
                }
            }
            return jsonData;
        }

        /**
         * Groups the source list by a key and writes an array of group objects to target. Each
         * group object holds the group value, its items and the key text. A leading dot on the key
         * is dropped. A comma-separated key sorts by every listed key but groups only by the
         * first. For example, ".type,name" sorts by type then name, and yields one entry per
         * distinct type value, each with key "type,name".
         */
        public final JsonData buildKeyItems(CcmdActionHandler action, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            String string = action.getActionData().getString("key");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String string2 = action.getActionData().getString("source");
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            String string3 = action.getActionData().getString("target");
            if (string.length() > 0 && string2.length() > 0) {
                // Only one leading dot is removed, so "..type" still starts with a dot afterwards.
                if (string.charAt(0) == '.') {
                    string = string.substring(1);
                    Intrinsics.checkNotNullExpressionValue(string, "this as java.lang.String).substring(startIndex)");
                }
                List arrayList = new ArrayList();
                DataList dataList = new DataList(AppDataLoader.helper.getDataListByPath(string2));
                DataList dataList2;
                String groupKey = string;
                if (StringsKt.contains(string, ",", false)) {
                    // The split pieces are not trimmed, so "type, name" sorts by " name" with a
                    // leading space.
                    List keys = StringsKt.split(string, new String[]{","}, false, 0);
                    groupKey = (String) keys.get(0);
                    // The sort is always ascending (the true argument), so the items inside each
                    // group keep that order.
                    dataList2 = new DataList(dataList.sortedByKeys((String[]) keys.toArray(new String[0]), true));
                } else {
                    dataList2 = new DataList(dataList.sortedBy(string, true).getItems());
                }
                // Groups follow the iteration order of the map returned by groupBy, and that order
                // decides the order of the output array.
                Map groups = dataList2.groupBy(groupKey);
                for (Object str2 : groups.keySet()) {
                    JsonData jsonData2 = new JsonData();
                    jsonData2.putString("value", (String) str2);
                    jsonData2.putList("items", (List) groups.get(str2));
                    // The stored key is the whole stripped key text, commas included, not just the
                    // grouping key.
                    jsonData2.putString("key", string);
                    arrayList.add(jsonData2);
                }
                JsonData.putListAtPath(string3, arrayList);
            }
            return jsonData;
        }

        /**
         * Builds a stack of "source_target" pairs and resolves them against the AppDataStore entry
         * named by the first segment of the first source. The resultData argument is not used.
         */
        public final JsonData resolveSourceTargets(JsonData jsonData, JsonData jsonData2) {
            Intrinsics.checkNotNullParameter(jsonData, "actionData");
            Intrinsics.checkNotNullParameter(jsonData2, "resultData");
            Stack<String> stack = new Stack<>();
            // The source string comes from expandMappings over the action data, not from a raw
            // "source" field.
            String expandMappings = ActionDataUtils.helper.expandMappings(jsonData);
            String string = jsonData.getString("target");
            if (StringsKt.contains(expandMappings, ",", false)) {
                Intrinsics.checkNotNull(string);
                if (StringsKt.contains(string, ",", false)) {
                    List sources = StringsKt.split(expandMappings, new String[]{","}, false, 0);
                    List targets = StringsKt.split(string, new String[]{","}, false, 0);
                    // A mismatch in counts returns a fresh empty JsonData and resolves nothing.
                    if (sources.size() != targets.size()) {
                        return new JsonData();
                    }
                    // Pairs are pushed from last to first so the first pair is on top. For
                    // example, sources "a.list,items" and targets "g1,g2" push "items_g2" then
                    // "a.list_g1", so resolveStack handles "a.list_g1" at the outer level. The
                    // pieces are trimmed before joining with an underscore.
                    for (int i2 = sources.size() - 1; -1 < i2; i2--) {
                        stack.push(StringsKt.trim((String) sources.get(i2)).toString() + "_" + StringsKt.trim((String) targets.get(i2)).toString());
                    }
                    // From here on only the first source is used, and it picks the AppDataStore root.
                    expandMappings = (String) sources.get(0);
                }
            }
            // a single source/target pair when no comma-separated pairs were pushed
            if (stack.isEmpty()) {
                stack.push(expandMappings + "_" + string);
            }
            // When the source contains commas but the target does not, no pairs are pushed, and
            // this first segment is taken from the whole comma-separated source.
            String firstSegment = UiUtils.getFirstSegment(StringsKt.trim(expandMappings).toString());
            Intrinsics.checkNotNull(firstSegment);
            JsonData data = AppDataStore.getInstance().getData(firstSegment);
            Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
            return resolveStack(stack, data);
        }

        /**
         * Pops one "source_target" pair per nesting level and groups that level. With one pair
         * left, it groups data directly and returns data itself, because applySourceTarget returns
         * its input. With more pairs, it builds a node with a "list" for the popped source. It
         * then resolves every item of that list against the remaining pairs, groups the node by
         * the popped pair and copies the result into data. An empty stack makes pop throw
         * EmptyStackException; resolveSourceTargets always pushes at least one pair.
         */
        public final JsonData resolveStack(Stack<String> stack, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(stack, "sourceTargetStack");
            Intrinsics.checkNotNullParameter(jsonData, "data");
            JsonData result = jsonData;
            if (stack.size() == 1) {
                String pop = stack.pop();
                Intrinsics.checkNotNullExpressionValue(pop, "pop(...)");
                result = applySourceTarget(pop, jsonData);
            } else {
                String pop2 = stack.pop();
                ActionDataUtils.Helper helper = ActionDataUtils.helper;
                Intrinsics.checkNotNull(pop2);
                String parseSource = helper.parseSource(pop2);
                String parseTargetPath = ActionDataUtils.helper.parseTargetPath(pop2);
                // buildPathNode supplies the working node; its "list" entry holds the items of the
                // current level.
                JsonData pathData = ActionDataUtils.helper.buildPathNode(parseSource, jsonData);
                List list = pathData.getDataList("list");
                if (stack.size() > 0) {
                    Intrinsics.checkNotNull(list);
                    int i2 = 0;
                    for (Object item : (Iterable) list) {
                        int i3 = i2 + 1;
                        if (i2 < 0) {
                            CollectionsKt.throwIndexOverflow();
                        }
                        JsonData jsonData2 = (JsonData) item;
                        // Each item gets its own copy of the remaining pairs, because the
                        // recursive call pops from the stack it receives. Sharing one stack would
                        // leave later items with fewer pairs.
                        Stack<String> stack2 = new Stack<>();
                        stack2.addAll(stack);
                        Intrinsics.checkNotNull(jsonData2);
                        // The recursive call edits the item in place and returns that same item,
                        // so this set keeps the list's identity and order.
                        list.set(i2, handlers.resolveStack(stack2, jsonData2));
                        i2 = i3;
                    }
                }
                // The resolved items are stored under the target path parsed from the popped pair,
                // before the grouping step reads the node.
                pathData.setList(parseTargetPath, list);
                JsonData applySourceTarget = applySourceTarget(pop2, pathData);
                // "list" and "key" only serve the node building, so they are dropped before the
                // node's content replaces data.
                applySourceTarget.removeKey("list");
                applySourceTarget.removeKey("key");
                // data is changed in place, which is why the returned reference still holds the
                // grouped result.
                jsonData.replaceWith(applySourceTarget);
            }
            return result;
        }

        /**
         * Runs every configured sync action once per element of the source, in element order and
         * then in configured action order. The source is iterated as a list or as an object's
         * keys, depending on what it holds. One loop context is shared by all runs:
         * loopIndexes.currentIndex carries the list position, and "data" carries the current
         * element only for SWITCH actions. Nothing runs when source is empty or there are no sync
         * actions. Returns resultData unchanged.
         */
        public final JsonData runSyncLoop(CcmdActionHandler action, JsonData jsonData, JsonData resultData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(resultData, "resultData");
            String string = action.getActionData().getString("source");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            List dataList = action.getActionData().getDataList("syncActions");
            Intrinsics.checkNotNullExpressionValue(dataList, "getDataList(...)");
            if (string.length() > 0 && !dataList.isEmpty()) {
                // The regex splits on a literal dot. For "orders.items" the store entry "orders"
                // is read and "items" is looked up inside it; an undotted source is tested by
                // whether its whole text starts with "[".
                List parts = new Regex("\\.").split(string, 0);
                // A source that holds a list takes the list branch; an object takes the keyed branch below.
                if ((parts.size() > 1 ? AppDataStore.getInstance().getData((String) parts.get(0)).valueAt(StringsKt.replaceFirst(string, parts.get(0) + ".", "", false)) instanceof JSONArray : StringsKt.startsWith(AppDataStore.getInstance().getData(string).toString(), "[", false))) {
                    List dataListByPath = AppDataLoader.helper.getDataListByPath(string);
                    if (jsonData == null) {
                        jsonData = new JsonData();
                    } else {
                        // The context is a copy, so loop keys such as loopIndexes, data and
                        // paramsResolved do not leak into the caller's object.
                        jsonData = jsonData.copy();
                    }
                    // loopIndexes is seeded with currentIndex 0 through putPhraseWithSuper before
                    // the first element. Each element then overwrites it with putPhrase and its
                    // own position, so the first element gets 0, the next 1, and so on.
                    jsonData.putObject("loopIndexes", ActionDataUtils.helper.putPhraseWithSuper(jsonData.getChild("loopIndexes"), "currentIndex", 0));
                    int i2 = 0;
                    for (Object nextObject : dataListByPath) {
                        int i3 = i2 + 1;
                        JsonData jsonData2 = (JsonData) nextObject;
                        jsonData.putObject("loopIndexes", ActionDataUtils.helper.putPhrase(jsonData.getChild("loopIndexes"), "currentIndex", i2));
                        for (Object syncAction : dataList) {
                            JsonData jsonData3 = (JsonData) syncAction;
                            // Removing "data" before each action means a non-SWITCH action never
                            // sees the element left by an earlier SWITCH.
                            jsonData.removeKey("data");
                            // Each run works on a fresh copy of the configured action, so
                            // applyTempData's substitutions for one index do not carry into the
                            // next.
                            JsonData copy = jsonData3.copy();
                            Intrinsics.checkNotNull(copy);
                            String tempDataKey = action.getActionData().getString("dmTempDataKey");
                            Intrinsics.checkNotNullExpressionValue(tempDataKey, "getString(...)");
                            // The list branch passes the element index and no key; the object
                            // branch below passes the key and no index.
                            ActionDataUtils.helper.applyTempData(copy, string, Integer.valueOf(i2), null, tempDataKey);
                            // Setting paramsResolved makes resolveTargetPath and setTargetValue
                            // skip their own applyTempData call, because the parameters were
                            // already resolved here.
                            jsonData.putBoolean("paramsResolved", true);
                            // The command name is compared ignoring case, so "switch" and "Switch"
                            // also receive the element.
                            if (StringsKt.equals(copy.getString("cmd"), "SWITCH", true)) {
                                jsonData.putObject("data", jsonData2);
                            }
                            new CcmdActionHandler(action, copy).executeAction(jsonData);
                        }
                        i2 = i3;
                    }
                } else {
                    // An empty object at the source runs nothing.
                    JsonData dataByPath = AppDataLoader.helper.getDataByPath(string);
                    if (!dataByPath.isEmpty()) {
                        if (jsonData != null) {
                            jsonData = jsonData.copy();
                        }
                        if (jsonData == null) {
                            jsonData = new JsonData();
                        }
                        // Keys are visited in the order the JsonData iterator gives them, and
                        // every sync action runs once per key.
                        Iterator<String> keys = dataByPath.keys();
                        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                        while (keys.hasNext()) {
                            String next = keys.next();
                            for (Object syncAction : dataList) {
                                JsonData jsonData4 = (JsonData) syncAction;
                                jsonData.removeKey("data");
                                JsonData copy2 = jsonData4.copy();
                                Intrinsics.checkNotNull(copy2);
                                String tempDataKey = action.getActionData().getString("dmTempDataKey");
                                Intrinsics.checkNotNullExpressionValue(tempDataKey, "getString(...)");
                                ActionDataUtils.helper.applyTempData(copy2, string, null, next, tempDataKey);
                                jsonData.putBoolean("paramsResolved", true);
                                CcmdActionHandler handler = new CcmdActionHandler(action, copy2);
                                if (StringsKt.equals(copy2.getString("cmd"), "SWITCH", true)) {
                                    // SWITCH actions receive the child object stored under the
                                    // current key.
                                    jsonData.putObject("data", dataByPath.getChild(next));
                                }
                                handler.executeAction(jsonData);
                            }
                        }
                    }
                }
            }
            return resultData;
        }

        /**
         * Rewrites every sync action's source and target and runs the actions in order. A source
         * or target that starts with a dot gets the dmTempDataKey value put in front. For example,
         * key "quotes12t7" and source ".rows" give "quotes12t7.rows". The edits go into the
         * configured entries themselves. A later run sees paths that no longer start with a dot,
         * so prefixing happens once. finish("success") is called even when nothing ran.
         */
        public final JsonData prefixSyncSources(CcmdActionHandler action, JsonData resultData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(resultData, "resultData");
            String string = action.getActionData().getString("dmTempDataKey");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            List dataList = action.getActionData().getDataList("syncActions");
            Intrinsics.checkNotNullExpressionValue(dataList, "getDataList(...)");
            if (!dataList.isEmpty() && string.length() > 0) {
                for (Object syncAction : dataList) {
                    JsonData jsonData = (JsonData) syncAction;
                    String string2 = jsonData.getString("source");
                    // A missing source or target on a sync action fails this not-null check and
                    // throws before any later action runs.
                    Intrinsics.checkNotNull(string2);
                    if (string2.length() > 0 && string2.charAt(0) == '.') {
                        string2 = string + string2;
                    }
                    String string3 = jsonData.getString("target");
                    Intrinsics.checkNotNull(string3);
                    if (string3.length() > 0 && string3.charAt(0) == '.') {
                        string3 = string + string3;
                    }
                    jsonData.putString("source", string2);
                    jsonData.putString("target", string3);
                    // Passing the key on lets nested handlers such as runSyncLoop forward it to
                    // applyTempData.
                    jsonData.putString("dmTempDataKey", string);
                    // A null context means the nested action starts without loop indexes or
                    // paramsResolved.
                    new CcmdActionHandler(action, jsonData).executeAction(null);
                }
            }
            action.finish("success");
            return resultData;
        }

        /**
         * Removes the value at the target path after loop indexes in it are replaced. A dotted
         * path is walked from its store entry down to the last segment, and that key is removed
         * from the JSON of its parent. For example, "cart.items[2].price" reads entry "cart",
         * steps into list "items" at index 2, then removes "price". Returns resultData unchanged.
         */
        public final JsonData resolveTargetPath(CcmdActionHandler action, JsonData jsonData, JsonData resultData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(resultData, "resultData");
            // Temp-data substitution runs here only when no enclosing loop has already done it.
            if (jsonData == null || !jsonData.getBoolean("paramsResolved", false)) {
                ActionDataUtils.Helper helper = ActionDataUtils.helper;
                JsonData actionData = action.getActionData();
                Intrinsics.checkNotNullExpressionValue(actionData, "getActionData(...)");
                String string = action.getActionData().getString("source");
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String string2 = action.getActionData().getString("dmTempDataKey");
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                helper.applyTempData(actionData, string, null, null, string2);
            }
            String target = action.getActionData().getString("target");
            Intrinsics.checkNotNullExpressionValue(target, "getString(...)");
            String resolveLoopIndexes = ActionDataUtils.helper.resolveLoopIndexes(target, jsonData);
            int firstDot = StringsKt.indexOf(resolveLoopIndexes, '.', 0, false);
            int lastDot = StringsKt.lastIndexOf(resolveLoopIndexes, '.', kotlin.text.StringsKt.getLastIndex(resolveLoopIndexes), false);
            // A path with a dot after position 0 is walked from the AppDataStore entry before
            // firstDot. A path without such a dot removes the whole AppDataStore entry.
            if (firstDot > 0 && lastDot > 0) {
                String substring = resolveLoopIndexes.substring(0, firstDot);
                Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                String lastSegment = resolveLoopIndexes.substring(lastDot + 1);
                Intrinsics.checkNotNullExpressionValue(lastSegment, "this as java.lang.String).substring(startIndex)");
                // Segments are taken after the first dot, so the store entry name itself is not
                // walked.
                String substring2 = resolveLoopIndexes.substring(firstDot + 1);
                Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
                List segments = StringsKt.split(substring2, new char[]{'.'}, false, 0);
                JsonData data = AppDataStore.getInstance().getData(substring);
                int i2 = 0;
                for (Object next : (Iterable) segments) {
                    int i3 = i2 + 1;
                    if (i2 < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    String str2 = (String) next;
                    // A missing child makes data null, and every remaining segment is then skipped
                    // without removing anything.
                    if (data != null) {
                        if (i2 == segments.size() - 1 && Intrinsics.areEqual(str2, lastSegment)) {
                            data.json.remove(str2);
                        } else if (StringsKt.endsWith(str2, ']', false)) {
                            String substring4 = str2.substring(0, StringsKt.indexOf(str2, '[', 0, false));
                            Intrinsics.checkNotNullExpressionValue(substring4, "this as java.lang.String…ing(startIndex, endIndex)");
                            String substring5 = str2.substring(StringsKt.indexOf(str2, '[', 0, false) + 1, StringsKt.indexOf(str2, ']', 0, false));
                            Intrinsics.checkNotNullExpressionValue(substring5, "this as java.lang.String…ing(startIndex, endIndex)");
                            List list = data.getDataList(substring4);
                            // The bracket text must parse as an integer; "items[]" or "items[x]"
                            // throws NumberFormatException, and an index past the list end throws
                            // from list.get.
                            Integer index = Integer.valueOf(substring5);
                            Intrinsics.checkNotNullExpressionValue(index, "valueOf(...)");
                            data = (JsonData) list.get(index.intValue());
                        } else {
                            data = data.getChild(str2);
                        }
                    }
                    i2 = i3;
                }
            } else {
                // A path whose only dot is at position 0 also lands here, so ".cart" removes the
                // store entry named ".cart".
                AppDataStore.getInstance().remove(resolveLoopIndexes);
            }
            return resultData;
        }

        /**
         * Works out a value from the value parameter and writes it at the target path after loop
         * indexes are replaced in both. A target ending in "]" edits a list: "[]" appends, "[n]"
         * replaces, and "[n]" with an empty value removes. Any other target is set directly.
         * Returns resultData unchanged.
         */
        public final JsonData setTargetValue(CcmdActionHandler action, JsonData jsonData, JsonData resultData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(resultData, "resultData");
            if (jsonData == null || !jsonData.getBoolean("paramsResolved", false)) {
                ActionDataUtils.Helper helper = ActionDataUtils.helper;
                JsonData actionData = action.getActionData();
                Intrinsics.checkNotNullExpressionValue(actionData, "getActionData(...)");
                String string = action.getActionData().getString("source");
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String string2 = action.getActionData().getString("dmTempDataKey");
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                helper.applyTempData(actionData, string, null, null, string2);
            }
            ActionDataUtils.Helper helper2 = ActionDataUtils.helper;
            String string3 = action.getActionData().getString("target");
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            String resolveLoopIndexes = helper2.resolveLoopIndexes(string3, jsonData);
            String string4 = action.getActionData().getString("value");
            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
            String resolveLoopIndexes2 = helper2.resolveLoopIndexes(string4, jsonData);
            Object value = resolveLoopIndexes2;
            if (resolveLoopIndexes2.length() > 0) {
                if (StringsKt.startsWith(resolveLoopIndexes2, "|~", false)) {
                    // A value starting with "|~" is a formula evaluated against the loop context,
                    // which may be null here.
                    value = new FormulaEvaluator(resolveLoopIndexes2).evaluateWith(jsonData);
                } else if (StringsKt.startsWith(resolveLoopIndexes2, "'", false)) {
                    // Every single quote is removed, not just the outer pair, so "'a'b'" becomes
                    // "ab".
                    value = StringsKt.replace(resolveLoopIndexes2, "'", "", false);
                } else {
                    // Otherwise the value is read as a path: a non-empty object there is used as a
                    // copy. If the object is empty and the path's root is in the store cache, the
                    // stored string is used. If neither applies, the raw text itself is written.
                    JsonData copy = AppDataLoader.helper.getDataByPath(resolveLoopIndexes2).copy();
                    if (copy.isEmpty()) {
                        String str = resolveLoopIndexes2;
                        if (StringsKt.contains(str, '.', false)) {
                            String substring = resolveLoopIndexes2.substring(0, StringsKt.indexOf(str, ".", 0, false));
                            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                            if (AppDataStore.getInstance().getCache().containsKey(substring)) {
                                value = AppDataStore.getInstance().getString(resolveLoopIndexes2);
                            }
                        }
                    } else {
                        value = copy;
                    }
                }
            } else {
                value = "";
            }
            Intrinsics.checkNotNull(value);
            String str2 = resolveLoopIndexes;
            if (StringsKt.endsWith(str2, ']', false)) {
                // The index is the text between the last "[" and the last "]". For "cart.items[3]"
                // this gives "3", and the list path is "cart.items".
                String substring2 = resolveLoopIndexes.substring(StringsKt.lastIndexOf(str2, '[', kotlin.text.StringsKt.getLastIndex(str2), false) + 1, StringsKt.lastIndexOf(str2, ']', kotlin.text.StringsKt.getLastIndex(str2), false));
                Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String…ing(startIndex, endIndex)");
                String substring3 = resolveLoopIndexes.substring(0, StringsKt.lastIndexOf(str2, '[', kotlin.text.StringsKt.getLastIndex(str2), false));
                Intrinsics.checkNotNullExpressionValue(substring3, "this as java.lang.String…ing(startIndex, endIndex)");
                List list = AppDataLoader.helper.getDataListByPath(substring3);
                // Appending needs a JsonData value; an empty or string value with "[]" leaves the
                // list unchanged.
                if (Intrinsics.areEqual(substring2, "") && !Intrinsics.areEqual(value, "")) {
                    if (value instanceof JsonData) {
                        list.add(value);
                    }
                } else if (DataTools.isNumeric(substring2)) {
                    if (Intrinsics.areEqual(value, "")) {
                        // The int overload of remove deletes by position, so "[3]" with an empty
                        // value drops the fourth element.
                        list.remove(Integer.parseInt(substring2));
                    } else if (value instanceof JsonData) {
                        // Only JsonData values replace an element; a non-empty string value at a
                        // numeric index changes nothing.
                        list.set(Integer.parseInt(substring2), value);
                    }
                }
                // The list is written back even when no branch changed it.
                JsonData.putListAtPath(substring3, list);
            } else {
                JsonData.putValueAtPath(resolveLoopIndexes, value);
            }
            return resultData;
        }

        /**
         * Sorts the source list by the comma-separated "keys", ascending unless isAscending is
         * false, and writes the sorted list to target. Both keys and source must be non-empty. The
         * keys are not trimmed. Returns resultData unchanged.
         */
        public final JsonData applyOrdering(CcmdActionHandler action, JsonData resultData) {
            Intrinsics.checkNotNullParameter(action, "action");
            Intrinsics.checkNotNullParameter(resultData, "resultData");
            String string = action.getActionData().getString("keys");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String str = string;
            String string2 = action.getActionData().getString("source");
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            boolean z1 = action.getActionData().getBoolean("isAscending", true);
            String string3 = action.getActionData().getString("target");
            if (str.length() > 0 && string2.length() > 0) {
                String[] strArr = (String[]) StringsKt.split(string, new String[]{","}, false, 0).toArray(new String[0]);
                AppDataLoader.helper dataHelper = AppDataLoader.helper;
                List dataList = dataHelper.getDataListByPath(string2);
                JsonData.putListAtPath(string3, (new DataList(dataList)).sortedByKeys(strArr, z1));
            }
            return resultData;
        }

        /**
         * Splits one "source_target" pair and groups the list named by its source inside data. The
         * parsed target holds the grouping key and the parsed target path becomes the key name.
         * Each group's list is stored under its group value, and the result is merged into data.
         * The return value is data itself, so callers see the merge in place. Nothing happens when
         * either part is empty.
         */
        public final JsonData applySourceTarget(String str, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(str, "sourceTarget");
            Intrinsics.checkNotNullParameter(jsonData, "data");
            JsonData jsonData2 = new JsonData();
            String parseSource = ActionDataUtils.helper.parseSource(str);
            String string = ActionDataUtils.helper.parseTargetPath(str);
            String parseTarget = ActionDataUtils.helper.parseTarget(str);
            if (parseTarget.length() > 0 && parseSource.length() > 0) {
                if (parseTarget.charAt(0) == '.') {
                    parseTarget = parseTarget.substring(1);
                    Intrinsics.checkNotNullExpressionValue(parseTarget, "this as java.lang.String).substring(startIndex)");
                }
                List list = jsonData.getList(parseSource);
                // The source must name a list inside data; a missing list fails this not-null
                // check.
                Intrinsics.checkNotNull(list);
                DataList dataList = new DataList(list);
                Map groups;
                // A colon separates several grouping keys here, because commas already separate
                // the pairs in resolveSourceTargets. "type:name" sorts by both and groups by type.
                if (StringsKt.contains(parseTarget, ":", false)) {
                    List keyParts = StringsKt.split(parseTarget, new String[]{":"}, false, 0);
                    List sortedKeys = dataList.sortedByKeys((String[]) keyParts.toArray(new String[0]), true);
                    Intrinsics.checkNotNull(sortedKeys);
                    groups = new DataList(sortedKeys).groupBy((String) keyParts.get(0));
                } else {
                    List sortedItems = dataList.sortedBy(parseTarget, true).getItems();
                    Intrinsics.checkNotNull(sortedItems);
                    groups = new DataList(sortedItems).groupBy(parseTarget);
                }
                for (String next : (Set<String>) groups.keySet()) {
                    jsonData2.putList(next, (List) groups.get(next));
                }
                jsonData2.setKeyName(string);
                jsonData.merge(jsonData2);
            }
            return jsonData;
        }

        /**
         * Runs each action configured under requestName in MCSResponseManipulator.json on its own
         * thread and waits for all of them. Each worker's output is then merged into data and
         * removed from AppDataStore.
         */
        public final void runRequest(String requestName, JsonData data) {
            Intrinsics.checkNotNullParameter(requestName, "requestName");
            Intrinsics.checkNotNullParameter(data, "data");
            // The config is loaded through getOrLoadData by name and file, and each request name
            // maps to a list of action configs.
            JsonData orLoadData = AppDataLoader.helper.getOrLoadData("MCSResponseManipulator", "MCSResponseManipulator.json");
            if (orLoadData != null && !orLoadData.isEmpty()) {
                List list = orLoadData.getDataList(requestName);
                if (list != null && !list.isEmpty()) {
                    int size = list.size();
                    // The latch starts at the number of actions, and each SyncWorker counts it
                    // down once, so await returns only after every worker has finished.
                    CountDownLatch countDownLatch = new CountDownLatch(size);
                    // Workers add their store keys to this set under a lock on the set.
                    // CountDownLatch makes those additions visible here once await returns.
                    HashSet hashSet = new HashSet();
                    for (Object jsonData : (Iterable) list) {
                        // All workers receive the same data object; each stores its own copy, so
                        // they do not write to it concurrently.
                        new SyncWorker(requestName, hashSet, data, (JsonData) jsonData, countDownLatch).start();
                    }

                    try {
                        countDownLatch.await();
                        Iterator<Object> next2 = hashSet.iterator();
                        while (next2.hasNext()) {
                            String tag = (String) next2.next();
                            JsonData data3 = AppDataStore.getInstance().getData(tag);
                            if (data3 != null) {
                                // Results merge in HashSet iteration order, which is not defined.
                                // When two workers write the same key, which value remains in data
                                // depends on that order.
                                data.merge(data3);
                                AppDataStore.getInstance().remove(tag);
                            }
                        }
                    } catch (InterruptedException e2) {
                        // After an interruption, no tag is merged or removed from AppDataStore.
                        e2.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs one configured action on its own thread against a private copy of the request data,
         * filed in AppDataStore under a unique key.
         */
        public static final class SyncWorker extends Thread {
            final String requestName;
            final HashSet tags;
            final JsonData data;
            final JsonData item;
            final CountDownLatch latch;

            SyncWorker(String requestName, HashSet tags, JsonData data, JsonData item, CountDownLatch latch) {
                this.requestName = requestName;
                this.tags = tags;
                this.data = data;
                this.item = item;
                this.latch = latch;
            }

            /**
             * The tag is recorded before the copy is stored, so runRequest knows every key it must
             * merge and remove after the latch opens.
             */
            @Override
            public void run() {
                try {
                    // For request "quotes" this gives something like "quotes" followed by the
                    // current nanoTime digits and this worker's thread id.
                    String tag = requestName + System.nanoTime() + "t" + getId();
                    // the workers run concurrently and share one tag set
                    synchronized (tags) {
                        tags.add(tag);
                    }
                    // putTransient files the copy under the tag; the nested actions address it
                    // through that tag.
                    AppDataStore.getInstance().putTransient(tag, data.copy());
                    CcmdActionHandler action = new CcmdActionHandler(null, item, null, null);
                    // Setting the tag as dmTempDataKey lets prefixSyncSources put it in front of
                    // dot-relative paths, so this worker's actions read and write only its own
                    // copy.
                    action.getActionData().putString("dmTempDataKey", tag);
                    // A null context means no loop indexes, so parameters are resolved by each
                    // nested handler itself.
                    action.executeAction(null);
                } catch (Exception e2) {
                    // only an interruption is handled here; anything else propagates
                    if (!(e2 instanceof InterruptedException)) {
                        throw e2;
                    }
                    e2.printStackTrace();
                } finally {
                    // counted down even when the action throws, so runRequest never waits forever
                    latch.countDown();
                }
            }
        }
    }

    /**
     * Each static method below forwards unchanged to the Handlers method with the matching role,
     * so callers never touch the handlers field directly.
     */
    public static final JsonData filter(CcmdActionHandler action, JsonData jsonData) {
        return handlers.mapConditions(action, jsonData);
    }

    public static final JsonData groupByAsArray(CcmdActionHandler action, JsonData jsonData) {
        return handlers.buildKeyItems(action, jsonData);
    }

    /**
     * Unlike the others, this takes the action data JsonData directly rather than a handler, and
     * returns the grouped store entry instead of resultData.
     */
    public static final JsonData groupByAsMap(JsonData jsonData, JsonData jsonData2) {
        return handlers.resolveSourceTargets(jsonData, jsonData2);
    }

    /**
     * The middle argument is the loop context; null starts a fresh one.
     */
    public static final JsonData indexedItemLoop(CcmdActionHandler action, JsonData jsonData, JsonData jsonData2) {
        return handlers.runSyncLoop(action, jsonData, jsonData2);
    }

    /**
     * Always finishes the given action with "success" after running its sync actions.
     */
    public static final JsonData manipulateData(CcmdActionHandler action, JsonData jsonData) {
        return handlers.prefixSyncSources(action, jsonData);
    }

    public static final JsonData removeData(CcmdActionHandler action, JsonData jsonData, JsonData jsonData2) {
        return handlers.resolveTargetPath(action, jsonData, jsonData2);
    }

    public static final JsonData setValueAt(CcmdActionHandler action, JsonData jsonData, JsonData jsonData2) {
        return handlers.setTargetValue(action, jsonData, jsonData2);
    }

    public static final JsonData sortBy(CcmdActionHandler action, JsonData jsonData) {
        return handlers.applyOrdering(action, jsonData);
    }

    /**
     * Blocks the calling thread until every configured worker for requestName has finished.
     */
    public static final void runRequest(String requestName, JsonData data) {
        handlers.runRequest(requestName, data);
    }
}
