// Stand-in for Blaze3D's GpuSampler: a sampler's filter.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
