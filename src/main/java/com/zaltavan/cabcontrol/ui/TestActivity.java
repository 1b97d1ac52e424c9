/*
 * Shows the fragment_control_new layout directly in a plain Activity, with no fragment or other
 * setup.
 */
package com.zaltavan.cabcontrol.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zaltavan.cabcontrol.R;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_control_new);
    }
}
