/*
 * Initializes a RenderManager on a background AsyncTask, using the model path and the current
 * license path. It then judges the license by the license helper's last error code rather than by
 * the init return value. It returns 0 on success, and -7 when the context is gone, the helper
 * reports an error or anything throws.
 */
package com.pelrinex.beauty.byted.impl.task.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.bytedance.labcv.effectsdk.RenderManager;
import com.pelrinex.beauty.byted.core.effect.EffectResourceHelper;
import com.pelrinex.beauty.byted.core.license.EffectLicenseHelper;
import com.pelrinex.beauty.byted.core.license.EffectLicenseProvider;
import com.pelrinex.beauty.byted.impl.task.PLVAbsAsyncTask;

import java.lang.ref.WeakReference;

public class RequestLicenseTask extends PLVAbsAsyncTask<Object, Void> {

    private static final String TAG = RequestLicenseTask.class.getSimpleName();

    private final WeakReference<Context> contextWeakReference;

    public RequestLicenseTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public Integer doInBackground(Object... params) {
        Context context = contextWeakReference.get();
        if (context == null) {
            return -7;
        }
        try {
            EffectResourceHelper effectResourceHelper = new EffectResourceHelper(context);
            EffectLicenseHelper licenseHelper = EffectLicenseHelper.getInstance(context);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 means OpenGL
            // ES 3.0. For example, 0x30002 passes and 0x20000 does not.
            boolean supportEs30 = configurationInfo.reqGlEsVersion >= 0x30000;
            String licensePath = licenseHelper.getLicensePath();
            RenderManager manager = new RenderManager();
            int ret = manager.init(context, effectResourceHelper.getModelPath(), licensePath, true,
                    licenseHelper.getLicenseMode() == EffectLicenseProvider.LICENSE_MODE_ENUM.ONLINE_LICENSE, supportEs30 ? 1 : 0);
            // The license path is refreshed only in online license mode, and only when init
            // returns something other than 0, -11 or 1.
            if (ret != 0 && ret != -11 && ret != 1 && licenseHelper.getLicenseMode() == EffectLicenseProvider.LICENSE_MODE_ENUM.ONLINE_LICENSE) {
                // 在线授权模式下初始化失败，更新授权文件路径
                licenseHelper.updateLicensePath();
            }
            // Success is read from the helper after init and any path update, so ret itself does
            // not decide the result.
            boolean result = licenseHelper.getLastErrorCode() == 0;
            if (!result) {
                return -7;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -7;
        }
        return 0;
    }

    @Override
    public boolean isSuccess(Integer integer) {
        // Only exactly 0 counts as success, so -7 stops a chain here.
        return integer != null && integer == 0;
    }
}
