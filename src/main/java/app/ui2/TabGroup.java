package app.ui2;

import app.actiondata.JsonData;
import app.ui.ContentPage;

import com.quaridor.ccmd.ui.UiComponent;

/**
 * The vertical ContentPage built for JSON type "ContainerVertical".
 */
public class TabGroup extends ContentPage {
    public TabGroup(JsonData data, UiComponent parent) {
        super(data, parent, 1);
    }
}
