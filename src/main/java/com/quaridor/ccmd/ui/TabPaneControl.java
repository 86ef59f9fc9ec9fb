/*
 * Hosts a set of tabs inside a TabHostFragment placed in a vertical PercentLinearLayout. loadTabs
 * reads the tab names, adding an empty entry at each end for auto-scrolling headers, may rebind to
 * a filtered list in AppDataStore, builds the header, re-registers the children and rebuilds the
 * name-to-position map. createView keeps the fragment manager, builds the view, attaches the
 * fragment and reselects the tab saved under "tabPosition". Page callbacks run on the UI thread
 * and either refresh this pane or pass the page down to its children. detachView removes the
 * fragment before the view is detached.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaridor.ccmd.data.tools.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import tabs.TabHeader;
import tabs.TabHostFragment;

public class TabPaneControl extends ComponentGroup {
    /**
     * Tab name to position, rebuilt on each loadTabs call; getTabIndex returns -1 for any name not
     * in it.
     */
    private HashMap tabIndexes = new HashMap();
    /**
     * Null until createView; while it is null, createLayout adds no fragment.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Replaced by a new fragment each time createLayout adds one.
     */
    private TabHostFragment pageHolder;
    private ArrayList tabNames = new ArrayList();
    private TabHeader tabHeader;
    /**
     * The element attributes from the last createView call.
     */
    public JsonData binding2 = null;

    /**
     * Builds the name-to-position map; explicit tab names without a tabNamesBinding map directly. With auto-scroll
     * padding the names ["", "A", "B", ""] give "A"=1 and "B"=2, and "" ends up as 3 because the
     * later put overwrites the earlier one.
     */
    private HashMap buildTabIndex() {
        HashMap map = new HashMap<Object, Object>();
        int size = this.tabNames.size();
        int index = 0;
        if (size > 0 && !this.getOriginalData().has("tabNamesBinding")) {
            Iterator iterator = this.tabNames.iterator();
            while (iterator.hasNext()) {
                String tabName = (String)iterator.next();
                map.put(tabName, index);
                ++index;
            }
        } else if (this.getOriginalData().has("tabNamesBinding")) {
            // Removes the display name from the binding to leave the path inside each list item;
            // for example, "Items.title" with display name "Items" leaves ".title".
            String string = this.getOriginalData().getString("tabNamesBinding").replace(this.getDisplayName(), "");
            List<JsonData> list = AppDataStore.getInstance().getList(this.getDisplayName());
            if (this.tabNames.size() > 0 && list.size() > 0) {
                for (String tabName : (ArrayList<String>) this.tabNames) {
                    // The position is fixed before the inner loop, so duplicate matches store the
                    // same number; a name that matches no list item gets no entry.
                    int n = index++;
                    for (JsonData elementAttributes : list) {
                        String value = elementAttributes.getPathValue(string);
                        if (!tabName.equalsIgnoreCase(value)) continue;
                        map.put(tabName, n);
                    }
                }
            }
        } else if (this.getChildren().size() > 0) {
            for (int i = 0; i < this.getChildren().size(); ++i) {
                String val = i + "";
                map.put(val, i);
            }
        }
        return map;
    }

    private View createLayout() {
        this.updateValue();
        int count = 0;

        if (this.hasBinding()) {
            // With a binding, the value is the tab count as a decimal string; an empty value gives
            // 0 and no fragment, and a non-numeric one makes parseInt throw.
            if (!TextUtils.isEmpty(this.getValue())) {
                count = Integer.parseInt(this.getValue());
            }
        } else {
            count = this.getChildren().size();
            // With no children, the tab name count is used, including any padding entries.
            if (count == 0) {
                count = this.getTabCount();
            }
        }
        // Reuses the existing container when there is one, so a rebuild swaps only the fragment;
        // it gets a fresh generated id on each call.
        PercentLinearLayout percentLinearLayout = this.viewWrapper == null ? new PercentLinearLayout(this.getActivity(), null) : (PercentLinearLayout)this.viewWrapper.getView();
        percentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        percentLinearLayout.setId(View.generateViewId());
        if (count > 0 && this.fragmentManager != null && !this.getActivity().isFinishing()) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            this.pageHolder = new TabHostFragment();
            this.pageHolder.setScreen(this);
            transaction.replace(percentLinearLayout.getId(), this.pageHolder);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state.
            transaction.commitAllowingStateLoss();
        }
        percentLinearLayout.setGravity(this.horizontalGravity | this.verticalGravity);
        return percentLinearLayout;
    }

    private void loadTabs() {
        String sb = "";
        if (this.getOriginalData().has("tabNames")) {
            this.tabNames = new ArrayList(this.getOriginalData().getStringList("tabNames"));

            // Auto-scrolling headers get an empty tab at each end
            if (this.isAutoScrollSelect()) {
                // For example, ["A", "B"] becomes ["", "A", "B", ""], so getTabCount returns 4.
                this.tabNames.add(0, "");
                this.tabNames.add(this.tabNames.size(), "");
            }
        }
        if (this.getOriginalData().has("tabNamesBinding")) {
            sb = this.getOriginalData().getString("tabNamesBinding");
        }
        // A display name that already contains "_Filtered_" is bound to a filtered copy, so it is
        // not filtered again on rebuilds.
        if (this.tabNames.size() > 0 && !TextUtils.isEmpty(sb) && !this.getDisplayName().contains("_Filtered_")) {
            String displayName = this.getDisplayName();
            StringBuilder stringBuilder = new StringBuilder();
            String valuesName = stringBuilder.append(this.getRoot().getName()).append("_").append(this.getName()).append("_Filtered_").toString();
            // Bind to a filtered copy of the list when one was created
            if (AppDataStore.getInstance().updateListItems(valuesName, displayName, sb, this.tabNames)) {
                StringBuilder stringBuilder2 = new StringBuilder();
                // The binding gets the filtered prefix only when updateListItems reports true.
                this.prefixBinding(stringBuilder2.append(this.getRoot().getName()).append("_").append(this.getName()).append("_Filtered_").toString());
            }
        }
        if (this.data.has("tabHeader")) {
            this.tabHeader = new TabHeader(this.data.getObject("tabHeader"), this);
        }
        // Children are cleared and registered again before buildTabIndex, whose last case counts
        // them.
        this.clearChildren();
        ArrayList childArray = new ArrayList();
        this.addChildren(this.registerChildren(childArray));
        this.tabIndexes = this.buildTabIndex();
    }

    @Override
    public View buildCarousel(JsonData elementAttributes) {
        return null;
    }

    @Override
    public View buildScrollSnap(JsonData elementAttributes) {
        return this.createLayout();
    }

    @Override
    public View buildStack(JsonData elementAttributes) {
        return this.createLayout();
    }

    TabPaneControl(JsonData elementAttributes, UiComponent uiComponent) {
        super(elementAttributes, uiComponent, 1);
        this.tabNames = new ArrayList();
        this.loadTabs();
    }

    @Override
    public View createView(CcmdActivity ccmdActivity, JsonData elementAttributes) {
        this.binding2 = elementAttributes;
        // Fetched before the view is built, because createLayout adds the tab fragment only when
        // fragmentManager is set.
        this.fragmentManager = this.getFragmentManager();
        View view = super.createView(ccmdActivity, elementAttributes);
        if (this.getViewWrapper() != null) {
            this.setFragment(this.pageHolder);
        }
        String valuesName = this.getRoot().getName();
        Integer n = this.instanceTag;
        String val2 = "tabPosition";

        // Reselects the tab saved for this root and instance; setPageText resolves bindings in the
        // saved name first.
        String pageName = UiComponent.getStaticString(valuesName, n, val2);
        if (!TextUtils.isEmpty(pageName)) {
            this.setPageText(pageName);
        }
        return view;
    }

    @Override
    public void onBindingUpdated(JsonData elementAttributes) {
        super.onBindingUpdated(elementAttributes);
        this.detachView();
        this.loadTabs();
    }

    @Override
    public void onPageAvailable(final String page) {
        // Before a view exists there is nothing to refresh or forward, so the page is ignored.
        if (this.getViewWrapper() == null) {
            return;
        }
        // Inflating views and touching the fragment must happen on the UI thread.
        this.getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // When the page is this pane, it is re-inflated as a first load and the fragment
                // is told which tab to show; with no fragment yet, the tabs and layout are rebuilt
                // instead.
                if (TabPaneControl.this.isActive(page)) {
                    JsonData attributes = new JsonData();
                    attributes.put("isFirstTimePageLoad", true);
                    if (TabPaneControl.this.viewWrapper != null) {
                        TabPaneControl.this.viewWrapper.inflate(attributes);
                    }
                    if (TabPaneControl.this.pageHolder != null) {
                        TabPaneControl.this.pageHolder.notifyTabSelected(page);
                    } else {
                        TabPaneControl.this.loadTabs();
                        // The result is not needed, because createLayout reuses the wrapped view
                        // and attaches the new fragment to it in place.
                        TabPaneControl.this.createLayout();
                    }
                } else {
                    // Any other page is passed to each child, so nested controls can react to it.
                    for (UiComponent child : (List<UiComponent>) TabPaneControl.this.getChildren()) {
                        child.onPageAvailable(page);
                    }
                }
            }
        });
    }

    @Override
    public void onPageUnavailable(final String page) {
        if (this.getViewWrapper() == null) {
            return;
        }
        this.getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // Same handling as onPageAvailable, except that the page is matched against the
                // binding rather than checked with isActive.
                if (TabPaneControl.this.matchesBinding(page)) {
                    JsonData attributes = new JsonData();
                    attributes.put("isFirstTimePageLoad", true);
                    if (TabPaneControl.this.viewWrapper != null) {
                        TabPaneControl.this.viewWrapper.inflate(attributes);
                    }
                    if (TabPaneControl.this.pageHolder != null) {
                        TabPaneControl.this.pageHolder.notifyTabSelected(page);
                    } else {
                        TabPaneControl.this.loadTabs();
                        TabPaneControl.this.createLayout();
                    }
                } else {
                    for (UiComponent child : (List<UiComponent>) TabPaneControl.this.getChildren()) {
                        child.onPageUnavailable(page);
                    }
                }
            }
        });
    }

    @Override
    public void detachView() {
        // The fragment is removed before the view is detached; this step is skipped while the
        // activity is finishing.
        if (this.pageHolder != null && !this.getActivity().isFinishing()) {
            FragmentManager manager = this.fragmentManager;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this.pageHolder);
            transaction.commitAllowingStateLoss();
        }
        super.detachView();
    }
    public TabHeader getTabHeader() {
        return this.tabHeader;
    }

    public int getTabIndex(String val) {
        // Returns -1 when the name is unknown or the map is empty, so callers must check before
        // using the result as a position.
        if (this.tabIndexes.size() > 0 && this.tabIndexes.containsKey(val)) {
            return (Integer)this.tabIndexes.get(val);
        }
        return -1;
    }

    public HashMap getTabIndexMap() {
        return this.tabIndexes;
    }

    public int getTabCount() {
        return this.tabNames.size();
    }

    /** True when "disablePaging" is "true": the tabs change only by their headers, not by swiping. */
    public boolean isPagingDisabled() {
        return this.getOriginalData().getString("disablePaging").equalsIgnoreCase("true");
    }

    public boolean isAutoScrollSelect() {
        // Read from the nested path tabHeader.autoScrollSelect; only "true", in any case, turns it
        // on, and a missing value means off.
        if (!TextUtils.isEmpty(this.getOriginalData().getPathValue("tabHeader.autoScrollSelect"))) {
            String val = this.getOriginalData().getPathValue("tabHeader.autoScrollSelect");
            if (val.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }

    public void setPageText(String val) {
        // The name is resolved against the original data, then selected in the fragment; this does
        // nothing before a fragment exists.
        String val1 = DataTools.resolveBinding(val, this.getOriginalData());
        TabHostFragment frag = this.pageHolder;
        if (frag != null) {
            frag.selectTab(val1);
        }
    }

    public void setPageIndex(int index) {
        // Does nothing until createLayout has created the fragment.
        if (this.pageHolder != null) {
            this.pageHolder.restoreTab(index);
        }
    }
}
