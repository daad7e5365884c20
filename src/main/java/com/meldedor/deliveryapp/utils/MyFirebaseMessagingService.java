/*
 * Turns each incoming Firebase push that carries a notification payload into one system
 * notification, and logs any new registration token. onMessageReceived builds a one-shot activity
 * intent from the payload's click action, ensures the high-importance channel exists on API 26 and
 * later, then posts the notification with the message body as text. The last pending intent and
 * title are kept on the service instance, and each message overwrites them.
 */
package com.meldedor.deliveryapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meldedor.deliveryapp.R;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    NotificationManager mNotificationManager;
    PendingIntent pendingIntent;
    String title;
    Uri uri;

    @Override
    public void onNewToken(String token) {
        // The token is only logged here.
        Log.e("NEW_TOKEN", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The data map is wrapped as JSON only so it can be logged below.
        JSONObject dataObject = new JSONObject(data);
        // Only a notification payload is shown; its click action names the intent action that
        // opens the target activity. A data-only message shows nothing.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String clickAction = remoteMessage.getNotification().getClickAction();
        Log.e("JSON_OBJECT", dataObject.toString());
        // The stored title is logged but not shown; the notification title is the app name.
        this.title = remoteMessage.getNotification().getTitle();
        Intent intent = new Intent(clickAction);
        // If the target activity is already running, the activities above it are finished and it
        // comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This pending intent can be sent only once.
        this.pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Log.e("TITLE :", String.valueOf(this.title));
        // The pattern waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms again.
        long[] vibrationPattern = {0L, 1000L, 500L, 1000L};
        NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps its original sound, lights and
            // vibration, so edits to these settings reach only new installs.
            NotificationChannel notificationChannel = new NotificationChannel("Urban_Mandai_Channel", "Your Notifications", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(vibrationPattern);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(defaultUri, audioAttributes);
            systemService.createNotificationChannel(notificationChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemService.getNotificationChannel("Urban_Mandai_Channel").canBypassDnd();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Urban_Mandai_Channel");
        // The second setDefaults call replaces the first, so only default vibration is requested
        // from defaults, while the notification sound is set explicitly through setSound.
        builder.setAutoCancel(true).setSmallIcon(R.drawable.icon_logo).setContentTitle(getString(R.string.app_name)).setContentText(remoteMessage.getNotification().getBody()).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_ALL).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setSound(defaultUri).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(this.pendingIntent);
        // The fixed id 1000 means each new message replaces the previous notification if it is
        // still shown.
        systemService.notify(1000, builder.build());
    }
}
