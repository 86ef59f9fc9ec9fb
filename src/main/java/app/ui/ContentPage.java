/*
 * Builds the scrollable views of a page component and keeps their scroll positions across
 * rebuilds. There are three build methods. buildCarousel makes a snapping RecyclerView,
 * buildScrollSnap makes a RecyclerView that asks for more data near its end, and buildStack makes
 * a ScrollView around a container holding every child's view. Scroll positions are stored by root
 * name and instanceTag under the keys cursor, scrollX and scrollY, and the build methods read them
 * back. The package-private static accessors let the listener and task classes read lastPosition
 * and run the private scroll helpers. Page availability events run on the UI thread and either
 * refresh the bound list or go on to the children.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.quaridor.ccmd.ui.ComponentGroup;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiComponent;
import com.outsitenetworks.citgo.R;

import app.actiondata.ApiActionsLoader;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;

import app.action.UiUtils;

import java.util.List;

public abstract class ContentPage extends ComponentGroup {

    /**
     * Set only by buildStack, so it stays null for the RecyclerView layouts; detachScrollView
     * checks for that and does nothing.
     */
    private ScrollView scrollView;
    /**
     * First completely visible position last recorded by the carousel scroll tasks; detachView
     * resets it to 0.
     */
    private int lastPosition = 0;
    /**
     * Chooses, in onPageAvailable, between notifying the parent index (true) and pushing the
     * first-load data (false).
     */
    protected boolean isReloading;

    // ---------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------

    public ContentPage(JsonData json, UiComponent parent, int depth) {
        super(json, parent, depth);
    }

    /**
     * Builds a RecyclerView that snaps one item into place through LinearSnapHelper and reopens at
     * the saved cursor. The scroll listener, onStartDraw and applyViewState are all set up before
     * the adapter is attached.
     */
    @Override
    public View buildCarousel(JsonData context) {
        RecyclerView recycler = new RecyclerView(getActivity());

        applyLayout(recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // depth is passed straight through as the orientation; LinearLayoutManager accepts only
        // HORIZONTAL (0) or VERTICAL (1) and throws IllegalArgumentException for anything else.
        layoutManager.setOrientation(depth);
        recycler.setId(View.generateViewId());
        recycler.setLayoutManager(layoutManager);

        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recycler);

        // The cursor saved earlier by PositionUpdateTask or loadMoreIfNeeded for this root name
        // and instanceTag; null means nothing was saved for this instance.
        Integer cursor = UiComponent.getStaticInteger(getRoot().getName(), instanceTag, "cursor");

        // With a saved cursor of 3 the list jumps to item 3 and scrollParent's target index
        // becomes 3. Without one the target index is reset to 0.
        if (cursor != null) {
            recycler.scrollToPosition(cursor);

            if (scrollParent != null) {
                scrollParent.setTargetIndex(cursor);
            }

        } else {
            if (scrollParent != null) {
                scrollParent.setTargetIndex(0);
            }
        }

        // Keeps lastPosition, the saved cursor and scrollParent's target index in step while the
        // user scrolls.
        recycler.addOnScrollListener(new PositionScrollListener(this, layoutManager));
        onStartDraw(recycler);
        applyViewState(recycler);
        recycler.setAdapter(new RepeatAdapter(context, this));
        return recycler;
    }

    /**
     * Builds a RecyclerView that snaps only for carousels and requests more data when a downward
     * scroll reaches the end of the list.
     */
    @Override
    public View buildScrollSnap(JsonData context) {
        RecyclerView recycler = new RecyclerView(getActivity());

        applyLayout(recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(depth);
        recycler.setId(View.generateViewId());
        recycler.setLayoutManager(layoutManager);

        if (isCarousel) {
            new LinearSnapHelper().attachToRecyclerView(recycler);
        }

        Integer cursor = UiComponent.getStaticInteger(getRoot().getName(), instanceTag, "cursor");
        if (cursor != null)
            recycler.scrollToPosition(cursor);

        // Arms the load-more request. loadMoreIfNeeded clears this flag when it fires, so only one
        // request goes out until the flag is set again.
        needsLayout = true;
        onStartDraw(recycler);
        applyViewState(recycler);
        recycler.setAdapter(new ElementAdapter(context, getDisplayName(), this));

        // Carousels use ListScrollListener, which records the settled selection and also calls
        // loadMoreIfNeeded. Plain lists use the inline listener, which adds tracking of items
        // newly revealed while scrolling down.
        if (isCarousel()) {
            recycler.addOnScrollListener(new ListScrollListener(this, layoutManager));
        } else {
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // loadMoreIfNeeded saves the cursor first; handleScrollDown then tracks the
                    // newest last visible item.
                    loadMoreIfNeeded(layoutManager, dy);
                    handleScrollDown(layoutManager, dy);
                }
            });
        }

        recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so the registry counters are cleared after every
                // layout pass of this view tree.
                VariableRegistry.getInstance().clearCounters();
            }
        });

        return recycler;
    }

    /**
     * Only downward scrolls (dy > 0) count. The first call only records the last visible position.
     * Later calls act only when that position passes lastIndex, so lastIndex only grows. For
     * example, with lastIndex 4 and last visible 6, lastIndex becomes 6 and item 6's view is
     * tracked; scrolling back to 5 does nothing.
     */
    private void handleScrollDown(LinearLayoutManager layoutManager, int dy){
        if (dy>0){
            int pos;
            if (lastIndex == -1) {
                lastIndex = layoutManager.findLastVisibleItemPosition();
            }else if (lastIndex < layoutManager.findLastVisibleItemPosition()){
                pos = layoutManager.findLastVisibleItemPosition();
                lastIndex = pos;
                View view = layoutManager.findViewByPosition(pos);
                showTaggedElement(view);
            }
        }
    }

    /**
     * Saves the first completely visible position as the cursor on every scroll event in either
     * direction; when no item is completely visible that value is RecyclerView.NO_POSITION (-1).
     * On a downward scroll it also checks for the end of the list. For example, with 5 children on
     * screen, first visible 15 and 20 items in total, 5 + 15 >= 20, so the flag is cleared and one
     * request is sent.
     */
    private void loadMoreIfNeeded(LinearLayoutManager layoutManager, int dy) {

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        UiComponent root = this;
        int cursor = firstVisible;
        String screenPath = root.getRoot().getName();

        String key = "cursor";
        String value = String.valueOf(cursor);

        putStaticValue(screenPath, this.instanceTag, key, value);

        if (dy>0) {

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

            if (needsLayout && visibleItemCount + pastVisibleItems >= totalItemCount) {
                needsLayout = false;
                // The load-more request is keyed by the first segment of the display name, as
                // returned by UiUtils.getFirstSegment.
                String elementName = UiUtils.getFirstSegment(getDisplayName());
                ApiActionsLoader.Companion.getInstance().loadMoreDataManager(getActivity(),
                        elementName, new JsonData()); // Load more data
            }
        }
    }

    /**
     * Builds a ScrollView holding a PercentLinearLayout, oriented by depth, that contains a view
     * for every child. All child views are created at once rather than recycled.
     */
    @Override
    public View buildStack(JsonData context) {
        scrollView = new ScrollView(getActivity());
        scrollView.setVerticalScrollBarEnabled(false);
        applyLayout(scrollView);
        // Stretches the container to at least the viewport size, so short content still fills the
        // page.
        scrollView.setFillViewport(true);
        PercentLinearLayout container = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.PercentLayoutParams containerParams =
                new PercentLinearLayout.PercentLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);
        container.setOrientation(depth);
        onStartDraw(container);
        applyViewState(container);

        // Child views are built only while an activity is attached; without one the ScrollView is
        // still returned, with an empty container.
        if (getActivity() != null)
            for (UiComponent child : (List<UiComponent>) getChildren()) {
                View childView = child.createView(getActivity(), context);
                container.addView(childView);
            }
        // View.setOnScrollChangeListener requires API level 23.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // On every scroll change, each child first gets a visibility report and a click
                // check, and then the new offsets are stored for ScrollRestorer.
                for (UiComponent child : (List<UiComponent>) getChildren()) {
                    child.reportScrollVisible(getScrollView(ContentPage.this));
                    child.clickIfVisible();
                }
                trackScrollPosition(v, scrollX, scrollY, oldScrollX, oldScrollY);
            }
        });
        scrollView.addView(container);

        // Restoring needs a context whose withPreviousState equals "true", compared ignoring case.
        // ScrollRestorer is never removed, so the saved offsets are applied again on every later
        // layout pass while they are positive.
        if (context!=null && context.has("withPreviousState") && context.getString("withPreviousState").equalsIgnoreCase("true")){
            // restore the saved scroll position
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollRestorer(this));
        }
        return scrollView;
    }

    /**
     * Builds the same full-width, wrap-content container that buildStack uses, oriented by depth,
     * with no children added.
     */
    public ViewGroup createContainer(Context context){
        PercentLinearLayout container = new PercentLinearLayout(context,
                null);
        PercentLinearLayout.PercentLayoutParams containerParams = new PercentLinearLayout.PercentLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setOrientation(depth);
        container.setLayoutParams(containerParams);

        return container;
    }

    /**
     * Maps paddingT, paddingB, paddingL and paddingR to a transparent, full-width
     * PercentLinearLayout sized from the matching padding value via resolve(0).
     */
    public View createPaddingView(String tag) {
        int type = 0;
        switch (tag) {
            case "paddingT":
                type = 0;
                break;
            case "paddingB":
                type = 1;
                break;
            case "paddingL":
                type = 2;
                break;
            case "paddingR":
                type = 3;
                break;
            // Any other tag, for example paddingX, yields -1, and the method returns null, so
            // callers must check the result. A null tag makes the switch throw
            // NullPointerException.
            default:
                type = -1;
        }
        if (type == 0) {
            PercentLinearLayout paddingView = new PercentLinearLayout(getActivity(), null);
            PercentLinearLayout.PercentLayoutParams params =
                    new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            paddingTop.resolve(0));
            paddingView.setLayoutParams(params);
            paddingView.setOrientation(LinearLayout.HORIZONTAL);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            return paddingView;
        } else if (type == 1) {
            PercentLinearLayout paddingView = new PercentLinearLayout(getActivity(), null);
            PercentLinearLayout.PercentLayoutParams params =
                    new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            paddingBottom.resolve(0));
            paddingView.setLayoutParams(params);
            paddingView.setOrientation(LinearLayout.HORIZONTAL);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            return paddingView;
        } else if (type == 2) {
            PercentLinearLayout paddingView = new PercentLinearLayout(getActivity(), null);
            PercentLinearLayout.PercentLayoutParams params =
                    new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            paddingLeft.resolve(0));
            paddingView.setLayoutParams(params);
            paddingView.setOrientation(LinearLayout.HORIZONTAL);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            return paddingView;
        } else if (type == 3) {
            PercentLinearLayout paddingView = new PercentLinearLayout(getActivity(), null);
            PercentLinearLayout.PercentLayoutParams params =
                    new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            paddingRight.resolve(0));
            paddingView.setLayoutParams(params);
            paddingView.setOrientation(LinearLayout.HORIZONTAL);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            return paddingView;
        } else {
            return null;
        }
    }

    // Track scroll position changes for vertical scroll views
    private void trackScrollPosition(View v, int scrollX, int scrollY, int oldScrollX,
                                     int oldScrollY) {
        // scrollX and scrollY are stored under separate keys
        putStaticValue(getRoot().getName(), instanceTag, "scrollX",
                scrollX + "");
        // Both keys are written on every change, so ScrollRestorer reads a pair taken from the
        // same scroll event.
        putStaticValue(getRoot().getName(), instanceTag, "scrollY",
                scrollY + "");
    }

    /**
     * Reads the UiComponent stored on the view under R.id.view_element_tag, tracks it, and reports
     * visibility against that component's own view cast to ScrollView. Any exception is printed
     * and swallowed, so scrolling continues. That includes a null view passed from
     * handleScrollDown, or a ClassCastException from the cast.
     */
    private void showTaggedElement(View view) {
        try {
            UiComponent component =
                (UiComponent) view.getTag(R.id.view_element_tag);
            if (component != null) {
                component.trackView();
                component.reportScrollVisible(
                (ScrollView) component.getViewWrapper().getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same lastIndex rule as handleScrollDown, so lastIndex only grows, and then
     * tracks the child at that index. Returns early when there is no child at that index.
     */
    private void showVisibleItem(LinearLayoutManager layoutManager) {
        if (lastIndex == -1) {
            lastIndex = layoutManager.findLastVisibleItemPosition();
        }else if (lastIndex < layoutManager.findLastVisibleItemPosition()){
            lastIndex = layoutManager.findLastVisibleItemPosition();
        }

        // lastIndex is used directly as an index into getChildren(). A position past the end, for
        // example 7 with 5 children, or a null child, is skipped.
        if (lastIndex>-1) {
            if (lastIndex >= getChildren().size())
                return;
            if (getChildren().get(lastIndex) == null)
                return;
            ((UiComponent) getChildren().get(lastIndex)).trackView();
        }
    }

    /**
     * Removes the ScrollView from its current parent so it can be added elsewhere; Android throws
     * IllegalStateException when adding a view that still has a parent. It does nothing before
     * buildStack has run or once the view is already detached.
     */
    public void detachScrollView() {
        if (scrollView != null && scrollView.getParent() != null) {
            if (scrollView.getParent() instanceof ViewGroup) {
                ((ViewGroup) scrollView.getParent()).removeView(scrollView);
            }
        }
    }

    /**
     * Posts the work to the UI thread and checks viewWrapper again inside the runnable, because
     * the view can be gone by the time it runs.
     */
    @Override
    public void onPageAvailable(String pageKey) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewWrapper == null)
                    return;
                // For the active page, the first-load data is pushed unless a reload is under way;
                // during a reload the parent index is notified instead.
                if (isActive(pageKey)) {
                    JsonData selectData = new JsonData();
                    selectData.putBoolean("isFirstTimePageLoad", true);
                    if (isReloading) {
                        notifyParentIndex();
                    }
                    if (!isReloading) {
                        pushData(selectData);
                    }

                    if (hasBinding()) {
                        RecyclerView rv = (RecyclerView) viewWrapper.getView();
                        // Changing adapter state while RecyclerView is computing a layout throws
                        // IllegalStateException, so the refresh is skipped in that case.
                        if (!rv.isComputingLayout()) {
                            resetSelection();
                            if (isCarousel) {
                                // Carousels smooth-scroll to the stored selection; for example, a
                                // stored "2" scrolls to item 2. An empty or negative value leaves
                                // the list where it is.
                                String selectionValue = VariableRegistry.getInstance().getSelectionCount(getDisplayName() +
                                        "[selected]");
                                if (!TextUtils.isEmpty(selectionValue)) {
                                    int index = Integer.parseInt(selectionValue);
                                    if (index >= 0) {
                                        rv.smoothScrollToPosition(index);
                                    }
                                }
                            } else {
                                // Non-carousel lists refresh all of their items instead.
                                ElementAdapter adapter = (ElementAdapter) rv.getAdapter();
                                adapter.refreshAll(rv);
                            }
                        }

                    } else {
                        // no binding: pass the event to the children
                        for (UiComponent child : (List<UiComponent>) getChildren()) {
                            child.onPageAvailable(pageKey);
                        }
                    }

                } else {
                    // page not active: scroll to the saved selection, then pass the event to the children
                    if (hasBinding()) {

                        RecyclerView recyclerView  = (RecyclerView) viewWrapper.getView();
                        String selectionValue = VariableRegistry.getInstance().getSelectionCount(
                                getDisplayName() + "[selected]");
                        // An empty stored selection falls back to item 0. Unlike the active
                        // branch, this jump is immediate rather than smooth.
                        int index = Integer.parseInt(!selectionValue.equals("") ? selectionValue : "0");
                        recyclerView.scrollToPosition(index);

                    }
                    for (UiComponent child : (List<UiComponent>) getChildren()) {
                        child.onPageAvailable(pageKey);
                    }
                }
            }
        });
    }

    /**
     * When the key matches this component's binding, the selected state is saved before the
     * first-load data is pushed and the list is refreshed. Otherwise the event goes on to every
     * child.
     */
    @Override
    public void onPageUnavailable(String pageKey) {
        if (getViewWrapper() == null) {
            return;
        }
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewWrapper == null)
                    return;
                if (matchesBinding(pageKey)) {
                    saveSelectedState();
                    JsonData selectData = new JsonData();
                    selectData.putBoolean("isFirstTimePageLoad", true);

                    pushData(selectData);

                    if (hasBinding()) {

                        RecyclerView recyclerView = (RecyclerView) viewWrapper.getView();

                        if (!recyclerView.isComputingLayout()) {
                            ElementAdapter adapter =
                                    (ElementAdapter) recyclerView.getAdapter();
                            adapter.refreshAll(recyclerView);
                        }
                        // resetSelection runs even when the refresh above was skipped because a
                        // layout was in progress.
                        resetSelection();

                    } else {
                        // no binding: pass the event to the children
                        for (UiComponent child : (List<UiComponent>) getChildren()) {
                            child.onPageUnavailable(pageKey);
                        }
                    }


                } else {
                    for (UiComponent child : (List<UiComponent>) getChildren()) {
                        child.onPageUnavailable(pageKey);
                    }
                }
            }
        });

    }

    public void onHidden() {

    }



    /**
     * Resets lastPosition so the scroll tasks of a rebuilt view compare against 0 again.
     */
    @Override
    public void detachView() {
        super.detachView();
        lastPosition = 0;
    }

    /**
     * Redraws every item so a new selection shows. It returns without doing anything when there is
     * no view, when the view is not a RecyclerView, or while a layout is being computed.
     */
    @Override
    public void onChildSelected(int index) {
        if (viewWrapper == null) return;
        if (viewWrapper.getView() == null) return;
        if (!(viewWrapper.getView() instanceof RecyclerView)) return;
        RecyclerView rv = (RecyclerView) viewWrapper.getView();
        if (rv.isComputingLayout()) return;
        rv.getAdapter().notifyDataSetChanged();

    }

    /**
     * These package-private static accessors give the listener and task classes in this package
     * access to private state and helpers.
     */
    static int getLastPosition(ContentPage page) {
        return page.lastPosition;
    }

    static ScrollView getScrollView(ContentPage page) {
        return page.scrollView;
    }

    static void setLastPosition(ContentPage page, int pos) {
        page.lastPosition = pos;
    }

    static void showVisibleItemOf(ContentPage page, LinearLayoutManager lm) {
        page.showVisibleItem(lm);
    }

    static void handleScrollDownOf(ContentPage page, LinearLayoutManager lm, int dy) {
        page.handleScrollDown(lm, dy);
    }

    static void loadMoreOf(ContentPage page, LinearLayoutManager lm, int dy) {
        page.loadMoreIfNeeded(lm, dy);
    }
}
