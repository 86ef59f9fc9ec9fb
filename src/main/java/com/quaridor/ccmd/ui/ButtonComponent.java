/*
 * Builds an Android Button from JSON-driven component data and routes its taps into the action
 * system. Alignment is parsed once in the constructor. createView builds the widget, wraps it in a
 * ViewWrapper and pushes data. A tap goes from ClickListener to ClickTask, which logs a "Tap"
 * event and runs the component's CLICK actions.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.action.ActionDispatcher;
import app.actiondata.JsonData;
import app.account2.Analytics;

public class ButtonComponent extends UiComponent {


    private String ripple = "";
    protected int horizontalGravity;
    protected int verticalGravity;

    private Button button;


    private UiComponent owner = this;


    public ButtonComponent(JsonData jsonObjData, UiComponent uiComponent) {
        super(jsonObjData, uiComponent);

        JsonData jObjTextAlignment = getOriginalData();
        // Missing keys fall back to "MID"; createView ORs the two results into one gravity value.
        horizontalGravity = parseAlignH(jObjTextAlignment.getString("textAlignH", "MID"));
        verticalGravity = parseAlignV(jObjTextAlignment.getString("textAlignV", "MID"));
    }

    @Override
    public View createView(CcmdActivity ccmdActivity, JsonData jsonObjData) {
        setActivity(ccmdActivity);
        button = new Button(ccmdActivity);
        // Zero minimum size and zero padding let the layout size the button exactly, instead of
        // using the platform's default button dimensions.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);

        button.setAllCaps(false);

        button.setGravity(horizontalGravity | verticalGravity);

        TypedValue typedValue = new TypedValue();
        // Resolving the theme's selectableItemBackground gives the button the theme's standard
        // pressed feedback; typedValue holds the resource id only after this call fills it.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        button.setBackgroundResource(typedValue.resourceId);

        viewWrapper = new ViewWrapper(button, this);
        // ViewWrapper's constructor may attach its gesture touch listener to this view, and that
        // listener consumes the down event, which would stop the click listener below from firing,
        // so it is cleared first.
        viewWrapper.getView().setOnTouchListener(null);
        viewWrapper.getView().setOnClickListener(new ClickListener(this));
        pushData(jsonObjData);

        return viewWrapper.getView();
    }

    @Override
    public void refreshText() {
        ((Button) viewWrapper.getView()).setText(text);
    }

    @Override
    protected void readStyle(JsonData jObjStyle) {
        ripple = jObjStyle.getString("ripple", "");
        // Example: a ripple of "TRUE" gives a backImage of "ripple_effect"; a ripple of "" or
        // "false" reads backImage from the style instead.
        backImage = (!TextUtils.isEmpty(ripple) && ripple.equalsIgnoreCase("true")) ? "ripple_effect" : jObjStyle.getString("backImage");
        // A background color is read only when no image is set, so an image takes precedence over
        // a color.
        if (TextUtils.isEmpty(backImage)) {
            backColor = jObjStyle.getGradient("backColor");
        }
        // If the key is absent, foreColor keeps its existing value.
        if (jObjStyle.has("foreColor")) {
            foreColor = jObjStyle.getGradient("foreColor");
        }
    }


    /**
     * Static accessor that ClickTask uses to reach the owner field, which is initialised to the
     * button itself.
     */
    private static UiComponent getOwner(ButtonComponent mainActivity) {
        return mainActivity.owner;
    }



    // Private Classes


    private static final class ClickListener implements View.OnClickListener {

        private final ButtonComponent buttonComponent;

        ClickListener(ButtonComponent buttonComponent) {
            this.buttonComponent = buttonComponent;
        }

        public void onClick(View view) {
            // Posting to a Handler on the current thread's looper defers the analytics call and
            // the action run until after the click callback has returned.
            new Handler().post(new ClickTask(this, view));
        }

    }

    private static final class ClickTask implements Runnable {

        private final ClickListener listener;
        private final View view;

        ClickTask(ClickListener clickListener, View view) {
            this.listener = clickListener;
            this.view = view;
        }

        public void run() {
            Analytics.AnalyticsHolder.getInstance().trackEvent("Tap", getOwner(this.listener.buttonComponent));
            ActionDispatcher.runAction(this.listener.buttonComponent, "CLICK", this.listener.buttonComponent.getActivity(), view);
        }

    }

}
