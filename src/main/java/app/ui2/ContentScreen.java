package app.ui2;

import app.actiondata.JsonData;
import app.ui.ContentPage;

import com.quaridor.ccmd.ui.MainPageComponent;

public class ContentScreen extends ContentPage {
    /**
     * Always passes 0 as the third ContentPage argument.
     */
    public ContentScreen(JsonData data, MainPageComponent page) {
        super(data, page, 0);
    }
}
