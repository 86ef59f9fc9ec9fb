package webclient;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebViewClient that lets a subclass answer the page's requests itself. A script added to each page
 * records every form submission, so its request arrives with the form's fields.
 */
public class InterceptingWebViewClient extends WebViewClient {
    private static final String RECORD_FORMS = "javascript:(function(){document.addEventListener('submit',function(e){"
            + "var f=e.target,p=new URLSearchParams(new FormData(f)).toString();"
            + "FormRecorder.record(f.action,f.method||'GET',p);},true);})()";
    // form body by action URL, until its request is seen
    private final Map<String, String[]> forms = new ConcurrentHashMap<>();

    public InterceptingWebViewClient(WebView webView) {
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void record(String action, String method, String body) {
                forms.put(action, new String[]{method.toUpperCase(), body});
            }
        }, "FormRecorder");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl(RECORD_FORMS);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String[] form = forms.remove(url);
        Map<String, String> params = null;
        String method = request.getMethod();
        String body = "";
        if (form != null) {
            method = form[0];
            body = form[1];
            params = new LinkedHashMap<>();
            Uri parsed = Uri.parse("?" + body);
            for (String name : parsed.getQueryParameterNames()) {
                params.put(name, parsed.getQueryParameter(name));
            }
        }
        Map<String, String> headers = request.getRequestHeaders() == null ? new HashMap<>() : request.getRequestHeaders();
        return interceptRequest(view, new InterceptedRequest(url, method, body, headers, params));
    }

    /** Null lets the WebView load the request itself. */
    public WebResourceResponse interceptRequest(WebView view, InterceptedRequest request) {
        return null;
    }
}
