package com.miverel.esafeme.loneworker.activities;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.miverel.esafeme.loneworker.R;
import com.miverel.esafeme.loneworker.managers.Prealarm;

/**
 * Shows the prealarm on devices below API 21, where PtiController starts this activity with the
 * prealarm Bundle. Prealarm finishes it when it stops.
 */
public class PrealarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prealarm inflates its views in the application context, which needs the app's theme.
        getApplicationContext().setTheme(R.style.AppTheme);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_ERROR,
                LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
        new Prealarm(this).start(getIntent().getExtras(), layoutParams);
    }
}
