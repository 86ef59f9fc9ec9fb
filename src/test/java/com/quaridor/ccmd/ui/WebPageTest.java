package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import app.actiondata.AppDataStore;

import apiserver.StubApiServer;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final StubApiServer server = new StubApiServer();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void thePageCallbackStoresItsMessageAndRunsItsActions() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        app.tap("Web", () -> app.view("WebPage") != null);
        WebView web = app.view("WebPage");
        assertNotNull(Shadows.shadowOf(web).getLastLoadData());
        // Robolectric runs no JavaScript: the page's message is handed to the bridge it calls
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("Android");
        Method receive = bridge.getClass().getMethod("receiveMessage", String.class);
        receive.invoke(bridge, "\"read\"");
        AppHarness.waitFor(() -> "read".equals(app.text("WebMessage")));
        assertEquals("read", AppDataStore.getInstance().getData("WebCallBackData").getString("message"));
        assertEquals("read", app.text("WebMessage"));
    }
}
