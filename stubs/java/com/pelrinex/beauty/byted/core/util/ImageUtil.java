// Stand-in for the beauty module's OpenGL texture helper (rotating, flipping, copying textures and
// reading them back), a renderer that is not rebuilt here. It hands out texture ids and keeps the
// sizes the module asks for, but draws nothing: read-backs fill the buffer with zero bytes.
package com.pelrinex.beauty.byted.core.util;

import com.bytedance.labcv.effectsdk.BytedEffectConstants;

import java.nio.ByteBuffer;

public class ImageUtil {
    private static int nextTexture = 1;

    private int preparedTexture;
    private int preparedWidth;
    private int preparedHeight;
    private int transferTexture;

    private static synchronized int newTexture() {
        return nextTexture++;
    }

    /** A texture of the given size owned by this helper; the same one while the size stays. */
    public int prepareTexture(int width, int height) {
        if (preparedTexture == 0 || width != preparedWidth || height != preparedHeight) {
            preparedTexture = newTexture();
            preparedWidth = width;
            preparedHeight = height;
        }
        return preparedTexture;
    }

    /** The input (width x height) turned by the transition into a texture owned by this helper. */
    public int transferTextureToTexture(int texture, BytedEffectConstants.TextureFormat inputFormat,
                                        BytedEffectConstants.TextureFormat outputFormat,
                                        int width, int height, Transition transition) {
        if (transferTexture == 0) {
            transferTexture = newTexture();
        }
        return transferTexture;
    }

    /** Reads the texture back into the buffer: width x height x ratio² RGBA pixels. */
    public void transferTextureToBuffer(int texture, ByteBuffer buffer, BytedEffectConstants.TextureFormat inputFormat,
                                        BytedEffectConstants.PixlFormat outputFormat, int width, int height, float ratio) {
        int bytes = (int) (width * ratio) * (int) (height * ratio) * 4;
        buffer.clear();
        for (int i = 0; i < bytes; i++) {
            buffer.put((byte) 0);
        }
        buffer.flip();
    }

    public void copyTexture(int srcTexture, int dstTexture, int width, int height) {
    }

    public void release() {
        preparedTexture = 0;
        transferTexture = 0;
    }

    /** Rotation (degrees) and flips applied to a texture; reverse() undoes them. */
    public static class Transition {
        private int rotation;
        private boolean flipX;
        private boolean flipY;

        public Transition rotate(int degrees) {
            rotation = ((rotation + degrees) % 360 + 360) % 360;
            return this;
        }

        public Transition flip(boolean x, boolean y) {
            flipX ^= x;
            flipY ^= y;
            return this;
        }

        public Transition reverse() {
            Transition reverse = new Transition();
            reverse.flipX = flipX;
            reverse.flipY = flipY;
            reverse.rotation = (360 - rotation) % 360;
            return reverse;
        }
    }
}
