/*
 * Overrides no callback, so the dialog's pages get WebChromeClient's default handling throughout.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The dialog's chrome client: WebChromeClient's defaults.
 */
public class DorlaViaWebViewChromeClient extends WebChromeClient {
    public DorlaViaWebViewChromeClient(Activity activity, DorlaViaWebViewDialog dialog) {
    }
}
