package session;

import android.net.Uri;

import java.util.Map;

public class SessionManager {
    /** Appends the params to the URL as an encoded query string. */
    public static String buildUrl(String url, Map<String, String> urlParams) {
        if (urlParams == null || urlParams.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : urlParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
