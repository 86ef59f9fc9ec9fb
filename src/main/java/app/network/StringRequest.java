package app.network;

import android.util.Base64;

import app.auth.ApiRequest;

import app.actiondata.AppConfig;
import app.actiondata.JsonData;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import l1.b_2;
import l1.k_2;
import l1.m_2;
import l1.o_2;
import l1.u_2;

import session.SessionManager;

import strings.StringDecoder;

public class StringRequest extends m_2 {
    private static final String altUserAgent;
    ApiRequest config;
    int method;
    private static final String userAgent= String.format(StringDecoder.decode("", -18), StringDecoder.decode("", 6));
    private o_2.b_2 listener;

    private String buildUrl(k_2 networkResponse, String str) {
        if (str.startsWith("")) {
            return appendParams(networkResponse, str);
        }
        JsonData configJson = new JsonData(StringDecoder.decode("", 1749));
        configJson.putString(StringDecoder.decode("", -33), str);
        return configJson.toString();
    }

    private String appendParams(k_2 networkResponse, String str) {
        JsonData jsonData = new JsonData(str);
        jsonData.putInt(StringDecoder.decode("", -126), networkResponse.a);
        return jsonData.toString();
    }

    private boolean isSuccessful(k_2 networkResponse) {
        return networkResponse.a / 100 == 2;
    }

    private b_2.a_2 buildCacheEntry(k_2 networkResponse, long ttlSeconds, long softTtlSeconds) {
        long now = System.currentTimeMillis();
        Map map = networkResponse.c;
        String dateValue = (String) map.get(StringDecoder.decode("", 5));
        long serverDate = dateValue != null ? m1.e_2.e(dateValue) : 0L;
        String tagValue = (String) map.get(StringDecoder.decode("", 130));
        long softTtlMillis = softTtlSeconds * 1000;
        long softExpiry = now + softTtlMillis;
        long expiry = (ttlSeconds * 1000) + now;
        b_2.a_2 entry = new b_2.a_2();
        entry.a = networkResponse.b;
        entry.b = tagValue;
        entry.f = softExpiry;
        entry.e = expiry;
        entry.c = serverDate;
        entry.g = map;
        return entry;
    }

    static {
        altUserAgent= String.format(StringDecoder.decode("", 6), StringDecoder.decode("", 1525));
    }

    public StringRequest(ApiRequest apiRequest, m1.k_2 responseFuture, int method, int timeoutMs) {
        super(method, SessionManager.buildUrl(apiRequest.getUrl(), apiRequest.getUrlParams()), responseFuture);
        this.config = apiRequest;
        this.method = method;
        this.listener = responseFuture;
        Q(new l1.e_2(timeoutMs, 0, 1.0f));
        if (apiRequest.getTag() != null) {
            S(apiRequest.getTag());
        }
    }

    @Override // l1.m_2
    protected o_2 L(k_2 networkResponse) {
        String str = null;
        if (isSuccessful(networkResponse)) {

            String str2 = networkResponse.a == 204 && networkResponse.b.length == 0
                    ? StringDecoder.decode("", 99)
                    : new String(networkResponse.b);
            String responseType = config.getResponseType();
            if (responseType.equals(StringDecoder.decode("", 4))) {
                str = buildUrl(networkResponse, Base64.encodeToString(str2.getBytes(), 1));
            } else if (responseType.equals(StringDecoder.decode("", 211))) {
                str = str2;
            } else {
                str = appendParams(networkResponse, str2);
            }
        }
        return (this.method == 0 && (this.config.getCacheTtl() > 0 || this.config.getSoftCacheTtl() > 0) && str != null && str.contains(StringDecoder.decode("", 1159)))
                ? o_2.c(
                str,
                buildCacheEntry(networkResponse, this.config.getCacheTtl(), this.config.getSoftCacheTtl())
        )
                : o_2.c(str, null);
    }

    protected void deliverString(String str) {
        this.listener.c(str);
    }

    @Override // l1.m_2
    protected void j(Object obj) {
        deliverString((String) obj);
    }
    @Override // l1.m_2
    public byte[] n() {
        try {
            Map params = t();
            if (params != null && params.size() > 0) {
                return super.n();
            }
            return this.config.getBody() != null ? this.config.getBody().toString().getBytes(StringDecoder.decode("", 4)) : null;
        } catch (UnsupportedEncodingException e) {
            u_2.b(StringDecoder.decode("", 21), new Object[]{this.config.getBody().toString(), StringDecoder.decode("", 6)});
            return null;
        }
    }

    @Override // l1.m_2
    public String o() {
        if (this.config.getUrl().contains(AppConfig.getConfigValue(StringDecoder.decode("", 525)))) {
            return altUserAgent;
        }
        return userAgent;
    }


    @Override // l1.m_2
    public Map r() {
        return this.config.getHeaders();
    }

    @Override // l1.m_2
    protected Map t() {
        return this.config.getParams();
    }
}
