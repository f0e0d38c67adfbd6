/*
 * Activity that shows the web page named by the URL extra, under the TITLE extra, in a WebView
 * with JavaScript on. It cancels Volley requests tagged with the empty string, clears the
 * WebView's history, form data and cache, then loads the page. Tapped links open in the same
 * WebView. Swipe-to-refresh reloads the first URL, and a loading indicator follows page progress.
 */
package com.rennoro.ariwedsriya;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

public class Web_Page extends AppCompatActivity {
    WebView webView;
    SwipeRefreshLayout refreshLayout;
    WebSettings webSettings;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VolleyManager.getInstance(Web_Page.this).cancelAll();
        setContentView(R.layout.web_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.web_page);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        Bundle extras = getIntent().getExtras();
        // The action bar is hidden, so the layout's own title and back views handle navigation.
        getSupportActionBar().hide();
        // The launching Intent must carry a "URL" extra, and getExtras must not be null.
        final String url = extras.getString("URL");
        ((TextView) findViewById(R.id.title)).setText(extras.getString("TITLE"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // These calls clear stored WebView data, so each page load runs without cached responses
        // or saved form entries.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.loadUrl(url);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the URL the activity opened with, not the page now shown. The spinner is
                // stopped at once instead of when loading ends.
                webView.loadUrl(url);
                refreshLayout.setRefreshing(false);

            }
        });
        // Force links to be opened inside WebView and not in Default Browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView.
                webView.loadUrl(url);
                return true;
            }
        });
        final AVLoadingIndicatorView loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.progressBar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown on every progress callback and hidden only when progress reaches 100, so
                // the indicator stays up for the whole load.
                loadingIndicator.show();
                if (newProgress == 100) {
                    // not visible.
                    loadingIndicator.hide();
                    loadingIndicator.setVisibility(View.GONE);
                } else {
                    // visible.
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }
}
