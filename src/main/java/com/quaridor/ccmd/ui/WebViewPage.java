/*
 * Hosts a WebView for a page described by JSON data. refreshText decides whether to load a URL,
 * hand a plain http link to an external viewer, or render base64 HTML. createView builds the
 * WebView and attaches a client that routes app-scheme and Play Store links and shows a progress
 * dialog while pages load. The client also captures .php form submissions into pendingHtml, which
 * onPageFinished then loads. Window messages reach the "Android" bridge, which stores the text
 * under WebCallBackData and runs the CALLBACK actions read from callBackActions. webView is
 * assigned only in createView, so refreshText depends on createView having run first.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.action.ActionDispatcher;
import app.action.UiUtils;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import com.outsitenetworks.citgo.R;
import html.HtmlResponseBuilder;
import location.LocationPermissions;
import app.account2.EventRouter;
import webclient.InterceptedRequest;
import webclient.InterceptingWebViewClient;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebViewPage extends UiComponent {

	private WebView webView;
	private String url;
	/**
	 * CALLBACK actions for this page; the list stays empty unless the data holds a callBackActions
	 * array.
	 */
	public List callbackList;
	// base64 HTML built from an intercepted request, loaded once the current page finishes
	public String pendingHtml = null;

	public WebViewPage(JsonData data, UiComponent parent) {
		super(data, parent);
		initialize(data);
	}

	/**
	 * Lets the inner client reach the outer page's WebView through WebViewPage.this.
	 */
	static WebView getWebView(WebViewPage page) {
		return page.webView;
	}

	@Override
	protected void readActions(JsonData data) {
		super.readActions(data);

		// set here: readActions runs from the super constructor, before field initialisers
		callbackList = new ArrayList();

		// this is the list of callbacks that are available for the page.
		if (data.has("callBackActions")) {
			if (data.isArray("callBackActions")) {
				// A callBackActions value that is not an array is ignored, leaving the empty list.
				callbackList = data.getList("callBackActions");
			}

		}

	}

	@Override
	public List getActions(String eventType) {

		// The event type is upper-cased, so "callback" or "Callback" also returns callbackList;
		// any other type goes to the parent's lookup.
		switch (eventType.toUpperCase()) {
		case "CALLBACK":
			return callbackList;
		default:
			return super.getActions(eventType);
		}

	}
	
	private void initialize(JsonData data){
		url = data.getString("url");
	}
	

	@Override
	public View createView(CcmdActivity activity, JsonData data) {
		setActivity(activity);

		webView = new WebView(activity);
		viewWrapper = new ViewWrapper(webView, this);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new CcmdWebViewClient(activity, webView));
		webView.setWebChromeClient(new GeoChromeClient(activity));
		
		webView.getSettings().setGeolocationDatabasePath(activity.getFilesDir().getPath());
		webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");
		// Exposed to page scripts as window.Android, which the script injected in onPageStarted
		// calls.
		webView.addJavascriptInterface(new JsBridge(activity, this), "Android");

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled; back walks the WebView history and, with no history
				// left, returns false so the activity handles it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						break;
					}
				}

				return false;
			}
		});

		pushData(data);

		return viewWrapper.getView();
	}

	@Override
	public void refreshText() {
		
		String value = "";
		
		// A displayName that parses as a URL is used directly; otherwise it is treated as a key,
		// resolved against the analytics tag and looked up in AppDataStore, and used only if the
		// stored string is non-empty.
		if (!TextUtils.isEmpty(getDisplayName())) {
			try {
				new URL(getDisplayName());
				value = getDisplayName();
			} catch (MalformedURLException e) {
				String key = UiUtils.resolvePaths(getAnalyticsTag(), getDisplayName());
				if (!TextUtils.isEmpty(AppDataStore.getInstance().getString(key))) {
					value = AppDataStore.getInstance().getString(key);
				}
			}
		}else if (!TextUtils.isEmpty(url)) {
			// there is no displayName - load from url
			value = url;
			}
		
		 if (!TextUtils.isEmpty(value)) {
			try {
				URL validUrl = null;
				// Plain http addresses leave the page: the activity navigates back and an external
				// viewer opens the link, while https and other parseable URLs load inside the
				// WebView.
				if (value.startsWith("http://")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
					getActivity().onBackNavigation(null);
					getActivity().startActivity(i);
					return;
				} else {
					validUrl = new URL(value);
				}
				webView.loadUrl(validUrl.toString());
			} catch (MalformedURLException e) {
				// A value that does not parse as a URL is taken to be base64-encoded HTML.
				webView.loadData(value, "text/html", "base64");
			}
		}
	}

	// custom web view client for redirects and loading screen
	public class CcmdWebViewClient  extends InterceptingWebViewClient {
		private Context context;
		private ProgressDialog progressDialog;
		private String ccmdScheme;
		
		public CcmdWebViewClient(Activity d1, WebView view) {
			super(view);
			context = d1;		
	        ccmdScheme = AppConfig.getConfigValue("ccmdScheme");
		}
		
		private boolean handleUrl(Uri url) {
	        // The length check keeps the prefix substring within bounds, and an empty configured
	        // scheme disables routing entirely.
	        if (url != null && !TextUtils.isEmpty(ccmdScheme) && url.toString().length() >= ccmdScheme.length()) {
	        	// Check if uri has app scheme
	        	if (TextUtils.substring(url.toString(), 0, ccmdScheme.length()).equals(ccmdScheme)) {
	        		EventRouter.getInstance().route(getActivity(), "", url, null);
	        		return true;
	        	}
	        	if ((url.getScheme().equalsIgnoreCase("http") || url.getScheme().equalsIgnoreCase("https"))
	        			&& url.getHost().equalsIgnoreCase("play.google.com")) {
	        		Intent intent = new Intent(Intent.ACTION_VIEW, url);
	        		getActivity().startActivity(intent);
	        		return true;
	        	}
	        }
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both overloads funnel into handleUrl; returning true stops the WebView from loading
			// the link itself.
			return handleUrl(Uri.parse(url));	       
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);

			if (!((Activity) context).isFinishing()) {
				// Injected on every page start unless the activity is finishing; it forwards each
				// message event posted to window.parent to the bridge as a JSON string.
				view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});})()");

				// Reuses a showing dialog so repeated page starts do not stack dialogs.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.web_element_loading));
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// The HTML captured by interceptRequest is loaded after the empty placeholder page
			// finishes, then cleared so it loads only once.
			if (pendingHtml != null) {
				getWebView(WebViewPage.this).loadData(pendingHtml, "text/html", "base64");
				pendingHtml = null;
			}
		}
		
		@Override
        public WebResourceResponse interceptRequest(WebView view, InterceptedRequest request)  {		
			// Only form submissions to URLs ending in .php are captured; every other request is
			// delegated.
			if (!request.getUrl().endsWith(".php") || !request.isFormSubmission()) {
				return super.interceptRequest(view, request);
			}
			
			HtmlResponseBuilder builder = new HtmlResponseBuilder();
				
			pendingHtml = builder.build(request.getUrl(), request.getMethod(), request.getBody().toString(), request.getHeaders(), request.getFormParameters());
			   
			// An empty response stands in for the real page, so the finish of that page triggers
			// loading pendingHtml.
			return  new WebResourceResponse(
		                "text/html",
		                "UTF-8",
		                new ByteArrayInputStream ("".getBytes()));
	    }
 
	}

	// custom client for geolocation
	public class GeoChromeClient extends WebChromeClient {
		
		private CcmdActivity activity;
		
		public GeoChromeClient(CcmdActivity a1) {
			activity = a1;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissions.Callback c) {
			// The origin and callback are passed on, so LocationPermissions decides whether to
			// grant access.
			LocationPermissions.showGeolocationPrompt(activity, s, c);	
		}
	}

	// custom JavaScript interface for in WebView events
	public class JsBridge {
		private Context context;
		private UiComponent owner;
		
		public JsBridge(Context c, UiComponent b) {
			context = c;
			owner = b;
		}

		@JavascriptInterface
		public void receiveMessage(final String message) {
			JsonData dataObject = new JsonData();
			// All double quotes are removed, so JSON.stringify("ok") arriving as "ok" with quotes
			// is stored as ok.
			dataObject.put("message", message.replace("\"", ""));
			// Stored before the actions run so that CALLBACK actions can read WebCallBackData.
			AppDataStore.getInstance().putData("WebCallBackData", dataObject, "no");
			ActionDispatcher.runAction(owner, "CALLBACK", getActivity(), viewWrapper.getView());
		}

	}
}
