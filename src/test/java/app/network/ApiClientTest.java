package app.network;

import static org.junit.Assert.assertEquals;

import app.actiondata.AppConfig;
import app.actiondata.JsonData;
import app.auth.ApiRequest;

import apiserver.StubApiServer;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.quaridor.ccmd.ui.AppTestCase;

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

    /** Starts the server, points the API base URL setting at it and sends a GET for the path, with a header if given. */
    public static String get(StubApiServer server, String path, String... header) throws Exception {
        int port = server.start(0);
        AppConfig.loadConfig(Collections.singletonList(
                new JsonData("{\"name\":\"apiBaseUrl\",\"value\":\"http://127.0.0.1:" + port + "/\"}")));
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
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
}
