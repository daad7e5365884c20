/*
 * Reads and writes single values in one private SharedPreferences file, taking the context on each
 * call. Absent keys read as null or false, so on a fresh install isLogin is false.
 */
package com.meldedor.deliveryapp.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings: the logged-in rider and the isLogin flag that the start reads.
 */
object AppPrefs {
    private const val PREFS_NAME = "DeliveryAppPrefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getStringPref(key: String, context: Context): String? = prefs(context).getString(key, null)

    fun putStringPref(key: String, value: String, context: Context) {
        // apply saves to disk in the background, but a following read already sees the new value.
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBooleanPref(key: String, context: Context): Boolean = prefs(context).getBoolean(key, false)

    fun putBooleanPref(key: String, value: Boolean, context: Context) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
