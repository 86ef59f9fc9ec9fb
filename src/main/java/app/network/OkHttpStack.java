package app.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import l1.g_2;
import l1.m_2;

import l8.r_2;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import strings.StringDecoder;

public class OkHttpStack extends m1.a_2 {
    private static final boolean assertionsOff;

    private static RequestBody toRequestBody(m_2 request) {
        byte[] bodyBytes = request.n();
        if (bodyBytes == null) {
            return null;
        }
        return RequestBody.create(MediaType.parse(request.o()), bodyBytes);
    }

    private static void applyMethod(Request.Builder builder, m_2 request) {
        int method = request.s();
        switch (method) {
            case -1:
                byte[] body = request.v();
                if (body != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.w()), body));
                }
                return;
            case 0:
                builder.get();
                return;
            case 1:
                builder.post(toRequestBody(request));
                return;
            case 2:
                builder.put(toRequestBody(request));
                return;
            case 3:
                builder.delete();
                return;
            case 4:
                builder.head();
                return;
            case 5:
                builder.method(StringDecoder.decode("", 2205), null);
                return;
            case 6:
                builder.method(StringDecoder.decode("", 13), null);
                return;
            case 7:
                builder.patch(toRequestBody(request));
                return;
            default:
                throw new IllegalStateException(StringDecoder.decode("", 253));
        }
    }

    @Override
    public m1.f_2 a(m_2 request, Map map) throws IOException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long millis = (long) request.C();
        OkHttpClient client = CertificatePinningConfig.Companion.configure(builder.connectTimeout(millis, TimeUnit.MILLISECONDS).readTimeout(millis, TimeUnit.MILLISECONDS).writeTimeout(millis, TimeUnit.MILLISECONDS)).build();
        Request.Builder requestBuilder = new Request.Builder().url(request.E());
        Map headers = request.r();
        for (String name : (Set<String>) headers.keySet()) {
            String value = (String) headers.get(name);
            Objects.requireNonNull(value);
            requestBuilder.addHeader(name, value);
        }
        for (String name : (Set<String>) map.keySet()) {
            String value = (String) map.get(name);
            Objects.requireNonNull(value);
            requestBuilder.addHeader(name, value);
        }
        applyMethod(requestBuilder, request);
        Call call = client.newCall(requestBuilder.build());
        Response response = FirebasePerfOkHttpClient.execute(call);
        ArrayList headerList = new ArrayList();
        for (Object header : response.headers()) {
            r_2 headerPair = (r_2) header;
            headerList.add(new g_2((String) headerPair.c(), (String) headerPair.d()));
        }
        ResponseBody body = response.body();
        if (!OkHttpStack.assertionsOff && body == null) {
            throw new AssertionError();
        }
        return new m1.f_2(response.code(), headerList, (int) body.contentLength(), body.byteStream());
    }

    static {
        assertionsOff = true;
    }
}
