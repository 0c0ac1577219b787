/*
 * Checks what DorlaViaForum hands DorlaViaForumActivity. Each Open call must start that activity
 * with a URL built from the game ID plus a fixed query, and with a mode. The activity, built from
 * that intent under Robolectric, must post the token and device fields, and add help options only
 * in mode "help". The shadow keeps the posted URL and body so both can be compared as plain
 * strings.
 */
package com.dorlavia.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class DorlaViaForumTest {
    /**
     * Every expected URL ends with this query, built from uuid U1, nickname Nick and version 7.
     */
    private static final String QUERY = "mode=inapp&uuid=U1&nickname=Nick&version=7&platform=AOS";

    private Activity game;
    private String deviceBody;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
        // The forum starts its activity from this field, so the started intents are recorded on
        // this game activity.
        UnityPlayer.currentActivity = game;
        // An activity the manifest does not declare then fails to start.
        shadowOf(game.getApplication()).checkActivities(true);
        TelephonyManager manager = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // The expected body: token T unencoded, then the device fields Robolectric reports, in the
        // order the activity appends them.
        deviceBody = String.format("accessToken=T&phoneNetworkCountryISO=%s&phoneBrand=%s&phoneModel=%s&phoneVersionRelease=%s&phoneVersionSDK=%s",
                manager.getNetworkCountryIso(), Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    private DorlaViaForum forum(HashMap<String, String> helpOptional) {
        // SK and SEC appear in no asserted URL or body.
        return new DorlaViaForum("T", "G1", "SK", "SEC", "U1", "Nick", 7, helpOptional);
    }

    /** Loads the intent the game sent into DorlaViaForumActivity and returns what its WebView was posted. */
    private ShadowPostWebView post(Intent intent) {
        // setup runs onCreate, which builds the body and posts it.
        Activity page = Robolectric.buildActivity(DorlaViaForumActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // setContentView made the WebView the content frame's only child, and with
        // ShadowPostWebView configured, extract returns that shadow.
        return Shadow.extract(content.getChildAt(0));
    }

    @Test
    public void openForumPostsTokenAndDeviceToTheGamePage() {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("category", "bug");
        forum(options).OpenForum();

        // getNextStartedActivity removes the intent it returns, so successive calls read the Open
        // calls in order.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DorlaViaForumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://forum.dorlavia.com/G1?" + QUERY, intent.getStringExtra("url"));
        assertEquals("page", intent.getStringExtra("mode"));
        ShadowPostWebView webView = post(intent);
        assertEquals("https://forum.dorlavia.com/G1?" + QUERY, webView._postedUrl);
        // Help options are posted in mode "help" only.
        assertEquals(deviceBody, webView._postedBody);

        // Seven arguments means no help options; a nickname with spaces and an ampersand comes
        // back with %20 and %26 in the query.
        new DorlaViaForum("T", "G1", "SK", "SEC", "U1", "Kim & Lee", 7).OpenForum();
        assertEquals("https://forum.dorlavia.com/G1?mode=inapp&uuid=U1&nickname=Kim%20%26%20Lee&version=7&platform=AOS",
                shadowOf(game).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void openForumViewJoinsTheQueryWithQuestionMarkOrAmpersand() {
        DorlaViaForum forum = forum(null);
        // A URL without a query gets ?QUERY; the next, which already has ?id=3, gets &QUERY after
        // it.
        forum.OpenForumView("https://forum.dorlavia.com/G1/notice");
        assertEquals("https://forum.dorlavia.com/G1/notice?" + QUERY, shadowOf(game).getNextStartedActivity().getStringExtra("url"));
        forum.OpenForumView("https://forum.dorlavia.com/G1/notice?id=3");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("https://forum.dorlavia.com/G1/notice?id=3&" + QUERY, intent.getStringExtra("url"));
        assertEquals("page", intent.getStringExtra("mode"));
    }

    @Test
    public void openHelpForwardsAndPostsItsOptions() {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("category", "bug & crash");
        forum(options).OpenHelp();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("https://forum.dorlavia.com/G1/help/inquiry_new?" + QUERY, intent.getStringExtra("url"));
        assertEquals("help", intent.getStringExtra("mode"));
        // The extra lists only the option keys; each value travels as its own extra under the same
        // key, and the activity reads it back from there.
        assertEquals(Arrays.asList("category"), intent.getStringArrayListExtra("helpOptionalKey"));
        assertEquals(deviceBody + "&category=bug%20%26%20crash", post(intent)._postedBody);

        new DorlaViaForum("T", "G1", "SK", "SEC", "U1", "Nick", 7).OpenHelp();
        intent = shadowOf(game).getNextStartedActivity();
        // Without help options the key list is empty rather than absent, so nothing is appended.
        assertEquals(new ArrayList<String>(), intent.getStringArrayListExtra("helpOptionalKey"));
        assertEquals(deviceBody, post(intent)._postedBody);
    }

    @Test
    public void openScreenshotOpensANewThreadAndVersionDefaultsToZero() {
        new DorlaViaForum("T", "G1", "SK", "SEC", "U1", "Nick").OpenScreenshot();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("https://forum.dorlavia.com/G1/forum/thread_new?mode=inapp&uuid=U1&nickname=Nick&version=0&platform=AOS",
                intent.getStringExtra("url"));
        // The screenshot page uses mode "post", so its body holds only the device fields.
        assertEquals("post", intent.getStringExtra("mode"));
        assertEquals(deviceBody, post(intent)._postedBody);
    }
}
