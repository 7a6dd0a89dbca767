package com.tencent.qcloud.tuiplayer.core.impl;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.qcloud.tuiplayer.core.api.anno.TUIResumeModeParam;
import com.tencent.qcloud.tuiplayer.core.api.ui.player.ITUIPlayer;
import com.tencent.qcloud.tuiplayer.core.model.MediaInfo;
import com.tencent.qcloud.tuiplayer.core.observer.PlayerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps playback positions so an item can resume where it stopped. Mode 1 keeps a single entry and
 * mode 2 keeps one entry per cache key.
 */
public class TUIResumeDataController {
    private static final String TAG = "TUIResumeDataController";
    // only the most recently recorded item can be resumed
    private static final int TUI_RESUME_MODE_LAST_BREAK = 1;
    // every recorded item can be resumed
    private static final int TUI_RESUME_MODE_BREAK_ALL = 2;
    private int resumeMode;
    private MediaInfo resumeData;
    private final Map<String, MediaInfo> resumeDataMap = new HashMap<>();
    private final Object lock = new Object();

    public TUIResumeDataController(@TUIResumeModeParam int resumeMode) {
        this.resumeMode = resumeMode;
    }

    public void setResumeMode(@TUIResumeModeParam int resumeMode) {
        if (resumeMode != this.resumeMode) {
            LiteavLog.i(TAG, TAG + " hold resumeMode changed, "
                    + "org:" + this.resumeMode + ",new:" + resumeMode);
            // Changing the mode drops all recorded data, so entries saved under one mode are never
            // read under the other.
            synchronized (lock) {
                this.resumeMode = resumeMode;
                this.resumeData = null;
                this.resumeDataMap.clear();
            }
        }
    }

    /**
     * The player must be a PlayerContext. Its own resume record is preferred, and a fresh
     * position snapshot is taken only when that record is null. Modes other than 1 and 2
     * record nothing.
     */
    public void saveResumeData(ITUIPlayer player, String key) {
        synchronized (lock) {
            if (resumeMode == TUI_RESUME_MODE_LAST_BREAK) {
                MediaInfo resumeData = ((PlayerContext) player).getResumeData();
                if (resumeData == null) {
                    resumeData = createResumeData(player);
                }
                // The key is stored as the name so getResumeData can match it in mode 1.
                resumeData.setName(key);
                this.resumeData = resumeData;
                LiteavLog.i(TAG, "judgeRecord,mode:" + this.resumeMode
                        + ",cacheKey:" + key + ",recordTime:" + resumeData.getPosition());
            } else if (resumeMode == TUI_RESUME_MODE_BREAK_ALL) {
                MediaInfo resumeData = ((PlayerContext) player).getResumeData();
                if (resumeData == null) {
                    resumeData = createResumeData(player);
                }
                resumeData.setName(key);
                resumeDataMap.put(key, resumeData);
                LiteavLog.i(TAG, "judgeRecord,mode:" + this.resumeMode
                        + ",cacheKey:" + key + ",recordTime:" + resumeData.getPosition());
            }
        }
    }

    // records the position only while playback is under way and not within 0.5s of the end
    private MediaInfo createResumeData(ITUIPlayer player) {
        MediaInfo resumeData = new MediaInfo();
        float currentTime = player.getCurrentPlayTime();
        float totalTime = player.getDuration();
        float timeDiff = totalTime - currentTime;
        // The time is stored as the position. For example, at 59.6 of 60 the difference is 0.4,
        // so nothing is recorded. A time of 0 is never recorded either.
        if (currentTime != 0 && totalTime != 0 && timeDiff > 0.5f) {
            resumeData.setPosition(player.getCurrentPlayTime());
        }
        return resumeData;
    }

    @Nullable
    public MediaInfo getResumeData(String key) {
        synchronized (lock) {
            LiteavLog.i(TAG, "getResumeData,mode:" + resumeMode + ",cacheKey:" + key);
            MediaInfo resumeData = null;
            // Mode 1 returns the single entry only when its name equals the key, and null
            // otherwise. Any other mode reads the map, which is filled only in mode 2.
            if (resumeMode == TUI_RESUME_MODE_LAST_BREAK) {
                if (this.resumeData != null && TextUtils.equals(this.resumeData.getName(), key)) {
                    LiteavLog.i(TAG, "getResumeData,mLastRecordResumeData:" + this.resumeData.getPosition());
                    return this.resumeData;
                }
            } else {
                resumeData = resumeDataMap.get(key);
                LiteavLog.i(TAG, "getResumeData,mLastRecordResumeData:"
                        + (resumeData != null ? resumeData.getPosition() : "null"));
            }
            return resumeData;
        }
    }
}
