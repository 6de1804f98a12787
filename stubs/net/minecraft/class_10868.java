// Stand-in for Minecraft's GlTexture (class_10868): a GPU texture known by its OpenGL name.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_10868 extends GpuTexture {
    private final int glId;
    private boolean closed;

    protected class_10868(int usage, String label, TextureFormat format, int width, int height, int depth, int mips, int glId) {
        super(usage, label, format, width, height, depth, mips);
        this.glId = glId;
    }

    /**
     * Only sets the flag; the game's GlTexture also deletes its OpenGL texture.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return "gl#" + glId + " " + getWidth() + "x" + getHeight();
    }
}
