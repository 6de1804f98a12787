// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture whose pixels live in a NativeImage.
package net.minecraft;

import java.util.function.Supplier;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class class_1043 extends class_1044 {
    private final class_1011 image;
    private int uploads;

    public class_1043(String label, int width, int height, boolean mipmap) {
        this(() -> label, new class_1011(width, height));
        uploads = 0; // the game uploads only an image handed in, not a new blank one
    }

    public class_1043(Supplier<String> label, class_1011 image) {
        this.image = image;
        this.field_56974 = new GpuTexture(5, label.get(), TextureFormat.RGBA8, image.width(), image.height(), 1, 1) {
            @Override
            public String toString() {
                return "image " + getWidth() + "x" + getHeight();
            }
        };
        method_4524(); // as the game's constructor does with the image handed in
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        uploads++;
    }

    @Override
    public String describe() {
        return super.describe() + " uploads=" + uploads + String.format(" center=#%08X",
            image.getColorArgb(image.width() / 2, image.height() / 2));
    }
}
