package webclient;

import java.util.Map;

/**
 * A request made by a WebView page, with the body of a form submission when the page sent one.
 */
public final class InterceptedRequest {
    private final String url;
    private final String method;
    private final String body;
    private final Map<String, String> headers;
    private final Map<String, String> formParameters;

    InterceptedRequest(String url, String method, String body, Map<String, String> headers, Map<String, String> formParameters) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.formParameters = formParameters;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Object getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getFormParameters() {
        return formParameters;
    }

    public boolean isFormSubmission() {
        return formParameters != null;
    }
}
