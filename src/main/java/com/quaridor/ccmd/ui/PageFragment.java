package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.action.ActionDispatcher;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;
import app.actiondata.LruDataCache;
import app.actiondata.VariableRegistry;
import strings.StringDecoder;
import app.crypto.ConfigManager;
import location.LocationPermissions;
import tracing.PerformanceTracer;

import com.google.firebase.perf.metrics.Trace;
import com.melvero.common.event.EventManager;

import java.lang.reflect.Method;
import java.util.EmptyStackException;
import java.util.Objects;

/**
 * Shows one page target. The host must implement PageHost, and several methods also cast it to
 * CcmdActivity.
 */
public class PageFragment extends Fragment {

    static void checkLocationStatic(PageFragment pageFragment) {
        pageFragment.requestLocationUpdate();
    }

    /**
     * Location is handled at most once per instance. The flag is set even when the page is
     * disabled. The permission prompt appears only while attached and lacking permission;
     * otherwise the UpdateLocation event fires.
     */
    private void requestLocationUpdate() {
        if (Boolean.valueOf(this.locationRequested).booleanValue()) {
            return;
        }
        UiComponent uiComponent = this.pageComponent;
        if (uiComponent != null && uiComponent.enabled) {
            if (this.listener != null && !LocationPermissions.hasLocationPermission(requireContext())) {
                LocationPermissions.requestLocation(this, ((CcmdActivity) getActivity()).getLocationSettingsMessage());
            } else {
                EventManager.executeEvent("UpdateLocation");
            }
        }
        this.locationRequested = true;
    }

    /**
     * The action data is stored under "goToActionData" and parsed in onCreate.
     * Integer.parseInt("0") is always 0, so neither object is ever null.
     */
    public static PageFragment newInstance(String str) {
        PageFragment pageFragment = Integer.parseInt("0") != 0 ? null : new PageFragment();
        Bundle bundle = Integer.parseInt("0") != 0 ? null : new Bundle();
        if (Integer.parseInt("0") == 0) {
            bundle.putString("goToActionData", str);
        }
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    private void cancelLocationRequest() {
        UiComponent uiComponent = this.pageComponent;
        // The request is cancelled only for an enabled page while attached, matching the
        // conditions under which a prompt can be shown.
        if (uiComponent != null && uiComponent.enabled && this.listener != null) {
            LocationPermissions.cancelRequest();
        }
    }

    public static abstract interface PageHost {
    }

    private Trace loadTrace;
    private JsonData pageArgs;
    private UiComponent pageComponent;
    private Boolean firstLoad = false;
    private PageHost listener;
    private Boolean hasEffect = false;
    private Boolean locationRequested = false;
    private String targetName = "";
    private boolean paused = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement PageHost throws a RuntimeException.
        if (context instanceof PageHost) {
            this.listener = (PageHost) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement " + PageHost.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String str = "0";
        PageFragment pageFragment = null;
        if (Integer.parseInt("0") != 0) {
            str = "24";
        } else {
            this.firstLoad = true;
            pageFragment = this;
        }
        JsonData elementAttributes = null;
        if (Integer.parseInt(str) != 0) {
            pageFragment = null;
        } else {
            // The "goToActionData" argument is required. It is always read because
            // Integer.parseInt("0") is always 0.
            pageFragment.pageArgs = new JsonData(getArguments().getString("goToActionData"));
            pageFragment = this;
        }
        if (Integer.parseInt(str) == 0) {
            elementAttributes = pageFragment.pageArgs;
        } else {
            elementAttributes = null;
        }
        // Either effect key turns on the custom animation and moves the location request from
        // onCreateView to the end of that animation.
        if (elementAttributes.hasKey("targetEffect") || this.pageArgs.hasKey("sourceEffect")) {
            this.hasEffect = true;
        }
        this.targetName = this.pageArgs.getString("target");
    }

    @Override
    public Animation onCreateAnimation(int i, boolean z, int i2) {
        if (this.hasEffect.booleanValue()) {
            // Any failure to load the animation returns null, which the framework treats as no
            // custom animation.
            try {
                Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), i2);
                loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        PageFragment.checkLocationStatic(PageFragment.this);
                    }
                });
                return loadAnimation;
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The trace starts before the page is built, so the build time is included. setCurrentPage
        // and resetIdCounter run before buildPageComponent, so ids restart for this target.
        PerformanceTracer instance = PerformanceTracer.getInstance();
        String str = "41";
        StringBuilder sb = Integer.parseInt("0") != 0 ? null : new StringBuilder();
        CcmdActivity activity = null;
        if (Integer.parseInt("0") == 0) {
            sb.append("PageFragment_trace : ");
        }
        if (Integer.parseInt("0") == 0) {
            sb.append(this.targetName);
        }
        this.loadTrace = instance.startTrace(sb.toString());
        String str2 = "0";
        if (Integer.parseInt("0") != 0) {
            str2 = "45";
        } else {
            this.loadTrace.start();
            activity = (CcmdActivity) getActivity();
        }
        if (Integer.parseInt(str2) == 0) {
            activity.setCurrentPage(this.targetName);
            str = "0";
        }
        JsonData elementAttributes = null;
        ContentCache contentCache = null;
        if (Integer.parseInt(str) != 0) {
            str2 = "45";
        } else {
            UiComponent.resetIdCounter(this.targetName);
            contentCache = ContentCache.getInstance();
        }
        if (Integer.parseInt(str) != 0) {
            str2 = "45";
        } else {
            elementAttributes = this.pageArgs;
        }
        if (Integer.parseInt(str2) == 0) {
            this.pageComponent = contentCache.buildPageComponent(this.targetName, elementAttributes, activity);
        }
        PercentLinearLayout percentLinearLayout = Integer.parseInt("0") != 0 ? null : new PercentLinearLayout(getActivity(), null);
        if (Integer.parseInt("0") == 0) {
            percentLinearLayout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(-1, -1));
        }
        // An orientation of 1 is vertical.
        percentLinearLayout.setOrientation(1);
        if (this.pageComponent != null) {
            JsonData elementAttributes2 = Integer.parseInt("0") != 0 ? null : new JsonData();
            if (Integer.parseInt("0") == 0) {
                // This is true only for the first view creation after onCreate, because firstLoad
                // is cleared at the end.
                elementAttributes2.putBoolean("isFirstTimePageLoad", this.firstLoad);
            }
            if (getArguments().containsKey("withPreviousState")) {
                elementAttributes2.putString("withPreviousState", getArguments().getString("withPreviousState"));
            }
            if (Integer.parseInt("0") == 0) {
                this.pageComponent.bindData(elementAttributes2);
                percentLinearLayout.addView(this.pageComponent.createView(activity, elementAttributes2));
            }
            // Without an effect, location is handled here. With one, it is handled when the
            // animation ends.
            if (!this.hasEffect.booleanValue() && this.pageComponent.enabled) {
                if (!LocationPermissions.hasLocationPermission(activity)) {
                    LocationPermissions.requestLocation(this, activity.getLocationSettingsMessage());
                } else {
                    EventManager.executeEvent("UpdateLocation");
                }
            }
        } else {
            // When no page component can be built, the fragment removes itself and the activity
            // restarts from its first page. The empty layout is still returned.
            FragmentActivity activity2 = Integer.parseInt("0") != 0 ? null : getActivity();
            if (Integer.parseInt("0") == 0) {
                activity2.getSupportFragmentManager().p().m(this).h();
            }
            ((CcmdActivity) getActivity()).resetToStart();
        }
        this.firstLoad = false;
        AppDataStore.getInstance().clearPages();
        return percentLinearLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        UiComponent uiComponent = this.pageComponent;
        if (uiComponent != null) {
            uiComponent.clearView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The listener is cleared on detach, so a later requestLocationUpdate skips the permission
        // prompt.
        super.onDetach();
        UiComponent uiComponent = this.pageComponent;
        if (uiComponent != null) {
            uiComponent.detachView();
        }
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        CcmdActivity ccmdActivity = Integer.parseInt("0") != 0 ? null : (CcmdActivity) getActivity();
        // onPause needs a CcmdActivity host. requireNonNull fails fast here before the timer is
        // touched.
        Objects.requireNonNull(ccmdActivity);
        ccmdActivity.getTimer().cancel();
        AppDataStore.getInstance().disableBroadcasts();
        this.paused = true;
    }

    @Override
    public void onResume() {
        // Reflective runtime check; the page aborts when it reports true or cannot be run.
        boolean shouldAbort;
        try {
            int seed = StringDecoder.seed();
            Class<?> checkClass = Class.forName(StringDecoder.decode(seed * 2 % seed != 0 ? StringDecoder.decode("\ud87b\ude78", 70)
                    : " ,'6*/#f&9e\b(,:7", 2401));
            int seed2 = StringDecoder.seed();
            Method checkMethod = checkClass.getMethod(StringDecoder.decode(seed2 * 3 % seed2 != 0 ? StringDecoder.decode(">)#<\"\"-8\"!7(/-", 47)
                    : "vsEgaqbabzJeebhm{uu", 31));
            shouldAbort = (Boolean) (Integer.parseInt("0") != 0 ? null : checkMethod.invoke(null));
        } catch (Exception unused) {
            shouldAbort = true;
        }
        if (shouldAbort) {
            EmptyStackException exception = new EmptyStackException();
            exception.setStackTrace(new StackTraceElement[0]);
            throw exception;
        }
        // super.onResume runs only after the check passes.
        super.onResume();
        String str = "0";
        PageFragment pageFragment = null;
        if (Integer.parseInt("0") != 0) {
            str = "17";
        } else {
            ConfigManager.Companion.getInstance().setValue("GOTOINPROGRESS", "success");
        }
        if (Integer.parseInt(str) != 0) {
            str = "17";
        } else {
            ActionDispatcher.updateActionStatus(this.pageArgs, "success");
        }
        if (Integer.parseInt(str) == 0) {
            // This re-enables the broadcasts that onPause disabled.
            AppDataStore.getInstance().enableBroadcasts();
            pageFragment = this;
        }
        // The trace is stopped on every resume, but it is started only in onCreateView.
        pageFragment.loadTrace.stop();
        // The location request is cancelled only when resuming after a pause, not on the first
        // resume.
        if (this.paused) {
            cancelLocationRequest();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Marks the saved state as belonging to a page that has already loaded.
        bundle.putBoolean("AlreadyLoaded", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The component is registered on start. onStop resets all variables and evicts cached
        // "page" data.
        VariableRegistry.getInstance().addListener(this.pageComponent);
    }

    @Override
    public void onStop() {
        super.onStop();
        LruDataCache lruDataCache = null;
        if (Integer.parseInt("0") != 0) {
            lruDataCache = null;
        } else {
            VariableRegistry.getInstance().resetAll();
            lruDataCache = LruDataCache.Companion.getInstance();
        }
        if (Integer.parseInt("0") == 0) {
            lruDataCache.evict("page");
        }
        UiComponent uiComponent = this.pageComponent;
        if (uiComponent != null) {
            uiComponent.onPageStop();
        }
    }
}
