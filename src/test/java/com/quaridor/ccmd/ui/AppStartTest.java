package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.rewards.UserSession;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=AppStartTest` starts the app from its launcher with the stub API
 * server running, prints the first page's visible text and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestCase {

    @Test
    public void aLoggedOutStartShowsTheLoginPage() throws Exception {
        AppHarness app = AppHarness.start(server, false);
        StringBuilder text = new StringBuilder();
        visibleText(app.activity.findViewById(android.R.id.content), text);
        System.out.println("First page:\n" + text);
        assertEquals("Login", app.activity.getCurrentPage());
        assertTrue(text.toString().contains("Sign in"));

        View root = app.activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aLoggedInStartShowsTheHomePage() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        assertEquals("Home", app.activity.getCurrentPage());
    }

    @Test
    public void contentGivenByUrlReplacesTheLocalContent() throws Exception {
        server.start(0);
        server.setContent("{\"projectContent\":{\"settings\":{\"loggedOutDefaultPage\":\"Served\"},\"children\":["
                + "{\"type\":\"ContainerVertical\",\"name\":\"Served\",\"loggedOutAllowed\":true,"
                + "\"children\":[{\"type\":\"Label\",\"name\":\"ServedTitle\",\"value\":\"From the server\"}]}]},\"components\":{}}");
        UserSession.UserHolder.clearSessionData();
        AppHarness app = new AppHarness(server.baseUrl(), server.baseUrl() + "content");
        assertEquals("Served", app.activity.getCurrentPage());
        assertEquals("From the server", app.text("ServedTitle"));
    }

    private static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
