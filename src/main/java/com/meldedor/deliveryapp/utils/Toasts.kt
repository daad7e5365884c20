/*
 * Shows a short toast from a context, or from an activity as an extension call.
 */
package com.meldedor.deliveryapp.utils

import android.app.Activity
import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun Activity.toast(message: String) = toast(this, message)
