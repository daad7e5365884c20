package com.meldedor.deliveryapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start under Robolectric, the app's host here: `mvn -B test -Dtest=StartApp`. With the
 * backend replacement up and Firebase started as a device starts it, it launches the launcher
 * activity and prints the screen it lands on.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch(SplashActivity.class);
        Activity screen = next();
        StringBuilder shown = new StringBuilder();
        describe(screen.getWindow().getDecorView(), shown);
        System.out.println("Landed on " + screen.getClass().getSimpleName() + ":" + shown);
    }

    private static void describe(View view, StringBuilder shown) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence words = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (words != null && words.length() > 0) {
                shown.append("\n  [").append(words).append(']');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
