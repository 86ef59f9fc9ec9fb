/*
 * LinearLayout whose children can be sized in percent through androidx PercentLayoutHelper, with
 * optional min and max bounds per child, and which clips its drawing to its background shape's
 * corner radius. onMeasure has the helper rewrite child params from their percent info and
 * measures, measuring again when the helper reports a child too small; onLayout has the helper
 * restore the declared params, so each measure pass starts from them. Params from XML read percent
 * info from attributes, while params built in code can carry DimenProvider bounds applied after
 * the percent step.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.crypto.DimenProvider;

public class PercentLinearLayout extends LinearLayout {

    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depth-first search that starts with this layout itself and stops at the first RecyclerView;
     * it runs on every measure pass, so its cost grows with the number of descendants.
     */
    private boolean hasRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i=0; i< ((ViewGroup)view).getChildCount(); i++) {
                if (hasRecyclerView(((ViewGroup)view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a LayerDrawable, layer 1 must be a GradientDrawable or the cast throws; its single
        // corner radius is used for both x and y of the rounded clip over the current clip bounds.
        if (getBackground() instanceof LayerDrawable) {
            GradientDrawable shape = (GradientDrawable) ((LayerDrawable) getBackground()).getDrawable(1);
            Path path = new Path();
            path.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(), shape.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(path);
        } else if (getBackground() instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) getBackground();
            Path path = new Path();
            path.addRoundRect(new RectF(canvas.getClipBounds()), shape.getCornerRadius(), shape.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restores the sizes adjustChildren wrote in onMeasure, so the next measure reads the
        // declared width and height rather than the last computed ones.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        // Nested RecyclerViews are measured with an unspecified height first
        super.onMeasure(widthMeasureSpec, hasRecyclerView(this) ? 0 : heightMeasureSpec);
        // When the helper resets a child measured too small, the second pass uses the caller's own
        // height spec even if the first pass used 0.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Layout params carrying percent info for the helper, plus optional DimenProvider bounds.
     */
    public static class PercentLayoutParams extends LinearLayout.LayoutParams
        implements PercentLayoutHelper.PercentLayoutParams {

        private PercentLayoutHelper.PercentLayoutInfo layoutInfo;

        /**
         * Set only by the six-argument constructor and null otherwise, in which case no bound is
         * applied.
         */
        private DimenProvider minWidth = null;
        private DimenProvider maxWidth = null;
        private DimenProvider minHeight = null;
        private DimenProvider maxHeight = null;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            layoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutParams(int width, int height, DimenProvider minWidth, DimenProvider minHeight, DimenProvider maxWidth, DimenProvider maxHeight) {
            super(width, height);
            this.maxWidth = maxWidth;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.minHeight = minHeight;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Created on first request when no percent info exists yet; only this lazily made info
            // applies the min and max bounds, while params from XML with percent attributes keep
            // the info read from them.
            if (layoutInfo == null) {
                layoutInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthMode, int heightMode) {
                        super.fillLayoutParams(params, widthMode, heightMode);

                        // Minimums apply only to a concrete size of 0 or more, so the negative
                        // MATCH_PARENT and WRAP_CONTENT constants pass through; e.g. a height of
                        // 40 with a resolved minimum of 60 becomes 60.
                        if (minHeight != null && params.height >= 0 && params.height < minHeight.resolve(heightMode)) {
                            params.height = minHeight.resolve(heightMode);
                        }
                        if (minWidth != null && params.width >= 0 && params.width < minWidth.resolve(widthMode)) {
                            params.width = minWidth.resolve(widthMode);
                        }
                        // Maximums run after minimums, so when a resolved maximum is below the
                        // minimum, the maximum wins.
                        if (maxHeight != null && params.height > maxHeight.resolve(heightMode)) {
                            params.height = maxHeight.resolve(heightMode);
                        }
                        if (maxWidth != null && params.width > maxWidth.resolve(widthMode)) {
                            params.width = maxWidth.resolve(widthMode);
                        }

                    }
                };
            }
            return layoutInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
