/*
 * Builds a form-encoded POST to the same access-token endpoint as the client-credentials request,
 * asking for a refresh-token grant with the current refresh token carried in a header.
 */
package app.auth;

import accesstoken.AccessTokenManager;

public class RefreshTokenRequest extends ApiRequest {
    @Override
    public String getAuthType() {
        return null;
    }

    public RefreshTokenRequest() {
        super(ApiRequest.HttpMethod.POST);
        setUrl(ApiRequest.buildAuthUrl("accesstokens").toString());
        putHeader("Content-Type", "application/x-www-form-urlencoded");
        putHeader("refresh_token", AccessTokenManager.getInstance().getRefreshToken());
        addFormField("grant_type", "refresh_token");
    }
}
