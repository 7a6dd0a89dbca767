/*
 * Shows one course: a player above a tabbed pager with chapter, description, discussion, related
 * and, when the server allows it, evaluation pages. PlayClip passes a clip to the first OpenCourse
 * overload. That overload asks the resource server for the clip's stream and hands a PlayerEntity
 * to the second overload. The second overload either fetches saved progress and starts the
 * embedded player through startPlayVideoHelper and startPlayVideo, or launches a PDF or web
 * activity. While video or audio plays, onPlayProgress drives both progress bars and the chapter
 * percentages, and a PlayerLearningLog is reported on a repeating handler timer. stopPlayVideo
 * closes that log, stops the player and zeroes the position fields before each new clip and on
 * finish.
 */
package com.solbemex.ycpx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.common.utility.StatusBarCompat;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;
import com.alvilix.player.PlayerPDFActivity;
import com.alvilix.player.PlayerWebActivity;
import com.alvilix.ui.CustomViewPager;
import com.alvilix.ui.MeasureProgressView;
import com.tencent.liteav.demo.player.demo.VideoDownloadListActivity;
import com.tencent.liteav.demo.player.expand.model.VideoDataMgr;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;
import com.tencent.liteav.demo.superplayer.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;
import com.tencent.liteav.demo.superplayer.helper.IntentUtils;
import com.tencent.liteav.demo.vodcommon.entity.VideoModel;
import com.tencent.rtmp.TXLiveBase;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseDetailActivity extends BaseActivity implements View.OnClickListener, SuperPlayerView.OnSuperPlayerViewCallback {
    /**
     * Preference keys for the two-step guide overlay, kept in the SHARE_PREFERENCE_NAME file
     * through putBoolean and getBoolean. A missing key reads as false, so a fresh install starts
     * at step one.
     */
    private final static String KEY_GUIDE_ONE = "is_guide_one_finish";
    private final static String KEY_GUIDE_TWO = "is_guide_two_finish";

    /**
     * Message codes for handler. Only PLAYERACTIVITY_WHAT_LEARNING_LOG does work there.
     * HIDE_CONTROLBAR is accepted and ignored. Any other code, this completion code included, hits
     * the default branch and returns.
     */
    public static final int PLAYERACTIVITY_WHAT_COMPLETED = 1040;
    public static final int PLAYERACTIVITY_WHAT_HIDE_CONTROLBAR = 1036;
    public static final int PLAYERACTIVITY_WHAT_LEARNING_LOG = 1050;

    private static final String TAG = "YcpxCoursePlayer";
    private static final String SHARE_PREFERENCE_NAME = "tx_super_player_guide_setting";
    /**
     * Height-to-width ratio of the player and guide masks. For example, a 1080-pixel-wide display
     * gives 1080 * 0.5625 = 607.5, which the int cast truncates to 607.
     */
    private static final float sPlayerViewDisplayRatio = 9f / 16f;
    private Context mContext;
    /**
     * Activity type codes. mActivityType starts at 3, which is the VOD play value.
     */
    public static final int ACTIVITY_TYPE_PUBLISH = 1;
    public static final int ACTIVITY_TYPE_LIVE_PLAY = 2;
    public static final int ACTIVITY_TYPE_VOD_PLAY = 3;
    public static final int ACTIVITY_TYPE_LINK_MIC = 4;
    private SuperPlayerView mSuperPlayerView;
    private int DEFAULT_APPID = 1252463788;
    private long mStartPlayTS = 0;
    public int mActivityType = 3;
    private RelativeLayout mLayoutTitle;
    /**
     * Both stay 0 until the first progress callback with a positive duration. stopPlayVideo zeroes
     * them again so the next clip re-ranges the progress bars. They are also what the learning log
     * reports as its final position.
     */
    public long mPlayDuration = 0;
    public long mPlayPosition = 0;
    private RelativeLayout mRelativeMaskOne;
    private RelativeLayout mRelativeMaskTwo;
    private TextView mTextOne;
    private TextView mTextTwo;
    private View mTitleMask;
    private View mListMask;
    /**
     * Gates the non-WIFI prompt and the network receiver. While false, startPlayVideoHelper never
     * registers the receiver and networkStateChange never calls checkWifi.
     */
    private boolean check_wifi = false;
    /**
     * When false, initView skips both guide setups, so the mask and guide-text fields stay
     * unassigned.
     */
    private boolean show_guide = false;
    /**
     * Each request object carries its own listener. httpRequest serves the lesson detail,
     * httpPlayRequest serves the resource lookup in OpenCourse, and httpCourseRequest serves saved
     * progress. httpCourseRequest is shared by OpenCourse and query_course_status, so whichever
     * sets its listener last receives the reply.
     */
    private ServiceRequestAsync httpRequest = new ServiceRequestAsync(2);
    private ServiceRequestAsync httpRequestTest = new ServiceRequestAsync(0);
    private ServiceRequestAsync httpCourseRequest = new ServiceRequestAsync(0);
    private ServiceRequestAsync httpLogRequest = new ServiceRequestAsync(0);
    private ServiceRequestAsync httpPlayRequest = new ServiceRequestAsync(0);
    private TabPageIndicator indicator;
    private CustomViewPager mViewPager;
    private YcpxCourseViewPagerAdapter mAdapter;
    private YcpxCourseDescriptionFregment description_fregment;
    private YcpxCourseChapterFregment chapter_fregment;
    /**
     * Created and registered at most once, by checkNetwork. onDestroy unregisters it and sets it
     * back to null.
     */
    private NetWorkChangeBroadcastReceiver network_change_receiver = null;
    /**
     * Cover image cached after the first load in query_lesson. A later detail reply reuses it
     * instead of reloading, but an audio clip's cover in startPlayVideo overwrites it.
     */
    private BitmapDrawable mBackgroundBitmap;
    private DisplayImageOptions displayImageOptions;
    private YcpxCourseEntity course_entity;
    /**
     * player_entity is only the intent extra that chooses the tab mode. mPlayerEntity is the clip
     * being prepared or played, and it is assigned only for types 1 and 2.
     */
    private PlayerEntity player_entity;
    public PlayerEntity mPlayerEntity;
    private ImageView mImageBackground;
    private ImageView mImageBack;
    private ImageView mBtnScan;
    private ImageButton mImageLink;
    private MeasureProgressView learning_progress;
    private long laststartuptime = 0;  // 最后一次启动播放的时间
    private boolean course_opening = false; // 是否正在打开课件
    public int clip_index = -1; // 当前点播的课程
    private PlayerLearningLog learning_log;
    private ServiceConnection mServiceConnect;
    /**
     * Delay in milliseconds between periodic learning-log reports, so one report every 55 seconds
     * while a log is active.
     */
    private int frequency = 55000;

    // 网络监听广播接收者
    public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
        /**
         * The last connected network seen. A change of type or extra info counts as a new network
         * and may trigger the WIFI prompt. Losing the network resets it to null, so any
         * reconnection is treated as a change.
         */
        public NetworkInfo lastNetworkInfo;

        /**
         * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
         */
        public boolean equalsObj(Object a, Object b) {
            return (a == null) ? (b == null) : a.equals(b);
        }

        /**
         * Queries the activity's ConnectivityManager rather than ctx. A non-null network that is
         * not yet CONNECTED, for example one still connecting, leaves lastNetworkInfo unchanged
         * and shows nothing.
         */
        public void networkStateChange(Context ctx) {
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
            if (null != networkInfo && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                if (lastNetworkInfo == null
                        || lastNetworkInfo.getType() != networkInfo.getType()
                        || !equalsObj(lastNetworkInfo.getExtraInfo(), networkInfo.getExtraInfo())) {
                    if (check_wifi) {
                        checkWifi(connectMgr);
                    }
                    lastNetworkInfo = networkInfo;
                }
            } else if (null == networkInfo) {
                Toast.makeText(YcpxCourseDetailActivity.this, "当前网络连接异常!", Toast.LENGTH_LONG).show();
                lastNetworkInfo = null;
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            networkStateChange(context);
        }
    }

    // 检查Android开放权限
    private void checkPermission() {
        // Runtime permissions exist only from Marshmallow on, so older devices skip this. Only
        // permissions not yet granted are gathered, and no dialog appears when both are already
        // held. The request code is 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> applyList = new ArrayList();
            if (ContextCompat.checkSelfPermission(YcpxCourseDetailActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(YcpxCourseDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (applyList.size() != 0) {
                ActivityCompat.requestPermissions(YcpxCourseDetailActivity.this, applyList.toArray(new String[0]), 100);
            }
        }
    }

    /**
     * Throttles launches of the PDF and web players to one per 5 seconds. The first call after
     * onStart passes because laststartuptime is 0. For example, a launch at t=0 passes, one at
     * t=3000 is refused, and one at t=6000 passes and restarts the window.
     */
    private boolean checkStartupStatus() {
        if (laststartuptime == 0) {
            laststartuptime = System.currentTimeMillis();
            return true;
        }

        if (System.currentTimeMillis() - laststartuptime < 5000) {
            return false;
        } else {
            laststartuptime = System.currentTimeMillis();
            return true;
        }
    }

    private void adjustSuperPlayerViewAndMaskHeight() {
        // Width comes from the default display, and height is width times 9/16. All three views
        // receive the same LayoutParams instance, so they end up the same size.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = (int) (width * sPlayerViewDisplayRatio);
        ViewGroup.LayoutParams layoutParams = mSuperPlayerView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mSuperPlayerView.setLayoutParams(layoutParams);
        mRelativeMaskOne.setLayoutParams(layoutParams);
        mRelativeMaskTwo.setLayoutParams(layoutParams);
    }

    /**
     * course_entity must be in the intent because initView reads its lessonname. player_entity
     * picks the mode: without it the lesson is fetched from the server and the chapter, info,
     * discussion and related tabs are built; with it only the chapter tab is built and no fetch
     * is made.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout must be set before initView looks up views. course_entity must be read before
        // initView reads its lesson name and builds the fragments.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_vod);

        StatusBarCompat.compat(this, Color.parseColor("#1d2e3d"));

        course_entity = (YcpxCourseEntity) getIntent().getSerializableExtra("course_entity");
        player_entity = (PlayerEntity) getIntent().getSerializableExtra("play_entity");

        displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.live_background_unload)
                .showImageForEmptyUri(R.drawable.live_background_unload)
                .showImageOnFail(R.drawable.live_background_unload)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //保持屏幕长亮
        initView();
        initData();

        // The listener is attached through the application context, and onDestroy detaches it with
        // LISTEN_NONE.
        final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phone_listener, PhoneStateListener.LISTEN_CALL_STATE);

        if (player_entity == null) {
            query_lesson(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the timestamp lets checkStartupStatus pass immediately after returning from a
        // launched PDF or web player.
        laststartuptime = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a playing or paused player is resumed, and not while the VIP view is showing. A
        // player left in float mode is pulled back into the window.
        if (mSuperPlayerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING
                || mSuperPlayerView.getPlayerState() == SuperPlayerDef.PlayerState.PAUSE) {
            if (!mSuperPlayerView.isShowingVipView()) {
                mSuperPlayerView.onResume();
            }
            if (mSuperPlayerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FLOAT) {
                mSuperPlayerView.switchPlayMode(SuperPlayerDef.PlayerMode.WINDOW);
            }
        }
        // In full screen the system bars are hidden again on every resume. From KitKat on this
        // uses sticky immersive flags, and between Honeycomb and KitKat a single flag value is
        // set.
        if (mSuperPlayerView.getPlayerMode() == SuperPlayerDef.PlayerMode.FULLSCREEN) {
            View decorView = getWindow().getDecorView();
            if (decorView == null) {
                return;
            }
            int uiOptions;
            int currentApiVersion = Build.VERSION.SDK_INT;
            if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.KITKAT) {
                uiOptions = View.GONE;
                decorView.setSystemUiVisibility(uiOptions);
            } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A floating player keeps playing while the activity is paused. Every other mode is paused
        // with the activity.
        if (mSuperPlayerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
            mSuperPlayerView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解除服务绑定
        if (mServiceConnect != null) {
            unbindService(mServiceConnect);
        }

        // 解除监听监听网络状态广播接收者
        if (network_change_receiver != null) {
            unregisterReceiver(network_change_receiver);
            network_change_receiver = null;
        }

        // 检查学习记录是否正常提交
        if (learning_log != null && learning_log.getStatus() != PlayerLearningLog.LEARNING_STATUS_COMPLETED) {
            // The timer is removed before the log is freed, so a pending requestRunnable cannot
            // report through a freed log.
            handler.removeCallbacks(requestRunnable);
            learning_log.report(PlayerLearningLog.LEARNING_STATUS_COMPLETED, (int) mPlayPosition, (int) mPlayDuration);
            learning_log.free();
            learning_log = null;
        }

        mSuperPlayerView.release();
        // A floating player is released but not reset.
        if (mSuperPlayerView.getPlayerMode() != SuperPlayerDef.PlayerMode.FLOAT) {
            mSuperPlayerView.resetPlayer();
        }
        VideoDataMgr.getInstance().setGetVideoInfoListListener(null);
        ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phone_listener, PhoneStateListener.LISTEN_NONE);
    }

    private void initData() {
        // 点播相关配置
        initSuperVodGlobalSetting();

        // Sets the app id on the player SDK's base library before any playback starts.
        TXLiveBase.setAppID("1400270906");
    }

    private void initView() {
        mImageBack = (ImageView) findViewById(R.id.iv_back);
        mImageBack.setOnClickListener(this);
        mBtnScan = (ImageView) findViewById(R.id.btnScan);
        mBtnScan.setOnClickListener(this);
        mImageLink = (ImageButton) findViewById(R.id.webrtc_link_button);

        mImageLink.setOnClickListener(this);

        ((TextView) findViewById(R.id.et_url)).setText(course_entity.lessonname);
        learning_progress = (MeasureProgressView) findViewById(R.id.measure_position);

        mLayoutTitle = (RelativeLayout) findViewById(R.id.layout_title);

        mSuperPlayerView = (SuperPlayerView) findViewById(R.id.superVodPlayerView);
        mSuperPlayerView.setPlayerViewCallback(this);

        mAdapter = new YcpxCourseViewPagerAdapter(getSupportFragmentManager());

        // Without a play_entity, four tabs are built and the description fragment exists for
        // query_lesson to update. With one, only the chapter tab exists and description_fregment
        // stays null.
        if (player_entity == null) {
            chapter_fregment = YcpxCourseChapterFregment.newInstance(course_entity);
            mAdapter.addFragment(chapter_fregment, "章节", false);
            description_fregment = YcpxCourseDescriptionFregment.newInstance(course_entity.couprofile);
            mAdapter.addFragment(description_fregment, "信息", false);
            mAdapter.addFragment(YcpxCourseCommentFregment.newInstance(course_entity), "讨论", false);
            mAdapter.addFragment(YcpxCourseRelationFregment.newInstance(course_entity), "相关", false);
        } else {
            chapter_fregment = YcpxCourseChapterFregment.newInstance(course_entity, player_entity);
            mAdapter.addFragment(chapter_fregment, "章节", false);
        }

        mViewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
        mViewPager.setAdapter(mAdapter);
        // Keeps up to four pages on each side alive, so the five tabs (with the evaluation tab)
        // are not recreated when switching.
        mViewPager.setOffscreenPageLimit(4);

        mViewPager.setScanScroll(false);

        indicator = (TabPageIndicator) findViewById(R.id.id_indicator);
        indicator.setViewPager(mViewPager);

        // The guide must run before the mask setup only for layout lookup. Its click handlers
        // touch mTitleMask and mListMask, which initMaskLayout assigns before any tap can happen.
        if (show_guide) {
            initNewGuideLayout();
            initMaskLayout();
        }
    }

    private void initNewGuideLayout() {
        mRelativeMaskOne = (RelativeLayout) findViewById(R.id.small_rl_mask_one);
        // Both masks return true from onTouch, so they swallow every touch and nothing underneath
        // them reacts while a guide step is showing.
        mRelativeMaskOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mRelativeMaskTwo = (RelativeLayout) findViewById(R.id.small_rl_mask_two);
        mRelativeMaskTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        adjustSuperPlayerViewAndMaskHeight();
        mTextOne = (TextView) findViewById(R.id.small_tv_btn1);
        mTextTwo = (TextView) findViewById(R.id.small_tv_btn2);
        boolean isGuideOneFinished = getBoolean(KEY_GUIDE_ONE);
        boolean isGuideTwoFinished = getBoolean(KEY_GUIDE_TWO);
        // Stored flags choose the step. If step one is unfinished, mask one shows. If step one is
        // done but step two is not, mask two shows. If both are done, mask one is hidden and mask
        // two keeps its layout visibility.
        if (isGuideOneFinished) {
            mRelativeMaskOne.setVisibility(View.GONE);
            if (!isGuideTwoFinished) {
                mRelativeMaskTwo.setVisibility(View.VISIBLE);
            }
        } else {
            mRelativeMaskOne.setVisibility(View.VISIBLE);
            mRelativeMaskTwo.setVisibility(View.GONE);
        }

        // Tapping step one advances to mask two and stores that step two is still pending. Tapping
        // step two hides every mask, the title and list masks included, and stores both steps as
        // finished.
        mTextOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRelativeMaskOne.setVisibility(View.GONE);
                mRelativeMaskTwo.setVisibility(View.VISIBLE);
                putBoolean(KEY_GUIDE_ONE, true);
                putBoolean(KEY_GUIDE_TWO, false);
            }
        });
        mTextTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRelativeMaskOne.setVisibility(View.GONE);
                mRelativeMaskTwo.setVisibility(View.GONE);
                mTitleMask.setVisibility(View.GONE);
                mListMask.setVisibility(View.GONE);
                putBoolean(KEY_GUIDE_ONE, true);
                putBoolean(KEY_GUIDE_TWO, true);
            }
        });
    }

    private void initMaskLayout() {
        mTitleMask = findViewById(R.id.super_view_title_mask);
        // The empty click listeners make the title and list masks consume clicks. The masks stay
        // visible until both guide steps are stored as finished.
        mTitleMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mListMask = findViewById(R.id.super_view_list_mask);
        mListMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        boolean mIsGuideOneFinished = getBoolean(KEY_GUIDE_ONE);
        boolean mIsGuideTwoFinished = getBoolean(KEY_GUIDE_TWO);

        if (mIsGuideOneFinished && mIsGuideTwoFinished) {
            mTitleMask.setVisibility(View.GONE);
            mListMask.setVisibility(View.GONE);
        } else {
            mTitleMask.setVisibility(View.VISIBLE);
            mListMask.setVisibility(View.VISIBLE);
        }
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences(SHARE_PREFERENCE_NAME, MODE_PRIVATE);
        // apply() writes asynchronously, so an immediate getBoolean still sees the new value
        // through the in-memory preferences.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * 取得Boolean对应的key的值
     *
     * @param key 关键字
     * @return 对应的值
     */
    private boolean getBoolean(String key) {
        SharedPreferences preferences = getSharedPreferences(SHARE_PREFERENCE_NAME, MODE_PRIVATE);
        // An absent key reads as false, which is why a first run shows the guide.
        return preferences.getBoolean(key, false);
    }

    @Override
    public void onClick(View view) {
        // Only the back icon has an action here, and it goes through the finish override, which
        // stops playback and closes the learning log.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化点播数据的SDK设置
     */
    private void initSuperVodGlobalSetting() {

        // SuperPlayerGlobalConfig is a process-wide singleton, so these settings also apply to any
        // other player view in the app.
        SuperPlayerGlobalConfig prefs = SuperPlayerGlobalConfig.getInstance();
        //关闭悬浮窗播放
        prefs.enableFloatWindow = false;
        //设置悬浮窗的初始位置和宽高
        SuperPlayerGlobalConfig.TXRect rect = new SuperPlayerGlobalConfig.TXRect();
        rect.x = 0;
        rect.y = 0;
        // The float window rectangle is 810 by 540 at the top-left corner. It only matters if
        // float playback is enabled.
        rect.width = 810;
        rect.height = 540;
        prefs.floatViewRect = rect;

        prefs.enableHWAcceleration = true;

        prefs.maxCacheItem = 5;

        // 设置渲染模式(铺满或适应)
        prefs.renderMode = 1;

        prefs.playShiftDomain = "liteavapp.timeshift.qcloud.com";

    }

    /**
     * Classifies a URL as live when it uses rtmp, or when it is http or https and contains ".flv"
     * anywhere. For example, an https URL ending in a.flv is live, an https .mp4 URL is not, and
     * an empty or null URL is not.
     */
    private boolean isLivePlay(VideoModel videoModel) {
        String videoURL = videoModel.videoURL;
        if (TextUtils.isEmpty(videoURL)) {
            return false;
        }
        if (videoURL.startsWith("rtmp://")) {
            return true;
        } else if ((videoURL.startsWith("http://") || videoURL.startsWith("https://"))
                && videoURL.contains(".flv")) {
            return true;
        }
        return false;
    }

    @Override
    public void onClickFloatCloseBtn() {
        // The player is reset before finish so the floating window does not outlive the activity.
        mSuperPlayerView.resetPlayer();
        finish();
    }

    @Override
    public void onClickSmallReturnBtn() {
        finish();
    }

    @Override
    public void onStartFloatWindowPlay() {
        // Sends the user to the home screen, leaving only the floating player visible above the
        // launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onStartFullScreenPlay() {
        // The title bar is hidden for full screen and shown again by onStopFullScreenPlay.
        mLayoutTitle.setVisibility(View.GONE);
    }

    @Override
    public void onStopFullScreenPlay() {
        mLayoutTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaying() {

    }

    @Override
    public void onPlayProgress(long current, long duration) {
        // Callbacks without a positive duration are ignored. The first valid one fixes the range
        // of both progress bars from 0 to duration until stopPlayVideo zeroes mPlayDuration.
        if (duration <= 0) {
            return;
        }
        boolean bPlaying = (mSuperPlayerView.getPlayerState() == SuperPlayerDef.PlayerState.PLAYING);
        if (mPlayDuration == 0) {
            mPlayDuration = duration;
            learning_progress.setRanger(0, duration);
            mSuperPlayerView.getProgressView().setRanger(0, duration);
        }
        mPlayPosition = current;
        learning_progress.setCompletePoint(current);
        mSuperPlayerView.getProgressView().setCompletePoint(current);
        // The percent shown on the chapter item is the one the learning bar derives from its range
        // and completed point. The courseware type falls back to 0 when no clip entity is set.
        int percent= learning_progress.getPercent();
        int couware_type = (mPlayerEntity!= null)? mPlayerEntity.type : 0;
        chapter_fregment.updateItemPercent(clip_index, couware_type , percent);
        // 更新学习记录
        if (learning_log != null) {
            // The playing flag lets the log tell active play from a paused player while the
            // position still moves.
            learning_log.update(bPlaying, (int) current, (int) duration);
        }
    }

    @Override
    public void onPlayOpen() {
        // Replays the current chapter item if clip_index is in range, and otherwise the first one.
        // For example, clip_index -1 with three items plays item 0.
        if (chapter_fregment.getItemCount() < 0) {
            return;
        }
        if ((clip_index >= 0) && (clip_index < chapter_fregment.getItemCount())) {
            chapter_fregment.playItem(clip_index);
        } else {
            chapter_fregment.playItem(0);
        }
    }

    @Override
    public void onPlayEnd() {

        // 检查学习记录是否正常提交
        if (learning_log != null) {
            learning_log.stop();
            learning_log.report(PlayerLearningLog.LEARNING_STATUS_LEARNING, (int) mPlayPosition, (int)mPlayDuration);  // 播放结束，更新一下播放进度
        }

        // No next-clip prompt follows the last item. For example, clip 2 of 3 gives 2 + 1 >= 3, so
        // the method returns.
        if ((clip_index + 1) >= chapter_fregment.getItemCount()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(YcpxCourseDetailActivity.this);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage("课件已经播放完，是否播放下一个？");
        alertDialogBuilder.setNegativeButton("取消", null);
        alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The index is read when the button is tapped, so it plays the item after whatever
                // clip_index holds at that moment.
                chapter_fregment.playItem(clip_index + 1);
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onError(int errorCode) {
        // Every error code leads to the same dialog. Choosing exit calls finish, which also closes
        // the learning log.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(YcpxCourseDetailActivity.this);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage("无法播放课件资源！");
        alertDialogBuilder.setNegativeButton("取消", null);
        alertDialogBuilder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onShowCacheListClick() {
        IntentUtils.safeStartActivity(YcpxCourseDetailActivity.this, new Intent(this, VideoDownloadListActivity.class));
    }

    /**
     * Builds the JSON body for the lesson-detail query. If building fails, the empty string is
     * returned and still gets encrypted and sent.
     */
    public String build_query_lesson_message(String stuid, String classid, String couid) {
        JSONObject json_object = new JSONObject();
        try {
            json_object.put("stuid", stuid);
            json_object.put("classid", classid);
            json_object.put("couid", couid);
            return json_object.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void query_lesson(int what) {
        // Only one detail query runs at a time. A call made while one is in flight is dropped, not
        // queued.
        if (httpRequest.isRequesting()) {
            return;
        }

        httpRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
        httpRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int requestId, int errorCode, ServiceRequestResult res, String result) {
                // Replies with a non-zero result code are ignored, which leaves the title, tabs
                // and chapter list as they were.
                if (res.code != 0) {
                    return;
                }

                // This may replace course_entity and add the evaluation tab before the cover,
                // title and fragments are refreshed from it.
                parse_result_data(requestId, result);

                // 更新课程图片
                if (course_entity.coupicurl != null && !course_entity.coupicurl.isEmpty()) {
                    if (mBackgroundBitmap != null) {
                        mSuperPlayerView.setBackground(mBackgroundBitmap);
                    } else {
                        ImageLoader.getInstance().loadImage(course_entity.coupicurl, displayImageOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                mBackgroundBitmap = new BitmapDrawable(getResources(), bitmap);
                                mSuperPlayerView.setBackground(mBackgroundBitmap);
                            }
                        });
                    }
                }
                ((TextView) findViewById(R.id.et_url)).setText(course_entity.lessonname);
                chapter_fregment.setCourseEntity(course_entity);
                // description_fregment exists only in the no-play_entity mode, which is the mode
                // onCreate runs this query in.
                if (course_entity.couprofile != null) description_fregment.setDescription(course_entity.couprofile);
            }
        }, true);

        LoginEntity login_info = BaseApplication.getInstance().getLoginEntity();
        // The three ids are packed as JSON, encrypted with ServiceRequestHelper, and sent as the
        // single form field "param" to the login entity's interface base plus "cou_detail". The
        // what value comes back as the request id.
        String request_data = ServiceRequestHelper.encryptParam(build_query_lesson_message(login_info.stuid, course_entity.classid, course_entity.lessonid), 2, 2);
        FormBody rb = new FormBody.Builder()
                .add("param", request_data)
                .build();

        String url = login_info.xtinterface + "cou_detail";
        httpRequest.openPost(url, rb, what);
    }

    /**
     * Posts the code to handler on the main thread, where the learning-log report runs.
     */
    public void request(int what) {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYERACTIVITY_WHAT_HIDE_CONTROLBAR:
                    break;
                case PLAYERACTIVITY_WHAT_LEARNING_LOG: // 提交学习记录
                    if (learning_log != null && learning_log.getStatus() != PlayerLearningLog.LEARNING_STATUS_COMPLETED) {
                        learning_log.report(PlayerLearningLog.LEARNING_STATUS_LEARNING, (int) mPlayPosition, (int)mPlayDuration);
                        handler.postDelayed(requestRunnable, frequency);
                    }
                    break;
                default:
                    return;
            }
            super.handleMessage(msg);
        }
    };

    // 定时提交学习记录
    private Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            request(PLAYERACTIVITY_WHAT_LEARNING_LOG);
        }
    };

    /**
     * Takes the first element of "items" as the new course entity when it parses, and otherwise
     * keeps the current one. pjtype is read from the top-level object, with a default of 2 when
     * absent. Any other value adds an evaluation web tab built from the format URL, pjtype, lesson
     * id and class id. For example, pjtype "1" adds the tab. A non-numeric pjtype throws, and the
     * method returns false.
     */
    public boolean parse_result_data(int what, String result) {
        try {
            JSONObject json_object = new JSONObject(result);
            JSONArray json_array = json_object.getJSONArray("items");

            if (json_array.length() > 0) {
                YcpxCourseEntity entity = YcpxCourseEntity.CreateFromJson(json_array.getJSONObject(0));
                if (entity != null) {
                    course_entity = entity;
                }
            }

            if (course_entity != null) {
                course_entity.pjtype = Integer.parseInt(json_object.optString("pjtype", "2"));
                if (course_entity.pjtype != 2) {
                    String evaluateUrl = String.format(BaseConstant.URL_COURSE_EVALUATE_FORMAT, course_entity.pjtype, course_entity.lessonid, course_entity.classid);
                    BaseWebViewFragment pingjia_fregment = BaseWebViewFragment.newInstance(evaluateUrl, result, null, false, true);

                    mAdapter.addFragment(pingjia_fregment, "评价", true);
                    indicator.notifyDataSetChanged();
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Merges course-level fields (class id, lesson id, VOD server) with the clip's own ids, name,
     * picture and params into the long OpenCourse call.
     */
    public boolean PlayClip(YcpxCourseClipEntity clip_entity, int clip_index) {
        return OpenCourse(clip_index, course_entity.classid,
                course_entity.lessonid,
                clip_entity.couwareid,
                clip_entity.couwarename,
                clip_entity.academyid,
                clip_entity.jobid,
                clip_entity.proid,
                clip_entity.bk,
                clip_entity.rybs,
                clip_entity.params,
                course_entity.vodserver,
                clip_entity.picurl);
    }

    /**
     * Refused while a lookup is in flight, when the requested index is already current, or while
     * another open is pending. The clip_index parameter shadows the field, which is why the field
     * is written through YcpxCourseDetailActivity.this.
     */
    public boolean OpenCourse(int clip_index, String classid, String lessionid, String courseid,
                              String coursename, String fid, String jobid, String proid, String bk,
                              String aisle, String params, String vodurl, String courseimg) {

        if (httpPlayRequest.isRequesting()) {
            return false;
        }

        if (this.clip_index == clip_index) {
            return false;
        }

        if (course_opening) {
            return false;
        }

        // Stopping a playing, paused or ended clip also sends the final learning report for its log.
        if (mSuperPlayerView.getPlayerState() != SuperPlayerDef.PlayerState.END || learning_log != null) {
            stopPlayVideo();
        }

        // 生成外部请求报文，以判定是否需要记录学习记录
        BaseApplication application = BaseApplication.getInstance();
        LoginEntity login_entity = application.getLoginEntity();
        // Learning data is attached only when both class id and lesson id are non-empty. Otherwise
        // external is null, and startPlayVideo creates no learning log for this clip.
        final HashMap external = (classid != null && !classid.isEmpty() && lessionid != null && !lessionid.isEmpty())
                ? PlayerLearningLog.getExternalXml(login_entity.stuid, login_entity.uname, "",
                    classid,
                    lessionid,
                    courseid,
                    fid,
                    jobid,
                    proid,
                    bk,
                    aisle,
                    application.getDeviceId_2(),
                    BaseConstant.APPID_YCYH,
                    BaseConstant.getAppNetwork())
                : null;

        httpPlayRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int what, int errorcode, ServiceRequestResult res, String result) {
                if (res.code == 0) {
                    try {
                        JSONObject json_object = new JSONObject(result);
                        JSONObject rjson_object = json_object.getJSONObject("item");
                        if (rjson_object != null) {

                            // 判断是否转码完
                            int status = rjson_object.getInt("status");
                            // Only status 4 proceeds. Any other status shows the
                            // not-yet-transcoded toast and clears course_opening, but leaves
                            // clip_index unchanged.
                            if (status != 4) {
                                Toast.makeText(YcpxCourseDetailActivity.this, "课件尚未转码完成，请稍后再点播！", Toast.LENGTH_SHORT).show();
                                course_opening = false;
                                return;
                            }
                            String url = rjson_object.getString("url");
                            // When the course has a VOD server, every occurrence of the URL's host
                            // text is replaced with it. For example, host h and vodurl v turn each
                            // h into v.
                            if ((vodurl != null) && (!vodurl.isEmpty())) {
                                Uri uri = Uri.parse(url);
                                String host = uri.getHost();
                                if (host != null && !host.isEmpty()) {
                                    url= url.replace(host, vodurl);
                                }
                            }
                            int type = rjson_object.getInt("type");
                            String extname = rjson_object.optString("extname", "mp4");
                            String defination = rjson_object.optString("profile", "SD");
                            String profiles = rjson_object.optString("formats", "");

                            // Playback is stopped again because another clip may have started
                            // while the lookup was pending.
                            if (mSuperPlayerView.getPlayerState() != SuperPlayerDef.PlayerState.END || learning_log != null) {
                                stopPlayVideo();
                            }

                            // Only video and audio keep the chosen index. Other types store -1, so
                            // the same-index guard never blocks reopening a PDF or web clip.
                            if ((type == 1) || (type == 2)) {
                                YcpxCourseDetailActivity.this.clip_index = clip_index;
                            } else {
                                YcpxCourseDetailActivity.this.clip_index = -1;
                            }

                            PlayerEntity player_entity = new PlayerEntity(BaseConstant.APPID_YCYH, courseid, type, coursename, 0, external, "", url, extname, defination, profiles, classid, courseimg);
                            YcpxCourseDetailActivity.this.OpenCourse(player_entity);
                            chapter_fregment.updateCurrentItem(YcpxCourseDetailActivity.this.clip_index);
                            return;

                        }
                    } catch (Exception e) {
                        Toast.makeText(YcpxCourseDetailActivity.this, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on a non-zero code, a missing item, or a parse error. The open is
                // abandoned and the index cleared, so the same clip can be tried again.
                YcpxCourseDetailActivity.this.clip_index = -1;
                course_opening = false;
            }
        }, true, true);

        // The lookup URL carries the courseware id and the academy id, with an empty token.
        // course_opening is set here and stays true until a completion path clears it.
        String url = BaseConstant.URL_RESOURCE_SERVER + String.format("resource/query?cid=%s&fid=%s&token=%s", courseid, fid, "");
        httpPlayRequest.openGet(url, 0);
        course_opening = true;
        return true;
    }

    public boolean OpenCourse(PlayerEntity play_entity) {
        // Stops any current clip before the new entity is handled, whatever its type.
        if (mSuperPlayerView.getPlayerState() != SuperPlayerDef.PlayerState.END || learning_log != null) {
            stopPlayVideo();
        }

        if ((play_entity.type == 1) || (play_entity.type == 2)) {
            mPlayerEntity = play_entity;

            // The shared status request is freed before its listener is replaced, so this clip's
            // status reply is the one handled.
            httpCourseRequest.free();
            httpCourseRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
                @Override
                public void onCompletion(int what, int errorcode, ServiceRequestResult res, String result) {
                    course_opening = false;
                    if (errorcode == 0 && res.code == 0) {
                        try {
                            JSONObject json_object = new JSONObject(result);
                            JSONObject rjson_object = json_object.getJSONObject("item");
                            if (rjson_object != null) {
                                // The saved progress replaces the entity's position, total time
                                // and coverage before playback starts. If the reply fails or has
                                // no item, playback still starts from the entity's original
                                // position.
                                mPlayerEntity.position = rjson_object.getInt("position");
                                mPlayerEntity.totaltime = rjson_object.getInt("totaltime");
                                mPlayerEntity.coveragecount = rjson_object.getInt("coveragecount");
                                mPlayerEntity.coverage = rjson_object.getString("coverage");

                                // 剩余不足5秒时从头开始播放
                                int position = mPlayerEntity.position;
                                if (position > 0) {
                                    position += 5000;
                                    if (position > mPlayerEntity.totaltime) {
                                        mPlayerEntity.position = 0;
                                    }
                                }

                                learning_progress.setValue(mPlayerEntity.coverage, 100);
                                learning_progress.setRanger(0, mPlayerEntity.totaltime);
                                mSuperPlayerView.getProgressView().setValue(mPlayerEntity.coverage, 100);
                                mSuperPlayerView.getProgressView().setRanger(0, mPlayerEntity.totaltime);

                                startPlayVideoHelper(mPlayerEntity);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    startPlayVideoHelper(mPlayerEntity);
                }
            }, false, true);

            LoginEntity login_entity = BaseApplication.getInstance().getLoginEntity();
            String url = String.format("https://i.elearning.example/status/getstatus?stuid=%s&courseid=%s", login_entity.stuid, play_entity.courseid);
            httpCourseRequest.openGet(url, 0);
            return true;
        } else {
            course_opening = false;
            // Type 3 opens the PDF player and types 4 and 5 open the web player, each throttled by
            // checkStartupStatus. A throttled call still returns true and launches nothing.
            if ((play_entity.type == 3)) {
                if (!checkStartupStatus()) {
                    return true;
                }

                // The chapter item's percent is reset to 0 before the external player opens. Any
                // other type only gets that reset and returns false.
                chapter_fregment.updateItemPercent(clip_index, play_entity.type, 0);

                Intent intent = new Intent(this, PlayerPDFActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("param", play_entity);
                mBundle.putBoolean("local", false);
                intent.putExtras(mBundle);
                startActivity(intent);
            } else if ((play_entity.type == 5) || (play_entity.type == 4)) {
                if (!checkStartupStatus()) {
                    return true;
                }

                chapter_fregment.updateItemPercent(clip_index, play_entity.type, 0);

                Intent intent = new Intent(this, PlayerWebActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("param", play_entity);
                mBundle.putBoolean("local", false);
                intent.putExtras(mBundle);
                startActivity(intent);
            } else {
                chapter_fregment.updateItemPercent(clip_index, play_entity.type, 0);
                return false;
            }
            return true;
        }
    }

    /**
     * Starts playback first, then, if check_wifi is set, registers the network receiver and checks
     * connectivity.
     */
    private boolean startPlayVideoHelper(PlayerEntity play_entity) {
        startPlayVideo(play_entity);

        // 检查是否使用WIFI
        if (check_wifi) {
            checkNetwork();
        }
        return true;
    }

    // 检查网络状态是否正常
    private void checkNetwork() {
        // Registration happens once per activity. The immediate availability check covers the
        // moment before any broadcast arrives.
        if (network_change_receiver != null) {
            return;
        }
        network_change_receiver = new NetWorkChangeBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(network_change_receiver, mFilter);

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) {
            return;
        }

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
        if (!isConnected) {
            Toast.makeText(this, "当前网络连接异常!", Toast.LENGTH_LONG).show();
        }
    }

    // 检查WIFI，提示顾客是否继续因为流量原因而导致无法播放课件
    public void checkWifi(ConnectivityManager manager) {
        // Any active network whose type name is not "WIFI" pauses playback and asks the user. The
        // negative button resumes and the positive button finishes the activity.
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (!activeNetwork.getTypeName().equals("WIFI")) {
            mSuperPlayerView.onPause();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(YcpxCourseDetailActivity.this);
            alertDialogBuilder.setTitle("");
            alertDialogBuilder.setMessage("当前网络连接非WIFI方式，继续播放视频可能会产生网络流量费用，是否继续播放？");
            alertDialogBuilder.setNegativeButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSuperPlayerView.onResume();
                }
            });
            alertDialogBuilder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialogBuilder.show();
        }
    }

    private boolean startPlayVideo(PlayerEntity play_entity) {
        // The comma-separated profiles are filtered through PlayerEntity.isVideoProfile. Each
        // remaining profile becomes one selectable stream.
        String[] profiles = play_entity.profiles.split(",");
        List<String> supports =  new ArrayList<>();

        for (int i = 0; i < profiles.length; i++) {
            if (PlayerEntity.isVideoProfile(profiles[i])) {
                supports.add(profiles[i]);
            }
        }

        SuperPlayerModel model = new SuperPlayerModel();
        model.appId = 0;
        model.title = play_entity.name;
        model.url = null;

        // For anything but audio (type 2), the default stream is the first supported profile equal
        // to the entity's profile ignoring case, and otherwise index 0. For example, formats
        // "SD,HD,FHD" with profile "hd" give index 1 if all three pass the filter.
        if (play_entity.type != 2) {
            int index = 0;
            for (int i = 0; i < supports.size(); i++) {
                if (play_entity.profile.equalsIgnoreCase(supports.get(i))) {
                    index = i;
                    break;
                }
            }

            model.multiURLs = new ArrayList();
            model.playDefaultIndex = index;
            for (int i = 0; i < supports.size(); i++) {
                model.multiURLs.add(new SuperPlayerModel.SuperPlayerURL(this.getVideoUrl(play_entity.path, supports.get(i)),
                        PlayerEntity.translateResolutionName(supports.get(i))));
            }
            mSuperPlayerView.setBackgroundColor(Color.rgb(0x4, 0x4, 0x4));
        } else {
            // Audio plays a single MP3 URL. The background is the cover image when one is set, and
            // otherwise the built-in audio drawable.
            model.url = getAudioUrl(play_entity.path);
            model.playDefaultIndex = 0;
            if (play_entity.coverurl == null || play_entity.coverurl.isEmpty()) {
                mSuperPlayerView.setBackgroundResource(R.drawable.audiocourse);
            } else {
                ImageLoader.getInstance().loadImage(play_entity.coverurl, displayImageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        mBackgroundBitmap = new BitmapDrawable(YcpxCourseDetailActivity.this.getResources(), bitmap);
                        mSuperPlayerView.setBackground(mBackgroundBitmap);
                    }
                });
            }
        }
        // The position is in milliseconds and the player takes seconds, so 65400 starts playback
        // at 65.
        mSuperPlayerView.setStartTime(play_entity.position / 1000);
        mSuperPlayerView.playWithModelNeedLicence(model);

        // 记录学习时间
        if (mPlayerEntity.external != null) {
            BaseApplication application = BaseApplication.getInstance();
            LoginEntity login_entity = application.getLoginEntity();

            mPlayDuration = play_entity.totaltime;
            mPlayPosition = play_entity.position;

            learning_log = new PlayerLearningLog();
            learning_log.init(login_entity.stuid, login_entity.fenyuan, play_entity.classid, mPlayerEntity.courseid, mPlayerEntity.name, (int) mPlayPosition, (int) mPlayDuration, 100, "", 0, 0, mPlayerEntity.external, YcpxCourseDetailActivity.this);
            learning_log.start();
            learning_log.report(PlayerLearningLog.LEARNING_STATUS_NEW, (int) mPlayPosition, (int)mPlayDuration);
            handler.postDelayed(requestRunnable, frequency);
        } else {
            learning_log = null;
        }
        return true;
    }

    private void stopPlayVideo() {
        // COMPLETED is reported at most once per log, because the log is freed and nulled right
        // after. The timer is removed first so no LEARNING report can follow it.
        if (learning_log != null && learning_log.getStatus() != PlayerLearningLog.LEARNING_STATUS_COMPLETED) {
            handler.removeCallbacks(requestRunnable);
            learning_log.report(PlayerLearningLog.LEARNING_STATUS_COMPLETED, (int) mPlayPosition, (int) mPlayDuration);
            learning_log.free();
            learning_log = null;
        }

        if (mSuperPlayerView != null) {
            mSuperPlayerView.stopPlay();
        }

        // Zeroing the duration makes the next onPlayProgress set new progress ranges.
        mPlayDuration = 0;
        mPlayPosition = 0;
    }

    @Override
    public void finish() {
        stopPlayVideo();
        super.finish();
    }

    /**
     * Appends a separator only if needed, then the profile and "video.m3u8". For example, path
     * "p/x" and profile "HD" give "p/x/HD/video.m3u8", and "p/x/" gives the same result.
     */
    public String getVideoUrl(String path, String profile) {
        String url = path;
        if (!url.endsWith("/")) {
            url = path + "/";
        }
        url = url + profile;
        url = url + "/video.m3u8";
        return url;
    }

    /**
     * Adds the fixed "MP3/AUDIO.MP3" suffix. For example, "p/x" gives "p/x/MP3/AUDIO.MP3".
     */
    public String getAudioUrl(String path) {
        String url = path;
        if (!url.endsWith("/")) {
            url = path + "/";
        }
        url = url + "MP3/AUDIO.MP3";
        return url;
    }

    /**
     * Only the in-memory course entity changes: sfdz becomes 1 or 0. The same holds for sfsc in
     * setFavorite.
     */
    public void setLove(boolean flag) {
        if (flag) {
            course_entity.sfdz = 1;
        } else {
            course_entity.sfdz = 0;
        }
    }

    public void setFavorite(boolean flag) {
        if (flag) {
            course_entity.sfsc = 1;
        } else {
            course_entity.sfsc = 0;
        }
    }

    public void query_course_status(String courseid) {
        // Uses the same request object as OpenCourse's status fetch, so calling this replaces that
        // listener.
        httpCourseRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int what, int errorcode, ServiceRequestResult res, String result) {
                if (errorcode == 0 && res.code == 0) {
                    try {
                        JSONObject json_object = new JSONObject(result);
                        JSONObject rjson_object = json_object.getJSONObject("item");
                        if (rjson_object != null) {
                            int position = rjson_object.getInt("position");
                            int totaltime = rjson_object.getInt("totaltime");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, false, true);

        BaseApplication application = BaseApplication.getInstance();
        LoginEntity login_entity = application.getLoginEntity();
        String url = String.format("https://i.elearning.example/status/getstatus?stuid=%s&courseid=%s", login_entity.stuid, courseid);
        httpCourseRequest.openGet(url, 0);
    }

    /**
     * Registered for call-state events in onCreate. It passes each event straight to the base
     * listener.
     */
    public final PhoneStateListener phone_listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
