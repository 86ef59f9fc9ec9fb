/*
 * Hosts a tab pane. onCreateView builds a vertical layout that holds the screen's tab header view,
 * when there is one, and a PagerView backed by a TabPagerAdapter for the TabPaneControl passed to
 * setScreen. Without a screen, no pager is built. Selections that arrive before the pager and its
 * adapter exist are kept in pendingSelection and replayed in onResume, and onCreateView sets that
 * to "0" so the first tab is chosen. selectTab then updates the variable registry when the screen
 * is bound, the header, the pager, a static "tabPosition" value and the adapter, which loads that
 * page.
 */
package tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.actiondata.VariableRegistry;

import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabPaneControl;
import com.quaridor.ccmd.ui.UiComponent;

public class TabHostFragment extends Fragment {

    private TabPaneControl screen;
    private PagerView pager;
    private TabPagerAdapter adapter;
    /**
     * Tab name or numeric position waiting for the pager to exist. An empty string means nothing
     * is pending.
     */
    private String pendingSelection;

    public TabHostFragment() {
        pendingSelection = "";
    }

    // A numeric value is taken as the position, anything else as a tab name.
    public int toIndex(String s) {
        return DataTools.isNumeric(s) ? Integer.parseInt(s) : screen.getTabIndex(s);
    }

    /**
     * Does nothing while the screen has no view wrapper. Otherwise it forwards the name to the
     * page fragment at the pager's current item, which passes it to its content as
     * onPageAvailable, and to the header.
     */
    public void notifyTabSelected(String tabName) {
        if (screen.getViewWrapper() == null) {
            return;
        }
        if (adapter != null && pager != null) {
            adapter.updateFragment(tabName, pager.getCurrentItem());
        }
        if (screen.getTabHeader() != null) {
            screen.getTabHeader().onPageAvailable(tabName);
        }
    }

    public void selectTab(String tabName) {
        // Pager not ready yet: remember the selection and apply it in onResume.
        if (pager == null || pager.getAdapter() == null) {
            pendingSelection = tabName;
            return;
        }

        int val = toIndex(tabName);

        if (screen.hasBinding()) {
            // For example, if getDisplayName() returns "k" and index 2 is selected, this sets
            // "k[selected]:2".
            VariableRegistry.getInstance().storeSelection(screen.getDisplayName() + "[selected]:" + val);
        }
        if (screen.getTabHeader() != null) {
            screen.getTabHeader().selectTab(val);
        }

        // A negative index leaves the pager where it is, but the header, the stored value and the
        // adapter still receive it.
        if (val > -1 && pager != null) {
            pager.setCurrentItem(val);
        }

        // Stores the name or number exactly as given, not the resolved index.
        UiComponent.putStaticValue(
                screen.getRoot().getName(),
                screen.instanceTag,
                "tabPosition",
                tabName);

        ((TabPagerAdapter) pager.getAdapter()).selectPosition(val);

        // Clearing this stops the next onResume from selecting the same tab again.
        pendingSelection = "";
    }

    public void setScreen(TabPaneControl screen) {
        this.screen = screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout ll = new PercentLinearLayout(this.getActivity(), null);
        ll.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);

        if (screen != null) {

            if (screen.getTabHeader() != null) {
                ll.addView(screen.getTabHeader().createView((CcmdActivity) this.getActivity(), screen.binding2));
            }

            pager = new PagerView(getActivity());
            // FragmentPagerAdapter tags its page fragments with the pager's view id, so the pager
            // needs a unique id.
            pager.setId(View.generateViewId());
            adapter = new TabPagerAdapter(this.getChildFragmentManager());
            adapter.setActivity((CcmdActivity) this.getActivity());
            adapter.attachScreen(screen);
            pager.setAdapter(adapter);

            // A limit equal to the tab count keeps every page attached, so leaving a tab does not
            // destroy its view.
            pager.setOffscreenPageLimit(adapter.getCount());

            pager.addOnPageChangeListener(new TabPageChangeListener(screen));

            if (screen.isPagingDisabled()) {
                pager.setPagingEnabled(false);
            }

            ll.addView(pager);

            // Keeps a selection made before the view existed, and otherwise defaults to the first
            // tab.
            if (TextUtils.isEmpty(pendingSelection)) {
                pendingSelection = "0";
            }

        }
        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(pendingSelection)) {
            selectTab(pendingSelection);
        }
    }

    /**
     * Reruns the page's ANIMATE actions, or remembers the position if no page has been created
     * yet.
     */
    public void restoreTab(int position) {
        ((TabPagerAdapter) pager.getAdapter()).restorePosition(position);
    }
}
