/*
 * Fetches play info for one request over HTTP GET from a getplayinfo v4 endpoint and reports the
 * body and headers, or failure, to a listener. buildRequestUrl chooses the host and builds the
 * query. createConnection turns that URL into a connection. run loops over attempts, asking
 * request.switchHost after each failure whether to try again. Each attempt rebuilds the URL, which
 * moves hostIndex forward. The request object's hostList, hostIndex and overlayKeyInfo are shared
 * state that this task fills in and mutates across attempts.
 */
package com.tencent.liteav.txcvodplayer.http;

import android.text.TextUtils;

import com.tencent.liteav.base.Log;
import com.tencent.liteav.base.util.HttpDnsUtil;
import com.tencent.liteav.base.util.LiteavLog;
import com.tencent.liteav.txcplayer.common.PlayerGlobalConfig;
import com.tencent.liteav.txcvodplayer.cache.PlayInfoCache;
import com.tencent.liteav.txcvodplayer.hlsencoder.TXCHLSEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

final class PlayInfoFetchTask implements Runnable {

    private String requestUrl;

    /**
     * Set back to true after a success and cleared after an SSL peer verification failure, so the
     * next attempt falls back to plain DNS.
     */
    private boolean useHttpDns;

    public final HttpUrlClient client;

    public final HttpUrlClient.ResponseListener listener;

    public final PlayInfoRequest request;

    public PlayInfoFetchTask(HttpUrlClient httpUrlClient, HttpUrlClient.ResponseListener responseListener, PlayInfoRequest playInfoRequest) {
        this.client = httpUrlClient;
        this.listener = responseListener;
        this.request = playInfoRequest;
        this.useHttpDns = true;
    }

    private String buildRequestUrl() {
        String host = PlayInfoRequest.customHost;
        if (TextUtils.isEmpty(host)) {
            // A non-empty list means an earlier call built it, so this call moves to the next
            // host. With three hosts, calls one to three use indices 0, 1 and 2, and the fourth
            // call reaches 3, which equals the size.
            if (this.request.hostList != null && this.request.hostList.size() != 0) {
                // every candidate host has already been tried
                if (++this.request.hostIndex == this.request.hostList.size()) {
                    return "";
                }
            } else {
                // On the first call the candidates are ordered as configured hosts, then the
                // cached host, then the defaults.
                this.request.hostList = new ArrayList<>();
                List<String> configHosts = PlayerGlobalConfig.getPlayInfoHosts();
                if (configHosts != null && configHosts.size() > 0) {
                    this.request.hostList.addAll(configHosts);
                }
                String cachedHost = PlayInfoCache.getInstance().getCachedHost();
                if (!TextUtils.isEmpty(cachedHost)) {
                    this.request.hostList.add(cachedHost);
                }
                for (String defaultHost : PlayInfoRequest.DEFAULT_HOSTS) {
                    // Skips a default that is already listed, so a cached host equal to a default
                    // is not tried twice.
                    if (!this.request.hostList.contains(defaultHost)) {
                        this.request.hostList.add(defaultHost);
                    }
                }
                this.request.hostIndex = 0;
            }
            // With customHost set, the list and index are left untouched and every attempt targets
            // that one host.
            host = this.request.hostList.get(this.request.hostIndex);
        }
        String baseUrl = String.format(Locale.ROOT, "%s/%d/%s", "https://" + host + "/getplayinfo/v4",
                this.request.playInfoParams.getAppId(), this.request.playInfoParams.getFileId());
        String query;
        // A query string is built only when a pSign is present; otherwise the bare path is
        // requested.
        if (this.request.playInfoParams.getPSign() != null) {
            String pSign = this.request.playInfoParams.getPSign();
            String pcfg = null;
            String playContext = null;
            StringBuilder builder = new StringBuilder();
            builder.append("subversion=1&");
            if (!TextUtils.isEmpty(pcfg)) {
                builder.append("pcfg=" + pcfg + "&");
            }
            if (!TextUtils.isEmpty(pSign)) {
                builder.append("psign=" + pSign + "&");
            }
            // A cached key pair for this app and file is reused, so repeated requests send the
            // same overlay key; a fresh key and IV are generated only when none is cached.
            PlayInfoRequest.OverlayKeyInfo keyInfo = PlayInfoCache.getInstance().getOverlayKeyInfo(
                    this.request.playInfoParams.getAppId(), this.request.playInfoParams.getFileId());
            this.request.overlayKeyInfo = keyInfo;
            if (keyInfo == null || TextUtils.isEmpty(keyInfo.overlayKey)) {
                this.request.overlayKeyInfo = new PlayInfoRequest.OverlayKeyInfo();
                this.request.overlayKeyInfo.overlayKey = TXCHLSEncoder.generateKey();
                this.request.overlayKeyInfo.overlayIv = TXCHLSEncoder.generateKey();
            }
            LiteavLog.i("TXCPlayInfoProtocolV4",
                    "V4 protocol send request fileId : " + this.request.playInfoParams.getFileId());
            // Encryption runs only when no ciphered key is stored yet, so cached info that already
            // carries ciphered values is sent as it is.
            if (TextUtils.isEmpty(this.request.overlayKeyInfo.cipheredOverlayKey)) {
                this.request.overlayKeyInfo.cipheredOverlayKey = TXCHLSEncoder.encryptKey(this.request.overlayKeyInfo.overlayKey);
                this.request.overlayKeyInfo.cipheredOverlayIv = TXCHLSEncoder.encryptKey(this.request.overlayKeyInfo.overlayIv);
            }
            String keyId = "";
            if (!TextUtils.isEmpty(this.request.overlayKeyInfo.cipheredOverlayKey)
                    && !TextUtils.isEmpty(this.request.overlayKeyInfo.cipheredOverlayIv)) {
                // keyId becomes "1" only when both ciphered values are non-empty; otherwise none
                // of the three key parameters are added.
                keyId = "1";
            }
            if (!TextUtils.isEmpty(keyId)) {
                builder.append("cipheredOverlayKey=");
                builder.append(this.request.overlayKeyInfo.cipheredOverlayKey);
                builder.append("&");
                builder.append("cipheredOverlayIv=");
                builder.append(this.request.overlayKeyInfo.cipheredOverlayIv);
                builder.append("&");
                builder.append("keyId=");
                builder.append(keyId);
                builder.append("&");
            }
            if (!TextUtils.isEmpty(playContext)) {
                builder.append("context=" + playContext + "&");
            }
            // drop the trailing '&'
            if (builder.length() > 1) {
                // In this branch the builder always starts with "subversion=1&", so the check
                // always passes and exactly one trailing ampersand is removed.
                builder.deleteCharAt(builder.length() - 1);
            }
            query = builder.toString();
        } else {
            query = null;
        }
        String url;
        if (!TextUtils.isEmpty(query)) {
            url = baseUrl + "?" + query;
        } else {
            url = baseUrl;
        }
        LiteavLog.d("TXCPlayInfoProtocolV4", "request url: " + url);
        return url;
    }

    private URLConnection createConnection() throws IOException {
        // Kept in a field so the failure logs in run can show the URL that was tried.
        this.requestUrl = buildRequestUrl();
        if (TextUtils.isEmpty(this.requestUrl)) {
            LiteavLog.w("TXCHttpURLClient", "requestUrlStr is empty!");
            // An empty URL means every listed host has been tried; run treats the null as the end
            // of its attempts.
            return null;
        }
        URL url = new URL(this.requestUrl);
        if (this.useHttpDns) {
            try {
                // HTTP DNS is tried first, and any exception from it falls through to a plain
                // openConnection on the same URL.
                return HttpDnsUtil.createConnectionUseCustomHttpDNS(this.requestUrl, url.getHost());
            } catch (Exception e) {
                LiteavLog.w("TXCHttpURLClient", "createConnectionUseCustomHttpDNS failed. error: " + Log.getStackTraceString(e));
            }
        }
        return url.openConnection();
    }

    @Override
    public final void run() {
        boolean retry = true;
        while (retry) {
            BufferedReader bufferedReader = null;
            try {
                URLConnection connection = createConnection();
                if (connection == null) {
                    // The break still passes through finally with retry true, so switchHost is
                    // consulted and, if it returns false, onFailure is called before the loop
                    // exits.
                    break;
                }
                // Both connecting and reading give up after 15 seconds, surfacing as an
                // IOException that leads to a host switch.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                if (inputStream == null) {
                    if (this.listener != null) {
                        this.listener.onFailure();
                    }
                    // Ends the task at once without trying another host.
                    return;
                }
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                    // Lines are rejoined with "\n", so the body passed on ends with a newline
                    // whatever line endings the server used.
                    sb.append("\n");
                }
                this.useHttpDns = true;
                if (this.listener != null) {
                    this.listener.onSuccess(sb.toString(), HttpUrlClient.parseHeaders(connection.getHeaderFields()));
                }
                // Clearing retry here makes the finally block skip switchHost, so a successful
                // response never changes the host.
                retry = false;
            } catch (SSLPeerUnverifiedException e) {
                LiteavLog.w("TXCHttpURLClient", "playcgi get failed SSLPeerUnverifiedException. url: " + this.requestUrl + "error: " + Log.getStackTraceString(e));
                // Only the SSL failure turns HTTP DNS off; other IOExceptions keep the current DNS
                // choice for the next attempt.
                this.useHttpDns = false;
            } catch (IOException e) {
                LiteavLog.w("TXCHttpURLClient", "playcgi get failed. url: " + this.requestUrl + " error: " + Log.getStackTraceString(e));
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
                // After any failed attempt, switchHost alone decides whether the loop runs again.
                // A true result lets the next pass rebuild the URL, and a false result reports
                // failure once and stops.
                if (retry && !this.request.switchHost()) {
                    LiteavLog.w("TXCHttpURLClient", "http retry request failed, no switch host!");
                    if (this.listener != null) {
                        this.listener.onFailure();
                    }
                    retry = false;
                }
            }
        }
    }
}
