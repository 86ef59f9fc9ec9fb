/*
 * Handles a tap on a SwitchControl by flipping its selected flag, saving the new value as a
 * "true"/"false" static string under root name, instance tag and control name, then sending the
 * control's click action.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class SwitchClickListener implements View.OnClickListener {
    final SwitchControl switchControl;

    SwitchClickListener(final SwitchControl switchControl) {
        this.switchControl = switchControl;
    }

    @Override
    public void onClick(final View view) {
        final boolean selected = this.switchControl.isSelected();
        this.switchControl.setSelectedState(!selected);
        String rootName = this.switchControl.getRoot().getName();
        Integer instanceTag = this.switchControl.instanceTag;
        String controlName = this.switchControl.getName();
        boolean newSelected = this.switchControl.selected;
        // Saved under the same keys that restoreCheckedState reads, so a later view built with
        // withPreviousState "true" shows this state.
        UiComponent.putStaticValue(rootName, instanceTag, controlName, Boolean.toString(newSelected));
        SwitchControl.dispatchClick(this.switchControl, view);
    }
}
