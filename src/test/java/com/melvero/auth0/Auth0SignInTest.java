package com.melvero.auth0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import accesstoken.AccessTokenManager;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.auth0.android.management.UsersAPIClient;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in with the Auth0 module from the Login page; the sign-in service's web login is the stand-in's. */
public class Auth0SignInTest extends AppTestCase {

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void aMemberSignedInWithAuth0LandsOnTheHomePage() throws Exception {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String idToken = part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + part("{\"sub\":\"auth0|ann\",\"exp\":" + exp
                + ",\"https://pdisoftware.net/memberId\":\"M1\",\"https://pdisoftware.net/fpAccountId\":\"A100\""
                + ",\"https://pdisoftware.net/emptyParameters\":{\"emptyParamsList\":[\"phoneNumber\"]}}") + ".c2ln";
        WebAuthProvider.setCredentials(new Credentials(idToken, "access", "Bearer", "refresh", new Date(exp * 1000), "openid"));
        AppHarness app = AppHarness.start(server, false);
        app.tap("Auth0SignIn", () -> "Home".equals(app.activity.getCurrentPage()));
        assertEquals("Home", app.activity.getCurrentPage());
        assertEquals("A100", AppDataStore.getInstance().getData("UserData").getString("accountNumber"));
        assertEquals("auth0|ann", AppDataStore.getInstance().getData("Auth0UserIdData").getString("userId"));
        assertEquals(idToken, AppDataStore.getInstance().getData("MemberAccessTokenContainer").getString("memberAccessToken"));
    }

    @Test
    public void aClosedWebLoginIsCancelled() throws Exception {
        AppHarness app = AppHarness.start(server, false);
        app.tap("Auth0SignIn", () -> AppDataStore.getInstance().getData("Auth0Data") != null);
        assertEquals("UserCancelled", AppDataStore.getInstance().getData("Auth0Data").getString("Auth0Error"));
        // a cancelled login shows no popup and stays on the Login page
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Login", app.activity.getCurrentPage());
    }

    /** A signed-in start of the content with Auth0 turned on (auth0Enabled), with or without Auth0's stored credentials. */
    private AppHarness startWithAuth0(boolean auth0Credentials) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject project = AppHarness.project();
        project.getJSONArray("children").getJSONObject(2).getJSONArray("children").put(new JSONObject("{\"name\":\"auth0Enabled\",\"value\":\"true\"}"));
        AppHarness.serve(server, project);
        AccessTokenManager.getInstance().storeMemberTokens("{\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":3600}}");
        AppDataStore.getInstance().putData("Auth0UserIdData", new JsonData("{\"userId\":\"auth0|ann\"}"), "persist");
        UsersAPIClient.PROFILES.put("auth0|ann", new UserProfile("auth0|ann", "Ann", null, Collections.singletonMap("city", "Oslo")));
        if (auth0Credentials) {
            long exp = System.currentTimeMillis() / 1000 + 3600;
            String idToken = part("{\"alg\":\"HS256\"}") + "." + part("{\"sub\":\"auth0|ann\",\"exp\":" + exp + "}") + ".c2ln";
            Auth0ActionHandler.Companion.getCredentialsManager(context).saveCredentials(new Credentials(idToken, "access", "Bearer", "refresh", new Date(exp * 1000), "openid"));
        }
        return new AppHarness(server.baseUrl(), server.baseUrl() + "content");
    }

    @Test
    public void aSignedInStartWithAuth0CredentialsFindsTheProfilesMissingFieldsAndShowsHome() throws Exception {
        AppHarness app = startWithAuth0(true);
        assertEquals("Home", app.activity.getCurrentPage());
        JsonData profiling = AppDataStore.getInstance().getData("Auth0ProgressiveProfilingData");
        assertEquals("lastName", profiling.getString("emptyParamsList"));
        assertEquals(true, profiling.getJsonData("configData").getBoolean("dataReady"));
    }

    @Test
    public void aSignedInStartWithoutAuth0CredentialsSignsTheMemberOut() throws Exception {
        AppHarness app = startWithAuth0(false);
        AppHarness.waitFor(() -> "Login".equals(app.activity.getCurrentPage()));
        assertEquals("Login", app.activity.getCurrentPage());
        assertNull(AccessTokenManager.getInstance().getMemberAccessToken());
    }

    @Test
    public void signingOutEndsTheAuth0Session() throws Exception {
        AppHarness app = startWithAuth0(true);
        app.tap("SignOut", () -> "Login".equals(app.activity.getCurrentPage()));
        assertEquals("Login", app.activity.getCurrentPage());
        assertEquals(false, Auth0ActionHandler.Companion.getCredentialsManager(RuntimeEnvironment.getApplication()).hasValidCredentials());
        assertNull(AppDataStore.getInstance().getData("Auth0UserIdData"));
    }
}
