/*
 * Helpers that play the device, the GCM service and the game around the plug-in inside
 * Robolectric. launch clears the plug-in's static state before starting the activity, push sends
 * the GCM broadcast through GcmBroadcastReceiver and runs the started service by hand, and
 * unityCalls reads back what UnityPlayer wrote to the log. waitForBackground and idle let
 * background tasks and main-looper work finish before a test reads results.
 */
package com.dralanor.gcmclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Plays what Android, the device, the GCM service and the game do around the plug-in. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Android launches the game's activity; the plug-in's static state starts anew. */
    static ActivityController<GCMDeepLinkingActivity> launch(boolean focus) throws Exception {
        // soundMap is a private static of GCMClient reached by reflection; it is set to null so
        // that mappings added by an earlier test do not carry over.
        java.lang.reflect.Field soundMap = GCMClient.class.getDeclaredField("soundMap");
        soundMap.setAccessible(true);
        soundMap.set(null, null);
        GCMClient.removeDeepLinkPayload();
        GcmIntentService.resetCount();
        ActivityController<GCMDeepLinkingActivity> game =
                Robolectric.buildActivity(GCMDeepLinkingActivity.class).setup();
        // Focus decides whether a later push reaches the game or becomes a notification.
        game.windowFocusChanged(focus);
        return game;
    }

    static void installPlayServices() {
        // GooglePlayServicesUtil looks up exactly this package name, so from here on Play services
        // count as available.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Waits for the AsyncTasks started so far: they run one after another on real threads. */
    static void waitForBackground() throws Exception {
        // An empty task queued on AsyncTask.SERIAL_EXECUTOR runs only after every task queued
        // before it, so get waits for them; idle then runs what they posted to the main looper.
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GCM service's broadcast, through the manifest's receiver into GcmIntentService. */
    static void push(Bundle extras) {
        // The ordered broadcast reaches GcmBroadcastReceiver, which starts GcmIntentService;
        // Robolectric only records that start, so the started intent is taken back and
        // onHandleIntent is called on a created service.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        app().sendOrderedBroadcast(receive, null);
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get()
                .onHandleIntent(started);
    }

    static Bundle extras(String... keysAndValues) {
        Bundle b = new Bundle();
        // Arguments come as key, value pairs; an odd count makes the last key index past the array
        // end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    static List<Notification> notifications() {
        NotificationManager nm =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** What the game received, one "Object.Method(message)" line a call. */
    static List<String> unityCalls() {
        List<String> calls = new ArrayList<String>();
        // Each UnitySendMessage writes one info line under this tag, so the list keeps the game's
        // calls in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }
}
