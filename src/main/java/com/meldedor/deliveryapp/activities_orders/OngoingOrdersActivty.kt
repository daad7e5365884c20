/*
 * Lists the delivery person's ongoing orders and lets them open one. onCreate styles the status
 * bar, wires the toolbar back button, starts the request and binds a RecyclerView adapter to
 * toDeliverModelArrayList. AppApiCalls reports the reply through onAPICallCompleteListner, tagged
 * with ONGOING_ORDERS. The reply refills that same list from the JSON "result" array and then
 * refreshes the adapter. Tapping a row passes its model to the details screen.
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
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.adapters_recyclerview.OrderHistoryAdapter
import com.meldedor.deliveryapp.model.OrderHistoryModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.AppPrefs

import kotlinx.android.synthetic.main.activity_ongoing_orders_activty.*

import org.json.JSONException
import org.json.JSONObject

class OngoingOrdersActivty : AppCompatActivity(),
        OrderHistoryAdapter.ListAdapterListener,
        AppApiCalls.OnAPICallCompleteListener {


    /**
     * The adapter keeps this exact list instance, so the callback changes it in place and never
     * reassigns it.
     */
    var toDeliverModelArrayList = ArrayList<OrderHistoryModel>()
    /**
     * Tag passed to AppApiCalls and checked in the callback so only this request's reply is
     * parsed.
     */
    private val ONGOING_ORDERS = "ONGOING_ORDERS"
    lateinit var orderHistoryModel: OrderHistoryModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Background Color of StatusBar.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, the status bar takes colorPrimary from the current theme.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }

        setContentView(R.layout.activity_ongoing_orders_activty)

        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }

        // The id is read from the "deliveryboy_id" preference saved elsewhere in the app.
        ongoingOrdersApi(AppPrefs.getStringPref("deliveryboy_id", this).toString())

        rvOngoingOrders.layoutManager = LinearLayoutManager(this)
        rvOngoingOrders.adapter = OrderHistoryAdapter(this, toDeliverModelArrayList, this)
    }

    override fun onOrderClick(orderHistoryModel: OrderHistoryModel) {
        var bundle: Bundle = Bundle()
        bundle.putSerializable("orderHistory", orderHistoryModel)
        var intent: Intent = Intent(this, OngoingOrderDetailsActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        // Finishing here means Back from the details screen does not return to this list.
        finish()
    }


    private fun ongoingOrdersApi(deliveryboy_id: String) {
        // The spinner is hidden again either in the offline branch below or when the reply
        // arrives.
        progress_bar.visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(
                    this,
                    ONGOING_ORDERS,
                    this
            ).ongoingOrdersApi(deliveryboy_id)
        } else {
            progress_bar.visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }


    }


    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag == ONGOING_ORDERS) {
            // Clearing first keeps a repeated reply from duplicating rows.
            toDeliverModelArrayList.clear()
            Log.e("ONGOING_ORDERS", result)
            var jo = JSONObject(result)
            var status = jo.getString("status")
            var msg = jo.getString("message")
            Log.e("status", status)
            Log.e("message", msg)

            // A substring check, so any status text that contains "true" counts as success.
            if (status.contains("true")) {
                progress_bar.visibility = View.INVISIBLE
                val ja_result = jo.getJSONArray("result")
                for (i in 0 until ja_result.length()) {
                    val jo_inside = ja_result.getJSONObject(i)
                    Log.e("order_id", jo_inside.getString("order_id"))
                    // Gson maps each order object onto OrderHistoryModel, and the field ends up
                    // holding the last order parsed.
                    orderHistoryModel = Gson().fromJson(jo_inside.toString(), OrderHistoryModel::class.java)
                    toDeliverModelArrayList.add(orderHistoryModel)
                }
                // Redraws every row at once, so three parsed orders become three rows.
                rvOngoingOrders.adapter!!.notifyDataSetChanged()
            } else {
                // On a failed status the list stays empty because it was already cleared above.
                progress_bar.visibility = View.INVISIBLE
            }
        }
    }

}
