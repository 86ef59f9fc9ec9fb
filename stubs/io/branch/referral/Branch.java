// Stand-in for the Branch SDK (a deep-link service that can't be had here). A session's init
// answers with the referring parameters a test handed over (setReferringParams), else with none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class Branch {
    private static final Branch instance = new Branch();
    private static JSONObject referringParams = new JSONObject();
    private String identity;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static class BranchError {
        private final String message;

        public BranchError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static void setReferringParams(JSONObject params) {
        referringParams = params != null ? params : new JSONObject();
    }

    public static Branch getAutoInstance(Context context) {
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public void endSession() {
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public static class InitSessionBuilder {
        private BranchReferralInitListener callback;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            return this;
        }

        public void init() {
            if (callback != null) {
                callback.onInitFinished(referringParams, null);
            }
        }

        public void reInit() {
            init();
        }
    }
}
