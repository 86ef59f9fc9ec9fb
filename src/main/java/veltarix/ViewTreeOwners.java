package veltarix;

import android.view.View;

import androidx.savedstate.R;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeOwners {
    /**
     * Stores the owner as a tag on the view under R.id.view_tree_saved_state_registry_owner.
     */
    public static final void setViewTreeOwner(View view, SavedStateRegistryOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(R.id.view_tree_saved_state_registry_owner, owner);
    }
}
