// Stand-in for Blaze3D's RenderPipeline: a named pipeline.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
