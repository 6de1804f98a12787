/*
 * Previews a screen's media in a small box. Initialization closes any previous ScreenMedia and
 * starts a fresh one. Ticks advance it with the player's position while a player exists. Rendering
 * draws its texture and resolution, or a status line until a texture exists. The media is closed
 * and cleared both when going back and when the screen is removed, so playback ends with the
 * preview.
 */
package io.github.dravelia.floating;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SourcePreviewScreen extends class_437 {
    private final ScreenDefinition definition;
    private final class_437 parent;
    private ScreenMedia media;

    SourcePreviewScreen(ScreenDefinition definition, class_437 parent) {
        super(class_2561.method_43470("Vista previa: " + definition.id));
        this.definition = definition; this.parent = parent;
    }

    @Override protected void method_25426() {
        // Initialization can run more than once on the same instance; closing first keeps a single
        // media open.
        if (media != null) media.close();
        media = new ScreenMedia(definition);
        media.start(field_22787);
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
                .method_46434(field_22789 / 2 - 70, field_22790 - 28, 140, 20).method_46431());
    }

    @Override public void method_25393() {
        super.method_25393();
        // Skipped when there is no player, since tick needs an entity position.
        if (media != null && field_22787.field_1724 != null) {
            media.tick(field_22787, MinecraftCompat.entityPos(field_22787.field_1724));
        }
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
        class_2960 texture = media == null ? null : media.texture();
        if (texture != null) {
            int x = field_22789 / 2 - 39, y = field_22790 / 2 - 35;
            // Dark backing rectangle from 2 px above and left of (x, y) to (x + 80, y + 46),
            // framing the preview.
            context.method_25294(x - 2, y - 2, x + 80, y + 46, 0xFF202020);
            MinecraftCompat.drawPreview(context, texture, x, y);
            context.method_27534(field_22793, class_2561.method_43470(media.sourceWidth() + " × " + media.sourceHeight()),
                    field_22789 / 2, y + 50, 0xAAAAAA);
        } else {
            // Status priority: not yet started, then failed, then the capture status message, then
            // generic loading.
            String status = media == null ? "Iniciando…" : media.failed() ? "No se pudo cargar la fuente" :
                    media.captureStatus() != null ? media.captureStatus() : "Cargando fuente…";
            context.method_27534(field_22793, class_2561.method_43470(status),
                    field_22789 / 2, field_22790 / 2, 0xFFAA55);
        }
    }

    @Override public void method_25419() {
        // Cleared after closing so the removal callback below finds null and does not close the
        // media a second time.
        if (media != null) { media.close(); media = null; }
        field_22787.method_1507(parent);
    }

    @Override public void method_25432() {
        // Covers leaving the screen by any route other than the back button.
        if (media != null) { media.close(); media = null; }
    }
}
