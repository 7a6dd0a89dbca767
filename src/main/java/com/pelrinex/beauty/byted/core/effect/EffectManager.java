package com.pelrinex.beauty.byted.core.effect;

import android.content.Context;

import com.bytedance.labcv.effectsdk.BytedEffectConstants;
import com.bytedance.labcv.effectsdk.RenderManager;
import com.pelrinex.beauty.byted.core.license.EffectLicenseProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drives the effect renderer on the OpenGL thread: initialises it with the model and licence,
 * applies the filter and the composer nodes (beauty/reshape) by their resource paths, and keeps
 * them so that recoverStatus() can apply them again after a new init.
 */
public class EffectManager {
    private final Context context;
    private final EffectResourceHelper resourceHelper;
    private final EffectLicenseProvider licenseProvider;
    private final RenderManager renderManager = new RenderManager();

    private String filterKey;
    private float filterIntensity;
    private String[] composeNodes = new String[0];
    /** "node\nkey" -> intensity */
    private final Map<String, Float> nodeIntensities = new LinkedHashMap<>();
    private boolean cameraFront;

    public EffectManager(Context context, EffectResourceHelper resourceHelper, EffectLicenseProvider licenseProvider) {
        this.context = context.getApplicationContext();
        this.resourceHelper = resourceHelper;
        this.licenseProvider = licenseProvider;
    }

    /**
     * 0 when the renderer is ready; otherwise the renderer's code.
     */
    public int init() {
        return renderManager.init(context, resourceHelper.getModelPath(), licenseProvider.getLicensePath(), true,
                licenseProvider.getLicenseMode() == EffectLicenseProvider.LICENSE_MODE_ENUM.ONLINE_LICENSE, 1);
    }

    /** Applies the kept filter, nodes, intensities and camera position again. */
    public void recoverStatus() {
        setFilter(filterKey);
        updateFilterIntensity(filterIntensity);
        setComposeNodes(composeNodes);
        for (Map.Entry<String, Float> entry : new LinkedHashMap<>(nodeIntensities).entrySet()) {
            String[] nodeKey = entry.getKey().split("\n", 2);
            updateComposerNodeIntensity(nodeKey[0], nodeKey[1], entry.getValue());
        }
        setCameraPosition(cameraFront);
    }

    /** null clears the filter. */
    public boolean setFilter(String key) {
        filterKey = key;
        return renderManager.setFilter(key == null ? null : resourceHelper.getFilterPath(key)) == 0;
    }

    public boolean updateFilterIntensity(float intensity) {
        filterIntensity = intensity;
        return renderManager.updateIntensity(intensity) == 0;
    }

    public boolean setComposeNodes(String[] nodes) {
        composeNodes = nodes.clone();
        String[] paths = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            paths[i] = resourceHelper.getComposePath(nodes[i]);
        }
        return renderManager.setComposerNodes(paths) == 0;
    }

    public boolean updateComposerNodeIntensity(String node, String key, float intensity) {
        nodeIntensities.put(node + "\n" + key, intensity);
        return renderManager.updateComposerNodes(resourceHelper.getComposePath(node), key, intensity) == 0;
    }

    public void setCameraPosition(boolean front) {
        cameraFront = front;
        renderManager.setCameraPosition(front);
    }

    /** Renders the effect from inTexture into outTexture (both width x height). */
    public boolean process(int inTexture, int outTexture, int width, int height,
                           BytedEffectConstants.Rotation rotation, long timestamp) {
        return renderManager.processTexture(inTexture, outTexture, width, height, rotation, timestamp) == 0;
    }

    public void destroy() {
        renderManager.release();
    }
}
