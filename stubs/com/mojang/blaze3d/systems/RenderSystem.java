// Stand-in for Blaze3D's RenderSystem: the device that makes texture views and the sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderSystem {
    private static final Device DEVICE = new Device();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static Device getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static final class Device {
        public GpuTextureView createTextureView(GpuTexture texture) {
            return new GpuTextureView(texture);
        }
    }

    public static final class SamplerCache {
        /**
         * Builds a new sampler on every call and caches nothing, unlike the game's cache.
         */
        public GpuSampler method_75297(FilterMode filter) {
            return new GpuSampler(filter);
        }
    }
}
