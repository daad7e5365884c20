/*
 * Exercises login, forgot password, the dashboard, logout and change password against the test
 * backend, checking both the screens and the records the backend holds. Each test launches a
 * screen, types and clicks, then uses waitUntil while the reply arrives on another thread, and
 * uses next to open whatever screen the app started. Rider 1 is the account these tests expect in
 * the backend's fresh data.
 */
package com.meldedor.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.meldedor.deliveryapp.activities_auth.ChangePasswordActivity;
import com.meldedor.deliveryapp.activities_auth.LoginActivity;
import com.meldedor.deliveryapp.utils.AppPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Only fills and clicks; each caller waits for the outcome in its own way.
     */
    private void logIn(LoginActivity login, String mobile, String password) {
        field(login, R.id.etMobile).setText(mobile);
        field(login, R.id.etPassword).setText(password);
        login.findViewById(R.id.fabLogin).performClick();
    }

    @Test
    public void loginStoresTheRiderAndOpensTheDashboard() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        logIn(login, "9876543210", "ravi123");
        // The login screen closing is the sign that the reply was handled and the dashboard
        // started.
        waitUntil("the login reply", login::isFinishing);
        assertEquals("1", AppPrefs.INSTANCE.getStringPref("deliveryboy_id", context));
        assertTrue(AppPrefs.INSTANCE.getStringPref("userModel", context).contains("Ravi Kumar"));
        assertTrue(AppPrefs.INSTANCE.getBooleanPref("isLogin", context));
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void loginRefusesABadMobileAnEmptyPasswordAndAWrongPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        logIn(login, "98765", "ravi123");
        // Read straight after the click with no wait, so the refusal has to happen before any
        // request is made.
        assertEquals("Enter Valid Mobile", field(login, R.id.etMobile).getError().toString());
        logIn(login, "9876543210", "");
        assertEquals("Enter Valid Password", field(login, R.id.etPassword).getError().toString());
        logIn(login, "9876543210", "wrong");
        // Here the refusal comes from the backend, so the test waits for its message as a toast.
        waitUntil("the backend's message", () -> "Wrong password for this mobile number".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AppPrefs.INSTANCE.getBooleanPref("isLogin", context));
    }

    @Test
    public void aFailedRequestReachesNoCallback() throws Exception {
        // With the backend stopped the post fails with an IOException, which AppApiCalls only
        // logs.
        backend.stop();
        LoginActivity login = launch(LoginActivity.class);
        logIn(login, "9876543210", "ravi123");
        // Fifty rounds of 10 ms, about half a second, in which any posted callback would have run
        // on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(login.isFinishing());
        // No toast at all means no reply handler ran.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the dialog from the link, enters the mobile, confirms, and hands back the dialog for
     * later checks.
     */
    private static Dialog forgotPassword(LoginActivity login, String mobile) {
        login.findViewById(R.id.tvForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etForgotPassMobile)).setText(mobile);
        dialog.findViewById(R.id.btnForgotOk).performClick();
        return dialog;
    }

    @Test
    public void forgotPasswordSendsANewPasswordThatLogsIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        Dialog dialog = forgotPassword(login, "9876543210");
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        assertEquals("A new password has been sent to your mobile", ShadowToast.getTextOfLatestToast());
        // The new password is made by the backend, so it is read from the rider's stored record.
        logIn(login, "9876543210", backend.find("riders", "mobile", "9876543210").get("password").getAsString());
        waitUntil("the login reply", login::isFinishing);
    }

    @Test
    public void forgotPasswordForAnUnknownMobileShowsTheBackendsMessage() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        Dialog dialog = forgotPassword(login, "9000000000");
        waitUntil("the backend's message", () -> "This mobile number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        // On a refusal the dialog stays open for another try.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dashboardShowsTheRiderAndTheCountsAndRefreshesThem() throws Exception {
        loginAs("1");
        MainActivity main = launch(MainActivity.class);
        // Rider 1 has six orders: 2 pending, 2 ongoing and 1 delivered make five, and the sixth is
        // cancelled. The other counts are read without a further wait, so they must be set
        // together with this one.
        waitUntil("the counts", () -> text(main, R.id.tvAllOrderHistory).equals("6"));
        assertEquals("2", text(main, R.id.tvPendingOrders));
        assertEquals("2", text(main, R.id.tvOngoingOrders));
        assertEquals("1", text(main, R.id.tvDeliveredOrders));
        assertEquals("Ravi Kumar", main.tvNavName.getText().toString());
        assertEquals("ravi@shop.example", main.tvNavEmail.getText().toString());

        // Changing the stored order directly moves 101 from pending to ongoing, so after the
        // refresh pending goes from 2 to 1 and ongoing from 2 to 3.
        backend.find("orders", "order_id", "101").addProperty("order_status", "Dispatched");
        main.findViewById(R.id.tvRefreshBtn).performClick();
        waitUntil("the new counts", () -> text(main, R.id.tvOngoingOrders).equals("3"));
        assertEquals("1", text(main, R.id.tvPendingOrders));
    }

    @Test
    public void logoutClearsTheLoginAndOpensLogin() throws Exception {
        loginAs("1");
        MainActivity main = launch(MainActivity.class);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // Fires the logout item as a tap would, which shows the confirmation dialog.
        navigation.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work queued on the main looper by the confirm click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(AppPrefs.INSTANCE.getBooleanPref("isLogin", context));
        assertTrue(next() instanceof LoginActivity);
        // With isLogin now false the launcher goes to the login screen.
        launch(SplashActivity.class);
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void changePasswordRefusesEmptyFieldsAndAMismatch() throws Exception {
        loginAs("1");
        ChangePasswordActivity change = launch(ChangePasswordActivity.class);
        int[] fields = {R.id.etCurrentPassword, R.id.etNewPassword, R.id.etConfirmPassword};
        // Each click flags the first field still empty, which the loop then fills. After three
        // rounds current and new hold the same text and confirm holds "other", so the fourth click
        // meets a mismatch.
        for (int id : fields) {
            change.findViewById(R.id.btnConfirm).performClick();
            assertEquals("Invalid Password", field(change, id).getError().toString());
            field(change, id).setText(id == R.id.etConfirmPassword ? "other" : "ravi123");
        }
        change.findViewById(R.id.btnConfirm).performClick();
        assertEquals("New Pin doesn't match", ShadowToast.getTextOfLatestToast());
        // None of the refused clicks started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void changePassword(ChangePasswordActivity change, String current, String fresh) {
        field(change, R.id.etCurrentPassword).setText(current);
        field(change, R.id.etNewPassword).setText(fresh);
        field(change, R.id.etConfirmPassword).setText(fresh);
        change.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void changePasswordChecksTheCurrentOneAndStoresTheNewOne() throws Exception {
        loginAs("1");
        ChangePasswordActivity change = launch(ChangePasswordActivity.class);
        // A wrong current password leaves the stored password unchanged.
        changePassword(change, "wrong", "fresh456");
        waitUntil("the refusal", () -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ravi123", backend.find("riders", "deliveryboy_id", "1").get("password").getAsString());
        changePassword(change, "ravi123", "fresh456");
        waitUntil("the change", change::isFinishing);
        assertEquals("fresh456", backend.find("riders", "deliveryboy_id", "1").get("password").getAsString());
        assertTrue(next() instanceof MainActivity);
    }
}
