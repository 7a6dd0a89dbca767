/*
 * Collects pending byted beauty adjustments together with a dirty flag for a consumer that applies
 * them. Generic PLVBeautyOption values are translated through OPTION_MAP, their intensity is
 * copied onto the shared enum constant, and that constant and its node name are added to sets. The
 * flag then reads true until setAlreadyUpdatedOption clears it. A consumer checks
 * shouldUpdateOption, takes copies of the options and nodes, applies them and then clears the
 * flag.
 */
package com.pelrinex.beauty.byted.impl.options;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrinex.beauty.api.options.PLVBeautyOption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 字节跳动美颜类型处理器
 */
public class PLVBytedBeautyOptionHandler {

    /**
     * INSTANCE is created when getInstance first touches this holder class, and JVM class
     * initialization makes that happen once.
     */
    public static final class InstanceHolder {
        private static final PLVBytedBeautyOptionHandler INSTANCE = new PLVBytedBeautyOptionHandler();

        private InstanceHolder() {
        }
    }

    public static PLVBytedBeautyOptionHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * One-to-one translation from the generic options to the byted constants. A generic option
     * missing here maps to null, which both PLVBeautyOption overloads ignore without error.
     */
    private final static Map<PLVBeautyOption, PLVBytedBeautyOption> OPTION_MAP = new HashMap<PLVBeautyOption, PLVBytedBeautyOption>() {{
        put(PLVBeautyOption.BEAUTY_WHITEN, PLVBytedBeautyOption.BEAUTY_WHITEN);
        put(PLVBeautyOption.BEAUTY_SHARP, PLVBytedBeautyOption.BEAUTY_SHARP);
        put(PLVBeautyOption.BEAUTY_SMOOTH, PLVBytedBeautyOption.BEAUTY_SMOOTH);
        put(PLVBeautyOption.RESHAPE_DEFORM_OVERALL, PLVBytedBeautyOption.RESHAPE_DEFORM_OVERALL);
        put(PLVBeautyOption.RESHAPE_DEFORM_EYE, PLVBytedBeautyOption.RESHAPE_DEFORM_EYE);
        put(PLVBeautyOption.RESHAPE_DEFORM_NOSE, PLVBytedBeautyOption.RESHAPE_DEFORM_NOSE);
        put(PLVBeautyOption.RESHAPE_DEFORM_ZOOM_MOUTH, PLVBytedBeautyOption.RESHAPE_DEFORM_ZOOM_MOUTH);
        put(PLVBeautyOption.RESHAPE_DEFORM_FOREHEAD, PLVBytedBeautyOption.RESHAPE_DEFORM_FOREHEAD);
        put(PLVBeautyOption.RESHAPE_DEFORM_ZOOM_JAWBONE, PLVBytedBeautyOption.RESHAPE_DEFORM_ZOOM_JAWBONE);
        put(PLVBeautyOption.RESHAPE_BEAUTY_WHITEN_TEETH, PLVBytedBeautyOption.RESHAPE_BEAUTY_WHITEN_TEETH);
        put(PLVBeautyOption.RESHAPE_BEAUTY_BRIGHTEN_EYE, PLVBytedBeautyOption.RESHAPE_BEAUTY_BRIGHTEN_EYE);
    }};

    /**
     * Volatile so that the unsynchronized shouldUpdateOption and setAlreadyUpdatedOption see
     * writes made under the lock by other threads.
     */
    private volatile boolean shouldUpdateOption = false;

    /**
     * Sets deduplicate, so re-adding an option never grows them. Adding whiten and then sharp
     * leaves two options but only one node, beauty_Android_lite.
     */
    @GuardedBy("this")
    private final Set<PLVBytedBeautyOption> beautyOptions = new HashSet<>();

    @GuardedBy("this")
    private final Set<String> beautyOptionNodes = new HashSet<>();

    private PLVBytedBeautyOptionHandler() { }

    public void removeBeautyOption(PLVBeautyOption beautyOption) {
        final PLVBytedBeautyOption option = mapFromBeautyOption(beautyOption);
        if (option != null) {
            removeBeautyOption(option);
        }
    }

    /**
     * Removal zeroes the intensity and keeps the option in the set, so the next apply pushes 0 to
     * the effect instead of leaving its last value in place.
     */
    public void removeBeautyOption(@NonNull PLVBytedBeautyOption beautyOption) {
        updateBeautyOption(beautyOption.setIntensity(0));
    }

    public synchronized void updateBeautyOption(@NonNull PLVBytedBeautyOption option) {
        beautyOptions.add(option);
        beautyOptionNodes.add(option.getNode());
        shouldUpdateOption = true;
    }

    /**
     * The intensity is written onto the shared constant before the synchronized add, so that write
     * happens outside the lock.
     */
    public void updateBeautyOption(PLVBeautyOption beautyOption) {
        final PLVBytedBeautyOption option = mapFromBeautyOption(beautyOption);
        if (option != null) {
            option.setIntensity(beautyOption.getIntensity());
            updateBeautyOption(option);
        }
    }

    /**
     * Marks dirty even though the sets are empty, so the consumer still gets a chance to react to
     * the clear.
     */
    public synchronized void clearBeautyOption() {
        beautyOptions.clear();
        beautyOptionNodes.clear();
        shouldUpdateOption = true;
    }

    @NonNull
    public synchronized Set<String> getBeautyOptionNodes(){
        // Returns a copy so the caller can iterate without holding the lock. The enum elements
        // inside are still the shared constants.
        return new HashSet<>(beautyOptionNodes);
    }

    @NonNull
    public synchronized Set<PLVBytedBeautyOption> getBeautyOptions() {
        return new HashSet<>(beautyOptions);
    }

    /**
     * Only a volatile write. An update that lands between the consumer's snapshot and this call
     * still leaves the flag false.
     */
    public void setAlreadyUpdatedOption() {
        shouldUpdateOption = false;
    }

    public boolean shouldUpdateOption() {
        return shouldUpdateOption;
    }


    @Nullable
    public PLVBytedBeautyOption mapFromBeautyOption(PLVBeautyOption option) {
        return OPTION_MAP.get(option);
    }

}
