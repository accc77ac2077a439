/*
 * Shows a node in a WebView. onCreateView sets up the WebView with JavaScript and wide-viewport
 * scaling, plus an optional back button that closes the activity. onActivityCreated then loads the
 * node's link when it has one. Otherwise it builds HTML from the node text, resolves its value-of
 * elements, fills in HTML-encoded params and loads the result with the cache directory as base.
 * canGoBack and goBack let the host activity route the back key into the page history.
 */
package nl.valvovo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.torvilio.xml.XMLDocument;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxProcessor;
import nl.valvovo.core.IBoxUtils;
import nl.valvovo.core.IBoxWebViewClient;

public class IBoxFragWeb extends IBoxCustomFragment {

	protected Button backButton;

	protected WebView webView;
	protected WebViewClient webViewClient;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(config.fragWebLayoutId, container, false);
		
		this.webView = rootView.findViewWithTag("webview");
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setBackgroundColor(Color.WHITE);
		final WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Together with the wide viewport below, the page is laid out at its own viewport width
		// and zoomed out to fit the screen.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		this.webViewClient = new IBoxWebViewClient(getActivity());
		this.webView.setWebViewClient(this.webViewClient);

		this.backButton = rootView.findViewWithTag("backButton");
		// The layout may lack a back button; everything about it is then skipped.
		if (this.backButton != null) {
			Context ctx = this.getContext();
			if (ctx != null) {
				AssetManager assetManager = ctx.getAssets();
				if (assetManager != null) {
					Typeface font = Typeface.createFromAsset(assetManager, "fonts/Gotham-Bold.ttf");
					if (font != null) {
						this.backButton.setTypeface(font);
					}
				}
			}
			this.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Activity activity = IBoxFragWeb.this.getActivity();
					if (activity != null) {
						// Closes the whole hosting activity rather than stepping back in the page
						// history.
						activity.finish();
					}
				}
			});
		}

		return rootView;
	}

    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String htmlStr = "";
    	if (this.node != null) {
    		// A non-empty link takes priority; the node text is used only when there is no link.
    		if (this.node.link != null && this.node.link.length() > 0) {
    			this.webView.loadUrl(this.node.link);
    		} else {
    			final XMLDocument nodeDoc = this.node.getTextFullHTML(this.node.text);
    			if (nodeDoc != null && nodeDoc.documentElement() != null) {
    				IBoxProcessor.processValueOf(nodeDoc.documentElement());
    				htmlStr = nodeDoc.documentElement().getOuterHTML();
    			}
    			// Values are HTML-encoded first, so a param value "a<b" is inserted as "a&lt;b"
    			// and cannot add markup.
    			htmlStr = IBoxUtils.replaceParams(htmlStr, htmlEncodedParams(this.params));
    			// relative references in the HTML resolve against the cache directory
    			final String baseUrl = "file://" + IBoxApp.Instance().cache().dir().getAbsolutePath() + "/";
    			// With this base, a relative reference such as "img/a.png" loads the file of that
    			// name under the cache directory.
    			this.webView.loadDataWithBaseURL(baseUrl, htmlStr, "text/html", "utf-8", "");
    		}
    	}
    }
    
	/**
	 * A null map stays null; otherwise a new map keeps the entry order, and null values stay null
	 * rather than being encoded.
	 */
	private static Map<String, String> htmlEncodedParams(final Map<String, String> params) {
		if (params == null) {
			return null;
		}
		final Map<String, String> encoded = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			final String value = entry.getValue();
			encoded.put(entry.getKey(), value == null ? null : TextUtils.htmlEncode(value));
		}
		return encoded;
	}

	/**
	 * False before the view exists, so a host asking early falls back to its own back handling.
	 */
	public boolean canGoBack() {
		if (this.webView != null) {
			return this.webView.canGoBack();
		}
		return false;
	}

	public void goBack() {
		if (this.webView != null) {
			this.webView.goBack();
		}
	}

}
