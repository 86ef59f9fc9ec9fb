/*
 * Base for UI containers that keep an ordered list of child components, choose how their own view
 * is built, and pass most calls on to each child. The constructor hands the children list and the
 * name-to-position map, together with the node's "children" list, to the page element cache.
 * createView then sorts the children and picks a scroll-snap, carousel or stack view through the
 * abstract builders. A bound group keeps only its first child as a template and clones it once per
 * view in getChildForView. Activity, index, data, visibility and detach calls go to each child in
 * list order.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.actiondata.JsonData;
import app.actiondata.PageElementCache;
import app.crypto.DimenProvider;
import app.crypto.Logger;
import app.ui.ContentPage;
import com.quaridor.ccmd.data.tools.DataTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ComponentGroup extends UiComponent {

    /**
     * Run once, on the next global layout after createView, and then dropped.
     */
    public interface LayoutCallback {
        void onLayoutComplete();
    }
    protected int depth;
    /**
     * Set by subclasses and cleared by the layout listener in createView after it runs, so each
     * callback fires at most once.
     */
    protected LayoutCallback pendingCallback;
    /**
     * The group named by the node's "scrollElement"; resolveScrollElement marks it as attached,
     * with this group as its parent group.
     */
    public ComponentGroup scrollParent;
    private boolean attachedToParent;
    private final static String logTag = "e";
    /**
     * Copy-on-write, so the many loops below can iterate while children are added or removed
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList children = new CopyOnWriteArrayList();
    /**
     * Maps a child name to its sort position; compareChildren reads it and registerSortKey
     * rewrites templated keys.
     */
    private final ConcurrentHashMap childOrder = new ConcurrentHashMap();
    /**
     * Template child for bound groups, saved in resolveView before the children list is cleared.
     */
    private UiComponent firstChild;
    protected DimenProvider paddingTop;
    protected DimenProvider paddingBottom;
    protected DimenProvider paddingLeft;
    protected DimenProvider paddingRight;
    protected boolean needsLayout = true;
    protected String selectedChildName;
    protected String scrollElementName = "";
    /**
     * Holds the selected child's instance tag, not its list position; -1 until a child is
     * selected, and resetSelection sets it to 0.
     */
    protected int selectedChildIndex;
    protected int firstChildIndex;
    protected int targetIndex;
    protected int scrollRange;
    protected int scrollOffset;
    protected boolean isCarousel;
    /**
     * Children taken out by removeChild are kept here rather than dropped.
     */
    protected List removedChildren;
    protected int lastIndex;
    protected ComponentGroup parentGroup;
    /**
     * Maps each recycled View to the child built for it by getChildForView.
     */
    protected HashMap viewChildMap;

    public ComponentGroup(JsonData node, UiComponent parent, int depth) {
        super(node, parent);
        this.removedChildren = new ArrayList();
        this.lastIndex = -1;
        this.selectedChildName = "";
        this.selectedChildIndex = -1;
        this.targetIndex = -1;
        this.viewChildMap = new HashMap();
        this.depth = depth;
        // Runs before resolveScrollElement and the padding reads, so children exist as soon as the
        // constructor returns.
        this.registerChildren(this.children);
        if (node.has("carousel")) {
            this.isCarousel = Boolean.parseBoolean(node.getString("carousel"));
        }
        // Checked after "carousel", so when both keys are present "scrollSnap" decides the flag.
        if (node.has("scrollSnap")) {
            this.isCarousel = Boolean.parseBoolean(node.getString("scrollSnap"));
        }

        this.resolveScrollElement();
        // Padding not given in the node defaults to "0%".
        this.paddingTop = node.getDimension("paddingT", "0%");
        this.paddingBottom = node.getDimension("paddingB", "0%");
        this.paddingLeft = node.getDimension("paddingL", "0%");
        this.paddingRight = node.getDimension("paddingR", "0%");
    }

    /**
     * The first matching case wins: a bound group builds a scroll-snap view, then a carousel flag
     * or an attached group builds a carousel, and any other group builds a stack; the view
     * argument is never returned when the earlier cases fail.
     */
    private View resolveView(View view, JsonData node) {
        this.sortChildren();
        if (this.hasBinding()) {
            if (this.getChildren().size() > 0) {
                // The first sorted child becomes the template and the list is emptied, so
                // getChildForView can fill it again with clones.
                this.firstChild = (UiComponent) this.getChildren().get(0);
                this.clearChildren();
            }
            return this.buildScrollSnap(node);
        } else if (this.isCarousel && !this.hasBinding()) {
            return this.buildCarousel(node);
        } else if (this.isAttachedToParent() && !this.hasBinding()) {
            return this.buildCarousel(node);
        } else {
            return !this.hasBinding() && !this.isCarousel ? this.buildStack(node)
                    : view;
        }
    }

    private void resolveScrollElement() {
        // The name is read only while none is stored, so a second call keeps the first name.
        if (this.data.has("scrollElement") && TextUtils.isEmpty(this.scrollElementName)) {
            this.scrollElementName = this.data.getString("scrollElement");
        }
        // Searched again on each call until a group is found, which lets createView retry once the
        // tree is built.
        if (this.scrollParent == null && !TextUtils.isEmpty(this.scrollElementName)) {
            this.scrollParent = (ComponentGroup) this.findComponent(this.scrollElementName, (HashSet) null);
        }
        if (this.scrollParent != null) {
            this.scrollParent.attachToParent(this);
        }
    }

    // Keys containing "|~" are resolved against the inherited parameters and stored under the resolved key.
    private void registerSortKey(String key) {
        if (key.contains("|~")) {
            String resolvedKey = DataTools.substitute(key, this.inheritedParameters);
            int sortKey = (Integer) this.childOrder.get(key);
            this.childOrder.remove(key);
            // A key that resolves to a blank string is put back under its original templated key,
            // keeping its position.
            if (resolvedKey.isBlank()) {
                this.childOrder.put(key, sortKey);
            } else {
                this.childOrder.put(resolvedKey, sortKey);
            }
        }

    }

    /**
     * Throws NullPointerException when either child's name has no position in childOrder;
     * sortChildren catches it.
     */
    private int compareChildren(UiComponent uiComponent, UiComponent after) {
        Integer before = (Integer) this.childOrder.get(uiComponent.getName());
        Objects.requireNonNull(before);
        Integer afterIx = (Integer) this.childOrder.get(after.getName());
        Objects.requireNonNull(afterIx);
        return before.compareTo(afterIx);
    }

    @Override
    public void clickIfVisible() {
        super.clickIfVisible();
        Iterator iterator = this.getChildren().iterator();

        while (iterator.hasNext()) {
            UiComponent component = (UiComponent) iterator.next();
            component.clickIfVisible();
        }

    }

    /**
     * The addChild method in the ComponentGroup class is responsible for adding a
     * child component to a parent component in the UI component hierarchy.
     */

    public void addChild(UiComponent child) {
        this.children.add(child);
    }

    public void addChildren(List list) {
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            UiComponent component = (UiComponent) iterator.next();
            this.addChild(component);
        }

    }

    @Override
    public JsonData toDataNode() {
        JsonData node = super.toDataNode();
        node.putString("selectedChild", this.selectedChildName);
        node.putInt("firstChild", this.firstChildIndex);
        return node;
    }

    public abstract View buildCarousel(JsonData json);

    // a group's view shows its children, which refresh themselves
    @Override
    public void refreshText() {
    }

    public abstract View buildScrollSnap(JsonData json);

    @Override
    public boolean isActive(String nodePath) {
        // For a carousel, the first dotted segment of the path must appear inside the display
        // name: "tabs.item" is active when the display name is "tabsMain", and any display name is
        // inactive when empty.
        if (!this.isCarousel) {
            return super.isActive(nodePath);
        } else {
            String[] deps = nodePath.split("\\.");
            return !TextUtils.isEmpty(this.getDisplayName()) && this.getDisplayName().contains(deps[0]);
        }
    }

    public abstract View buildStack(JsonData json);

    /**
     * The getDataValue method in the ComponentGroup class is responsible for
     * retrieving data values based on a given path within the UI component
     * hierarchy.
     */

    @Override
    public String getDataValue(String path) {
        // A dotted path whose first segment, less "[selected]", differs from this group's name
        // (case-insensitive) yields "". A path without a dot skips this check.
        String name = "";
        // Example: "list[selected].title" gives the name "list", which must equal this group's
        // name ignoring case.
        if (path.contains(".")) {
            name = path.split("\\.")[0].replace("[selected]", "");
        }
        if (!TextUtils.isEmpty(name) && !this.getName().equalsIgnoreCase(name)) {
            return "";
        } else {
            String result = super.getDataValue(path);
            // Only when this group's own lookup found nothing and the path asks for the selected
            // child.
            if (TextUtils.isEmpty(result) && path.contains("[selected]")) {
                if (TextUtils.isEmpty(path)) {
                    return "";
                }

                String name1 = "";
                if (path.contains(".")) {
                    name1 = path.split("\\.")[0];
                }

                StringBuilder pattern = new StringBuilder();
                String groupName;
                groupName = this.getName();

                // With the group "list", "list[selected].title" becomes "title", which is then
                // asked of the child whose instance tag equals selectedChildIndex.
                String path1 = path.replaceFirst(pattern.append(groupName).append("\\[selected].").toString(), "");
                if (name1.contains("[selected]")) {
                    UiComponent childById = this.findChildById(this.selectedChildIndex);
                    if (childById != null) {
                        result = childById.getDataValue(path1);
                    }
                }
            }

            if (TextUtils.isEmpty(result)) {

                // Strips the leading "name." so children see their own path, e.g. "list.title"
                // becomes "title"; the first child with a non-empty answer wins.
                String newPath = path.replaceFirst(this.getName() + "\\.", "");
                Iterator iterator = this.children.iterator();

                while (iterator.hasNext()) {
                    UiComponent child = (UiComponent) iterator.next();
                    result = child.getDataValue(newPath);
                    if (!TextUtils.isEmpty(result)) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    public void clearChildren() {
        this.children.clear();
    }

    public void clearViewCache() {
        this.viewChildMap.clear();
    }

    @Override
    public View createView(CcmdActivity activity, JsonData node) {
        // The activity is set before the view is built so builders and children can use it.
        this.setActivity(activity);
        this.resolveScrollElement();
        // resolveView sorts the children first, so every builder sees them in childOrder order.
        View view = this.resolveView((View) null, node);
        ViewTreeObserver vto = view.getViewTreeObserver();

        // Stays registered after firing; later layouts call nothing until a new pendingCallback is
        // set.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (ComponentGroup.this.pendingCallback != null) {
                    ComponentGroup.this.pendingCallback.onLayoutComplete();
                }
                ComponentGroup.this.pendingCallback = null;
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);
        this.viewWrapper = new ViewWrapper(view, this);
        applyBackImage();
        // Must follow the wrapper assignment, since pushData reads the wrapper's view to decide
        // whether to add a ScrollLayoutListener.
        this.pushData(node);
        return this.viewWrapper.getView();
    }

    protected void resetSelection() {
        this.scrollOffset = 0;
        this.scrollRange = 0;
        this.firstChildIndex = 0;
        this.selectedChildName = "";
        this.selectedChildIndex = 0;
        this.needsLayout = true;
    }

    /**
     * Requires firstChild to be set, which happens only when resolveView ran for a bound group
     * that had children. The first call for a view clones the template from its original data,
     * adds the clone as a child and caches it; later calls for the same view return that cached
     * child.
     */
    public UiComponent getChildForView(View view, int index) {
        UiComponent child;
        if (!this.viewChildMap.containsKey(view)) {
            JsonData datum = new JsonData(this.firstChild.getOriginalData().toString());
            child = UiComponent.create(datum, this);
            child.setActivity(this.getActivity());
            this.viewChildMap.put(view, child);
            this.addChild(child);
        } else {
            child = (UiComponent) this.viewChildMap.get(view);
        }

        return child;
    }

    public void destroyChildren() {
        if (this.getChildren() != null) {
            Iterator iterator = this.getChildren().iterator();

            while (iterator.hasNext()) {
                UiComponent child = (UiComponent) iterator.next();
                // Content pages detach their scroll view before the common detachView call.
                if (child instanceof ContentPage) {
                    ((ContentPage) child).detachScrollView();
                }

                child.detachView();
            }

        }
    }

    /**
     * The findChildById method in the ComponentGroup class is responsible for
     * searching and retrieving a child component within the UI component hierarchy
     * based on its instance tag.
     */

    public UiComponent findChildById(int instanceTag) {
        if (this.children == null) {
            return null;
        } else {
            Iterator iterator = this.children.iterator();

            while (iterator.hasNext()) {
                UiComponent child = (UiComponent) iterator.next();
                if (child.getInstanceTag() == instanceTag) {
                    return child;
                }
            }

            return null;
        }
    }

    /**
     * Depth-first: each child not named in excluded is asked itself first, then its own children
     * if it is a group, and the first match found is returned. excluded must not be null.
     */
    public UiComponent findChildByName(String name, HashSet excluded) {
        if (this.children == null) {
            return null;
        } else {
            UiComponent result = null;
            Iterator iterator = this.children.iterator();

            while (iterator.hasNext()) {
                UiComponent next = (UiComponent) iterator.next();
                if (excluded.contains(next.getName())) {
                    continue;
                }
                result = next.findByName(name, excluded);
                if (result == null && next instanceof ComponentGroup) {
                    result = ((ComponentGroup) next).findChildByName(name, excluded);
                }

                if (result != null) {
                    break;
                }
            }

            return result;
        }
    }

    public List getChildren() {
        return this.children;
    }

    public ComponentGroup getParentGroup() {
        return this.parentGroup;
    }

    /**
     * The pushData method in the ComponentGroup class is responsible for pushing
     * data to the UI component hierarchy.
     */

    @Override
    public void pushData(JsonData datum) {
        super.pushData(datum);
        // Only unbound groups whose view is a ScrollView get the listener; it removes itself after
        // its first run, but each call here adds a new one.
        if (!this.hasBinding() && this.getViewWrapper() != null && this.getViewWrapper().getView() != null && this.getViewWrapper().getView() instanceof ScrollView) {
            this.getViewWrapper().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this));
        }
    }

    public int getTargetIndex() {
        return this.targetIndex;
    }

    @Override
    public void onDataChanged(JsonData json) {
        super.onDataChanged(json);
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            child.onDataChanged(json);
        }

    }

    public UiComponent getFirstChild() {
        return this.firstChild;
    }

    /**
     * Returns the same list it was given, after the element cache has been handed it along with
     * childOrder.
     */
    public List registerChildren(List list) {
        PageElementCache.Companion.collectElements(list, this.getData().getList("children"), this.childOrder, this);
        return list;
    }

    public boolean isAttachedToParent() {
        return this.attachedToParent;
    }

    public boolean isCarousel() {
        return this.isCarousel;
    }

    @Override
    public void setActivity(CcmdActivity activity) {
        super.setActivity(activity);

        UiComponent child;
        // The update clause runs after the body has read the next child, so each child gets the
        // activity after the group itself.
        for (Iterator iterator = this.children.iterator(); iterator.hasNext(); child.setActivity(activity)) {
            child = (UiComponent) iterator.next();
        }

    }

    public void removeChild(UiComponent child) {
        if (this.children.contains(child)) {
            this.children.remove(child);
            this.removedChildren.add(child);
        }
    }

    @Override
    public void setCurrentIndex(int index) {
        super.setCurrentIndex(index);

        UiComponent child;
        for (Iterator iterator = this.getChildren().iterator(); iterator.hasNext(); child.setCurrentIndex(index)) {
            child = (UiComponent) iterator.next();
        }

    }

    public boolean selectChildByTag(int tag) {
        UiComponent child = this.findChildById(tag);
        if (child == null) {
            return false;
        } else {
            this.selectChild(child);
            return true;
        }
    }

    /**
     * Stores the child's name and instance tag, selects the child, tells the parent the index,
     * then calls the onChildSelected hook with that tag; the result is always true.
     */
    public boolean selectChild(UiComponent child) {
        this.selectedChildName = child.getName();
        this.selectedChildIndex = child.getInstanceTag();
        child.select();
        this.notifyParentIndex();
        this.onChildSelected(this.selectedChildIndex);
        return true;
    }

    /**
     * Unlike selectChild, only stores the index and calls the hook; no child is selected.
     */
    public boolean setTargetIndex(int index) {
        this.targetIndex = index;
        this.onChildSelected(this.targetIndex);
        return true;
    }

    public void attachToParent(ComponentGroup parent) {
        this.attachedToParent = true;
        this.parentGroup = parent;
    }

    public void applyViewToChildren(View view) {
        // A bound group does not take the view itself, but its children still do; container
        // children pass it on to their own children.
        if (!this.hasBinding()) {
            super.attachViewWrapper(view);
        }

        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            if (child.isContainer()) {
                ((ComponentGroup) child).applyViewToChildren(view);
            } else {
                child.attachViewWrapper(view);
            }
        }

    }

    public void initialize() {
    }

    public void sortChildren() {
        if (!this.children.isEmpty()) {
            // Fast check on the printed key set before rewriting templated keys.
            if (this.childOrder.keySet().toString().contains("|~")) {
                this.childOrder.keySet().forEach((item) -> {
                    this.registerSortKey((String) item);
                });
            }

            try {
                // CopyOnWriteArrayList sorts a copy, so if a comparison throws, the list keeps its
                // previous order and the error is only logged.
                this.children.sort((Comparator<UiComponent>) (uiComponent, uiComponent2) -> {
                    return this.compareChildren(uiComponent, uiComponent2);
                });
            } catch (Exception e) {
                Logger.log(logTag, e.toString());
            }

        }
    }

    public void onChildSelected(int index) {
    }

    @Override
    public void setAnalyticsTag(String tag) {
        super.setAnalyticsTag(tag);
        // One shared node marking first page load is pushed to the group and then to each child
        // with the new tag.
        JsonData clonedState = new JsonData();
        clonedState.putBoolean("isFirstTimePageLoad", true);
        this.pushData(clonedState);
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            child.setAnalyticsTag(tag);
            child.pushData(clonedState);
        }

    }

    public void updateScrollPosition(ScrollView scrollView) {
        if (!this.isVisibleState()) {
            return;
        }

        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            child.reportVisible(scrollView);
        }

    }

    @Override
    public void detachView() {
        super.detachView();
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            child.detachView();
        }

    }

    @Override
    public boolean updateData(String[] paramPaths, String[] stringValues) {
        boolean changed = super.updateData(paramPaths, stringValues);
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            // Every child re-reads style and text from its own data and redraws, whether or not
            // the group's update reported a change.
            child.readStyle(child.data);
            child.readText(child.data);
            child.refreshView();
        }

        return changed;
    }

    @Override
    public void reportScrollVisible(ScrollView v) {
        // A group not in its visible state reports nothing, for itself or its children.
        if (!this.isVisibleState()) {
            return;
        }

        super.reportScrollVisible(v);
        Iterator iterator = this.children.iterator();

        while (iterator.hasNext()) {
            UiComponent child = (UiComponent) iterator.next();
            child.reportScrollVisible(v);
        }

    }
}
