package com.melvero.auth0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import app.actiondata.AppDataStore;

import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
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
}
