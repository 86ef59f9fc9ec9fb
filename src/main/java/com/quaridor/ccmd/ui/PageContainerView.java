/*
 * Builds a page container as a ScrollView holding a PercentFrameLayout, and refreshes that frame
 * when page events arrive. In stack or carousel mode the frame gets the declared children. In
 * scroll-snap mode, and on each rebuild of a bound container, the frame instead gets one fresh
 * copy of the first child per unit of the bound value, with a per-index counter set in
 * VariableRegistry while each copy is built. The page callbacks post their work to the UI thread
 * and push an isFirstTimePageLoad flag. They then either rebuild the frame, when the container has
 * a binding, or pass the event down to the children. Rebuilding assumes the wrapped view is the
 * ScrollView whose first child is the frame, which is what both build methods produce.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.percentlayout.widget.PercentFrameLayout;

import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;

import java.util.List;

public class PageContainerView extends ComponentGroup {
    public PageContainerView(JsonData elementAttributes, UiComponent uiComponent) {
        super(elementAttributes, uiComponent, 1);
    }

    /**
     * Static entry point that the UI-thread runnables in the page callbacks use to rebuild the
     * frame in place.
     */
    static void populateLayout(PageContainerView pageContainerView, PercentFrameLayout percentFrameLayout, JsonData elementAttributes) {
        // the copies of the previous build are replaced
        percentFrameLayout.removeAllViews();
        pageContainerView.addChildViews(percentFrameLayout, elementAttributes);
    }

    /**
     * Adds copies of the first child to the frame, as many as the bound value counts. An empty
     * value adds nothing and leaves the counter untouched. Zero or a negative count adds nothing but still resets the
     * counter. A non-numeric count throws NumberFormatException.
     */
    private void addChildViews(PercentFrameLayout percentFrameLayout, JsonData elementAttributes) {
        // Refreshes this.value before it is read below, so the copy count reflects the current
        // binding rather than the value from the previous build.
        updateValue();
        String displayName = getDisplayName();
        String displayName2 = Integer.parseInt("0") != 0 ? null : getDisplayName();
        // The counter key is the display name after its last dot: "list.items" gives "items", and
        // a name without a dot gives lastIndexOf -1, so the substring starts at 0 and the whole
        // name is kept.
        String substring = displayName.substring(Integer.parseInt("0") == 0 ? 1 + displayName2.lastIndexOf(".") : 1);
        if (!TextUtils.isEmpty(this.value)) {
            int i2 = 0;
            // The count is parsed again on every pass; for a value of "3" the loop builds copies
            // with counters 0, 1 and 2.
            while (i2 < Integer.parseInt(this.value)) {
                // The counter is set before the copy is created, so anything that reads it while
                // the copy is built sees this copy's index.
                VariableRegistry.getInstance().putCounter(substring, i2);
                // Resolved after the counter is set, so the path is computed once per index and
                // then becomes the copy's analytics tag.
                String resolveSelectedPath = Integer.parseInt("0") != 0 ? null : VariableRegistry.getInstance().resolveSelectedPath(getDisplayName());
                // Each copy gets a new JsonData parsed from the first child's data, so no
                // two copies share one attributes object.
                JsonData elementAttributes2 = Integer.parseInt("0") != 0 ? null : new JsonData(getFirstChild().getOriginalData().toString());
                // Each copy is created with this container as its parent, not as a sibling of the
                // template child.
                UiComponent create = Integer.parseInt("0") != 0 ? null : UiComponent.create(elementAttributes2, this);
                if (Integer.parseInt("0") == 0) {
                    create.setActivity(getActivity());
                    create.setAnalyticsTag(resolveSelectedPath);
                }
                percentFrameLayout.addView(create.createView(getActivity(), elementAttributes));
                i2++;
            }
            // The counter is removed only after the loop ends, so it stays visible for every copy
            // built in this call.
            VariableRegistry.getInstance().removeCounter(substring);
        }
    }

    @Override
    public View buildCarousel(JsonData elementAttributes) {
        // Carousel layout is not supported for this group: it is built as a stack.
        return buildStack(elementAttributes);
    }

    @Override
    public View buildScrollSnap(JsonData elementAttributes) {
        // Unlike buildStack, this fills the frame with generated copies of the first child rather
        // than the declared children.
        ScrollView scrollView = new ScrollView(getActivity());
        ScrollView scrollView2 = null;
        PercentFrameLayout percentFrameLayout = new PercentFrameLayout(getActivity(), null);
        String str = "0";
        if (Integer.parseInt("0") != 0) {
            str = "5";
        } else {
            scrollView.addView(percentFrameLayout);
            scrollView2 = scrollView;
        }
        if (Integer.parseInt(str) == 0) {
            // fillViewport lets the frame stretch to at least the visible height when the copies
            // are shorter than the screen.
            scrollView2.setFillViewport(true);
        }
        addChildViews(percentFrameLayout, elementAttributes);
        return scrollView;
    }

    @Override
    public View buildStack(JsonData elementAttributes) {
        // With the constants as set, every test goes the working way: the frame is added, c
        // becomes 4, fillViewport is set, i2 becomes 8 + 8 = 16, so layout params are created and
        // onStartDraw runs.
        ScrollView scrollView = new ScrollView(getActivity());
        ScrollView scrollView2 = null;
        PercentFrameLayout percentFrameLayout = new PercentFrameLayout(getActivity(), null);
        String str = "0";
        char c = 15;
        int i = 8;
        PercentFrameLayout.LayoutParams layoutParams = null;
        if (Integer.parseInt("0") != 0) {
            str = "15";
        } else {
            scrollView.addView(percentFrameLayout);
            i = 8;
            c = 4;
        }
        int i2 = 0;
        if (c != 0) {
            scrollView2 = scrollView;
            str = "0";
        } else {
            i2 = 6;
        }
        if (Integer.parseInt(str) != 0) {
            str = "15";
        } else {
            scrollView2.setFillViewport(true);
            i2 = i + 8;
        }
        if (i2 != 0) {
            // The frame takes the full width (-1, match parent) and only as much height as its
            // content (-2, wrap content), so the ScrollView can scroll it.
            layoutParams = new PercentFrameLayout.LayoutParams(-1, -2);
        } else {
            str = "15";
            percentFrameLayout = null;
        }
        if (Integer.parseInt(str) == 0) {
            percentFrameLayout.setLayoutParams(layoutParams);
            // onStartDraw is called on the empty frame, before any child view is added.
            onStartDraw(percentFrameLayout);
        }
        // Stack mode adds one view per declared child, each built with the same incoming
        // attributes.
        for (UiComponent uiComponent : (List<UiComponent>) getChildren()) {
            percentFrameLayout.addView(uiComponent.createView(getActivity(), elementAttributes));
        }
        return scrollView;
    }

    @Override
    public void onPageAvailable(final String str) {
        // Without a view wrapper nothing has been built yet, so there is no frame to refresh and
        // nothing is posted.
        if (getViewWrapper() == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the wrapper can be cleared between
                    // posting and running.
                    if (PageContainerView.this.viewWrapper != null) {
                        if (PageContainerView.this.isActive(str)) {
                            JsonData elementAttributes = Integer.parseInt("0") != 0 ? null : new JsonData();
                            PercentFrameLayout percentFrameLayout = null;
                            if (Integer.parseInt("0") == 0) {
                                // This flag is pushed as true on every active page event, not only
                                // on the first load.
                                elementAttributes.putBoolean("isFirstTimePageLoad", true);
                                PageContainerView.this.pushData(elementAttributes);
                            }
                            if (PageContainerView.this.hasBinding()) {
                                ViewGroup scrollView = Integer.parseInt("0") != 0 ? null : (ScrollView) PageContainerView.this.viewWrapper.getView();
                                if (Integer.parseInt("0") == 0) {
                                    // The cast relies on the ScrollView built by buildStack or
                                    // buildScrollSnap, where the frame is child 0; any other view
                                    // there would throw ClassCastException.
                                    percentFrameLayout = (PercentFrameLayout) scrollView.getChildAt(0);
                                }
                                // A bound container rebuilds its copies and returns without
                                // forwarding the event to its children.
                                PageContainerView.populateLayout(PageContainerView.this, percentFrameLayout, elementAttributes);
                                return;
                            }
                            for (UiComponent uiComponent : (List<UiComponent>) PageContainerView.this.getChildren()) {
                                uiComponent.onPageAvailable(str);
                            }
                            return;
                        }
                        // When this container is not the active page, the event still goes to
                        // every child so nested containers can react.
                        for (UiComponent uiComponent2 : (List<UiComponent>) PageContainerView.this.getChildren()) {
                            uiComponent2.onPageAvailable(str);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPageUnavailable(final String str) {
        if (getViewWrapper() == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PageContainerView.this.viewWrapper != null) {
                        // Mirrors onPageAvailable, but the page test uses matchesBinding, and the
                        // event is forwarded with onPageUnavailable.
                        if (PageContainerView.this.matchesBinding(str)) {
                            JsonData elementAttributes = Integer.parseInt("0") != 0 ? null : new JsonData();
                            PercentFrameLayout percentFrameLayout = null;
                            if (Integer.parseInt("0") == 0) {
                                elementAttributes.putBoolean("isFirstTimePageLoad", true);
                                PageContainerView.this.pushData(elementAttributes);
                            }
                            if (PageContainerView.this.hasBinding()) {
                                ViewGroup scrollView = Integer.parseInt("0") != 0 ? null : (ScrollView) PageContainerView.this.viewWrapper.getView();
                                if (Integer.parseInt("0") == 0) {
                                    percentFrameLayout = (PercentFrameLayout) scrollView.getChildAt(0);
                                }
                                PageContainerView.populateLayout(PageContainerView.this, percentFrameLayout, elementAttributes);
                                return;
                            }
                            for (UiComponent uiComponent : (List<UiComponent>) PageContainerView.this.getChildren()) {
                                uiComponent.onPageUnavailable(str);
                            }
                            return;
                        }
                        for (UiComponent uiComponent2 : (List<UiComponent>) PageContainerView.this.getChildren()) {
                            uiComponent2.onPageUnavailable(str);
                        }
                    }
                }
            });
        }
    }
}
