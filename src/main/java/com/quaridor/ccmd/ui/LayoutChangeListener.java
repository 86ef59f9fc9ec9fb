/*
 * Deferred border styling for a UiComponent: applyBorderWhenMeasured attaches it when the height
 * is still 0, and after each layout change it stores the view's measured height on the owner and
 * reruns border and shadow styling with that height.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    private final UiComponent owner;

    LayoutChangeListener(final UiComponent owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(final View v,
                               final int left,
                               final int top,
                               final int right,
                               final int bottom,
                               final int oldLeft,
                               final int oldTop,
                               final int oldRight,
                               final int oldBottom) {
        final int measuredHeight = v.getMeasuredHeight();
        owner.setMeasuredHeight(measuredHeight);
        UiComponent.applyStyle(owner, measuredHeight, v);
    }
}
