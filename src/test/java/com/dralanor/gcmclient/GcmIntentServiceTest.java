/*
 * Sends pushes through Host.push, the same broadcast-to-service path the device uses, and checks
 * what GcmIntentService does with them. Window focus picks the route: with focus the text goes to
 * the game through OnMessage and no notification is posted; without focus a notification is posted
 * and the game gets nothing. Sound, vibration, numbering and the release of the wake lock that
 * GcmBroadcastReceiver takes are checked on the posted notifications.
 */
package com.dralanor.gcmclient;

import static com.dralanor.gcmclient.Host.extras;
import static com.dralanor.gcmclient.Host.notifications;
import static com.dralanor.gcmclient.Host.push;
import static com.dralanor.gcmclient.Host.unityCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    @Test
    public void unfocusedPushPostsNotificationThatOpensTheDeepLinkActivity() throws Exception {
        Host.launch(false);
        push(extras("message", "Your castle is ready", "eventType", "3"));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // The title is fixed text; the message fills both the text and the big text.
        assertEquals("GCM Client", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your castle is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your castle is ready", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, n.number);
        // The small icon is the app_icon drawable looked up by name, and a large icon is set too.
        assertEquals(Host.app().getResources().getIdentifier("app_icon", "drawable", "com.dralanor.gcmclient"),
                n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // Tapping opens GCMDeepLinkingActivity with the push's extras, so eventType 3 travels on
        // to the deep link.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GCMDeepLinkingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("eventType"));
        // The wake lock taken by startWakefulService must be released once the push is handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(unityCalls().isEmpty());
    }

    @Test
    public void focusedGameGetsTextFromMessageElseMsgElseTheExtras() throws Exception {
        Host.launch(true);
        // message wins over msg, msg is used when message is absent, and with neither the game
        // gets text containing the extras as gift=gold.
        push(extras("message", "m1", "msg", "ignored"));
        push(extras("msg", "m2"));
        push(extras("gift", "gold"));

        assertEquals("NotificationReceiver.OnMessage(m1)", unityCalls().get(0));
        assertEquals("NotificationReceiver.OnMessage(m2)", unityCalls().get(1));
        assertTrue(unityCalls().get(2), unityCalls().get(2).contains("gift=gold"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void sendErrorAndDeletedMessagesReachTheGame() throws Exception {
        Host.launch(true);
        // GoogleCloudMessaging.getMessageType reads the message_type extra, and a push without it
        // is an ordinary message; send_error goes to OnError with the error text.
        push(extras("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE"));
        push(extras("message_type", "deleted_messages", "total_deleted", "4"));

        assertTrue(unityCalls().get(0).startsWith("NotificationReceiver.OnError("));
        assertTrue(unityCalls().get(0).contains("SERVICE_NOT_AVAILABLE"));
        assertEquals("NotificationReceiver.OnDeleteMessages(0)", unityCalls().get(1));
    }

    @Test
    public void nothingIsDoneWhileNotificationsAreOffButTheWakeLockIsReleased() throws Exception {
        Host.launch(true);
        GCMClient.enableNotifications(false);
        push(extras("message", "hello"));
        // The switch is set off again after the second launch, so each route, focused and
        // unfocused, is checked with notifications off.
        Host.launch(false);
        GCMClient.enableNotifications(false);
        push(extras("message", "hello"));

        assertTrue(unityCalls().isEmpty());
        assertTrue(notifications().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void soundAndVibrationOnlyWhileSoundIsOn() throws Exception {
        Host.launch(false);
        // eventType 10 inside the data extra gives the raw sound notification_10 with default
        // vibration; a push without eventType keeps default sound and vibration; once sound is off
        // neither is set, even with eventType 2.
        push(extras("message", "mapped", "data", "{\"eventType\": 10}"));
        push(extras("message", "unmapped"));
        assertTrue(GCMClient.isNotificationSoundEnabled());
        GCMClient.enableNotificationSound(false);
        assertFalse(GCMClient.isNotificationSoundEnabled());
        push(extras("message", "silent", "eventType", "2"));

        Notification mapped = notifications().get(0);
        assertEquals(Uri.parse("android.resource://com.dralanor.gcmclient/raw/notification_10"), mapped.sound);
        assertTrue((mapped.defaults & Notification.DEFAULT_VIBRATE) != 0);
        Notification unmapped = notifications().get(1);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                unmapped.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        Notification silent = notifications().get(2);
        assertNull(silent.sound);
        assertEquals(0, silent.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        Host.launch(false);
        push(extras("message", "first"));
        push(extras("message", "second"));

        // Each push takes the next number, 1 then 2, and each notification's intent keeps its own
        // message rather than the latest one.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(notifications().get(0).number, notifications().get(1).number));
        Intent first = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("first", first.getStringExtra("message"));
    }
}
