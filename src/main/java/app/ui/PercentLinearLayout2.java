/*
 * A LinearLayout whose children can be sized as percentages of the parent through the androidx
 * PercentLayoutHelper, with layout params that can also clamp the computed size between min and
 * max bounds. On each measure the helper rewrites the children's params to pixel sizes, the layout
 * measures, and it measures again if the helper reports a child too small for its content. After
 * layout the declared params are restored so the next pass starts from them.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.crypto.DimenProvider;

public class PercentLinearLayout2 extends LinearLayout {
    /**
     * Tied to this layout; holds each child's original params between adjustChildren and
     * restoreOriginalParams.
     */
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentLinearLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(this.getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Needed after every layout; otherwise the pixel sizes written during measure would be
        // taken as the declared sizes on the next pass.
        this.percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = widthMeasureSpec;
        int heightHint = heightMeasureSpec;
        this.percentHelper.adjustChildren(widthHint, heightHint);
        super.onMeasure(widthHint, heightHint);
        // True when a wrap_content child measured smaller than its content after percent sizing;
        // the helper has then reset that dimension so the second pass can measure it.
        if (this.percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthHint, heightHint);
        }
    }

    public static class PercentLayoutParams extends LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo info;
        private DimenProvider maxHeight = null;
        private DimenProvider maxWidth = null;
        private DimenProvider minHeight = null;
        private DimenProvider minWidth = null;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // When this yields null, the getter below builds clamping info instead.
            this.info = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Clamping info is created only when none came from attributes, so min and max bounds
            // apply only to such params.
            if (this.info == null) {
                this.info = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHintMode, int heightHintMode) {
                        super.fillLayoutParams(params, widthHintMode, heightHintMode);
                        // Clamp the percent-based size between the optional min and max bounds.
                        if (PercentLayoutParams.this.minHeight != null
                                && params.height >= 0 && params.height < PercentLayoutParams.this.minHeight.resolve(heightHintMode)) {
                            params.height = PercentLayoutParams.this.minHeight.resolve(heightHintMode);
                        }

                        if (PercentLayoutParams.this.minWidth != null
                                && params.width >= 0 && params.width < PercentLayoutParams.this.minWidth.resolve(widthHintMode)) {
                            params.width = PercentLayoutParams.this.minWidth.resolve(widthHintMode);
                        }

                        // Max bounds run after min bounds, so if a min exceeds its max the max
                        // wins; a height of 150 with a max of 100 becomes 100.
                        if (PercentLayoutParams.this.maxHeight != null
                                && params.height > PercentLayoutParams.this.maxHeight.resolve(heightHintMode)) {
                            params.height = PercentLayoutParams.this.maxHeight.resolve(heightHintMode);
                        }

                        if (PercentLayoutParams.this.maxWidth != null
                                && params.width > PercentLayoutParams.this.maxWidth.resolve(widthHintMode)) {
                            params.width = PercentLayoutParams.this.maxWidth.resolve(widthHintMode);
                        }
                    }
                };
            }

            return this.info;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Width and height are read through the helper rather than LinearLayout's own reading,
            // so a child may leave them out when it gives a percentage.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
