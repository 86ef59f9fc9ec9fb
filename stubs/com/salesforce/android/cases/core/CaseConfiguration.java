// Stand-in for the Salesforce Embedded Service Cases SDK (a support service that can't be had here).
package com.salesforce.android.cases.core;

public class CaseConfiguration {
    public final String communityUrl;
    public final String actionName;
    public final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        actionName = builder.actionName;
        callbacks = builder.callbacks;
    }

    public static class Builder {
        private final String communityUrl;
        private final String actionName;
        private CaseClientCallbacks callbacks;

        public Builder(String communityUrl, String actionName) {
            this.communityUrl = communityUrl;
            this.actionName = actionName;
        }

        public Builder callbacks(CaseClientCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public CaseConfiguration build() {
            return new CaseConfiguration(this);
        }
    }
}
