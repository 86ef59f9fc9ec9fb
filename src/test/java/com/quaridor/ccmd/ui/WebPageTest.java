package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import app.actiondata.AppDataStore;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Shadows;

public class WebPageTest extends AppTestCase {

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
