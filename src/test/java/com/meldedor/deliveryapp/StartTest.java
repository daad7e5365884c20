/*
 * Launches SplashActivity under Robolectric and checks where it routes: without a stored login it
 * finishes and LoginActivity opens next; after loginAs("1") MainActivity opens and shows "Ravi
 * Kumar" in tvShopName.
 */
package com.meldedor.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldedor.deliveryapp.activities_auth.LoginActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void withoutLoginTheLauncherOpensLogin() throws Exception {
        assertTrue(launch(SplashActivity.class).isFinishing());
        assertTrue(next() instanceof LoginActivity);
    }

    @Test
    public void withStoredLoginTheLauncherOpensTheDashboardWithTheRidersName() throws Exception {
        loginAs("1");
        launch(SplashActivity.class);
        Activity main = next();
        assertTrue(main instanceof MainActivity);
        assertEquals("Ravi Kumar", text(main, R.id.tvShopName));
    }
}
