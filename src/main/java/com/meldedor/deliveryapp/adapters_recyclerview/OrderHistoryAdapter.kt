/*
 * RecyclerView adapter that shows each OrderHistoryModel as a row with the order number, customer
 * name, joined address and raw order date. Tapping a row passes its model to the
 * ListAdapterListener, and the call icon opens the dialer with the customer's number. The adapter
 * keeps the caller's list by reference, so in-place edits show after a notify. swap replaces the
 * contents, and formatDate converts a date string between two patterns.
 */
package com.meldedor.deliveryapp.adapters_recyclerview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.model.OrderHistoryModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class OrderHistoryAdapter(
    context: Context,
    private var orderHistoryList: ArrayList<OrderHistoryModel>,
    private var mListener: ListAdapterListener
) : RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder>() {
    private var mContext = context
    /**
     * Default patterns for formatDate: they swap day and year order and change hyphens to slashes.
     */
    var initDateFormat = "yyyy-MM-dd"
    var endDateFormat = "dd/MM/yyyy" //for 24 hours follow : // HH:mm:ss

    // the item layout
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvOrderId: TextView? = itemView.findViewById(R.id.tvOrderId)
        var tvCustomerName: TextView? = itemView.findViewById(R.id.tvCustName)
        var tvAddress: TextView? = itemView.findViewById(R.id.tvAddress)
        var tvTimeSlot: TextView? = itemView.findViewById(R.id.tvTimeSlot)
        var ivCall: ImageView? = itemView.findViewById(R.id.ivCallImg)
        var ivDirection: ImageButton? = itemView.findViewById(R.id.btnDirections)
        var tvDate: TextView? = itemView.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_todeliver, parent, false)
        return ViewHolder(v)
    }


    override fun getItemCount(): Int {
        return orderHistoryList.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val orderHistoryModel = orderHistoryList[position]
        holder.tvOrderId!!.text = "Order No: " + orderHistoryModel.order_id
        holder.tvCustomerName!!.text =
            "Customer Name:\n" + orderHistoryModel.first_name + " " + orderHistoryModel.last_name
        // Fields are joined in a fixed order, apartment, address, landmark, city and state, with
        // the pin code on a new line. A null field appears as the text "null".
        holder.tvAddress!!.text =
            "Address: " + orderHistoryModel.add_apartment + "," + orderHistoryModel.add_address + ","+orderHistoryModel.add_landmark + "," + orderHistoryModel.add_city + "," +
                    orderHistoryModel.add_state + ",\nPin - " +
                    orderHistoryModel.add_pincode
        // Shows order_date as stored; formatDate is not applied here.
        holder.tvDate!!.setText("" + orderHistoryModel.order_date)
        // Listeners are set on every bind so a recycled row acts on its current model, not the one
        // it held before.
        holder.itemView.setOnClickListener {
            mListener.onOrderClick(orderHistoryModel)
        }
        holder.ivCall!!.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            // Throws if mobile is null; surrounding spaces are trimmed. ACTION_DIAL only fills in
            // the dialer, so no call permission is involved.
            callIntent.data =
                Uri.parse("tel:" + orderHistoryModel.mobile!!.trim())
            mContext.startActivity(callIntent)
        }
    }

    /**
     * The list must not be the same instance as orderHistoryList: clear() would empty it before
     * addAll copies from it.
     */
    fun swap(list: ArrayList<OrderHistoryModel>) {
        if (orderHistoryList != null) {
            orderHistoryList.clear()
            orderHistoryList.addAll(list)
        } else {
            orderHistoryList = list
        }
        // Full redraw, since the whole contents may have changed.
        notifyDataSetChanged()
    }

    /**
     * Parses date with the first pattern, then formats it with the second, both in the default
     * locale. Throws ParseException when the text does not match the first pattern.
     */
    @Throws(ParseException::class)
    fun formatDate(date: String?, initDateFormat: String?, endDateFormat: String?): String? {
        val initDate: Date = SimpleDateFormat(initDateFormat).parse(date)
        val formatter = SimpleDateFormat(endDateFormat)
        return formatter.format(initDate)
    }

    /**
     * Implemented by PendingOrdersActivity, which opens the detail screen for the tapped order.
     */
    interface ListAdapterListener {
        fun onOrderClick(orderHistoryModel: OrderHistoryModel)
    }


}
