package app.crypto;

import app.actiondata.AppConfig;

/**
 * The app's theme colours, from the app settings ("primaryColor").
 */
public final class ColorPalette {
    private ColorPalette() {
    }

    public static int getPrimaryColor() {
        String value = AppConfig.getConfigValue("primaryColor");
        return new ColorValue(value.isEmpty() ? "BLUE" : value, "BLUE").getColor();
    }
}
