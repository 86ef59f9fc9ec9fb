// Stand-in for the Branch SDK (a deep-link service that can't be had here). A session's init
// answers with the link the launching intent carries (withData): its referring parameters are the
// link's own data, its query parameters (as in a Branch long link), plus ~referring_link.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final Branch instance = new Branch();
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
        private Uri link;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            link = data;
            return this;
        }

        public void init() {
            JSONObject referringParams = new JSONObject();
            try {
                if (link != null) {
                    referringParams.put("~referring_link", link.toString());
                    String query = link.isHierarchical() ? link.getEncodedQuery() : null;
                    for (String pair : query != null ? query.split("&") : new String[0]) {
                        int eq = pair.indexOf('=');
                        referringParams.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (callback != null) {
                callback.onInitFinished(referringParams, null);
            }
        }

        public void reInit() {
            init();
        }
    }
}
