package app.auth;

import android.net.Uri;
import android.text.TextUtils;

import app.actiondata.AppConfig;
import app.actiondata.JsonData;

import com.melvero.common.network.BaseHttpRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: method, URL, auth type, query params, form fields or JSON body. Base URLs are
 * config values (apiBaseUrl, and authBaseUrl, cardBaseUrl, retailerBaseUrl, memberBaseUrl,
 * alternateBaseUrl, which fall back to apiBaseUrl; contentUrl).
 */
public class ApiRequest extends BaseHttpRequest {
    public enum HttpMethod { GET, POST, PUT, DELETE }

    private final HttpMethod httpMethod;
    private String url;
    private String authType;
    private String responseType = "json";
    private int timeout = 30000;
    private long cacheTtl;
    private long softCacheTtl;
    private boolean httpErrors;
    private JsonData body;
    private final Map<String, String> urlParams = new LinkedHashMap<>();
    private final Map<String, String> formFields = new HashMap<>();

    public ApiRequest(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    private static String join(String baseKey, String path) {
        String base = AppConfig.getConfigValue(baseKey);
        if (TextUtils.isEmpty(base)) {
            base = AppConfig.getConfigValue("apiBaseUrl");
        }
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    public static String buildUrl(String path) { return join("apiBaseUrl", path); }

    /** For paths holding user input: each segment is URL-encoded. */
    public static String buildEncodedUrl(String path) { return buildUrl(Uri.encode(path, "/")); }

    public static String buildAuthUrl(String path) { return join("authBaseUrl", path); }

    public static String buildCardUrl(String path) { return join("cardBaseUrl", path); }

    public static String buildRetailerUrl(String path) { return join("retailerBaseUrl", path); }

    public static String buildMemberUrl(String path) { return join("memberBaseUrl", path); }

    public static String buildAlternateUrl(String path) { return join("alternateBaseUrl", path); }

    public static String getContentUrl() { return AppConfig.getConfigValue("contentUrl"); }

    public HttpMethod getHttpMethod() { return httpMethod; }

    public void setUrl(String url) { this.url = url; }

    public String getUrl() { return url; }

    public void setAuthType(String authType) { this.authType = authType; }

    public String getAuthType() { return authType; }

    /** The auth type decides which headers ApiClient adds. */
    public String getCategory() { return getAuthType(); }

    public void addParam(String name, String value) { urlParams.put(name, value); }

    public void addQueryParam(String name, String value) { urlParams.put(name, value); }

    public Map<String, String> getUrlParams() { return urlParams; }

    public void addFormField(String name, String value) { formFields.put(name, value); }

    public Map<String, String> getFormFields() { return formFields; }

    public void setBody(JsonData body) { this.body = body; }

    public void setBody(String body) { this.body = new JsonData(body); }

    public JsonData getBody() { return body; }

    /** Makes sure the request has a JSON body to add to. */
    public void prepare() {
        if (body == null) {
            body = new JsonData();
        }
    }

    public JsonData getBodyParams() {
        prepare();
        return body;
    }

    public void setResponseType(String responseType) { this.responseType = responseType; }

    public String getResponseType() { return responseType; }

    public void setTimeout(int timeout) { this.timeout = timeout; }

    public int getTimeout() { return timeout; }

    public void disableCache() {
        cacheTtl = 0;
        softCacheTtl = 0;
    }

    public long getCacheTtl() { return cacheTtl; }

    public long getSoftCacheTtl() { return softCacheTtl; }

    public void enableHttpErrors() { httpErrors = true; }

    public boolean parsesErrorResponse() { return httpErrors; }

    public Object getTag() { return null; }

    public String describe() {
        return httpMethod + " " + url + " " + urlParams + " " + body;
    }

    @Override
    public String toString() { return describe(); }
}
