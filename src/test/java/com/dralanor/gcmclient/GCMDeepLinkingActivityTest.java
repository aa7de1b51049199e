/*
 * Starts GCMDeepLinkingActivity with hand-built intents and checks that their extras and data URI
 * reach the game as one JSON object through OnDeepLink and are kept as the deep-link payload until
 * removed.
 */
package com.dralanor.gcmclient;

import static com.dralanor.gcmclient.Host.unityCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GCMDeepLinkingActivityTest {
    @Test
    public void launchWithExtrasAndDataSendsThemAsJsonAndKeepsThePayload() throws Exception {
        Host.launch(true);
        // The data extra holds JSON with spaces around it; the payload is expected to carry it as
        // a nested object, not as a string, and the URI under deepLinkUri.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://castle/7"))
                .putExtra("message", "hi")
                .putExtra("data", " {\"eventType\":3,\"items\":[1,2]} ");
        Robolectric.buildActivity(GCMDeepLinkingActivity.class, link).setup();

        assertTrue(unityCalls().get(0), unityCalls().get(0).startsWith("NotificationReceiver.OnDeepLink("));
        JSONObject json = new JSONObject(GCMClient.getDeepLinkPayload());
        assertEquals("mygame://castle/7", json.getString("deepLinkUri"));
        assertEquals("hi", json.getString("message"));
        assertEquals(3, json.getJSONObject("data").getInt("eventType"));
        assertEquals(2, json.getJSONObject("data").getJSONArray("items").getInt(1));

        // Removing the payload leaves an empty string, not null.
        GCMClient.removeDeepLinkPayload();
        assertEquals("", GCMClient.getDeepLinkPayload());
    }

    @Test
    public void newIntentSendsItsExtrasAndAnEmptyIntentSendsNothing() throws Exception {
        ActivityController<GCMDeepLinkingActivity> game = Host.launch(true);
        // An intent with no extras and no data sends nothing to the game.
        game.newIntent(new Intent());
        assertTrue(unityCalls().isEmpty());

        // A value that does not parse as JSON is sent as a plain string value.
        game.newIntent(new Intent().putExtra("gift", "{not json"));
        assertEquals("NotificationReceiver.OnDeepLink({\"gift\":\"{not json\"})", unityCalls().get(0));
        assertEquals("{\"gift\":\"{not json\"}", GCMClient.getDeepLinkPayload());
    }
}
