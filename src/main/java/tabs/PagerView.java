package tabs;

import android.content.Context;
import android.view.MotionEvent;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import app.crypto.DimenProvider;

/**
 * The pager of tab pages; swiping can be turned off.
 */
public class PagerView extends ViewPager {
    private boolean pagingEnabled = true;

    public PagerView(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public static class PagerLayoutParams extends ViewPager.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {
        public int layoutGravity;
        private final PercentLayoutHelper.PercentLayoutInfo info = new PercentLayoutHelper.PercentLayoutInfo();

        public PagerLayoutParams(int width, int height, DimenProvider minWidth, DimenProvider minHeight,
                                 DimenProvider maxWidth, DimenProvider maxHeight) {
            this.width = width;
            this.height = height;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return info;
        }
    }
}
