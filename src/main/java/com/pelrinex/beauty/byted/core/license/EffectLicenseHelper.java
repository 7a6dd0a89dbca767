package com.pelrinex.beauty.byted.core.license;

import android.content.Context;
import android.util.Base64;

import com.pelrinex.beauty.api.vo.PLVBeautyInitParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Online licence: requests the licence from the licence server with the init param's key (the
 * request signed with its secret: HMAC-SHA256 of key + timestamp + package name) and keeps the
 * licence file it answers with. A licence is held in memory for this process only; every failed
 * request leaves none.
 */
public class EffectLicenseHelper implements EffectLicenseProvider {
    public static final String LICENSE_URL = "https://effect-license.example/license/online";
    public static final int ERROR_NO_KEY = -1;
    public static final int ERROR_REQUEST = -2;
    public static final int ERROR_REFUSED = -3;
    private static final String LICENSE_FILE = "effect_online.licbag";

    private static PLVBeautyInitParam initParam;
    private static EffectLicenseHelper instance;

    private final Context context;
    private volatile String licensePath;
    private volatile int lastErrorCode = 0;

    private EffectLicenseHelper(Context context) {
        this.context = context;
    }

    public static synchronized EffectLicenseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EffectLicenseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static void setInitParam(PLVBeautyInitParam param) {
        initParam = param;
    }

    @Override
    public LICENSE_MODE_ENUM getLicenseMode() {
        return LICENSE_MODE_ENUM.ONLINE_LICENSE;
    }

    @Override
    public synchronized String getLicensePath() {
        if (licensePath != null) {
            return licensePath;
        }
        return updateLicensePath();
    }

    @Override
    public synchronized String updateLicensePath() {
        licensePath = null;
        final PLVBeautyInitParam param = initParam;
        if (param == null || param.licenseKey == null || param.licenseSecret == null) {
            lastErrorCode = ERROR_NO_KEY;
            return null;
        }
        try {
            final String timestamp = String.valueOf(System.currentTimeMillis());
            final JSONObject request = new JSONObject()
                    .put("key", param.licenseKey)
                    .put("package", context.getPackageName())
                    .put("timestamp", timestamp)
                    .put("sign", sign(param.licenseSecret, param.licenseKey + timestamp + context.getPackageName()));
            final HttpURLConnection connection = (HttpURLConnection) new URL(LICENSE_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                }
            }
            connection.disconnect();
            final JSONObject reply = new JSONObject(body.toString("UTF-8"));
            if (status != HttpURLConnection.HTTP_OK || reply.optInt("code", -1) != 0 || reply.optString("data").isEmpty()) {
                lastErrorCode = ERROR_REFUSED;
                return null;
            }
            final File file = new File(context.getFilesDir(), LICENSE_FILE);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(reply.getString("data"), Base64.DEFAULT));
            }
            licensePath = file.getAbsolutePath();
            lastErrorCode = 0;
            return licensePath;
        } catch (Exception e) {
            e.printStackTrace();
            lastErrorCode = ERROR_REQUEST;
            return null;
        }
    }

    @Override
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    private static String sign(String secret, String text) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        final StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
