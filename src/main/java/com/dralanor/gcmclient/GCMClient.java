/*
 * Bridges Google Cloud Messaging (GCM) push registration and notification settings to a Unity
 * game, reporting results back through callbacks sent to a Unity receiver object. Registration
 * checks Google Play services first and reuses a registration ID stored in shared preferences when
 * one exists. Otherwise it registers or unregisters on a background task, stores the result, and
 * reports it to Unity. Notification and sound switches are kept in the same preferences file, and
 * the deep link payload and sound map are held in static fields for the process. It also shows
 * simple dialogs and toasts on the current Unity activity's UI thread.
 */
package com.dralanor.gcmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.HashMap;
import java.util.Map;

public class GCMClient {
    /**
     * Callback method names passed to UnitySendMessage; each must match a method on the Unity
     * object named by GCM_RECEIVER_NAME.
     */
    public static final String ON_REGISTERED = "OnRegistered";
    public static final String ON_UNREGISTERED = "OnUnregistered";
    public static final String ON_MESSAGE = "OnMessage";
    public static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
    public static final String ON_ERROR = "OnError";
    public static final String ON_QUESTION_ANSWER = "OnQuestionAnswer";
    public static final String ON_DEEPLINK = "OnDeepLink";
    public static final String GCM_RECEIVER_NAME = "NotificationReceiver";

    public static final String SOUND_MAP = "notificationsSoundMap";

    private static final String PROPERTY_REG_ID = "gcmRegId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ENABLED = "gcmEnabled";
    private static final String PROPERTY_SOUND_ENABLED = "gcmSounds";
    /**
     * Request code handed to the Play services error dialog so the activity can recognise its
     * result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created lazily on the first background register or unregister call and then shared by both.
     */
    private static GoogleCloudMessaging gcm = null;
    private static final String LOG_TAG = "GCMClient";

    /**
     * Holds the last deep link JSON until removeDeepLinkPayload or clearAllNotifications resets
     * it, so Unity can fetch it after the push-style callback.
     */
    private static String deeplinkPayload = "";

    /**
     * Maps payload fragments to sound names; it stays null until first use and is then filled with
     * the defaults from InitSoundMap.
     */
    private static Map<String, String> soundMap = null;

    /**
     * Turns the checked NameNotFoundException into an unchecked exception, so callers such as
     * getRegistrationId and storeRegistrationId do not declare it.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("GCM could not get package name: " + e);
        }
    }

    private static SharedPreferences getGCMPreferences(Context context, String className) {
        return context.getSharedPreferences(className,
                Context.MODE_PRIVATE);
    }

    /**
     * Runs on an AsyncTask worker thread because gcm.register blocks on the network; success and
     * failure are reported to Unity from that thread.
     */
    private static void registerInBackground(final String senderId) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = null;
                String regId = null;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
                    }

                    regId = gcm.register(senderId);
                    msg = "GCM registered with ID='" + regId + "'";
                    Log.i(LOG_TAG, msg);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(UnityPlayer.currentActivity, regId);

                    SendRegistered(regId);
                } catch (Exception ex) {
                    // On any failure Unity gets an OnError callback and nothing is stored, so the
                    // next register call tries again.
                    msg = "GCM registration error: " + ex.getMessage();
                    sendError(msg);
                    ex.printStackTrace();
                    regId = null;
                }

                return regId;
            }
        }.execute(null, null, null);
    }

    private static void unregisterInBackground() {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = null;
                String regId = null;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
                    }

                    gcm.unregister();
                    msg = "GCM unregistered";
                    Log.i(LOG_TAG, msg);

                    // Clear the stored regID, reporting the previous one to Unity.
                    regId = getRegistrationId(UnityPlayer.currentActivity, false);
                    if (regId == null || regId.isEmpty()) {
                        regId = "";
                    }
                    // An empty ID makes isRegistered return false and makes register go back to
                    // the network.
                    storeRegistrationId(UnityPlayer.currentActivity, "");

                    SendUnregistered(regId);
                } catch (Exception ex) {
                    msg = "GCM unresisting error: " + ex.getMessage();
                    sendError(msg);
                    ex.printStackTrace();
                    regId = null;
                }

                return regId;
            }
        }.execute(null, null, null);
    }

    private static boolean checkPlayServices(Activity activity) {
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                // Recoverable problems, such as an outdated Play services install, show the system
                // dialog that lets the user fix them; either way the check fails.
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(LOG_TAG, "This device is not supported by GCM");
                    sendError("This device is not supported by GCM");
                }

                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(LOG_TAG, "This device does not support GooglePlayServices GCM");
            sendError("This device does not support GooglePlayServices GCM");
        }

        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        // All GCM settings share one private preferences file named after the simple class name of
        // UnityPlayerProxyActivity.
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());
        int appVersion = getAppVersion(context);

        Log.i(LOG_TAG, "GCM saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // The version is saved with the ID so getRegistrationId can detect an app update and ask
        // for a new registration.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate read sees the new value.
        editor.apply();
    }

    private static void storeEnabled(Context context, boolean enable) {
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_ENABLED, enable);

        editor.apply();
    }

    private static void storeGCMSoundEnabled(Context context, boolean isSoundEnabled) {
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_SOUND_ENABLED, isSoundEnabled);

        editor.apply();
    }

    /**
     * Callbacks are only delivered while the Unity activity exists and has window focus; otherwise
     * they are dropped.
     */
    private static boolean hasWindowFocus() {
        return UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.hasWindowFocus();
    }

    private static boolean isRunning() {
        return hasWindowFocus();
    }

    /**
     * Swallows every Throwable from the Unity bridge so a failed callback cannot crash the caller,
     * including the background tasks.
     */
    private static void UnitySendMessage(String receiver, String callBack, String message) {
        try {
            UnityPlayer.UnitySendMessage(receiver, callBack, message);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static void SendRegistered(String regId) {
        if (isRunning()) {
            UnitySendMessage(GCM_RECEIVER_NAME, ON_REGISTERED, regId);
        }
    }

    private static void SendUnregistered(String regId) {
        if (isRunning()) {
            UnitySendMessage(GCM_RECEIVER_NAME, ON_UNREGISTERED, regId);
        }
    }

    /**
     * Returns whether the message was handed to Unity, so a caller can take another path when the
     * game is not in the foreground.
     */
    public static boolean sendMessage(String message) {
        boolean result = false;

        if (hasWindowFocus()) {
            UnitySendMessage(GCM_RECEIVER_NAME, ON_MESSAGE, message);
            result = true;
        }

        return result;
    }

    public static void sendMessagesDeleted(int count) {
        if (isRunning()) {
            String msg = Integer.toString(count);
            UnitySendMessage(GCM_RECEIVER_NAME, ON_DELETE_MESSAGES, msg);
        }
    }

    public static void sendError(String msg) {
        if (isRunning()) {
            UnitySendMessage(GCM_RECEIVER_NAME, ON_ERROR, msg);
        }
    }

    /**
     * Unlike the other senders, this does not check focus; the payload is also stored so Unity can
     * pull it with getDeepLinkPayload if the callback was missed.
     */
    public static void sendDeepLink(String msg) {
        deeplinkPayload = msg;
        UnitySendMessage(GCM_RECEIVER_NAME, ON_DEEPLINK, msg);
    }

    /**
     * A stored ID that passes the optional version check is reported at once; an empty or outdated
     * one starts a background registration.
     */
    public static void register(Context context, String senderId, boolean checkAppVersion) {
        if (checkPlayServices(UnityPlayer.currentActivity)) {
            String regId = getRegistrationId(context, checkAppVersion);

            if (regId != null && !regId.isEmpty()) {
                Log.i(LOG_TAG, "GCM registered with ID=" + regId);
                SendRegistered(regId);
            } else {
                registerInBackground(senderId);
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found");
            sendError("No valid Google Play Services APK found");
        }
    }

    public static void unregister(Context context) {
        if (checkPlayServices(UnityPlayer.currentActivity)) {
            unregisterInBackground();
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found");
            sendError("No valid Google Play Services APK found");
        }
    }

    public static boolean isRegistered(Context context, boolean checkAppVersion) {
        String regId = getRegistrationId(context, checkAppVersion);
        return (regId != null && !regId.isEmpty());
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context, boolean checkAppVersion) {
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        // A missing key reads as the empty default, so the missing case and an explicitly cleared
        // ID are treated alike.
        if (registrationId.isEmpty()) {
            Log.i(LOG_TAG, "GCM registration not found");
            registrationId = "";
        } else if (checkAppVersion) {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);

            if (registeredVersion != currentVersion) {
                Log.i(LOG_TAG, "GCM registration have to be updated due to App version changed");
                registrationId = "";
            }
        }

        return registrationId;
    }

    public static String getDeepLinkPayload() {
        if (deeplinkPayload != null && !deeplinkPayload.isEmpty())
            return deeplinkPayload;

        return "";
    }

    public static void removeDeepLinkPayload() {
        deeplinkPayload = "";
    }

    public static boolean isNotificationsEnabled(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());
        // Both switches default to true, so notifications and sounds are on until the game turns
        // them off.
        return prefs.getBoolean(PROPERTY_ENABLED, true);
    }

    public static boolean isNotificationSoundEnabled(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context, UnityPlayerProxyActivity.class.getSimpleName());
        return prefs.getBoolean(PROPERTY_SOUND_ENABLED, true);
    }

    /**
     * soundMap is assigned before the defaults are added, so the calls to addSoundMappingFor see a
     * non-null map and do not call back into this method.
     */
    private static void InitSoundMap(Context context) {
        if (soundMap == null) {
            soundMap = new HashMap<String, String>();

            // Keys are searched as substrings of the space-stripped payload; both numeric and
            // quoted forms of eventType 1 to 10 are listed so either JSON style matches.
            addSoundMappingFor("\"eventType\":1", "notification_1");
            addSoundMappingFor("\"eventType\":2", "notification_2");
            addSoundMappingFor("\"eventType\":3", "notification_3");
            addSoundMappingFor("\"eventType\":4", "notification_4");
            addSoundMappingFor("\"eventType\":5", "notification_5");
            addSoundMappingFor("\"eventType\":6", "notification_6");
            addSoundMappingFor("\"eventType\":7", "notification_7");
            addSoundMappingFor("\"eventType\":8", "notification_8");
            addSoundMappingFor("\"eventType\":9", "notification_9");
            addSoundMappingFor("\"eventType\":10", "notification_10");

            addSoundMappingFor("\"eventType\":\"1\"", "notification_1");
            addSoundMappingFor("\"eventType\":\"2\"", "notification_2");
            addSoundMappingFor("\"eventType\":\"3\"", "notification_3");
            addSoundMappingFor("\"eventType\":\"4\"", "notification_4");
            addSoundMappingFor("\"eventType\":\"5\"", "notification_5");
            addSoundMappingFor("\"eventType\":\"6\"", "notification_6");
            addSoundMappingFor("\"eventType\":\"7\"", "notification_7");
            addSoundMappingFor("\"eventType\":\"8\"", "notification_8");
            addSoundMappingFor("\"eventType\":\"9\"", "notification_9");
            addSoundMappingFor("\"eventType\":\"10\"", "notification_10");
        }
    }

    /**
     * Add new or replace existing mapping to notification sound for payload
     */
    public static boolean addSoundMappingFor(String payload, String soundName) {
        boolean result = false;

        // Null or empty arguments leave the map unchanged and return false; any valid pair returns
        // true, whether it was added or replaced an existing sound.
        if (payload != null && !payload.isEmpty() && soundName != null && !soundName.isEmpty()) {
            if (soundMap == null) {
                InitSoundMap(UnityPlayer.currentActivity);
            }

            if (!soundMap.containsKey(payload)) {
                soundMap.put(payload, soundName);
            } else if (soundMap.get(payload) != soundName) {
                soundMap.remove(payload);
                soundMap.put(payload, soundName);
            }

            result = true;
        }

        return result;
    }

    /**
     * After this the map is empty but not null, so the defaults are not rebuilt later and only
     * mappings added afterwards apply for the rest of the process.
     */
    public static void clearSoundMappings() {
        if (soundMap == null) {
            InitSoundMap(UnityPlayer.currentActivity);
        }

        soundMap.clear();
    }

    public static String mapSoundFor(Context context, String payload) {
        if (payload == null || payload.isEmpty()) {
            return "";
        }

        // Spaces are removed so a payload such as {"eventType": 3} matches the key "eventType":3.
        String normPayload = payload.replace(" ", "");

        if (soundMap == null) {
            InitSoundMap(context);
        }

        // The longest matching key wins, so "eventType":10 is not taken for "eventType":1.
        String sound = "";
        String matched = "";
        for(Map.Entry<String, String> entry : soundMap.entrySet()) {
            String payloadInMap = entry.getKey();

            // For {"eventType":10} both "eventType":1 (13 characters) and "eventType":10 (14
            // characters) are substrings; the 14-character key is kept, giving notification_10.
            // With no match the result is the empty string.
            if (normPayload.contains(payloadInMap) && payloadInMap.length() > matched.length()) {
                matched = payloadInMap;
                sound = entry.getValue();
            }
        }

        return sound;
    }

    /**
     * These overloads use UnityPlayer.currentActivity as the context so they can be called from
     * Unity without passing one.
     */
    public static void register(String senderId, boolean checkAppVersion) {
        register(UnityPlayer.currentActivity, senderId, checkAppVersion);
    }

    public static void unregister() {
        unregister(UnityPlayer.currentActivity);
    }

    public static boolean isRegistered(boolean checkAppVersion) {
        return isRegistered(UnityPlayer.currentActivity, checkAppVersion);
    }

    public static String getRegistrationId(boolean checkAppVersion) {
        return getRegistrationId(UnityPlayer.currentActivity, checkAppVersion);
    }

    /**
     * Disabling also clears shown notifications and the pending deep link; the return value is
     * read back from preferences.
     */
    public static boolean enableNotifications(boolean enable) {
        storeEnabled(UnityPlayer.currentActivity, enable);

        if (!enable) {
            clearAllNotifications();
        }

        return isNotificationsEnabled();
    }

    public static boolean isNotificationsEnabled() {
        return isNotificationsEnabled(UnityPlayer.currentActivity);
    }

    public static void enableNotificationSound(boolean enable) {
        storeGCMSoundEnabled(UnityPlayer.currentActivity, enable);
    }

    public static boolean isNotificationSoundEnabled() {
        return isNotificationSoundEnabled(UnityPlayer.currentActivity);
    }

    public static void resetNotificationCount() {
        GcmIntentService.resetCount();
    }

    public static void clearAllNotifications() {
        GcmIntentService.clearAllNotifications();
        removeDeepLinkPayload();
    }

    public static void showNotify(final String title, final String message) {
        // The builder is made on the calling thread, but the dialog is created and shown inside
        // runOnUiThread, as Android requires for UI work.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(UnityPlayer.currentActivity);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlgAlert = dlg.create();

                dlgAlert.setTitle(title);

                dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dlgAlert.setMessage(message);
                // Not cancelable, so only the OK button closes the dialog.
                dlgAlert.setCancelable(false);
                dlgAlert.show();
            }
        });
    }

    public static void showQuestion(final String key, final String title, final String message, final String button1Name, final String button2Name, final String button3Name) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(UnityPlayer.currentActivity);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlgAlert = dlg.create();

                dlgAlert.setTitle(title);

                // The chosen button goes back to Unity as OnQuestionAnswer JSON carrying the
                // caller's key and 1, 2 or 3 for the positive, negative and neutral button.
                dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, button1Name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UnitySendMessage(GCM_RECEIVER_NAME, ON_QUESTION_ANSWER, "{ \"Key\":\"" + key + "\", \"Value\":1 }");
                    }
                });

                // The second and third buttons are optional and are left out when their names are
                // null or empty.
                if (button2Name != null && !button2Name.isEmpty()) {
                    dlgAlert.setButton(DialogInterface.BUTTON_NEGATIVE, button2Name, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UnitySendMessage(GCM_RECEIVER_NAME, ON_QUESTION_ANSWER, "{ \"Key\":\"" + key + "\", \"Value\":2 }");
                        }
                    });
                }

                if (button3Name != null && !button3Name.isEmpty()) {
                    dlgAlert.setButton(DialogInterface.BUTTON_NEUTRAL, button3Name, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UnitySendMessage(GCM_RECEIVER_NAME, ON_QUESTION_ANSWER, "{ \"Key\":\"" + key + "\", \"Value\":3 }");
                        }
                    });
                }

                dlgAlert.setMessage(message);
                dlgAlert.setCancelable(false);
                dlgAlert.show();
            }
        });
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Posts to the UI thread so it can be called from any thread, including Unity's.
     */
    public static void showToast(final String message, final int duration) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, duration).show();
            }
        });
    }
}
