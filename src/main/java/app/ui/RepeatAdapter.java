/*
 * Fills a RecyclerView with views built from a form's components, in one of two modes chosen by
 * isAttachedToParent. When attached, the row count follows the parent group's children and every
 * row shows the form's first child, the target row using its child view; otherwise row i shows the
 * form's child i. Row views are rebuilt on each bind.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiComponent;

import app.actiondata.JsonData;

public class RepeatAdapter extends RecyclerView.Adapter {
    private ContentPage form;
    private JsonData formOwnerView;

    public RepeatAdapter(JsonData formOwnerView, ContentPage form) {
        this.formOwnerView = formOwnerView;
        this.form = form;
    }

    public void bindView(RepeatViewHolder holder, int position) {
        // Attached mode counts parent-group children but renders only the form's first child, so
        // the form needs at least one child.
        if (this.form.isAttachedToParent()) {
            // Every row renders the form's first child; the target row uses its alternate view.
            UiComponent element = (UiComponent)this.form.getChildren().get(0);
            // Cleared first so a recycled row never keeps the previous view.
            holder.container.removeAllViews();

            View elementView;
            if (this.form.getTargetIndex() == position) {
                elementView = element.createChildView(this.form.getActivity(), this.formOwnerView);
            } else {
                elementView = element.createView(this.form.getActivity(), this.formOwnerView);
            }

            // A null view leaves the row empty.
            if (elementView != null) {
                holder.container.addView(elementView);
            }
        } else {
            // Detached mode indexes the form's own children, matching getItemCount.
            UiComponent element = (UiComponent)this.form.getChildren().get(position);
            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }

            holder.container.addView(element.createView(this.form.getActivity(), this.formOwnerView));
        }

    }

    @Override
    public RepeatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup container;
        if(Integer.parseInt("0") != 0)
        {
            container = null;
        }else {
            container = this.form.createContainer(parent.getContext());
        }
        return new RepeatViewHolder(container);
    }

    @Override
    public int getItemCount() {
        // Both counts are read live on every call rather than cached.
        return this.form.isAttachedToParent() ? this.form.getParentGroup().getChildren().size() : this.form.getChildren().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindView((RepeatViewHolder)holder, position);
    }

    public static class RepeatViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public RepeatViewHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }
    }


}
