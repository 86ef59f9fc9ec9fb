package session.ui;

import app.actiondata.AppConfig;

/**
 * HTML pages of the payment flows, taken from the app config.
 */
public class HtmlTemplates {
    public static String enrollUserHtml() {
        return AppConfig.getConfigValue("zipLineEnrollUserHtml");
    }
}
