package com.meldedor.deliveryapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.meldedor.deliveryapp.activities_auth.LoginActivity
import com.meldedor.deliveryapp.utils.AppPrefs

/**
 * The launcher: opens the dashboard for a stored login, else the login screen.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (AppPrefs.getBooleanPref("isLogin", this)) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
