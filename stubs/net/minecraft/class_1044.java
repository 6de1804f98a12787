// Stand-in for Minecraft's AbstractTexture (class_1044): holds a GPU texture, its view and sampler.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {
    protected GpuTexture field_56974;
    protected GpuTextureView field_60597;
    protected GpuSampler field_63613;

    @Override
    public void close() {
        if (field_60597 != null) field_60597.close();
        if (field_56974 != null) field_56974.close();
        field_60597 = null;
        field_56974 = null;
    }

    /** What the host prints for a drawn texture. */
    public String describe() {
        return field_56974 == null ? "closed" : field_56974.toString();
    }
}
