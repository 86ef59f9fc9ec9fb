package app.deeplink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import app.actiondata.AppDataStore;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import org.junit.Test;

/** A link that launches the app (through the deep-link service's session) opens the page it names. */
public class DeepLinkTest extends AppTestCase {

    @Test
    public void aBranchLinkOpensTheLinkedPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.app.link/summer?$deeplink=ccmd://Rewards"));
        AppHarness app = AppHarness.start(server, true, link);
        AppHarness.waitFor(() -> "Rewards".equals(app.activity.getCurrentPage()));
        assertEquals("Rewards", app.activity.getCurrentPage());
        assertEquals("ccmd://Rewards", AppDataStore.getInstance().getData("Internal_BranchReferringParamData").getString("$deeplink"));
    }
}
