package app.crypto;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A size given as text: "50%" (of a base size), "0.5w" / "0.5h" (fraction of the base size),
 * "10m" (density-independent) or a bare number (pixels).
 */
public class DimenProvider {
    public enum DimenUnit { PIXELS, DIP, PERCENTAGE, RELATIVE_WIDTH, RELATIVE_HEIGHT }

    private static DisplayMetrics displayMetrics;
    private float value;
    private DimenUnit unit = DimenUnit.PIXELS;

    public DimenProvider(String text) {
        String s = text == null ? "" : text.trim().toLowerCase();
        if (s.endsWith("%")) {
            unit = DimenUnit.PERCENTAGE;
        } else if (s.endsWith("m")) {
            unit = DimenUnit.DIP;
        } else if (s.endsWith("w")) {
            unit = DimenUnit.RELATIVE_WIDTH;
        } else if (s.endsWith("h")) {
            unit = DimenUnit.RELATIVE_HEIGHT;
        }
        s = s.replaceAll("[^0-9.\\-]", "");
        try {
            value = s.isEmpty() ? 0 : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            value = 0;
        }
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    public float getValue() {
        return value;
    }

    public DimenUnit getUnit() {
        return unit;
    }

    public boolean isPercentage() {
        return unit == DimenUnit.PERCENTAGE;
    }

    public boolean isPercent() {
        return isPercentage();
    }

    public boolean isRelativeWidth() {
        return unit == DimenUnit.RELATIVE_WIDTH;
    }

    public boolean isRelativeHeight() {
        return unit == DimenUnit.RELATIVE_HEIGHT;
    }

    /** Pixels for this size; base is the size that percentages and fractions refer to. */
    public int toPixels(Integer base) {
        int b = base == null ? 0 : base;
        switch (unit) {
            case PERCENTAGE:
                return (int) (b * value / 100f);
            case RELATIVE_WIDTH:
            case RELATIVE_HEIGHT:
                return (int) (b * value);
            case DIP:
                return displayMetrics == null ? (int) value
                        : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
            default:
                return (int) value;
        }
    }

    public int resolve(int base) {
        return toPixels(base);
    }

    public int map(int base) {
        return toPixels(base);
    }

    public int scale(int base) {
        return toPixels(base);
    }
}
