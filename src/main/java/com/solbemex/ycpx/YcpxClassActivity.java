/*
 * Hosts a single fragment, supplying a new YcpxClassFregment whenever ComFragmentActivity asks for
 * one.
 */
package com.solbemex.ycpx;

import androidx.fragment.app.Fragment;

import com.alvilix.mlearning.common.ComFragmentActivity;

public class YcpxClassActivity extends ComFragmentActivity {


    @Override
    public Fragment OnCreateFragment() {
        return YcpxClassFregment.newInstance();
    }

}
