/*
 * Builds absolute paths under one root fixed at construction. None of the methods checks that the
 * file is there.
 */
package com.pelrinex.beauty.byted.core.effect;

import android.content.Context;

import java.io.File;

/**
 * Where the effect's resources lie once unpacked and copied: &lt;external files&gt;/assets/resource,
 * with ModelResource.bundle, ComposeMakeup.bundle/ComposeMakeup/&lt;node&gt; and
 * FilterResource.bundle/Filter/&lt;filter key&gt;.
 */
public class EffectResourceHelper {
    private final File resourceRoot;

    public EffectResourceHelper(Context context) {
        // getExternalFilesDir returns null when external storage is not available; the root is
        // then the relative path "resource".
        resourceRoot = new File(context.getExternalFilesDir("assets"), "resource");
    }

    public String getModelPath() {
        return new File(resourceRoot, "ModelResource.bundle").getAbsolutePath();
    }

    public String getComposePath(String node) {
        // The node is appended as given, so a node holding slashes reaches deeper folders.
        return new File(resourceRoot, "ComposeMakeup.bundle/ComposeMakeup/" + node).getAbsolutePath();
    }

    public String getFilterPath(String filterKey) {
        return new File(resourceRoot, "FilterResource.bundle/Filter/" + filterKey).getAbsolutePath();
    }
}
