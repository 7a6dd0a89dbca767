package com.solbemex.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alvilix.common.utility.StatusBarCompat;
import com.alvilix.mlearning.R;

/**
 * Base of every screen: an AppCompat activity (custom title bars go into its support action bar).
 * A subclass that clears update_statusbar before super.onCreate keeps the window's status bar colour.
 */
public class BaseActivity extends AppCompatActivity {

    protected boolean update_statusbar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (update_statusbar) {
            StatusBarCompat.compat(this, getResources().getColor(R.color.base_statusbar_color));
        }
    }
}
