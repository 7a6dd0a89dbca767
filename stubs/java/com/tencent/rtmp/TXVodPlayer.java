// Stand-in for the player SDK's VOD player (com.tencent.rtmp.TXVodPlayer). It decodes and renders
// nothing: startVodPlay loads the start of the media from its URL on a worker thread, then reports
// prepared (2013) and, with auto play, play begin (2004) to its listener on the main thread, or a
// network error (-2301) when the media can't be read. The duration comes from the media (an HLS
// playlist's #EXTINF lines, or a CBR MP3's bitrate and length); while playing it reports progress
// (2005) every second and the end (2006) at that duration. Play state, position and settings are
// kept as given. No native code is loaded.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tencent.liteav.txcplayer.model.TXSubtitleRenderModel;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TXVodPlayer {
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_VOD_PLAY_PREPARED = 2013;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    private static final int PROGRESS_INTERVAL_MS = 1000;
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;
    /** How much of the media is read before the player reports prepared. */
    private static final int HEAD_BYTES = 64 * 1024;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TXTrackInfo> subtitleTracks = new ArrayList<>();
    private ITXVodPlayListener listener;
    private TXVodPlayConfig config;
    private TXCloudVideoView playerView;
    private String playUrl;
    private boolean autoPlay = true;
    private boolean loop;
    private boolean mute;
    private boolean prepared;
    private boolean playing;
    private float startTime;
    private float position;
    /** In seconds, 0 while unknown. */
    private float duration;
    private float rate = 1.0f;
    private float audioNormalization = 1.0f;
    private int bitrateIndex = -1;
    private int renderMode;
    private int volume = 100;
    /** Counts starts and stops, so the load result of an earlier start is dropped. */
    private int session;

    public TXVodPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXVodPlayConfig config) {
        this.config = config;
    }

    public int startVodPlay(final String url) {
        final int id = ++session;
        playUrl = url;
        prepared = false;
        playing = false;
        position = startTime;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bundle param = new Bundle();
                param.putString("EVT_PLAY_URL", url);
                int event;
                try {
                    float seconds = readHead(url);
                    event = PLAY_EVT_VOD_PLAY_PREPARED;
                    param.putFloat("EVT_PLAY_DURATION", seconds);
                    param.putString("EVT_MSG", "prepared, duration " + seconds + " s");
                } catch (IOException e) {
                    event = PLAY_ERR_NET_DISCONNECT;
                    param.putString("EVT_MSG", "media load failed: " + e);
                }
                final int result = event;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(id, result, param);
                    }
                });
            }
        }, "TXVodPlayerLoader");
        loader.setDaemon(true);
        loader.start();
        return 0;
    }

    /**
     * Play by file id needs the play-info service, which this machine doesn't have: reported as a
     * network error; a params object that carries a URL plays that URL.
     */
    public int startVodPlay(TXPlayInfoParams params) {
        if (params.getUrl() != null) {
            return startVodPlay(params.getUrl());
        }
        final int id = ++session;
        final Bundle param = new Bundle();
        param.putString("EVT_MSG", "no play info for file " + params.getFileId());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoaded(id, PLAY_ERR_NET_DISCONNECT, param);
            }
        });
        return 0;
    }

    private void onLoaded(int id, int event, Bundle param) {
        if (id != session) {
            return;
        }
        prepared = event == PLAY_EVT_VOD_PLAY_PREPARED;
        duration = param.getFloat("EVT_PLAY_DURATION");
        // With auto play it plays from here on, unless the listener pauses or stops it on prepared.
        playing = prepared && autoPlay;
        notifyEvent(event, param);
        if (playing && id == session) {
            notifyEvent(PLAY_EVT_PLAY_BEGIN, new Bundle());
            mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        }
    }

    /** One second of play: progress, and the end once the position reaches the duration. */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            position += rate * PROGRESS_INTERVAL_MS / 1000f;
            boolean ended = duration > 0 && position >= duration;
            if (ended) {
                position = duration;
                playing = false;
            }
            Bundle progress = new Bundle();
            progress.putInt("EVT_PLAY_PROGRESS_MS", (int) (position * 1000));
            progress.putInt("EVT_PLAY_DURATION_MS", (int) (duration * 1000));
            progress.putInt("EVT_PLAYABLE_DURATION_MS", (int) (duration * 1000));
            notifyEvent(PLAY_EVT_PLAY_PROGRESS, progress);
            if (ended) {
                notifyEvent(PLAY_EVT_PLAY_END, new Bundle());
            } else if (playing) {
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private void notifyEvent(int event, Bundle param) {
        if (listener != null) {
            listener.onPlayEvent(this, event, param);
        }
    }

    /** Reads the start of the media and returns its duration in seconds (0 when unknown). */
    private static float readHead(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            byte[] head = new byte[HEAD_BYTES];
            int total = 0;
            int n;
            while (total < HEAD_BYTES && (n = in.read(head, total, HEAD_BYTES - total)) > 0) {
                total += n;
            }
            return mediaDuration(head, total, connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    private static float mediaDuration(byte[] head, int size, long length) {
        String text = new String(head, 0, size, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (text.startsWith("#EXTM3U")) {
            float seconds = 0;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("#EXTINF:([0-9.]+)").matcher(text);
            while (m.find()) {
                seconds += Float.parseFloat(m.group(1));
            }
            return seconds;
        }
        int offset = 0;
        if (text.startsWith("ID3") && size > 10) {
            offset = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        // An MPEG-1 layer III frame header gives the bitrate of a CBR MP3.
        if (offset + 4 <= size && (head[offset] & 0xff) == 0xff && (head[offset + 1] & 0xfe) == 0xfa) {
            int kbps = MP3_KBPS[Math.min((head[offset + 2] >> 4) & 0x0f, MP3_KBPS.length - 1)];
            if (kbps > 0 && length > offset) {
                return (length - offset) * 8f / (kbps * 1000);
            }
        }
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        session++;
        prepared = false;
        playing = false;
        mainHandler.removeCallbacks(progressTick);
        position = 0;
        return 0;
    }

    public void pause() {
        playing = false;
        mainHandler.removeCallbacks(progressTick);
    }

    public void resume() {
        if (prepared && !playing) {
            playing = true;
            mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seek(float time) {
        position = time;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isLoop() {
        return loop;
    }

    public float getCurrentPlaybackTime() {
        return position;
    }

    public float getDuration() {
        return duration;
    }

    public float getBufferDuration() {
        return 0;
    }

    public float getPlayableDuration() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public List<TXBitrateItem> getSupportedBitrates() {
        return new ArrayList<>();
    }

    public int getBitrateIndex() {
        return bitrateIndex;
    }

    public void setBitrateIndex(int index) {
        bitrateIndex = index;
    }

    public List<TXTrackInfo> getAudioTrackInfo() {
        return new ArrayList<>();
    }

    public List<TXTrackInfo> getSubtitleTrackInfo() {
        return new ArrayList<>(subtitleTracks);
    }

    /** An added subtitle is an external track. */
    public void addSubtitleSource(String url, String name, String mimeType) {
        TXTrackInfo track = new TXTrackInfo();
        track.name = name;
        track.isInternal = false;
        subtitleTracks.add(track);
    }

    public void selectTrack(int trackIndex) {
    }

    public void deselectTrack(int trackIndex) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setSurface(Surface surface) {
    }

    public void setSubtitleView(TXSubtitleView view) {
    }

    public void setSubtitleStyle(TXSubtitleRenderModel renderModel) {
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setRenderRotation(int rotation) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setAudioPlayoutVolume(int volume) {
        this.volume = volume;
    }

    /** Declared here, where the kit looks it up by reflection. */
    public void setAudioNormalization(float value) {
        audioNormalization = value;
    }

    public boolean setRequestAudioFocus(boolean requestFocus) {
        return true;
    }

    public boolean enableHardwareDecode(boolean enable) {
        return enable;
    }

    public void setStringOption(String key, Object value) {
    }

    public void setToken(String token) {
    }

    public void snapshot(TXLivePlayer.ITXSnapshotListener listener) {
    }

    public void attachTRTC(Object trtcCloud) {
    }

    public void detachTRTC() {
    }
}
