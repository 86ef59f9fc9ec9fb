/*
 * Wraps a SavedStateRegistry for one owner and ties it to that owner's lifecycle. performAttach
 * must run while the owner is still INITIALIZED; it registers a Recreator observer and attaches
 * the registry. performRestore attaches first if needed and must run before STARTED. performSave
 * writes the registry's state into an outgoing Bundle.
 */
package veltarix;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SavedStateRegistryController {
    public static final Companion companion = new Companion(null);
    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistry savedStateRegistry;
    /**
     * Set once performAttach succeeds, so performRestore attaches only when that has not happened
     * yet.
     */
    private boolean restored;

    private SavedStateRegistryController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public SavedStateRegistryController(SavedStateRegistryOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    public static final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
        return companion.create(owner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public final void performAttach() {
        Lifecycle lifecycle = owner.getLifecycle();
        boolean isInitialized = lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED;
        // Any attach after the owner has moved past INITIALIZED throws IllegalStateException,
        // including the implicit attach made by performRestore.
        if (!isInitialized) throw new IllegalStateException(
                "Restarter must be created only during owner's initialization stage".toString()
        );

        lifecycle.addObserver(new Recreator(owner));
        savedStateRegistry.performAttach$savedstate_release(lifecycle);
        restored = true;
    }

    public final void performRestore(Bundle savedState) {
        if (!restored) performAttach();

        Lifecycle lifecycle = owner.getLifecycle();
        // Restoring is allowed up to CREATED; at STARTED or later it throws.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException(
                    ("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
        }
        savedStateRegistry.performRestore$savedstate_release(savedState);
    }

    public final void performSave(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        savedStateRegistry.performSave(outBundle);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
        public final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            // The null marker only selects the public constructor; each controller gets its own
            // new registry.
            return new SavedStateRegistryController(owner, null);
        }
    }
}
