/*
 * Holds the licence as two flags: check turns both off, then only a cloud answer with code 200,
 * parsed on the main looper, can turn them on; the enable methods just read them.
 */
package com.rd.auth;

import android.net.Uri;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's licence: the cloud says which lives an app id and key may use; until then, none. */
public class RdAuth {
    /**
     * volatile because the main looper writes them while callers on other threads may read them.
     */
    private static volatile boolean liveBase, liveYun;

    public static void check(String id, String key, String version) {
        liveBase = liveYun = false;
        String query = "auth?appid=" + Uri.encode(id) + "&appkey=" + Uri.encode(key) + "&version=" + Uri.encode(version);
        LiveUtils.get(query, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject o = new JSONObject(content);
                    // Another code, a missing data object, bad JSON or a network failure
                    // (onFailure is left empty) all leave both flags off; optBoolean gives false
                    // for an absent key.
                    if (200 == o.getInt("code")) {
                        liveBase = o.getJSONObject("data").optBoolean("base");
                        liveYun = o.getJSONObject("data").optBoolean("yun");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean enableLiveBase() { return liveBase; }
    public static boolean enableLiveYun() { return liveYun; }
}
