/*
 * Gives each test a fresh host. startHost starts a new ShopBackend on the port of the base_url
 * resource, so the app's requests reach it, and starts Firebase through its init provider after
 * clearing any earlier instances; stopHost stops the backend and clears Firebase again. The
 * helpers cover the steps the tests repeat: storing a login, launching a screen, launching the
 * screen the app last started, and running the main looper until a backend reply has been handled.
 */
package com.meldedor.deliveryapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldedor.deliveryapp.model.DeliveryBoyModel;
import com.meldedor.deliveryapp.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import shopbackend.ShopBackend;

/**
 * Does the host's part for every test: the backend replacement with fresh data on the base_url
 * setting's port, and Firebase started as a device starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected ShopBackend backend;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // getPort reads the port written in base_url and gives -1 when it names none.
        backend = new ShopBackend(Uri.parse(context.getString(R.string.base_url)).getPort());
        // Cleared before the provider runs so it sets up a new default app instead of finding the
        // previous test's one.
        resetFirebase();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void stopHost() {
        backend.stop();
        resetFirebase();
    }

    private static void resetFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
    }

    /** Stores a rider's login as LoginActivity does. */
    protected void loginAs(String riderId) {
        JsonObject rider = backend.find("riders", "deliveryboy_id", riderId);
        // Gson keeps only the three fields of DeliveryBoyModel, so other members of the backend
        // record, such as the password, are left out of the stored userModel.
        DeliveryBoyModel model = new Gson().fromJson(rider, DeliveryBoyModel.class);
        AppPrefs.INSTANCE.putStringPref("userModel", new Gson().toJson(model), context);
        AppPrefs.INSTANCE.putStringPref("deliveryboy_id", riderId, context);
        AppPrefs.INSTANCE.putBooleanPref("isLogin", true, context);
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Launches the activity that the app started last, as the system would. */
    protected Activity next() throws ClassNotFoundException {
        // Takes the intent from the queue of started activities, so each call consumes one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        Class<? extends Activity> target =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on so the new activity sees the extras it was started with.
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as replies from the backend arrive. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; each pass runs what the worker threads have
        // posted to the main looper before testing the condition.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
