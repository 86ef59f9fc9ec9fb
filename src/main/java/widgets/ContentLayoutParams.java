package widgets;

import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.crypto.DimenProvider;

/**
 * Frame layout params with optional min/max size clamps, as PercentLinearLayout.PercentLayoutParams.
 */
public class ContentLayoutParams extends PercentFrameLayout.LayoutParams {
    private PercentLayoutHelper.PercentLayoutInfo layoutInfo;
    private final DimenProvider minWidth, minHeight, maxWidth, maxHeight;

    public ContentLayoutParams(int width, int height, DimenProvider minWidth, DimenProvider minHeight, DimenProvider maxWidth, DimenProvider maxHeight) {
        super(width, height);
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
        if (layoutInfo == null) {
            // min first, then max: max wins when they conflict
            layoutInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                @Override
                public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
                    super.fillLayoutParams(params, widthHint, heightHint);
                    if (minHeight != null && params.height >= 0 && params.height < minHeight.resolve(heightHint)) {
                        params.height = minHeight.resolve(heightHint);
                    }
                    if (minWidth != null && params.width >= 0 && params.width < minWidth.resolve(widthHint)) {
                        params.width = minWidth.resolve(widthHint);
                    }
                    if (maxHeight != null && params.height > maxHeight.resolve(heightHint)) {
                        params.height = maxHeight.resolve(heightHint);
                    }
                    if (maxWidth != null && params.width > maxWidth.resolve(widthHint)) {
                        params.width = maxWidth.resolve(widthHint);
                    }
                }
            };
        }
        return layoutInfo;
    }
}
