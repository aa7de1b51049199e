/*
 * Runs one story from start to end and prints it: registration, a push while the game lacks focus,
 * and the player tapping the notification. Each print shows only the game calls added since the
 * previous print.
 */
package com.dralanor.gcmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start: plays what Unity, the device and the GCM service do around the plug-in, and prints
 * what the game's NotificationReceiver gets. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ActivityController<GCMDeepLinkingActivity> game = Host.launch(true);
        Host.installPlayServices();

        System.out.println("game script: GCMClient.register(\"1234\", true)");
        GCMClient.register("1234", true);
        Host.waitForBackground();
        print();

        // Losing focus sends the next push to the notification tray instead of the game.
        game.windowFocusChanged(false);
        System.out.println("GCM service: push {message: \"Your castle is ready\", eventType: 3} while the game is in the background");
        Host.push(Host.extras("message", "Your castle is ready", "eventType", "3"));
        Notification n = Host.notifications().get(0);
        System.out.println("notification shown: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        print();

        System.out.println("player taps the notification");
        // The tap is played by giving the activity the intent saved in the notification, then
        // focus returns so the game is active again.
        game.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        game.windowFocusChanged(true);
        print();
        System.out.println("game script: GCMClient.getDeepLinkPayload() = " + GCMClient.getDeepLinkPayload());
    }

    /**
     * Count of game calls already printed; print shows only those after it and then moves it to
     * the end.
     */
    private int printed = 0;

    private void print() {
        List<String> calls = Host.unityCalls();
        for (String call : calls.subList(printed, calls.size())) {
            System.out.println("  Unity <- " + call);
        }
        printed = calls.size();
    }
}
