package app.deeplink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.actiondata.AppDataStore;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import org.junit.Test;
import org.robolectric.Shadows;

/** A link that launches the app (through the deep-link service's session), or one in a page, opens the page it names. */
public class DeepLinkTest extends AppTestCase {

    @Test
    public void aBranchLinkOpensTheLinkedPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.app.link/summer?$deeplink=ccmd://Rewards"));
        AppHarness app = AppHarness.start(server, true, link);
        AppHarness.waitFor(() -> "Rewards".equals(app.activity.getCurrentPage()));
        assertEquals("Rewards", app.activity.getCurrentPage());
        assertEquals("ccmd://Rewards", AppDataStore.getInstance().getData("Internal_BranchReferringParamData").getString("$deeplink"));
    }

    @Test
    public void anOpenDeepLinkActionOpensTheLinkedPage() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        app.tap("Web", () -> app.view("WebRewardsLink") != null);
        app.tap("WebRewardsLink", () -> "Rewards".equals(app.activity.getCurrentPage()));
        assertEquals("Rewards", app.activity.getCurrentPage());
    }

    @Test
    public void anAppSchemeLinkInAWebPageOpensTheLinkedPage() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        app.tap("Web", () -> app.view("WebPage") != null);
        WebView web = app.view("WebPage");
        // Robolectric renders no HTML: the page's link is tapped as the WebView hands it to its client
        assertEquals(true, Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ccmd://Offers"));
        AppHarness.waitFor(() -> "Offers".equals(app.activity.getCurrentPage()));
        assertEquals("Offers", app.activity.getCurrentPage());
    }
}
