/*
 * Supplies one TabPageFragment per tab of a TabPaneControl to a pager. attachScreen sets the tab
 * count: when the screen is bound, its value is parsed as an integer, and otherwise the count is
 * the number of child components. Fragments are cached by position, so getItem returns the same
 * instance each time. selectPosition and restorePosition act on cached pages, but while none exist
 * they store pendingPosition for getItem to use when it creates that page. Each page builds its
 * content lazily. loadContent waits, through pendingLoad, until onCreateView has made the
 * container and an activity is set, and reload reruns the content's ANIMATE load actions.
 */
package tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ComponentGroup;
import com.quaridor.ccmd.ui.TabPaneControl;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.HashMap;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Raw map from a boxed Integer position to its TabPageFragment.
     */
    HashMap fragments;
    private TabPaneControl screen;
    private int tabCount = 0;
    private CcmdActivity activity;
    // Position to load once its fragment is created.
    private int pendingPosition = -1;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap();
        fragments.clear();
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // A cached page returns here, so the pendingPosition check below applies only to newly
        // created pages.
        if (fragments.containsKey(position)) {
            return (Fragment) fragments.get(position);
        } else {
            fragment = TabPageFragment.newInstance(position);
            ((TabPageFragment) fragment).setActivity(activity);
            ((TabPageFragment) fragment).setScreen(screen);
            fragments.put(position, fragment);
        }

        // For example, selectPosition(1) before any page exists sets pendingPosition to 1. When
        // getItem(1) creates the page, loadContent finds no container yet, sets pendingLoad, and
        // the page loads in its onResume.
        if (position == pendingPosition) {
            ((TabPageFragment) fragment).loadContent();
        }

        return fragment;
    }

    /**
     * Forwards a title only to a page already cached at that position. Other positions are
     * ignored.
     */
    public void updateFragment(String title, int position) {
        if (fragments != null && fragments.size() > 0) {
            TabPageFragment fragment = (TabPageFragment) fragments.get(position);
            if (fragment != null) {
                fragment.setTitle(title);
            }
        }
    }

    public void selectPosition(int position) {

        // No page exists yet. The position is stored so that getItem() loads it when it creates that
        // page.
        if (fragments.size() == 0) {
            pendingPosition = position;
        } else {
            // When pages exist but this position is not cached, nothing is loaded and nothing is
            // remembered.
            TabPageFragment fragment = (TabPageFragment) fragments.get(position);
            if (fragment != null) {
                fragment.loadContent();
            }
        }

    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    public void attachScreen(TabPaneControl screen) {
        this.screen = screen;
        if (this.screen.hasBinding()) {
            // Integer.parseInt throws NumberFormatException if the bound value is not a whole
            // number.
            tabCount = Integer.parseInt(this.screen.getValue());
        } else {
            tabCount = this.screen.getChildren().size();
        }
    }

    public void restorePosition(int position) {
        if (fragments.size() == 0) {
            pendingPosition = position;
        } else {
            TabPageFragment fragment = (TabPageFragment) fragments.get(position);
            if (fragment != null) {
                fragment.reload();
            }
        }
    }

    public static class TabPageFragment extends Fragment {

        private UiComponent content;
        private CcmdActivity activity = null;
        private ViewGroup container;
        private TabPaneControl screen = null;
        /**
         * Stays -1 until setScreen runs, which makes loadContent show the "No Tabs" label.
         */
        private int tabCount = -1;
        /**
         * Set when loadContent is called before the view and activity are ready, and consumed in
         * onResume.
         */
        private boolean pendingLoad = false;

        public TabPageFragment() {

        }

        /**
         * The position is kept in the arguments Bundle, so it survives when the FragmentManager
         * recreates the fragment.
         */
        public static TabPageFragment newInstance(int position) {
            TabPageFragment fragment = new TabPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        public void setTitle(String title) {
            if (content != null) {
                content.onPageAvailable(title);
            }
        }

        public void loadContent() {
            // Not attached yet: load again in onResume.
            if (container == null || activity == null) {
                pendingLoad = true;
                return;
            } else if (container != null && container.getChildCount() > 0) {
                return;
            }

            // Content left from an earlier load receives the current binding2 before it is built
            // again below.
            if (content != null) {
                content.onBindingUpdated(screen.binding2);
            }

            int position = getArguments().getInt("position", 0);

            // Adds a label when there are no tabs, and loads nothing else.
            if (tabCount <= 0) {
                TextView text = new TextView(this.getActivity());
                text.setText("No Tabs");
                container.addView(text);
                return;
            }

            String analyticsTag = screen.getName() + "[" + position + "]";
            screen.setFragment(this);

            if (screen.hasBinding()) {
                // Every bound page builds a fresh component from the first child's data, which
                // acts as a shared template.
                JsonData templateData = new JsonData(screen.getFirstChild().getData().toString());
                content = UiComponent.create(templateData, screen);
                if (content != null) {
                    content.setAnalyticsTag(analyticsTag);
                }
            } else {
                // Unbound pages reuse the screen's child at this page's position directly.
                content = (UiComponent) screen.getChildren().get(position);
                content.setFragment(this);
            }

            if (content != null) {
                View contentView = content.createView(activity, screen.binding2);
                contentView.setId(View.generateViewId());
                container.addView(contentView);
                // binding2 is used only once: pages built after this one receive null.
                screen.binding2 = null;
            }

        }

        public void setActivity(CcmdActivity activity) {
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            container = new TabPageLayout(this.getActivity(), null);
            this.container = container;
            container.setLayoutParams(new TabPageLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            return this.container;

        }

        @Override
        public void onResume() {
            super.onResume();
            if (pendingLoad) {
                loadContent();
                // Cleared after the call. If loadContent deferred again, its pendingLoad = true is
                // overwritten here.
                pendingLoad = false;
            }
        }

        public void setScreen(TabPaneControl screen) {
            this.screen = screen;
            if (this.screen.hasBinding()) {
                tabCount = Integer.parseInt(this.screen.getValue());
            } else {
                tabCount = this.screen.getChildren().size();
            }
        }

        // Runs the component's "ANIMATE" load actions, recursing into child components.
        public void animateAll(UiComponent component) {
            List<JsonData> loadActions = component.getLoadActions();
            for (JsonData item : loadActions) {
                if (item.getString("cmd").equalsIgnoreCase("ANIMATE")) {
                    CcmdActionHandler acth = new CcmdActionHandler(component, item, component.getActivity(), null);
                    acth.executeAction(null);

                }
            }

            if (component instanceof ComponentGroup) {
                for (UiComponent child : (List<UiComponent>) ((ComponentGroup) component).getChildren()) {
                    animateAll(child);
                }
            }
        }

        public void reload() {
            if (content != null) {
                animateAll(content);
            }
        }
    }

}
