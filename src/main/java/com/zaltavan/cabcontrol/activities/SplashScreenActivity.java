/*
 * Shows the splash layout and, after TIME ms, opens ControlActivity from a Timer thread and
 * finishes itself.
 */
package com.zaltavan.cabcontrol.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.ui.ControlActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {

    /**
     * Splash delay in milliseconds, so 3000 means three seconds.
     */
    private static final int TIME = 3000;
    private Timer mTimer;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        
        intent();
	}

    private void intent() {
    	// Kept in a field so that onDestroy can cancel the pending launch.
    	mTimer = new Timer();
    	
    	mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
		    	Intent intent = new Intent(SplashScreenActivity.this, ControlActivity.class);
		    	startActivity(intent);
		    	// finish() drops the splash so that Back from ControlActivity does not return to
		    	// it.
		    	finish();
			}
		}, TIME);
    	
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash that is rotated or left with Back opens nothing; a new one starts its own timer.
        mTimer.cancel();
    }

}
