package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;

import app.actiondata.AppDataStore;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A tapped push notification starts what the app's notification customization made its launch intent. */
public class PushNotificationTest extends AppTestCase {

    private Intent tap(String url) throws Exception {
        AppHarness app = AppHarness.start(server, true);
        Notification shown = MarketingCloudSdk.getInstance().getNotificationManager().showNotification(app.activity.getApplicationContext(), new NotificationMessage(url));
        shown.contentIntent.send();
        Intent started = Shadows.shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals("PushNotification", started.getStringExtra("launchFrom"));
        return started;
    }

    @Test
    public void aPushWithALinkOpensItsPage() throws Exception {
        Intent tapped = tap("ccmd://Rewards");
        assertEquals(Intent.ACTION_VIEW, tapped.getAction());
        // the system hands the app-scheme link to the app's launcher
        AppHarness app = new AppHarness(server.baseUrl(), "", tapped);
        AppHarness.waitFor(() -> "Rewards".equals(app.activity.getCurrentPage()));
        assertEquals("Rewards", app.activity.getCurrentPage());
        assertEquals("ccmd://Rewards", AppDataStore.getInstance().getData("DeepLinkData").getString("url"));
    }

    @Test
    public void aPushWithoutALinkOpensTheAppAtItsStartPage() throws Exception {
        Intent tapped = tap(null);
        assertEquals(CcmdActivity.class.getName(), tapped.getComponent().getClassName());
        CcmdActivity activity = Robolectric.buildActivity(CcmdActivity.class, tapped).create().start().postCreate(null).visible().get();
        AppHarness.waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("Welcome") != null);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("Welcome"));
        assertNull(AppDataStore.getInstance().getData("DeepLinkData"));
    }
}
