/*
 * Static helpers for the screen layer. They rewrite dotted data paths with list indexes, render a
 * component's view into a bitmap, size components against the screen, load page and settings data,
 * pick a barcode format and check stored tokens. getSettings reads a session-scoped LruDataCache
 * entry first; on a miss it builds the settings from project data or through parsePageData and
 * stores them, so later calls share the cached object. getSize recurses up the parent chain to the
 * component that is its own parent, takes the fixed or screen size there, and scales by percent or
 * relative factors on the way back down; getMinSize builds on it. hasEditableChild likewise
 * recurses through ComponentGroup children.
 */
package app.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import accesstoken.AccessTokenManager;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.LruDataCache;

import app.crypto.ColorValue;
import app.crypto.DimenProvider;
import app.crypto.Logger;

import app.ui2.ContentScreen;
import app.ui2.TabGroup;

import com.google.zxing.BarcodeFormat;

import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.ComponentGroup;
import com.quaridor.ccmd.ui.PageContainerView;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.HashMap;
import java.util.List;

/**
 * Abstract with only static members, so its methods are called on the class itself.
 */
public abstract class UiUtils {

    /**
     * Log tag for the errors parsePageData writes.
     */
    private static final String TAG = "k";

    /**
     * Copies the indexed segments (e.g. "items[2]") of the source path into the
     * matching plain segments of the target path.
     */
    public static String resolvePaths(String sourcePath, String targetPath) {
        // When either path is null or empty, nothing is rewritten and targetPath is returned as
        // given.
        if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(targetPath)) {
            String[] segments = sourcePath.split("\\.");
            String[] sourceSegments;
            // Integer.parseInt("0") is 0, so the else branch runs: sourceSegments holds the source
            // split, and segments is reused for the target split, which the second loop rewrites
            // in place.
            if (Integer.parseInt("0") != 0) {
                sourceSegments = null;
            } else {
                String[] targetSegments = targetPath.split("\\.");
                sourceSegments = segments;
                segments = targetSegments;
            }
            HashMap<String, String> indexedSegments = new HashMap<>();
            int index = 0;
            for (int i = 0; i < sourceSegments.length; i++) {
                String segment = sourceSegments[i];
                if (segment.contains("[")) {
                    // The key is the segment with every bracketed number removed, so "items[2]" is
                    // stored under "items"; if the source has two segments with the same base, as
                    // in "x[1].x[3]", the later one wins.
                    indexedSegments.put(segment.replaceAll("\\[[0-9]*\\]", ""), sourceSegments[i]);
                }
            }
            for (; index < segments.length; index++) {
                // Target segments are matched whole, so a target segment that already has
                // brackets, or only shares a prefix with a key, stays unchanged.
                if (indexedSegments.containsKey(segments[index])) {
                    // Only this segment changes. Example: source "a.items[2].b" and target
                    // "items.name" give "items[2].name".
                    segments[index] = indexedSegments.get(segments[index]);
                }
            }
            targetPath = TextUtils.join(".", segments);
        }
        return targetPath;
    }

    /**
     * Measures and lays out the view with the component's size and draws it into a bitmap.
     */
    public static Bitmap viewToBitmap(UiComponent uiComponent, View view) {
        Canvas canvas = null;
        // A missing component or view yields null before anything is measured.
        if (uiComponent == null) {
            return null;
        }
        if (view == null) {
            return null;
        }
        DimenProvider widthSize = uiComponent.getWidthSize();
        String drawState = "0";
        int guard = Integer.parseInt("0");
        String layoutState = "7";
        int drawStep = 0;
        int bitmapWidth = 1;
        int width;
        String state;
        int step;
        // Integer.parseInt on each state string yields 0 and every step counter tested is non-zero
        // on the path taken. That path resolves width and height with resolve(0), measures both as
        // EXACTLY, lays the view out at the origin and draws it into an ARGB_8888 bitmap.
        if (guard != 0) {
            state = "0";
            step = 14;
            width = 1;
        } else {
            width = widthSize.resolve(0);
            step = 15;
            state = "7";
        }
        DimenProvider heightSize;
        if (step != 0) {
            heightSize = uiComponent.getHeightSize();
            state = "0";
            step = 0;
        } else {
            step += 4;
            heightSize = null;
            width = 1;
        }
        int measured;
        if (Integer.parseInt(state) != 0) {
            step += 13;
            measured = 1;
        } else {
            measured = heightSize.resolve(0);
            step += 12;
            state = "7";
        }
        int heightMode = View.MeasureSpec.EXACTLY;
        int height;
        int widthMode;
        if (step != 0) {
            height = measured;
            measured = width;
            state = "0";
            step = 0;
            widthMode = View.MeasureSpec.EXACTLY;
        } else {
            step += 12;
            widthMode = 1;
            height = 1;
        }
        int widthSpec;
        if (Integer.parseInt(state) != 0) {
            step += 13;
            widthSpec = 1;
        } else {
            // measured now holds the resolved width, since the height was moved into height just
            // above; a width of 300 gives makeMeasureSpec(300, EXACTLY).
            widthSpec = View.MeasureSpec.makeMeasureSpec(measured, widthMode);
            step += 12;
            state = "7";
        }
        int specHeight;
        int layoutStep;
        if (step != 0) {
            state = "0";
            specHeight = height;
            layoutStep = 0;
        } else {
            layoutStep = step + 14;
            specHeight = 1;
            heightMode = 1;
        }
        if (Integer.parseInt(state) != 0) {
            layoutStep += 10;
            layoutState = state;
        } else {
            // Both specs are EXACTLY, so the view is asked to be exactly the resolved size;
            // measure must come before layout, because layout reads getMeasuredWidth and
            // getMeasuredHeight.
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(specHeight, heightMode));
            layoutStep += 12;
        }
        if (layoutStep != 0) {
            // Placing the view at the origin lines its drawing up with the bitmap's top-left
            // corner.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        } else {
            drawStep = layoutStep + 6;
            drawState = layoutState;
        }
        Bitmap.Config config;
        if (Integer.parseInt(drawState) != 0) {
            drawStep += 8;
            config = null;
            height = 1;
        } else {
            config = Bitmap.Config.ARGB_8888;
            drawStep += 10;
            bitmapWidth = width;
        }
        Bitmap bitmap;
        if (drawStep != 0) {
            // The bitmap takes the resolved width and height, not the measured size;
            // Bitmap.createBitmap throws IllegalArgumentException when either is zero or negative.
            bitmap = Bitmap.createBitmap(bitmapWidth, height, config);
            canvas = new Canvas(bitmap);
        } else {
            bitmap = null;
        }
        // Drawing must follow layout; the canvas is backed by the returned bitmap, so the caller
        // gets the rendered pixels.
        view.draw(canvas);
        return bitmap;
    }

    /** The data-manager key of a page's list: the first segment of its name. */
    public static String toRequestName(String pageName) {
        // Splits on literal dots: "orders.list" gives "orders", a name without dots comes back
        // whole, and a null name throws NullPointerException.
        return pageName.split("\\.")[0];
    }

    /**
     * Loads the page content for the given path and collects its items as name/value pairs.
     */
    public static JsonData parsePageData(String path) {
        JsonData pageData = new JsonData();
        // An empty or null path, or content that resolves to nothing, gives an empty JsonData
        // rather than null.
        if (TextUtils.isEmpty(path)) {
            return pageData;
        }
        String content = DataTools.resolveContent(path);
        if (!TextUtils.isEmpty(content)) {
            // The content is read as an array of objects, each holding "name" and "value" fields.
            pageData = new JsonData(content);
            String state = "0";
            int guard = Integer.parseInt("0");
            StringBuilder builder = null;
            JsonData source;
            // Integer.parseInt("0") is 0, so the parsed content becomes source and pageData is
            // replaced by a fresh JsonData that receives only the name/value pairs.
            if (guard != 0) {
                source = null;
            } else {
                JsonData result = new JsonData();
                source = pageData;
                pageData = result;
            }
            List items = source.getArray();
            if (items != null) {
                for (JsonData item : (List<JsonData>) items) {
                    // Each item adds one entry; an item with name "title" and value "Home" puts
                    // "Home" under "title".
                    pageData.put(item.getString("name"), item.getString("value"));
                }
            } else {
                // Without an array the result stays empty. Because state stays "0" and logStep
                // ends at 7, two errors are logged under TAG: first the page path, then the raw
                // content prefixed with "pageDataString".
                String tag = TAG;
                StringBuilder messageBuilder = new StringBuilder();
                int step;
                String stepState;
                if (Integer.parseInt("0") != 0) {
                    step = 4;
                    stepState = "0";
                } else {
                    messageBuilder.append("No Page Items for this page : ");
                    stepState = "16";
                    step = 8;
                }
                String message;
                int logStep;
                if (step != 0) {
                    message = messageBuilder.append(path).toString();
                    logStep = 0;
                } else {
                    logStep = step + 13;
                    message = null;
                    state = stepState;
                }
                if (Integer.parseInt(state) != 0) {
                    logStep += 8;
                } else {
                    Logger.e(tag, message);
                    builder = new StringBuilder();
                    logStep += 7;
                }
                if (logStep != 0) {
                    builder.append("pageDataString");
                }
                Logger.e(tag, builder.append(content).toString());
            }
        }
        return pageData;
    }

    /**
     * Maps text of the form "data|TYPE" to a ZXing BarcodeFormat; only the part after the bar is
     * read, and a null value throws NullPointerException at contains.
     */
    public static BarcodeFormat parseBarcodeType(String value) {
        BarcodeFormat barcodeFormat;
        String upperCase;
        if (value.contains("|")) {
            String[] split = value.split("\\|");
            // String.split drops trailing empty parts, so "123|" gives one part and "a|b|c" gives
            // three; both return null.
            if (split.length != 2) {
                return null;
            }
            String typeName = split[1].trim();
            // Starts outside the range 0 to 6, so a name matching none of the cases falls to the
            // default below and yields null.
            char formatIndex = 65535;
            if (Integer.parseInt("0") != 0) {
                upperCase = null;
            } else {
                // The name is trimmed and upper-cased, so "123| qrcode " maps to QR_CODE.
                upperCase = typeName.toUpperCase();
            }
            switch (upperCase) {
                case "EAN13":
                    formatIndex = 0;
                    break;
                case "CODE128":
                    formatIndex = 1;
                    break;
                case "QRCODE":
                    formatIndex = 2;
                    break;
                case "PDF417":
                    formatIndex = 3;
                    break;
                case "UPCA":
                    formatIndex = 4;
                    break;
                case "UPCE":
                    formatIndex = 5;
                    break;
                case "UPCEANEXTENSION":
                    formatIndex = 6;
                    break;
            }
            switch (formatIndex) {
                case 0:
                    barcodeFormat = BarcodeFormat.EAN_13;
                    break;
                case 1:
                    barcodeFormat = BarcodeFormat.CODE_128;
                    break;
                case 2:
                    barcodeFormat = BarcodeFormat.QR_CODE;
                    break;
                case 3:
                    barcodeFormat = BarcodeFormat.PDF_417;
                    break;
                case 4:
                    barcodeFormat = BarcodeFormat.UPC_A;
                    break;
                case 5:
                    barcodeFormat = BarcodeFormat.UPC_E;
                    break;
                case 6:
                    barcodeFormat = BarcodeFormat.UPC_EAN_EXTENSION;
                    break;
                default:
                    barcodeFormat = null;
                    break;
            }
        } else {
            // Text without a bar always gets CODE_128.
            barcodeFormat = BarcodeFormat.CODE_128;
        }
        return barcodeFormat;
    }

    /**
     * Same split as toRequestName: "a.b.c" gives "a".
     */
    public static String getFirstSegment(String path) {
        return path.split("\\.")[0];
    }

    /**
     * Returns null when there are no settings or they have no "errorColor" key; otherwise it reads
     * that key through getColorValue, passing "Transparent" as the second argument.
     */
    public static ColorValue getErrorColor() {
        JsonData settings = getSettings(null);
        if (settings == null) {
            return null;
        }
        return !settings.has("errorColor") ? null : settings.getColorValue("errorColor", "Transparent");
    }

    /**
     * Returns the app settings, using the session cache when possible and caching them otherwise.
     */
    public static JsonData getSettings(JsonData projectData) {
        LruDataCache.Companion companion = LruDataCache.Companion;
        LruDataCache lruDataCache = companion.getInstance();
        int guard = Integer.parseInt("0");
        String key = "Settings";
        String scope = "session";
        String cacheScope;
        String cacheKey;
        // Integer.parseInt("0") is 0, so the lookup and the later put both use scope "session" and
        // key "Settings".
        if (guard != 0) {
            cacheScope = null;
            cacheKey = null;
        } else {
            cacheKey = "Settings";
            cacheScope = "session";
        }
        JsonData cachedResult = (JsonData) lruDataCache.get(cacheScope, cacheKey);
        // A cache hit returns at once, so a projectData argument is ignored whenever settings are
        // already cached.
        if (cachedResult != null) {
            return cachedResult;
        }
        // Without an argument the project data comes from AppDataStore; if that is also null, null
        // is returned and nothing is cached, so the next call tries again.
        if (projectData == null) {
            projectData = AppDataStore.getInstance().getProjectData(null);
        }
        if (projectData == null) {
            return null;
        }
        JsonData settings;
        if (projectData.has("settings")) {
            settings = projectData.getObject("settings");
        } else {
            // Projects without a "settings" object read the settings page content instead;
            // parsePageData gives an empty JsonData, not null, when that content is missing.
            settings = parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        }
        LruDataCache lruDataCache2 = companion.getInstance();
        if (Integer.parseInt("0") != 0) {
            key = null;
            scope = null;
        }
        // The value is stored even when it is an empty JsonData, so later calls return it from the
        // cache without reparsing.
        lruDataCache2.put(scope, key, settings);
        return settings;
    }

    /**
     * Takes the smaller of the two sizes from getSize: a 1080 by 1920 screen gives 1080.
     */
    public static int getMinSize(UiComponent uiComponent) {
        Integer[] size = getSize(uiComponent);
        int width;
        if (Integer.parseInt("0") != 0) {
            size = null;
            width = 1;
        } else {
            width = size[0];
        }
        return Math.min(width, size[1].intValue());
    }

    /**
     * Returns the component's width and height; the root uses its fixed size or the screen size,
     * children scale their parent's size.
     */
    public static Integer[] getSize(UiComponent uiComponent) {
        UiComponent parent = uiComponent.getParent();
        // A component that equals its own parent counts as the root, and the recursion below stops
        // only there.
        boolean isRoot = uiComponent.equals(parent);
        int index = 0;
        String state = "0";
        Integer[] target = null;
        if (isRoot) {
            Context context = uiComponent.getActivity();
            int guard = Integer.parseInt("0");
            int fixedStep = 11;
            String screenState = "40";
            Object service;
            int step;
            String stepState;
            if (guard != 0) {
                step = 7;
                stepState = "0";
                service = null;
            } else {
                // On the path taken, each state check sees 0: the window service is fetched, point
                // is filled with the default display's size, and the real metrics are read.
                service = context.getSystemService("window");
                step = 11;
                stepState = "40";
            }
            Point point;
            WindowManager windowManager;
            if (step != 0) {
                windowManager = (WindowManager) service;
                point = new Point();
                step = 0;
                stepState = "0";
            } else {
                step += 8;
                point = null;
                windowManager = null;
            }
            Display display;
            if (Integer.parseInt(stepState) != 0) {
                step += 14;
                point = null;
                display = null;
            } else {
                display = windowManager.getDefaultDisplay();
                step += 14;
                stepState = "40";
            }
            DisplayMetrics displayMetrics;
            if (step != 0) {
                display.getSize(point);
                displayMetrics = new DisplayMetrics();
                stepState = "0";
            } else {
                displayMetrics = null;
            }
            Display realDisplay;
            if (Integer.parseInt(stepState) != 0) {
                displayMetrics = null;
                realDisplay = null;
            } else {
                realDisplay = windowManager.getDefaultDisplay();
            }
            realDisplay.getRealMetrics(displayMetrics);
            int fixedWidth = uiComponent.getMeasuredWidth();
            int screenStep = 4;
            Integer[] result;
            // A root whose measured width and height are both other than -1 uses them directly;
            // otherwise it falls back to the display size held in point.
            if (fixedWidth != -1 && uiComponent.getMeasuredHeight() != -1) {
                result = new Integer[2];
                int width;
                if (Integer.parseInt("0") != 0) {
                    width = 1;
                    index = 1;
                } else {
                    width = uiComponent.getMeasuredWidth();
                    target = result;
                    fixedStep = 4;
                }
                if (fixedStep != 0) {
                    target[index] = width;
                    target = result;
                }
                target[1] = uiComponent.getMeasuredHeight();
            } else {
                result = new Integer[2];
                int width;
                if (Integer.parseInt("0") != 0) {
                    screenStep = 5;
                    screenState = "0";
                    width = 1;
                    index = 1;
                } else {
                    width = point.x;
                    target = result;
                }
                if (screenStep != 0) {
                    target[index] = width;
                    target = result;
                } else {
                    state = screenState;
                }
                // state is still "0" here, so the height is point.y.
                target[1] = Integer.parseInt(state) != 0 ? 1 : point.y;
            }
            return result;
        }
        // Each child first computes its parent's size, so the work grows with nesting depth.
        Integer[] result = getSize(parent);
        if (Integer.parseInt("0") == 0) {
            // The parent's values are read through target, while the new array receives this
            // component's values.
            Integer[] scaled = new Integer[2];
            target = result;
            result = scaled;
        }
        if (uiComponent.getWidthSize().isPercent()) {
            // Percent divides by 100 and the int cast truncates: 50 of a parent width of 1080
            // gives 540, and 25 of 1001 gives 250.
            result[0] = (int) (target[0].intValue() * (uiComponent.getWidthSize().getValue() / 100.0F));
        } else if (uiComponent.getWidthSize().isRelativeWidth()) {
            // A relative width multiplies by the raw value, so 0.5 of 1080 also gives 540.
            result[0] = (int) (target[0].intValue() * uiComponent.getWidthSize().getValue());
        }
        if (uiComponent.getHeightSize().isPercent()) {
            result[1] = (int) (target[1].intValue() * (uiComponent.getHeightSize().getValue() / 100.0F));
        } else if (uiComponent.getHeightSize().isRelativeHeight()) {
            result[1] = (int) (target[1].intValue() * uiComponent.getHeightSize().getValue());
        }
        return result;
    }

    /**
     * True when this component is a TabGroup, ContentScreen or PageContainerView with a non-empty
     * display name. Otherwise a ComponentGroup's children are searched depth-first and the first
     * match returns true. One of those three types with an empty name still has its children
     * searched.
     */
    public static boolean hasEditableChild(UiComponent uiComponent) {
        if ((!(uiComponent instanceof TabGroup) && !(uiComponent instanceof ContentScreen) && !(uiComponent instanceof PageContainerView)) || TextUtils.isEmpty(uiComponent.getDisplayName())) {
            if (uiComponent instanceof ComponentGroup) {
                ComponentGroup componentGroup = (ComponentGroup) uiComponent;
                for (int i = 0; i < componentGroup.getChildren().size(); i++) {
                    if (hasEditableChild((UiComponent) componentGroup.getChildren().get(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True only when both the member access token and the member refresh token are non-empty;
     * TextUtils.isEmpty counts null as empty.
     */
    public static boolean hasCredentials() {
        return (TextUtils.isEmpty(AccessTokenManager.getInstance().getMemberAccessToken()) || TextUtils.isEmpty(AccessTokenManager.getInstance().getMemberRefreshToken())) ? false : true;
    }
}
