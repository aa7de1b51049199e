/*
 * Handles incoming cloud-messaging intents: when notifications are enabled, it sorts each intent
 * by message type and reports send errors and deleted messages to GCMClient. For data messages it
 * extracts the text and offers it to GCMClient.sendMessage, posting a system notification only
 * when that call returns false. The static msgCount is shared by every notification as its badge
 * number, notification id and PendingIntent request code. clearAllNotifications cancels them all
 * and restarts that count. The wake lock held for the intent is released at the end of
 * onHandleIntent.
 */
package com.dralanor.gcmclient;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * As an IntentService it runs onHandleIntent on a worker thread, one queued intent at a time.
 */
public class GcmIntentService extends IntentService {
	public static int NOTIFICATION_ID = 1;
	/**
	 * Shared by all instances; only sendNotification increments it and only resetCount sets it
	 * back to zero.
	 */
	private static int msgCount = 0;
	private static final String LOG_TAG = "GCMClient";
	
	  private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

	
	/**
	 * Key of the application meta-data entry that names the activity a tapped notification opens.
	 */
	private static final String ONMESSAGEOPEN = "onMessageOpen";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only handle the message when notifications are enabled.
		if (GCMClient.isNotificationsEnabled(this)) {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// If we have a message...
			if (!extras.isEmpty()) {
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					Log.i(LOG_TAG, "GCM error: '" + extras.toString());
					GCMClient.sendError(extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					Log.i(LOG_TAG, "GCM deleted messages: '" + extras.toString());
					// A fixed 0 is passed here, not a count taken from extras.
					GCMClient.sendMessagesDeleted(0);
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					// Text is taken from "message", else "msg", else the whole bundle; for
					// example, extras holding only msg=hi give "hi", and a bundle with neither key
					// gives its own toString text.
					String message = null;
					// Look for "message" defined in new notification style message.
					if ((message = (String) extras.get("message")) == null
							|| message.isEmpty()) {
						// Try "msg" if "message" is not present.
						if ((message = (String) extras.get("msg")) == null
								|| message.isEmpty()) {
							// Just pass whatever is inside "extras".
							message = extras.toString();
						}
					}
					Log.i(LOG_TAG, "GCM received message: '" + message
							+ "' // extras = '" + extras.toString() + "'");
					if (!GCMClient.sendMessage(message)) {
						sendNotification(this, message, extras);
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Passing a null title makes the notification use the application label.
	 */
	private void sendNotification(Context ctx, String msg, Bundle extras) {
		sendNotification(ctx, null, msg, extras);
	}

	private void sendNotification(Context context, String title, String msg,
			Bundle extras) {

		long when = System.currentTimeMillis();

		// use notification title or use app name
		if (title == null || title.isEmpty()) {
			// getApplicationName returns null on failure, so the title can still end up null.
			title = getApplicationName(context);
		}
		String className = null;
		try {
			className = getActivityName(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Target activity is the meta-data class when it names one that Class.forName can load; a
		// missing name or a failed load both fall back to UnityPlayerActivity.
		Intent notificationIntent = null;
		try {
			if (className != null && !className.isEmpty()) {
				notificationIntent = new Intent(context,
						Class.forName(className));
			} else {
				Log.i(LOG_TAG,
						"GCM failed to get 'onMessageOpen' activity name!");
				notificationIntent = new Intent(context,
						UnityPlayerActivity.class);
			}
		} catch (Exception e) {
			try {
				notificationIntent = new Intent(context,
						UnityPlayerActivity.class);
			} catch (Exception e2) {
				e2.printStackTrace();
				notificationIntent = new Intent();
			}

		}

		// The opened activity gets the full message payload plus the extracted text under
		// "notificationText".
		notificationIntent.putExtras(extras);
		notificationIntent.putExtra("notificationText", msg);
		// Together these flags reuse an existing instance of the target activity, clearing
		// activities above it instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// msgCount is bumped here, before notify uses it, so the first notification gets number,
		// id and request code 1; its own request code keeps each notification's extras apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context, ++msgCount,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		   Resources res = context.getResources();
			 
		 // The small icon is looked up by the drawable name "app_icon", and the large icon comes
		 // from assets, where a missing file gives a null bitmap.
		 Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
	         .setNumber(msgCount)
	         .setLights(Color.YELLOW, 1, 2)
	         .setAutoCancel(true)
	         .setContentTitle(title)
	         .setContentIntent(contentIntent)
	         .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	         .setContentText(msg)
	         .setPriority(Notification.PRIORITY_HIGH)
	         .setSmallIcon(res.getIdentifier("app_icon", "drawable", context.getPackageName()))
	         .setLargeIcon(getBitmapFromAssets())
	         .build();
		 
		 if (GCMClient.isNotificationSoundEnabled(context)) {
				String soundName = GCMClient.mapSoundFor(this,
						GCMDeepLinkingActivity.BundleToJson(extras));
				if (soundName == null || soundName.isEmpty()) {
					// Play system default sound
					notification.defaults |= Notification.DEFAULT_SOUND;
				} else {
					// Try to lookup sound by name.
					notification.sound = Uri.parse("android.resource://"
							+ context.getPackageName() + "/raw/" + soundName);
				}
				// Should we still vibrate?
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				// Clearing both default bits after build leaves the notification silent and
				// without vibration.
				notification.defaults &= ~Notification.DEFAULT_SOUND;
				notification.defaults &= ~Notification.DEFAULT_VIBRATE;
			}

			// Using msgCount as the id posts each message alongside earlier ones; after a reset,
			// ids restart at 1 and replace any still shown with the same id.
			mNotificationManager.notify(msgCount, notification);
	}

	private String getActivityName(Context context) {

		try {

			final ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			// With no meta-data at all, metaData is null; the resulting exception is caught and
			// null is returned.
			return ai.metaData.getString(ONMESSAGEOPEN);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private String getApplicationName(Context context) {
		try {
			return context.getApplicationInfo().loadLabel(getPackageManager())
					.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Bitmap getBitmapFromAssets() {
		  Bitmap bitmap = null;
		  AssetManager assetManager = getAssets();
		 
		  InputStream istr;
		  try {
		      // A missing asset raises IOException, which is caught, leaving the bitmap null;
		      // decodeStream also yields null for undecodable data.
		      istr = assetManager.open("app_icon.png");
		      bitmap = BitmapFactory.decodeStream(istr);
		      istr.close();
		  } catch (IOException e) {
		      e.printStackTrace();
		  }		
		  return bitmap;
		}
	
	
	public static void clearAllNotifications() {
		try {
			// Uses the current Unity activity as the context; if it is null the exception is
			// caught and the count is not reset.
			NotificationManager mNotificationManager = (NotificationManager) UnityPlayer.currentActivity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
			resetCount();
			Log.v(LOG_TAG, "GCM cleared all notifications");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetCount()
	{
		msgCount = 0;
	}
	
	  

}
