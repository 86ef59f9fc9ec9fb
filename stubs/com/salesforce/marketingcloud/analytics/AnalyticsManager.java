// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {
    /** Ids of the messages whose opening was tracked. */
    public final List<String> openedMessageIds = new ArrayList<>();

    public void trackInboxOpenEvent(InboxMessage message) {
        openedMessageIds.add(message.id());
    }
}
