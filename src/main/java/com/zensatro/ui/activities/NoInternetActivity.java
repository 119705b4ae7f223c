/*
 * Screen started when a web call can't connect; it just shows its layout, with no logic of its
 * own.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zensatro.R;

public class NoInternetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}
