/*
 * Shows a node's own text as an HTML page in a WebView with a white background, JavaScript enabled
 * and IBoxWebViewClient handling links. onActivityCreated first starts a location request when the
 * config enables location. It then builds full HTML from node.text, runs
 * IBoxProcessor.processValueOf over the root element, substitutes params and loads the page with
 * the cache directory as base URL.
 */
package nl.valvovo.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import nl.torvilio.xml.XMLDocument;
import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxProcessor;
import nl.valvovo.core.IBoxUtils;
import nl.valvovo.core.IBoxWebViewClient;

public class IBoxFragItem extends IBoxCustomFragment
{
    protected WebView webView;
    protected WebViewClient webViewClient;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(config.fragItemLayoutId, container, false);

        // WebView
        webView = view.findViewWithTag("webview");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new IBoxWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        if (config.locationEnabled) {
            IBoxApp.startGetLocation(1);
        }

        // Without a node, nothing loads.
        if (node != null) {
            String html = "";
            XMLDocument doc = node.getTextFullHTML(node.text);
            // A missing document or root element leaves html empty, so a blank page loads.
            if (doc != null && doc.documentElement() != null) {
                IBoxProcessor.processValueOf(doc.documentElement());
                html = doc.documentElement().getOuterHTML();
            }
            html = IBoxUtils.replaceParams(html, params);
            File f = IBoxApp.Instance().cache().dir();
            // The trailing slash lets relative references in the page resolve to files in the
            // cache directory.
            String strBase = "file://" + f.getAbsolutePath() + "/";

            String mime  = "text/html";
            String encoding = "utf-8";

            webView.loadDataWithBaseURL(strBase, html, mime, encoding, "");
        }
    }
}
