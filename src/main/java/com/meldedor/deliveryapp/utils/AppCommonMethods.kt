/*
 * Checks whether the device has a connected network and whether a text field holds exactly ten
 * digits.
 */
package com.meldedor.deliveryapp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText

class AppCommonMethods(private val context: Context) {

    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected
    }

    companion object {
        /**
         * True when the field holds a 10-digit mobile number.
         */
        fun checkForMobile(editText: EditText): Boolean =
            editText.text.toString().matches(Regex("\\d{10}"))
    }
}
