/*
 * Shows the delivery person's delivered orders in a list and opens a detail screen when one is
 * tapped. onCreate requests the orders with the id stored in AppPrefs under "deliveryboy_id", then
 * binds an OrderHistoryAdapter to deliveredOrderArrayList. The reply comes back through
 * onAPICallCompleteListner tagged with DELIVERED_ORDERS, which refills that same list in place and
 * tells the adapter to redraw. The progress bar is shown when the request starts and hidden after
 * a failed network check or once the reply's status is read.
 */
package com.meldedor.deliveryapp.activities_orders

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.adapters_recyclerview.OrderHistoryAdapter
import com.meldedor.deliveryapp.model.OrderHistoryModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.AppPrefs

import org.json.JSONException
import org.json.JSONObject

class DeliverdOrdersActivity : AppCompatActivity(), OrderHistoryAdapter.ListAdapterListener,AppApiCalls.OnAPICallCompleteListener  {

    /**
     * Tag passed to AppApiCalls and compared in the callback so only the reply to this request is
     * handled.
     */
    private val DELIVERED_ORDERS = "DELIVERED_ORDERS"
    /**
     * The adapter holds this same instance, so the callback changes it in place rather than
     * replacing it.
     */
    var deliveredOrderArrayList = ArrayList<OrderHistoryModel>()
    /**
     * Assigned only inside the parse loop, so reading it before a reply with results throws.
     */
    lateinit var orderHistoryModel : OrderHistoryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 23 the status bar takes colorPrimary; on API 21 and 22 the light status bar
        // flag is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }


        setContentView(R.layout.activity_deliverd_orders)

        var custToolbar = findViewById<Toolbar>(R.id.custToolbar)
        var ivBackBtn = custToolbar.findViewById<ImageView>(R.id.ivBackBtn)
        ivBackBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // The request is sent before the adapter is attached, and the callback dereferences the
        // adapter with !!, so it must be set by the time a reply is handled.
        deliveredOrdersApi(AppPrefs.getStringPref("deliveryboy_id",this).toString())
        findViewById<RecyclerView>(R.id.rvDeliveredOrders).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvDeliveredOrders).adapter = OrderHistoryAdapter(this,deliveredOrderArrayList,this)
    }

    override fun onOrderClick(orderHistoryModel: OrderHistoryModel) {
        val bundle = Bundle()
        bundle.putSerializable("orderHistory", orderHistoryModel)
        val intent = Intent(this, DeliveredorderDetailsActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        // Finishing here means going back from the detail screen does not return to this list.
        finish()
    }

    private fun deliveredOrdersApi(deliveryboy_id: String) {
        findViewById<ProgressBar>(R.id.progress_bar).setVisibility(View.VISIBLE)
        // Without a network, the code only hides the progress bar and shows a toast, with no
        // retry.
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, DELIVERED_ORDERS, this)
                .deliveredOrders(deliveryboy_id)

        } else {
            findViewById<ProgressBar>(R.id.progress_bar).setVisibility(View.INVISIBLE)
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag.equals(DELIVERED_ORDERS)) {
            // Clearing first keeps a repeated reply from duplicating rows; after a non-true status
            // the list stays empty.
            deliveredOrderArrayList.clear()
            Log.e("DELIVERED_ORDERS", result!!)
            // A null result fails at !!, and a missing status or message key throws JSONException.
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val msg = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", msg)
            // This is a substring test, so any status text containing "true" counts as success.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).setVisibility(View.INVISIBLE)
                val resultArray = jsonObject.getJSONArray("result")
                for (i in 0 until resultArray.length()) {
                    val orderObject: JSONObject = resultArray.getJSONObject(i)
                    Log.e("order_id", orderObject.getString("order_id"))
                    orderHistoryModel = Gson().fromJson(orderObject.toString(), OrderHistoryModel::class.java)
                    deliveredOrderArrayList.add(orderHistoryModel)
                }

                findViewById<RecyclerView>(R.id.rvDeliveredOrders).adapter!!.notifyDataSetChanged()

            } else {
                findViewById<ProgressBar>(R.id.progress_bar).setVisibility(View.INVISIBLE)

            }
        }
    }
}
