/*
 * Runs OpenGL work on texture unit 0 and afterwards restores both the active unit and unit 0's 2D
 * binding. The dimension helpers use this wrapper to read a texture's level-0 width and height.
 * hasDimensions needs an exact match, while hasVideoDimensions allows a small per-axis tolerance.
 */
package io.github.dravelia.floating;

import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

final class GlTextureState {
    private GlTextureState() {}

    static void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    static <T> T call(Supplier<T> action) {
        // The active unit is saved before switching to unit 0, so the binding read next belongs to
        // unit 0, and that is what the finally block restores.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            return action.get();
        } finally {
            // If the previously bound texture has since been deleted, 0 is bound instead of the
            // stale id.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture > 0 && GL11.glIsTexture(previousTexture)
                ? previousTexture : 0);
            GL13.glActiveTexture(activeUnit);
        }
    }

    static boolean hasDimensions(int textureId, int width, int height) {
        // Invalid ids or sizes return false without touching GL state.
        if (textureId <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        return call(() -> {
            if (!GL11.glIsTexture(textureId)) {
                return false;
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == width
                && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) == height;
        });
    }

    static boolean hasVideoDimensions(int textureId, int expectedWidth, int expectedHeight) {
        if (textureId <= 0 || expectedWidth <= 0 || expectedHeight <= 0) {
            return false;
        }
        return call(() -> {
            if (!GL11.glIsTexture(textureId)) {
                return false;
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            int actualWidth = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int actualHeight = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            return videoDimensionsCompatible(expectedWidth, expectedHeight, actualWidth, actualHeight);
        });
    }

    static int[] textureDimensions(int textureId) {
        return call(() -> {
            if (textureId <= 0 || !GL11.glIsTexture(textureId)) {
                // An unknown or non-positive id gives {0, 0} instead of an error.
                return new int[] { 0, 0 };
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            return new int[] {
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
            };
        });
    }

    static boolean videoDimensionsCompatible(int expectedWidth, int expectedHeight, int actualWidth, int actualHeight) {
        if (expectedWidth <= 0 || expectedHeight <= 0 || actualWidth <= 0 || actualHeight <= 0) {
            return false;
        }
        // The tolerance is 1% of the expected size, clamped to 2..16 pixels. For example, an
        // expected 1920x1080 gives tolerances of 16 and 10, so 1912x1080 passes but 1900x1080
        // fails.
        int widthTolerance = Math.min(16, Math.max(2, expectedWidth / 100));
        int heightTolerance = Math.min(16, Math.max(2, expectedHeight / 100));
        return Math.abs(expectedWidth - actualWidth) <= widthTolerance &&
            Math.abs(expectedHeight - actualHeight) <= heightTolerance;
    }
}
