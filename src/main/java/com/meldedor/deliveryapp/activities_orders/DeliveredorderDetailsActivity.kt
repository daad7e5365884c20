/*
 * Shows one order's details, starting from an OrderHistoryModel passed in the intent extra
 * "orderHistory". onCreate colors the status bar, reads that model and requests the full details
 * through AppApiCalls. AppApiCalls answers through onAPICallCompleteListner with the flag string
 * it was given, and that flag decides how the JSON reply is handled. An ORDER_DETAILS reply fills
 * the text views, while a successful PICKUP_ORDER reply opens OngoingOrdersActivty and closes this
 * screen. The progress bar is shown before each request and hidden again on each reply path or
 * when no network is available.
 */
package com.meldedor.deliveryapp.activities_orders

import android.content.Intent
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

import kotlinx.android.synthetic.main.activity_deliveredorder_details.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passing this activity as the listener lets AppApiCalls call back here, and the flag tells the
 * two requests apart.
 */
class DeliveredorderDetailsActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {

    /**
     * Assigned in onCreate only when extras exist, so the activity must be started with the
     * "orderHistory" extra or reading order_id at the getOrderDetails call throws.
     */
    lateinit var orderHistoryModel: OrderHistoryModel
    /**
     * Assigned only while parsing an ORDER_DETAILS reply, then read right away to fill the views.
     */
    lateinit var orderDetailsModel: OrderDetailsModel


    /**
     * Each flag goes into AppApiCalls and comes back unchanged as the flag argument, where it is
     * matched case-sensitively.
     */
    private val ORDER_DETAILS = "ORDER_DETAILS"
    private val PICKUP_ORDER = "PICKUP_ORDER"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 23 the status bar takes the themed primary color; on API 21–22 only the system
        // UI flags are changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // The layout must be set before any synthetic view such as progress_bar is touched.
        setContentView(R.layout.activity_deliveredorder_details)

        val intent: Intent = getIntent()
        val orderData: Bundle? = intent.extras
        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener {
            onBackPressed()
        }
        if (orderData != null) {
            orderHistoryModel = orderData.getSerializable("orderHistory") as OrderHistoryModel

        }
        getOrderDetails(orderHistoryModel.order_id)

    }

    private fun getOrderDetails(order_id: String) {

        progress_bar.visibility = View.VISIBLE
        // With no network no request is sent, so the bar is hidden here, because no callback will
        // ever hide it.
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, ORDER_DETAILS, this).orderDetails(order_id)

        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }

    }

    private fun pickOrderApi(order_id: String, order_status: String) {
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, PICKUP_ORDER, this).changeOrderStatus(order_id, order_status)

        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {

        // The extension equals returns false for a null flag unless both sides are null, so an
        // unknown or null flag skips this block.
        if (flag.equals(ORDER_DETAILS, false)) {
            // A null result throws here, and a body that is not a JSON object throws in the
            // JSONObject constructor.
            Log.e(ORDER_DETAILS, result!!)
            val json2 = JSONObject(result)
            val status = json2.getString("status")
            val message = json2.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            // Any status text containing "true" counts as success.
            if (status.contains("true", false)) {
                progress_bar.visibility = View.INVISIBLE
                val jsonArray: JSONArray = json2.getJSONArray("result")
                // Each element overwrites orderDetailsModel, so with two objects in "result" the
                // second one fills the screen.
                for (j in 0 until jsonArray.length()) {
                    val orderObject: JSONObject = jsonArray.getJSONObject(j)
                    Log.e("order_id", orderObject.getString("order_id"))

                    orderDetailsModel = Gson().fromJson(orderObject.toString(), OrderDetailsModel::class.java)
                }
                // An empty array returns before the lateinit model is read, because it would not
                // have been assigned yet.
                if (jsonArray.length() == 0) return

                tvOrderNo.text = "Order ID : " + orderDetailsModel.order_id
                tvOrderStatus.text=orderDetailsModel.order_status
                tvDateTime.text=orderDetailsModel.order_date
                tvShopName.text=orderDetailsModel.shop_name
                tvShopMobile.text=orderDetailsModel.cno
                tvShopAddress.text=orderDetailsModel.address+",\n"+orderDetailsModel.pincode

                tvCustomerName.text=orderDetailsModel.first_name+" "+orderDetailsModel.last_name
                tvCustomerMobile.text=orderDetailsModel.mobile
                tvAddressTrack.text="Address: "+orderDetailsModel.add_apartment+","+
                        orderDetailsModel.add_address+","+orderDetailsModel.add_landmark+","+
                        orderDetailsModel.add_city+","+orderDetailsModel.add_state+","+
                        "\nPin Code- "+orderDetailsModel.add_pincode

                tvPaymentType.text=orderDetailsModel.payment_type



                // The status label comes from the intent's model, not the fetched details, and it
                // replaces the text set a few lines above; any other value, null included, shows
                // "Cancelled".
                if(orderHistoryModel.order_status=="OrderPlaced"){
                    tvOrderStatus.text="Order Placed"
                }
                else if(orderHistoryModel.order_status=="ReadyToDispatched"){
                    tvOrderStatus.text="Ready To Dispatched"
                }
                else if(orderHistoryModel.order_status=="Dispatched"){
                    tvOrderStatus.text="Dispatched"
                }
                else if(orderHistoryModel.order_status=="Delivered"){
                    tvOrderStatus.text="Delivered"
                }
                else{
                    tvOrderStatus.text="Cancelled"
                }


            } else {
                progress_bar.visibility = View.INVISIBLE
            }
        }

        // This check runs after the first one regardless of its outcome, so an ORDER_DETAILS reply
        // falls into the else below and hides the bar again.
        if (flag.equals(PICKUP_ORDER, false)) {
            Log.e(PICKUP_ORDER, result!!)
            val json2 = JSONObject(result)
            val status = json2.getString("status")
            val message = json2.getString("message")
            Log.e("status", status)
            Log.e("message", message)

            if (status.contains("true", false)) {
                progress_bar.visibility = View.INVISIBLE

                // Finishing after starting the list screen removes this screen from the back
                // stack.
                startActivity(
                    Intent(
                        this,
                        OngoingOrdersActivty::class.java
                    )
                )
                this.finish()

            } else {
                progress_bar.visibility = View.INVISIBLE
                // On failure the server's message is shown and the user stays on this screen.
                toast(message)
            }
        } else {
            progress_bar.visibility = View.INVISIBLE
        }
    }
}
