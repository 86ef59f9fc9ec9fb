package com.quaridor.ccmd.data.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers: asset and file reading, "|~ Model.path ~|" templates, number and boolean text.
 * A marker holds a path (Local. = the given data, System., CurrentAppConfig., Content./StaticContent.,
 * StaticParameters., SessionData. or a data store model) or a formula over such paths.
 */
public class DataTools {
    private static final String OPEN = "|~";
    private static final String CLOSE = "~|";

    // region files
    public static String readAsset(String name, Context context) {
        try {
            return readStream(context.getAssets().open(name));
        } catch (IOException e) {
            return "";
        }
    }

    /** A file of the app's files folder, else the asset of that name. */
    public static String readFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        try {
            return file.exists() ? readStream(new FileInputStream(file)) : readAsset(name, context);
        } catch (IOException e) {
            return "";
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static JsonData getVersionInfo(Context context) {
        JsonData info = new JsonData();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.putString("appVersion", packageInfo.versionName);
        } catch (Exception e) {
            // no package info: only the core version is given
        }
        info.putString("coreVersion", AppDataLoader.helper.getVersion());
        return info;
    }
    // endregion

    // region templates
    /** Replaces every "|~ ... ~|" marker of the text with its value; local is the "Local." data. */
    public static String resolveExpression(String text, JsonData local) {
        return replaceTokens(OPEN, text, local);
    }

    /** Resolves only the markers that start with the given prefix (e.g. "|~ StaticParameters."). */
    public static String replaceTokens(String prefix, String text, JsonData local) {
        if (text == null || !text.contains(OPEN)) {
            return text == null ? "" : text;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int start = text.indexOf(OPEN); start >= 0; start = text.indexOf(OPEN, pos)) {
            int end = text.indexOf(CLOSE, start + OPEN.length());
            if (end < 0) {
                break;
            }
            out.append(text, pos, start);
            String marker = text.substring(start, end + CLOSE.length());
            String compact = OPEN + " " + marker.substring(OPEN.length()).trim();
            out.append(compact.startsWith(prefix) || prefix.equals(OPEN)
                    ? evaluateMarker(marker.substring(OPEN.length(), marker.length() - CLOSE.length()).trim(), local) : marker);
            pos = end + CLOSE.length();
        }
        return out.append(text.substring(pos)).toString();
    }

    private static String evaluateMarker(String inner, JsonData local) {
        if (inner.matches("[\\w.$\\[\\]{}]+")) {
            return valueAt(inner, local);
        }
        return new FormulaEvaluator(inner, local).evaluate();
    }

    /** A formula token: markers are resolved, a path is read, anything else stays as it is. */
    public static String resolveFields(String text, JsonData local) {
        if (text == null) {
            return "";
        }
        String token = text.trim();
        if (token.contains(OPEN)) {
            return resolveExpression(token, local);
        }
        int dot = token.indexOf('.');
        String root = dot > 0 ? token.substring(0, dot) : "";
        if (root.matches("Local|System|CurrentAppConfig|Content|StaticContent|StaticParameters|SessionData")
                || !root.isEmpty() && AppDataStore.getInstance().getData(root.replaceAll("\\[.*", "")) != null) {
            return valueAt(token, local);
        }
        return token;
    }

    /** The text value at "Model.path"; "[selected]" takes the stored list selection. */
    private static String valueAt(String path, JsonData local) {
        for (int s = path.indexOf("[selected]"); s >= 0; s = path.indexOf("[selected]")) {
            Object index = VariableRegistry.selections.get(path.substring(0, s + 10));
            if (index == null && path.indexOf('.') < s) {
                index = VariableRegistry.selections.get(path.substring(path.indexOf('.') + 1, s + 10));
            }
            if (index == null) {
                return "";
            }
            path = path.substring(0, s) + "[" + index + "]" + path.substring(s + 10);
        }
        int dot = path.indexOf('.');
        String root = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        switch (root) {
            case "Local":
            case "StaticParameters":
                return local == null ? "" : local.getPathValue(rest);
            case "System":
                return AppDataStore.getInstance().getSystemData().getPathValue(rest);
            case "CurrentAppConfig":
                return AppConfig.getValue(rest);
            case "Content":
            case "StaticContent":
                return ContentCache.getInstance().getContentValue(path);
            default:
                return AppDataStore.getInstance().getString(path);
        }
    }

    public static String resolveExpression(String text) {
        return resolveExpression(text, null);
    }

    // Names under which callers resolve templates.
    public static String resolveTemplate(String text, JsonData local) { return resolveExpression(text, local); }
    public static String fillTemplate(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolveField(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolveWith(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolvePlaceholders(String text, JsonData local) { return resolveExpression(text, local); }
    public static String replacePlaceholders(String text, JsonData local) { return resolveExpression(text, local); }
    public static String substitute(String text, JsonData local) { return resolveExpression(text, local); }
    public static String parseExpression(String text, JsonData local) { return resolveExpression(text, local); }
    public static String parse(String text, JsonData local) { return resolveExpression(text, local); }
    public static String normalize(String text, JsonData local) { return resolveExpression(text, local); }
    public static String handleExpressionEvaluation(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolveUrlTemplate(String text, JsonData local) { return resolveExpression(text, local); }
    public static String buildUrl(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolveBinding(String text, JsonData local) { return resolveExpression(text, local); }
    /** The JSON of a referenced component: a template's result, else the static content of that name. */
    public static String getReferenceContent(String text, JsonData local) {
        String reference = resolveExpression(text, local).trim();
        return reference.startsWith("{") ? reference : ContentCache.getInstance().getContentValue("StaticContent." + reference);
    }
    public static String getStaticValue(String text, JsonData local) { return resolveExpression(text, local); }
    public static String evaluate(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolveValue(String text, JsonData local) { return resolveExpression(text, local); }
    public static String resolve(String text, JsonData local) { return resolveExpression(text, local); }
    public static String evaluate(String text) { return resolveExpression(text, null); }
    public static String resolveValue(String text) { return resolveExpression(text, null); }
    public static String resolve(String text) { return resolveExpression(text, null); }
    public static String resolveText(String text) { return resolveExpression(text, null); }
    public static String resolveConfig(String text) { return resolveExpression(text, null); }
    public static String resolveStaticContent(String text) { return resolveExpression(text, null); }
    public static String getStaticContent(String text) { return resolveExpression(text, null); }
    public static String resolveContent(String text) { return resolveExpression(text, null); }
    public static String resolveKey(String text) { return resolveExpression(text, null); }
    public static String resolveReference(String text) { return resolveExpression(text, null); }
    public static String formatMessage(String text) { return resolveExpression(text, null); }
    public static String expandMarkers(String text) { return resolveExpression(text, null); }
    public static String parseExpression(String text) { return resolveExpression(text, null); }
    public static String normalize(String text) { return resolveExpression(text, null); }

    /** A code as typed, without spaces and dashes, in upper case. */
    public static String normalizeCode(String code) {
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase();
    }

    public static String sanitize(Object code) {
        return normalizeCode(code == null ? null : code.toString());
    }
    // endregion

    // region formula helpers
    /**
     * Splits text at the delimiters (longest first, any case), keeping quoted spans and "|~ ~|"
     * markers whole; with returnDelims the delimiters are tokens too. Blank tokens are dropped.
     */
    public static List tokenize(String text, String ignored, String[] delims, String[] quotes, boolean returnDelims) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String close = null;
            if (text.startsWith(OPEN, i)) {
                close = CLOSE;
            } else {
                for (String quote : quotes) {
                    if (text.startsWith(quote, i)) {
                        close = quote;
                    }
                }
            }
            if (close != null) {
                int end = text.indexOf(close, i + 1 + (close.equals(CLOSE) ? 1 : 0));
                end = end < 0 ? text.length() : end + close.length();
                current.append(text, i, end);
                i = end;
                continue;
            }
            String delim = null;
            for (String d : delims) {
                if (text.regionMatches(true, i, d, 0, d.length()) && (delim == null || d.length() > delim.length())) {
                    delim = d;
                }
            }
            if (delim == null) {
                current.append(text.charAt(i++));
                continue;
            }
            addToken(tokens, current.toString());
            current.setLength(0);
            if (returnDelims) {
                tokens.add(text.substring(i, i + delim.length()));
            }
            i += delim.length();
        }
        addToken(tokens, current.toString());
        return tokens;
    }

    private static void addToken(List<String> tokens, String token) {
        if (!token.trim().isEmpty()) {
            tokens.add(token.trim());
        }
    }

    public static boolean contains(String[] values, String value) {
        return indexOf(values, value) >= 0;
    }

    public static int indexOf(String[] values, String value) {
        for (int i = 0; values != null && value != null && i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Quoted text or a number. */
    public static boolean isLiteral(String token) {
        String t = token.trim();
        return t.length() > 1 && (t.startsWith("'") && t.endsWith("'") || t.startsWith("\"") && t.endsWith("\"")) || isNumeric(t);
    }

    public static String literalValue(String token) {
        String t = token.trim();
        return isNumeric(t) ? t : t.substring(1, t.length() - 1);
    }

    /** Start and end index of a substring: "start,end" or "start" (to the end), cut to length. */
    public static JsonData parseRange(int length, String range) {
        JsonData result = new JsonData();
        String[] parts = range.split(",");
        if (isLong(parts[0].trim())) {
            int start = Math.min(Math.max(Integer.parseInt(parts[0].trim()), 0), length);
            int end = parts.length > 1 && isLong(parts[1].trim()) ? Integer.parseInt(parts[1].trim()) : length;
            result.putInt("start_index", start);
            result.putInt("end_index", Math.max(start, Math.min(end, length)));
        }
        return result;
    }

    /** Whole days ("d") or months ("mo") from the first date to the second. */
    public static long dateDiff(String unit, Date from, Date to) {
        if ("mo".equals(unit)) {
            Calendar a = Calendar.getInstance();
            Calendar b = Calendar.getInstance();
            a.setTime(from);
            b.setTime(to);
            int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
            if (months > 0 && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)) {
                months--;
            } else if (months < 0 && b.get(Calendar.DAY_OF_MONTH) > a.get(Calendar.DAY_OF_MONTH)) {
                months++;
            }
            return months;
        }
        TimeZone zone = TimeZone.getDefault();
        return (to.getTime() + zone.getOffset(to.getTime()) - from.getTime() - zone.getOffset(from.getTime())) / 86400000L;
    }
    // endregion

    // region numbers and booleans
    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    }

    public static boolean isLong(String text) {
        return !TextUtils.isEmpty(text) && text.trim().matches("[-+]?\\d+");
    }

    public static boolean isFloat(String text) {
        return isNumeric(text);
    }

    public static double toDouble(String text, double defaultValue) {
        return isNumeric(text) ? Double.parseDouble(text.trim()) : defaultValue;
    }

    public static boolean toBoolean(String text, boolean defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        String t = text.trim();
        if (t.equalsIgnoreCase("true") || t.equals("1")) {
            return true;
        }
        return !t.equalsIgnoreCase("false") && !t.equals("0") && defaultValue;
    }

    /** Whole numbers without a decimal part: 7.0 gives "7". */
    public static String formatDouble(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15
                ? String.valueOf((long) value) : String.valueOf(value);
    }

    public static String formatBoolean(boolean value) {
        return value ? "true" : "false";
    }

    public static String formatInt(int value) {
        return String.valueOf(value);
    }
    // endregion
}
