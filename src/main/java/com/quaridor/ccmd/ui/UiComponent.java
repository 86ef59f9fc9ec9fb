/*
 * Base class for the elements of a JSON-driven screen tree: create picks a subclass from the
 * element's type, and the constructor links the element to its parent and root, merges inherited
 * static parameters, resolves static-content tokens, snapshots the data and reads attributes,
 * actions, margins, style, text and border through load. Subclasses build the views, then
 * applyLayout and onStartDraw style them, and PreDrawListener and LayoutChangeListener finish the
 * size-dependent work once the view is measured. ContentCallback events re-push data into the
 * bound ViewWrapper, and refreshView rereads bound values from AppDataStore. A static map, keyed
 * by an app id joined with an instance tag, holds per-instance JsonData outside the component
 * objects.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.ContentCallback;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;

import app.action.ActionDispatcher;
import app.action.MessageQueue;
import app.action.UiUtils;

import app.account2.Analytics;

import app.crypto.ColorValue;
import app.crypto.DimenProvider;
import app.crypto.FieldFormat;
import app.crypto.GradientBuilder;
import styling.ViewBindingRegistry;
import app.crypto.ViewState;

import widgets.ContentLayoutParams;
import app.ui2.ContentScreen;
import app.ui2.FontLoader;
import app.ui2.TabGroup;

import com.quaridor.ccmd.data.tools.DataTools;
import com.outsitenetworks.citgo.R;

import tabs.PagerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class UiComponent implements ContentCallback {
    /**
     * Source of instanceTag values; nextId hands out the value from before the increment, so tags
     * run 0, 1, 2 until resetIdCounter sets the counter back to 0.
     */
    private static int idCounter;
    /**
     * Created lazily by ensureStaticCache; keys are the app id followed directly by the instance
     * id, so app id "home" with id 12 gives "home12".
     */
    private static HashMap<String, JsonData> staticCache;
    protected boolean selected;
    protected ViewWrapper viewWrapper;
    protected boolean enabled;
    protected ViewState visibility;
    private CcmdActivity activity;
    private String elementType;
    private JsonData staticParameters;
    private String analyticsName;
    protected boolean autoSelect;
    /**
     * Single-object forms of the action groups, set when the JSON value is an object rather than
     * an array; the matching List fields hold the array form.
     */
    private JsonData clickAction, deepLinkAction, loadAction, swipeAction, swipeLeftAction, swipeRightAction, swipeUpAction, swipeDownAction;
    protected UiComponent parent, root;
    protected DimenProvider heightSize, widthSize, maxHeightSize, maxWidthSize, minHeightSize, minWidthSize;
    protected DimenProvider marginLeft, marginRight, marginTop, marginBottom;
    /**
     * binding is the raw path from the data, resolvedBinding the prefixed form set by
     * prefixBinding and preferred by getDisplayName, bindingRoot the base path joined with it in
     * updateValue, and resolvedPath the last path updateValue read from.
     */
    private String binding, resolvedBinding, bindingRoot, resolvedPath;
    /**
     * bindingInherited is set in readAttributes when the parent has a binding or itself inherits
     * one; flag is set on this component and its ancestors by propagateFlag once visibleActions
     * are read.
     */
    protected boolean bindingInherited, flag, debugMode;
    protected String boundedActionParam;
    protected String value;
    protected String text = "";
    protected boolean collapsed;
    protected String backImage;
    protected boolean shadow;
    protected String style;
    protected String elevation;
    /**
     * Android Gravity bit values produced by parseAlignH and parseAlignV and ORed together in
     * applyLayoutParams.
     */
    protected int horizontalGravity, verticalGravity;
    private String selectedElementName;
    protected UiComponent selectedElement;
    protected ColorValue textColor;
    protected boolean oneTimeContent;
    protected DimenProvider textSize;
    protected boolean loggedOutRequired, loggedOutAllowed;
    protected DimenProvider borderSize;
    protected boolean locationRequired;
    protected DimenProvider borderRadius;
    protected boolean required;
    protected ColorValue borderColor;
    protected GradientBuilder backColor, foreColor;
    protected FieldFormat format = null;
    /**
     * Each list starts empty and is replaced, not filled, by readActions; the click and swipe
     * lists can end up being the parent's own list objects.
     */
    private List clickActions = new ArrayList(), deepLinkActions = new ArrayList(), loadActions = new ArrayList(), swipeActions = new ArrayList(),
            swipeLeftActions = new ArrayList(), swipeRightActions = new ArrayList(), swipeUpActions = new ArrayList(), swipeDownActions = new ArrayList();
    protected List changeActions = new ArrayList(), focusActions = new ArrayList(), lostFocusActions = new ArrayList(), keyActions = new ArrayList(),
            visibleActions = new ArrayList();
    protected String analyticsTagTemplate = "", resolvedAnalyticsTag = "";
    /**
     * Default font name; roots replace it from the project data, and readText passes it down to
     * children as their default.
     */
    protected String textFont = "OPENSANS-REGULAR";
    private Fragment fragment = null;
    /**
     * -1 means not yet measured; the getters fall back to the live view while the value is -1 or
     * 0.
     */
    private int measuredWidth = -1, measuredHeight = -1;
    /**
     * Guards reportVisible so VISIBLE actions run only once until detachView, onPageAvailable or
     * onPageUnavailable clears it.
     */
    private boolean pageLoaded = false;
    private int currentIndex = -1;
    /**
     * Accumulated static parameters used to replace StaticParameters tokens; stays null when
     * neither this element nor its ancestors define any.
     */
    protected JsonData inheritedParameters;
    protected JsonData data;
    protected String name;
    /**
     * Snapshot of the data after static content was resolved, rebuilt from its text;
     * onBindingUpdated reloads from it.
     */
    private JsonData originalData;
    /**
     * Key suffix for this component's static cache entry, also stored under R.id.instance_tag by
     * tagView.
     */
    public Integer instanceTag;
    /**
     * The parent's fullId, a dash and this name. A root's parent is itself and its fullId is still
     * null when this is built, so a root named home gets "null-home" and its child btn gets
     * "null-home-btn".
     */
    private String fullId;

    /**
     * Order matters here: setParent must run first because readStaticParameters reads
     * parent.staticParameters, static parameters must be merged before resolveStaticContent
     * replaces tokens with inheritedParameters, and name must be set before fullId is built from
     * it.
     */
    public UiComponent(JsonData data, UiComponent parentComponent) {
        // initialize the parent component and root node
        setParent(parentComponent);
        // load the static parameters
        readStaticParameters(data);
        inheritedParameters = mergeStaticParameters();
        // resolve the static content of the component
        this.data = resolveStaticContent(data);
        // load the data for the component
        this.name = this.data.getString("name");
        // Taken after static content is resolved but before load, so onBindingUpdated can rebuild
        // from the resolved element description.
        originalData = new JsonData(this.data.toString());
        instanceTag = nextId();
        load(this.data);
        fullId = parent.fullId + "-" + name;
    }

    /**
     * Returns the counter value from before the increment, so the first call after a reset yields
     * 0 and the next yields 1.
     */
    private static int nextId() {
        return ++idCounter - 1;
    }

    public static void resetIdCounter(String name) {
        idCounter = 0;
    }

    // region ===== static properties =====
    public static String getStaticString(String uniqueAppId, int instanceID, String key) {
        // A null app id is treated as an empty prefix, so the key becomes the instance id alone.
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        // Null or empty keys return null before the cache is touched.
        if (null == key || key.length() == 0) {
            return null;
        }
        JsonData data = getStaticData(uniqueAppId, instanceID);
        if (data == null) {
            return null;
        }
        return data.getString(key);
    }

    public static JsonData getStaticData(String uniqueAppId, Integer instanceID) {
        String instance;
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        // Negative ids are rejected with null; otherwise the key is formed exactly as in
        // putStaticData, so readers and writers must pass the same app id and id.
        if (instanceID < 0) {
            return null;
        }
        ensureStaticCache();
        instance = new StringBuilder().append(uniqueAppId).append(instanceID.toString()).toString();

        return staticCache.get(instance);
    }

    /**
     * a present entry without the key yields 0, the getInt fallback given here; null still means
     * no key was given or no entry exists.
     */
    public static Integer getStaticInteger(String uniqueAppId, int instanceID, String key) {
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        if (key == null || key.length() == 0) {
            return null;
        }
        JsonData data = getStaticData(uniqueAppId, instanceID);
        if (data == null) {
            return null;
        }
        return data.getInt(key, 0);
    }

    /**
     * Removes every entry whose key starts with the prefix, so prefix "home" drops both "home12"
     * and "home3". The iterator's own remove is used because removing through the map inside this
     * loop would throw ConcurrentModificationException. Returns false only for a null or empty
     * prefix.
     */
    public static boolean clearStaticPrefix(String uniqueKeyPrefix) {
        if (uniqueKeyPrefix == null || uniqueKeyPrefix.length() == 0) {
            return false;
        }
        ensureStaticCache();
        Iterator<Map.Entry<String, JsonData>> iterator = staticCache.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            if (key.startsWith(uniqueKeyPrefix)) {
                iterator.remove();
            }
        }
        return true;
    }

    /**
     * Returns true for any non-negative id, whether or not an entry existed.
     */
    public static boolean removeStaticData(String uniqueAppId, Integer instanceId) {
        String instance;
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        if (instanceId < 0) {
            return false;
        }
        ensureStaticCache();
        instance = new StringBuilder().append(uniqueAppId).append(instanceId.toString()).toString();
        staticCache.remove(instance);
        return true;
    }

    /**
     * Read-modify-write: fetches the entry's JsonData or starts a new one, sets the key and stores
     * the document back under the same cache key. Negative ids and empty keys are ignored without
     * notice.
     */
    public static void putStaticValue(String uniqueAppId, Integer instanceID, String key, String value) {
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        if (instanceID < 0) {
            return;
        }
        if (key == null || key.length() == 0) {
            return;
        }
        JsonData doc = getStaticData(uniqueAppId, instanceID);
        if (doc == null) {
            doc = new JsonData();
        }
        doc.put(key, value);
        putStaticData(uniqueAppId, instanceID, doc);
    }

    /**
     * Replaces any earlier document under the same key; null data and negative ids return false
     * and leave the cache unchanged.
     */
    public static boolean putStaticData(String uniqueAppId, Integer instanceID, JsonData data) {
        String instance;
        if (uniqueAppId == null) {
            uniqueAppId = "";
        }
        if (instanceID < 0) {
            return false;
        }

        if (data == null) {
            return false;
        }
        ensureStaticCache();
        instance = new StringBuilder().append(uniqueAppId).append(instanceID.toString()).toString();
        staticCache.put(instance, data);
        return true;
    }

    public static void ensureStaticCache() {
        if (staticCache == null) {
            staticCache = new HashMap<>();
        }
    }
    // endregion

    // region ===== create hierarchy of the component =====
    public static UiComponent create(JsonData jsonData, UiComponent parentComponent) {
        // Type names are compared after uppercasing, so "label" and "Label" both give a
        // LongTextView. An unknown type queues a message through MessageQueue and create returns
        // null, so callers must handle null.
        String cName = jsonData.getString("type").toUpperCase();
        switch (cName) {
            case "CONTAINERHORIZONTAL":
                return new ContentScreen(jsonData, parentComponent);
            case "CONTAINERVERTICAL":
                return new TabGroup(jsonData, parentComponent);
            case "CONTAINEROVERLAY":
                return new PageContainerView(jsonData, parentComponent);
            case "CONTAINERTAB":
                return new TabPaneControl(jsonData, parentComponent);
            case "MAP":
                return new MapElement(jsonData, parentComponent);
            case "LABEL":
                return new LongTextView(jsonData, parentComponent);
            case "IMAGE":
                return new LayoutNode(jsonData, parentComponent);
            case "INPUTTEXT":
                return new TextInputField(jsonData, parentComponent);
            case "DATEPICKER":
                return new ResponseConverter(jsonData, parentComponent);
            case "BUTTON":
                return new ButtonComponent(jsonData, parentComponent);
            case "TOGGLE":
                return new SwitchControl(jsonData, parentComponent);
            case "WEB":
                return new WebViewPage(jsonData, parentComponent);
            case "CONTAINERPUNCHES":
                return new PunchesContainer(jsonData, parentComponent);
            case "SPLITVIEW":
                return new DraggableSplitter(jsonData, parentComponent);
            case "CONTAINERPROGRESS":
                return new ProgressComponent(jsonData, parentComponent);
            case "REFERENCE":
                // Works on a JsonData rebuilt from jsonData's text, so the keys resolveReference
                // removes are taken off that rebuilt object and not off jsonData.
                return resolveReference(new JsonData(jsonData.toString()), parentComponent);
            case "DYNAMICREFERENCE":
                return new ReferenceElement(jsonData, parentComponent);
            default:
                MessageQueue.enqueue("Invalid Type :" + cName + "  name" + jsonData.getString("name"));
                break;
        }

        return null;
    }

    /**
     * Returns a component only when the reference name is set and DataTools already has its
     * content. Otherwise it returns null; for a named but unavailable reference it first asks
     * ContentCache to fetch it, passing the root, or the parent when getRoot gives null.
     */
    private static UiComponent resolveReference(JsonData originalJson, UiComponent parentComponent) {

        UiComponent result = null;
        JsonData childStubJson;
        String refJsonValue = originalJson.getString("reference");
        String originalJsonStr = originalJson.toString();
        String refJson;

        boolean strRefJsonEmpty = TextUtils.isEmpty(refJsonValue);
        if (!strRefJsonEmpty) {
            refJson = DataTools.getReferenceContent(refJsonValue, null);

            strRefJsonEmpty = TextUtils.isEmpty(refJson);
            if (!strRefJsonEmpty) {
                childStubJson = new JsonData(refJson);
                originalJson.remove("reference");
                originalJson.remove("type");
                // The stub's own fields, minus reference and type, are merged onto the referenced
                // JSON, so the element's type comes from the referenced content.
                childStubJson.merge(originalJson);
                // replace the reference stub in the parent data with the resolved json
                String rootDataStr = parentComponent.getData().toString();
                // Plain text replacement: the parent's data changes only where its text contains
                // the stub exactly as originalJson printed it before the removals.
                rootDataStr = rootDataStr.replace(originalJsonStr, childStubJson.toString());
                parentComponent.data = new JsonData(rootDataStr);
                // An empty staticParameters object sends the child's readStaticParameters to the
                // branch that takes the parent's parameters.
                if (!childStubJson.has("staticParameters")) {
                    childStubJson.putJson("staticParameters", new JsonData("{}"));
                }
                result = create(childStubJson, parentComponent);
            } else {
                UiComponent rootParent = parentComponent.getRoot();
                if (rootParent != null) {
                    ContentCache.getInstance().requestReference(originalJson, parentComponent, rootParent);
                } else {
                    ContentCache.getInstance().requestReference(originalJson, parentComponent, parentComponent);
                }
            }

        }
        return result;
    }

    // region ==== resolve content ====
    private void setParent(UiComponent parentComponent) {
        // A null parent marks a root: parent and root both point to this, and getResolvedTag,
        // propagateFlag and readAttributes rely on that to stop climbing.
        if (parentComponent == null) {
            this.parent = this;
            this.root = this;
            // load the default font
            loadDefaultFont();
        } else {
            this.parent = parentComponent;
            // Each non-root shares its parent's root, so the root is fixed at construction.
            this.root = parent.root;
        }
    }

    /**
     * Only roots call this; readText later passes this textFont to children as their default.
     */
    private void loadDefaultFont() {
        JsonData project = AppDataStore.getInstance().getProjectData(null);
        if (project != null) {
            this.textFont = project.getString("textFont", "OPENSANS-REGULAR");
        }
    }

    /**
     * Replaces StaticContent and StaticParameters tokens in each top-level value except children.
     * The result is written back as a JSON object when it starts with {, as an array when it
     * starts with [, and as a string otherwise. When static content is not yet available, this
     * component is registered with ContentCache and the value is left unchanged. The data object
     * is modified in place and returned.
     */
    private JsonData resolveStaticContent(JsonData jsonData) {
        // if the json does not contain static content then do not process
        if (!(jsonData.toString().contains(("StaticContent")) || jsonData.toString().contains(("StaticParameters")))) {
            return jsonData;
        }
        String key, jsonStr, staticJson;
        // get all keys
        Iterator<String> keyIterator = jsonData.keys();
        // check for each key held in the object
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            // if the key is child then continue
            if (key.equalsIgnoreCase("children")) {
                continue;
            }
            jsonStr = jsonData.getString(key);
            if (jsonStr.contains("StaticContent")) {
                staticJson = DataTools.getStaticContent(jsonStr);
                if (!TextUtils.isEmpty(staticJson)) {
                    // check if the value is json
                    if (staticJson.startsWith("{")) {
                        jsonData.putJson(key, new JsonData(staticJson));
                    } else if (staticJson.startsWith("[")) {
                        jsonData.putArray(key, staticJson);
                    } else {
                        jsonData.put(key, staticJson);
                    }
                } else {
                    // query from content cache
                    ContentCache.getInstance().requestStaticContent(jsonData.getString("name"), this, parent);
                }
            }
            // resolve the content
            if (jsonStr.contains("StaticParameters")) {
                // Without inherited parameters no StaticParameters replacement happens and the
                // value stays as it was.
                if (inheritedParameters != null) {
                    jsonStr = DataTools.replaceTokens("|~ StaticParameters.", jsonStr, inheritedParameters);
                    // A parameter value may itself carry a StaticContent token, which is resolved
                    // in a second pass before storing.
                    if (jsonStr.contains("StaticContent")) {
                        jsonStr = DataTools.replaceTokens("|~ StaticContent.", jsonStr, null);
                        if (!TextUtils.isEmpty(jsonStr)) {
                            // check if the value is json
                            if (jsonStr.startsWith("{")) {
                                jsonData.putJson(key, new JsonData(jsonStr));
                            } else if (jsonStr.startsWith("[")) {
                                jsonData.putArray(key, jsonStr);
                            } else {
                                jsonData.put(key, jsonStr);
                            }
                        } else {
                            // query from content cache
                            ContentCache.getInstance().requestStaticContent(jsonData.getString("name"), this, parent);
                        }
                    }
                    // Stores the value after parameter replacement; when the StaticContent pass
                    // ran, the same result is stored a second time.
                    if (!TextUtils.isEmpty(jsonStr)) {
                        // check if the value is json
                        if (jsonStr.startsWith("{")) {
                            jsonData.putJson(key, new JsonData(jsonStr));
                        } else if (jsonStr.startsWith("[")) {
                            jsonData.putArray(key, jsonStr);
                        } else {
                            jsonData.put(key, jsonStr);
                        }
                    }
                }

            }
        }
        return jsonData;
    }
    // endregion

    private void readStaticParameters(JsonData jsonData) {
        JsonData parentParams;
        // if this object itself has static parameters then parse it
        if (jsonData.has("staticParameters") && !jsonData.getString("staticParameters").equalsIgnoreCase("{}")) {
            this.staticParameters = jsonData.getJson("staticParameters");
            // get static parameters from the parent object
            if (parent != null) {
                parentParams = parent.staticParameters;
                if (parentParams != null) {
                    this.staticParameters.merge(parentParams);
                }
            }
        }
        // initialize with the static parameters from the parent object
        else {
            this.staticParameters = parent.staticParameters;
        }
    }

    /**
     * Merges staticParameters into inheritedParameters, creating an empty object first if needed,
     * and returns it; with no static parameters it returns null and changes nothing.
     */
    public JsonData mergeStaticParameters() {
        if (staticParameters != null) {
            if (inheritedParameters == null) {
                inheritedParameters = new JsonData("{}");
            }
            inheritedParameters.merge(staticParameters);
            return inheritedParameters;
        }
        return null;
    }

    /**
     * Defaults are a zero border size and radius and a Transparent colour, so applyBorderStyle
     * adds no border unless borderSize is given.
     */
    private void readBorder(JsonData data) {
        this.borderSize = data.getDimension("borderSize", "0m");
        this.borderRadius = data.getDimension("borderRadius", "0m");
        this.borderColor = data.getColorValue("borderColor", "Transparent");
    }

    // region ===== load properties of the component =====
    private void readAttributes(JsonData data) {
        if (data.has("value")) {
            this.value = data.getString("value");
        } else {
            this.value = "";
        }
        this.debugMode = data.getBoolean("debugMode", false);
        if (data.has("binding")) {
            setBinding(data.getString("binding"));
        }
        if (data.has("selected")) {
            // selected is set here from the text, but readMargins runs after this in both load and
            // updateData and sets it again from the same key, with a default of false.
            this.selected = Boolean.parseBoolean(data.getString("selected"));
        }
        // A root's parent is itself, so a root never inherits a binding; any other element
        // inherits one when its parent has a binding or inherits one.
        if (getParent() != this && (getParent().hasBinding() || getParent().isBindingInherited())) {
            this.bindingInherited = true;
        }
        if (data.has("analyticsTag")) {
            this.analyticsTagTemplate = data.getString("analyticsTag");
        }
        if (data.has("boundedActionParam")) {
            this.boundedActionParam = data.getString("boundedActionParam");
        }
        if (data.has("format")) {
            this.format = new FieldFormat(data.getString("format"));
        }
        if(data.has("style")){
            this.style = data.getString("style");
        }
        if (data.has("oneTimeContent")) {
            this.oneTimeContent = data.getBoolean("oneTimeContent");
        }
        if (data.has("locationRequired")) {
            this.locationRequired = data.getBoolean("locationRequired");
        }
        if (data.has("loggedOutAllowed")) {
            this.loggedOutAllowed = data.getBoolean("loggedOutAllowed");
        }
        if (data.has("loggedOutRequired")) {
            this.loggedOutRequired = data.getBoolean("loggedOutRequired");
        }

        if (data.has("type")) {
            this.elementType = data.getString("type");
        }

        if (data.has("selectedElement")) {
            this.selectedElementName = data.getString("selectedElement");
        }

        // An empty autoSelect string keeps the previous value instead of parsing as false.
        if (data.has("autoSelect")) {
            String strAutoSelect = data.getString("autoSelect");
            if (!TextUtils.isEmpty(strAutoSelect)) {
                this.autoSelect = Boolean.parseBoolean(strAutoSelect);
            }
        }
        if (data.has("required")) {
            this.required = data.getBoolean("required");
        }
    }

    /**
     * Finds the element named by selectedElement through the surrounding groups and removes it
     * from this component's parent group; createChildView builds its view instead. The parent must
     * be a ComponentGroup for the cast to succeed.
     */
    private void bindSelectedElement() {
        if (!TextUtils.isEmpty(selectedElementName)) {
            if (selectedElement == null) {
                selectedElement = this.findComponent(selectedElementName, null);
            }
            if (selectedElement != null) {
                ((ComponentGroup) this.getParent()).removeChild(selectedElement);
            }
        }
    }

    /**
     * Subclasses build the Android view for this element; createChildView delegates to it for the
     * selected element.
     */
    public abstract View createView(CcmdActivity parentActivity, JsonData paramAdapter);

    /**
     * Returns null when no selected element was found.
     */
    public View createChildView(CcmdActivity parentActivity, JsonData paramAdapter) {
        UiComponent selectedElement = this.selectedElement;
        if (selectedElement != null) {
            return selectedElement.createView(parentActivity, paramAdapter);
        }
        return null;
    }

    public void onDataChanged(JsonData rawData) {
    }

    /**
     * Acts only when this component has a bound view and isActive finds the page name in its
     * binding or load actions together with [selected]. Elements with an inherited binding ask
     * their parent to select them instead of reloading. All others clear pageLoaded and re-inflate
     * the view with isFirstTimePageLoad set.
     */
    @Override
    public void onPageAvailable(String name) {
        // if the view is not bound then do not process data
        if (getViewWrapper() == null) {
            return;
        }

        if (isActive(name)) {
            if (bindingInherited) {
                notifyParentIndex();
                return;
            }
            pageLoaded = false;
            if (activity != null) {
                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise; inflating touches views, so it must run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData config = new JsonData();
                        config.putBoolean("isFirstTimePageLoad", true);
                        pushData(config);
                    }
                });
            }
        }
    }

    /**
     * The same reload as onPageAvailable, but matched through matchesBinding and without the
     * inherited-binding shortcut.
     */
    @Override
    public void onPageUnavailable(String name) {
        if (getViewWrapper() == null) {
            return;
        }
        // match the binding by name
        if (matchesBinding(name)) {
            pageLoaded = false;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData config = new JsonData();
                        config.putBoolean("isFirstTimePageLoad", true);
                        pushData(config);
                    }
                });
            }
        }
    }

    public void onCleared() {
    }

    // region ===== events handling =====

    public void prefixBinding(String prefix) {
        if (binding == null) {
            return;
        }
        String resolvedBindingValue = prefix + binding;
        this.resolvedBinding = resolvedBindingValue;
        String[] bindings = binding.split("\\.");
        String search = bindings[0];
        String replace = prefix + bindings[0];
        String dataValue = this.data.toString();
        dataValue = dataValue.replace(("\"" + search), ("\"" + replace));
        dataValue = dataValue.replace((" " + search), (" " + replace));
        this.data = new JsonData(dataValue);
    }

    public JsonData getData() {
        return data;
    }

    /**
     * tagView stores the name as the plain view tag, and this check matches it ignoring case; the
     * nested search through findViewWithTag needs an equal tag. When neither matches, any earlier
     * wrapper is kept.
     */
    public void attachViewWrapper(View view) {
        // if the tag matches with the component then attach view wrapper
        if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(name)) {
            this.viewWrapper = new ViewWrapper(view, this);
        }
        // search for the nested view
        else {
            View targetView = view.findViewWithTag(name);
            if (targetView != null) {
                this.viewWrapper = new ViewWrapper(targetView, this);
            }

        }

    }

    public ViewWrapper getViewWrapper() {
        return viewWrapper;
    }

    // checks whether a |~ ... ~| token of the text contains the requested name
    protected boolean containsToken(String requestName, String textToSearch) {
        if (TextUtils.isEmpty(textToSearch)) {
            return false;
        }
        if (!textToSearch.contains("|~")) {
            return false;
        }
        if (!textToSearch.contains("~|")) {
            return false;
        }
        // Only the first opening marker and the first closing marker are examined. For "a |~x~| b
        // |~offers~|" and the request "offers", the token x fails, every "|~x~|" is removed and
        // the rest is checked again, where offers matches. Matching is by substring, so "offer"
        // also matches. Text whose first closing marker comes before, or right after, the first
        // opening one returns false.
        if ((textToSearch.indexOf("|~") + 2) < textToSearch.indexOf("~|")) {
            String eventName = textToSearch.substring((textToSearch.indexOf("|~") + 2), textToSearch.indexOf("~|"));
            if (eventName.contains(requestName)) {
                return true;
            }
            return containsToken(requestName, textToSearch.replace(new StringBuilder().append("|~").append(eventName).append("~|").toString(), ""));
        }
        return false;
    }

    /**
     * visibility must already be set, which readMargins does during load.
     */
    public JsonData toDataNode() {
        JsonData dataNode = new JsonData();
        dataNode.put("name", this.name);
        dataNode.put("value", this.value);
        if (this.clickActions != null) {
            dataNode.putList("actions", this.clickActions);
        }

        if (this.loadActions != null) {
            dataNode.putList("loadActions", this.loadActions);
        }

        dataNode.put("visibility", this.visibility.toString());
        dataNode.put("keyPress", this.getDataString("keyPress"));
        return dataNode;
    }

    /**
     * With name btn: "btn.text" returns the text entry when that key exists ignoring case, "btn"
     * or "btn." returns the whole data as JSON text, ".text" skips the name check because the node
     * part is empty, and "a.b.c" or another element's name returns an empty string.
     */
    public String getDataValue(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String nodeName = name;
        String valueName;
        if (name.contains(".")) {
            String[] property = name.split("\\.");
            if (property.length == 2) {
                nodeName = property[0];
                valueName = property[1];
            } else if (property.length == 1) {
                nodeName = property[0];
                valueName = "";
            } else {
                return "";
            }
        } else {
            valueName = "";
        }

        //partial name
        if (!TextUtils.isEmpty(nodeName) && (!this.getName().equalsIgnoreCase(nodeName))) {
            return "";
        }

        //full name
        if (TextUtils.isEmpty(valueName)) {
            return this.getData().toString();
        }

        if (hasDataKey(valueName)) {
            return this.getDataString(valueName);
        } else {
            return "";
        }
    }

    /**
     * Matches keys ignoring case, while getDataString reads the key exactly as given.
     */
    boolean hasDataKey(String name) {
        if (this.data == null) {
            return false;
        }

        Iterator<String> keys = this.data.keys();
        String temp = null;

        while (keys.hasNext()) {
            temp = keys.next();
            if (temp.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Leaf form: matches only this component's own name, ignoring case, and does not use the
     * tracker.
     */
    public UiComponent findByName(String name, HashSet<String> tracker) {
        if (this.getName().equalsIgnoreCase(name)) {
            return this;
        }
        return null;
    }

    /**
     * Sends the View analytics event only when the whole view is on screen; nothing is clicked.
     */
    public void clickIfVisible() {
        if (isFullyVisible()) {
            trackView();
        }
    }

    /**
     * Only the part before the first dot counts, so "offers.list" checks for "offers". The first
     * test is a cheap substring check over the whole data text. A match is then required in the
     * binding value or in the raw loadActions text, both by substring.
     */
    public boolean matchesBinding(String binding) {
        String[] bindings = binding.split("\\.");
        // the content must mention the binding at all
        if (!this.getData().toString().contains((bindings[0]))) {
            return false;
        }
        // check if the binding is containing the required binding
        if (!TextUtils.isEmpty(this.getData().getString("binding"))) {
            if (this.getData().getString("binding").contains(bindings[0])) {
                return true;
            }
        }
        // check if any of the load actions requires the specified binding
        if (this.getData().getRaw("loadActions").contains(bindings[0])) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: updateValue refreshes value from the data store, resolveTextValue derives
     * text from it, and only then is the view rebound.
     */
    public void refreshView() {
        updateValue();
        resolveTextValue();
        if (viewWrapper != null) {
            viewWrapper.bindView();
        }
    }

    /**
     * Returns the child fragment manager of the nearest ancestor that has both a view wrapper and
     * a fragment. Otherwise it returns the activity's support fragment manager, or null without an
     * activity. The climb starts at the parent and stops on reaching the root's name, so the
     * root's own fragment is not used.
     */
    public FragmentManager getFragmentManager() {
        if (this.getActivity() == null) {
            return null;
        }
        FragmentManager parentFragmentManager = this.getActivity().getSupportFragmentManager();
        UiComponent rootComponent = this.getRoot();
        // names are compared by reference
        for (UiComponent compParent = this.getParent(); rootComponent.getName() != compParent.getName(); compParent = compParent.getParent()) {
            if (compParent.getViewWrapper() != null && compParent.getFragment() != null) {
                return compParent.getFragment().getChildFragmentManager();
            }
        }

        return parentFragmentManager;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    public void setActivity(CcmdActivity ccmdActivity) {
        this.activity = ccmdActivity;
    }

    /**
     * True when the display name contains the part of name before the first dot and also the text
     * [selected], or when the loadActions tokens contain both. For example, "offers.list" against
     * the binding "offers[selected]" is active.
     */
    public boolean isActive(String name) {
        String[] bindings = name.split("\\.");
        if (!TextUtils.isEmpty(this.getDisplayName()) && this.getDisplayName().contains(bindings[0]) && this.getDisplayName().contains("[selected]")) {
            return true;
        }
        return this.containsToken(bindings[0], this.getData().getString("loadActions")) && this.containsToken("[selected]", this.getData().getString("loadActions"));
    }

    /**
     * params and values are parallel arrays of equal length. A null value is stored as an empty
     * string and is also replaced in the caller's array. An empty key stops the loop and returns
     * false, leaving earlier pairs written but not re-read. On success the attribute, margin,
     * style, text and border readers run again, though readActions does not, and the view is
     * refreshed.
     */
    public boolean updateData(String[] params, String[] values) {
        if (this.data == null) {
            return false;
        }
        if (params.length != values.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            String key = params[i];
            if (key == null || key.length() == 0) {
                return false;
            }
            if (values[i] == null) {
                values[i] = "";
            }
            this.data.put(params[i], values[i]);
        }
        readAttributes(this.data);
        readMargins(this.data);
        readStyle(this.data);
        readText(this.data);
        readBorder(this.data);
        refreshView();
        return true;
    }

    /**
     * Needs a bound wrapper that has a view; otherwise the config is dropped.
     */
    public void pushData(JsonData config) {
        if (viewWrapper == null || viewWrapper.getView() == null) {
            return;
        }
        viewWrapper.inflate(config);
    }
    // endregion

    protected void applyBackImage() {
        if (!TextUtils.isEmpty(backImage)) {
            ViewBindingRegistry.getInstance().loadImage(backImage, viewWrapper);
        }
    }

    /**
     * For autoSelect elements, seeds the registry with index 0 when no selection exists for the
     * binding, so binding "offers" stores "offers[selected]:0".
     */
    protected void saveSelectedState() {
        if (this.autoSelect) {
            VariableRegistry registry = VariableRegistry.getInstance();
            // if no value is set for the selected field then initialize it
            if (registry.getSelectionCount(new StringBuilder().append(this.getDisplayName()).append("[selected]").toString()).length() == 0) {
                registry.storeSelection(new StringBuilder().append(this.getDisplayName()).append("[selected]:0").toString());
            }
        }
    }

    /**
     * The parameter is the measured height passed in by the listeners and is given to toPixels for
     * the border width and radius. The background is replaced only when the border size is
     * positive. The old background is stacked under the stroke-only mask and rounded to the same
     * radius when it is a gradient or a rounded bitmap, and the mask is also set as the foreground
     * with outline clipping. The shadow path needs an attached activity and a numeric elevation
     * string.
     */
    private void applyBorderStyle(int globalLayoutCount, View touchView) {
        touchView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        int width = borderSize.toPixels(globalLayoutCount);
        int radius = borderRadius.toPixels(globalLayoutCount);
        if (viewWrapper != null) {
            viewWrapper.setCornerRadius(radius);
        }

        GradientDrawable borderMask = new GradientDrawable();
        // Colour 0 is fully transparent, so only the stroke of the mask is drawn.
        borderMask.setColor(0);
        borderMask.setStroke(width, this.borderColor.getColor().intValue());
        borderMask.setCornerRadius(radius);

        if (this.borderSize.getValue() > 0.0f) {
            Drawable oldBckg = touchView.getBackground();
            Drawable layer;
            // in case of an existing background draw the border on top of it
            if (oldBckg != null) {
                layer = new LayerDrawable(new Drawable[]{oldBckg, borderMask});
                touchView.setBackground(layer);
            } else {
                touchView.setBackground(borderMask);
            }
            // round the corners of the old background as well
            if (oldBckg instanceof GradientDrawable) {
                ((GradientDrawable) oldBckg).setCornerRadius(radius);
            } else if (oldBckg instanceof RoundedBitmapDrawable) {
                ((RoundedBitmapDrawable) oldBckg).setCornerRadius(radius);
            }
            touchView.setForeground(borderMask);
            touchView.setClipToOutline(true);
        }
        if (this.shadow) {
            CcmdActivity activity = getActivity();
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts the elevation to pixels: density 2 and elevation "10" give 20.5.
            touchView.setElevation(((density * ((float) Integer.parseInt(this.elevation))) + 0.5f));
        }
    }

    // a height of 0 means the view is not measured yet, so wait for the layout
    private void applyBorderWhenMeasured(int height, View view) {
        if (height == 0) {
            view.addOnLayoutChangeListener(new LayoutChangeListener(this));
            return;
        }
        applyBorderStyle(height, view);
    }

    /**
     * Static bridges that let PreDrawListener and LayoutChangeListener reach the private border
     * methods.
     */
    static void attachLayoutListener(UiComponent component, int height, View view) {
        component.applyBorderWhenMeasured(height, view);
    }

    static void applyStyle(UiComponent component, int height, View view) {
        component.applyBorderStyle(height, view);
    }

    /**
     * Sizes are converted with a reference of 0, and a size value of 0 becomes WRAP_CONTENT. The
     * params type follows the container: ContentLayoutParams under a PageContainerView or
     * MapElement parent, PagerLayoutParams when the view already sits in a PagerView, and
     * PercentLayoutParams otherwise. A root always takes the non-frame path because its parent is
     * itself.
     */
    protected void applyLayout(View view) {
        applyViewState(view);
        view.setEnabled(this.enabled);
        ComponentViewBinder.INSTANCE.bind(this, view);
        int heightPixels = heightSize.toPixels(0);
        int widthPixels = widthSize.toPixels(0);

        // if the parent is PageContainer or Map then use the frame layout params
        if (!(parent instanceof PageContainerView) && !(parent instanceof MapElement) || parent == this) {
            // tabs
            if (view.getParent() instanceof PagerView) {
                // The pager check reads view.getParent(), so it applies only when the view is
                // already attached to its container.
                int width = widthSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPixels;
                int height = heightSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : heightPixels;
                PagerView.PagerLayoutParams paramsTab = new PagerView.PagerLayoutParams(
                        width,
                        height,
                        minWidthSize,
                        minHeightSize,
                        maxWidthSize,
                        maxHeightSize
                );
                applyLayoutParams(null, null, paramsTab, view);
            }
            // create layout for components
            else {
                int width = widthSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPixels;
                int height = heightSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : heightPixels;
                PercentLinearLayout.PercentLayoutParams params = new PercentLinearLayout.PercentLayoutParams(
                        width,
                        height,
                        minWidthSize,
                        minHeightSize,
                        maxWidthSize,
                        maxHeightSize
                );
                applyLayoutParams(null, params, null, view);
            }
        } else {
            int width = widthSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPixels;
            int height = heightSize.getValue() == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : heightPixels;
            ContentLayoutParams paramsFrame = new ContentLayoutParams(
                    width,
                    height,
                    minWidthSize,
                    minHeightSize,
                    maxWidthSize,
                    maxHeightSize
            );
            applyLayoutParams(paramsFrame, null, null, view);
        }

    }

    /**
     * Callers pass exactly one non-null params object. Pixel margins and gravity go on the frame
     * or percent params, while the pager params get gravity only. Percentage margins and sizes are
     * then added to that object's percent info as fractions: marginL 5% gives leftMarginPercent
     * 0.05 and sizeV 50% gives heightPercent 0.5. A zero percentage size is skipped, so wrap
     * content stays.
     */
    public void applyLayoutParams(ContentLayoutParams frameLayout, PercentLinearLayout.PercentLayoutParams layoutParams, PagerView.PagerLayoutParams tabLayout, View view) {
        ViewGroup.MarginLayoutParams marginParams = layoutParams;
        ViewGroup.LayoutParams appliedParams = tabLayout;
        int leftMargin = this.marginLeft.toPixels(0);
        int topMargin = this.marginTop.toPixels(0);
        int rightMargin = this.marginRight.toPixels(0);
        int bottomMargin = this.marginBottom.toPixels(0);

        PercentLayoutHelper.PercentLayoutInfo params = null;
        if (frameLayout != null) {
            frameLayout.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            // ORing the two gravities gives the combined value; MID and MID give 1 | 16 = 17,
            // which is Gravity.CENTER.
            frameLayout.gravity = this.verticalGravity | this.horizontalGravity;
            params = frameLayout.getPercentLayoutInfo();
        }

        if (layoutParams != null) {
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            layoutParams.gravity = this.verticalGravity | this.horizontalGravity;
            params = layoutParams.getPercentLayoutInfo();
        } else {
            // Without percent params, the frame params are the ones applied, unless pager params
            // were given.
            marginParams = frameLayout;
        }

        if (tabLayout != null) {
            tabLayout.layoutGravity = this.verticalGravity | this.horizontalGravity;
            params = tabLayout.getPercentLayoutInfo();
        } else {
            appliedParams = marginParams;
        }

        if (this.marginLeft.isPercentage()) {
            params.leftMarginPercent = this.marginLeft.getValue() / 100.0f;
        }

        if (this.marginTop.isPercentage()) {
            params.topMarginPercent = this.marginTop.getValue() / 100.0f;
        }

        if (this.marginRight.isPercentage()) {
            params.rightMarginPercent = this.marginRight.getValue() / 100.0f;
        }

        if (this.marginBottom.isPercentage()) {
            params.bottomMarginPercent = this.marginBottom.getValue() / 100.0f;
        }

        if (heightSize.isPercentage() && heightSize.getValue() != 0.0f) {
            params.heightPercent = heightSize.getValue() / 100.0f;
        }

        if (widthSize.isPercentage() && widthSize.getValue() != 0.0f) {
            params.widthPercent = widthSize.getValue() / 100.0f;
        }

        view.setLayoutParams(appliedParams);
    }

    /**
     * Unit 0 in setTextSize is TypedValue.COMPLEX_UNIT_PX. Fixed sizes use a reference of 0, while
     * percentage sizes need the view width. With a width of 0, a layout listener applies the size
     * on each later layout and also records the width on the component. Views that are not
     * TextViews are left alone.
     */
    protected void applyTextSize(final int width, View textView, CcmdActivity activity1) {
        if (textView instanceof TextView) {
            if (this.textSize.getUnit() != DimenProvider.DimenUnit.PERCENTAGE) {
                ((TextView) textView).setTextSize(0, this.textSize.toPixels(Integer.valueOf(0)));
                return;
            }
            if (width == 0) {
                // percentage text size needs the measured width of the view
                textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int viewWidth = view.getMeasuredWidth();
                        setMeasuredWidth(viewWidth);
                        ((TextView) view).setTextSize(0, textSize.toPixels(Integer.valueOf(viewWidth)));
                    }
                });
                return;
            }
            ((TextView) textView).setTextSize(0, this.textSize.toPixels(Integer.valueOf(width)));
        }
    }

    /**
     * Uses the font cached under the uppercased textFont, falling back to the OPENSANS-REGULAR
     * entry; style 0 is Typeface.NORMAL. The text colour is applied first and stays even if the
     * font lookup throws.
     */
    protected void applyTypeface(View view, CcmdActivity activity) {
        if (view instanceof TextView) {
            if (textColor != null) {
                ((TextView) view).setTextColor(textColor.getColor().intValue());
            }
            try {
                // get type face from the font cache, falling back to the default font
                Map<String, Typeface> typeFaceCache = FontLoader.fontCache;
                TextView textView = (TextView) view;
                Typeface typeface = null;
                typeface = typeFaceCache.get("OPENSANS-REGULAR");
                typeface = typeFaceCache.get(textFont.toUpperCase()) != null ? typeFaceCache.get(textFont.toUpperCase()) : typeface;
                textView.setTypeface(typeface, 0);
            } catch (Exception e) {
                // the font is optional
            }
        }
    }

    public abstract void refreshText();

    // text shown by the component: its value, with formulas and static content resolved
    public void resolveTextValue() {
        // A null value gives empty text, and DataTools.evaluate runs only when the value holds a
        // ${ or |~ marker.
        text = value == null ? "" : value;
        if (text.contains("${") || text.contains("|~")) {
            text = DataTools.evaluate(text, null);
        }
    }

    public void applyValue(JsonData data) {
    }

    public void clearValue() {
    }

    // region ===== view management =====

    public boolean isVisibleState() {
        return visibility.isVisible();
    }

    /**
     * Falls back to the live view measurement while the cached value is -1 or 0, but returns the
     * cached value, possibly -1, when no view is bound.
     */
    public int getMeasuredHeight() {
        if (getViewWrapper() == null) {
            return measuredHeight;
        }
        if (getViewWrapper().getView() == null) {
            return measuredHeight;
        }
        return (measuredHeight == 0 || measuredHeight == -1) ? getViewWrapper().getView().getMeasuredHeight() : measuredHeight;
    }

    /**
     * Same rule as getMeasuredHeight, applied to the width.
     */
    public int getMeasuredWidth() {
        if (getViewWrapper() == null) {
            return measuredWidth;
        }
        if (getViewWrapper().getView() == null) {
            return measuredWidth;
        }
        return (measuredWidth == 0 || measuredWidth == -1) ? getViewWrapper().getView().getMeasuredWidth() : measuredWidth;
    }

    public void setMeasuredHeight(int measuredHeight) {
        this.measuredHeight = measuredHeight;
    }

    public void setMeasuredWidth(int measuredWidth) {
        this.measuredWidth = measuredWidth;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String name) {
        this.analyticsName = name;
    }

    public boolean isContainer() {

        return this instanceof ComponentGroup;
    }

    /**
     * Skipped when the resolved View tag is empty.
     */
    public void trackView() {
        if (TextUtils.isEmpty(this.getResolvedTag("View"))) {
            return;
        }
        Analytics.AnalyticsHolder.getInstance().trackEvent("View", this);
    }

    // endregion

    public boolean isPageContainer() {
        return this.isContainer();
    }

    public String getType() {
        return elementType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UiComponent getRoot() {
        return root;
    }

    public UiComponent getParent() {
        return parent;
    }

    public String getFullId() {
        return fullId;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * resolvedBinding, set by prefixBinding, takes priority over the raw binding whenever it is
     * non-empty.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(resolvedBinding)) {
            return binding;
        } else {
            return resolvedBinding;
        }
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    /**
     * Returns bindingRoot, the base path that updateValue joins with the binding for inherited
     * bindings.
     */
    public String getAnalyticsTag() {
        return bindingRoot;
    }

    public void setAnalyticsTag(String bindingRoot) {
        this.bindingRoot = bindingRoot;
    }

    public boolean hasBinding() {
        return !TextUtils.isEmpty(this.getDisplayName());
    }

    /**
     * Counts click and swipe actions only; load, deep-link, change, focus, key and visible actions
     * do not count. Lists inherited from the parent by readActions count too.
     */
    public boolean hasActions() {
        if (clickActions.size() > 0 ||
                swipeActions.size() > 0 ||
                swipeLeftActions.size() > 0 ||
                swipeDownActions.size() > 0 ||
                swipeRightActions.size() > 0 ||
                swipeUpActions.size() > 0 ||
                clickAction != null ||
                swipeAction != null ||
                swipeUpAction != null ||
                swipeDownAction != null ||
                swipeLeftAction != null ||
                swipeRightAction != null
                ) {
            return true;
        }
        return false;
    }

    /**
     * True only when the global visible rect is exactly the view's size, so a view clipped on any
     * side, or off screen, is not fully visible.
     */
    public boolean isFullyVisible() {
        if (getViewWrapper() == null) {
            return false;
        }
        if (getViewWrapper().getView() == null) {
            return false;
        }
        Rect parentRect = new Rect();
        if (getViewWrapper().getView().getGlobalVisibleRect(parentRect)) {
            if (getViewWrapper().getView().getHeight() == parentRect.height() && getViewWrapper().getView().getWidth() == parentRect.width()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a bound view and returns what getLocalVisibleRect reports for it.
     */
    public boolean isLocallyVisible(ScrollView scrollView) {
        if (getViewWrapper() == null) {
            return false;
        }
        if (getViewWrapper().getView() == null) {
            return false;
        }
        Rect parentRect = new Rect();
        scrollView.getHitRect(parentRect);
        if (getViewWrapper().getView().getLocalVisibleRect(parentRect)) {
            return true;
        }
        return false;
    }

    /**
     * Each visibility change replaces the ViewState and refreshes the view; only collapse sets
     * collapsed, while the hidden and visible states both clear it.
     */
    public void collapse() {
        this.visibility = new ViewState("collapsed");
        this.collapsed = true;
        this.refreshView();
    }

    public void expand() {
        this.visibility = new ViewState(true);
        this.collapsed = false;
        this.refreshView();
    }

    public void setHidden() {
        this.visibility = new ViewState(false);
        this.collapsed = false;
        this.refreshView();
    }

    // runs the visible actions once the view scrolls into sight
    public void reportVisible(ScrollView scrollView) {
        if (this.pageLoaded) {
            return;
        }
        if (this.getActions("VISIBLE").isEmpty()) {
            return;
        }
        if (getViewWrapper() == null) {
            return;
        }
        if (getViewWrapper().getView() == null) {
            return;
        }
        // A null scroll view never counts as visible, so the actions wait for a call that passes
        // one; pageLoaded is set only after the actions ran.
        if (scrollView != null && isLocallyVisible(scrollView)) {
            ActionDispatcher.runAction(this, "VISIBLE", activity, getViewWrapper().getView());
            pageLoaded = true;
        }
    }

    public void reportScrollVisible(ScrollView scrollView) {
        reportVisible(scrollView);
    }

    // accessors

    public String getResolvedTag(String actionType) {
        // Tap events without their own template use the nearest ancestor's tag, climbing up to the
        // root, whose resolved tag is returned even if empty. Other action types always use this
        // component's own resolved tag.
        if ("Tap".equalsIgnoreCase(actionType) && TextUtils.isEmpty(analyticsTagTemplate)) {
            if (this.getRoot() == this) {
                return resolvedAnalyticsTag;
            }
            return this.getParent().getResolvedTag(actionType);
        }
        return resolvedAnalyticsTag;
    }

    /**
     * An empty template leaves the previous resolved tag in place; templates with ${ or |~ are
     * evaluated, and others are copied as they are.
     */
    public void resolveAnalyticsTag() {
        if (TextUtils.isEmpty(analyticsTagTemplate)) {
            return;
        }
        if (!analyticsTagTemplate.contains("${") && !analyticsTagTemplate.contains("|~")) {
            resolvedAnalyticsTag = analyticsTagTemplate;
        } else {
            resolvedAnalyticsTag = DataTools.evaluate(analyticsTagTemplate, null);
        }
    }

    public String getDataString(String name) {
        if (this.data == null) {
            return "";
        }
        if (name == null || name.length() == 0) {
            return "";
        }

        return this.data.getString(name);
    }

    /**
     * Goes through updateData, so the index is stored as text (3 becomes "3") and all readers and
     * the view refresh run again.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        this.updateData(
                new String[]{
                        "currentIndex"
                },
                new String[]{
                        new StringBuilder().append("").append(currentIndex).toString()
                }
        );
    }

    /**
     * Single-object action for the event, matched ignoring case; events without a single-object
     * form, such as CHANGE, and unknown names give null.
     */
    public JsonData getAction(String eventName) {
        JsonData actions = null;
        switch (eventName.toUpperCase()) {
            case "CLICK":
                actions = this.clickAction;
                break;
            case "LOAD":
                actions = this.loadAction;
                break;
            case "SWIPE":
                actions = this.swipeAction;
                break;
            case "SWIPEUP":
                actions = this.swipeUpAction;
                break;
            case "SWIPEDOWN":
                actions = this.swipeDownAction;
                break;
            case "SWIPELEFT":
                actions = this.swipeLeftAction;
                break;
            case "SWIPERIGHT":
                actions = this.swipeRightAction;
                break;
            case "DEEPLINK":
                actions = this.deepLinkAction;
                break;
        }
        return actions;
    }

    /**
     * List form of the actions, matched ignoring case; unknown names give null.
     */
    public List getActions(String name) {
        List actions = null;
        switch (name.toUpperCase()) {
            case "CLICK":
                actions = this.clickActions;
                break;
            case "LOAD":
                actions = this.loadActions;
                break;
            case "SWIPE":
                actions = this.swipeActions;
                break;
            case "SWIPEUP":
                actions = this.swipeUpActions;
                break;
            case "SWIPEDOWN":
                actions = this.swipeDownActions;
                break;
            case "SWIPELEFT":
                actions = this.swipeLeftActions;
                break;
            case "SWIPERIGHT":
                actions = this.swipeRightActions;
                break;
            case "DEEPLINK":
                actions = this.deepLinkActions;
                break;
            case "CHANGE":
                actions = this.changeActions;
                break;
            case "ON_FOCUS":
                actions = this.focusActions;
                break;
            case "LOST_FOCUS":
                actions = this.lostFocusActions;
                break;
            case "KEYPRESS":
                actions = this.keyActions;
                break;
            case "VISIBLE":
                actions = this.visibleActions;
                break;
        }
        return actions;
    }

    public List getLoadActions() {
        return this.loadActions;
    }

    public DimenProvider getHeightSize() {
        return this.heightSize;
    }

    public DimenProvider getWidthSize() {
        return this.widthSize;
    }

    public String getResolvedValue() {
        return this.resolvedPath;
    }

    public String getValue() {
        return this.value;
    }

    public int getInstanceTag() {
        return this.instanceTag;
    }

    /**
     * Repeats the second half of the constructor but keeps the parent links and static parameters.
     * A new instanceTag is taken, so static entries stored under the old tag are no longer reached
     * by removeStaticState.
     */
    public void reloadData() {
        // resolve the static content
        this.data = resolveStaticContent(data);
        this.name = data.getString("name");
        this.originalData = new JsonData(data.toString());
        this.instanceTag = nextId();
        load(this.data);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Writes the flag back into data so that later reads through readMargins keep it.
     */
    public void setSelectedState(boolean selectedState) {
        this.selected = selectedState;
        this.setDataValue("selected", Boolean.toString(this.selected));
        this.refreshView();
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void select() {
        setSelectedState(true);
    }

    public void toggleSelected() {
        setSelectedState(!isSelected());
    }

    public void deselect() {
        setSelectedState(false);
    }

    public void disable() {
        setEnabledState(false);
    }

    /**
     * Stored as text in data, so that a later readMargins keeps the state.
     */
    public void setEnabledState(boolean enableState) {
        this.enabled = enableState;
        this.setDataValue("enabled", Boolean.toString(this.enabled));
        this.refreshView();
    }

    public void enable() {
        setEnabledState(true);
    }

    public void setDataValue(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        this.data.put(key, value);
    }

    /**
     * An inherited binding is joined to bindingRoot through UiUtils.resolvePaths; otherwise the
     * display name is the path. With an empty path, value and data stay unchanged; otherwise the
     * store's value replaces both.
     */
    public void updateValue() {
        String fullPath;
        if (isBindingInherited()) {
            // combine the binding root with the binding
            fullPath = UiUtils.resolvePaths(this.getAnalyticsTag(), this.getDisplayName());
        } else {
            fullPath = this.getDisplayName();
        }
        this.resolvedPath = fullPath;
        if (!TextUtils.isEmpty(fullPath)) {
            AppDataStore app = AppDataStore.getInstance();
            this.value = app.getString(fullPath);
            this.data.put("value", this.value);
        }
    }

    public boolean isBindingInherited() {
        return bindingInherited;
    }

    /**
     * The static cache entry is dropped unless params carries withPreviousState "true", and a null
     * params keeps it too. The view is then detached and the element is re-read from originalData,
     * not from the current data.
     */
    public void onBindingUpdated(JsonData params) {
        if (params != null && (!params.has("withPreviousState") || !params.getString("withPreviousState").equalsIgnoreCase("true"))) {
            // disable loaded page
            removeStaticState();
        }
        // empty the view
        detachView();
        // reSetup view
        load(this.getOriginalData());
    }

    public JsonData getOriginalData() {
        return originalData;
    }

    /**
     * Uses the root's name as the app id together with this instance tag, the same key form as
     * putStaticData.
     */
    public boolean removeStaticState() {
        return removeStaticData(root.name, instanceTag);
    }

    public void detachView() {
        this.viewWrapper = null;
        this.pageLoaded = false;
    }

    /**
     * Container children are destroyed before this component's own view is detached.
     */
    public void destroy() {
        if (viewWrapper != null) {
            viewWrapper.loadActions();
        }
        if (isPageContainer()) {
            ((ComponentGroup) this).destroyChildren();
        }
        detachView();
    }

    public void redraw() {
        if (viewWrapper != null) {
            viewWrapper.bindView();
        }
    }

    /**
     * bindSelectedElement runs last because it needs selectedElementName from readAttributes.
     * Because readMargins runs after readAttributes, its value of selected is the one that stays.
     */
    public void load(JsonData data) {
        // all kinds of data read related stuff goes here
        this.readAttributes(data);
        this.readActions(data);
        this.readMargins(data);
        this.readStyle(data);
        this.readText(data);
        this.readBorder(data);
        this.bindSelectedElement();
    }

    /**
     * Defaults are margins of 0%, sizes of 100%, null min and max sizes, alignment MIN, enabled
     * true and visibility VISIBLE; every field here is reset on each call.
     */
    protected void readMargins(JsonData data) {
        this.marginLeft = data.getDimension("marginL", "0%");
        this.marginTop = data.getDimension("marginT", "0%");
        this.marginRight = data.getDimension("marginR", "0%");
        this.marginBottom = data.getDimension("marginB", "0%");
        this.heightSize = data.getDimension("sizeV", "100%");
        this.widthSize = data.getDimension("sizeH", "100%");
        this.maxHeightSize = data.getDimension("maxSizeV", null);
        this.maxWidthSize = data.getDimension("maxSizeH", null);
        this.minHeightSize = data.getDimension("minSizeV", null);
        this.minWidthSize = data.getDimension("minSizeH", null);
        this.horizontalGravity = parseAlignH(data.getString("alignH", "MIN"));
        this.verticalGravity = parseAlignV(data.getString("alignV", "MIN"));
        this.selected = data.getBoolean("selected", false);
        this.enabled = Boolean.parseBoolean(data.getString("enabled", "true"));
        this.visibility = new ViewState(data.getString("visibility", "VISIBLE"));

    }

    /**
     * A backImage suppresses reading backColor, leaving any earlier backColor in place. shadow and
     * foreColor change only when present, while elevation always resets, to "10" when absent.
     */
    protected void readStyle(JsonData data) {
        this.backImage = data.getString("backImage");
        if (TextUtils.isEmpty(this.backImage)) {
            this.backColor = data.getGradient("backColor");
        }
        if (data.has("foreColor")) {
            this.foreColor = data.getGradient("foreColor");
        }
        // load the shadow configuration
        if (data.has("shadow")) {
            this.shadow = Boolean.parseBoolean(data.getString("shadow"));
        }
        if (data.has("elevation")) {
            this.elevation = data.getString("elevation", "10");
        } else {
            this.elevation = "10";
        }
    }

    /**
     * Array values replace the list, and object values set the single action. When the key is
     * missing, the click and swipe groups take the parent's list object and single action, while
     * load and deep-link actions keep their previous state. Change, focus and lost-focus actions
     * are read only as arrays; key and visible actions are read whenever isArray is true. For a
     * root the parent is itself, so the fallback keeps its own values.
     */
    protected void readActions(JsonData data) {
        if (data.has("actions")) {
            // if array of events
            if (data.isArray("actions")) {
                this.clickActions.clear();
                this.clickActions = data.getList("actions");
            } else {
                this.clickAction = data.getJson("actions");
            }
        } else {
            this.clickActions = this.parent.clickActions;
            this.clickAction = this.parent.clickAction;
        }
        if (data.has("swipeActions")) {
            // if array of events
            if (data.isArray("swipeActions")) {
                this.swipeActions.clear();
                this.swipeActions = data.getList("swipeActions");
            } else {
                this.swipeAction = data.getJson("swipeActions");
            }
        } else {
            this.swipeActions = this.parent.swipeActions;
            this.swipeAction = this.parent.swipeAction;
        }
        if (data.has("swipeLeftActions")) {
            // if array of events
            if (data.isArray("swipeLeftActions")) {
                this.swipeLeftActions.clear();
                this.swipeLeftActions = data.getList("swipeLeftActions");
            } else {
                this.swipeLeftAction = data.getJson("swipeLeftActions");
            }
        } else {
            this.swipeLeftActions = this.parent.swipeLeftActions;
            this.swipeLeftAction = this.parent.swipeLeftAction;
        }
        if (data.has("swipeRightActions")) {
            // if array of events
            if (data.isArray("swipeRightActions")) {
                this.swipeRightActions.clear();
                this.swipeRightActions = data.getList("swipeRightActions");
            } else {
                this.swipeRightAction = data.getJson("swipeRightActions");
            }
        } else {
            this.swipeRightActions = this.parent.swipeRightActions;
            this.swipeRightAction = this.parent.swipeRightAction;
        }
        if (data.has("swipeUpActions")) {
            // if array of events
            if (data.isArray("swipeUpActions")) {
                this.swipeUpActions.clear();
                this.swipeUpActions = data.getList("swipeUpActions");
            } else {
                this.swipeUpAction = data.getJson("swipeUpActions");
            }
        } else {
            this.swipeUpActions = this.parent.swipeUpActions;
            this.swipeUpAction = this.parent.swipeUpAction;
        }
        if (data.has("swipeDownActions")) {
            // if array of events
            if (data.isArray("swipeDownActions")) {
                this.swipeDownActions.clear();
                this.swipeDownActions = data.getList("swipeDownActions");
            } else {
                this.swipeDownAction = data.getJson("swipeDownActions");
            }
        } else {
            this.swipeDownActions = this.parent.swipeDownActions;
            this.swipeDownAction = this.parent.swipeDownAction;
        }
        if (data.has("loadActions")) {
            if (data.isArray("loadActions")) {
                this.loadActions.clear();
                this.loadActions = data.getList("loadActions");
            } else {
                this.loadAction = data.getJson("loadActions");
            }
        }
        if (data.has("deepLinkActions")) {
            if (data.isArray("deepLinkActions")) {
                this.deepLinkActions.clear();
                this.deepLinkActions = data.getList("deepLinkActions");
            } else {
                this.deepLinkAction = data.getJson("deepLinkActions");
            }
        }

        // read change actions
        if (data.has("changeActions")) {
            if (data.isArray("changeActions")) {
                this.changeActions.clear();
                this.changeActions = data.getList("changeActions");
            }
        }
        // read focus actions
        if (data.has("focusActions")) {
            if (data.isArray("focusActions")) {
                this.focusActions.clear();
                this.focusActions = data.getList("focusActions");
            }
        }
        // read lost focus actions
        if (data.has("lostFocusActions")) {
            if (data.isArray("lostFocusActions")) {
                this.lostFocusActions.clear();
                this.lostFocusActions = data.getList("lostFocusActions");
            }
        }
        if (data.isArray("keyActions")) {
            this.keyActions.clear();
            this.keyActions = data.getList("keyActions");
        }
        if (data.isArray("visibleActions")) {
            this.visibleActions.clear();
            this.visibleActions = data.getList("visibleActions");
            // Makes isFlagged true on this component and on each ancestor up to the root.
            this.propagateFlag(true);
        }
    }

    /**
     * Defaults are textSize 10m and Black. textFont falls back to the parent's font, and for a
     * root, whose parent is itself, to the font loadDefaultFont set.
     */
    protected void readText(JsonData data) {
        this.textSize = data.getDimension("textSize", "10m");
        this.textColor = data.getColorValue("textColor", "Black");
        this.textFont = (data.getString("textFont", parent != null ? parent.textFont : "OPENSANS-REGULAR"));
    }

    /**
     * The plain tag is the name attachViewWrapper searches for; the keyed tags carry the instance
     * tag, the action arguments and the analytics template.
     */
    public void tagView(View view, String actionArguments) {
        view.setTag(this.name);
        view.setTag(R.id.instance_tag, this.instanceTag);
        view.setTag(R.id.action_param_tag, actionArguments);
        view.setTag(R.id.analytics_tag, this.analyticsTagTemplate);
    }

    /**
     * Returns android.view.Gravity values: MIN is LEFT (3), MAX is RIGHT (5) and MID is
     * CENTER_HORIZONTAL (1). Matching ignores case, and anything else is reported and treated as
     * MIN.
     */
    protected int parseAlignH(String alignStr) {
        switch (alignStr.toUpperCase()) {
            case "MIN":
                return 3;
            case "MAX":
                return 5;
            case "MID":
                return 1;
            default:
                MessageQueue.enqueue(new StringBuilder().append("Invalid Alignment : ").append(alignStr).toString());
                return 3;
        }
    }

    public void applyViewState(View view) {
        this.tagView(view, null);
    }

    /**
     * The vertical counterparts: MIN is TOP (48), MAX is BOTTOM (80) and MID is CENTER_VERTICAL
     * (16), with MIN as the fallback.
     */
    protected int parseAlignV(String alignStr) {
        switch (alignStr.toUpperCase()) {
            case "MIN":
                return 48;
            case "MAX":
                return 80;
            case "MID":
                return 16;
            default:
                MessageQueue.enqueue(new StringBuilder().append("Invalid Alignment : ").append(alignStr).toString());
                return 48;
        }
    }

    public void applyBackground(View view) {
        if (this.backColor != null) {
            view.setBackground(this.backColor.createDrawable());
        }
    }

    /**
     * Background and typeface need no size and are applied at once; the border, gradient radius
     * and text size wait for PreDrawListener.
     */
    protected void onStartDraw(View view) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        applyBackground(view);
        applyTypeface(view, getActivity());
        observer.addOnPreDrawListener(new PreDrawListener(this, view));
    }

    /**
     * Chooses a group to search: this component when it is a ComponentGroup, otherwise its parent,
     * or the parent of a MapElement parent. Elements whose name equals the parent's or root's name
     * search nothing and return null. The group's own name is checked first, then its children,
     * and the group name is added to tracker. On a miss, the search moves up to the group's
     * parent, or to its grandparent when the parent is not a group, and recurses with the same
     * tracker.
     */
    public UiComponent findComponent(String name, HashSet tracker) {
        if (tracker == null) {
            tracker = new HashSet<>();
        }
        ComponentGroup group;
        if (this instanceof ComponentGroup) {
            group = (ComponentGroup) this;
        } else if (parent != null && !parent.getName().equalsIgnoreCase(getName()) && !root.getName().equalsIgnoreCase(getName())) {
            UiComponent candidate = parent;
            if (candidate instanceof ComponentGroup || candidate instanceof MapElement) {
                if (candidate instanceof MapElement && ((MapElement) candidate).parent instanceof ComponentGroup) {
                    group = (ComponentGroup) ((MapElement) candidate).parent;
                } else {
                    group = (ComponentGroup) candidate;
                }
            } else {
                group = null;
            }
        } else {
            group = null;
        }
        if (group == null) {
            return null;
        }
        UiComponent found;
        if (group.getName().equalsIgnoreCase(name)) {
            found = group;
        } else {
            found = null;
        }
        if (found == null) {
            found = group.findChildByName(name, tracker);
        }
        tracker.add(group.getName());
        if (found == null) {
            // continue the search in the next enclosing group
            UiComponent nextGroup = null;
            if (parent != null && !parent.getName().equalsIgnoreCase(getName()) && !root.getName().equalsIgnoreCase(getName()) && parent instanceof ComponentGroup) {
                UiComponent groupParent = group.parent;
                if (groupParent instanceof ComponentGroup) {
                    nextGroup = groupParent;
                } else {
                    UiComponent groupGrandParent = groupParent.parent;
                    if (groupGrandParent instanceof ComponentGroup) {
                        nextGroup = groupGrandParent;
                    }
                }
            }
            if (nextGroup != null) {
                return nextGroup.findComponent(name, tracker);
            }
        }
        return found;
    }

    public boolean isFlagged() {
        return flag;
    }

    /**
     * Recursion ends at the root, whose parent is itself.
     */
    public void propagateFlag(boolean state) {
        this.flag = state;
        if (this != this.getRoot()) {
            this.getParent().propagateFlag(state);
        }
    }

    /**
     * Selects this component in its parent, which finds it by instance tag; nothing happens unless
     * the parent is a container.
     */
    public void notifyParentIndex() {
        if (this.getParent().isContainer()) {
            ((ComponentGroup) this.getParent()).selectChildByTag(this.getInstanceTag());
        }
    }
}
