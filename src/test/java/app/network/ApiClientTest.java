package app.network;

import static org.junit.Assert.assertEquals;

import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.auth.ApiRequest;

import apiserver.StubApiServer;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.quaridor.ccmd.ui.AppTestCase;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ApiClientTest extends AppTestCase {

    /** Runs a request off the main thread, letting the main looper deliver Volley's answer. */
    static String send(ApiRequest request) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> ApiClient.getInstance().performRequest(request));
        new Thread(task).start();
        long end = System.currentTimeMillis() + 10000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    public static String get(StubApiServer server, String path, String... header) throws Exception {
        return send(server, ApiRequest.HttpMethod.GET, path, header);
    }

    /** Starts the server, points the API base URL setting at it and sends a request for the path, with a header if given. */
    static String send(StubApiServer server, ApiRequest.HttpMethod method, String path, String... header) throws Exception {
        int port = server.start(0);
        AppConfig.loadConfig(Collections.singletonList(
                new JsonData("{\"name\":\"apiBaseUrl\",\"value\":\"http://127.0.0.1:" + port + "/\"}")));
        ApiRequest request = new ApiRequest(method);
        request.setUrl(ApiRequest.buildUrl(path));
        if (header.length == 2) {
            request.putHeader(header[0], header[1]);
        }
        return send(request);
    }

    @Test
    public void aNamedRequestReachesTheConfiguredServer() throws Exception {
        JsonData answer = new JsonData(get(server, "categories"));
        assertEquals(false, answer.getList("categories").isEmpty());
    }

    @Test
    public void aPostWithoutABodyIsSent() throws Exception {
        assertEquals(true, new JsonData(send(server, ApiRequest.HttpMethod.POST, "cardfulfillment")).getString("orderId").startsWith("F"));
    }

    @Test
    public void pinningIsBuiltOnceTheConfigHoldsItEvenAfterAClientWithout() {
        // a new start, with no content, and so no configuration, loaded yet
        CertificatePinningConfig.setPinningEnabled(true);
        AppDataStore.getInstance().remove("ContentRepoData");
        AppConfig.loadConfig(Collections.emptyList());
        CertificatePinningConfig.companion.applyPinning(new OkHttpClient.Builder());
        AppConfig.loadConfig(Collections.singletonList(new JsonData("{\"a\":{\"name\":\"CertificatePinning_api_Domain\",\"value\":\"example.com\"},"
                + "\"b\":{\"name\":\"CertificatePinning_api_EnforcePinning\",\"value\":\"true\"},"
                + "\"c\":{\"name\":\"CertificatePinning_api_PublicKeyHash1\",\"value\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"}}")));
        try {
            CertificatePinningConfig.companion.applyPinning(new OkHttpClient.Builder());
            assertEquals(true, CertificatePinningConfig.getPinningActive());
        } finally {
            CertificatePinningConfig.setPinningActive(false);
        }
    }
}
