// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class MarketingCloudConfig {
    public final String applicationId;
    public final String serverUrl;
    public final NotificationCustomizationOptions notificationCustomizationOptions;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        serverUrl = builder.serverUrl;
        notificationCustomizationOptions = builder.notificationCustomizationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String applicationId;
        private String serverUrl;
        private NotificationCustomizationOptions notificationCustomizationOptions;

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setAccessToken(String value) {
            return this;
        }

        public Builder setSenderId(String value) {
            return this;
        }

        public Builder setMarketingCloudServerUrl(String value) {
            serverUrl = value;
            return this;
        }

        public Builder setMid(String value) {
            return this;
        }

        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) {
            notificationCustomizationOptions = options;
            return this;
        }

        public Builder setInboxEnabled(boolean value) {
            return this;
        }

        public Builder setAnalyticsEnabled(boolean value) {
            return this;
        }

        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean value) {
            return this;
        }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
