package tabs;

import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.ui.TabPaneControl;

/**
 * A page reached by swiping is selected like a tapped tab.
 */
public class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final TabPaneControl screen;

    public TabPageChangeListener(TabPaneControl screen) {
        this.screen = screen;
    }

    @Override
    public void onPageSelected(int position) {
        screen.setPageText(String.valueOf(position));
    }
}
