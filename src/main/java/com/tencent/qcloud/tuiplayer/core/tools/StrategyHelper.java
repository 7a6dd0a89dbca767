/*
 * Turns TUIVideoSource models into PlaylistItems for preloading, fills a TUIFileVideoInfo from a
 * player event Bundle, and compares two sources. convertModels and convertModel return null for
 * null input. Each built item gets, in order, a cache key from the native generateCacheKey applied
 * to the source's identity hash, the strategy's pre-download size, the handler, and last a
 * resolution resolved by the config manager.
 */
package com.tencent.qcloud.tuiplayer.core.tools;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIFileVideoInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIImageSpriteInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIKeyFrameInfo;
import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;
import com.tencent.qcloud.tuiplayer.core.config.PlayerConfigManager;
import com.tencent.qcloud.tuiplayer.core.model.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class StrategyHelper {

    public static native String generateCacheKey(String string);


    public static List<PlaylistItem> convertModels(List<TUIVideoSource> sources, PlayerConfigManager configManager, int preloadType, Handler handler) {
        if (sources == null) {
            return null;
        }

        List<PlaylistItem> playlistItems = new ArrayList<>();
        // Null elements are skipped, so the result can be shorter than the input; an empty input
        // gives an empty list.
        for (TUIVideoSource source : sources) {
            PlaylistItem playlistItem = convertModel(source, configManager, preloadType, handler);
            if (playlistItem != null) {
                playlistItems.add(playlistItem);
            }
        }
        return playlistItems;
    }

    public static PlaylistItem convertModel(TUIVideoSource source, PlayerConfigManager configManager, int preloadType, Handler handler) {
        if (source == null) {
            return null;
        }

        String cacheKey = getCacheKey(source);
        PlaylistItem playlistItem = new PlaylistItem(cacheKey, source);
        playlistItem.setPreloadType(preloadType);
        playlistItem.setPreDownloadSize(configManager.getStrategy().mPreDownloadSize);
        playlistItem.setHandler(handler);
        // Replaces the default with the resolution the config manager resolves for this item.
        playlistItem.setResolution(configManager.resolveResolution(playlistItem));
        return playlistItem;
    }

    public static TUIFileVideoInfo toFileVideoInfo(Bundle data) {
        if (data == null) {
            TUIPlayerLog.w("StrategyHelper", "parseVideoInfoFromData with a null data");
            return null;
        }
        TUIFileVideoInfo videoInfo = new TUIFileVideoInfo();
        videoInfo.setUrl(data.getString("EVT_PLAY_URL"));
        videoInfo.setCoverUrl(data.getString("EVT_PLAY_COVER_URL"));
        videoInfo.setPlayName(data.getString("EVT_PLAY_NAME"));
        videoInfo.setPlayDescription(data.getString("EVT_PLAY_DESCRIPTION"));
        // A missing duration reads as 0.
        videoInfo.setDuration(data.getInt("EVT_PLAY_DURATION", 0));
        String webVttUrl = data.getString("EVT_IMAGESPRIT_WEBVTTURL");
        ArrayList<String> spriteImagesUrls = data.getStringArrayList("EVT_IMAGESPRIT_IMAGEURL_LIST");
        // Sprite info is set only when the WebVTT URL is non-empty and the image list exists.
        if (!TextUtils.isEmpty(webVttUrl) && spriteImagesUrls != null) {
            videoInfo.setSpriteInfo(new TUIImageSpriteInfo(webVttUrl, spriteImagesUrls));
        }

        List<String> keyFrameDescList = data.getStringArrayList("EVT_KEY_FRAME_CONTENT_LIST");
        float[] keyFrameTimeList = data.getFloatArray("EVT_KEY_FRAME_TIME_LIST");
        if (keyFrameDescList != null && keyFrameTimeList != null) {
            // Pairs times and descriptions by index and stops at the shorter list, so 3 times and
            // 2 descriptions give 2 entries.
            List<TUIKeyFrameInfo> keyFrameInfoList = new ArrayList<>(keyFrameTimeList.length);
            for (int i = 0; i < keyFrameTimeList.length && i < keyFrameDescList.size(); i++) {
                keyFrameInfoList.add(new TUIKeyFrameInfo(keyFrameTimeList[i], keyFrameDescList.get(i)));
            }
            videoInfo.setTuiKeyFrameInfoList(keyFrameInfoList);
        }
        videoInfo.setDrmType(data.getString("EVT_DRM_TYPE"));
        return videoInfo;
    }

    /**
     * The key comes from object identity, not content, so sources with equal content need not
     * share a key; identity hash codes can also coincide for distinct objects.
     */
    public static String getCacheKey(TUIVideoSource source) {
        return generateCacheKey(String.valueOf(System.identityHashCode(source)));
    }

    /**
     * A non-empty videoURL on source1 decides alone, by string equality with source2's URL.
     * Otherwise both fileids must be non-empty and match, along with appid. For example, source1
     * with an empty URL, fileid "a" and appid 1 matches source2 with fileid "a" and appid 1,
     * whatever URL source2 has.
     */
    public static boolean isSameSource(TUIVideoSource source1, TUIVideoSource source2) {
        if (source1 == null || source2 == null) {
            return false;
        }
        if (!TextUtils.isEmpty(source1.videoURL)) {
            return TextUtils.equals(source1.videoURL, source2.videoURL);
        } else if (!TextUtils.isEmpty(source1.fileid) && !TextUtils.isEmpty(source2.fileid)) {
            return source1.appid == source2.appid && TextUtils.equals(source1.fileid, source2.fileid);
        } else {
            return false;
        }
    }
}
