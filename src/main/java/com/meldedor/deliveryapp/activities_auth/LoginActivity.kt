/*
 * Signs a delivery user in by mobile number and password, and offers a forgot-password dialog.
 * Both requests go through `AppApiCalls` and return to `onAPICallCompleteListner`, which tells
 * them apart by the `LOGIN_API` and `FORGOTPASSWORD` tags. A successful login serializes the
 * returned user into the "userModel" preference, stores the id and email separately, sets
 * "isLogin" and moves to `MainActivity`. The forgot-password flow keeps its dialog in
 * `forgotPassDialog` so the callback can close it once the server reports success. The shared
 * progress bar is shown when either request starts and hidden in each callback branch.
 */
package com.meldedor.deliveryapp.activities_auth

import android.content.DialogInterface.OnShowListener
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.meldedor.deliveryapp.MainActivity
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.model.DeliveryBoyModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.AppPrefs
import com.meldedor.deliveryapp.utils.toast

import org.json.JSONObject

class LoginActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Tags passed to `AppApiCalls` and matched in the callback to route each reply to its branch.
     */
    private val LOGIN_API = "LOGIN_API"
    private val FORGOTPASSWORD = "FORGOTPASSWORD"
    /**
     * Set by `showforgotPassDialog` each time the dialog opens. It is read by the dialog's cancel
     * handler and by the forgot-password callback.
     */
    var forgotPassDialog: AlertDialog? = null
    var editText: EditText? = null
    /**
     * Assigned only in the login callback from the server's result array. Reading it before that
     * throws `UninitializedPropertyAccessException`.
     */
    lateinit var deliveryBoyModel: DeliveryBoyModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 the status bar is tinted with `colorPrimary`. On API 21–22 only the
        // system-bar background flag and the light-status-bar visibility are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_login)
        // Sets the card's background in code after inflation, overriding what the layout gives it.
        findViewById<CardView>(R.id.cvLoginCard).background =
            resources.getDrawable(R.drawable.bg_transperant_card)
        findViewById<FloatingActionButton>(R.id.fabLogin).setOnClickListener {
            // Mobile validation is left to `AppCommonMethods.checkForMobile`, while the password
            // only has to be non-empty. The first failing field gets focus and the error.
            if (!AppCommonMethods.checkForMobile(findViewById<EditText>(R.id.etMobile))) {
                findViewById<EditText>(R.id.etMobile).requestFocus()
                findViewById<EditText>(R.id.etMobile).setError("Enter Valid Mobile")
            } else if (findViewById<EditText>(R.id.etPassword).getText().length == 0) {
                findViewById<EditText>(R.id.etPassword).requestFocus()
                findViewById<EditText>(R.id.etPassword).setError("Enter Valid Password")
            } else {
                loginApi(
                    findViewById<EditText>(R.id.etMobile).text.toString(),
                    findViewById<EditText>(R.id.etPassword).text.toString()
                )
            }
        }
        // Opens a fresh forgot-password dialog on each tap.
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener(View.OnClickListener { showforgotPassDialog() })
    }

    private fun loginApi(mobile: String, password: String) {
        // The bar is hidden again at once when offline. Otherwise it stays until the login
        // callback hides it.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, LOGIN_API, this).loginByPassword(mobile, password)
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun forgetPassword(mobile: String) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, FORGOTPASSWORD, this).forgotPassword(mobile)
        } else {
            // `GONE` removes the bar from layout, where `loginApi` uses `INVISIBLE`. The
            // forgot-password callback branches also use `GONE`.
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The two checks are separate ifs, but a flag matches at most one tag. Each branch needs a
     * non-null result that parses as JSON with "status" and "message" strings; a missing key makes
     * `getString` throw.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag.equals(LOGIN_API)) {
            Log.e("LOGIN", result!!)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)
            // `contains` is a substring test, so any status with "true" in it counts as success.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                // This relies on "result" holding at least one object, since `deliveryBoyModel` is
                // assigned only inside this loop. Each object also needs "deliveryboy_id" for the
                // log line.
                val resultArray = jsonObject.getJSONArray("result")
                val size = resultArray.length()
                // The last entry of the result array becomes the stored model
                for (i in 0 until size) {
                    val obj = resultArray.getJSONObject(i)
                    Log.e("id", obj.getString("deliveryboy_id"))
                    deliveryBoyModel = Gson().fromJson(
                        obj.toString(),
                        DeliveryBoyModel::class.java
                    )
                }
                val gson = Gson()
                val json = gson.toJson(deliveryBoyModel)
                // The whole model is stored as JSON for `ChangePasswordActivity` to parse back. Id
                // and email are also kept as separate strings for direct lookup.
                AppPrefs.putStringPref("userModel", json, this@LoginActivity)
                AppPrefs.putStringPref(
                    "deliveryboy_id",
                    deliveryBoyModel.deliveryboy_id,
                    this@LoginActivity
                )
                AppPrefs.putStringPref(
                    "deliveryboy_email",
                    deliveryBoyModel.deliveryboy_email,
                    this@LoginActivity
                )

                // Written after the user data, so the login flag is set only once that data has
                // been stored.
                AppPrefs.putBooleanPref("isLogin", true, this@LoginActivity)
                // The bundle is empty, so `MainActivity` gets no extras from here. `finish` then
                // drops the login screen from the back stack.
                val bundle: Bundle = Bundle()
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
                finish()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                // The server's message is shown as it comes, and the entered fields are kept.
                toast(this@LoginActivity, message)
            }
        }
        if (flag.equals(FORGOTPASSWORD)) {
            Log.e("FORGOT_PASSWORD", result!!)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            val message = jsonObject.getString("message")
            Log.e("status", status)
            Log.e("message", message)
            // Only success dismisses the dialog. On failure it stays open, so the number can be
            // changed and sent again.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                // The forgot-password request is only sent from the dialog's OK button, so
                // forgotPassDialog has been set by then.
                forgotPassDialog!!.dismiss()
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showforgotPassDialog() {
        // A new dialog is built on every call and replaces the previous reference, so the callback
        // and Cancel act on the most recent one.
        forgotPassDialog = AlertDialog.Builder(this).create()
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.forget_password_dialog, null)
        val btnForgotOk = dialogView.findViewById<Button>(R.id.btnForgotOk)
        val btnForgotCancel = dialogView.findViewById<Button>(R.id.btnForgotCancel)
        val etForgotPassMobile =
            dialogView.findViewById<EditText>(R.id.etForgotPassMobile)
        etForgotPassMobile.requestFocus()
        // The entered text is sent as it is, with no local check. The dialog stays open until the
        // callback sees success or Cancel is pressed.
        btnForgotOk.setOnClickListener(View.OnClickListener {
            forgetPassword(etForgotPassMobile.text.toString())
        })

        btnForgotCancel.setOnClickListener(View.OnClickListener { forgotPassDialog!!.dismiss() })

        // The keyboard is requested in the show listener, so the field already sits in a visible
        // window when `showSoftInput` runs.
        forgotPassDialog!!.setOnShowListener(OnShowListener {
            val imm =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etForgotPassMobile, InputMethodManager.SHOW_IMPLICIT)
        })
        // The view must be attached before `show` for the dialog to display these controls.
        forgotPassDialog!!.setView(dialogView)
        forgotPassDialog!!.show()
    }

    /**
     * `finishAffinity` also finishes the activities below this one in the task that share its
     * affinity, so Back from login closes them rather than returning to an earlier screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        finishAffinity()
    }
}
