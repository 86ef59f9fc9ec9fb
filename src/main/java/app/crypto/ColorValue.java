/*
 * Turns a colour string into a packed ARGB int and exposes its channels and #AARRGGBB text.
 * Strings starting with "#" go to Color.parseColor, others to a case-insensitive lookup in a
 * lazily built static table. If that yields nothing, the fallback name is used and an "Invalid
 * Color" message is queued.
 */
package app.crypto;

import android.graphics.Color;

import java.util.HashMap;

import app.action.MessageQueue;

public class ColorValue {
    private Integer color;
    /**
     * Built on the first getNamedColor call and shared by every instance.
     */
    private static HashMap namedColors;

    public ColorValue(String colorStr, String defaultColor) {
        parse(colorStr, defaultColor);
    }

    // Named colours as ARGB values; the *GLASS entries are translucent.
    private static void populateNamedColors() {
        HashMap map = new HashMap<>();
        namedColors = map;
        map.put("BLACK", -16777216);
        map.put("BLUE", -16776961);
        map.put("WHITE", -1);
        map.put("BROWN", -5952982);
        map.put("DARKBLUE", -16777077);
        map.put("DARKGRAY", -5658199);
        map.put("DARKGREEN", -16751616);
        map.put("DARKRED", -7667712);
        map.put("GRAY", -8355712);
        map.put("GREEN", -16744448);
        map.put("PURPLE", -8388480);
        map.put("RED", -65536);
        map.put("BLACKGLASS", -1073741824);
        map.put("BLUEGLASS", -1073741569);
        map.put("BROWNGLASS", -1062917590);
        map.put("DARKREDGLASS", -1064632320);
        map.put("GRAYGLASS", -1065320320);
        map.put("GREENGLASS", -1073709056);
        map.put("TRANSPARENT", 0);
    }

    public static Integer getNamedColor(String name) {
        if (namedColors == null) {
            populateNamedColors();
        }
        // Keys are stored upper-case, so "Transparent" finds 0, while an unknown name returns
        // null.
        return (Integer) namedColors.get(name.toUpperCase());
    }

    public ColorValue(Integer def) {
        setColor(def.intValue());
    }

    public void setColor(int color) {
        this.color = Integer.valueOf(color);
    }

    /**
     * Example: parse("Sky", "Black") finds no entry, so the colour becomes BLACK and "Invalid
     * Color : Sky" is queued.
     */
    public ColorValue parse(String name, String fallback) {
        if (name.startsWith("#")) {
            try {
                this.color = Integer.valueOf(Color.parseColor(name));
            } catch (Exception e) {
            }
        } else {
            this.color = getNamedColor(name);
        }
        if (this.color == null) {
            this.color = getNamedColor(fallback);
            // "NOTSET" in any case marks a deliberately unset colour, so the fallback is applied
            // without queuing a message.
            if (!name.equalsIgnoreCase("NOTSET")) {
                StringBuilder stringBuilder = new StringBuilder();
                if (Integer.parseInt("0") == 0) {
                    stringBuilder.append("Invalid Color : ");
                }
                stringBuilder.append(name);
                MessageQueue.enqueue(stringBuilder.toString());
            }
        }
        return new ColorValue(this.color);
    }

    public int getAlpha() {
        return Color.alpha(this.color.intValue());
    }

    public int getBlue() {
        return Color.blue(this.color.intValue());
    }

    public int getGreen() {
        return Color.green(this.color.intValue());
    }

    public Integer getColor() {
        return this.color;
    }

    public int getRed() {
        return Color.red(this.color.intValue());
    }

    // Formats the colour as #AARRGGBB.
    @Override
    public String toString() {
        // Each channel is two upper-case hex digits, e.g. TRANSPARENT (0) prints "#00000000".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("#");
        stringBuilder.append(String.format("%02X", getAlpha()));
        stringBuilder.append(String.format("%02X", getRed()));
        stringBuilder.append(String.format("%02X", getGreen()));
        return stringBuilder.append(String.format("%02X", getBlue())).toString();
    }
}
