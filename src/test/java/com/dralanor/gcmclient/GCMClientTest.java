/*
 * Drives GCMClient's public calls the way a game script would and checks what the game receives,
 * what stays stored and what the device shows. Each test starts with Host.launch, which clears the
 * plug-in's static state and starts the activity with or without window focus. Registration and
 * unregistration finish on AsyncTasks, so a test calls Host.waitForBackground before reading their
 * results. Play services count as present only after Host.installPlayServices puts the
 * com.google.android.gms package on the device.
 */
package com.dralanor.gcmclient;

import static com.dralanor.gcmclient.Host.extras;
import static com.dralanor.gcmclient.Host.notifications;
import static com.dralanor.gcmclient.Host.push;
import static com.dralanor.gcmclient.Host.unityCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GCMClientTest {
    /**
     * Start of the line the game gets on a successful registration; tests append the ID and a
     * closing parenthesis.
     */
    private static final String REGISTERED = "NotificationReceiver.OnRegistered(";

    /** The game registers with Play services on the device and gets its new ID. */
    private static String register() throws Exception {
        // Focus and the installed package are both needed first: without the package, register
        // reports the missing-services error instead, as registrationFailuresReachTheGameAsErrors
        // shows.
        Host.launch(true);
        Host.installPlayServices();
        GCMClient.register("1234", true);
        // The new ID is made on a background task, so waiting here lets it be stored and reported
        // before it is read back.
        Host.waitForBackground();
        return GCMClient.getRegistrationId(true);
    }

    @Test
    public void registerStoresTheNewIdAndReportsIt() throws Exception {
        String id = register();
        // GoogleCloudMessaging.register joins package name, sender ID and a random UUID with
        // colons, so only the prefix is fixed: for sender 1234 it is com.dralanor.gcmclient:1234:.
        assertTrue(id, id.startsWith("com.dralanor.gcmclient:1234:"));
        assertTrue(GCMClient.isRegistered(true));
        assertEquals(Collections.singletonList(REGISTERED + id + ")"), unityCalls());
    }

    @Test
    public void storedIdIsAnsweredAtOnceUnlessStoredUnderAnotherVersionCode() throws Exception {
        String id = register();

        // With an ID already stored, the second register is answered without any background wait,
        // so a second identical OnRegistered is expected at once.
        GCMClient.register("1234", true);
        assertEquals(Arrays.asList(REGISTERED + id + ")", REGISTERED + id + ")"), unityCalls());

        // Raising the package's versionCode to 2 makes the stored ID stale for the true form,
        // which answers empty and not registered, while getRegistrationId(false) still returns the
        // stored ID.
        shadowOf(Host.app().getPackageManager())
                .getInternalMutablePackageInfo("com.dralanor.gcmclient").versionCode = 2;
        assertEquals("", GCMClient.getRegistrationId(true));
        assertFalse(GCMClient.isRegistered(true));
        assertEquals(id, GCMClient.getRegistrationId(false));
    }

    @Test
    public void registrationFailuresReachTheGameAsErrors() throws Exception {
        // Without the Play services package, register fails at once with no background wait; the
        // missing case counts as user-recoverable, so an error dialog is also expected.
        Host.launch(true);
        GCMClient.register("1234", true);
        assertEquals("NotificationReceiver.OnError(No valid Google Play Services APK found)", unityCalls().get(0));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        Host.installPlayServices();
        // An empty sender ID makes GoogleCloudMessaging.register throw IOException with
        // INVALID_SENDER on the background task; the game gets it as its second call and nothing
        // is stored.
        GCMClient.register("", true);
        Host.waitForBackground();
        assertEquals("NotificationReceiver.OnError(GCM registration error: INVALID_SENDER)", unityCalls().get(1));
        assertFalse(GCMClient.isRegistered(false));
    }

    @Test
    public void unregisterClearsTheIdAndReportsThePreviousOne() throws Exception {
        String id = register();

        // The game gets OnUnregistered with the ID that had been stored, as call 1 after the
        // earlier OnRegistered, and the stored ID becomes empty.
        GCMClient.unregister();
        Host.waitForBackground();
        assertEquals("NotificationReceiver.OnUnregistered(" + id + ")", unityCalls().get(1));
        assertEquals("", GCMClient.getRegistrationId(false));
    }

    @Test
    public void turningNotificationsOffClearsThemAndTheKeptPayload() throws Exception {
        // Without focus the push posts a notification, and sendDeepLink keeps a payload, so both
        // exist before notifications are turned off.
        Host.launch(false);
        push(extras("message", "hello"));
        GCMClient.sendDeepLink("{\"message\":\"hello\"}");

        // enableNotifications answers the new state: false here, true when turning them back on at
        // the end.
        assertFalse(GCMClient.enableNotifications(false));
        assertFalse(GCMClient.isNotificationsEnabled());
        assertTrue(notifications().isEmpty());
        assertEquals("", GCMClient.getDeepLinkPayload());
        assertTrue(GCMClient.enableNotifications(true));
    }

    @Test
    public void clearingNotificationsAndResettingTheCountStartsNumberingAtOne() throws Exception {
        Host.launch(false);
        push(extras("message", "a"));
        push(extras("message", "b"));
        GCMClient.clearAllNotifications();
        assertTrue(notifications().isEmpty());
        push(extras("message", "c"));
        // After the reset only d is left and numbered 1: numbering restarts and c does not remain
        // beside it.
        GCMClient.resetNotificationCount();
        push(extras("message", "d"));

        assertEquals(1, notifications().size());
        assertEquals("d", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notifications().get(0).number);
    }

    @Test
    public void soundMappingsMatchTheLongestKeyAndCanBeReplacedOrCleared() throws Exception {
        Host.launch(false);
        // With no added mappings the sound name is notification_ plus eventType, whether the value
        // is a number, a string of digits or inside a data object; a non-numeric value gives an
        // empty name.
        assertEquals("notification_3", GCMClient.mapSoundFor(Host.app(), "{\"eventType\": 3}"));
        assertEquals("notification_7", GCMClient.mapSoundFor(Host.app(), "{\"eventType\":\"7\"}"));
        assertEquals("notification_10", GCMClient.mapSoundFor(Host.app(), "{\"data\":{\"eventType\":10}}"));
        assertEquals("", GCMClient.mapSoundFor(Host.app(), "{\"eventType\":\"x\"}"));

        // Added mappings match a key text inside the payload and win over that default, also where
        // the payload has a space after the colon; an empty key or empty sound is refused with
        // false.
        assertTrue(GCMClient.addSoundMappingFor("\"eventType\":3", "horn"));
        assertTrue(GCMClient.addSoundMappingFor("\"quest\":\"done\"", "fanfare"));
        assertFalse(GCMClient.addSoundMappingFor("", "horn"));
        assertFalse(GCMClient.addSoundMappingFor("\"eventType\":4", ""));
        assertEquals("horn", GCMClient.mapSoundFor(Host.app(), "{\"eventType\":3}"));
        assertEquals("fanfare", GCMClient.mapSoundFor(Host.app(), "{\"quest\": \"done\"}"));
        // eventType 4 has no added mapping, so the default name still applies.
        assertEquals("notification_4", GCMClient.mapSoundFor(Host.app(), "{\"eventType\":4}"));

        // After clearing, even the default gives an empty name.
        GCMClient.clearSoundMappings();
        assertEquals("", GCMClient.mapSoundFor(Host.app(), "{\"eventType\":4}"));
    }

    @Test
    public void showNotifyShowsANonCancelableDialogWithOk() throws Exception {
        Host.launch(true);
        GCMClient.showNotify("News", "Server restarts soon");
        // The dialog is shown through the main looper, so it runs before the dialog is looked up.
        Host.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Server restarts soon", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void questionShowsNamedButtonsAndSendsTheClickedOnesValue() throws Exception {
        Host.launch(true);
        // Values follow the button order: positive is 1, negative 2, neutral 3; each pass shows a
        // fresh dialog and clicks one button.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int value = 1; value <= 3; value++) {
            GCMClient.showQuestion("rate", "Rate us", "Like it?", "Yes", "No", "Later");
            Host.idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(buttons[value - 1]).performClick();
            Host.idle();
            // The answer goes to the game as text holding the key and the clicked value, and the
            // click also closes the dialog.
            assertEquals("NotificationReceiver.OnQuestionAnswer({ \"Key\":\"rate\", \"Value\":" + value + " })",
                    unityCalls().get(value - 1));
            assertFalse(dialog.isShowing());
        }

        // An empty or null text hides that button, so negative and neutral are expected GONE.
        GCMClient.showQuestion("rate", "Rate us", "Like it?", "Yes", "", null);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        Host.launch(true);
        GCMClient.showToast("Saved");
        // Run the main looper so the toast is shown; a short toast is expected.
        Host.idle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
