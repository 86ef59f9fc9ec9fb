/*
 * Builds a Volley request whose URL, body, headers and options all come from one ApiRequest, and
 * routes the result to a RequestFuture. parseNetworkResponse turns a 2xx response into a string
 * whose form depends on the configured response type. For eligible GET responses it also attaches
 * a cache entry built from the configured TTLs. getBodyContentType picks one of two formatted
 * strings depending on the URL.
 */
package app.network;

import android.util.Base64;

import app.auth.ApiRequest;

import app.actiondata.AppConfig;
import app.actiondata.JsonData;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import session.SessionManager;

import strings.StringDecoder;

public class StringRequest extends Request<String> {
    private static final String altUserAgent;
    ApiRequest config;
    int method;
    private static final String userAgent= String.format(StringDecoder.decode("", -18), StringDecoder.decode("", 6));
    private Response.Listener<String> listener;

    /**
     * Produces its string either through appendParams or by wrapping str under a decoded key in a
     * new JsonData built from a decoded template.
     */
    private String buildUrl(NetworkResponse networkResponse, String str) {
        if (str.startsWith("")) {
            return appendParams(networkResponse, str);
        }
        JsonData configJson = new JsonData(StringDecoder.decode("", 1749));
        configJson.putString(StringDecoder.decode("", -33), str);
        return configJson.toString();
    }

    /**
     * Parses str as JSON and adds the HTTP status code under a decoded key, so callers get the
     * code alongside the body.
     */
    private String appendParams(NetworkResponse networkResponse, String str) {
        JsonData jsonData = new JsonData(str);
        jsonData.putInt(StringDecoder.decode("", -126), networkResponse.statusCode);
        return jsonData.toString();
    }

    private boolean isSuccessful(NetworkResponse networkResponse) {
        // Integer division keeps the hundreds digit: 204 gives 2 and counts as success, while 304
        // gives 3 and does not.
        return networkResponse.statusCode / 100 == 2;
    }

    /**
     * Turns relative TTLs in seconds into absolute epoch milliseconds. For example, with now at
     * 1,000,000 and ttlSeconds 60, ttl becomes 1,060,000. serverDate stays 0 when the date header
     * is missing, and the entry holds the same headers map rather than a copy.
     */
    private Cache.Entry buildCacheEntry(NetworkResponse networkResponse, long ttlSeconds, long softTtlSeconds) {
        long now = System.currentTimeMillis();
        Map map = networkResponse.headers;
        String dateValue = (String) map.get(StringDecoder.decode("", 5));
        long serverDate = dateValue != null ? HttpHeaderParser.parseDateAsEpoch(dateValue) : 0L;
        String tagValue = (String) map.get(StringDecoder.decode("", 130));
        long softTtlMillis = softTtlSeconds * 1000;
        long softExpiry = now + softTtlMillis;
        long expiry = (ttlSeconds * 1000) + now;
        Cache.Entry entry = new Cache.Entry();
        entry.data = networkResponse.data;
        entry.etag = tagValue;
        entry.softTtl = softExpiry;
        entry.ttl = expiry;
        entry.serverDate = serverDate;
        entry.responseHeaders = map;
        return entry;
    }

    static {
        altUserAgent= String.format(StringDecoder.decode("", 6), StringDecoder.decode("", 1525));
    }

    public StringRequest(ApiRequest apiRequest, RequestFuture<String> responseFuture, int method, int timeoutMs) {
        // The future acts as both the success and the error listener for Volley.
        super(method, SessionManager.buildUrl(apiRequest.getUrl(), apiRequest.getUrlParams()), responseFuture);
        this.config = apiRequest;
        this.method = method;
        this.listener = responseFuture;
        // Zero retries and a backoff multiplier of 1 mean each request is tried once with the
        // given timeout.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        if (apiRequest.getTag() != null) {
            setTag(apiRequest.getTag());
        }
    }

    @Override // Request
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        // A response outside 2xx leaves str null, which is delivered as a successful null result.
        String str = null;
        if (isSuccessful(networkResponse)) {

            // An empty 204 body is replaced by a decoded default, so the later steps have text to
            // work with.
            String str2 = networkResponse.statusCode == 204 && networkResponse.data.length == 0
                    ? StringDecoder.decode("", 99)
                    : new String(networkResponse.data);
            String responseType = config.getResponseType();
            if (responseType.equals(StringDecoder.decode("", 4))) {
                // the received bytes themselves: binary data does not survive a trip through text
                str = buildUrl(networkResponse, Base64.encodeToString(networkResponse.data.length > 0 ? networkResponse.data : str2.getBytes(), 1));
            } else if (responseType.equals(StringDecoder.decode("", 211))) {
                str = str2;
            } else {
                str = appendParams(networkResponse, str2);
            }
        }
        // A cache entry is attached only for method 0 (Volley's GET), when either TTL is positive
        // and the text contains a decoded marker. Otherwise the result is returned without
        // caching.
        return (this.method == 0 && (this.config.getCacheTtl() > 0 || this.config.getSoftCacheTtl() > 0) && str != null && str.contains(StringDecoder.decode("", 1159)))
                ? Response.success(
                str,
                buildCacheEntry(networkResponse, this.config.getCacheTtl(), this.config.getSoftCacheTtl())
        )
                : Response.success(str, null);
    }

    protected void deliverString(String str) {
        this.listener.onResponse(str);
    }

    @Override // Request
    protected void deliverResponse(String obj) {
        deliverString(obj);
    }
    @Override // Request
    public byte[] getBody() throws AuthFailureError {
        try {
            // Form fields take precedence and are encoded by Volley's default body builder.
            // Without them, the ApiRequest body's text is encoded with a decoded charset name, and
            // a missing body gives null.
            Map params = getParams();
            if (params != null && params.size() > 0) {
                return super.getBody();
            }
            return this.config.getBody() != null ? this.config.getBody().toString().getBytes(StringDecoder.decode("", 4)) : null;
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is logged and yields no body instead of failing the request.
            VolleyLog.wtf(StringDecoder.decode("", 21), new Object[]{this.config.getBody().toString(), StringDecoder.decode("", 6)});
            return null;
        }
    }

    @Override // Request
    public String getBodyContentType() {
        if (this.config.getUrl().contains(AppConfig.getConfigValue(StringDecoder.decode("", 525)))) {
            return altUserAgent;
        }
        return userAgent;
    }


    @Override // Request
    public Map getHeaders() {
        return this.config.getHeaders();
    }

    @Override // Request
    protected Map getParams() {
        return this.config.getFormFields();
    }
}
