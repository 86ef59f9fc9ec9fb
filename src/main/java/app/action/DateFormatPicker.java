/*
 * Bridges a FieldFormat date pattern built from the tokens MM, dd and yyyy to a date picker dialog
 * and back to text. The constructor takes the pattern and its separator and prepares the dialog;
 * parseFormattedValue can then seed year, month and day from existing text, and show pushes any
 * seeded fields into the dialog before displaying it. When the user picks a date, onDateSet
 * records the numbers by token, rebuildFormatted substitutes them into the pattern, and the
 * listener receives the result. Months are held zero-based in the month field and one-based in the
 * values map.
 */
package app.action;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentManager;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import app.crypto.FieldFormat;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class DateFormatPicker implements DatePickerDialog.OnDateSetListener {

    /**
     * Pattern is the raw FieldFormat string; separator is the one character found by
     * extractSeparator, or empty when the pattern holds a single token.
     */
    private String pattern = "";
    private String separator = "";

    /**
     * Maps each token to the number chosen in onDateSet; it stays empty until a date is picked,
     * and the LinkedHashMap keeps substitution order fixed.
     */
    private final Map values = new LinkedHashMap();
    private String formatted = "";
    private DateValueListener listener;

    private DatePickerFragment dialog;
    /**
     * Minus one marks a field not seeded by parseFormattedValue, which show uses to skip it.
     */
    private int year;
    private int month;
    private int day;

    public DateFormatPicker(FieldFormat format, DateValueListener ccmdDateSetListener) {
        Intrinsics.checkNotNullParameter(format, "format");
        Intrinsics.checkNotNullParameter(ccmdDateSetListener, "ccmdDateSetListener");
        this.listener = ccmdDateSetListener;
        this.year = -1;
        this.month = -1;
        this.day = -1;

        String formatString = format.getString();
        Intrinsics.checkNotNullExpressionValue(formatString, "getString(...)");
        this.pattern = formatString;
        String separatorSource = format.getString();
        Intrinsics.checkNotNullExpressionValue(separatorSource, "getString(...)");
        this.separator = extractSeparator(separatorSource);

        String splitSource = format.getString();
        Intrinsics.checkNotNullExpressionValue(splitSource, "getString(...)");
        List parts = new Regex(Regex.Companion.escape(this.separator)).split(splitSource, 0);
        // Drop trailing empty tokens from the split result
        List trimmedParts = CollectionsKt.emptyList();
        // Example: splitting MM/dd/ on the slash yields MM, dd and an empty string; the backward
        // scan stops at dd, where nextIndex is 1, so take keeps the first two tokens.
        if (!parts.isEmpty()) {
            ListIterator iterator = parts.listIterator(parts.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    trimmedParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                    break;
                }
            }
        }
        Object[] array = trimmedParts.toArray(new String[0]);
        for (String str : (String[]) array) {
            this.values.get(str);
        }

        // Both branches create the dialog and register this object as its date listener; only a
        // pattern lacking one of the three tokens is also passed to the dialog through setFormat.
        if (StringsKt.contains(format.getString(), "MM", false) && StringsKt.contains(format.getString(), "dd", false) && StringsKt.contains(format.getString(), "yyyy", false)) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            this.dialog = datePickerFragment;
            datePickerFragment.setDateSetListener(this);
        } else {
            DatePickerFragment datePickerFragment2 = new DatePickerFragment();
            this.dialog = datePickerFragment2;
            datePickerFragment2.setDateSetListener(this);
            this.dialog.setFormat(this.pattern);
        }
    }

    /**
     * Starts from the pattern and replaces each stored token in turn, case-sensitively; because
     * the replacements are digits they cannot create new token matches. Example: MM/dd with MM 3
     * and dd 9 becomes 03/09.
     */
    private final void rebuildFormatted() {
        if (Integer.parseInt("0") == 0) {
            this.formatted = this.pattern;
        }
        for (Object obj : this.values.entrySet()) {
            DateFormatPicker dateFormatPicker = (Integer.parseInt("0") != 0 ? null : this);
            Map.Entry entry = (Map.Entry) (Integer.parseInt("0") == 0 ? obj : null);
            String key = (Integer.parseInt("0") == 0 ? (String) entry.getKey() : null);
            if (Intrinsics.areEqual(key, "MM") || Intrinsics.areEqual(key, (Integer.parseInt("0") != 0 ? null : "dd"))) {
                String formattedText = dateFormatPicker.formatted;
                // Month and day are zero-padded to two digits in the English locale so the digits
                // do not depend on the device locale.
                String padded = String.format((Integer.parseInt("0") != 0 ? null : Locale.ENGLISH), (Integer.parseInt("0") != 0 ? null : "%02d"), Arrays.copyOf(new Object[]{entry.getValue()}, 1));
                Intrinsics.checkNotNullExpressionValue(padded, (Integer.parseInt("0") != 0 ? null : "format(locale, format, *args)"));
                dateFormatPicker.formatted = StringsKt.replace(formattedText, key, padded, false);
            } else {
                String currentText = dateFormatPicker.formatted;
                // Year is written unpadded from its int value.
                dateFormatPicker.formatted = StringsKt.replace(currentText, key, String.valueOf(((Number) entry.getValue()).intValue()), false);
            }
        }
    }

    /**
     * Reads the character right after a leading two-letter token or a leading yyyy. Examples:
     * dd.MM.yyyy gives a dot, yyyy-MM gives a hyphen, and MM or yyyy alone give empty because
     * nothing follows the token.
     */
    private final String extractSeparator(String pattern) {
        if (pattern.length() <= 2) {
            return "";
        }
        if (StringsKt.startsWith(pattern, "MM", false) || StringsKt.startsWith(pattern, "dd", false)) {
            String separatorChar = Character.toString(pattern.charAt(2));
            Intrinsics.checkNotNullExpressionValue(separatorChar, "toString(...)");
            return separatorChar;
        } else if (pattern.length() <= 4 || !StringsKt.startsWith(pattern, "yyyy", false)) {
            return "";
        } else {
            String separatorChar2 = Character.toString(pattern.charAt(4));
            Intrinsics.checkNotNullExpressionValue(separatorChar2, "toString(...)");
            return separatorChar2;
        }
    }

    /**
     * Seeds the year, month and day fields from text already in the pattern's format; an empty
     * pattern or value leaves them unchanged. Pattern and value are split on the same separator
     * and matched by position, so the value needs at least as many tokens as the pattern, each
     * numeric, or parsing throws an index exception or NumberFormatException.
     */
    public final void parseFormattedValue(String formattedValue) {
        Intrinsics.checkNotNullParameter(formattedValue, "formattedValue");
        if (!(this.pattern.length() == 0) && !(formattedValue.length() == 0)) {
            if (!(this.separator.length() == 0)) {
                List patternParts = new Regex(Regex.Companion.escape(this.separator)).split((Integer.parseInt("0") != 0 ? null : this.pattern), 0);
                // Drop trailing empty tokens from the split pattern
                List patternTokens = CollectionsKt.emptyList();
                if (!patternParts.isEmpty()) {
                    ListIterator iterator = patternParts.listIterator(patternParts.size());
                    while (iterator.hasPrevious()) {
                        if (((String) iterator.previous()).length() != 0) {
                            patternTokens = CollectionsKt.take(patternParts, iterator.nextIndex() + 1);
                            break;
                        }
                    }
                }
                List valueParts = new Regex(Regex.Companion.escape(this.separator)).split(formattedValue, 0);
                // Drop trailing empty tokens from the split value
                List valueTokens = CollectionsKt.emptyList();
                if (!valueParts.isEmpty()) {
                    ListIterator iterator = valueParts.listIterator(valueParts.size());
                    while (iterator.hasPrevious()) {
                        if (((String) iterator.previous()).length() != 0) {
                            valueTokens = CollectionsKt.take(valueParts, iterator.nextIndex() + 1);
                            break;
                        }
                    }
                }
                Object[] patternArray = patternTokens.toArray(new String[0]);
                String[] patternKeys = (Integer.parseInt("0") != 0 ? null : (String[]) patternArray);
                Object[] valueArray = valueTokens.toArray(new String[0]);
                String[] valueStrings = (Integer.parseInt("0") != 0 ? null : (String[]) valueArray);
                int length = patternKeys.length;
                for (int index = 0; index < length; index++) {
                    String key = patternKeys[index];
                    // The hash checks act as a string switch; the equals call confirms the token,
                    // and tokens other than MM, dd and yyyy are ignored.
                    int hashCode = key.hashCode();
                    if (hashCode == 2464) {
                        if (key.equals("MM")) {
                            // Example: with pattern dd.MM and value 7.2, day becomes 7 and month
                            // becomes 1, the zero-based form the dialog works with.
                            this.month = Integer.parseInt(valueStrings[index]) - 1;
                        }
                    } else if (hashCode == 3200) {
                        if (key.equals("dd")) {
                            this.day = Integer.parseInt(valueStrings[index]);
                        }
                    } else if (hashCode == 3724864 && key.equals("yyyy")) {
                        this.year = Integer.parseInt(valueStrings[index]);
                    }
                }
                return;
            }
            // Without a separator the pattern must be exactly one token, and the whole value is
            // parsed as that field.
            String patternKey = (Integer.parseInt("0") != 0 ? null : this.pattern);
            int hashCode2 = patternKey.hashCode();
            if (hashCode2 == 2464) {
                if (patternKey.equals("MM")) {
                    this.month = Integer.parseInt(formattedValue) - 1;
                }
            } else if (hashCode2 == 3200) {
                if (patternKey.equals("dd")) {
                    this.day = Integer.parseInt(formattedValue);
                }
            } else if (hashCode2 == 3724864 && patternKey.equals("yyyy")) {
                this.year = Integer.parseInt(formattedValue);
            }
        }
    }

    public final void show(FragmentManager fragmentManager, String tag) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        // Shows nothing unless the pattern holds at least one of the three tokens.
        if (!(StringsKt.contains((Integer.parseInt("0") != 0 ? null : this.pattern), (Integer.parseInt("0") != 0 ? null : "yyyy"), false) || StringsKt.contains((Integer.parseInt("0") != 0 ? null : this.pattern), (Integer.parseInt("0") != 0 ? null : "MM"), false) || StringsKt.contains((Integer.parseInt("0") != 0 ? null : this.pattern), (Integer.parseInt("0") != 0 ? null : "dd"), false))) {
            return;
        }
        // Only seeded fields are pushed, so unseeded ones keep the dialog's own values.
        if (this.year != -1) {
            this.dialog.setYear(this.year);
        }
        if (this.month != -1) {
            this.dialog.setMonth(this.month);
        }
        if (this.day != -1) {
            this.dialog.setDay(this.day);
        }
        DatePickerFragment datePickerFragment = (Integer.parseInt("0") != 0 ? null : this.dialog);
        if (datePickerFragment != null) {
            datePickerFragment.show(fragmentManager, tag);
        }
    }

    /**
     * The picker reports a zero-based month, so it is stored plus one for display, while day and
     * year are stored as given. The seeded year, month and day fields are not updated here, so a
     * later show reuses them.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Map map;
        Map dayMap;
        Integer monthValue;
        if (Integer.parseInt("0") != 0) {
            year = 0;
            map = null;
        } else {
            map = this.values;
        }
        int step = 0;
        if (Integer.parseInt("0") != 0) {
            step = 10;
        } else {
            map.put("yyyy", Integer.valueOf(year));
        }
        step += 10;
        if (Integer.parseInt("0") != 0) {
            dayOfMonth = 1;
            dayMap = null;
        } else {
            dayMap = this.values;
        }
        if (Integer.parseInt("0") != 0) {
            step += 11;
        } else {
            dayMap.put("dd", Integer.valueOf(dayOfMonth));
        }
        if (Integer.parseInt("0") != 0) {
            monthValue = null;
            map = null;
            month = 1;
        } else {
            monthValue = Integer.valueOf(month + 1);
        }
        map.put("MM", monthValue);
        // Runs after all three puts so the substitution sees every picked value.
        rebuildFormatted();
        DateValueListener callback = (Integer.parseInt("0") != 0 ? null : this.listener);
        if (callback != null) {
            callback.onFormattedChanged(this.formatted);
        }
    }


    /**
     * Receives the pattern with the picked numbers substituted in.
     */
    public interface DateValueListener {
        void onFormattedChanged(String formatted);
    }
}
