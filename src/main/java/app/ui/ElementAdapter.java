/*
 * Drives a RecyclerView of repeated form rows whose count is read from a shared data store,
 * binding each row to a form component and wiring nested lists inside rows. The constructor
 * derives an indexed data path and a counter key from the form's display name, then loadCount
 * reads the row count stored under that path. Each bind writes the row position into the shared
 * VariableRegistry counter before resolving the row's selected path, which then names nested
 * adapters and tags the component. refreshAll walks a view tree so every list found reloads its
 * count.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.action.UiUtils;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.ui2.ContentScreen;
import app.ui2.TabGroup;

import com.quaridor.ccmd.ui.ComponentGroup;
import com.quaridor.ccmd.ui.PageContainerView;
import com.quaridor.ccmd.ui.UiComponent;
import com.outsitenetworks.citgo.R;

public class ElementAdapter extends RecyclerView.Adapter {
    /**
     * Row count returned by getItemCount; only loadCount sets it, from the value stored under
     * path.
     */
    private int itemCount;
    private ContentPage form;
    private String name;
    /**
     * Last dot-separated segment of the form's display name; the registry counter slot that holds
     * the row position being bound.
     */
    private String key;
    /**
     * Form display name with the indexed name substituted in; used as the data-store key for the
     * count and as the input to resolveSelectedPath.
     */
    private String path;
    private JsonData formOwner;


    public ElementAdapter(JsonData formOwnerView, String name, ContentPage form) {
        this.formOwner = formOwnerView;
        this.form = form;
        this.name = name;

        // Replace the index-free form of the name inside the form's path with the indexed name.
        String path = name.replaceAll("\\[[0-9]*\\]", "");
        // For name "list[3]" and display name "root.list.row", stripping gives "list" and the
        // result is "root.list[3].row"; empty brackets are stripped too.
        this.path = this.form.getDisplayName().replace(path, this.name);

        // With no dot, lastIndexOf gives -1 and the whole display name becomes the key; for
        // "root.list.row" the key is "row".
        key = this.form.getDisplayName().substring(this.form.getDisplayName().lastIndexOf(".") + 1);
        // Resets this key's counter before the count is loaded.
        VariableRegistry.getInstance().putCounter(this.key, 0);
        this.loadCount();
    }

    /**
     * Searches a row's component tree and gives each matching RecyclerView, found in the row by
     * the component's name as view tag, a new adapter named by this row's resolved path.
     */
    private void bindNested(View container, UiComponent uiComponent, String selectedPath) {
        // The else branch runs only for a TabGroup, ContentScreen or PageContainerView with a
        // non-empty display name; any other ComponentGroup is descended into, and anything else is
        // ignored.
        if (!(uiComponent instanceof TabGroup) && !(uiComponent instanceof ContentScreen) && !(uiComponent instanceof PageContainerView) || TextUtils.isEmpty(uiComponent.getDisplayName())) {
            if (uiComponent instanceof ComponentGroup) {
                ComponentGroup componentGroup = (ComponentGroup)uiComponent;

                for(int i = 0; i < componentGroup.getChildren().size(); ++i) {
                    this.bindNested(container, (UiComponent)componentGroup.getChildren().get(i), selectedPath);
                }
            }
        } else {
            RecyclerView recyclerView = (RecyclerView)container.findViewWithTag(uiComponent.getName());
            // If the row has no view with that tag, the component stays unbound.
            if (recyclerView != null) {
                ContentPage contentPage = (ContentPage)uiComponent;
                // The nested adapter's constructor resets its own counter and loads its count from
                // a path built from selectedPath.
                recyclerView.setAdapter(new ElementAdapter(this.formOwner, selectedPath, contentPage));
            }
        }

    }

    /**
     * Depth-first walk: each RecyclerView met recounts from the store and redraws, and since a
     * RecyclerView is also a ViewGroup its current children are walked too, reaching lists nested
     * inside rows.
     */
    public void refreshAll(View container) {
        if (container instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView)container;
            ElementAdapter tempAdapter = (ElementAdapter) recyclerView.getAdapter();
            tempAdapter.loadCount();
            tempAdapter.notifyDataSetChanged();
        }

        if (container instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)container;

            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                this.refreshAll(viewGroup.getChildAt(i));
            }
        }
    }

    public void bindElement(ElementViewHolder holder, int position) {
        VariableRegistry registry = VariableRegistry.getInstance();
        // Stored ahead of resolveSelectedPath so the registry is in this row's state when the path
        // is resolved.
        registry.putCounter(this.key, position);

        registry = VariableRegistry.getInstance();
        String selectedPath = registry.resolveSelectedPath(this.path);

        ViewGroup container;

        if (holder instanceof ContainerViewHolder) {
            ContainerViewHolder containerHolder = (ContainerViewHolder)holder;
            this.bindNested(containerHolder.container, containerHolder.element, selectedPath);

            StringBuilder sb = new StringBuilder();
            sb.append(this.form.getDisplayName());
            // For row 4 the cursor tag reads "root.list.row[selected]:4".
            sb.append("[selected]:");
            sb.append(position);
            containerHolder.container.setTag(R.id.selected_cursor_tag, sb.toString());
            container = containerHolder.container;
        } else if (holder instanceof PlainViewHolder) {
            PlainViewHolder plainHolder = (PlainViewHolder)holder;

            StringBuilder sb = new StringBuilder();
            sb.append(this.form.getDisplayName());
            sb.append("[selected]:");
            sb.append(position);
            plainHolder.container.setTag(R.id.selected_cursor_tag, sb.toString());
            container = plainHolder.container;
        } else {
            // A bare ElementViewHolder, made when the form has no first child, has no container
            // here.
            container = null;
        }

        // Only the first row gets the top padding view, inserted ahead of the row content.
        // A recycled row drops the spacer it got as row 0.
        View first = container != null ? container.getChildAt(0) : null;
        if (first != null && "paddingT".equals(first.getTag())) {
            container.removeViewAt(0);
        }
        // A null padding view adds nothing, so row 0 then has no spacer.
        View padding = position == 0 ? this.form.createPaddingView("paddingT") : null;
        if (padding != null) {
            padding.setTag("paddingT");
            container.addView(padding, 0);
        }

        // The form picks the component for this row from the container and position; a null result
        // leaves the row's views unattached.
        UiComponent element = this.form.getChildForView(container, position);
        if (holder instanceof PlainViewHolder) {
            ((PlainViewHolder) holder).container.setTag(R.id.view_element_tag, element);
        }

        if (element != null) {
            // A group spreads the container over its children; a single component wraps the
            // container directly.
            if (element instanceof ComponentGroup) {
                ((ComponentGroup) element).applyViewToChildren(container);
            } else {
                element.attachViewWrapper(container);
            }

            element.setAnalyticsTag(selectedPath);
        }

    }

    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a new container from the form holding a view built from the form's first
        // child; the holder type returned decides how bindElement treats the row.
        ViewGroup container = this.form.createContainer(parent.getContext());
        ElementViewHolder holder = new ElementViewHolder(container);
        UiComponent uiComponent = this.form.getFirstChild();

        if (uiComponent != null) {
            // Components with an editable descendant are kept in a ContainerViewHolder so
            // bindElement can wire their nested lists.
            if (UiUtils.hasEditableChild(uiComponent)) {
                ComponentGroup group = (ComponentGroup) uiComponent;
                container.addView(group.createView(this.form.getActivity(), this.formOwner));
                holder = new ContainerViewHolder(container, uiComponent);
            } else {
                container.addView(uiComponent.createView(this.form.getActivity(), this.formOwner));
                holder = new PlainViewHolder(container);
            }
        }

        return holder;
    }

    /**
     * Reads the string stored under path: empty or null gives 0, "5" gives 5, and a non-numeric
     * value is logged and keeps the previous count.
     */
    public void loadCount() {
        VariableRegistry registry = VariableRegistry.getInstance();
        registry.resolveSelectedPath(this.path);

        AppDataStore store = AppDataStore.getInstance();
        String count = store.getString(this.path);
        if (!TextUtils.isEmpty(count)) {
            try {
                this.itemCount = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.itemCount = 0;
        }

        // Runs after every reload, whatever the parse outcome.
        this.form.clearViewCache();
    }

    @Override
    public int getItemCount() {
        // Stays at the last loaded value until loadCount runs again, for example through
        // refreshAll.
        return this.itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder, which returns only ElementViewHolder instances.
        this.bindElement((ElementViewHolder)holder, position);
    }

    /**
     * Holder for rows whose component has editable children; keeps the component for bindNested on
     * each bind.
     */
    public static class ContainerViewHolder extends ElementViewHolder {
        ViewGroup container;
        UiComponent element;

        public ContainerViewHolder(ViewGroup container, UiComponent element) {
            super(container);
            this.container = container;
            this.element = element;
        }
    }

    /**
     * Holder for other rows; bindElement stores the row's component on its container under
     * view_element_tag.
     */
    public static class PlainViewHolder extends ElementViewHolder {
        ViewGroup container;

        public PlainViewHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }
    }

    static class ElementViewHolder extends RecyclerView.ViewHolder {
        public ElementViewHolder(View itemView) {
            super(itemView);
        }
    }
}
