/*
 * Builds a POST to the member token endpoint for the stored account, sending the given member
 * refresh token in a JSON body.
 */
package app.auth;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import java.util.Locale;

public class MemberTokenRequest extends ApiRequest {
    @Override
    public String getAuthType() {
        return "apiAuthType";
    }

    public MemberTokenRequest(String refreshToken) {
        super(ApiRequest.HttpMethod.POST);
        // Locale.US keeps the path formatting independent of the device locale; the account number
        // comes from the cached UserData entry.
        setUrl(ApiRequest.buildUrl(String.format(Locale.US, "members/%1$s/token", new Object[]{AppDataStore.getInstance().getData("UserData").getString("accountNumber")})).toString());
        JsonData params = new JsonData();
        params.put("memberRefreshToken", refreshToken);
        setBody(params);
    }
}
