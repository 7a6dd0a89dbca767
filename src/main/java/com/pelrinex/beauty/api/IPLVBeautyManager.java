/*
 * The module's contract, as a caller sees it: register init callbacks, set the init parameter,
 * call init, then call setup and, once it reports success, choose filters and beauty options and
 * push camera frames through one of the process methods. Release and destroy end its use. The
 * types named in the signatures carry the data: options with their intensities, the frame
 * description and the resource and licence settings.
 */
package com.pelrinex.beauty.api;

import android.content.Context;

import com.pelrinex.beauty.api.options.PLVBeautyOption;
import com.pelrinex.beauty.api.options.PLVFilterOption;
import com.pelrinex.beauty.api.vo.PLVBeautyInitParam;
import com.pelrinex.beauty.api.vo.PLVBeautyProcessParam;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Beauty-effect module: init on the main thread, setup/process/release on the OpenGL thread.
 */
public interface IPLVBeautyManager {

    String getVersion();

    boolean isBeautySupport();

    /**
     * Only a weak reference is passed, so the caller must keep its own strong reference to the
     * callback, or it can be collected before init finishes.
     */
    void addInitCallback(WeakReference<InitCallback> initCallback);

    void init(Context context);

    void setup(SetupCallback setupCallback);

    void destroy();

    void release();

    /**
     * The list's element type is open, so a module can return its own PLVFilterOption subclass,
     * the kind that sets NO_EFFECT_OPTION.
     */
    List<? extends PLVFilterOption> getSupportFilterOption();

    void setFilterOption(PLVFilterOption filterOption);

    void setInitParam(PLVBeautyInitParam param);

    boolean isBeautyOptionSupport(PLVBeautyOption beautyOption);

    void updateBeautyOption(PLVBeautyOption beautyOption);

    void removeBeautyOption(PLVBeautyOption beautyOption);

    void clearBeautyOption();

    /**
     * The result goes into the ByteBuffer the caller supplies, so the caller sizes it for the
     * frame.
     */
    void processTextureOesToRgba(int oesTexture, ByteBuffer rgbaByteBuffer, PLVBeautyProcessParam processParam);

    /**
     * Each conversion has two forms: this one returns an int, while the void form below takes the
     * destination texture from the caller.
     */
    int processTextureOesTo2d(int oesTexture, PLVBeautyProcessParam processParam);

    int processTexture2dTo2d(int texture2d, PLVBeautyProcessParam processParam);

    void processTextureOesTo2d(int oesTexture, int texture2d, PLVBeautyProcessParam processParam);

    void processTexture2dTo2d(int src2dTexture, int dst2dTexture, PLVBeautyProcessParam processParam);

    void setCameraFacing(boolean isFront);

    interface InitCallback {
        void onStartInit();

        /**
         * 0 ready; -2 no write permission; -4 a resource could not be fetched or copied; -7 licence
         * refused; -8 unsupported CPU ABI; -9 destroyed.
         */
        void onFinishInit(Integer code);
    }

    interface SetupCallback {
        void onSetup(boolean success);
    }
}
