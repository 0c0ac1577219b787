/*
 * Replaces WebView.postUrl in tests that name this shadow. It records the URL and decodes the body
 * with the platform charset, the same one the activity's getBytes used, and loads nothing.
 */
package com.dorlavia.unity.plugin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps what a WebView was posted, which Robolectric's WebView drops.
 */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
    String _postedUrl;
    String _postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        _postedUrl = url;
        _postedBody = new String(postData);
    }
}
