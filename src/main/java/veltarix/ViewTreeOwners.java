package veltarix;

import android.view.View;

import runtime.Checks;

public abstract class ViewTreeOwners {
    /**
     * Stores the owner as a tag on the view under TagIds.viewTreeOwner.
     */
    public static final void setViewTreeOwner(View view, ViewWrapper owner) {
        Checks.checkNotNullParameter(view, "<this>");
        view.setTag(TagIds.viewTreeOwner, owner);
    }
}
