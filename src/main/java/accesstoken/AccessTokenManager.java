/*
 * Keeps the API and member access tokens, their refresh tokens and expiry times, plus a device id,
 * as JSON containers in the shared AppDataStore under fixed keys. The store methods parse a raw
 * response, turn a lifetime in seconds into an absolute epoch-millisecond expiry, and write the
 * container with the "secure" option. The getters and validity checks read those containers back
 * by the same keys. One shared instance is reached through a lazily created holder.
 */
package accesstoken;

import android.text.TextUtils;

import app.actiondata.ApiResponse;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Manages the API's Access tokens</p>
 */
public class AccessTokenManager implements AccessTokenStore {
    private AccessTokenManager() { }
    public static AccessTokenManager getInstance() { return Holder.instance; }

    public String getAccessToken() {
        JsonData apiAccessTokenContainer = AppDataStore.getInstance().getData("ApiAccessTokenContainer");
        return apiAccessTokenContainer != null ? apiAccessTokenContainer.getString("accessToken") : null;
    }

    public String getRefreshToken() {
        JsonData apiAccessTokenContainer = AppDataStore.getInstance().loadSecure("ApiAccessTokenContainer");
        return apiAccessTokenContainer != null ? apiAccessTokenContainer.getString("refreshToken") : null;
    }

    public String getMemberAccessToken() {
        JsonData memberAccessTokenContainer = AppDataStore.getInstance().getData("MemberAccessTokenContainer");
        return memberAccessTokenContainer != null ? memberAccessTokenContainer.getString("memberAccessToken") : null;
    }

    public String getMemberRefreshToken() {
        JsonData memberAccessTokenContainer = AppDataStore.getInstance().loadSecure("MemberAccessTokenContainer");
        return memberAccessTokenContainer != null ? memberAccessTokenContainer.getString("memberRefreshToken") : null;
    }

    public void registerConfigListener() {
        AppConfig.addListener(this);
    }

    /**
     * True only when the secure container exists, its access token is non-empty and its stored
     * expiry lies after the current clock; an expiry equal to now already counts as expired.
     */
    public boolean hasValidAccessToken() {
        JsonData tokenContainer = AppDataStore.getInstance().loadSecure("ApiAccessTokenContainer");
        return tokenContainer != null && !TextUtils.isEmpty(tokenContainer.getString("accessToken")) && tokenContainer.getLong("accessTokenExpiration") > System.currentTimeMillis();
    }

    /**
     * Delegates to getRefreshToken, so a missing container and an empty token both give false.
     */
    public boolean hasRefreshToken() { return !TextUtils.isEmpty(this.getRefreshToken()); }

    public boolean hasValidMemberAccessToken() {
        JsonData memberToken = AppDataStore.getInstance().loadSecure("MemberAccessTokenContainer");
        return memberToken != null && !TextUtils.isEmpty(memberToken.getString("memberAccessToken")) && memberToken.getLong("memberAccessTokenExpiration") > System.currentTimeMillis();
    }

    /**
     * Returns false without writing anything when the response is not a success; a JSONException
     * raised while building the container reaches the caller.
     */
    public boolean storeApiTokens(String rawApiResponse) throws JSONException {
        ApiResponse apiResponse = new ApiResponse(rawApiResponse);
        if (apiResponse.isSuccess()) {
            JSONObject tokenObj = new JSONObject();
            tokenObj.put("accessToken", apiResponse.getString("accessToken"));
            tokenObj.put("refreshToken", apiResponse.getString("refreshToken"));
            // The expiry is absolute: expiresIn 3600 read at time T stores T + 3,600,000.
            tokenObj.put("accessTokenExpiration", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(apiResponse.getLong("expiresIn")));
            AppDataStore.getInstance().putData("ApiAccessTokenContainer", new JsonData(tokenObj), "secure");
            return true;
        }
        return false;
    }

    public boolean storeMemberTokens(String rawApiResponse) {
        ApiResponse apiResponse = new ApiResponse(rawApiResponse);

        // Unlike storeApiTokens, JSON errors are caught here and reported as false, so a caller
        // cannot tell a parse failure from an unsuccessful response.
        try {
            if (apiResponse.isSuccess()) {
                JsonData tokenContainer = apiResponse.getJsonData("token");
                JSONObject memberTokens = new JSONObject();
                memberTokens.put("memberAccessToken", tokenContainer.getString("memberAccessToken"));
                memberTokens.put("memberRefreshToken", tokenContainer.getString("memberRefreshToken"));
                // The lifetime comes from the nested token object's ttl field in seconds: ttl 900
                // at time T gives T + 900,000.
                memberTokens.put("memberAccessTokenExpiration", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(tokenContainer.getLong("ttl")));
                AppDataStore.getInstance().putData("MemberAccessTokenContainer", new JsonData(memberTokens), "secure");
                return true;
            }
        } catch (JSONException ignored){ }
        return false;
    }

    /**
     * A random id made on first use and kept in the secure store.
     */
    public String getDeviceId() {
        JsonData container = AppDataStore.getInstance().loadSecure("DeviceIdContainer");
        if (container == null || TextUtils.isEmpty(container.getString("deviceId"))) {
            container = new JsonData();
            container.putString("deviceId", UUID.randomUUID().toString());
            AppDataStore.getInstance().putData("DeviceIdContainer", container, "secure");
        }
        return container.getString("deviceId");
    }

    /**
     * The JVM initialises this holder class only when getInstance first reads it, so the single
     * instance is created lazily and exactly once.
     */
    private static abstract class Holder { public static final AccessTokenManager instance = new AccessTokenManager(); }
}
