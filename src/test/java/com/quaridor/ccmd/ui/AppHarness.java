package com.quaridor.ccmd.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import accesstoken.AccessTokenManager;

import androidx.core.app.JobIntentService;

import apiserver.StubApiServer;

import androidx.fragment.app.Fragment;

import app.action.ActionDispatcher;
import app.actiondata.AppConfig;
import app.actiondata.ContentCache;
import app.actiondata.AppDataStore;
import app.crypto.ConfigManager;
import app.rewards.UserSession;
import app.actiondata.JsonData;

import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.DataTools;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its manifest does (splash, then CcmdActivity) and brings it to the started,
 * visible state; pages never resume, as PageFragment.onResume's check aborts there.
 * Robolectric's JobScheduler keeps the content job without running it, so it is run here.
 */
public final class AppHarness {
    public final CcmdActivity activity;

    public AppHarness(String apiBaseUrl) throws Exception {
        this(apiBaseUrl, "");
    }

    /** With a content URL, the app is started as with the debugJsonSourceURL extra. */
    public AppHarness(String apiBaseUrl, String contentUrl) throws Exception {
        this(apiBaseUrl, contentUrl, new Intent(Intent.ACTION_MAIN));
    }

    /** Launched by the given intent (a link in its data, as the system hands one to the launcher). */
    public AppHarness(String apiBaseUrl, String contentUrl, Intent launch) throws Exception {
        // Robolectric does not create the manifest's content providers by itself
        Robolectric.setupContentProvider(PicassoProvider.class, "com.outsitenetworks.citgo.com.squareup.picasso");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).create().start().postCreate(null).visible();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        if (!contentUrl.isEmpty()) {
            next.putExtra("debugJsonSourceURL", contentUrl);
        }
        activity = Robolectric.buildActivity(CcmdActivity.class, next).create().start().postCreate(null).visible().get();
        Intent fetch = new Intent(ContentRepoServiceKotlin.ACTION_FETCH_CONTENT)
                .putExtra("com.quaridor.ccmd.data.extra.REPO_TYPE", "RepoTypeRemote")
                .putExtra("com.quaridor.ccmd.data.extra.REMOTE_URL", contentUrl)
                .putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", "{}");
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        ContentRepoServiceKotlin service = Robolectric.setupService(ContentRepoServiceKotlin.class);
        // off the main thread, as JobIntentService runs its work
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, fetch);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        waitFor(() -> !worker.isAlive());
        // the content's configuration, with the API base URLs pointed at the stub server
        ContentCache content = ContentCache.getInstance();
        List<JsonData> config = new ArrayList<>();
        for (Object name : content.components.keySet()) {
            if (name.toString().startsWith("AppConfiguration")) {
                config.add(content.getComponent(name.toString(), null, activity).getOriginalData());
            }
        }
        config.addAll(Arrays.asList(new JsonData("{\"name\":\"apiBaseUrl\",\"value\":\"" + apiBaseUrl + "\"}"),
                new JsonData("{\"name\":\"paymentBaseUrl\",\"value\":\"" + apiBaseUrl + "pay/\"}")));
        AppConfig.loadConfig(config);
        ShadowLooper.idleMainLooper();
        stepsAfterResumeCheck();
    }

    /** Starts the stub server, then the app with a member signed in or with no one signed in. */
    public static AppHarness start(StubApiServer server, boolean signedIn) throws Exception {
        return start(server, signedIn, new Intent(Intent.ACTION_MAIN));
    }

    public static AppHarness start(StubApiServer server, boolean signedIn, Intent launch) throws Exception {
        server.start(0);
        if (signedIn) {
            AccessTokenManager.getInstance().storeMemberTokens(
                    "{\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":3600}}");
        } else {
            UserSession.UserHolder.clearSessionData();
        }
        return new AppHarness(server.baseUrl(), "", launch);
    }

    /** What PageFragment.onResume does after its check, taken here since pages never resume. */
    public void stepsAfterResumeCheck() {
        ConfigManager.Companion.getInstance().setValue("GOTOINPROGRESS", "success");
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PageFragment) {
                ActionDispatcher.updateActionStatus(new JsonData(fragment.getArguments().getString("goToActionData")), "success");
            }
        }
        AppDataStore.getInstance().enableBroadcasts();
    }

    public <T extends View> T view(String name) {
        return activity.getWindow().getDecorView().findViewWithTag(name);
    }

    public String text(String name) {
        View v = view(name);
        return v instanceof TextView ? ((TextView) v).getText().toString() : v == null ? null : ((TextView) ((android.view.ViewGroup) v).getChildAt(0)).getText().toString();
    }

    public void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }

    /** Taps a view and lets the app work (requests run on other threads) until the condition holds. */
    public void tap(String name, BooleanSupplier until) throws InterruptedException {
        view(name).performClick();
        waitFor(until);
        stepsAfterResumeCheck();
    }

    /** The app's own project content, to change before serving it. */
    public static JSONObject project() throws Exception {
        return new JSONObject(DataTools.readFile("App.json", RuntimeEnvironment.getApplication()));
    }

    /** Starts the stub server serving the project with the app's components, for an app started from its "content" address. */
    public static void serve(StubApiServer server, JSONObject project) throws Exception {
        server.start(0);
        server.setContent(new JSONObject().put("projectContent", project)
                .put("components", new JSONObject(DataTools.readFile("Default_Component.json", RuntimeEnvironment.getApplication()))).toString());
    }

    public static void waitFor(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        } while (!until.getAsBoolean() && System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
