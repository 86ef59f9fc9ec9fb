/*
 * Builds a horizontal tab strip for a tab pane: buildTabs wraps each configured element in a
 * vertical container carrying a SelectTab action, and buildScrollSnap shows the strip in a
 * horizontal RecyclerView. When bound, the header builds no tabs itself; each adapter row gets its
 * own copy from getChildForView with a fixed selected index, and selectedTabs records which
 * positions have a row. selectTab stores the wanted position in pendingScrollPosition, then
 * applies it at once or scrolls so the row gets created; TabHeaderListener applies it after
 * layout. updateSelection swaps the first two children of each tab group to mark the chosen tab.
 */
package tabs;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.MessageQueue;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.ui.ContentPage;
import app.ui.ElementAdapter;
import app.ui2.TabGroup;

import com.quaridor.ccmd.ui.ComponentGroup;
import com.quaridor.ccmd.ui.TabPaneControl;
import com.quaridor.ccmd.ui.UiComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TabHeader extends ContentPage {

    /**
     * -1 means no index; a bound header builds no tabs until setSelectedIndex gives it one.
     */
    private int selectedIndex = -1;
    /**
     * Set true by TabHeaderListener after layout; until then selectTab on an unbound header only
     * records the position.
     */
    private boolean scrollPending = false;
    /**
     * -1 means nothing is pending; applyPendingScroll resets it to -1 after scrolling, but only on
     * a bound header.
     */
    private int pendingScrollPosition = -1;
    /**
     * Adapter positions that already have a row header from getChildForView; positions are added
     * here and never removed.
     */
    private HashSet selectedTabs = new HashSet<>();

    public TabHeader(JsonData conf, UiComponent parent) {
        super(conf, parent, 0);

        // A wrong type is only reported through the message queue; construction continues either
        // way.
        if (!getData().getString("type").equalsIgnoreCase("CONTAINERHORIZONTAL"))
            MessageQueue.enqueue(
                    "Tab Header should be ContainerHorizontal : " + getRoot().getName()
                            + "-" + getParent().getName()
                            + "-" + getName()
            );

        setBinding(parent.getDisplayName());
        // Children given by the configuration are kept; otherwise tabs are generated, which for a
        // bound header with selectedIndex -1 is an empty list.
        if(getChildren().size() == 0)
            addChildren(buildTabs());

        pendingCallback = new TabHeaderListener(this);
    }

    int getPendingScrollPosition() {
        return pendingScrollPosition;
    }

    void setScrollPending(boolean scrollPending) {
        this.scrollPending = scrollPending;
    }

    /**
     * Rebuilds the children from scratch so every SelectTab action carries the new index.
     */
    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        clearChildren();
        addChildren(buildTabs());
    }

    @Override
    public View buildScrollSnap(JsonData conf) {

        RecyclerView scrollSnap = new RecyclerView(getActivity());
        applyLayout(scrollSnap);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity(),
                RecyclerView.HORIZONTAL,
                false);
        layoutManager.setOrientation(depth);

        scrollSnap.setId(View.generateViewId());
        scrollSnap.setLayoutManager(layoutManager);

        // Restores a scroll position saved under the root name, instance tag and the cursor key,
        // when one exists.
        Integer state = UiComponent.getStaticInteger(getRoot().getName(), instanceTag, "cursor");
        if (state != null)
            scrollSnap.scrollToPosition(state);

        if (((TabPaneControl) getParent()).isAutoScrollSelect()) {
            scrollSnap.addOnScrollListener(new RecyclerView.OnScrollListener() {

                int centerPosition = -1;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    // The center row is the integer mean of the first and last visible positions,
                    // e.g. 2 and 5 give 3; it is highlighted while scrolling.
                    centerPosition = (firstVisible + lastVisible) / 2;

                    updateSelection(
                            centerPosition);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The page text is set only once scrolling stops, so the pane switches to the
                    // final center position rather than to each one passed.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (centerPosition != -1) {
                            ((TabPaneControl) getParent()).setPageText("" + centerPosition);
                        }
                    }
                }
            });

        }

        onStartDraw(scrollSnap);
        applyViewState(scrollSnap);

        ElementAdapter scrollSnapAdapter = new ElementAdapter(conf, getDisplayName(), this);
        scrollSnap.setAdapter(scrollSnapAdapter);

        // Clears the registry counters on every global layout pass of the strip.
        scrollSnap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                VariableRegistry.getInstance().clearCounters();
            }
        });

        return scrollSnap;
    }

    @Override
    public void clearViewCache() {
        viewChildMap.clear();
    }

    @Override
    public ComponentGroup getChildForView(View view, int position) {
        // Each row gets a fresh copy of this configuration and the same parent, so rows do not
        // share the JSON that buildTabs modifies.
        JsonData conf = new JsonData(getData().toString());
        TabHeader child = new TabHeader(conf, getParent());
        child.setActivity(getActivity());
        // The new header's constructor built no tabs because it is bound with index -1; setting
        // the index builds them for this position.
        child.setSelectedIndex(position);
        // The map lets updateSelection reach every row's header through its view.
        viewChildMap.put(view, child);

        // set tab selection
        selectedTabs.add(position);

        return child;
    }

    @Override
    public void onPageUnavailable(String pageName) {

    }

    public List buildTabs() {

        List<UiComponent> tabs = new ArrayList<>();

        // with a binding but no selected index yet, no tabs are built
        if (hasBinding() && selectedIndex == -1)
            return tabs;

        // Works on a copy so removing sizeV, sizeH and actions from the elements below leaves this
        // header's data intact.
        JsonData config = new JsonData(this.getData().toString());

        List tabElements = config.getElements();
        List selectedChildren = config.getArray("selectedChildren");
        for (int i = 0; i < tabElements.size(); i++) {

            JsonData twist = (JsonData) tabElements.get(i);

            // Sizes move from the element to its wrapper container, defaulting to 100% each.
            String sizeV = "100%";
            String sizeH = "100%";

            if (!TextUtils.isEmpty(twist.getString("sizeV"))) {
                sizeV = twist.getString("sizeV");
                twist.remove("sizeV");
            }

            if (!TextUtils.isEmpty(twist.getString("sizeH"))) {
                sizeH = twist.getString("sizeH");
                twist.remove("sizeH");
            }

            JsonData container = new JsonData("{}");
            container.putString("type", "ContainerVertical");
            // Each wrapper is named tab_ plus its index, e.g. tab_0, tab_1.
            container.putString("name", "tab_" + i);
            container.putString("sizeV", sizeV);
            container.putString("sizeH", sizeH);
            container.putList("children", Collections.singletonList(twist));

            JsonData action = new JsonData();

            // Unbound headers select tab i for element i; a bound row header sends its own index
            // for every element, so the whole row selects one tab. The bound case without an index
            // returned above, so one of these branches always sets an action.
            if (!hasBinding()) {
                action = new JsonData("{\n" +
                        "                        \"cmd\": \"SelectTab\",\n" +
                        "                        \"target\": \"" + getParent().getName() + "\",\n" +
                        "                        \"tabName\": \"" + i + "\"\n" +
                        "                      }");

            } else if (selectedIndex != -1) {
                action = new JsonData("{\n" +
                        "                        \"cmd\": \"SelectTab\",\n" +
                        "                        \"target\": \"" + getParent().getName() + "\",\n" +
                        "                        \"tabName\": \"" + selectedIndex + "\"\n" +
                        "                      }");
            }

            if (twist.hasKey("actions")) {
                // the element's own actions run before the tab selection
                List actions = twist.getArray("actions");
                actions.add(action);
                container.putArray("actions", actions);
                twist.remove("actions");
            } else {
                // Without its own actions the wrapper's list holds only the SelectTab action.
                container.putList("actions", Collections.singletonList(action));
            }

            // A selectedChildren list counts only when it matches the elements one to one; then
            // entry i replaces the element as the wrapper's content, with its own sizes dropped so
            // the wrapper's sizes apply.
            if (selectedChildren.size() == tabElements.size()) {
                JsonData selected = (JsonData) selectedChildren.get(i);
                if (!TextUtils.isEmpty(selected.getString("sizeV"))) {
                    selected.remove("sizeV");
                }

                if (!TextUtils.isEmpty(selected.getString("sizeH"))) {
                    selected.remove("sizeH");
                }
                container.putList("children", Collections.singletonList(selected));
            }

            // Configurations that create no component are skipped, so positions in the result can
            // differ from i.
            UiComponent child = UiComponent.create(container, this);
            if (child != null)
                tabs.add(child);
        }

        return tabs;
    }

    public void scrollToPosition(int position) {
        // The wrapped view is taken to be the RecyclerView made by buildScrollSnap.
        RecyclerView recyclerView = (RecyclerView) viewWrapper.getView();
        recyclerView.getLayoutManager().scrollToPosition(position);
    }

    public void updateSelection(int numberClick) {
        // -1 is the nothing-pending value, so a listener call before any selection does nothing.
        if (numberClick == -1)
            return;

        // for binding based tabs
        if (hasBinding()) {
            if (selectedTabs.contains(numberClick)) {
                // Each row header's first child is treated as its tab group; the row whose index
                // matches shows its second child, all others show their first.
                for (Object viewComponentGroupEntry : viewChildMap.entrySet()) {
                    TabHeader tab = (TabHeader) ((Map.Entry) viewComponentGroupEntry).getValue();

                    ComponentGroup margins = (TabGroup) tab.getChildren().get(0);
                    if (margins != null && margins.getChildren().size() > 1) {
                        if (tab.selectedIndex == numberClick) {
                            ((UiComponent) margins.getChildren().get(0)).collapse();
                            ((UiComponent) margins.getChildren().get(1)).expand();
                        } else {
                            ((UiComponent) margins.getChildren().get(0)).expand();
                            ((UiComponent) margins.getChildren().get(1)).collapse();
                        }
                    }
                }
            } else {
                // the tab's view is not created yet, bring it into view
                scrollToPosition(numberClick);
            }
        } // for non-binding based tabs
        else {
            int loopstart = 0;
            for (int i = loopstart; i < getChildren().size(); i++) {
                ComponentGroup child = (ComponentGroup) getChildren().get(i);

                if (child != null && child.getChildren().size() > 1) {
                    // The child's position is compared with the number directly; e.g. selecting 2
                    // expands the second child of tab 2 and the first child of every other tab.
                    if (i == numberClick) {
                        ((UiComponent) child.getChildren().get(0)).collapse();
                        ((UiComponent) child.getChildren().get(1)).expand();
                    } else {
                        ((UiComponent) child.getChildren().get(0)).expand();
                        ((UiComponent) child.getChildren().get(1)).collapse();
                    }
                }
            }
        }
    }


    public void applyPendingScroll(int pagerPosition) {
        // Only bound headers scroll here; for unbound headers the position stays pending.
        if (pendingScrollPosition != -1 && hasBinding()) {
            RecyclerView recyclerView = (RecyclerView) viewWrapper.getView();
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

            View child = layoutManager.getChildAt(0);
            // The offset is the width of the first attached row, so the target lands one row width
            // from the start edge.
            int childWidth = child.getWidth();
            layoutManager.scrollToPositionWithOffset(pagerPosition, childWidth);

            pendingScrollPosition = -1;
        }
    }


    public void selectTab(int position) {

        // Stored first so the layout listener can finish the selection if it cannot be done now.
        pendingScrollPosition = position;


        if (hasBinding()) {
            if (selectedTabs.contains(position)) {
                updateSelection(position);
                applyPendingScroll(position);
            } else {
                // The row has no view yet; scrolling makes the adapter create it through
                // getChildForView, and the stored position is applied when the layout callback
                // runs.
                scrollToPosition(position);
            }
        } else {
            // Before the first layout completes nothing happens here; TabHeaderListener applies
            // the stored position then.
            if (scrollPending) {
                updateSelection(position);
                applyPendingScroll(position);
            }
        }
    }
}
