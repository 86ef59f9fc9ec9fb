/*
 * Builds a content page from JSON data and a UI component, passing 0 as the third argument.
 */
package app.ui2;

import app.actiondata.JsonData;
import app.ui.ContentPage;

import com.quaridor.ccmd.ui.UiComponent;

public class ContentScreen extends ContentPage {
    public ContentScreen(JsonData data, UiComponent page) {
        super(data, page, 0);
    }
}
