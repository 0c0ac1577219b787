/*
 * Reads the target address, access token, device details and mode from the starting intent, and
 * builds a form-style body from them. It then posts that body to the address in a full-screen
 * WebView with JavaScript on. In mode "help" it also appends each key listed in helpOptionalKey,
 * with the value of the extra of the same name.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page that DorlaViaForum opens: posts the token and device extras to the "url" extra,
 * adding the help options in mode "help".
 */
public class DorlaViaForumActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("accessToken=%s", intent.getStringExtra("accessToken")));
        builder.append(String.format("&phoneNetworkCountryISO=%s", intent.getStringExtra("phoneNetworkCountryISO")));
        builder.append(String.format("&phoneBrand=%s", intent.getStringExtra("phoneBrand")));
        builder.append(String.format("&phoneModel=%s", intent.getStringExtra("phoneModel")));
        builder.append(String.format("&phoneVersionRelease=%s", intent.getStringExtra("phoneVersionRelease")));
        // Read as an int, so an absent extra gives 0.
        builder.append(String.format("&phoneVersionSDK=%s", intent.getIntExtra("phoneVersionSDK", 0)));
        // Comparing from the literal side lets a missing mode count as not "help".
        if ("help".equals(intent.getStringExtra("mode"))) {
            for (String key : intent.getStringArrayListExtra("helpOptionalKey")) {
                // Only these values are percent-encoded; "bug & crash" is posted as
                // bug%20%26%20crash.
                builder.append(String.format("&%s=%s", key, Uri.encode(intent.getStringExtra(key))));
            }
        }

        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps followed links inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        setContentView(webview);

        webview.postUrl(intent.getStringExtra("url"), builder.toString().getBytes());
    }
}
