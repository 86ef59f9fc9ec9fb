/*
 * Runs once before the gauge's first draw. It sizes the gauge to a square of the smaller of its
 * parent's measured sides and derives the border width from that side through the gauge's mapper.
 */
package app.ui2;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class PreDrawSizer implements ViewTreeObserver.OnPreDrawListener {
    final CircleFillGauge gauge;

    PreDrawSizer(CircleFillGauge gauge) {
        this.gauge = gauge;
    }

    @Override
    public boolean onPreDraw() {
        // The listener is removed first so later frames do not resize the gauge; returning true
        // lets this frame draw.
        gauge.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewGroup parent = (ViewGroup) gauge.getParent();
        int height = parent.getMeasuredHeight();
        int width = parent.getMeasuredWidth();
        int desired = Math.min(height, width);
        CircleFillGauge.setHeight(gauge, desired);
        CircleFillGauge.setWidth(gauge, desired);
        CircleFillGauge.setBorderWidth(gauge, CircleFillGauge.getMapper(gauge).map(desired));
        CircleFillGauge.refresh(gauge);

        return true;
    }
}
