// Stand-in for the ByteDance effect SDK's constants (com.bytedance.labcv.effectsdk), written from the
// beauty module's calls: the texture and pixel formats and the frame rotation. Names as the module
// spells them.
package com.bytedance.labcv.effectsdk;

public class BytedEffectConstants {

    public enum TextureFormat {
        Texure2D,
        Texture_Oes
    }

    public enum PixlFormat {
        RGBA8888
    }

    public enum Rotation {
        CLOCKWISE_ROTATE_0,
        CLOCKWISE_ROTATE_90,
        CLOCKWISE_ROTATE_180,
        CLOCKWISE_ROTATE_270
    }
}
