/*
 * Drives one ProgressBar from the WebView's load callbacks: visible when a page starts and
 * invisible when it finishes. INVISIBLE rather than GONE keeps the bar's space in the layout, so
 * the page does not shift.
 */
package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the dialog's progress bar while a page loads.
 */
public class DorlaViaWebViewClient extends WebViewClient {
    private ProgressBar _progressBar;

    public DorlaViaWebViewClient(DorlaViaWebViewDialog dialog, ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        _progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        _progressBar.setVisibility(View.INVISIBLE);
    }
}
