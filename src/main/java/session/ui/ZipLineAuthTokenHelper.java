/*
 * Supplies and applies Basic authorization for requests whose auth type is "ZipLine":
 * getNewAuthToken builds a Base64 credential from two app-config values, and addAuthToken puts it
 * in the Authorization header. Other auth types get no header and an empty token.
 */
package session.ui;

import android.util.Base64;

import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.network.AuthTokenHelperI;
import com.melvero.common.network.BaseHttpRequest;

import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;

public final class ZipLineAuthTokenHelper implements AuthTokenHelperI {

    public BaseHttpRequest addAuthToken(BaseHttpRequest request, String authToken, String authType) {
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(authToken, "authToken");
        Intrinsics.checkNotNullParameter(authType, "authType");
        if (Intrinsics.areEqual(authType, "ZipLine")) {
            request.putHeader("Authorization", "Basic " + authToken);
        }

        return request;
    }

    public String getNewAuthToken(String authType) {
        Intrinsics.checkNotNullParameter(authType, "authType");
        String token = "";
        if (Intrinsics.areEqual(authType, "ZipLine")) {
            // The expression joins the configured key and value with a colon, so key k and value v
            // give the raw credential k:v.
            String rawAuthToken = DataTools.parseExpression(
                    "|~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|"
            );
            Intrinsics.checkNotNullExpressionValue(rawAuthToken, "parseExpression(...)");

            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");

            byte[] bytes = rawAuthToken.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");

            // NO_WRAP keeps the encoded text on one line so it stays a single header value; k:v
            // encodes to azp2 and is sent as Basic azp2.
            token = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        return token;
    }

    public boolean isTokenValid(String authType, String token) {
        Intrinsics.checkNotNullParameter(authType, "authType");
        Intrinsics.checkNotNullParameter(token, "token");
        return true;
    }
}
