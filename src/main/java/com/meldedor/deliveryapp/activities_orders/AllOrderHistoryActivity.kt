/*
 * Loads the rider's full order list from the all_orders endpoint and shows it in a RecyclerView.
 * onCreate sends the request first and attaches the adapter afterwards. The reply reaches
 * onAPICallCompleteListner later on the main thread, which refills orderHistoryArrayList and tells
 * the adapter. Tapping a row passes that row's model to the details screen as a serializable extra
 * and closes this list.
 */
package com.meldedor.deliveryapp.activities_orders

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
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

import org.json.JSONObject

/**
 * Lists every order of the logged-in rider, whatever its state. A tap opens
 * AllOrderHistoryDetailsActivity.
 */
class AllOrderHistoryActivity : AppCompatActivity(), OrderHistoryAdapter.ListAdapterListener, AppApiCalls.OnAPICallCompleteListener {

    /**
     * The flag given to AppApiCalls, used to recognise this screen's reply in the callback.
     */
    private val ALL_ORDERS = "ALL_ORDERS"
    var orderHistoryArrayList = ArrayList<OrderHistoryModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_order_history)
        findViewById<Toolbar>(R.id.custToolbar).findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }

        // An absent id reads as null, and Kotlin's toString turns that into the text "null", which
        // is then sent as the id.
        allOrdersApi(AppPrefs.getStringPref("deliveryboy_id", this).toString())
        findViewById<RecyclerView>(R.id.rvAllOrderHistory).layoutManager = LinearLayoutManager(this)
        // Setting the adapter after the request has started still works: the reply is posted to
        // the main thread and cannot run until onCreate has returned.
        findViewById<RecyclerView>(R.id.rvAllOrderHistory).adapter = OrderHistoryAdapter(this, orderHistoryArrayList, this)
    }

    override fun onOrderClick(orderHistoryModel: OrderHistoryModel) {
        val bundle = Bundle()
        bundle.putSerializable("orderHistory", orderHistoryModel)
        startActivity(Intent(this, AllOrderHistoryDetailsActivity::class.java).putExtras(bundle))
        // Closing the list means Back from the details screen does not return here.
        finish()
    }

    private fun allOrdersApi(deliveryboy_id: String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, ALL_ORDERS, this).allOrders(deliveryboy_id)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag == ALL_ORDERS) {
            // Cleared first so a second reply replaces the rows instead of adding them after the
            // old ones.
            orderHistoryArrayList.clear()
            Log.e(ALL_ORDERS, result!!)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            // Rows are added only when the status text contains "true"; otherwise the list stays
            // empty, having been cleared above.
            if (status.contains("true")) {
                val orders = jsonObject.getJSONArray("result")
                for (i in 0 until orders.length()) {
                    // Each array element is turned back into text and mapped by Gson on its own
                    // into one OrderHistoryModel.
                    orderHistoryArrayList.add(Gson().fromJson(orders.getJSONObject(i).toString(), OrderHistoryModel::class.java))
                }
                findViewById<RecyclerView>(R.id.rvAllOrderHistory).adapter!!.notifyDataSetChanged()
            }
        }
    }
}
