/*
 * Shows a web page in a dialog that covers a centred part of the screen, with a bottom strip for a
 * logo and a close button. The constructor runs prepareWindow to set up the window and work out
 * the content size and margins, hides the system bars, then builds the views in container(), which
 * also starts fetching the two strip images and creates the WebView. Callers choose a page through
 * a setPage overload; each one goes through pageURL, which builds a form body of game and device
 * fields and POSTs it. The strip images are added only when the ImageLoader callbacks arrive. A
 * bitmap given to setScreenshotImage is sent with the next "screenshot" page and then dropped.
 */
package com.dorlavia.unity.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorlavia.unity.plugin.common.Util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Also acts as the ImageLoader listener, so image results come back to this dialog under the ids
 * "logo" and "close".
 */
public class DorlaViaWebViewDialog extends Dialog implements ImageLoader.Listener {
    /**
     * Holds this dialog so the anonymous click listener and the two web clients can reach it.
     */
    private DorlaViaWebViewDialog dialog = this;
    private Activity activity;

    /**
     * Root view: it holds a vertical wrapper with webViewFrame above bottomFrame, the strip where
     * the logo and close button are added later.
     */
    FrameLayout mainContainer;
    RelativeLayout bottomFrame;
    FrameLayout webViewFrame;

    private WebView webview;

    /**
     * Size of the dialog content, not of the device screen; prepareWindow sets these and the
     * constructor reads them.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Offsets that centre the content inside the full-screen window.
     */
    int marginX;
    int marginY;

    /**
     * URL of the last page posted; each pageURL call replaces it.
     */
    String pageURL;

    private ImageLoader imageLoader;

    /**
     * Sent by the next "screenshot" page, which then clears it.
     */
    private Bitmap screenshotImage;

    /**
     * The order matters: prepareWindow must run first, because it calls requestFeature, which
     * Android allows only before content is set, and it fills screenWidth, screenHeight and the
     * margins that are read below.
     */
    DorlaViaWebViewDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        prepareWindow();

        hideSystemUI();

        container();

        // The window fills the whole screen, so the container gets the computed size and is moved
        // by the margins to sit in the centre.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        mainContainer.setX(marginX);
        mainContainer.setY(marginY);
        mainContainer.setBackground(new ColorDrawable(Color.TRANSPARENT));

        setContentView(mainContainer, layoutParams);
    }


    @SuppressLint("NewApi")
    private void prepareWindow() {
        Window window = getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // NOT_TOUCH_MODAL lets touches outside the dialog's window reach the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Copies the activity's current system UI visibility so the dialog's bars match the game
        // underneath.
        window.getDecorView().setSystemUiVisibility(this.activity.getWindow().getDecorView().getWindowSystemUiVisibility());
        // Clears the not-touchable flag set above, so from here on the dialog receives touches.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Point screenSize = Util.screenSize(this.activity);
        window.setLayout(screenSize.x, screenSize.y);

        int width;
        // Tablets held upright use 60% of the screen width; every other case uses 90%. For
        // example, a 1080x1920 phone gets ceil(1080*0.9) = 972.
        if(Util.isTablet(this.activity) && screenSize.x <= screenSize.y) {
            width = (int) Math.ceil(screenSize.x * 0.6);
        }
        else {
            width = (int) Math.ceil(screenSize.x * 0.9);
        }

        int height = 0;
        if(screenSize.x > screenSize.y) {
            // width / 2 is integer division, so Math.ceil receives an already truncated value; an
            // odd width loses half a pixel.
            height = (int) Math.ceil(width / 2);
        }
        else {
            // Integer arithmetic, multiplying before dividing: 972*1056/640 = 1603 (1603.8
            // truncated).
            height = width * 1056/640;
        }
        // Adds room for the bottom strip, using the same value container() uses for bottomFrame.
        // With a 120 px strip, 1603 becomes 1723.
        height = height + (int) Util.pxFromDp(this.activity,40);

        // If the result is too tall, the content part is shrunk once by 20% and the width is
        // recomputed from it. For example, on a 1080x1600 screen with a 120 px strip: 1723 > 1600,
        // so height = ceil(1603*0.8) + 120 = 1403 and width = 1283*640/1056 = 777.
        if(height > screenSize.y) {
            height = (int) Math.ceil((height - (int) Util.pxFromDp(this.activity,40)) * 0.8);
            height = height + (int) Util.pxFromDp(this.activity,40);

            if(screenSize.x > screenSize.y) {
                width = (height - (int) Util.pxFromDp(this.activity,40)) * 2;
            }
            else {
                width = (height - (int) Util.pxFromDp(this.activity,40)) * 640/1056;
            }
        }

        screenWidth = width;
        screenHeight = height;

        // The subtraction and the division are both integer, so an odd leftover is rounded down
        // before Math.ceil sees it.
        marginX = (int)Math.ceil((screenSize.x-width)/2);
        marginY = (int)Math.ceil((screenSize.y-height)/2);
    }

    /**
     * Sets immersive sticky full-screen flags on the dialog's decor view, hiding the status and
     * navigation bars.
     */
    void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Builds the view tree. webViewFrame takes the space that bottomFrame, a fixed-height strip,
     * leaves free. The logo and close button are not created here; they are added when their
     * images load.
     */
    private void container() {
        mainContainer = new FrameLayout(getContext());

        //wrapper
        LinearLayout wrapper = new LinearLayout(getContext());
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setOrientation(LinearLayout.VERTICAL);

        webViewFrame = new FrameLayout(getContext());
        LinearLayout.LayoutParams webViewFrameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // With both children MATCH_PARENT, weight 1 lets webViewFrame give up the strip's height,
        // so the WebView fills the rest and the strip stays visible.
        webViewFrameParams.weight = 1;
        webViewFrame.setBackgroundColor(Color.TRANSPARENT);
        webViewFrame.setLayoutParams(webViewFrameParams);

        bottomFrame = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams bottomFrameParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)Util.pxFromDp(this.activity,40)
        );
        bottomFrameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomFrame.setLayoutParams(bottomFrameParams);
        bottomFrame.setBackgroundColor(Color.TRANSPARENT);

        wrapper.addView(webViewFrame);
        wrapper.addView(bottomFrame);

        mainContainer.addView(wrapper);

        // Results come back through onImageLoaded or onImageFailedToLoad under the ids used in the
        // two load calls below.
        imageLoader = new ImageLoader(this.activity, 1, this);
        imageLoader.load("logo", String.format("%s/%s/image_load?type=logo", "https://forum.service.example", DorlaViaPlugin.gameID));
        imageLoader.load("close", String.format("%s/%s/image_load?type=close", "https://forum.service.example", DorlaViaPlugin.gameID));

        // Must come after webViewFrame is created, because addWebView adds its views to it.
        addWebView();
    }

    @SuppressLint("NewApi")
    private void addWebView() {
        // Starts invisible. Only DorlaViaWebViewClient, which gets it together with the dialog,
        // holds a reference to it.
        final ProgressBar progressBar =  new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(View.INVISIBLE);

        //webview
        webview = new WebView(getContext());

        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(true);

        webview.setWebViewClient(new DorlaViaWebViewClient(dialog, progressBar));
        webview.setWebChromeClient(new DorlaViaWebViewChromeClient(this.activity, dialog));

        // A hardware layer from Lollipop on; a software layer before that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webViewSettings = webview.getSettings();

        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch every page from the network.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);

        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Lets a secure page load some insecure content in the WebView's compatibility mode.
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webViewFrame.addView(progressBar);
        webViewFrame.addView(webview);
    }

    /**
     * Picks the page for the given action and posts the game and device parameters to it.
     */
    private  void pageURL(String pageAction, String url, HashMap<String, String> hashMap) {
        TelephonyManager manager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);

        // The body is form-encoded text that postUrl sends as a POST. The fields below go to every
        // page; the action-specific ones are added in the second switch.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("mode=%s", "inapp"));

        builder.append(String.format("&uuid=%s", DorlaViaPlugin.gameUUID));
        builder.append(String.format("&nickname=%s", Uri.encode(DorlaViaPlugin.gameNickname)));
        builder.append(String.format("&language=%s", DorlaViaPlugin.gameLanguage));
        builder.append(String.format("&version=%s", String.valueOf(DorlaViaPlugin.versionCode)));

        builder.append(String.format("&platform=%s", "AOS"));
        builder.append(String.format("&device_country=%s", manager.getNetworkCountryIso()));
        builder.append(String.format("&device_brand=%s", Build.BRAND));
        builder.append(String.format("&device_model=%s", Build.MODEL));
        builder.append(String.format("&device_version=%s", Build.VERSION.RELEASE));
        builder.append(String.format("&device_version_sdk=%s", Build.VERSION.SDK_INT));

        // Maps the action name to an index. An unknown name leaves -1 and falls to the default
        // forum page. A null action makes the String switch throw a NullPointerException.
        int inputIndex = -1;
        switch (pageAction) {
            case "home":
                inputIndex = 0;
                break;
            case "forum":
                inputIndex = 1;
                break;
            case "screenshot":
                inputIndex = 2;
                break;
            case "help":
                inputIndex = 3;
                break;
        }

        switch (inputIndex) {
            case 0: {
                // url
                pageURL = String.format("%s/%s/banner", "https://forum.service.example", DorlaViaPlugin.gameID);
            }
            break;
            case 1: {
                // url
                pageURL = String.format("%s/%s", "https://forum.service.example", DorlaViaPlugin.gameID);
                // Only the "forum" action uses the caller's URL, and it replaces the default URL
                // when given; every other action ignores url.
                if(url != null) {
                    pageURL = url;
                }
            }
            break;
            case 2: {
                // url
                pageURL = String.format("%s/%s/forum/thread_new", "https://forum.service.example", DorlaViaPlugin.gameID);
                // screenshot
                if(screenshotImage != null) {
                    try {
                        // The image, like the nickname and help values, is URL-encoded; the other
                        // parameters are appended as given.
                        builder.append(String.format("&%s=%s", "image", URLEncoder.encode(Util.encodeTobase64(screenshotImage), "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally, even if encoding fails, so each bitmap is sent at
                        // most once and a later "screenshot" call needs a new setScreenshotImage.
                        screenshotImage = null;
                    }
                }
            }
            break;
            case 3: {
                pageURL = String.format("%s/%s/help/inquiry_new", "https://forum.service.example", DorlaViaPlugin.gameID);

                // Appends every entry of the map; keys are used as given, and HashMap iteration
                // order is unspecified, so the field order can vary.
                if(hashMap != null) {
                    for (String key : hashMap.keySet()) {
                        builder.append(String.format("&%s=%s", key, Uri.encode(hashMap.get(key))));
                    }
                }
            }
            break;
            default: {
                // url
                pageURL = String.format("%s/%s", "https://forum.service.example", DorlaViaPlugin.gameID);
            }
        }
        // getBytes() uses the platform default charset, which on Android is UTF-8.
        webview.postUrl(pageURL, builder.toString().getBytes());
    }

    /**
     * Must be called before setPage("screenshot") for the image to be included.
     */
    public void setScreenshotImage(Bitmap bitmap) {
        screenshotImage = bitmap;
    }

    /**
     * All four overloads pass through to pageURL; url matters only for "forum" and hashMap only
     * for "help".
     */
    public void setPage(String pageAction) {
        pageURL(pageAction, null, null);
    }

    public void setPage(String pageAction, HashMap<String, String> hashMap) {
        pageURL(pageAction, null, hashMap);
    }

    public void setPage(String pageAction, String url) {
        pageURL(pageAction, url, null);
    }

    public void setPage(String pageAction, String url, HashMap<String, String> hashMap) {
        pageURL(pageAction, url, hashMap);
    }

    /**
     * Places the logo centred near the top of the strip; each call adds one more ImageView to
     * bottomFrame.
     */
    private void setLogoImage(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                (int)Util.pxFromDp(this.activity,152),
                (int)Util.pxFromDp(this.activity,30));

        logoParams.setMargins(0,(int)Util.pxFromDp(this.activity,5),0,0);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        imageView.setLayoutParams(logoParams);

        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setImageBitmap(bitmap);

        bottomFrame.addView(imageView);
    }

    /**
     * Places the close button at the top right of the strip, at a fixed square size, with FIT_XY
     * stretching any bitmap to fill it.
     */
    private void setCloseImage(Bitmap bitmap) {
        ImageButton imageButton = new ImageButton(getContext());

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                (int)Util.pxFromDp(this.activity,30),
                (int)Util.pxFromDp(this.activity,30));

        closeParams.setMargins(0,(int)Util.pxFromDp(this.activity,5),0,0);

        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        imageButton.setPadding(0,0,0,0);
        imageButton.setAdjustViewBounds(true);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);

        imageButton.setLayoutParams(closeParams);

        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setImageBitmap(bitmap);

        imageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Loads a blank page before dismissing, so the current page is unloaded rather
                // than left running behind the closed dialog.
                webview.loadUrl("about:blank");

                dialog.dismiss();
            }
        });

        bottomFrame.addView(imageButton);
    }

    /**
     * image loader
     */
    @Override
    public void onImageLoaded(String id, Bitmap bitmap) {
        // Matches the ids given to imageLoader.load in container(); any other id is ignored.
        if("logo".equals(id)) {
            setLogoImage(bitmap);
        }

        if("close".equals(id)) {
            setCloseImage(bitmap);
        }
    }

    @Override
    public void onImageFailedToLoad(String id) {
        // Only the close button has a fallback, an image embedded as Base64 and decoded with
        // BitmapFactory. If the logo fails, the strip has no logo, but the dialog can still be
        // closed.
        if("close".equals(id)) {
            setCloseImage(BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAMAAAAOusbgAAAAn1BMVEUAAAA3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3Nzc3NzegoKDY2NiJiYnw8PBdXV2hoaHFxcU8PDxHR0fd3d16enr///83NzeRPU1IAAAAKHRSTlMA8/tkUu/lvT4cEAYCy9Ncr6Wf48fFq2xIODYuIBYAz52FsXRyTomFq0oNigAAAAlwSFlzAAAOxAAADsQBlSsOGwAAA9pJREFUaIHF22d72jAQAGAbT/ZeSQiZbZM2Yfj+/2+rDTh437CM7rOS9wFs6XQ6GQY3Or71PPYGrmMCmI478MbPlt9h/xtWdNdvL1MojOnL27rbjLqxFmYxGoc5sjaq1Y7ltarVc7Q8S+W3fjdBPmvqc0/u1Kg9e0ZXzzGze7XZR3vAZaMY2I/1XL8vYaPo+zXY9ljKRjFuC9nekvFIFYW5FP3UD/N6bBTzB747dOq7AM6QyXafVLBRPLEm0rb4Yc5Hn/GM3bvqXAD3nuquaj7N2TBXNNcmLQecaNkUd6jcDWXCw63+855k9DOvGnFDGfmd7xU/V9cwK5/tttL3KB1uxfvcVThv5KNfPocpmyeL46nMHTbrApS8VA9K1qOqcApXyZ6C9ReLeVFmsGzeBVjm3XZjb3AyzPw7tbiFC7DIuv5tXIBM1vvY6NSRjH4607dv5QKk1qmeaJ8ii0HylXq/nQvwnoDRueNzT/yvx3/okPnVvcPG/gkONPkY/MXl6/55goz8CgKafAwH4vIkdjvIpBW5JPl4GojKZlytsCguQT5eBqKydYG9ylG774Amx24QHBHYO7sbJLEkynQXWhvKN02UGW78XY/QcQSZ5cIocruEjAeVeS44UcK5poxEZKYLsA7hV9LISpntwivpJ8Zkvnv6kUvqwHRZ4MI0nC/Jg0tkiQvQ4SRbhbLMDVMvdPqoloVuOIU8c4bnZKkLvwxenTQji10YI0tTtSx3wwVqy/yLhPwpd2FrsIsPV7mGC67B3xTnZIELjiHYJGZkiQumIfmrlCxyAUQw7D5+3E+ZC5KvOvn+UjP9bJiChyvlSmWH/zplXKHssieQnCuTt9wpM+l+1JA95iKRWhfIe4yCGPOWxcx6VEP+zUoEcuugXLZ4dabcOiiWfUayV7juS+UOPb0tyTdk8pSe0JfmOSJ5RN7CVORXEvmVummrzOsE8pq4TUXySbZsdmkbczSP5cojWimCkD8zZYtUfCHl7Sz5UnxBFyhS3s6RPVqBjbhfYMhxga26pLg7kNykjCSAPyVFpIi6P5Dcq/yFjPspomJl47NMyJ/PMuYmysbGDJdJeXsko+6McTSwPxD3C7tv1E0dDaCHITuaSxmYOgzRdvxzwwOvbaa1TdcRn75DTX3HuNoOrm9yVD8rbOLT1Zygrx2j8QaUSZmrr+VGW5ORvrYqfY1k+lrn9DUL6muP1NcQqq8FVl/Tr742Z0NbY7ehppV9Jmhl19e8H0a7Vga4kF5XiMLnl7Mvsa1zQcPQdyXF0HYJ5xR6rh2dQtNFq1PouVp2Dj2X6eJQdH3wPzlP2zP5UkLaAAAAAElFTkSuQmCC", Base64.DEFAULT))));
        }
    }
}
