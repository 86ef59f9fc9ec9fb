package app.inbox;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;
import com.salesforce.android.cases.core.CaseConfiguration;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;

import org.junit.Test;
import org.robolectric.Shadows;

public class SupportCaseTest extends AppTestCase {

    @Test
    public void supportOpensACaseWithTheConfiguredCommunityAndHiddenFields() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        app.tap("Inbox", () -> app.view("Support") != null);
        app.tap("Support", () -> true);
        Intent opened = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CasePublisherActivity.class.getName(), opened.getComponent().getClassName());
        CaseConfiguration configuration = CaseUI.getConfiguration().configuration;
        assertEquals("https://support.example.com", configuration.communityUrl);
        assertEquals("Mobile app", configuration.callbacks.hiddenFields().get("Source__c").toString());
        // an empty account id field gets its fallback
        assertEquals("N/A", configuration.callbacks.hiddenFields().get("FP_Account_ID__c").toString());
    }
}
