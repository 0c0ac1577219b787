/*
 * Drives DorlaViaPlugin.OpenPage under Robolectric and inspects the dialog it keeps. The tests
 * check which URL and body each page action posts, when a held screenshot is sent, and what the
 * close button and progress bar do. They also check how big the dialog is for a given screen. As
 * these tests read it, the WebView frame's child 0 is the progress bar and child 1 is the WebView.
 */
package com.dorlavia.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class DorlaViaPluginTest {
    private String commonBody;

    @Before
    public void setUp() {
        Activity game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        // The dialog is a static kept across calls, so it is cleared here; each test then builds
        // its own dialog for this test's activity and screen settings.
        DorlaViaPlugin._dialog = null;
        DorlaViaPlugin.Init("G1", "U1", "Nick", "ko", 7);
        TelephonyManager manager = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the forum activity's body, this one has no token and adds language ko; the device
        // fields follow the game fields.
        commonBody = String.format("mode=inapp&uuid=U1&nickname=Nick&language=ko&version=7&platform=AOS"
                        + "&device_country=%s&device_brand=%s&device_model=%s&device_version=%s&device_version_sdk=%s",
                manager.getNetworkCountryIso(), Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    private WebView webView() {
        return (WebView) DorlaViaPlugin._dialog.webViewFrame.getChildAt(1);
    }

    private ShadowPostWebView open(String pageAction, String url, HashMap<String, String> hashMap, byte[] screenshot) {
        DorlaViaPlugin.OpenPage(pageAction, url, hashMap, screenshot);
        // The test runs on the UI thread, where runOnUiThread runs its action at once, so the
        // dialog is already shown here.
        assertTrue(DorlaViaPlugin._dialog.isShowing());
        return Shadow.extract(webView());
    }

    private void assertPosted(String url, String body, ShadowPostWebView webView) {
        assertEquals(url, webView._postedUrl);
        assertEquals(body, webView._postedBody);
    }

    @Test
    public void eachActionPostsTheGameFieldsToItsPage() {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("topic", "pay & refund");
        // "home" posts to the banner page and ignores the fields.
        assertPosted("https://forum.service.example/G1/banner", commonBody, open("home", null, fields, null));
        assertPosted("https://forum.service.example/G1", commonBody, open("forum", null, null, null));
        // A URL given with "forum" is posted to as is.
        assertPosted("https://forum.service.example/G1/notice", commonBody, open("forum", "https://forum.service.example/G1/notice", null, null));
        // "screenshot" ignores the URL it is given.
        assertPosted("https://forum.service.example/G1/forum/thread_new", commonBody, open("screenshot", "https://other.example", null, null));
        // Of these actions, only "help" appends the fields, percent-encoded.
        assertPosted("https://forum.service.example/G1/help/inquiry_new", commonBody + "&topic=pay%20%26%20refund", open("help", null, fields, null));
        // "news", an action not handled above, falls back to the forum page without the fields.
        assertPosted("https://forum.service.example/G1", commonBody, open("news", null, fields, null));
    }

    @Test
    public void screenshotIsPostedOnlyOnTheFirstScreenshotPage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image arrives with a "home" call and is held by the kept dialog.
        open("home", null, null, png.toByteArray());
        // The next screenshot page posts it as an image field, checked only by its first
        // characters.
        assertTrue(open("screenshot", null, null, null)._postedBody.startsWith(commonBody + "&image=iVBOR"));
        // The held image is cleared once posted, so a second screenshot page posts none.
        assertEquals(commonBody, open("screenshot", null, null, null)._postedBody);
    }

    @Test
    public void builtInCloseImageClosesTheDialogWhenTheServerIsUnreachable() throws InterruptedException {
        ShadowPostWebView webView = open("home", null, null, null);
        // No network here: both images fail, and only the close button has a built-in image.
        for (int i = 0; i < 500 && DorlaViaPlugin._dialog.bottomFrame.getChildCount() == 0; i++) {
            // Each pass sleeps so the download threads can finish, then idles the main looper so
            // their UI-thread callbacks run; 500 passes cap the wait near 5 s.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, DorlaViaPlugin._dialog.bottomFrame.getChildCount());
        ImageButton close = (ImageButton) DorlaViaPlugin._dialog.bottomFrame.getChildAt(0);
        assertTrue(close.performClick());
        // Closing also loads about:blank into the WebView.
        assertEquals("about:blank", webView.getLastLoadedUrl());
        assertFalse(DorlaViaPlugin._dialog.isShowing());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        ShadowPostWebView webView = open("home", null, null, null);
        View progressBar = DorlaViaPlugin._dialog.webViewFrame.getChildAt(0);
        // The shadow's postUrl only records, so no load callback runs until the test calls them by
        // hand below.
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        webView.getWebViewClient().onPageStarted(webView(), webView._postedUrl, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        webView.getWebViewClient().onPageFinished(webView(), webView._postedUrl);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    private void assertDialogSize(int width, int height, int marginX, int marginY) {
        open("home", null, null, null);
        DorlaViaWebViewDialog dialog = DorlaViaPlugin._dialog;
        assertEquals(width, dialog.screenWidth);
        assertEquals(height, dialog.screenHeight);
        assertEquals(marginX, dialog.marginX);
        assertEquals(marginY, dialog.marginY);
    }

    /**
     * Margins are half the leftover space: (1080-972)/2 = 54, and (1920-1723)/2 = 98 after
     * dropping the half.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void phoneInPortraitTakesNineTenthsOfTheWidth() {
        // 1080x1920 px: 972 wide, 972*1056/640 + 120 high.
        assertDialogSize(972, 1723, 54, 98);
    }

    /**
     * Margins: (1920-1384)/2 = 268 and (960-812)/2 = 74.
     */
    @Test
    @Config(qualifiers = "w640dp-h320dp-land-xxhdpi")
    public void landscapeThatDoesNotFitShrinksOnce() {
        // 1920x960 px: 1728x(864+120) is too high, so 692+120 high and 692*2 wide.
        assertDialogSize(1384, 812, 268, 74);
    }

    /**
     * Margins: (1200-720)/2 = 240 and (1920-1268)/2 = 326.
     */
    @Test
    @Config(qualifiers = "w600dp-h960dp-large-port-xhdpi")
    public void tabletInPortraitTakesSixTenthsOfTheWidth() {
        // 1200x1920 px: 720 wide, 720*1056/640 + 80 high.
        assertDialogSize(720, 1268, 240, 326);
    }
}
