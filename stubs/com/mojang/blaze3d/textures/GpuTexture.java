// Stand-in for Blaze3D's GpuTexture: a texture's label, format and size (no GPU here).
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_TEXTURE_BINDING = 4;
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    /**
     * Usage, format, depth and mip count are dropped, unlike Blaze3D, whose texture keeps them.
     */
    public GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depth, int mips) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return label + " " + width + "x" + height;
    }
}
