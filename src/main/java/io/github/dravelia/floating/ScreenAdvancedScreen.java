/*
 * Edits the playlist, scene, subtitle and global settings of one ScreenDefinition. The constructor
 * copies the definition into draft and turns each editable value into text in the values map.
 * Every text field writes its changes back into that map, and three toggle buttons flip mode,
 * subtitleBorder and global directly. Guardar runs save, which builds a second copy from the map
 * and the toggles and passes it with originalId to owner.saveScreen. It then either opens a new
 * ScreenManagerScreen or keeps the returned message in error for method_25394 to show.
 */
package io.github.dravelia.floating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Opciones avanzadas: lista de reproducción, escena, subtítulos y alcance global. */
final class ScreenAdvancedScreen extends class_437 {
    private final FloatingScreensClient owner;
    private final ScreenManagerScreen parent;
    private final ScreenDefinition draft;
    private final String originalId;
    /**
     * Text form of each editable value, keyed by the names that field() and draftFromFields use.
     * Every key read in draftFromFields must be seeded by the constructor, or get returns null and
     * the trim call fails.
     */
    private final Map<String, String> values = new HashMap<>();
    private PlaylistMode mode;
    private boolean subtitleBorder;
    private boolean global;
    private String error;

    ScreenAdvancedScreen(FloatingScreensClient owner, ScreenDefinition screen, ScreenManagerScreen parent) {
        super(class_2561.method_43470("Opciones: " + screen.id));
        this.owner = owner;
        this.parent = parent;
        this.draft = screen.copy();
        this.originalId = screen.id;
        // Null values are seeded as empty text, and a null colour as FFFFFF, so every field has a
        // string to show. draftFromFields turns empty text back into null for playlist, group and
        // subtitle path.
        values.put("playlist", draft.playlist == null ? "" : String.join(";", draft.playlist));
        values.put("imageSeconds", Integer.toString(draft.imageSeconds));
        values.put("group", draft.group == null ? "" : draft.group);
        values.put("subtitlePath", draft.subtitlePath == null ? "" : draft.subtitlePath);
        values.put("subtitleSize", Integer.toString(draft.subtitleSize));
        values.put("subtitleColor", draft.subtitleColor == null ? "FFFFFF" : draft.subtitleColor);
        values.put("subtitleOffset", Integer.toString(draft.subtitleOffset));
        mode = draft.mode();
        subtitleBorder = draft.subtitleBorder;
        global = draft.isGlobal();
    }

    @Override protected void method_25426() {
        // Centres a column at most 288 px wide with margins of at least 8 px. At width 640, left
        // is 176 and total is 288, so half is 140 and third is 92. The second column then starts
        // at x 324 and the three small fields at x 176, 274 and 372. At width 200 the column
        // shrinks to 184 px starting at x 8.
        int left = Math.max(8, field_22789 / 2 - 144), total = Math.min(288, field_22789 - 16);
        int half = (total - 8) / 2, third = (total - 12) / 3;
        field("playlist", "Lista (fuentes separadas por ;)", left, 40, total);
        // The callback advances mode and relabels the same button, so its text always matches the
        // mode that draftFromFields stores.
        method_37063(class_4185.method_46430(modeText(), b -> { mode = mode.next(); b.method_25355(modeText()); })
                .method_46434(left, 66, total, 20).method_46431());
        field("imageSeconds", "Segundos por imagen", left, 112, half);
        field("group", "Escena", left + half + 8, 112, half);
        field("subtitlePath", "Subtítulos (.srt)", left, 158, total);
        field("subtitleSize", "Tamaño (8-64)", left, 204, third);
        field("subtitleColor", "Color RRGGBB", left + third + 6, 204, third);
        field("subtitleOffset", "Separación", left + (third + 6) * 2, 204, third);
        method_37063(class_4185.method_46430(class_2561.method_43470("Borde de subtítulos: " + (subtitleBorder ? "sí" : "no")), b -> {
            subtitleBorder = !subtitleBorder;
            b.method_25355(class_2561.method_43470("Borde de subtítulos: " + (subtitleBorder ? "sí" : "no")));
        }).method_46434(left, 232, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Global: " + (global ? "sí" : "no")), b -> {
            global = !global; b.method_25355(class_2561.method_43470("Global: " + (global ? "sí" : "no")));
        }).method_46434(left + half + 8, 232, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), b -> method_25419()).method_46434(left, field_22790 - 28, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), b -> save()).method_46434(left + half + 8, field_22790 - 28, half, 20).method_46431());
    }

    private void field(String key, String title, int x, int y, int w) {
        class_342 field = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(title));
        field.method_1880(key.equals("playlist") ? 4096 : key.equals("subtitlePath") ? 1024 : 128);
        // Seeding from values rather than draft means a repeated layout shows the text entered so
        // far; the change callback keeps the map current on every change.
        field.method_1852(values.getOrDefault(key, "")); field.method_1863(value -> values.put(key, value));
        method_37063(field);
    }

    /**
     * Empty text or a value like 2.5 in imageSeconds, subtitleSize or subtitleOffset makes
     * parseInt throw NumberFormatException, which becomes the error line without calling
     * saveScreen.
     */
    private void save() {
        try {
            ScreenDefinition screen = draftFromFields();
            // Only integer parsing is checked here; any other rejection comes back from
            // owner.saveScreen as a non-null message, and the screen stays open.
            error = owner.saveScreen(screen, originalId);
            if (error == null) field_22787.method_1507(new ScreenManagerScreen(owner, screen.id, 0, "Opciones guardadas"));
        } catch (NumberFormatException ignored) { error = "Revisa los números; usa punto decimal"; }
    }

    private ScreenDefinition draftFromFields() {
        // Starts again from draft on every save, so a failed attempt leaves nothing half-applied
        // for the next one.
        ScreenDefinition screen = draft.copy();
        // Example: "a.mp4; ;b.png;" gives [a.mp4, b.png], while text made only of separators and
        // spaces stores null rather than an empty list.
        List<String> items = Arrays.stream(values.get("playlist").split(";")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        screen.playlist = items.isEmpty() ? null : new ArrayList<>(items);
        screen.playlistMode = mode.stored();
        screen.imageSeconds = Integer.parseInt(values.get("imageSeconds").trim());
        String group = values.get("group").trim(); screen.group = group.isEmpty() ? null : group;
        String subtitles = values.get("subtitlePath").trim(); screen.subtitlePath = subtitles.isEmpty() ? null : subtitles;
        screen.subtitleSize = Integer.parseInt(values.get("subtitleSize").trim());
        screen.subtitleColor = values.get("subtitleColor").trim().toUpperCase(Locale.ROOT);
        screen.subtitleOffset = Integer.parseInt(values.get("subtitleOffset").trim());
        screen.subtitleBorder = subtitleBorder;
        screen.global = global;
        // saveScreen keeps world "*" global; clear it so the screen belongs to this world again
        if (!global && "*".equals(screen.world)) screen.world = null;
        return screen;
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta); context.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFF);
        // Repeats the layout arithmetic of method_25426, so each label sits 13 px above its field
        // (27 over 40, 99 over 112, and so on). A position changed in one method must be changed
        // in the other.
        int left = Math.max(8, field_22789 / 2 - 144), total = Math.min(288, field_22789 - 16), half = (total - 8) / 2, third = (total - 12) / 3;
        label(context, "Lista (fuentes separadas por ;)", left, 27);
        label(context, "Segundos por imagen", left, 99); label(context, "Escena", left + half + 8, 99);
        label(context, "Subtítulos (.srt)", left, 145);
        label(context, "Tamaño (8-64)", left, 191); label(context, "Color RRGGBB", left + third + 6, 191);
        label(context, "Separación", left + (third + 6) * 2, 191);
        if (error != null) context.method_27534(field_22793, class_2561.method_43470(error), field_22789 / 2, field_22790 - 78, 0xFF5555);
    }

    private void label(class_332 context, String text, int x, int y) { context.method_27535(field_22793, class_2561.method_43470(text), x, y, 0xCCCCCC); }
    private class_2561 modeText() { return class_2561.method_43470("Lista: " + mode.label()); }
    /**
     * Shows parent again; edits held only in draft and values are dropped.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
