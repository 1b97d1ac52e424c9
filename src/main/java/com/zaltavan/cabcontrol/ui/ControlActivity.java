/*
 * Hosts a ControlFragment as the activity's whole content view, and asks for an action bar window
 * feature when the screen is in landscape. The fragment is created only on a fresh start. On
 * recreation the fragment manager restores it. A back press runs the default handling and then
 * closes the activity.
 */
package com.zaltavan.cabcontrol.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.activities.BaseActivity;
import com.zaltavan.cabcontrol.ui.fragments.ControlFragment;

public class ControlActivity extends BaseActivity {

    private boolean portrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        // requestFeature must come before any content is added to the window, so it runs before
        // the fragment is added below.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        // A null bundle means a fresh start. After recreation the saved fragment is already
        // restored, so adding it here would stack a second copy. The class name serves as the tag
        // for later lookup.
        if (savedInstanceState == null) {
            ControlFragment control = new ControlFragment();

            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, control, ControlFragment.class.getName())
                    .commit();

            // Runs the commit at once, so the fragment is attached before onCreate returns.
            getFragmentManager().executePendingTransactions();
        }

        // Read from a boolean resource, so its value can differ by configuration qualifier.
        portrait = getResources().getBoolean(R.bool.portraitOnly);

    }

    @Override
    public void onBackPressed() {

        if(CabControlApplication.getInstance().debugEnabled())
            Log.d("onbackpressed", "onbackpressed controlactivity");

        super.onBackPressed();
        // Closes the activity even when the default back handling did something else first.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
