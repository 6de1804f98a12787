/*
 * Wraps an OpenGL texture id that is owned elsewhere so it can be used as a class_1044, and never
 * deletes that GL texture.
 */
package io.github.dravelia.floating;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.class_1044;
import net.minecraft.class_10868;

final class ExternalGlTexture extends class_1044 {
    ExternalGlTexture(int id, int width, int height) {
        // The inherited fields are filled in order because the view created on the next line needs
        // field_56974 to exist already; the sampler uses nearest filtering.
        this.field_56974 = new BorrowedGlTexture(id, width, height);
        this.field_60597 = RenderSystem.getDevice().createTextureView(this.field_56974);
        this.field_63613 = RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST);
    }

    @Override
    public void close() {
        if (this.field_60597 != null) {
            this.field_60597.close();
        }
        // Clearing all three fields after closing the view stops a second close call from closing
        // the view again.
        this.field_60597 = null;
        this.field_56974 = null;
        this.field_63613 = null;
    }

    private static final class BorrowedGlTexture extends class_10868 {
        BorrowedGlTexture(int id, int width, int height) {
            super(USAGE_TEXTURE_BINDING, "WATERMeDIA external frame",
                TextureFormat.RGBA8, width, height, 1, 1, id);
        }

        @Override
        public void close() {
            // The texture is only borrowed; its owner releases it.
        }

        @Override
        public boolean isClosed() {
            return false;
        }
    }
}
