package html;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a page's form submission itself and gives back the server's answer as base64 HTML, ready
 * for WebView.loadData(..., "base64").
 */
public final class HtmlResponseBuilder {
    private static final OkHttpClient client = new OkHttpClient();

    public String build(String url, String method, String body, Map<String, String> headers, Map<String, String> formParameters) {
        String html = "";
        try {
            RequestBody requestBody = null;
            if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
                if (formParameters != null && !formParameters.isEmpty()) {
                    FormBody.Builder form = new FormBody.Builder();
                    for (Map.Entry<String, String> field : formParameters.entrySet()) {
                        form.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
                    }
                    requestBody = form.build();
                } else {
                    requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body == null ? "" : body);
                }
            }
            Request.Builder request = new Request.Builder().url(url).method(method.toUpperCase(), requestBody);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            try (Response response = client.newCall(request.build()).execute()) {
                html = response.body() != null ? response.body().string() : "";
            }
        } catch (IOException | IllegalArgumentException e) {
            html = "";
        }
        return Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
