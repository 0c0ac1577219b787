/*
 * Stores a game's identity, the player's nickname and a version number when the object is built,
 * then turns each Open call into a URL carrying the same in-app query parameters. Every Open call
 * hands its URL to one private launcher. The launcher starts an activity from the current Unity
 * activity and passes the URL, the token, a mode string and device details taken from the
 * telephony service and the build constants. Only "help" mode copies the optional help map into
 * the intent. The current Unity activity must exist both when an instance is built and when a page
 * opens.
 */
package com.dorlavia.unity.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds forum and help URLs for one game and player and opens them in DorlaViaForumActivity,
 * passing the token and device details as extras.
 */
public class DorlaViaForum {
    private String _token;
    private String _gameID;
    private String _serviceKey;
    private String _secretKey;
    private String _gameUUID;
    private String _gameNickname;
    /**
     * Stays 0 with constructors that do not take it, so their URLs carry version=0.
     */
    private int _versionCode;
    /**
     * Null unless one of the two constructors that take it was used.
     */
    private HashMap<String, String> _helpOptional;

    public TelephonyManager telephonyManager;

    public DorlaViaForum(String token, String gameid, String srvkey, String secretKey, String gameuuid, String gamenickname) {
        _token = token;
        _gameID = gameid;
        _serviceKey = srvkey;
        _secretKey = secretKey;
        _gameUUID = gameuuid;
        _gameNickname = gamenickname;

        // A null UnityPlayer.currentActivity makes this line throw a NullPointerException.
        telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public DorlaViaForum(String token, String gameid, String srvkey, String secretKey, String gameuuid, String gamenickname, int versionCode) {
        _token = token;
        _gameID = gameid;
        _serviceKey = srvkey;
        _secretKey = secretKey;
        _gameUUID = gameuuid;
        _gameNickname = gamenickname;
        _versionCode = versionCode;

        telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }
    public DorlaViaForum(String token, String gameid, String srvkey, String secretKey, String gameuuid, String gamenickname, int versionCode, HashMap<String, String> helpOptional) {
        _token = token;
        _gameID = gameid;
        _serviceKey = srvkey;
        _secretKey = secretKey;
        _gameUUID = gameuuid;
        _gameNickname = gamenickname;
        _versionCode = versionCode;
        _helpOptional = helpOptional;
        telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public DorlaViaForum(String token, String gameid, String srvkey, String secretKey, String gameuuid, String gamenickname, HashMap<String, String> helpOptional) {
        _token = token;
        _gameID = gameid;
        _serviceKey = srvkey;
        _secretKey = secretKey;
        _gameUUID = gameuuid;
        _gameNickname = gamenickname;
        _helpOptional = helpOptional;
        telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void ForumActivity(String url, String mode) {
        Intent intent = new Intent(UnityPlayer.currentActivity, DorlaViaForumActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("accessToken", _token);
        intent.putExtra("mode", mode);
        // The country is read at launch time, so it reflects the network when the page opens
        // rather than when the object was built.
        intent.putExtra("phoneNetworkCountryISO", telephonyManager.getNetworkCountryIso());
        intent.putExtra("phoneBrand", android.os.Build.BRAND);
        intent.putExtra("phoneModel", android.os.Build.MODEL);
        intent.putExtra("phoneVersionRelease", android.os.Build.VERSION.RELEASE);
        intent.putExtra("phoneVersionSDK", android.os.Build.VERSION.SDK_INT);
        // "page" matches no case and, like "post", adds nothing beyond the common extras.
        switch (mode) {
            case "post":
                break;
            case "help":
                ArrayList<String> helpOptionalKeys = new ArrayList<String>();
                // constructors without helpOptional leave it unset
                if (_helpOptional != null) {
                    // Each key becomes its own extra name, and the list of keys lets the receiver
                    // find those extras. A key equal to an earlier name such as "url" replaces
                    // that value.
                    for(String key:_helpOptional.keySet()){
                        helpOptionalKeys.add(key);
                        intent.putExtra(key, _helpOptional.get(key));
                    }
                }
                // put key to ArrayList
                intent.putExtra("helpOptionalKey", helpOptionalKeys);
                break;
        }

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void OpenForum() {
        // Only the nickname is percent-encoded; the game ID and UUID go in as they are. For
        // example, game ID "g1", UUID "u1", nickname "A B" and version 3 give
        // "/g1?mode=inapp&uuid=u1&nickname=A%20B&version=3&platform=AOS".
        String url = String.format("%s/%s?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=%s",
                "https://forum.dorlavia.com",
                _gameID,
                _gameUUID,
                Uri.encode(_gameNickname),
                String.valueOf(_versionCode),
                "AOS"
        );
        ForumActivity(url, "page");
    }

    public void OpenForumView(String url){
        url += String.format("%smode=inapp&uuid=%s&nickname=%s&version=%s&platform=%s",
                (url.indexOf("?") > 0)?"&":"?",
                _gameUUID,
                Uri.encode(_gameNickname),
                String.valueOf(_versionCode),
                "AOS"
        );
        ForumActivity(url, "page");
    }

    /**
     * This is the only Open call that uses "help" mode, so only this page receives the optional
     * help entries.
     */
    public void OpenHelp() {
        String url = String.format("%s/%s/help/inquiry_new?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=%s",
                "https://forum.dorlavia.com",
                _gameID,
                _gameUUID,
                Uri.encode(_gameNickname),
                String.valueOf(_versionCode),
                "AOS"
        );
        ForumActivity(url, "help");
    }

    /**
     * Opens the new-thread page in "post" mode, which receives only the common extras.
     */
    public void OpenScreenshot() {
        String url = String.format("%s/%s/forum/thread_new?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=%s",
                "https://forum.dorlavia.com",
                _gameID,
                _gameUUID,
                Uri.encode(_gameNickname),
                String.valueOf(_versionCode),
                "AOS"
        );
        ForumActivity(url, "post");
    }
}
