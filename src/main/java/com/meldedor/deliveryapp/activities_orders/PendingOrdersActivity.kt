/*
 * Fetches the delivery person's pending orders and lists them, then opens a detail screen for the
 * one tapped. onCreate styles the status bar, wires the back button, starts the request with the
 * id stored under "deliveryboy_id" and attaches an adapter over toDeliverModelArrayList. The reply
 * comes back through onAPICallCompleteListner, which parses the JSON into models, refills that
 * same list and tells the adapter to redraw. A progress bar is shown when the request starts and
 * hidden by the offline branch or by the reply handler.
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

import kotlinx.android.synthetic.main.activity_orders_to_deliver.*

import org.json.JSONException
import org.json.JSONObject

class PendingOrdersActivity : AppCompatActivity(), OrderHistoryAdapter.ListAdapterListener, AppApiCalls.OnAPICallCompleteListener {

    /**
     * Tag passed to AppApiCalls and compared in the callback, so this screen only handles replies
     * carrying this flag.
     */
    private val PENDING_ORDERS: String = "PENDING_ORDERS"
    lateinit var orderHistoryModel: OrderHistoryModel
    /**
     * Given to the adapter as its backing list and mutated in place by the callback. Assigning a
     * new list here would leave the adapter showing the old one.
     */
    var toDeliverModelArrayList = ArrayList<OrderHistoryModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusbar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_orders_to_deliver)
        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
        pendingOrdersApi(AppPrefs.getStringPref("deliveryboy_id",this).toString())

        rvToDeliver.layoutManager = LinearLayoutManager(this)
        rvToDeliver.adapter =
            OrderHistoryAdapter(this, toDeliverModelArrayList, this)
    }


    override fun onOrderClick(orderHistoryModel: OrderHistoryModel) {
        val mBundle = Bundle()
        // Requires OrderHistoryModel to be Serializable; the whole model travels under the key
        // "orderHistory".
        mBundle.putSerializable("orderHistory", orderHistoryModel)
        val intent = Intent(this@PendingOrdersActivity, PendingOrderDetailsActivity::class.java)
        intent.putExtras(mBundle)
        startActivity(intent)
        // Removes this screen from the back stack, so going back from the details screen does not
        // return to this list.
        finish()
    }

    private fun pendingOrdersApi(deliveryboy_id: String) {
        // Shown before the network check, so both outcomes below must hide it.
        progress_bar.setVisibility(View.VISIBLE)
        if (AppCommonMethods(this@PendingOrdersActivity).isNetworkAvailable()) {
            AppApiCalls(this, PENDING_ORDERS, this).pendingOrdersApi(deliveryboy_id)
        } else {
            progress_bar.setVisibility(View.INVISIBLE)
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(JSONException::class)
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag == PENDING_ORDERS) {
            // Cleared before parsing so a repeated reply replaces the rows instead of appending
            // duplicates.
            toDeliverModelArrayList.clear()
            Log.e(PENDING_ORDERS, result)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)
            // Substring test: a status of "true" passes and "false" fails. Matching is
            // case-sensitive.
            if (status.contains("true")) {
                progress_bar.setVisibility(View.INVISIBLE)
                val jsonArray = jsonObject.getJSONArray("result")
                val jsonSize = jsonArray.length()
                for (i in 0 until jsonSize) {
                    val jsonTopArrayObject = jsonArray.getJSONObject(i)
                    Log.e("order_id", jsonTopArrayObject.getString("order_id"))
                    // Gson maps the entry's keys onto OrderHistoryModel fields by name.
                    // After the loop this holds the last entry. With an empty array it is never
                    // set, and reading it throws UninitializedPropertyAccessException.
                    orderHistoryModel = Gson().fromJson(jsonTopArrayObject.toString(), OrderHistoryModel::class.java)
                    toDeliverModelArrayList.add(orderHistoryModel)
                }
                // A single refresh after all entries are added, rather than one per row.
                rvToDeliver.adapter!!.notifyDataSetChanged()
            } else {
                // The list was already cleared above, so a non-true status leaves it empty.
                progress_bar.setVisibility(View.INVISIBLE)
            }
        }
    }
}
