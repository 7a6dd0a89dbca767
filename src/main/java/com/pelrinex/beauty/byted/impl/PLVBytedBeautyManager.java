/*
 * Connects the beauty-effect engine to the IPLVBeautyManager interface. On the main thread, init
 * checks the app's CPU ABI and starts an async task chain: write permission, unzip, resource
 * fetches, option validation and license request. The chain's start and finish are broadcast to
 * weakly held init callbacks. init also builds the EffectManager and two ImageUtil helpers. setup
 * and release then run on the GL thread to create and free engine state. Each frame call wraps its
 * textures in a TextureSet and goes through processInner, which first pushes pending option
 * changes from the shared handler singleton into the engine. It then processes directly, or
 * rotates and flips into an intermediate texture, processes it, and applies the reverse transform.
 */
package com.pelrinex.beauty.byted.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.pelrinex.beauty.api.IPLVBeautyManager;
import com.pelrinex.beauty.api.anno.OpenGLThread;
import com.pelrinex.beauty.api.options.PLVBeautyOption;
import com.pelrinex.beauty.api.options.PLVFilterOption;
import com.pelrinex.beauty.api.resource.BaseResource;
import com.pelrinex.beauty.api.vo.PLVBeautyInitParam;
import com.pelrinex.beauty.api.vo.PLVBeautyProcessParam;
import com.pelrinex.beauty.byted.core.effect.EffectManager;
import com.pelrinex.beauty.byted.core.effect.EffectResourceHelper;
import com.pelrinex.beauty.byted.core.license.EffectLicenseHelper;
import com.pelrinex.beauty.byted.core.util.ImageUtil;
import com.pelrinex.beauty.byted.core.util.OrientationSensor;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOption;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOptionHandler;
import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOptionHandler;
import com.pelrinex.beauty.byted.impl.task.IPLVAsyncTask;
import com.pelrinex.beauty.byted.impl.task.PLVAsyncTaskChain;
import com.pelrinex.beauty.byted.impl.task.impl.PLVCheckWritePermissionTask;
import com.pelrinex.beauty.byted.impl.task.impl.PLVResourceFetchTask;
import com.pelrinex.beauty.byted.impl.task.impl.PLVValidateBeautyOptionTask;
import com.pelrinex.beauty.byted.impl.task.impl.PLVValidateFilterOptionTask;
import com.pelrinex.beauty.byted.impl.task.impl.RequestLicenseTask;
import com.pelrinex.beauty.byted.impl.task.impl.UnzipTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PLVBytedBeautyManager implements IPLVBeautyManager {
    /**
     * Returned unchanged by getVersion; it is a fixed string, not read from the loaded resources.
     */
    private static final String BEAUTY_RESOURCE_VERSION = "4.4.2";
    /**
     * Callbacks are held weakly so registering does not keep the caller alive; cleared references
     * are dropped lazily the next time callInitCallback walks the list.
     */
    private final List<WeakReference<InitCallback>> initCallbackList = new ArrayList<>();
    @Nullable
    private Boolean isAppCpuAbiSupport = null;
    @Nullable
    private volatile EffectManager effectManager;
    @Nullable
    private volatile ImageUtil processImageUtil, externalImageUtil;

    @Nullable
    private PLVAsyncTaskChain taskChain;
    @Nullable
    private List<? extends BaseResource> resources;
    @Nullable
    private List<PLVResourceFetchTask> resourceFetchTasks;
    /**
     * Null while a chain is running or before the first run; otherwise holds the chain's finish
     * code, or -9 after destroy. The -8 sent on an unsupported ABI is not stored here, so late
     * registrants do not get it replayed.
     */
    private volatile Integer initResult = null;
    /**
     * Only changes while an engine exists, because setCameraFacing returns early when
     * effectManager is null.
     */
    private boolean isFrontCamera;

    @Override
    public String getVersion() {
        return BEAUTY_RESOURCE_VERSION;
    }

    // 是否美颜功能可用
    @Override
    public boolean isBeautySupport() {
        return isAppCpuAbiSupport == null || isAppCpuAbiSupport;
    }

    @Override
    public void addInitCallback(@NonNull WeakReference<InitCallback> initCallback) {
        // Replays an already-finished result at once, yet still registers the callback so it also
        // hears later results, such as -9 from destroy or the code of a re-run init.
        if (initResult != null) {
            final InitCallback initCallbackInner = initCallback.get();
            if (initCallbackInner != null) {
                initCallbackInner.onFinishInit(initResult);
            }
        }
        initCallbackList.add(initCallback);
    }

    @Override
    @MainThread
    public void init(@NonNull Context context) {
        // On an unsupported ABI no engine or ImageUtil is created, so every later process call
        // falls through its null check and setup reports failure.
        if (!checkAppCpuAbiSupport(context)) {
            callInitCallback(new InitCallbackConsumer() {
                @Override
                public void onCallback(@NonNull InitCallback callback) {
                    callback.onFinishInit(-8);
                }
            });
            return;
        }
        // The chain runs asynchronously while the engine object is built immediately; the engine's
        // own initialization waits for setup on the GL thread.
        asyncInitBundleTask(context);
        prepareEffectManager(context);
        // 请在美颜前开启sensor方向监听
        OrientationSensor.start(context);
        // Created last; the processing paths return early while either is null.
        processImageUtil = new ImageUtil();
        externalImageUtil = new ImageUtil();
    }

    @Override
    @OpenGLThread
    public void setup(@Nullable final SetupCallback setupCallback) {
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            if (setupCallback != null) {
                setupCallback.onSetup(false);
            }
            return;
        }
        // Only a return of 0 counts as success, and only then is previously applied engine state
        // restored through recoverStatus.
        final int result = effectManagerInner.init();
        final boolean setupSuccess = result == 0;
        if (setupCallback != null) {
            setupCallback.onSetup(setupSuccess);
        }
        if (setupSuccess) {
            effectManagerInner.recoverStatus();
        }
    }

    @MainThread
    @Override
    public void destroy() {
        // Stored before notifying, so a callback added after destroy is immediately replayed -9 by
        // addInitCallback.
        initResult = -9;
        callInitCallback(new InitCallbackConsumer() {
            @Override
            public void onCallback(@NonNull InitCallback callback) {
                callback.onFinishInit(initResult);
            }
        });
        if (taskChain != null) {
            taskChain.cancel();
            taskChain = null;
        }
        // Only the references are dropped here. GL resources are freed by release, which must run
        // on the GL thread before this; once these are null, release finds nothing to free.
        effectManager = null;
        processImageUtil = null;
        externalImageUtil = null;
        OrientationSensor.stop();
        // Clears the options held in the shared handler singleton, not per-manager state.
        clearBeautyOption();
    }

    @Override
    @OpenGLThread
    public void release() {
        final EffectManager effectManagerInner = effectManager;
        final ImageUtil processImageInner = processImageUtil;
        final ImageUtil externalImageInner = externalImageUtil;
        if (effectManagerInner != null) {
            effectManagerInner.destroy();
        }
        if (processImageInner != null) {
            processImageInner.release();
        }
        if (externalImageInner != null) {
            externalImageInner.release();
        }
    }

    @Override
    public List<? extends PLVFilterOption> getSupportFilterOption() {
        return PLVBytedFilterOptionHandler.getInstance().getSupportFilterList();
    }

    @Override
    public void setFilterOption(@Nullable PLVFilterOption filterOption) {
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            return;
        }
        // The no-effect option is matched by identity, so only that exact instance (or null)
        // clears the filter.
        if (filterOption == null || filterOption == PLVFilterOption.getNoEffectOption()) {
            effectManagerInner.setFilter(null);
            return;
        }
        // The filter is selected before its intensity is set, so the intensity applies to the
        // newly chosen filter.
        effectManagerInner.setFilter(filterOption.getKey());
        effectManagerInner.updateFilterIntensity(filterOption.getIntensity());
    }

    @Override
    public void setInitParam(PLVBeautyInitParam param) {
        // The list is only stored here; fetch tasks are built from it on the next init.
        resources = param.remoteResourceList;
        EffectLicenseHelper.setInitParam(param);
    }

    @Override
    public boolean isBeautyOptionSupport(@NonNull PLVBeautyOption beautyOption) {
        final PLVBytedBeautyOption bytedBeautyOption = PLVBytedBeautyOptionHandler.getInstance().mapFromBeautyOption(beautyOption);
        // An option the handler cannot map returns null and is reported as unsupported, as is a
        // mapped option whose enable flag is off.
        return bytedBeautyOption != null && bytedBeautyOption.isEnable();
    }

    @Override
    public void updateBeautyOption(@NonNull PLVBeautyOption beautyOption) {
        // Only records the change in the handler; the engine receives it at the start of the next
        // processed frame.
        PLVBytedBeautyOptionHandler.getInstance().updateBeautyOption(beautyOption);
    }

    @Override
    public void removeBeautyOption(@NonNull PLVBeautyOption beautyOption) {
        PLVBytedBeautyOptionHandler.getInstance().removeBeautyOption(beautyOption);
    }

    @Override
    public void clearBeautyOption() {
        PLVBytedBeautyOptionHandler.getInstance().clearBeautyOption();
    }

    @Override
    public void processTextureOesToRgba(int oesTexture, ByteBuffer rgbaByteBuffer, PLVBeautyProcessParam processParam) {
        final ImageUtil processImageUtilInner = processImageUtil;
        // Renders through processTextureOesTo2d, then reads the resulting 2D texture into the
        // buffer as RGBA8888 at width by height. The buffer therefore needs width*height*4 bytes,
        // for example 3,686,400 bytes for 1280x720.
        if (effectManager == null || processImageUtilInner == null) {
            return;
        }
        final int outTexture2d = processTextureOesTo2d(oesTexture, processParam);
        processImageUtilInner.transferTextureToBuffer(
                outTexture2d,
                rgbaByteBuffer,
                BytedEffectConstants.TextureFormat.Texure2D,
                BytedEffectConstants.PixlFormat.RGBA8888,
                processParam.getWidth(),
                processParam.getHeight(),
                1.0F);
    }

    @Override
    public int processTextureOesTo2d(int oesTexture, PLVBeautyProcessParam processParam) {
        if (effectManager == null) {
            // With no engine, the caller gets its OES texture id back unprocessed rather than a 2D
            // texture.
            return oesTexture;
        }
        final TextureSet textureSet = new TextureSet()
                .src(oesTexture)
                .srcFormat(BytedEffectConstants.TextureFormat.Texture_Oes);
        processInner(textureSet, processParam);
        // An OES source always takes the transition path, so with no destination given this is a
        // texture owned by processImageUtil.
        return textureSet.externalOutputTexture;
    }

    @Override
    public int processTexture2dTo2d(int texture2d, PLVBeautyProcessParam processParam) {
        if (effectManager == null) {
            // Returns 0, the same value TextureSet uses for unset.
            return 0;
        }
        final TextureSet textureSet = new TextureSet()
                .src(texture2d)
                .srcFormat(BytedEffectConstants.TextureFormat.Texure2D);
        processInner(textureSet, processParam);
        // With no destination set, the simple path allocates one through prepareDestTexture, and
        // the transition path returns the reverse-transformed texture.
        return textureSet.externalOutputTexture;
    }

    @Override
    public void processTextureOesTo2d(int oesTexture, int texture2d, PLVBeautyProcessParam processParam) {
        if (effectManager == null) {
            return;
        }
        // With a destination set, the processed frame is written or copied into the caller's
        // texture and nothing is returned.
        final TextureSet textureSet = new TextureSet()
                .src(oesTexture)
                .srcFormat(BytedEffectConstants.TextureFormat.Texture_Oes)
                .dst(texture2d);
        processInner(textureSet, processParam);
    }

    @Override
    public void processTexture2dTo2d(int src2dTexture, int dst2dTexture, PLVBeautyProcessParam processParam) {
        if (effectManager == null) {
            return;
        }
        final TextureSet textureSet = new TextureSet()
                .src(src2dTexture)
                .srcFormat(BytedEffectConstants.TextureFormat.Texure2D)
                .dst(dst2dTexture);
        processInner(textureSet, processParam);
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            return;
        }
        // Stored so processInner can decide whether the front-camera flip flags apply.
        this.isFrontCamera = isFront;
        effectManagerInner.setCameraPosition(isFront);
    }

    private void processInner(TextureSet textureSet, PLVBeautyProcessParam param) {
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            return;
        }
        // Pushes pending option changes before every frame, so an option changed between frames
        // takes effect on the next frame.
        updateBeautyOption();
        // The direct path needs no rotation, no flip (back camera, or both flip flags off) and a
        // 2D source. An OES source always goes through the transition path, because the engine is
        // only fed 2D textures there.
        if (param.getRotation() == 0
                && (!isFrontCamera || (!param.isFlipXWhenFrontCamera() && !param.isFlipYWhenFrontCamera()))
                && textureSet.externalSourceTextureFormat != BytedEffectConstants.TextureFormat.Texture_Oes) {
            processInnerSimple(textureSet, param);
        } else {
            processInnerWithTransition(textureSet, param);
        }
    }

    private void processInnerSimple(TextureSet textureSet, PLVBeautyProcessParam param) {
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            return;
        }
        // An unset source means there is nothing to process, and the output stays unset.
        if (textureSet.externalSourceTexture == TextureSet.TEXTURE_UNSET) {
            return;
        }
        if (textureSet.externalOutputTexture == TextureSet.TEXTURE_UNSET) {
            // Allocates an output at the frame size; this yields 0 if processImageUtil is gone,
            // and the engine is still called with it.
            textureSet.externalOutputTexture = prepareDestTexture(param.getWidth(), param.getHeight());
        }
        // In the direct path the engine reads the caller's texture and writes the output directly,
        // with no intermediate copy.
        textureSet.processInputTexture = textureSet.externalSourceTexture;
        textureSet.processOutputTexture = textureSet.externalOutputTexture;
        // 通过纹理进行转换
        effectManagerInner.process(
                textureSet.processInputTexture,
                textureSet.processOutputTexture,
                param.getWidth(),
                param.getHeight(),
                OrientationSensor.getOrientation(),
                param.getTimestamp());
    }

    private void processInnerWithTransition(TextureSet textureSet, PLVBeautyProcessParam param) {
        final ImageUtil processImageUtilInner = processImageUtil;
        final ImageUtil externalImageUtilInner = externalImageUtil;
        final EffectManager effectManagerInner = effectManager;
        {
            if (effectManagerInner == null || externalImageUtilInner == null) {
                return;
            }
            if (textureSet.externalSourceTexture == TextureSet.TEXTURE_UNSET) {
                return;
            }
            if (processImageUtilInner == null) {
                return;
            }
            int pOutWidth;
            int pOutHeight;
            // Rotation is added first and the flip second, and transition.reverse() later undoes
            // both, so the caller gets back the original orientation.
            ImageUtil.Transition transition = new ImageUtil.Transition();
            pOutWidth = param.getWidth();
            pOutHeight = param.getHeight();
            if (param.getRotation() != 0) {
                transition = transition.rotate(param.getRotation());
                // Quarter turns swap the sides. For example, rotation 90 or 270 on a 1280x720
                // frame gives 90 as the remainder, so the engine works on 720x1280; 180 keeps
                // 1280x720.
                if (param.getRotation() % 180 == 90) {
                    // 横竖反过来
                    pOutWidth = param.getHeight();
                    pOutHeight = param.getWidth();
                }
            }
            // Flip flags apply only for the front camera, matching the path choice in
            // processInner.
            if (isFrontCamera) {
                transition = transition.flip(param.isFlipXWhenFrontCamera(), param.isFlipYWhenFrontCamera());
            }
            // 通过纹理进行转换
            textureSet.processInputTexture = externalImageUtilInner.transferTextureToTexture(
                    textureSet.externalSourceTexture,
                    textureSet.externalSourceTextureFormat,
                    BytedEffectConstants.TextureFormat.Texure2D,
                    param.getWidth(),
                    param.getHeight(),
                    transition
            );
            // The engine output is sized to the rotated dimensions, not the caller's.
            textureSet.processOutputTexture = processImageUtilInner.prepareTexture(pOutWidth, pOutHeight);
            // 如果横竖的宽高变了, 那这里的宽高也得动态
            effectManagerInner.process(textureSet.processInputTexture,
                    textureSet.processOutputTexture,
                    pOutWidth,
                    pOutHeight,
                    OrientationSensor.getOrientation(),
                    param.getTimestamp());
            // 通过纹理进行反向转换
            final int outputTexture = processImageUtilInner.transferTextureToTexture(
                    textureSet.processOutputTexture,
                    BytedEffectConstants.TextureFormat.Texure2D,
                    BytedEffectConstants.TextureFormat.Texure2D,
                    pOutWidth,
                    pOutHeight,
                    transition.reverse()
            );
            // The reverse transform restores the original width and height, so the copy into a
            // caller-given destination uses the unrotated size; otherwise the processImageUtil
            // texture is handed back as is.
            if (textureSet.externalOutputTexture != TextureSet.TEXTURE_UNSET) {
                externalImageUtilInner.copyTexture(outputTexture,
                        textureSet.externalOutputTexture, param.getWidth(), param.getHeight());
            } else {
                textureSet.externalOutputTexture = outputTexture;
            }
        }
    }

    //----------------------------------------- inner or support ---------------------------------------------------------------------
    private void callInitCallback(InitCallbackConsumer callbackConsumer) {
        // Walks the list once, pruning null and collected references and applying the consumer to
        // each live callback in registration order.
        final Iterator<WeakReference<InitCallback>> iterator = initCallbackList.iterator();
        while (iterator.hasNext()) {
            final WeakReference<InitCallback> reference = iterator.next();
            if (reference == null) {
                iterator.remove();
                continue;
            }
            final InitCallback callback = reference.get();
            if (callback == null) {
                iterator.remove();
                continue;
            }
            callbackConsumer.onCallback(callback);
        }
    }

    /**
     * A null context is recorded as unsupported, so isBeautySupport then returns false.
     */
    private boolean checkAppCpuAbiSupport(Context context) {
        if (context == null) {
            isAppCpuAbiSupport = false;
            return false;
        }
        try {
            // Only the 64-bit and 32-bit ARM ABIs are accepted.
            final List<String> abiList = new ArrayList<>(Arrays.asList("arm64-v8a", "armeabi-v7a"));
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            // primaryCpuAbi is a hidden field, read it by reflection
            final Field primaryCpuAbiField = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
            primaryCpuAbiField.setAccessible(true);
            // If the field holds null, contains returns false and the app is treated as
            // unsupported.
            isAppCpuAbiSupport = abiList.contains((String) primaryCpuAbiField.get(applicationInfo));
            return isAppCpuAbiSupport;
        } catch (final Throwable e) {
            // fall back to checking the native library directory
            final List<String> abiList = new ArrayList<>(Arrays.asList("arm64", "arm"));
            // Fallback used when reflection fails. It matches a library directory ending in
            // "arm64" or "arm", or containing a separator followed by either. For example,
            // ".../lib/arm64" passes and ".../lib/x86_64" fails.
            final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            for (final String subAbi : abiList) {
                if (nativeLibraryDir.endsWith(subAbi) || nativeLibraryDir.contains(File.separator + subAbi)) {
                    isAppCpuAbiSupport = true;
                    return true;
                }
            }
            isAppCpuAbiSupport = false;
            return false;
        }
    }

    private void asyncInitBundleTask(@NonNull Context context) {
        // Cleared so that callbacks added while this run is in progress wait for its result
        // instead of replaying an old one.
        initResult = null;
        // A second init cancels the running chain before starting a new one, so only the latest
        // chain reports a finish code.
        if (taskChain != null) {
            taskChain.cancel();
            taskChain = null;
        }
        // Fetch tasks sit between unzip and validation, so the option checks run after the remote
        // resources arrive; createResourceFetchTasks returns null when no resources were set.
        taskChain = new PLVAsyncTaskChain.Builder()
                .addTask(new PLVCheckWritePermissionTask(context))
                .addTask(new UnzipTask(context))
                .addTasks(createResourceFetchTasks(context))
                // 美颜资源文件顺序
                .addTask(new PLVValidateBeautyOptionTask(context))
                .addTask(new PLVValidateFilterOptionTask(context))
                .addTask(new RequestLicenseTask(context))
                .onStartTask(new IPLVAsyncTask.OnStartTaskListener() {
                    @Override
                    public void onStartTask() {
                        callInitCallback(new InitCallbackConsumer() {
                            @Override
                            public void onCallback(@NonNull InitCallback callback) {
                                callback.onStartInit();
                            }
                        });
                    }
                })
                .onFinishTask(new IPLVAsyncTask.OnFinishTaskListener<Integer>() {
                    @Override
                    public void onFinishTask(final Integer code) {
                        // Stored before notifying, so any callback added afterwards is replayed
                        // this code.
                        initResult = code;
                        callInitCallback(new InitCallbackConsumer() {
                            @Override
                            public void onCallback(@NonNull InitCallback callback) {
                                callback.onFinishInit(code);
                            }
                        });
                    }
                })
                .build();
        taskChain.start();
    }

    private List<PLVResourceFetchTask> createResourceFetchTasks(Context context) {
        // Tasks from a previous init are cancelled and the same list is reused.
        if (resourceFetchTasks != null) {
            for (PLVResourceFetchTask resourceFetchTask : resourceFetchTasks) {
                resourceFetchTask.cancel();
            }
            resourceFetchTasks.clear();
        } else {
            resourceFetchTasks = new ArrayList<>();
        }
        // With no resources the cleared list is kept but null is returned to the builder.
        if (resources == null) {
            return null;
        }
        for (final BaseResource resource : resources) {
            resourceFetchTasks.add(new PLVResourceFetchTask(context, resource));
        }
        return resourceFetchTasks;
    }

    private int prepareDestTexture(int width, int height) {
        final ImageUtil processImageInner = processImageUtil;
        if (processImageInner == null) {
            // 0 matches TextureSet.TEXTURE_UNSET, so callers see no texture.
            return 0;
        }
        return processImageInner.prepareTexture(width, height);
    }

    private void prepareEffectManager(@NonNull Context context) {
        // A new engine is built on every init, while the license helper comes from a shared
        // getInstance.
        effectManager = new EffectManager(context,
                new EffectResourceHelper(context),
                EffectLicenseHelper.getInstance(context));
    }

    private void updateBeautyOption() {
        // 暗示已经改过
        if (!PLVBytedBeautyOptionHandler.getInstance().shouldUpdateOption()) {
            return;
        }
        final EffectManager effectManagerInner = effectManager;
        if (effectManagerInner == null) {
            return;
        }
        // 控制拥有效果的组件
        boolean updateSuccess = true;
        // Sets the full node list first, then each option's intensity, ANDing every result. The
        // handler is marked as updated only if all calls succeed; otherwise shouldUpdateOption
        // stays true and the whole set is re-sent next frame.
        updateSuccess &= effectManagerInner.setComposeNodes(new ArrayList<>(PLVBytedBeautyOptionHandler.getInstance().getBeautyOptionNodes())
                .toArray(new String[0]));
        for (PLVBytedBeautyOption option : PLVBytedBeautyOptionHandler.getInstance().getBeautyOptions()) {
            updateSuccess &= effectManagerInner.updateComposerNodeIntensity(option.getNode(), option.getKey(), option.getIntensity());
        }
        if (updateSuccess) {
            PLVBytedBeautyOptionHandler.getInstance().setAlreadyUpdatedOption();
        }
    }

    /**
     * Lets callInitCallback apply one action (start, finish with a code) to every live callback.
     */
    public interface InitCallbackConsumer {
        void onCallback(@NonNull InitCallback callback);
    }

    /**
     * Per-call holder for textures. The external fields face the caller and the process fields are
     * what the engine reads and writes; they are the same textures in the direct path and
     * intermediates in the transition path.
     */
    public static class TextureSet {
        /**
         * 0 is never a name produced by GL texture generation, so it safely means no texture.
         */
        private static final int TEXTURE_UNSET = 0;
        private int externalOutputTexture;
        private int externalSourceTexture;
        private BytedEffectConstants.TextureFormat externalSourceTextureFormat;
        private int processInputTexture;
        private int processOutputTexture;

        private TextureSet() {
        }

        private TextureSet src(int externalSourceTexture) {
            this.externalSourceTexture = externalSourceTexture;
            return this;
        }

        private TextureSet srcFormat(BytedEffectConstants.TextureFormat textureFormat) {
            this.externalSourceTextureFormat = textureFormat;
            return this;
        }

        private TextureSet dst(int externalOutputTexture) {
            this.externalOutputTexture = externalOutputTexture;
            return this;
        }

        private TextureSet pDst(int processOutputTexture) {
            this.processOutputTexture = processOutputTexture;
            return this;
        }

        private TextureSet pSrc(int processInputTexture) {
            this.processInputTexture = processInputTexture;
            return this;
        }

    }
}
