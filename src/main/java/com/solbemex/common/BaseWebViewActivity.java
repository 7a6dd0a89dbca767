/*
 * Shows one web page fragment in an activity that is configured entirely from intent extras.
 * onCreate sets the layout, an optional custom action bar and the style flags, then initPermission
 * decides whether to explain and request fine location before initFragment adds the fragment. No
 * dialog being needed, either button of the explanation dialog, and the system prompt's answer all
 * lead to initFragment, so the page loads with or without location. A decline is stored in private
 * preferences so the explanation dialog is skipped on later launches. Key presses reach the
 * fragment first, and the disable-back style flag swallows Back.
 */
package com.solbemex.common;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

public class BaseWebViewActivity extends BaseActivity {
    /**
     * Stays null until initFragment runs, which may be after a permission dialog is answered, so
     * the refresh button and onKeyDown both check for null.
     */
    private BaseWebViewFragment fragment = null;
    /**
     * Bit flags read from the "style" extra in onCreate; it must be set before
     * initCommonActionBar, which hides the back button from it.
     */
    private int style = 0;

    /**
     * Bit mask tested with style & mask; for example style 3 gives 3 & 1 = 1, so the back button
     * is hidden and Back is swallowed.
     */
    public static  final  int PAGE_STYLE_DISABLE_BACK = 0x0001;

    /**
     * The stored int defaults to 1, so asking is allowed until a decline writes 0.
     */
    private boolean checkFetchPermission() {
        SharedPreferences state = getSharedPreferences("State", MODE_PRIVATE);
        return (state.getInt("PERMISSION_POSITION", 1) != 0);
    }

    private String [] permission_array;

    /**
     * commit() writes synchronously, so the stored decline is in place before initFragment runs.
     */
    private void updateFetchPermission(boolean usePermission) {
        SharedPreferences state = getSharedPreferences("State", MODE_PRIVATE);
        state.edit().putInt("PERMISSION_POSITION", usePermission ? 1 : 0).commit();
    }

    //动态申请权限的请求码
    public static final int PERMISSION_REQUEST_CODE = 0x30;

    /**
     * Only fine location is checked, so the list holds zero or one entry.
     */
    private void initPermission() {
        try {
            final List<String> permissionList = new ArrayList<>();
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }


            // An empty list, or a decline stored earlier, skips the dialog and loads the page at
            // once.
            if (permissionList.size() != 0 && checkFetchPermission()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("权限申请");
                builder.setMessage("本页面需要获取您的精确位置信息，用于考勤范围计算，请允许获取定位权限！！");
                //添加“允许按钮”点击后弹出系统默认请求授权框
                builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permission_array = permissionList.toArray(new String[permissionList.size()]);
                        ActivityCompat.requestPermissions(BaseWebViewActivity.this, permission_array, PERMISSION_REQUEST_CODE);
                    }
                });
                //添加取消按钮，点击后记录不再申请权限并直接加载页面
                builder.setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateFetchPermission(false);
                        initFragment();
                    }
                });
                Dialog alertDialog = builder.create();
                // Not cancelable, so the user must press a button, and each button leads on to
                // loading the page.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                initFragment();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If the system cancels the request, the arrays can be empty; the loop then does
            // nothing and the page still loads.
            for (int index = 0 ; index < permissions.length; index ++)
            if (permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Any result other than PERMISSION_GRANTED stores the decline and
                // shows a notice, then leaves the loop, so the page loads without location.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    updateFetchPermission(false);
                    builder.setTitle("提示");
                    builder.setMessage("未开启定位权限，位置相关功能将无法使用！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    Dialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    break;
                }
            }
            // Reached whatever the answer: the page loads with or without location.
            initFragment();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns false without changes when the activity has no support action bar; the back button
     * finishes the given activity, while visibility and refresh use this activity's style and
     * fragment.
     */
    public boolean initCommonActionBar(final BaseActivity activity, String title, boolean needRefresh) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return false;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.webview_actionbar);
        actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setVisibility((style & PAGE_STYLE_DISABLE_BACK) == PAGE_STYLE_DISABLE_BACK ? View.GONE : View.VISIBLE);
        actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        // The refresh button's visibility comes from the "showrefresh" extra, which onCreate
        // defaults to true.
        actionBar.getCustomView().findViewById(R.id.common_title_refresh).setVisibility(needRefresh ? View.VISIBLE : View.GONE);
        actionBar.getCustomView().findViewById(R.id.common_title_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the fragment exists do nothing.
                if (fragment != null) {
                    fragment.reloadUrl();
                }
            }
        });
        ((TextView) actionBar.getCustomView().findViewById(com.alvilix.common.R.id.common_title_name)).setText(title);
        return true;
    }



    public void initFragment() {
        // getExtras() is assumed non-null here, as in onCreate; the url defaults to an empty
        // string while param, referer and content default to null.
        String pageUrl = getIntent().getExtras().getString("url", "");
        String pageParam = getIntent().getExtras().getString("param", null);
        String pageReferer = getIntent().getExtras().getString("referer", null);
        String pageContent = getIntent().getExtras().getString("content", null);
        boolean refreshToken = getIntent().getExtras().getBoolean("refreshtoken", false);
        FragmentManager fm = getSupportFragmentManager();
        // Reusing a fragment already in the container, for example one restored after the activity
        // is recreated, avoids adding a second page.
        fragment = (BaseWebViewFragment) fm.findFragmentById(com.alvilix.common.R.id.id_fragment_container);
        if (fragment == null) {
            // Non-empty inline content takes precedence over the url, and the param and referer
            // extras are then ignored.
            if (pageContent != null && !pageContent.isEmpty()) {
                fragment = BaseWebViewFragment.newInstanceWithContent(pageContent, "", refreshToken, false);
            } else {
                fragment = BaseWebViewFragment.newInstance(pageUrl, pageParam, pageReferer, refreshToken, false);
            }
            fm.beginTransaction().add(com.alvilix.common.R.id.id_fragment_container, fragment).commit();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape makes the window full screen and portrait undoes it; any other orientation
        // leaves the flags as they are.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because it provides the container that initFragment fills.
        setContentView(com.alvilix.common.R.layout.common_activity_single_fragment);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        String title = getIntent().getExtras().getString("title",null);
        boolean showRefresh = getIntent().getExtras().getBoolean("showrefresh",true);
        style = getIntent().getExtras().getInt("style",0);
        // A missing or empty title hides the action bar instead of building the custom one.
        if (title != null && !title.isEmpty()) {
            initCommonActionBar(this, title, showRefresh);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        // Runs last so the action bar and style are ready before the page can load.
        initPermission();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance to consume the key, and Back is only swallowed if the
        // fragment did not handle it.
        if(fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_BACK && (style & PAGE_STYLE_DISABLE_BACK) == PAGE_STYLE_DISABLE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
