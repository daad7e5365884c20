/*
 * Sends form posts to the backend and returns the raw reply text. Each public method names one
 * endpoint and its fields and calls post, which joins the base_url string resource with the
 * endpoint, runs send on a new thread and posts the reply through a main-looper Handler to the
 * listener. An instance keeps one flag and one listener, so every call made through it is reported
 * under that flag, with item always null. The listener sees only successful replies: an
 * IOException is only logged, with the flag at the start of the message, and HttpURLConnection
 * also raises one for error statuses when the body is read.
 */
package com.meldedor.deliveryapp.network_calls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldedor.deliveryapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Calls the shop's backend. Each method posts its arguments as a form to its own endpoint under
 * the base_url setting, off the main thread, and hands the reply body back to the listener on the
 * main thread together with the flag that the caller gave. A request that fails is only logged.
 */
public class AppApiCalls {
    private final Context context;
    private final String flag;
    private final OnAPICallCompleteListener listener;

    public interface OnAPICallCompleteListener {
        void onAPICallCompleteListner(Object item, String flag, String result);
    }

    public AppApiCalls(Context context, String flag, OnAPICallCompleteListener listener) {
        this.context = context;
        this.flag = flag;
        this.listener = listener;
    }

    public void loginByPassword(String mobile, String password) {
        post("login", "mobile", mobile, "password", password);
    }

    public void forgotPassword(String mobile) {
        post("forgot_password", "mobile", mobile);
    }

    public void changePassword(String deliveryboy_id, String current_password, String new_password) {
        post("change_password", "deliveryboy_id", deliveryboy_id,
                "current_password", current_password, "new_password", new_password);
    }

    public void getAllCounts(String deliveryboy_id) {
        post("order_counts", "deliveryboy_id", deliveryboy_id);
    }

    public void fcm_token(String deliveryboy_id, String fcm_token) {
        post("fcm_token", "deliveryboy_id", deliveryboy_id, "fcm_token", fcm_token);
    }

    public void pendingOrdersApi(String deliveryboy_id) {
        post("pending_orders", "deliveryboy_id", deliveryboy_id);
    }

    public void ongoingOrdersApi(String deliveryboy_id) {
        post("ongoing_orders", "deliveryboy_id", deliveryboy_id);
    }

    public void deliveredOrders(String deliveryboy_id) {
        post("delivered_orders", "deliveryboy_id", deliveryboy_id);
    }

    public void allOrders(String deliveryboy_id) {
        post("all_orders", "deliveryboy_id", deliveryboy_id);
    }

    public void orderDetails(String order_id) {
        post("order_details", "order_id", order_id);
    }

    public void changeOrderStatus(String order_id, String order_status) {
        post("change_order_status", "order_id", order_id, "order_status", order_status);
    }

    public void cancelOrderStatus(String order_id, String order_status, String reason) {
        post("cancel_order", "order_id", order_id, "order_status", order_status, "reason", reason);
    }

    public void updatePaymentStatus(String order_id, String payment_status, String paid_amount) {
        post("update_payment_status", "order_id", order_id,
                "payment_status", payment_status, "paid_amount", paid_amount);
    }

    /**
     * keysAndValues alternate: a field's name, then its value.
     */
    private void post(String endpoint, String... keysAndValues) {
        String url = context.getString(R.string.base_url) + endpoint;
        // Built here but used from the worker thread, so the listener runs on the main thread
        // whatever thread the request finishes on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The request runs off the main thread, where Android does not allow network access.
        new Thread(() -> {
            try {
                String reply = send(url, keysAndValues);
                mainHandler.post(() -> listener.onAPICallCompleteListner(null, flag, reply));
            } catch (IOException e) {
                // The message starts with the flag, for example "ORDER_DETAILS failed: ...", and
                // the listener is not called.
                Log.e("AppApiCalls", flag + " failed: " + url, e);
            }
        }).start();
    }

    private static String send(String url, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Reads the arguments in pairs: names are appended as given and values are URL-encoded, so
        // ("order_id", "101", "order_status", "Dispatched") becomes
        // order_id=101&order_status=Dispatched, and a space in a value becomes +.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) {
                form.append('&');
            }
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Needed before getOutputStream so the connection will carry a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The stream is closed before the reply is read, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the body, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after both a returned reply and a thrown exception.
            connection.disconnect();
        }
    }
}
