/*
 * Carries out Volley requests over OkHttp. executeRequest builds a fresh client that uses the
 * request's timeout for connect, read and write, and passes its builder through
 * CertificatePinningConfig before building. It then copies the Volley request's URL, headers and
 * method onto an OkHttp request. applyMethod maps Volley's integer method code to a builder call,
 * using toRequestBody for the codes that carry a body. The call runs through the Firebase
 * Performance wrapper, and the OkHttp response is turned back into a Volley HttpResponse with
 * status, headers, length and body stream.
 */
package app.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import strings.StringDecoder;

public class OkHttpStack extends BaseHttpStack {
    /**
     * Set once in the static initializer and read only by the response-body check in
     * executeRequest.
     */
    private static final boolean assertionsOff;

    private static RequestBody toRequestBody(Request<?> request) throws AuthFailureError {
        byte[] bodyBytes = request.getBody();
        // OkHttp refuses a POST, PUT or PATCH without a body: a request with none sends an empty one
        if (bodyBytes == null) {
            bodyBytes = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), bodyBytes);
    }

    /**
     * Codes follow Volley's Request.Method constants. -1 is its deprecated GET-or-POST value: it
     * posts the legacy post body when there is one and otherwise leaves the builder's default
     * method.
     */
    private static void applyMethod(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        int method = request.getMethod();
        switch (method) {
            case -1:
                byte[] body = request.getPostBody();
                if (body != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), body));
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
            // Codes 5 and 6 set a method name taken from the decoder and send no body.
            case 5:
                builder.method(StringDecoder.decode("", 2205), null);
                return;
            case 6:
                builder.method(StringDecoder.decode("", 13), null);
                return;
            case 7:
                builder.patch(toRequestBody(request));
                return;
            // Any code outside -1 to 7 is rejected before any call is made.
            default:
                throw new IllegalStateException(StringDecoder.decode("", 253));
        }
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> map) throws IOException, AuthFailureError {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long millis = (long) request.getTimeoutMs();
        // A new client is built on every call, so each request's own timeout in milliseconds
        // applies to all three timeouts.
        OkHttpClient client = CertificatePinningConfig.companion.applyPinning(builder.connectTimeout(millis, TimeUnit.MILLISECONDS).readTimeout(millis, TimeUnit.MILLISECONDS).writeTimeout(millis, TimeUnit.MILLISECONDS)).build();
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(request.getUrl());
        Map headers = request.getHeaders();
        // Request headers go first, then the extra map. addHeader keeps both entries when a name
        // appears twice, and a null value throws NullPointerException.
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
        Headers responseHeaders = response.headers();
        // Headers are copied by index, so repeated names stay as separate entries in their
        // original order.
        for (int i = 0; i < responseHeaders.size(); i++) {
            headerList.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
        }
        ResponseBody body = response.body();
        if (!OkHttpStack.assertionsOff && body == null) {
            throw new AssertionError();
        }
        // contentLength is cast to int, and OkHttp reports -1 when the length is unknown.
        return new HttpResponse(response.code(), headerList, (int) body.contentLength(), body.byteStream());
    }

    static {
        assertionsOff = true;
    }
}
