/*
 * Shows a boolean setting as a SwitchCompat built from JSON data, and keeps its selected flag in
 * step with the control's data map, with static per-root storage and with strings held in
 * AppDataStore. createView runs in a fixed order: reload the configured state, build the view with
 * thumb tint and click listener, resolve stored values, tag and wrap the view, optionally restore
 * the last saved state, then push the element attributes. refreshText writes the flag back to the
 * view and to static storage. Taps go through SwitchClickListener, which toggles the flag and runs
 * the "CLICK" action through dispatchClick.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.action.ActionDispatcher;
import app.action.UiUtils;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.crypto.ColorPalette;

public class SwitchControl extends UiComponent{
    protected String checkedText;
    protected String checkedTag;
    /**
     * Set to this in the constructor, so fireClickEvent runs the click action against this
     * control.
     */
    private UiComponent baseControl;
    private int disabledTint;

    @Override
    public void updateValue() {
        super.updateValue();
        // A path is built from the analytics tag plus the display name and read from AppDataStore;
        // a stored "TRUE" selects the switch, any other non-empty string such as "yes" unselects
        // it, and an empty result keeps the current flag.
        if(!TextUtils.isEmpty(this.getDisplayName())) {

            String value = this.getAnalyticsTag();
            if(Integer.parseInt("0") != 0) {
                value = null;
            } else {
                value = UiUtils.resolvePaths(value, this.getDisplayName());
            }

            if(Integer.parseInt("0") != 0) {
                value = null;
            } else {
                value = AppDataStore.getInstance().getString(value);
            }

            if(!TextUtils.isEmpty(value)) {
                this.selected = Boolean.parseBoolean(value);
            }
        }

        // The same lookup, keyed by checkedTag, replaces the text that refreshText and createView
        // pass to tagView; an empty result keeps the old text.
        if(!TextUtils.isEmpty(this.checkedTag)) {
            String value = this.getAnalyticsTag();
            if(Integer.parseInt("0") != 0) {
                value = null;
            } else {
                value = UiUtils.resolvePaths(value, this.checkedTag);
            }

            if(Integer.parseInt("0") != 0) {
                value = null;
            } else {
                value = AppDataStore.getInstance().getString(value);
            }

            if(!TextUtils.isEmpty(value)) {
                this.checkedText = value;
            }
        }

    }

    @Override
    public void applyValue(JsonData data) {

        boolean value;
        // Does nothing until createView has wrapped a view, so values applied earlier are dropped
        // rather than queued.
        if (viewWrapper != null && viewWrapper.getView() != null) {
            value = data.getBoolean("value");
            if (Integer.parseInt("0") != 0)
                value = true;
            ((SwitchCompat) viewWrapper.getView()).setChecked(
                    value);

        }
    }

    private void fireClickEvent(View view) {
        ActionDispatcher.runAction(baseControl, "CLICK", this.getActivity(), view);
    }

    @Override
    public void refreshText() {

        // Needs createView to have run first, because viewWrapper is null until then.
        SwitchCompat switchCompat = (SwitchCompat)viewWrapper.getView();
        switchCompat.setBackground(null);
        switchCompat.setChecked(this.selected);
        tagView(switchCompat, checkedText);

        String val = getRoot().getName();

        // Keeps static storage equal to what the view shows, under the keys SwitchClickListener
        // and restoreCheckedState use.
        putStaticValue(val, this.instanceTag, getName(),
                Boolean.toString(this.selected));
    }

    public SwitchControl(JsonData data, UiComponent parent) {
        super(data, parent);
        // checkedTag is read before loadSelectedState, which writes the configured flag back into
        // the data map through setSelectedState.
        this.checkedTag = getOriginalData().getString("checkedTag");
        this.baseControl = this;
        this.disabledTint = -3092270;
        this.loadSelectedState();
    }

    @Override
    protected void applyLayout(View view) {
        super.applyLayout(view);
        SwitchCompat switchCompat = (SwitchCompat) this.viewWrapper.getView();
        switchCompat.setEnabled(this.enabled);
    }

    @Override
    public void clearValue() {
        if(this.viewWrapper != null && this.viewWrapper.getView() != null) {
            ((SwitchCompat)this.viewWrapper.getView()).setChecked(false);
        }

    }

    // Thumb colours for the disabled, checked and default states
    private void applyThumbTint(SwitchCompat view) {
        // ColorStateList takes the first state set that matches, so the empty set must stay last
        // as the fallback.
        view.setThumbTintList(new ColorStateList(new int[][]{{-16842910}, {16842912}, new int[0]},
                new int[]{this.disabledTint, ColorPalette.getPrimaryColor(), this.disabledTint}));
    }

    private void restoreCheckedState(JsonData attributes) {
        // Only "true", in any case, turns restoring on; a stored string other than "true" then
        // leaves the switch unchecked.
        if (attributes != null && attributes.has("withPreviousState") && attributes.getString("withPreviousState").equalsIgnoreCase("true")) {
            String state = UiComponent.getStaticString(this.getRoot().getName(), this.instanceTag, this.getName());
            this.selected = Boolean.parseBoolean(state);
            this.setSelectedState(this.selected);
        }

    }

    private void loadSelectedState() {
        // A missing "selected" entry means unchecked.
        this.selected = this.getOriginalData().getBoolean("selected", false);
        this.setSelectedState(this.selected);
    }

    @Override
    public void setSelectedState(boolean b) {
        this.selected = b;
        // Stored as the string "true" or "false" so the data map holds the same value as the
        // field.
        this.setDataValue("selected", Boolean.toString(this.selected));
    }

    @Override
    public View createView(final CcmdActivity activity, final JsonData elementAttributes) {
        this.setActivity(activity);
        // Resets to the configured default on every build; updateValue and restoreCheckedState may
        // then override it.
        this.loadSelectedState();
        SwitchCompat switchCompat = new SwitchCompat(activity);
        switchCompat.setBackground(null);
        this.applyThumbTint(switchCompat);
        switchCompat.setOnClickListener(new SwitchClickListener(this));
        // Must come before tagView so that checkedText already holds the resolved stored text.
        this.updateValue();
        this.tagView(switchCompat, this.checkedText);
        this.viewWrapper = new ViewWrapper(switchCompat, this);
        this.restoreCheckedState(elementAttributes);
        this.pushData(elementAttributes);
        return viewWrapper.getView();
    }
    /**
     * Static entry point that lets SwitchClickListener reach the private fireClickEvent.
     */
    static void dispatchClick(final SwitchControl switchControl, final View view) {
        switchControl.fireClickEvent(view);
    }
}
