/*
 * A Unity player activity that turns each launch intent, on creation and on later new intents,
 * into a deep link message for GCMClient. It merges the intent extras with the intent's data URI,
 * stored under "deepLinkUri", and converts the bundle to JSON. It sends the JSON through
 * GCMClient.sendDeepLink only when the bundle is not empty.
 */
package com.dralanor.gcmclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMDeepLinkingActivity extends UnityPlayerActivity {
    protected void CheckDeepLink(Intent intent) {
        if (intent != null) {
            Bundle b = intent.getExtras();

            String action = intent.getAction();
            Log.d("GCMDeepLinkingActivity", "Intent action: '" + action + "'");

            Uri data = intent.getData();
            Log.d("GCMDeepLinkingActivity", "Intent data: '" + data + "'");

            if (data != null) {
                String dataStr = data.toString();

                if (dataStr != null && !dataStr.isEmpty()) {
                    // An intent that has a data URI but no extras still gets a bundle, so the URI
                    // alone is enough to send a deep link.
                    if (b == null)
                        b = new Bundle();

                    b.putString("deepLinkUri", data.toString());
                }
            }

            if (b != null && !b.isEmpty()) {
                Log.d("GCMDeepLinkingActivity", "Deep link: '" + b.toString() + "'");

                GCMClient.sendDeepLink(BundleToJson(b));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("GCMDeepLinkingActivity", "onNewIntent called");
        CheckDeepLink(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("GCMDeepLinkingActivity", "onCreate called");
        CheckDeepLink(getIntent());
    }

    /**
     * Returns null for a null bundle, and also when any value fails to convert, so no partial JSON
     * is produced.
     */
    public static String BundleToJson(Bundle extras) {
        String json = null;

        if (extras != null) {
            JSONObject jsonObj = new JSONObject();
            Set<String> keys = extras.keySet();

            for (String key : keys) {
                try {
                    jsonObj.put(key, toJsonValue(extras.get(key)));
                } catch (Exception e) {
                    return json;
                }
            }
            json = jsonObj.toString();
        }

        return json;
    }

    private static Object toJsonValue(Object value) {
        // A string extra that is JSON text, such as {"a":1}, becomes a nested object or array
        // instead of an escaped string; if parsing fails it stays a plain string.
        if (value instanceof String) {
            String str = ((String) value).trim();
            try {
                if (str.startsWith("{")) {
                    return new JSONObject(str);
                }
                if (str.startsWith("[")) {
                    return new JSONArray(str);
                }
            } catch (JSONException e) {
                // not embedded JSON, keep it as a plain string
            }
        }
        return JSONObject.wrap(value);
    }
}
