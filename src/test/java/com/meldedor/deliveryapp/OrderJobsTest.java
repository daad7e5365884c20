/*
 * Exercises the order screens from the dashboard cards through the lists to the details screen,
 * checking what each shows and what the backend stores after pick-up, cash payment, delivery with
 * an OTP and cancellation. The helpers chain: openFromDashboard logs in rider 1, taps a card and
 * opens the list; row waits for the list and finds a row by its order number; openOrder taps that
 * row and waits for the details; openWithoutDetails makes the details request fail first. In the
 * backend's fresh data orders 101 and 102 are pending, 103 and 104 ongoing, 105 delivered and 106
 * cancelled.
 */
package com.meldedor.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldedor.deliveryapp.activities_orders.OngoingOrdersActivty;
import com.meldedor.deliveryapp.network_calls.AppApiCalls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shopbackend.ShopBackend;

public class OrderJobsTest extends AppTestBase {

    private Activity openFromDashboard(int cardId) throws Exception {
        loginAs("1");
        // A fresh dashboard is launched for the click; next then opens the list screen it started.
        launch(MainActivity.class).findViewById(cardId).performClick();
        return next();
    }

    /** The list row that shows the order, once the list has arrived from the backend. */
    private static View row(Activity list, int recyclerId, String orderId) throws Exception {
        RecyclerView recycler = list.findViewById(recyclerId);
        // Waits for the reply to fill the adapter before looking for rows.
        waitUntil("the list", () -> recycler.getAdapter().getItemCount() > 0);
        // Measuring and laying out the list by hand makes it create child views for its rows; the
        // 8000-pixel height gives room for every row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 8000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Rows are matched on their full label, for example "Order No: 101".
            if (((TextView) row.findViewById(R.id.tvOrderId)).getText().toString().equals("Order No: " + orderId)) {
                return row;
            }
        }
        fail("order " + orderId + " is not listed");
        // fail throws, so this is never reached; Java still requires a return.
        return null;
    }

    private Activity openOrder(int cardId, int recyclerId, String orderId) throws Exception {
        row(openFromDashboard(cardId), recyclerId, orderId).performClick();
        Activity details = next();
        // The details arrive by a later request, so the order number is the sign they have been
        // shown.
        waitUntil("the order's details", () -> text(details, R.id.tvOrderNo).equals("Order ID : " + orderId));
        return details;
    }

    /** Opens the order while the backend is down, so its details never arrive, then brings the backend back. */
    private Activity openWithoutDetails(int cardId, int recyclerId, String orderId) throws Exception {
        row(openFromDashboard(cardId), recyclerId, orderId).performClick();
        // Stopped after the tap but before next creates the details screen, so its details request
        // meets no backend.
        backend.stop();
        Activity details = next();
        // AppApiCalls logs failures with the flag first, so this waits for the details request's
        // failure line.
        waitUntil("the details request to fail", () -> ShadowLog.getLogsForTag("AppApiCalls").stream()
                .anyMatch(log -> log.msg.startsWith("ORDER_DETAILS")));
        // A new backend on the same port with fresh data, so the later actions in the test are
        // accepted; assigning the field also lets stopHost stop this one.
        backend = new ShopBackend(Uri.parse(context.getString(R.string.base_url)).getPort());
        return details;
    }

    private static String dialled() {
        // Consumes the next started intent and expects a dial action, returning its number as a
        // tel: URI.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getData().toString();
    }

    private static void assertPhonesDial(Activity details, String shop, String customer) {
        details.findViewById(R.id.tvShopMobile).performClick();
        assertEquals("tel:" + shop, dialled());
        details.findViewById(R.id.tvCustomerMobile).performClick();
        assertEquals("tel:" + customer, dialled());
    }

    private String orderField(String orderId, String field) {
        // Reads the order's current record from the backend, to check what the app's requests
        // changed.
        return backend.find("orders", "order_id", orderId).get(field).getAsString();
    }

    private static void confirmInDialog(int fieldId, String entry, int confirmId) {
        // Works on the most recent dialog: fills its field and taps its confirm view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(entry);
        dialog.findViewById(confirmId).performClick();
    }

    @Test
    public void aPendingOrderIsShownAndPickedUp() throws Exception {
        Activity list = openFromDashboard(R.id.cvPendingOrders);
        View row = row(list, R.id.rvToDeliver, "101");
        assertEquals("Customer Name:\nAsha Joshi", ((TextView) row.findViewById(R.id.tvCustName)).getText().toString());
        assertEquals("Address: B-7 Lotus Court,Baner Road,Near the park,Pune,Maharashtra,\nPin - 411045",
                ((TextView) row.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("2026-12-14 09:30", ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        // Order 102 is listed too.
        row(list, R.id.rvToDeliver, "102");

        row.performClick();
        Activity details = next();
        waitUntil("the order's details", () -> text(details, R.id.tvOrderNo).equals("Order ID : 101"));
        assertEquals("Order Placed", text(details, R.id.tvOrderStatus));
        assertEquals("2026-12-14 09:30", text(details, R.id.tvDateTime));
        assertEquals("Green Grocers", text(details, R.id.tvShopName));
        assertEquals("9000000011", text(details, R.id.tvShopMobile));
        assertEquals("12 Market Road,\n411001", text(details, R.id.tvShopAddress));
        assertEquals("Asha Joshi", text(details, R.id.tvCustomerName));
        assertEquals("9800000021", text(details, R.id.tvCustomerMobile));
        assertEquals("Address: B-7 Lotus Court,Baner Road,Near the park,Pune,Maharashtra,\nPin Code- 411045",
                text(details, R.id.tvAddressTrack));
        assertEquals("Cash on Delivery", text(details, R.id.tvPaymentType));
        assertPhonesDial(details, "9000000011", "9800000021");

        // After pick-up the order is Dispatched and the app goes to the ongoing list, where 101
        // now appears.
        details.findViewById(R.id.btnPickup).performClick();
        waitUntil("the pick-up", details::isFinishing);
        assertEquals("Dispatched", orderField("101", "order_status"));
        Activity ongoing = next();
        assertTrue(ongoing instanceof OngoingOrdersActivty);
        row(ongoing, R.id.rvOngoingOrders, "101");
    }

    @Test
    public void aCashOrderIsPaidThenDeliveredWithItsOtp() throws Exception {
        Activity details = openOrder(R.id.cvOngoingOrders, R.id.rvOngoingOrders, "103");
        assertEquals("Dispatched", text(details, R.id.tvOrderStatus));
        assertEquals("Amount To Collect in Cash :- \u20B9640", text(details, R.id.tvAmountInCash));
        assertPhonesDial(details, "9000000011", "9800000022");

        // The first delivery tap only asks for the cash and reveals the payment button.
        details.findViewById(R.id.btnDelivered).performClick();
        assertEquals("Please Take the Payment from the Customer", ShadowToast.getTextOfLatestToast());
        View payment = details.findViewById(R.id.btnPaymentRecieved);
        assertEquals(View.VISIBLE, payment.getVisibility());
        payment.performClick();
        waitUntil("the payment", () -> payment.getVisibility() == View.GONE);
        assertEquals("Amount  Collected :- \u20B9640", text(details, R.id.tvAmountInCash));
        // The payment stores Paid and the amount, 640, that the cash line showed.
        assertEquals("Paid", orderField("103", "payment_status"));
        assertEquals("640", orderField("103", "cust_paid_amount"));

        details.findViewById(R.id.btnDelivered).performClick();
        // A wrong OTP is refused in the dialog and the order stays Dispatched; 2468 is the one
        // that matches order 103.
        confirmInDialog(R.id.etPin, "1111", R.id.tvConfirmPin);
        assertEquals("Please Enter Valid OTP",
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPin)).getError().toString());
        assertEquals("Dispatched", orderField("103", "order_status"));
        confirmInDialog(R.id.etPin, "2468", R.id.tvConfirmPin);
        waitUntil("the delivery", details::isFinishing);
        assertEquals("Delivered", orderField("103", "order_status"));
        Activity main = next();
        // Delivering 103 moves it from ongoing to delivered: delivered goes from 1 to 2 and
        // ongoing from 2 to 1.
        waitUntil("the new counts", () -> text(main, R.id.tvDeliveredOrders).equals("2"));
        assertEquals("1", text(main, R.id.tvOngoingOrders));
    }

    @Test
    public void aPendingOrderIsPickedUpBeforeItsDetailsArrive() throws Exception {
        Activity details = openWithoutDetails(R.id.cvPendingOrders, R.id.rvToDeliver, "102");
        details.findViewById(R.id.btnPickup).performClick();
        waitUntil("the pick-up", details::isFinishing);
        assertEquals("Dispatched", orderField("102", "order_status"));
    }

    @Test
    public void beforeItsDetailsArriveAnOrderIsNotDeliveredButCanBeCancelled() throws Exception {
        Activity details = openWithoutDetails(R.id.cvOngoingOrders, R.id.rvOngoingOrders, "104");
        details.findViewById(R.id.btnDelivered).performClick();
        // Without details the delivery tap opens no dialog, while cancelling still works.
        assertNull(ShadowDialog.getLatestDialog());
        details.findViewById(R.id.btnCancel).performClick();
        confirmInDialog(R.id.etReason, "Shop is closed", R.id.tvConfirmReason);
        waitUntil("the cancellation", details::isFinishing);
        assertEquals("CancelOrder", orderField("104", "order_status"));
    }

    @Test
    public void anOrderPaidOnlineGoesStraightToTheOtp() throws Exception {
        Activity details = openOrder(R.id.cvOngoingOrders, R.id.rvOngoingOrders, "104");
        // Order 104 is paid online, so the cash parts are hidden and the first delivery tap goes
        // to the OTP.
        assertEquals(View.GONE, details.findViewById(R.id.btnPaymentRecieved).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.tvAmountInCash).getVisibility());
        details.findViewById(R.id.btnDelivered).performClick();
        confirmInDialog(R.id.etPin, "1357", R.id.tvConfirmPin);
        waitUntil("the delivery", details::isFinishing);
        assertEquals("Delivered", orderField("104", "order_status"));
    }

    @Test
    public void cancellingAnOrderNeedsAReason() throws Exception {
        Activity details = openOrder(R.id.cvOngoingOrders, R.id.rvOngoingOrders, "104");
        details.findViewById(R.id.btnCancel).performClick();
        // An empty reason is refused in the dialog and the screen stays open.
        confirmInDialog(R.id.etReason, "", R.id.tvConfirmReason);
        assertEquals("Please Enter Valid Reason",
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etReason)).getError().toString());
        assertFalse(details.isFinishing());
        confirmInDialog(R.id.etReason, "Address is locked", R.id.tvConfirmReason);
        waitUntil("the cancellation", details::isFinishing);
        assertEquals("CancelOrder", orderField("104", "order_status"));
        assertEquals("Address is locked", orderField("104", "cancel_reason"));
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void aDeliveredOrderIsShownAsDelivered() throws Exception {
        Activity details = openOrder(R.id.cvDeliveredOrders, R.id.rvDeliveredOrders, "105");
        assertEquals("Delivered", text(details, R.id.tvOrderStatus));
        assertEquals("Green Grocers", text(details, R.id.tvShopName));
    }

    @Test
    public void allOrdersListsEveryStateAndACancelledOneShowsCancelled() throws Exception {
        Activity list = openFromDashboard(R.id.cvAllOrderHIstory);
        // All six orders of rider 1 appear, whatever their state.
        for (String orderId : new String[] {"101", "102", "103", "104", "105"}) {
            assertNotNull(row(list, R.id.rvAllOrderHistory, orderId));
        }
        row(list, R.id.rvAllOrderHistory, "106").performClick();
        Activity details = next();
        waitUntil("the order's details", () -> text(details, R.id.tvOrderNo).equals("Order ID : 106"));
        assertEquals("Cancelled", text(details, R.id.tvOrderStatus));
        assertEquals("Daily Dairy", text(details, R.id.tvShopName));
    }

    @Test
    public void anEmptyDetailsReplyLeavesTheDetailsBlank() throws Exception {
        // The screen is opened with its real request failed, then given by hand a reply whose
        // result array is empty.
        Activity details = openWithoutDetails(R.id.cvAllOrderHIstory, R.id.rvAllOrderHistory, "105");
        ((AppApiCalls.OnAPICallCompleteListener) details).onAPICallCompleteListner(null, "ORDER_DETAILS",
                "{\"status\":\"true\",\"message\":\"Order details\",\"result\":[]}");
        assertEquals(View.INVISIBLE, details.findViewById(R.id.progress_bar).getVisibility());
        // With no order in the reply the spinner is hidden and the fields stay empty.
        assertEquals("", text(details, R.id.tvOrderNo));
    }

    @Test
    public void theRowsCallIconDialsTheCustomer() throws Exception {
        Activity list = openFromDashboard(R.id.cvDeliveredOrders);
        // The row's call icon dials the customer of order 105.
        row(list, R.id.rvDeliveredOrders, "105").findViewById(R.id.ivCallImg).performClick();
        assertEquals("tel:9800000021", dialled());
    }
}
