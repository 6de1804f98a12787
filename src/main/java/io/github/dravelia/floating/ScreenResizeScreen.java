/*
 * Resizes one screen with a single slider while keeping the source's aspect ratio. The constructor
 * takes the ratio from the active media's source size when both sides are known, otherwise from
 * the screen's width and height, and derives the width range from it. The slider maps its 0..1
 * position onto that range logarithmically and sets the draft's height from the width. Saving
 * marks the draft as aspect-preserving and passes it with the original id to the owner, which
 * returns an error string or null; on null a new manager screen opens with a confirmation.
 */
package io.github.dravelia.floating;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ScreenResizeScreen extends class_437 {
    private final FloatingScreensClient owner;
    private final ScreenManagerScreen parent;
    private final ScreenDefinition draft;
    private final String originalId;
    private final float ratio;
    private final float minWidth;
    private final float maxWidth;
    private String error;

    ScreenResizeScreen(FloatingScreensClient owner, ScreenDefinition screen, ScreenManagerScreen parent) {
        super(class_2561.method_43470("Tamaño: " + screen.id));
        this.owner = owner;
        this.parent = parent;
        // Edits a copy, so cancelling leaves the live screen untouched.
        this.draft = screen.copy();
        this.originalId = screen.id;
        ScreenMedia media = owner.activeMedia(screen.id);
        // Media dimensions are used only when both are positive; a 1920x1080 source gives a ratio
        // of about 1.778.
        this.ratio = media != null && media.sourceWidth() > 0 && media.sourceHeight() > 0
                ? (float) media.sourceWidth() / media.sourceHeight()
                : screen.width / screen.height;
        // The longer side is capped at 128 blocks: for ratios above 1 the width limit is 128,
        // otherwise 128*ratio so the height reaches 128; for 16:9 the width ranges from 0.25 to
        // 128.
        this.maxWidth = Math.min(128.0f, 128.0f * this.ratio);
        this.minWidth = Math.min(0.25f, maxWidth / 4.0f);
        // The starting width is clamped into range and the height recomputed, so opening this
        // screen already brings a distorted screen back to the ratio.
        this.draft.width = Math.max(minWidth, Math.min(maxWidth, draft.width));
        this.draft.height = draft.width / ratio;
    }

    @Override
    protected void method_25426() {
        int x = Math.max(8, field_22789 / 2 - 145);
        int width = Math.min(290, field_22789 - 16);
        method_37063(new SizeSlider(x, 94, width, 20));
        int half = (width - 8) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), button -> method_25419())
                .method_46434(x, field_22790 - 28, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), button -> save())
                .method_46434(x + half + 8, field_22790 - 28, half, 20).method_46431());
    }

    private void save() {
        draft.preserveAspect = true;
        error = owner.saveScreen(draft, originalId);
        // On failure the screen stays open and the error is drawn near the bottom.
        if (error == null) {
            field_22787.method_1507(new ScreenManagerScreen(owner, draft.id, 0,
                    "Tamaño guardado sin deformar la fuente"));
        }
    }

    private double valueFor(float widthValue) {
        // A degenerate range puts every width at the left end of the slider.
        if (maxWidth <= minWidth) {
            return 0.0;
        }
        // Logarithmic mapping gives each doubling of width equal slider travel; with 0.25 to 128
        // (a factor of 512), a width of 4 is 16 times the minimum, so log 16 / log 512 = 4/9 ≈
        // 0.444.
        return Math.max(0.0, Math.min(1.0,
                Math.log(Math.max(minWidth, widthValue) / minWidth) / Math.log(maxWidth / minWidth)));
    }

    private float widthFor(double value) {
        // Inverse of valueFor: 0 gives minWidth, 1 gives maxWidth, and 0.5 gives their geometric
        // mean, about 5.66 for the range 0.25 to 128.
        return (float) (minWidth * Math.pow(maxWidth / minWidth, value));
    }

    private final class SizeSlider extends class_357 {
        SizeSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(),
                    ScreenResizeScreen.this.valueFor(ScreenResizeScreen.this.draft.width));
            // Sets the label once at construction, since it is otherwise refreshed only when the
            // slider moves.
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(String.format(Locale.ROOT,
                    "Ancho %.2f × Alto %.2f bloques", draft.width, draft.height)));
        }

        @Override
        protected void method_25344() {
            // El alto sigue al ancho para conservar la relación de aspecto.
            draft.width = ScreenResizeScreen.this.widthFor(field_22753);
            draft.height = draft.width / ScreenResizeScreen.this.ratio;
            method_25346();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF);
        context.method_27534(field_22793, class_2561.method_43470("Mueve la barra; el alto cambia junto con el ancho"),
                field_22789 / 2, 60, 0xCCCCCC);
        context.method_27534(field_22793, class_2561.method_43470(
                String.format(Locale.ROOT, "Relación de aspecto %.3f:1", ratio)),
                field_22789 / 2, 127, 0xAAAAAA);
        context.method_27534(field_22793, class_2561.method_43470("También puedes escribir medidas en Editar → Posición"),
                field_22789 / 2, 148, 0xAAAAAA);
        if (error != null) {
            context.method_27534(field_22793, class_2561.method_43470(error),
                    field_22789 / 2, field_22790 - 54, 0xFF5555);
        }
    }

    @Override
    public void method_25419() {
        // Cancel also goes through here, returning to the parent without saving.
        field_22787.method_1507(parent);
    }
}
