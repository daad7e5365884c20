/*
 * Robolectric tests of push handling, built on AppTestBase's context, backend, login and launch
 * helpers. The first test seeds a token into Firebase's instance-ID cache before login, so that
 * opening MainActivity makes the app post it. It then polls the backend replacement until rider
 * 2's record holds that token. The other tests pass RemoteMessage bundles straight to
 * MyFirebaseMessagingService.onMessageReceived and inspect the shadow NotificationManager:
 * messages with a notification part leave one notification that opens MainActivity, and a
 * data-only message leaves none.
 */
package com.meldedor.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.meldedor.deliveryapp.utils.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

public class PushTest extends AppTestBase {

    /** Leaves a fresh token in firebase-iid's cache, as Play services would on a device. */
    private void seedToken(String token) throws Exception {
        JSONObject cached = new JSONObject()
                .put("token", token)
                .put("appVersion", String.valueOf(BuildConfig.VERSION_CODE))
                .put("timestamp", System.currentTimeMillis());
        // commit writes the entry synchronously, so it is stored before the activity starts; the
        // key joins "|T|", the sender ID from resources and "|*".
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", cached.toString())
                .commit();
        // firebase-iid treats preferences without this marker in the no-backup folder as restored
        // from a backup and clears them, so the seeded entry needs it.
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
    }

    @Test
    public void theDashboardSendsThePushTokenToTheBackend() throws Exception {
        seedToken("seeded-push-token");
        loginAs("2");
        launch(MainActivity.class);
        // The app sends the token asynchronously, so a single check right after launch could run
        // before the post arrives.
        waitUntil("the token in the backend", () ->
                backend.find("riders", "deliveryboy_id", "2").get("fcm_token").getAsString().equals("seeded-push-token"));
    }

    private static RemoteMessage message(String body) {
        Bundle bundle = new Bundle();
        // The "gcm.n.e" flag marks the bundle as a notification message, so title, body and
        // click_action form its notification part; the data-only test leaves it out.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Orders");
        bundle.putString("gcm.n.body", body);
        bundle.putString("gcm.n.click_action", "com.meldedor.deliveryapp.OPEN_MAIN");
        return new RemoteMessage(bundle);
    }

    @Test
    public void aMessageIsShownAsOneNotificationThatOpensTheDashboard() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("A new order is waiting"));
        service.onMessageReceived(message("Order 101 is ready"));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Two received messages must leave one notification, so the second must replace the first
        // rather than add another.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(manager.getNotificationChannels().get(0).getId(), notification.getChannelId());
        // The message's own title, "Orders", is not expected here: the notification must carry the
        // app name instead.
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 101 is ready", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent unwraps the PendingIntent, so the check resolves the intent that a tap
        // would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void aDataOnlyMessageShowsNoNotification() {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", "101");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }
}
