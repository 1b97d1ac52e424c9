/*
 * Base activity that locks the screen orientation from two boolean resources. landscapeOnly wins
 * if both are true, then portraitOnly; with neither set, no orientation is requested.
 */
package com.zaltavan.cabcontrol.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zaltavan.cabcontrol.R;

public class BaseActivity extends Activity {



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getBoolean(R.bool.portraitOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
}
