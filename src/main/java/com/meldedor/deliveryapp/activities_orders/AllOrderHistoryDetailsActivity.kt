/*
 * Shows the full details of one past order. onCreate reads a serialized OrderHistoryModel from the
 * launching intent's "orderHistory" extra and requests that order's details. AppApiCalls reports
 * back through onAPICallCompleteListner with a flag naming which request finished. An
 * ORDER_DETAILS response fills the text views from a parsed OrderDetailsModel, while a successful
 * PICKUP_ORDER response opens OngoingOrdersActivty and closes this screen. A progress bar is shown
 * before each request and hidden again when a response is handled or when no network is available.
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
import kotlinx.android.synthetic.main.activity_all_order_history_details.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AllOrderHistoryDetailsActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {

    /**
     * Request tags passed to AppApiCalls and compared with the flag in the callback, so the two
     * strings must stay distinct.
     */
    private val ORDER_DETAILS = "ORDER_DETAILS"
    private val PICKUP_ORDER = "PICKUP_ORDER"


    /**
     * orderHistoryModel supplies the order id and the status label, and orderDetailsModel is set
     * only when a details response carries a result element.
     */
    lateinit var orderHistoryModel : OrderHistoryModel
    lateinit var orderDetailsModel: OrderDetailsModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 23 and up the status bar is tinted with colorPrimary. API 21 and 22 get only the
        // system bar background flag and the light status bar visibility flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_all_order_history_details)

        val extras = intent.extras

        val custToolbar = findViewById<Toolbar>(R.id.custToolbar)
        val backBtn = custToolbar.findViewById<ImageView>(R.id.ivBackBtn)
        backBtn.setOnClickListener { onBackPressed() }

        // This is the only place orderHistoryModel is assigned, and getOrderDetails reads its
        // order_id on the next step.
        if(extras!=null){
            orderHistoryModel = extras.getSerializable("orderHistory") as OrderHistoryModel
        }

        getOrderDetails(orderHistoryModel.order_id)


    }

    /**
     * Checks connectivity before calling. The reply arrives later through onAPICallCompleteListner
     * tagged ORDER_DETAILS.
     */
    private fun getOrderDetails(order_id: String) {

        progress_bar.visibility = View.VISIBLE

        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,ORDER_DETAILS,this).orderDetails(order_id)
        } else { progress_bar.visibility = View.INVISIBLE; Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show() }

    }

    /**
     * Follows the same pattern as getOrderDetails, but sends the given status string for the order
     * under the PICKUP_ORDER tag.
     */
    private fun pickOrderApi(order_id: String, order_status: String) {

        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,PICKUP_ORDER,this).changeOrderStatus(order_id,order_status)
        } else {progress_bar.visibility = View.INVISIBLE; Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show()}

    }

    /**
     * Both branches parse the reply as a JSON object with status and message. getString throws
     * JSONException if either key is absent.
     */
    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {

        if (flag.equals(ORDER_DETAILS)) {

            Log.e("ORDER_DETAILS", result)

            val masterObject = JSONObject(result)
            val status = masterObject.getString("status")
            val message = masterObject.getString("message")

            Log.e("status", status)
            Log.e("message", message)

            // Success is a substring test, so any status text containing "true" passes.
            if (status.contains("true")) {

                progress_bar.visibility = View.INVISIBLE

                val jsonArray : JSONArray = masterObject.getJSONArray("result")
                // Each element overwrites orderDetailsModel, so only the last one is shown. An
                // empty array leaves it unset, so nothing is shown.
                for (i in 0 until jsonArray.length()) {
                    val indvObj = jsonArray.getJSONObject(i)
                    Log.e("order_id", indvObj.getString("order_id"))
                    orderDetailsModel = Gson().fromJson<OrderDetailsModel>(indvObj.toString(),
                        OrderDetailsModel::class.java)
                }
                // With an empty result array orderDetailsModel was never set, so returning here
                // keeps the views below from reading it.
                if (jsonArray.length() == 0) return

                tvOrderNo.text = "Order ID : "+orderDetailsModel.order_id
                tvOrderStatus.text = orderDetailsModel.order_status
                tvDateTime.text = orderDetailsModel.order_date
                tvShopName.text = orderDetailsModel.shop_name
                tvShopMobile.text = orderDetailsModel.cno
                tvShopAddress.text = orderDetailsModel.address+",\n"+orderDetailsModel.pincode
                tvCustomerName.text = orderDetailsModel.first_name+" "+orderDetailsModel.last_name
                tvCustomerMobile.text = orderDetailsModel.mobile
                tvAddressTrack.text = "Address: "+orderDetailsModel.add_apartment+","+orderDetailsModel.add_address+","+orderDetailsModel.add_landmark+","+orderDetailsModel.add_city+","+orderDetailsModel.add_state+","+"\nPin Code- "+orderDetailsModel.add_pincode
                tvPaymentType.text = orderDetailsModel.payment_type

                // The label comes from the order passed in, not the fetched details, and replaces
                // the text set above. For example, "ReadyToDispatched" shows "Ready To
                // Dispatched", and any value outside the four listed, such as "Rejected", shows
                // "Cancelled".
                if (orderHistoryModel.order_status.equals("OrderPlaced")){
                    tvOrderStatus.text = "Order Placed"
                }else if (orderHistoryModel.order_status.equals("ReadyToDispatched")){
                    tvOrderStatus.text = "Ready To Dispatched"
                }else if (orderHistoryModel.order_status.equals("Dispatched")){
                    tvOrderStatus.text = "Dispatched"
                }else if (orderHistoryModel.order_status.equals("Delivered")){
                    tvOrderStatus.text = "Delivered"
                }else {
                    tvOrderStatus.text = "Cancelled"
                }

            } else {
                progress_bar.visibility = View.INVISIBLE
            }
        }

        // This is a separate if, not else-if, so after an ORDER_DETAILS reply the else branch
        // below also runs and hides the progress bar again.
        if (flag.equals(PICKUP_ORDER)) {

            Log.e("PICKUP_ORDER", result)

            val masterObject = JSONObject(result)
            val status = masterObject.getString("status")
            val message = masterObject.getString("message")

            Log.e("status", status)
            Log.e("message", message)

            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                // On success the ongoing orders list is opened and this screen finishes, so Back
                // does not return to it.
                startActivity(Intent(this,OngoingOrdersActivty::class.java))
                finish()
            } else {
                progress_bar.visibility = View.INVISIBLE
                toast(message)
            }
        } else {
            progress_bar.visibility = View.INVISIBLE
        }
    }
}
