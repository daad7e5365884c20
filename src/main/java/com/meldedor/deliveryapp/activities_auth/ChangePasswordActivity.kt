/*
 * Lets a logged-in delivery user change their password. The confirm button checks the three
 * fields, `changePassword` sends the request through `AppApiCalls`, and the reply comes back
 * through `onAPICallCompleteListner` tagged with `CHANGEPASSWORD_API`. The user model is read from
 * the "userModel" preference that `LoginActivity` writes after a successful login, and only its
 * `deliveryboy_id` is sent. The progress bar is shown when a request starts and hidden in each
 * handled outcome. On success the fields are cleared and the screen is replaced by `MainActivity`.
 */
package com.meldedor.deliveryapp.activities_auth

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.meldedor.deliveryapp.MainActivity
import com.meldedor.deliveryapp.R
import com.meldedor.deliveryapp.model.DeliveryBoyModel
import com.meldedor.deliveryapp.network_calls.AppApiCalls
import com.meldedor.deliveryapp.utils.AppCommonMethods
import com.meldedor.deliveryapp.utils.AppPrefs
import com.meldedor.deliveryapp.utils.toast

import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity(), AppApiCalls.OnAPICallCompleteListener {
    /**
     * Filled in `onCreate` before any click can reach `changePassword`, and never reassigned
     * afterwards.
     */
    lateinit var userModel: DeliveryBoyModel
    /**
     * Tag given to `AppApiCalls` and compared in the callback, so this request's reply is told
     * apart from any other.
     */
    private val CHANGEPASSWORD_API = "CHANGEPASSWORD_API"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 the status bar is tinted with `colorAccent`. On API 21–22 only the
        // system-bar background flag and the light-status-bar visibility are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = resources.getColor(R.color.colorAccent, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_change_password)
        val toolbar = findViewById<Toolbar>(R.id.custToolbar)
        toolbar.findViewById<ImageView>(R.id.ivBackBtn).setOnClickListener { onBackPressed() }
        val userModelString = AppPrefs.getStringPref("userModel", this@ChangePasswordActivity)
        // Parses the JSON that `LoginActivity` stored, so this screen expects a completed login to
        // have saved the model first.
        userModel = Gson().fromJson(userModelString, DeliveryBoyModel::class.java)
        findViewById<Button>(R.id.btnConfirm).setOnClickListener(View.OnClickListener {
            // Checks run in order and stop at the first failure, so one tap marks at most one
            // field. For example, empty current and new fields flag only the current one.
            if (findViewById<EditText>(R.id.etCurrentPassword).length() == 0) {
                findViewById<EditText>(R.id.etCurrentPassword).requestFocus()
                findViewById<EditText>(R.id.etCurrentPassword).error = "Invalid Password"
            } else if (findViewById<EditText>(R.id.etNewPassword).length() == 0) {
                findViewById<EditText>(R.id.etNewPassword).requestFocus()
                findViewById<EditText>(R.id.etNewPassword).error = "Invalid Password"
            } else if (findViewById<EditText>(R.id.etConfirmPassword).length() == 0) {
                findViewById<EditText>(R.id.etConfirmPassword).requestFocus()
                findViewById<EditText>(R.id.etConfirmPassword).error = "Invalid Password"
            } else if (findViewById<EditText>(R.id.etNewPassword).text.toString() != findViewById<EditText>(R.id.etConfirmPassword).text.toString()) {
                toast(this@ChangePasswordActivity, "New Pin doesn't match")
            } else {
                // The confirm field's text is sent as the new password. By the check above it
                // equals the new-password field.
                changePassword(
                    userModel.deliveryboy_id.toString(),
                    findViewById<EditText>(R.id.etCurrentPassword).text.toString(),
                    findViewById<EditText>(R.id.etConfirmPassword).text.toString()
                )
            }
        })
    }

    private fun changePassword(cus_id: String, current_pass: String, new_pass: String) {
        // The bar is hidden again at once in the offline branch. Otherwise it stays visible until
        // the callback handles the reply.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        if (AppCommonMethods(this).isNetworkAvailable()) {
            AppApiCalls(this, CHANGEPASSWORD_API, this).changePassword(
                cus_id, current_pass,
                new_pass
            )
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
            Toast.makeText(this, "Internet Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the `CHANGEPASSWORD_API` tag is handled here. `result` must be non-null and parse as a
     * JSON object with a "status" string, or the `!!`, `JSONObject` or `getString` call throws.
     */
    override fun onAPICallCompleteListner(item: Any?, flag: String?, result: String?) {
        if (flag.equals(CHANGEPASSWORD_API)) {
            Log.e("CHANGEPASSWORD_API", result!!)
            val jsonObject = JSONObject(result)
            val status = jsonObject.getString("status")
            Log.e("status", status)
            // `contains` is a substring test, so a status of "true" succeeds and "false" falls to
            // the else branch.
            if (status.contains("true")) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                Toast.makeText(
                    this@ChangePasswordActivity,
                    "Password Changed Successfully",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<EditText>(R.id.etCurrentPassword).setText("")
                findViewById<EditText>(R.id.etNewPassword).setText("")
                findViewById<EditText>(R.id.etConfirmPassword).setText("")
                // `MainActivity` is started and this activity finished, so Back from there does
                // not return here.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                // A status containing neither "true" nor "false" only hides the progress bar. The
                // fields and the screen stay as they are.
                if (status.contains("false")) {
                    Toast.makeText(this@ChangePasswordActivity, "Invalid Password", Toast.LENGTH_SHORT)
                        .show()
                    findViewById<EditText>(R.id.etCurrentPassword).setText("")
                    findViewById<EditText>(R.id.etNewPassword).setText("")
                    findViewById<EditText>(R.id.etConfirmPassword).setText("")
                }
            }
        }
    }
}
