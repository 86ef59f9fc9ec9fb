package app.crypto;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.actiondata.JsonData;

/**
 * A named input format from the settings' "formats": {"Name": {"type": "PHONE", "format":
 * "(###) ###-####", "mode": "Alpha", "regex": "...", "error": "..."}}. In a mask, '#' takes a
 * digit, '@' a letter and '*' any character; other characters are written as they are. A DATE
 * format's "format" is a date pattern such as "MM/dd/yyyy".
 */
public class FieldFormat {
    /** Alpha: the text is formatted while it is typed. */
    public enum Mode { Alpha, Numeric }

    private static final Map<String, JsonData> formats = new LinkedHashMap<>();
    private static final String[] datePatterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

    private final String name;
    private final JsonData spec;
    private String error = "";

    public FieldFormat(String name) {
        this.name = name;
        JsonData found = formats.get(name);
        this.spec = found != null ? found : new JsonData();
    }

    public static synchronized void apply(JsonData data) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            formats.put(key, data.getObject(key));
        }
    }

    public static synchronized List<FieldFormat> getFormats() {
        List<FieldFormat> list = new ArrayList<>();
        for (String key : formats.keySet()) {
            list.add(new FieldFormat(key));
        }
        return list;
    }

    /** The date in text, read with the pattern or, without one, with the usual patterns; else null. */
    public static Date parseDate(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        for (String p : pattern != null ? new String[]{pattern} : datePatterns) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(p, Locale.US);
            dateFormat.setLenient(false);
            try {
                return dateFormat.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return spec.getString("type").toUpperCase();
    }

    public String getString() {
        return spec.getString("format");
    }

    public Mode getAlphaMode() {
        String mode = spec.getString("mode");
        for (Mode m : Mode.values()) {
            if (m.name().equalsIgnoreCase(mode)) return m;
        }
        return null;
    }

    /** The message of the last format call's failure, "" when it succeeded. */
    public String getError() {
        return error;
    }

    public String format(String value) {
        error = "";
        String pattern = getString();
        String result = value;
        if (getType().equals("DATE") && !TextUtils.isEmpty(pattern)) {
            Date date = parseDate(value, pattern);
            if (date == null) date = parseDate(value, null);
            if (date != null) {
                result = new SimpleDateFormat(pattern, Locale.US).format(date);
            } else {
                fail();
            }
        } else if (!TextUtils.isEmpty(pattern)) {
            result = applyMask(pattern, value);
        }
        String regex = spec.getString("regex");
        if (error.isEmpty() && !TextUtils.isEmpty(regex) && !value.matches(regex) && !result.matches(regex)) {
            fail();
        }
        return result;
    }

    public String reformat(String text) {
        return format(text);
    }

    public String formatValue(String value) {
        return format(value);
    }

    /** "" when the value is good, "Missing value." when a required value is empty, else the error. */
    public String validateValue(String value, boolean required) {
        if (TextUtils.isEmpty(value)) {
            return required ? "Missing value." : "";
        }
        format(value);
        return error;
    }

    private void fail() {
        String message = spec.getString("error");
        error = TextUtils.isEmpty(message) ? "Invalid value." : message;
    }

    private String applyMask(String mask, String value) {
        StringBuilder out = new StringBuilder();
        int v = 0;
        for (int m = 0; m < mask.length() && v < value.length(); m++) {
            char slot = mask.charAt(m);
            if (slot == '#' || slot == '@' || slot == '*') {
                while (v < value.length() && !fits(slot, value.charAt(v))) v++;
                if (v == value.length()) break;
                out.append(value.charAt(v++));
            } else {
                out.append(slot);
                if (value.charAt(v) == slot) v++;
            }
        }
        // characters the mask had no slot for make the value invalid
        for (; v < value.length(); v++) {
            if (Character.isLetterOrDigit(value.charAt(v))) {
                fail();
                break;
            }
        }
        return out.toString();
    }

    private static boolean fits(char slot, char c) {
        return slot == '*' || (slot == '#' ? Character.isDigit(c) : Character.isLetter(c));
    }
}
