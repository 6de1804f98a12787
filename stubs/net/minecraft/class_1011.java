// Stand-in for Minecraft's NativeImage (class_1011): an ARGB int array; PNG read with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Bad PNG");
        class_1011 image = new class_1011(read.getWidth(), read.getHeight());
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public void method_61941(int x, int y, int argb) {
        // No bounds check here; the game's NativeImage throws for coordinates outside the image.
        pixels[y * width + x] = argb;
    }

    public int getColorArgb(int x, int y) {
        return pixels[y * width + x];
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Does nothing here; the game's NativeImage frees its native pixel memory on close.
     */
    @Override
    public void close() {
    }
}
