// Stand-in for the ByteDance effect SDK's renderer (com.bytedance.labcv.effectsdk.RenderManager), a
// native engine that is not rebuilt here. init needs the model folder and a licence file; the
// stand-in cannot verify a licence of the vendor, so it refuses every one (LICENSE_INVALID), and,
// as in the engine, every call before a successful init answers NOT_INITIALIZED and draws nothing:
// the output texture keeps its id and size.
package com.bytedance.labcv.effectsdk;

import android.content.Context;

import java.io.File;

public class RenderManager {
    public static final int NOT_INITIALIZED = -3;
    public static final int MODEL_MISSING = -5;
    public static final int LICENSE_INVALID = -6;

    public int init(Context context, String modelPath, String licensePath, boolean useBuiltinSensor,
                    boolean isOnlineLicense, int openGlVersion) {
        if (modelPath == null || !new File(modelPath).isDirectory()) {
            return MODEL_MISSING;
        }
        return LICENSE_INVALID;
    }

    public int setFilter(String path) {
        return NOT_INITIALIZED;
    }

    public int updateIntensity(float intensity) {
        return NOT_INITIALIZED;
    }

    public int setComposerNodes(String[] nodePaths) {
        return NOT_INITIALIZED;
    }

    public int updateComposerNodes(String nodePath, String key, float value) {
        return NOT_INITIALIZED;
    }

    public int setCameraPosition(boolean front) {
        return NOT_INITIALIZED;
    }

    public int processTexture(int srcTexture, int dstTexture, int width, int height,
                              BytedEffectConstants.Rotation rotation, long timestamp) {
        return NOT_INITIALIZED;
    }

    public void release() {
    }
}
