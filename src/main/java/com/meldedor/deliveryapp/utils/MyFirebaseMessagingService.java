package com.meldedor.deliveryapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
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

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        JSONObject dataObject = new JSONObject(data);
        // Only a notification payload is shown; its click action names the intent action that
        // opens the target activity. A data-only message shows nothing.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String clickAction = remoteMessage.getNotification().getClickAction();
        Log.e("JSON_OBJECT", dataObject.toString());
        this.title = remoteMessage.getNotification().getTitle();
        Intent intent = new Intent(clickAction);
        // FLAG_ACTIVITY_CLEAR_TOP: if the target activity is already running, the activities above
        // it are finished and it comes to the front.
        intent.addFlags(67108864);
        // FLAG_ONE_SHOT: this pending intent can be sent only once.
        this.pendingIntent = PendingIntent.getActivity(this, 0, intent, 1073741824);
        Log.e("TITLE :", String.valueOf(this.title));
        long[] vibrationPattern = {0L, 1000L, 500L, 1000L};
        NotificationManager systemService = (NotificationManager) getSystemService("notification");
        Uri defaultUri = RingtoneManager.getDefaultUri(2);
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 4 is IMPORTANCE_HIGH. Creating a channel that already exists keeps its
            // original sound, lights and vibration, so edits to these settings reach only new
            // installs.
            NotificationChannel notificationChannel = new NotificationChannel("Urban_Mandai_Channel", "Your Notifications", 4);
            // Usage 5 is USAGE_NOTIFICATION and content type 4 CONTENT_TYPE_SONIFICATION.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(-65536);
            notificationChannel.setVibrationPattern(vibrationPattern);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(defaultUri, audioAttributes);
            systemService.createNotificationChannel(notificationChannel);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            systemService.getNotificationChannel("Urban_Mandai_Channel").canBypassDnd();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Urban_Mandai_Channel");
        builder.setAutoCancel(true).setSmallIcon(R.drawable.icon_logo).setContentTitle(getString(R.string.app_name)).setContentText(remoteMessage.getNotification().getBody()).setPriority(1).setDefaults(-1).setDefaults(2).setSound(defaultUri).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(this.pendingIntent);
        // The fixed id 1000 makes each message replace the previous notification instead of
        // stacking.
        systemService.notify(1000, builder.build());
    }
}
