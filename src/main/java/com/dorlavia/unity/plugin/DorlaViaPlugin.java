/*
 * Keeps the game's settings in static fields and opens pages in one shared dialog. Init fills the
 * fields. Each OpenPage then moves to the UI thread of Unity's current activity, creates the
 * dialog the first time, hands it any screenshot and the page request, and shows it.
 * DorlaViaPluginTest shows that the posted body carries the uuid, nickname, language and version
 * stored here, so Init must come first.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Settings the game gives once, and the call that opens DorlaViaWebViewDialog over the game.
 */
public class DorlaViaPlugin {
    static String gameID;
    static String gameUUID;
    static String gameNickname;
    static String gameLanguage;
    static int versionCode;

    // Made on the first OpenPage and kept; its close button only dismisses it.
    static DorlaViaWebViewDialog _dialog;

    public static void Init(String gameID, String gameUUID, String gameNickname, String gameLanguage, int versionCode) {
        DorlaViaPlugin.gameID = gameID;
        DorlaViaPlugin.gameUUID = gameUUID;
        DorlaViaPlugin.gameNickname = gameNickname;
        DorlaViaPlugin.gameLanguage = gameLanguage;
        DorlaViaPlugin.versionCode = versionCode;
    }

    /**
     * url, hashMap and screenshot (PNG bytes) may be null. The game calls from its own thread, so
     * the dialog is built and shown on the activity's UI thread.
     */
    public static void OpenPage(final String pageAction, final String url, final HashMap<String, String> hashMap, final byte[] screenshot) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because the dialog is kept, an image handed to it stays there until a later
                // "screenshot" page posts it.
                if (_dialog == null) {
                    _dialog = new DorlaViaWebViewDialog(activity);
                }
                // Handed over before setPage, so a "screenshot" call that brings its own image
                // posts it on that same page.
                if (screenshot != null) {
                    _dialog.setScreenshotImage(BitmapFactory.decodeByteArray(screenshot, 0, screenshot.length));
                }
                _dialog.setPage(pageAction, url, hashMap);
                _dialog.show();
            }
        });
    }
}
