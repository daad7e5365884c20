/*
 * Shows one pending order's details to a delivery user and lets them mark it as picked up.
 * onCreate reads the OrderHistoryModel passed under "orderHistory" and requests the full details.
 * Both requests go through AppApiCalls with a tag string, and the reply comes back to
 * onAPICallCompleteListner, which branches on that tag. A details reply fills the shop, customer
 * and address views. A successful pickup reply opens OngoingOrdersActivty and closes this screen.
 */
package com.meldedor.deliveryapp.activities_orders

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.model.OrderDetailsModel
import com.meldedor.deliveryapp.model.OrderHistoryModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.toast

import kotlinx.android.synthetic.main.activity_pending_order_details.*

import org.json.JSONObject

class PendingOrderDetailsActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * These tags are passed to AppApiCalls as the flag, and compared in onAPICallCompleteListner
     * to tell which request has answered.
     */
    private val ORDER_DETAILS = "ORDER_DETAILS"
    private val PICKUP_ORDER = "PICKUP_ORDER"
    /**
     * Set only when a details reply carries a non-empty "result" array; the dial click listeners
     * read it later.
     */
    lateinit var orderDetailsModel: OrderDetailsModel
    lateinit var orderHistoryModel: OrderHistoryModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From M upward the status bar takes colorPrimary; from Lollipop up to M only the
        // light-status-bar flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // dark status bar icons
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_pending_order_details)
        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        val ivBackBtn = toolbar.findViewById<ImageView>(R.id.ivBackBtn)
        ivBackBtn.setOnClickListener {
            onBackPressed()
        }

        val extras = intent.extras

        // If there are no extras, orderHistoryModel stays uninitialized, and reading it in the
        // next statement throws UninitializedPropertyAccessException.
        if (extras != null) {
            orderHistoryModel =
                extras.getSerializable("orderHistory") as OrderHistoryModel

        }

        // The order_id from the passed history model keys both the details request and the pickup
        // request.
        getOrderDetails(orderHistoryModel.order_id)
        btnPickup.setOnClickListener {
            // Picking up sends the status "Dispatched" for this order.
            pickOrderApi(orderHistoryModel.order_id, "Dispatched")
        }
    }


    private fun getOrderDetails(order_id: String) {
        progress_bar.visibility = View.VISIBLE;
        // Without a network no request is made, so the spinner is hidden here and a toast is shown
        // instead.
        if (AppCommonMethods(this@PendingOrderDetailsActivity).isNetworkAvailable()) {
            AppApiCalls(this, ORDER_DETAILS, this).orderDetails(order_id)
        } else {
            progress_bar.visibility = View.INVISIBLE;
            Toast.makeText(
                this@PendingOrderDetailsActivity,
                "Internet Error",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun pickOrderApi(order_id: String, order_status: String) {
        progress_bar.visibility = View.VISIBLE;
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, PICKUP_ORDER, this).changeOrderStatus(order_id, order_status)

        } else {
            progress_bar.visibility = View.INVISIBLE;
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each reply is expected to be a JSON object with string "status" and "message" fields;
     * getString throws JSONException if either is missing.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {

        if (flag.equals(ORDER_DETAILS)) {
            Log.e(ORDER_DETAILS, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            // The check uses contains rather than equality, so any status text containing "true"
            // counts as success.
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE;

                val records = jsonObject.getJSONArray("result")
                // Every element is parsed, but each one overwrites the last, so only the final
                // record is shown.
                for (i in 0 until records.length()) {
                    val orderObject = records.getJSONObject(i)
                    Log.e("order_id", orderObject.getString("order_id"))
                    orderDetailsModel =
                        Gson().fromJson(orderObject.toString(), OrderDetailsModel::class.java)
                }
                // An empty array returns before any view is touched; the spinner was already
                // hidden above.
                if (records.length() == 0) return

                tvOrderNo.text = "Order ID : " + orderDetailsModel.order_id
                tvOrderStatus.text = orderDetailsModel.order_status
                tvDateTime.text = orderDetailsModel.order_date
                tvShopName.text = orderDetailsModel.shop_name
                tvShopMobile.text = orderDetailsModel.cno

                tvShopAddress.text = orderDetailsModel.address + ",\n" + orderDetailsModel.pincode
                tvShopMobile.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // The !! throws if cno is null when tapped. ACTION_DIAL only opens the dialer
                    // with the number filled in and does not place the call.
                    intent.data = Uri.parse("tel:" + orderDetailsModel.cno!!.trim())
                    startActivity(intent)
                }

                tvCustomerName.text = orderDetailsModel.first_name + " " + orderDetailsModel.last_name
                tvCustomerMobile.text = orderDetailsModel.mobile
                tvCustomerMobile.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + orderDetailsModel.mobile!!.trim())
                    startActivity(intent)
                }
                // Kotlin string concatenation writes a null field as the text "null", for example
                // "Address: null,...".
                tvAddressTrack.text = "Address: " + orderDetailsModel.add_apartment + "," + orderDetailsModel.add_address + "," + orderDetailsModel.add_landmark + "," + orderDetailsModel.add_city + "," + orderDetailsModel.add_state + "," + "\nPin Code- " + orderDetailsModel.add_pincode
                tvPaymentType.text = orderDetailsModel.payment_type

                // The label comes from the status passed in, not from the details reply, so it
                // overwrites the value set above. Any unmatched value, null included, shows
                // "Cancelled".
                if (orderHistoryModel.order_status == "OrderPlaced") {
                    tvOrderStatus.text = "Order Placed"
                } else if (orderHistoryModel.order_status == "ReadyToDispatched") {
                    tvOrderStatus.text = "Ready To Dispatched"
                } else if (orderHistoryModel.order_status == "Dispatched") {
                    tvOrderStatus.text = "Dispatched"
                } else if (orderHistoryModel.order_status == "Delivered") {
                    tvOrderStatus.text = "Delivered"
                } else {
                    tvOrderStatus.text = "Cancelled"
                }

            } else {
                progress_bar.visibility = View.INVISIBLE;
            }
        }

        // This is a separate if, not an else-if, so a details reply also reaches the final else
        // and hides the spinner a second time.
        if (flag.equals(PICKUP_ORDER)) {
            Log.e(PICKUP_ORDER, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE;

                // finish removes this screen from the back stack, so Back from the ongoing list
                // does not return to a picked-up order.
                val intent=Intent(this,OngoingOrdersActivty::class.java)
                startActivity(intent)
                finish()
            } else {
                progress_bar.visibility = View.INVISIBLE;
                // On failure the server's own message is shown to the user.
                toast(message)
            }

        } else {
            progress_bar.visibility = View.INVISIBLE;
        }
    }

}
