/*
 * Builds a form-encoded POST to the auth service's access-token endpoint that asks for a
 * client-credentials grant, authenticating with HTTP Basic credentials taken from app
 * configuration.
 */
package app.auth;

import android.util.Base64;

import app.actiondata.AppConfig;

import java.io.UnsupportedEncodingException;

public class ClientCredentialsRequest extends ApiRequest {
    private static String accessTokensPath = "accesstokens";

    public ClientCredentialsRequest() {
        super(ApiRequest.HttpMethod.POST);
        setUrl(ApiRequest.buildAuthUrl(accessTokensPath).toString());
        putHeader("Content-Type", "application/x-www-form-urlencoded");

        try {
            // The clientID:secret pair is Base64-encoded with flag 2 (NO_WRAP), so no line break
            // ends up inside the header value.
            putHeader("Authorization", "Basic " + Base64.encodeToString((AppConfig.getConfigValue("clientID") + ":" + AppConfig.getConfigValue("secret")).getBytes("UTF-8"), 2));
        } catch (UnsupportedEncodingException e) { }
        addFormField("grant_type", "client_credentials");
        addFormField("bizType", "B2C");
    }

    @Override
    public String getAuthType() {
        return null;
    }
}
