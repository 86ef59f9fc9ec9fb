// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud.messages.inbox;

import java.util.Date;

public class InboxMessage {
    private final String id;
    private final String subject;
    private final String url;
    private final Date sendDateUtc;
    boolean read;
    boolean deleted;

    public InboxMessage(String id, String subject, String url, Date sendDateUtc) {
        this.id = id;
        this.subject = subject;
        this.url = url;
        this.sendDateUtc = sendDateUtc;
    }

    public String id() {
        return id;
    }

    public String subject() {
        return subject;
    }

    public String url() {
        return url;
    }

    public Date sendDateUtc() {
        return sendDateUtc;
    }

    public boolean read() {
        return read;
    }

    public boolean deleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "InboxMessage{id=" + id + ", subject=" + subject + ", read=" + read + ", deleted=" + deleted + "}";
    }
}
