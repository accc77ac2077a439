/*
 * Renders an XML text, given through setText, as HTML in a WebView with JavaScript enabled and a
 * transparent background. Links are routed through IBoxWebViewClient so that custom schemes work.
 * In onActivityCreated the node builds full HTML from that text, IBoxProcessor.processValueOf runs
 * over the root element, params are substituted, and the page loads with the cache directory as
 * its base URL. setText therefore has to come before onActivityCreated.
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

public class IBoxFragError extends IBoxCustomFragment
{
    protected WebView webView;
    protected WebViewClient webViewClient;
    /**
     * The XML to show; when it is null, onActivityCreated loads nothing.
     */
    protected XMLDocument text;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(config.fragItemLayoutId, container, false);

        // WebView
        webView = view.findViewWithTag("webview");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);

        webViewClient = new IBoxWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);

        return view;
    }

    public void setText(XMLDocument text)
    {
        this.text = text;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        if (text != null) {
            String html = "";
            // Only text is checked for null here, so node must also be set, or this call throws.
            XMLDocument doc = node.getTextFullHTML(text);
            // A missing document or root element leaves html empty, so a blank page loads.
            if (doc != null && doc.documentElement() != null) {
                IBoxProcessor.processValueOf(doc.documentElement());
                html = doc.documentElement().getOuterHTML();
            }
            html = IBoxUtils.replaceParams(html, params);
            File f = IBoxApp.Instance().cache().dir();
            // The trailing slash makes a relative reference such as "img.png" resolve to a file in
            // the cache directory.
            String strBase = "file://" + f.getAbsolutePath() + "/";
            webView.loadDataWithBaseURL(strBase, html, "text/html", "utf-8", "");
        }
    }
}
