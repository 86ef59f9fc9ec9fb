package com.quaridor.ccmd.ui;

import android.view.View;

import app.actiondata.JsonData;
import app.crypto.ColorValue;

/**
 * "IMAGE" component: shows value, or selectedValue while selected, from imageSource (see
 * DynamicImageView).
 */
public class LayoutNode extends UiComponent {
    protected String selectedValue;
    protected String source;
    protected ColorValue theme;

    public LayoutNode(JsonData data, UiComponent parent) {
        super(data, parent);
        selectedValue = getOriginalData().getString("selectedValue");
        source = getOriginalData().getString("imageSource");
        theme = textColor;
    }

    @Override
    public View createView(CcmdActivity activity, JsonData data) {
        setActivity(activity);
        DynamicImageView image = new DynamicImageView(this);
        tagView(image, boundedActionParam);
        viewWrapper = new ViewWrapper(image, this);
        pushData(data);
        return viewWrapper.getView();
    }

    @Override
    public void refreshText() {
        DynamicImageView image = (DynamicImageView) viewWrapper.getView();
        image.setImageValue(value);
        image.dispatchSetSelected(selected);
    }

    @Override
    public void applyValue(JsonData data) {
        setSelectedState(data.getBoolean("value"));
    }

    @Override
    public void clearValue() {
        setSelectedState(false);
    }

    public boolean isRequired() {
        return required;
    }
}
