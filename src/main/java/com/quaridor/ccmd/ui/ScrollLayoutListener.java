/*
 * One-shot global layout listener that, once the group's view exists, runs the group's
 * click-if-visible and visibility reporting on its ScrollView and then unregisters itself. While
 * the wrapper or view is still null it stays registered and tries again on the next layout. The
 * ScrollView cast relies on ComponentGroup.pushData adding this listener only for ScrollView
 * views.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ComponentGroup group;

    ScrollLayoutListener(ComponentGroup group) {
        this.group = group;
    }

    @Override
    public void onGlobalLayout() {
        if (this.group.getViewWrapper() != null) {
            if (this.group.getViewWrapper().getView() != null) {
                this.group.clickIfVisible();
                this.group.reportVisible((ScrollView) this.group.getViewWrapper().getView());
                ScrollView scrollView = (ScrollView) this.group.getViewWrapper().getView();
                this.group.updateScrollPosition(scrollView);
                this.group.getViewWrapper().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
