/*
 * newInstance builds the page, and its argument bundle survives when the fragment is recreated.
 * The page shows the title and date as given, then either loads the link itself or renders the
 * stored HTML with the link as base URL. reload works only after onCreateView, because it uses the
 * web view made there.
 */
package com.mivorio.dev588515.app642859;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One detail page: the item's title, relative date and content, or its link loaded in the app.
 */
public class RSSContentFragment extends Fragment {
    private NestedScrollWebView webView;

    /**
     * Use this instead of the constructor: the framework recreates fragments with the empty
     * constructor and restores only the arguments.
     */
    public static RSSContentFragment newInstance(String title, String link, String content, String pubDate,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("pubDate", pubDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_page, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("pubDate"));
        webView = view.findViewById(R.id.web);
        if (args.getBoolean("openLinkInApp")) {
            // Pages the link leads to stay in this web view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("link"));
        } else {
            // With the link as base URL, relative links and images in the content resolve against
            // the item's page.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "UTF-8", null);
        }
        return view;
    }

    void reload() {
        webView.reload();
    }
}
