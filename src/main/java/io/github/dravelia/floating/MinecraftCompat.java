/*
 * Gathers game calls whose signatures are tied to one Minecraft version behind static methods with
 * stable signatures. It also registers the owner with the world-render event fired after entities,
 * which hands it the matrices and camera on each event.
 */
package io.github.dravelia.floating;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import net.minecraft.class_437;

/** Version-specific Minecraft API calls. */
final class MinecraftCompat {
    /**
     * Built once when the class loads, from the pantallasflotantes:controls id, and shared by
     * every binding that keyBinding creates.
     */
    private static final class_304.class_11900 CATEGORY =
        class_304.class_11900.method_74698(class_2960.method_60655("pantallasflotantes", "controls"));

    private MinecraftCompat() {}

    static void setColor(class_1011 image, int x, int y, int abgr) {
        // Colours arrive in ABGR order and are converted to ARGB before being written to the
        // image.
        image.method_61941(x, y, WindowStream.abgrToArgb(abgr));
    }

    static void drawPreview(class_332 graphics, class_2960 texture, int x, int y) {
        graphics.method_25290(class_10799.field_56883, texture, x, y, 0.0F, 0.0F,
            78, 44, 160, 90);
    }

    static class_304 keyBinding(String name, int keyCode) {
        return new class_304(name, class_3675.class_307.field_1668, keyCode, CATEGORY);
    }

    static void registerWorldRender(FloatingScreensClient owner) {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // The camera is fetched from the game renderer on every event, and its method_55437
            // result is passed along as the third argument.
            class_4184 camera = context.gameRenderer().method_19418();
            owner.renderFromEvent(context.matrices(), camera, camera.method_55437());
        });
    }

    static class_243 cameraPos(class_4184 camera) {
        return camera.method_71156();
    }

    static class_243 entityPos(class_1297 entity) {
        return entity.method_73189();
    }

    static class_1921 entityTranslucent(class_2960 texture) {
        return class_12249.method_76000(texture);
    }

    static class_1043 createTexture(int width, int height) {
        // The two createTexture overloads give their textures different labels, one for window
        // frames and one for previews.
        return new class_1043("pantallasflotantes-window", width, height, false);
    }

    static class_1043 createTexture(class_1011 image) {
        return new class_1043(() -> "pantallasflotantes-preview", image);
    }

    static class_437 playbackScreen(FloatingScreensClient owner, String screenId,
                                    ScreenManagerScreen parent) {
        return new ScreenPlaybackScreen(owner, screenId, parent);
    }

    static boolean hasBuiltInWebResolver() {
        return true;
    }
}
