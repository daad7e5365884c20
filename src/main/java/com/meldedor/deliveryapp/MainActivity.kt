/*
 * Serves as the home screen for a logged-in delivery user: it restores the user stored at login,
 * shows name and email, loads four order counts and sends the device's Firebase token to the
 * server. Cards and drawer items open the order, password and login screens. Each network request
 * goes through AppApiCalls with a flag string, and every reply returns to
 * onAPICallCompleteListner, which branches on that flag. The user model must be parsed in onCreate
 * before the navigation header, the token callback or showLogout use it.
 */
package com.meldedor.deliveryapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.meldedor.deliveryapp.activities_auth.ChangePasswordActivity
import com.meldedor.deliveryapp.activities_auth.LoginActivity
import com.meldedor.deliveryapp.activities_orders.AllOrderHistoryActivity
import com.meldedor.deliveryapp.activities_orders.DeliverdOrdersActivity
import com.meldedor.deliveryapp.activities_orders.OngoingOrdersActivty
import com.meldedor.deliveryapp.activities_orders.PendingOrdersActivity
import com.meldedor.deliveryapp.model.DeliveryBoyModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.AppPrefs
import org.json.JSONObject

class MainActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener{

    /**
     * Flag strings are handed to AppApiCalls and compared in onAPICallCompleteListner to tell
     * which request a reply belongs to.
     */
    val GET_COUNTS = "GET_COUNTS"
    val FCM_TOKEN = "FCM_TOKEN"

    /**
     * Set in onCreate from the "userModel" pref; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deliveryBoyModel: DeliveryBoyModel
    /**
     * Rebuilt on each successful GET_COUNTS reply; indexes 0 to 3 feed the pending, ongoing,
     * delivered and all-history counters in that order.
     */
    lateinit var countArray:ArrayList<String>

lateinit var tvNavEmail:TextView

lateinit var tvNavName:TextView

    /**
     * Holds the id of the drawer item selected last.
     */
    var menuItemID = 0
    var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and above the status bar is tinted with colorPrimaryDark; the getColor
        // overload taking a theme needs that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // The layout must be set before getCount, because getCount looks up the progress bar.
        setContentView(R.layout.activity_main)

// The count request needs only the stored id, so it starts before the user model is parsed.
getCount(AppPrefs.getStringPref("deliveryboy_id", this).toString())
        val json = AppPrefs.getStringPref("userModel", this)
        // Gson turns the JSON saved at login into the model; showLogout empties this pref.
        deliveryBoyModel=Gson().fromJson(json, DeliveryBoyModel::class.java)
        findViewById<TextView>(R.id.tvShopName).text=deliveryBoyModel.deliveryboy_name
        findViewById<Button>(R.id.btnManage).setOnClickListener {
        }
        initView()





        findViewById<ImageView>(R.id.ivHamburgerBtn).setOnClickListener { openDrawer() }


        // Refresh sends the same count request again and shows the progress bar until the reply
        // arrives.
        findViewById<TextView>(R.id.tvRefreshBtn).setOnClickListener {
            getCount(AppPrefs.getStringPref("deliveryboy_id", this).toString())
        }


        // Header view 0 is the navigation view's first header, which holds the name and email text
        // views.
        tvNavName =findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<TextView>(R.id.tvCustName)
        tvNavEmail =findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<TextView>(R.id.tvCustEmail)
        tvNavName.text=deliveryBoyModel.deliveryboy_name
        tvNavEmail.text=deliveryBoyModel.deliveryboy_email

        // NavigationView keeps only one item listener, so this one replaces the listener set
        // earlier in initView and also checks the item and closes the drawer.
        findViewById<NavigationView>(R.id.navigation_view).setNavigationItemSelectedListener { menuItem ->
            menuItemID = menuItem.itemId
            menuItem.isChecked = true
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawers()
            when (menuItem.itemId) {

                R.id.nav_change_pass -> {
                    val intent = Intent(this, ChangePasswordActivity::class.java)
                    startActivity(intent)
                }

                R.id.nav_logout -> showLogout()
            }

            true
        }


        // The token arrives asynchronously; the listener is tied to this activity, so Task removes
        // it when the activity stops, and then no token is sent.
        val instance = FirebaseInstanceId.getInstance()

        instance.instanceId.addOnSuccessListener(this) { instanceIdResult ->
            val newToken = instanceIdResult.token

            fcmIdApi(deliveryBoyModel.deliveryboy_id,newToken)
        }

    }
    /**
     * Opens the drawer from the start edge, the side it is anchored to in the layout.
     */
    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(Gravity.START)
    }
    /**
     * Wires the drawer toggle and the four order cards; its item listener is replaced later in
     * onCreate.
     */
    private fun initView() {
        setUpDrawerLayout()
        findViewById<NavigationView>(R.id.navigation_view).setNavigationItemSelectedListener { item ->
            item.isChecked = true
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawers()
            true
        }


findViewById<CardView>(R.id.cvPendingOrders).setOnClickListener {
    val intent=Intent(this@MainActivity, PendingOrdersActivity::class.java)
    startActivity(intent)
}

        findViewById<CardView>(R.id.cvOngoingOrders).setOnClickListener {

            val intent=Intent(this@MainActivity, OngoingOrdersActivty::class.java)
            startActivity(intent)
        }


        findViewById<CardView>(R.id.cvDeliveredOrders).setOnClickListener {

            val intent=Intent(this@MainActivity, DeliverdOrdersActivity::class.java)
            startActivity(intent)
        }



        findViewById<CardView>(R.id.cvAllOrderHIstory).setOnClickListener {

            val intent=Intent(this@MainActivity, AllOrderHistoryActivity::class.java)
            startActivity(intent)
        }

    }
    private fun setUpDrawerLayout() {
        // No toolbar is passed, and syncState aligns the toggle with the drawer's current open or
        // closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.mDrawerLayout), null, R.string.drawerOpen, R.string.drawerClose)
        findViewById<DrawerLayout>(R.id.mDrawerLayout).addDrawerListener(toggle)
        toggle.syncState()
    }


    private fun getCount(deliveryBoyId: String) {
        // The progress bar stays visible until a GET_COUNTS response arrives, unless offline.
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, GET_COUNTS, this).getAllCounts(deliveryBoyId)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.GONE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * No progress bar is shown here; when offline the token is not sent and only a toast appears.
     */
    private fun fcmIdApi(deliveryBoyId: String,fcmToken: String) {
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, FCM_TOKEN, this).fcm_token(deliveryBoyId,fcmToken)
        } else {
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private val GETTODELIVER="GETTODELIVER"

    /**
     * Same pattern as getCount, but the progress bar is hidden with INVISIBLE, so it keeps its
     * layout space.
     */
    private fun toDeliver(deliveryBoyId: String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility= View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, GETTODELIVER, this).pendingOrdersApi(deliveryBoyId)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }
var toDeliverModelArrayList=ArrayList<String>()
    /**
     * Each branch parses result as JSON; org.json throws JSONException if the text is not valid
     * JSON or a named key is missing. A status counts as success whenever it contains "true".
     */
    override fun onAPICallCompleteListner(`object`: Any?, flag: String?, result: String) {
        if (flag == GET_COUNTS) {

            Log.e("GET_COUNTS", result)
            val `object` = JSONObject(result)
            var message = `object`.getString("message")
            var status = `object`.getString("status")
            Log.e("status", status.toString())
            Log.e("message", message)

            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.GONE
                countArray= ArrayList<String>()

                // For example, a result of ["3","1","10","14"] shows 3 pending, 1 ongoing, 10
                // delivered and 14 in all history; fewer than four entries makes get throw
                // IndexOutOfBoundsException.
                val jArray = `object`.getJSONArray("result")
                for (i in 0 until jArray.length()) {
                    val count = jArray.getString(i)
                    countArray.add(count)

                }
                findViewById<TextView>(R.id.tvPendingOrders).setText(countArray.get(0))
                findViewById<TextView>(R.id.tvOngoingOrders).setText(countArray.get(1))
                findViewById<TextView>(R.id.tvDeliveredOrders).setText(countArray.get(2))
                findViewById<TextView>(R.id.tvAllOrderHistory).setText(countArray.get(3))


            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.GONE
                Toast.makeText(
                    this, message,
                    Toast.LENGTH_SHORT
                ).show()
            }


        }

        if (flag == FCM_TOKEN) {

            Log.e("FCM_TOKEN", result)

            val `object` = JSONObject(result)

            var status = `object`.getString("status")
            Log.e("status", status.toString())

            if (status.contains("true")) {


            }


        }

        // Clears the list, logs each entry's p_id, then writes the list size into the pending
        // counter; getJSONObject or getString throws if an entry is not an object or lacks p_id.
        if(flag == GETTODELIVER){

            toDeliverModelArrayList.clear()
            Log.e("GETTODELIVER", result)
            val `object` = JSONObject(result)
            var status = `object`.getString("status")
            var message = `object`.getString("message")
            Log.e("status", status)
            Log.e("message", message)


            if (status.contains("true")) {

                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE


                val jArray = `object`.getJSONArray("result")
                for (i in 0 until jArray.length()) {

                    val jobject = jArray.getJSONObject(i)
                    Log.e("p_id",jobject.getString("p_id"))

                }
                findViewById<TextView>(R.id.tvPendingOrders).setText(toDeliverModelArrayList.size.toString())

            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility= View.INVISIBLE
            }


        }
    }

    /**
     * Asks for confirmation; the dialog is cancelable, so back or an outside tap dismisses it like
     * CANCEL.
     */
    private fun showLogout() {
        var builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Attention!")
        builder.setMessage("Do you want to Log out?")
        builder.setCancelable(true)
        builder.setPositiveButton("OK") { dialog, _ ->
            AppPrefs.putStringPref("userModel", "", this)
            AppPrefs.putStringPref("deliveryboy_id", "", this)
            AppPrefs.putBooleanPref("isLogin", false, this)
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(Gravity.START)
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            dialog.cancel()
        }
        builder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.cancel()

        }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * finishAffinity also finishes the activities below this one in the task, so back leaves the
     * app instead of returning to an earlier screen.
     */
    override fun onBackPressed() {
        finish()
        finishAffinity()
    }
}
