/*
 * Parses a definition such as "RED,BLUE|T-B" into colour ints, an orientation and a gradient type,
 * then builds a GradientDrawable from them. parse resets orientation and type before reading the
 * optional part after "|". Each colour goes through ColorValue with "Transparent" as its fallback.
 * createDrawable and getFirstColor read the array parse fills.
 */
package app.crypto;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

public class GradientBuilder {
    private int[] colors;
    private Orientation orientation;
    private int gradientType;

    public GradientBuilder(String gradientDefinition) {
        parse(gradientDefinition);
    }

    private void parseOrientation(String orientationStr) {
        String upperCase = orientationStr.toUpperCase();
        // This value matches no case below, so an unrecognised orientation string takes the
        // LEFT_RIGHT default.
        char c = 65535;
        switch (upperCase) {
            case "L-R":
                c = 0;
                break;
            case "T-B":
                c = 1;
                break;
            case "LB-RT":
                c = 2;
                break;
            case "LT-RB":
                c = 3;
                break;
            case "CENTER":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                this.orientation = Orientation.LEFT_RIGHT;
                break;
            case 1:
                this.orientation = Orientation.TOP_BOTTOM;
                break;
            case 2:
                this.orientation = Orientation.BL_TR;
                break;
            case 3:
                this.orientation = Orientation.TL_BR;
                break;
            case 4:
                // Type 1 is GradientDrawable's radial gradient. The orientation keeps the
                // LEFT_RIGHT value set by parse.
                this.gradientType = 1;
                break;
            default:
                this.orientation = Orientation.LEFT_RIGHT;
                break;
        }
    }

    // Definition format: comma-separated colours, optionally followed by "|" and an orientation.
    public void parse(String gradientDefinition) {
        // Reset first so a reused builder doesn't keep a radial type or orientation from an
        // earlier definition.
        this.gradientType = 0;
        this.orientation = Orientation.LEFT_RIGHT;
        String[] parts = gradientDefinition.split("\\|");
        boolean parsed = false;
        if (parts.length >= 1) {
            String colorList = parts[0];
            if (parts.length > 1) {
                parseOrientation(parts[1].trim());
            }
            String[] colorNames = colorList.split(",");
            if (colorNames.length > 0) {
                this.colors = new int[colorNames.length];
                for (int i = 0; i < colorNames.length; i++) {
                    // An unknown name falls back to "Transparent", which the table maps to 0, so
                    // each slot gets a value.
                    this.colors[i] = new ColorValue(colorNames[i].trim(), "Transparent").getColor();
                }
                parsed = true;
            }
        }
        // Reached when split leaves nothing, e.g. "|" or ",", giving a single transparent colour.
        if (!parsed) {
            this.colors = new int[1];
            this.colors[0] = 0;
        }
    }

    public int getFirstColor() {
        return this.colors[0];
    }

    public GradientDrawable createDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // setColors needs at least two colours, so a single colour is drawn as a solid fill.
        if (this.colors.length > 1) {
            gradientDrawable.setColors(this.colors);
        } else {
            gradientDrawable.setColor(this.colors[0]);
        }
        gradientDrawable.setGradientType(this.gradientType);
        gradientDrawable.setOrientation(this.orientation);
        return gradientDrawable;
    }
}
