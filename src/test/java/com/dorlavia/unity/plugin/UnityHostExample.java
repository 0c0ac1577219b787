/*
 * Runs each page call a game can make once and prints every posted URL and body. The forum calls
 * go through DorlaViaForum, which starts DorlaViaForumActivity; the dialog calls go through
 * DorlaViaPlugin.OpenPage, which fills the kept dialog. Each forum call is followed by building
 * the started activity from its intent. The dialog calls need no step in between, since each
 * OpenPage runs at once on the UI thread here. Nothing is asserted; the output is only for
 * reading.
 */
package com.dorlavia.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * The start: plays Unity's part (a game activity and the calls a game makes) on Robolectric and
 * prints what each page was sent. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class UnityHostExample {
    private Activity game;

    private void print(String call, ShadowPostWebView webView) {
        // %n gives the platform line separator, so each call prints three lines.
        System.out.println(String.format("%s%n  url:  %s%n  body: %s", call, webView._postedUrl, webView._postedBody));
    }

    private void printForum(String call) {
        // Each forum call must be printed before the next one, since this takes the next started
        // intent in order.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(DorlaViaForumActivity.class, intent).setup().get();
        print(call, (ShadowPostWebView) Shadow.extract(((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)));
    }

    private void printDialog(String call) {
        // Child 1 of the WebView frame is the WebView; the dialog is reused, so every call reads
        // the same one.
        print(call, (ShadowPostWebView) Shadow.extract(DorlaViaPlugin._dialog.webViewFrame.getChildAt(1)));
        // True once the close button has been added, after its image loaded or failed.
        System.out.println(String.format("  close button: %s", DorlaViaPlugin._dialog.bottomFrame.getChildCount() > 0));
    }

    @Test
    public void run() throws InterruptedException {
        game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;

        HashMap<String, String> helpOptions = new HashMap<String, String>();
        helpOptions.put("category", "payment");
        DorlaViaForum forum = new DorlaViaForum("token-123", "sample-game", "service-key", "secret-key", "player-uuid", "Player1", 12, helpOptions);
        forum.OpenForum();
        printForum("OpenForum()");
        forum.OpenForumView("https://forum.dorlavia.com/sample-game/notice?id=3");
        printForum("OpenForumView(https://forum.dorlavia.com/sample-game/notice?id=3)");
        forum.OpenHelp();
        printForum("OpenHelp()");
        forum.OpenScreenshot();
        printForum("OpenScreenshot()");

        // Init comes before the first OpenPage, whose body carries these settings.
        DorlaViaPlugin.Init("sample-game", "player-uuid", "Player1", "en", 12);
        DorlaViaPlugin.OpenPage("home", null, null, null);
        // The logo and close images fail to load here (no network), and the close button falls
        // back to its built-in image.
        for (int i = 0; i < 500 && DorlaViaPlugin._dialog.bottomFrame.getChildCount() == 0; i++) {
            // The sleeps let the failed downloads finish, and idling the main looper runs their
            // callbacks, which add the close button.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        printDialog("OpenPage(home)");
        DorlaViaPlugin.OpenPage("forum", null, null, null);
        printDialog("OpenPage(forum)");
        DorlaViaPlugin.OpenPage("forum", "https://forum.service.example/sample-game/notice", null, null);
        printDialog("OpenPage(forum, https://forum.service.example/sample-game/notice)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The screenshot is handed over before the page is set, so this same call posts the image.
        DorlaViaPlugin.OpenPage("screenshot", null, null, png.toByteArray());
        printDialog("OpenPage(screenshot, 2x2 PNG)");
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("topic", "payment");
        fields.put("order", "A-100");
        DorlaViaPlugin.OpenPage("help", null, fields, null);
        printDialog("OpenPage(help, topic and order)");
        // An action outside those handled, like "news" in DorlaViaPluginTest, which posts to the
        // forum page.
        DorlaViaPlugin.OpenPage("events", null, null, null);
        printDialog("OpenPage(events)");
    }
}
