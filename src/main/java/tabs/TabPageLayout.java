package tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.quaridor.ccmd.ui.PercentLinearLayout;

/**
 * The layout of one tab page.
 */
public class TabPageLayout extends PercentLinearLayout {
    public TabPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
