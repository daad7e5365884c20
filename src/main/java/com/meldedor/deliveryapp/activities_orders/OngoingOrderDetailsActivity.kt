/*
 * Shows one ongoing delivery order and lets the courier collect cash, confirm delivery with a pin,
 * or cancel with a reason. The order passed in the intent supplies the id, and a fresh copy is
 * then fetched from the server. Every request goes through AppApiCalls with a flag string, and
 * every reply returns to onAPICallCompleteListner, which branches on that flag to parse the JSON
 * and update the views. orderDetailsModel is set only by the ORDER_DETAILS reply, so the payment,
 * delivery and dial handlers rely on that reply having arrived first.
 */
package com.meldedor.deliveryapp.activities_orders

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.meldedor.deliveryapp.MainActivity
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.model.OrderDetailsModel
import com.meldedor.deliveryapp.model.OrderHistoryModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.toast

import org.json.JSONObject

class OngoingOrderDetailsActivity : AppCompatActivity(),AppApiCalls.OnAPICallCompleteListener{
    /**
     * Flag strings tag each request so the shared callback can tell the replies apart.
     */
    private val ORDER_DETAILS="ORDER_DETAILS"
    /**
     * Used by both deliveredOrder and cancelOrder, so a successful delivery and a successful
     * cancellation end the same way: the screen returns to MainActivity.
     */
    private val DELIVER_ORDER="DELIVER_ORDER"
    private val PAYMENTSTATUS="PAYMENTSTATUS"
    /**
     * Must arrive as the "orderHistory" extra; if there are no extras it stays unset, and the read
     * in onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var orderHistoryModel: OrderHistoryModel
    /**
     * Set from the ORDER_DETAILS reply; when the result array has several entries, the last one
     * wins.
     */
    lateinit var orderDetailsModel: OrderDetailsModel
    /**
     * Holds whichever of the pin or reason dialogs was opened last, replacing any earlier one.
     */
    lateinit var dialog: Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resources.getColor with a theme argument exists from API 23, so the status bar colour is
        // applied only on that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_ongoing_order_details)
        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        val ivBackBtn=toolbar.findViewById<ImageView>(R.id.ivBackBtn)
        ivBackBtn.setOnClickListener {
            onBackPressed()
        }
        // Cash controls start hidden and are shown only once the fetched details say the order is
        // cash on delivery.
        findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.GONE
        findViewById<TextView>(R.id.tvAmountInCash).visibility= View.GONE

        val extras = intent.extras
        if (extras != null) {
            orderHistoryModel = extras.getSerializable("orderHistory") as OrderHistoryModel
        }
        getOrderDetails(orderHistoryModel.order_id)
        findViewById<Button>(R.id.btnDelivered).setOnClickListener {
            // The OTP and the payment status come with the details.
            if (!::orderDetailsModel.isInitialized) return@setOnClickListener
            // Both capitalisations block delivery. Any other value, such as "Paid", opens the pin
            // dialog with the order's OTP.
            if (orderDetailsModel.payment_status=="Unpaid" || orderDetailsModel.payment_status=="unpaid"){
                toast("Please Take the Payment from the Customer")
            }
            else {
                confirmPin(orderDetailsModel.otp)
            }
        }
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
         reasonForNotDeliver()
        }
        // The button is hidden until the details load, so orderDetailsModel is normally set by the
        // time this runs.
        findViewById<Button>(R.id.btnPaymentRecieved).setOnClickListener {
            updatePaymentStatus(orderDetailsModel.order_id,"Paid",orderDetailsModel.paid_amount)
        }
    }

    /**
     * The progress bar stays visible until the reply handler hides it; without a network it is
     * hidden again right away and a toast is shown.
     */
    private fun getOrderDetails(order_id:String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,ORDER_DETAILS,this).orderDetails(order_id)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show()
        }
    }
    private fun deliveredOrder(order_id:String,order_status:String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,DELIVER_ORDER,this).changeOrderStatus(order_id,order_status)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Sends the cancel under the DELIVER_ORDER flag, so its reply is handled exactly like a
     * delivery reply.
     */
    private fun cancelOrder(order_id:String,order_status:String,reason:String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,DELIVER_ORDER,this).cancelOrderStatus(order_id,order_status,reason)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show()
        }
    }
    private fun updatePaymentStatus(order_id:String,pay_status:String,paid_amount:String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this,PAYMENTSTATUS,this).updatePaymentStatus(order_id,pay_status,paid_amount)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            Toast.makeText(this,"Internet Error",Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * The three ifs are independent, but the flags differ, so at most one branch runs.
     * String?.equals returns false for a null flag, so a null flag runs no branch.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if(flag.equals(ORDER_DETAILS)){
            Log.e("ORDER_DETAILS",result)
            // JSONObject and getString throw JSONException if the reply is not JSON or lacks
            // "status" or "message".
            val jsonObject=JSONObject(result)
            val status=jsonObject.getString("status")
            val message=jsonObject.getString("message")
            Log.e("status",status)
            Log.e("message",message)
            // The check is a case-sensitive substring test, so "true" matches and "True" does not.
            if (status.contains("true")){
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
                val resultArray=jsonObject.getJSONArray("result")
                // Each element overwrites orderDetailsModel; with three elements, only the third
                // is kept and displayed.
                for (i in 0 until resultArray.length()){
                    val resultObject=resultArray.getJSONObject(i)
                    Log.e("order_id",resultObject.getString("order_id"))
                    orderDetailsModel=Gson().fromJson(resultObject.toString(),OrderDetailsModel::class.java)
                }
                // For an empty array, the progress bar is already hidden and orderDetailsModel may
                // still be unset, which the guard on the Delivered button allows for.
                if (resultArray.length()==0) return
                findViewById<TextView>(R.id.tvOrderNo).text="Order ID : "+orderDetailsModel.order_id
                // This label is replaced by the status mapping further down.
                findViewById<TextView>(R.id.tvOrderStatus).text=orderDetailsModel.order_status
                findViewById<TextView>(R.id.tvDateTime).text=orderDetailsModel.order_date
                findViewById<TextView>(R.id.tvShopName).text=orderDetailsModel.shop_name
                findViewById<TextView>(R.id.tvShopMobile).text=orderDetailsModel.cno
                findViewById<TextView>(R.id.tvShopAddress).text=orderDetailsModel.address+",\n"+orderDetailsModel.pincode


                findViewById<TextView>(R.id.tvShopMobile).setOnClickListener {
                    val callIntent=Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. The !! throws if the shop number is null.
                    callIntent.data=Uri.parse("tel:"+orderDetailsModel.cno!!.trim())
                    startActivity(callIntent)
                }
                findViewById<TextView>(R.id.tvCustomerName).text=orderDetailsModel.first_name+" "+orderDetailsModel.last_name
                findViewById<TextView>(R.id.tvCustomerMobile).text=orderDetailsModel.mobile
                findViewById<TextView>(R.id.tvCustomerMobile).setOnClickListener {
                    val callIntent=Intent(Intent.ACTION_DIAL)
                    callIntent.data=Uri.parse("tel:"+orderDetailsModel.mobile!!.trim())
                    startActivity(callIntent)
                }
                findViewById<TextView>(R.id.tvAddressTrack).text=
                    "Address: "+orderDetailsModel.add_apartment+","+orderDetailsModel.add_address+","+orderDetailsModel.add_landmark+","+orderDetailsModel.add_city+","+orderDetailsModel.add_state+","+"\nPin Code- "+orderDetailsModel.add_pincode

                findViewById<TextView>(R.id.tvPaymentType).text=orderDetailsModel.payment_type
                // Exact text match: any other payment type hides both cash controls.
                if (orderDetailsModel.payment_type=="Cash on Delivery"){
                    findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.VISIBLE
                    findViewById<TextView>(R.id.tvAmountInCash).visibility= View.VISIBLE
                    findViewById<TextView>(R.id.tvAmountInCash).text="Amount To Collect in Cash :- \u20B9" +orderDetailsModel.paid_amount
                    // Only the exact "Unpaid" keeps the button. Any other status hides it and
                    // relabels the amount as already collected.
                    if (orderDetailsModel.payment_status=="Unpaid"){
                        findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.VISIBLE
                        findViewById<TextView>(R.id.tvAmountInCash).visibility= View.VISIBLE
                    }
                    else
                    {
                        findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.GONE
                        findViewById<TextView>(R.id.tvAmountInCash).text="Amount Collected :- \u20B9" +orderDetailsModel.paid_amount
                    }
                }
                else
                {
                    findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.GONE
                    findViewById<TextView>(R.id.tvAmountInCash).visibility= View.GONE
                }
                // The label comes from the order passed in the intent, not from the fetched
                // details. For example, "ReadyToDispatched" shows "Ready To Dispatched", and any
                // unlisted value, including null, shows "Cancelled".
                if (orderHistoryModel.order_status.equals("OrderPlaced")){
                    findViewById<TextView>(R.id.tvOrderStatus).setText("Order Placed")
                }
                else if (orderHistoryModel.order_status.equals("ReadyToDispatched")){
                    findViewById<TextView>(R.id.tvOrderStatus).setText("Ready To Dispatched")
                }
                else if (orderHistoryModel.order_status.equals("Dispatched")){
                    findViewById<TextView>(R.id.tvOrderStatus).setText("Dispatched")
                }
                else if (orderHistoryModel.order_status.equals("Delivered")){
                    findViewById<TextView>(R.id.tvOrderStatus).setText("Delivered")
                }
                else  {
                    findViewById<TextView>(R.id.tvOrderStatus).setText("Cancelled")
                }

            }
            else
            {
                // A false status only hides the progress bar; no message is shown.
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            }
        }
        if(flag.equals(DELIVER_ORDER)){
            Log.e("DELIVER_ORDER",result)
            val jsonObject=JSONObject(result)
            val status=jsonObject.getString("status")
            val message=jsonObject.getString("message")
            Log.e("status",status)
            Log.e("message",message)
            if (status.contains("true")){
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
                // Finishing here removes this screen so the back button does not return to a
                // closed order.
                startActivity(Intent(this,MainActivity::class.java))
                finish()
            }
            else
            {
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
                toast(message)
            }
        }
        if(flag.equals(PAYMENTSTATUS)){
            Log.e("PAYMENTSTATUS",result)
            val jsonObject=JSONObject(result)
            val status=jsonObject.getString("status")
            val message=jsonObject.getString("message")
            Log.e("status",status)
            Log.e("message",message)
            if (status.contains("true")){
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
                // The status is updated locally, so a later tap on Delivered passes the unpaid
                // check without fetching the details again.
                orderDetailsModel.payment_status="Paid"
                findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.GONE
                findViewById<TextView>(R.id.tvAmountInCash).text="Amount  Collected :- \u20B9" +orderDetailsModel.paid_amount

            }
            else
            {
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
                // The button is shown and enabled again so the courier can retry the payment
                // update.
                findViewById<Button>(R.id.btnPaymentRecieved).isEnabled= true
                findViewById<Button>(R.id.btnPaymentRecieved).visibility= View.VISIBLE
                toast(message)
            }
        }
    }
    /**
     * The typed text is compared to otp as a plain string with no trimming, so with an otp of
     * "4821", typing " 4821" is rejected. The dialog cannot be dismissed by back or outside taps,
     * only through its cancel text or a correct pin.
     */
    fun confirmPin(otp:String)
    {
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_confirmpin)
        val tvCancel = dialog.findViewById<TextView>(R.id.tvDialogCancel)
        dialog.findViewById<EditText>(R.id.etPin).requestFocus()
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        // Asks for the keyboard to open with the dialog, since the pin field already has focus.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The order is marked delivered only when the entered pin matches the order's OTP
        dialog.findViewById<TextView>(R.id.tvConfirmPin).setOnClickListener {
        val enteredPin=dialog.findViewById<EditText>(R.id.etPin)
            if (enteredPin.text.toString()!=otp){
                dialog.findViewById<EditText>(R.id.etPin).requestFocus()
                dialog.findViewById<EditText>(R.id.etPin).setError("Please Enter Valid OTP")
            }
            else
            {
                // The request's reply arrives later in the DELIVER_ORDER branch; the dialog closes
                // immediately, whether or not the request succeeds.
                deliveredOrder(orderDetailsModel.order_id,"Delivered")
                dialog.dismiss()
            }
        }

        dialog.show()
    }
    fun reasonForNotDeliver(){
        dialog = Dialog(this, R.style.ThemeOverlay_MaterialComponents_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.layout_dialog_reason)
        val tvCancel = dialog.findViewById<TextView>(R.id.tvDialogCancel)
        dialog.findViewById<EditText>(R.id.etReason).requestFocus()
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.findViewById<TextView>(R.id.tvConfirmReason).setOnClickListener {
         // Only a zero-length reason is refused; a reason of just spaces has length above zero and
         // is sent.
         if (dialog.findViewById<EditText>(R.id.etReason).text.toString().length==0){
             dialog.findViewById<EditText>(R.id.etReason).requestFocus()
             dialog.findViewById<EditText>(R.id.etReason).setError("Please Enter Valid Reason")
         }
            else
         {
             // Uses the id from the intent's order rather than the fetched details, so cancelling
             // works even if the details never loaded.
             cancelOrder(orderHistoryModel.order_id,"CancelOrder",dialog.findViewById<EditText>(R.id.etReason).text.toString())
             dialog.dismiss()
         }

        }

        dialog.show()
    }
}
