// Stand-in for Minecraft's DrawContext (class_332): records the strings, fills and textures a screen draws.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/**
 * Records one line per call and draws nothing, unlike the game's context.
 */
public class class_332 {
    final List<String> drawn = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add(String.format("text \"%s\" centered at %d,%d #%06X", text.getString(), centerX, y, color & 0xFFFFFF));
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        drawn.add(String.format("text \"%s\" at %d,%d #%06X", text.getString(), x, y, color & 0xFFFFFF));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void method_25290(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        // The texture is only looked up here; an unknown id is not loaded.
        class_1044 registered = class_310.method_1551().method_1531().get(texture);
        drawn.add("texture " + texture + " at " + x + "," + y + " " + width + "x" + height + " ["
            + (registered == null ? "unregistered" : registered.describe()) + "]");
    }
}
