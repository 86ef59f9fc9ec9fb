package app.inbox;

import static org.junit.Assert.assertEquals;

import app.action.UiUtils;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** The inbox page shows the push service's messages; a tap opens (reads) one, Delete removes it. */
public class InboxTest extends AppTestCase {

    private static JsonData messages() {
        return AppDataStore.getInstance().getData("MessageData");
    }

    @Test
    public void aMessageShowsOpensAndIsDeleted() throws Exception {
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        sdk.getInboxMessageManager().addMessage(new InboxMessage("m1", "Double points today", "https://example.com/m1", new Date()));
        AppHarness app = AppHarness.start(server, true);
        app.tap("Inbox", () -> "Double points today".equals(app.text("MessageRow")));
        assertEquals("Double points today", app.text("MessageRow"));
        assertEquals(1, messages().getInt("unReadMessagesCount", -1));

        app.tap("MessageRow", () -> messages().getInt("unReadMessagesCount", -1) == 0);
        assertEquals(1, messages().getList("messages").get(0).getInt("messageStatus", -1));
        assertEquals(Collections.singletonList("m1"), sdk.getAnalyticsManager().openedMessageIds);

        app.tap("MessageDelete", () -> messages().getList("messages").isEmpty());
        assertEquals(0, messages().getList("messages").size());
    }

    @Test
    public void signOutResetsThePushContact() throws Exception {
        AppDataStore.getInstance().putData("UserData", new JsonData("{\"accountNumber\":\"7001\",\"lastName\":\"Lee\"}"), "secure");
        AppHarness app = AppHarness.start(server, true);
        assertEquals("7001", MarketingCloudSdk.getInstance().getRegistrationManager().getContactKey());
        app.tap("SignOut", () -> !UiUtils.hasCredentials());
        // the LogoutEvent task that the push service's contact registered swaps the contact for a placeholder
        assertEquals("000000", MarketingCloudSdk.getInstance().getRegistrationManager().getContactKey());
    }
}
