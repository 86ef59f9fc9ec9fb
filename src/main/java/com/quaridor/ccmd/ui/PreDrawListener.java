/*
 * One-time pre-draw hook added by UiComponent.onStartDraw: it stores the measured size on the
 * owner, sizes a gradient background, then starts the border styling and text sizing that need
 * real dimensions.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final UiComponent owner;
    private final View target;

    PreDrawListener(final UiComponent owner, final View target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public boolean onPreDraw() {
        // Removing itself first limits this to a single run per registration.
        target.getViewTreeObserver().removeOnPreDrawListener(this);
        final int ht = target.getMeasuredHeight();
        final int wt = target.getMeasuredWidth();

        owner.setMeasuredWidth(wt);
        owner.setMeasuredHeight(ht);

        // The radius is half the smaller side, so a 120 by 80 view gives 40.
        if (target.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) target.getBackground()).setGradientRadius(Math.min(ht, wt) / 2);
        }

        UiComponent.attachLayoutListener(owner, ht, target);
        owner.applyTextSize(wt, target, owner.getActivity());

        return true;
    }
}
