/*
 * Edits a single floating screen definition across six tabs and saves or previews it. The
 * constructor copies an existing definition, or generated defaults, into the values map of text
 * inputs and a set of boolean toggles. method_25426 builds the widgets for the current tab, and
 * each text field writes its edits back into values. save and openPreview turn that state back
 * into a definition through draftFromFields. The freeze and switch helpers use ScreenGeometry with
 * the player or camera anchor to turn follow-mode offsets into fixed coordinates and angles. Many
 * actions rebuild the layout by calling method_37067 and then method_25426.
 */
package io.github.dravelia.floating;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Every input is kept as a raw string until draftFromFields parses it, so text that is not yet a
 * valid number survives tab switches and rebuilds, and only fails when the user saves or previews.
 */
final class ScreenEditorScreen extends class_437 {
    private final FloatingScreensClient owner;
    private final ScreenManagerScreen parent;
    /**
     * Null for a new screen; it is passed to owner.saveScreen along with the edited definition.
     */
    private final String originalId;
    /**
     * draftFromFields starts from a copy of this, so fields this editor never touches, such as
     * world and dimension, come from here.
     */
    private final ScreenDefinition originalDraft;
    /**
     * Keyed by the same names that field() uses. The constructor fills every key that
     * draftFromFields reads with a non-null string, so the later get(...).trim() calls have a
     * value to work on.
     */
    private final Map<String, String> values = new HashMap<>();
    private boolean loop;
    private boolean doubleSided;
    private boolean enabled;
    private boolean windowSource;
    private boolean preserveAspect;
    private boolean facePlayer;
    private boolean followPlayer;
    private boolean followWorldDirection;
    private boolean followFacePlayer;
    private boolean locked;
    private boolean windowAudio;
    private boolean physics;
    private LinkQuality linkQuality;
    /**
     * Index of the visible tab, in the order of the six tab buttons: 0 position, 1 source, 2
     * settings, 3 follow, 4 capture, 5 image.
     */
    private int tab;
    /**
     * Message drawn in red above the bottom buttons; null draws nothing, and switchTab resets it.
     */
    private String error;

    ScreenEditorScreen(FloatingScreensClient owner, ScreenDefinition original, ScreenManagerScreen parent) {
        super(class_2561.method_43470(original == null ? "Nueva pantalla" : "Editar pantalla"));
        this.owner = owner;
        this.parent = parent;
        this.originalId = original == null ? null : original.id;
        // The editor works on a copy, so the caller's definition does not change until a save
        // succeeds.
        ScreenDefinition draft = original == null ? defaults(owner) : original.copy();
        this.originalDraft = draft;
        values.put("id", draft.id);
        values.put("x", Double.toString(draft.x));
        values.put("y", Double.toString(draft.y));
        values.put("z", Double.toString(draft.z));
        values.put("width", Float.toString(draft.width));
        values.put("height", Float.toString(draft.height));
        values.put("yaw", Float.toString(draft.yaw));
        values.put("pitch", Float.toString(draft.pitch));
        values.put("roll", Float.toString(draft.roll));
        // Null strings are stored as empty text so the fields and the later trim() calls always
        // get a string.
        values.put("source", draft.source == null ? "" : draft.source);
        values.put("windowTitle", draft.windowTitle == null ? "" : draft.windowTitle);
        values.put("ffmpegPath", draft.ffmpegPath == null ? "" : draft.ffmpegPath);
        values.put("volume", Integer.toString(draft.volume));
        values.put("distance", Float.toString(draft.audibleDistance));
        values.put("brightness", Integer.toString(draft.brightness));
        values.put("saturation", Integer.toString(draft.saturation));
        values.put("tintColor", draft.tintColor == null ? "FFFFFF" : draft.tintColor);
        values.put("followAngle", Float.toString(draft.followAngleValue()));
        values.put("followDistance", Float.toString(draft.followDistanceValue()));
        values.put("followHeight", Float.toString(draft.followHeightValue()));
        loop = draft.loop;
        doubleSided = draft.doubleSided;
        enabled = draft.isEnabled();
        windowSource = draft.isWindow();
        // A new screen starts with aspect preservation on, whatever the default definition holds.
        preserveAspect = original == null || draft.preservesAspect();
        facePlayer = draft.facesPlayer();
        followPlayer = draft.followsPlayer();
        followWorldDirection = draft.followsWorldDirection();
        followFacePlayer = draft.followFacesPlayer();
        locked = draft.isLocked();
        windowAudio = draft.hasWindowAudio();
        physics = draft.hasPhysics();
        linkQuality = draft.quality();
    }

    /**
     * Builds the starting definition for a new screen: a free id, a spot near the player if there
     * is one, and a 4 by 2.25 block size.
     */
    private static ScreenDefinition defaults(FloatingScreensClient owner) {
        ScreenDefinition draft = new ScreenDefinition();
        // first "pantallaN" id not yet used in this world
        for (int index = 1; ; index++) {
            String id = "pantalla" + index;
            // Each candidate is checked against the whole list. The loop ends at the first number
            // with no match, so "pantalla1" is skipped only while a screen already uses it.
            if (owner.screensHere().stream().noneMatch(screen -> screen.id.equals(id))) {
                draft.id = id; break;
            }
        }
        // With no player the coordinates and yaw keep whatever the new ScreenDefinition holds.
        if (class_310.method_1551().field_1724 != null) {
            class_746 player = class_310.method_1551().field_1724;
            // Rounds to one decimal place: an x of 12.347 becomes 123.47, which rounds to 123 and
            // gives 12.3.
            draft.x = Math.round(player.method_23317() * 10) / 10.0;
            // The 1.5 offset puts the center above the player's feet before the rounding.
            draft.y = Math.round((player.method_23318() + 1.5) * 10) / 10.0;
            draft.z = Math.round(player.method_23321() * 10) / 10.0;
            // Half a turn is added to the player's yaw, so a player yaw of 30 gives a screen yaw
            // of 210.
            draft.yaw = player.method_36454() + 180.0F;
        }
        // 4 / 2.25 is about 1.78, a 16:9 ratio.
        draft.width = 4.0F; draft.height = 2.25F; return draft;
    }

    @Override protected void method_25426() {
        // Centers a column of at most 288 pixels with an 8-pixel margin. At a width of 400: left =
        // max(8, 56) = 56, total = 288, half = 140, tabWidth = 268 / 6 = 44. At a width of 200:
        // left = 8, total = 184.
        int left = Math.max(8, field_22789 / 2 - 144), total = Math.min(288, field_22789 - 16);
        int half = (total - 8) / 2, tabWidth = (total - 20) / 6;
        // Each tab button sets field_22763 to false only on its own tab. The six widths plus five
        // 4-pixel gaps fit in total: 6 × 44 + 20 = 284.
        method_37063(class_4185.method_46430(class_2561.method_43470("Posic."), b -> switchTab(0)).method_46434(left, 25, tabWidth, 20).method_46431()).field_22763 = tab != 0;
        method_37063(class_4185.method_46430(class_2561.method_43470("Fuente"), b -> switchTab(1)).method_46434(left + tabWidth + 4, 25, tabWidth, 20).method_46431()).field_22763 = tab != 1;
        method_37063(class_4185.method_46430(class_2561.method_43470("Ajustes"), b -> switchTab(2)).method_46434(left + (tabWidth + 4) * 2, 25, tabWidth, 20).method_46431()).field_22763 = tab != 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("Seguir"), b -> switchTab(3)).method_46434(left + (tabWidth + 4) * 3, 25, tabWidth, 20).method_46431()).field_22763 = tab != 3;
        // The capture button also needs windowSource; for file or URL sources its field_22763 is
        // false on every tab.
        method_37063(class_4185.method_46430(class_2561.method_43470("Captura"), b -> switchTab(4)).method_46434(left + (tabWidth + 4) * 4, 25, tabWidth, 20).method_46431()).field_22763 = tab != 4 && windowSource;
        method_37063(class_4185.method_46430(class_2561.method_43470("Imagen"), b -> switchTab(5)).method_46434(left + (tabWidth + 4) * 5, 25, tabWidth, 20).method_46431()).field_22763 = tab != 5;
        if (tab == 0) {
            field("id", "ID", left, 68, half); field("x", "X (centro)", left + half + 8, 68, half);
            field("y", "Y (centro)", left, 108, half); field("z", "Z (centro)", left + half + 8, 108, half);
            field("width", "Ancho (bloques)", left, 148, half); field("height", "Alto (bloques)", left + half + 8, 148, half);
            method_37063(class_4185.method_46430(class_2561.method_43470("Usar mi posición actual"), b -> usePlayerPosition()).method_46434(left, field_22790 - 58, total, 20).method_46431());
        } else if (tab == 1) {
            // Switching the source type rebuilds the tab so the other kind of field appears. The
            // typed text stays in values, so switching back restores it.
            method_37063(class_4185.method_46430(class_2561.method_43470("Archivo / URL"), b -> { windowSource = false; method_37067(); method_25426(); }).method_46434(left, 67, half, 20).method_46431()).field_22763 = windowSource;
            method_37063(class_4185.method_46430(class_2561.method_43470("Ventana"), b -> { windowSource = true; method_37067(); method_25426(); }).method_46434(left + half + 8, 67, half, 20).method_46431()).field_22763 = !windowSource;
            if (windowSource) {
                field("windowTitle", "Título de ventana", left, 110, total);
                method_37063(class_4185.method_46430(class_2561.method_43470("Elegir ventana abierta"), b -> field_22787.method_1507(new WindowPickerScreen(this))).method_46434(left, 140, total, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Vista previa"), b -> openPreview()).method_46434(left, 164, total, 20).method_46431());
            } else {
                field("source", "Ruta local o URL", left, 110, total);
                method_37063(class_4185.method_46430(class_2561.method_43470("Biblioteca"), b -> field_22787.method_1507(new VideoLibraryScreen(this, this::chooseLocalVideo))).method_46434(left, 134, half, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Ventana web"), b -> openWebWindow()).method_46434(left + half + 8, 134, half, 20).method_46431());
                // The quality cycles through next(), and only this button's label is replaced; no
                // rebuild is needed.
                method_37063(class_4185.method_46430(qualityText(), b -> {
                    linkQuality = linkQuality.next(); b.method_25355(qualityText());
                }).method_46434(left, 158, half, 20).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("Vista previa"), b -> openPreview()).method_46434(left + half + 8, 158, half, 20).method_46431());
            }
            method_37063(class_4185.method_46430(class_2561.method_43470("Conservar proporción: "+(preserveAspect?"sí":"no")), b -> { preserveAspect=!preserveAspect; b.method_25355(class_2561.method_43470("Conservar proporción: "+(preserveAspect?"sí":"no"))); }).method_46434(left, field_22790 - 58, total, 20).method_46431());
        } else if (tab == 2) {
            // Three fields with two 6-pixel gaps share the column width.
            int third = (total - 12) / 3;
            field("yaw", "Yaw", left, 68, third); field("pitch", "Pitch", left + third + 6, 68, third); field("roll", "Roll", left + (third + 6) * 2, 68, third);
            field("volume", "Volumen (0-100)", left, 108, half); field("distance", "Distancia audio", left + half + 8, 108, half);
            // Turning facing off first writes the current facing yaw and pitch into values. The
            // rebuild then shows those new numbers in the yaw and pitch fields on this tab.
            method_37063(class_4185.method_46430(class_2561.method_43470("Mirar al jugador: "+(facePlayer?"sí":"no")), b -> { facePlayer=!facePlayer; if(!facePlayer) freezeCurrentFacingRotation(); method_37067(); method_25426(); }).method_46434(left, 145, total, 20).method_46431());
            int optionWidth = (total - 8) / 3;
            // Toggles that change nothing else on the tab just replace their own label instead of
            // rebuilding.
            method_37063(class_4185.method_46430(class_2561.method_43470("Bucle: "+(loop?"sí":"no")), b -> { loop=!loop; b.method_25355(class_2561.method_43470("Bucle: "+(loop?"sí":"no"))); }).method_46434(left, field_22790 - 58, optionWidth, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Dos lados: "+(doubleSided?"sí":"no")), b -> { doubleSided=!doubleSided; b.method_25355(class_2561.method_43470("Dos lados: "+(doubleSided?"sí":"no"))); }).method_46434(left + optionWidth + 4, field_22790 - 58, optionWidth, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Activa: "+(enabled?"sí":"no")), b -> { enabled=!enabled; b.method_25355(class_2561.method_43470("Activa: "+(enabled?"sí":"no"))); }).method_46434(left + (optionWidth + 4) * 2, field_22790 - 58, optionWidth, 20).method_46431());
        } else if (tab == 3) {
            // Following and physics exclude each other: turning follow on clears physics. Turning
            // it off first turns the followed spot into fixed x, y, z, yaw and pitch.
            method_37063(class_4185.method_46430(class_2561.method_43470("Seguir al jugador: "+(followPlayer?"sí":"no")), b -> {
                followPlayer = !followPlayer;
                if (followPlayer) physics = false;
                if (!followPlayer) freezeFollowedPosition();
                b.method_25355(class_2561.method_43470("Seguir al jugador: "+(followPlayer?"sí":"no")));
            }).method_46434(left, 68, total, 20).method_46431());
            field("followAngle", "Ángulo (0-360°)", left, 104, half); field("followDistance", "Distancia", left + half + 8, 104, half);
            field("followHeight", "Altura relativa", left, 140, total);
            method_37063(class_4185.method_46430(class_2561.method_43470("Orientación: "+(followFacePlayer ? "mirar al jugador" : "rotación fija")), b -> {
                // The freeze runs before the flag flips, while followFacePlayer still describes
                // the mode being left, so the screen keeps the rotation it had.
                if (followFacePlayer) freezeFollowFacingRotation();
                followFacePlayer = !followFacePlayer;
                b.method_25355(class_2561.method_43470("Orientación: "+(followFacePlayer ? "mirar al jugador" : "rotación fija")));
            }).method_46434(left, field_22790 - 80, total, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Dirección: "+(followWorldDirection ? "fija en el mundo" : "gira con mi vista")), b -> {
                // switchFollowDirection rewrites the angle, distance and height values, so the tab
                // is rebuilt to show them.
                switchFollowDirection(); method_37067(); method_25426();
            }).method_46434(left, field_22790 - 56, total, 20).method_46431());
        } else if (tab == 5) {
            field("brightness", "Brillo", left, 84, half);
            if (windowSource) field("saturation", "Saturación", left + half + 8, 84, half);
            else method_37063(class_4185.method_46430(class_2561.method_43470("Solo ventanas"), b -> {}).method_46434(left + half + 8, 84, half, 20).method_46431()).field_22763=false;
            field("tintColor", "Color", left, 128, total);
            method_37063(class_4185.method_46430(class_2561.method_43470("Física: "+(physics?"sí":"no")), b -> {
                physics = !physics;
                // When physics is turned on while following, the followed position is frozen into
                // fixed coordinates before following stops.
                if (physics && followPlayer) { freezeFollowedPosition(); followPlayer = false; }
                b.method_25355(class_2561.method_43470("Física: "+(physics?"sí":"no")));
            }).method_46434(left, 158, total, 20).method_46431());
        } else if (windowSource && WindowSources.isWindows()) {
            // capture tab: informational only, Windows uses native capture
            class_4185 nativeCapture = method_37063(class_4185.method_46430(class_2561.method_43470("Captura nativa de Windows (sin FFmpeg)"), b -> {}).method_46434(left, 88, total, 20).method_46431());
            // Built only on Windows for a window source; it carries a label with an empty action
            // and field_22763 set to false.
            nativeCapture.field_22763 = false;
        } else if (windowSource && !WindowSources.WAYLAND_PORTAL.equals(values.get("windowTitle"))) {
            // Shown only when the window title is not the WAYLAND_PORTAL marker.
            field("ffmpegPath", "Ruta de FFmpeg (opcional)", left, 88, total);
        }
        // Audio for a window reuses the "source" key, so in window mode that value holds the audio
        // URL instead of a media path.
        if (tab == 4 && windowSource) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Audio posicional desde URL: "+(windowAudio?"sí":"no")), b -> { windowAudio=!windowAudio; method_37067(); method_25426(); }).method_46434(left, 116, total, 20).method_46431());
            if (windowAudio) field("source", "URL multimedia para el audio", left, 151, total);
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), b -> method_25419()).method_46434(left, field_22790 - 28, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), b -> save()).method_46434(left + half + 8, field_22790 - 28, half, 20).method_46431());
    }

    private void field(String key, String title, int x, int y, int w) {
        class_342 field = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(title));
        // Maximum lengths: 2048 for source, 1024 for ffmpegPath, 512 for windowTitle and 128 for
        // every other key.
        field.method_1880(key.equals("source") ? 2048 : key.equals("windowTitle") ? 512 : key.equals("ffmpegPath") ? 1024 : 128);
        // Filled from values. Every edit is copied back into values, so the map always holds the
        // latest text even after the widget is dropped on a rebuild.
        field.method_1852(values.getOrDefault(key, "")); field.method_1863(value -> values.put(key, value));
        method_37063(field);
    }
    /**
     * Changing tabs clears any old error before the layout is rebuilt for the new tab.
     */
    private void switchTab(int next) { tab = next; error = null; method_37067(); method_25426(); }
    /**
     * Passing this same instance to method_1507 keeps all typed values and toggles, and puts the
     * user back on the source tab with the chosen title.
     */
    void chooseWindow(String title) { values.put("windowTitle", title); windowSource = true; tab = 1; field_22787.method_1507(this); }
    private void chooseLocalVideo(Path path) {
        // Choosing a library file forces a media source with aspect preservation, and selects the
        // source tab.
        values.put("source", path.toString()); windowSource = false; preserveAspect = true; tab = 1; error = null;
    }
    /**
     * Uses the same one-decimal rounding and 1.5 height offset as defaults, but leaves yaw
     * untouched; it does nothing without a player.
     */
    private void usePlayerPosition() {
        if (field_22787.field_1724 == null) return;
        values.put("x", Double.toString(Math.round(field_22787.field_1724.method_23317() * 10) / 10.0));
        values.put("y", Double.toString(Math.round((field_22787.field_1724.method_23318() + 1.5) * 10) / 10.0));
        values.put("z", Double.toString(Math.round(field_22787.field_1724.method_23321() * 10) / 10.0));
        method_37067(); method_25426();
    }
    /**
     * owner.saveScreen returns an error text, or null on success, which opens a fresh manager
     * screen for the saved id. Only number parsing failures are caught here and turned into the
     * decimal-point hint.
     */
    private void save() {
        try {
            ScreenDefinition screen = draftFromFields();
            error = owner.saveScreen(screen, originalId);
            if (error == null) field_22787.method_1507(new ScreenManagerScreen(owner, screen.id, 0, "Pantalla guardada"));
        } catch (NumberFormatException ignored) { error = "Revisa los números; usa punto decimal"; }
    }
    /**
     * Preview needs a world and dimension, so the original's values are used, with "preview" and
     * "minecraft:overworld" as fallbacks. validate() runs before the preview opens, and any
     * exception's message becomes the error.
     */
    private void openPreview() {
        try {
            ScreenDefinition preview = draftFromFields();
            preview.world = originalDraft.world == null ? "preview" : originalDraft.world;
            preview.dimension = originalDraft.dimension == null ? "minecraft:overworld" : originalDraft.dimension;
            preview.validate(); field_22787.method_1507(new SourcePreviewScreen(preview, this));
        } catch (Exception ex) { error = "Vista previa: " + ex.getMessage(); }
    }
    /**
     * The URL is read on this thread before the worker starts. The launch and the 1400 ms wait run
     * on a virtual thread, and every state change afterward is posted back through
     * field_22787.execute.
     */
    private void openWebWindow() {
        String url = values.getOrDefault("source", "").trim();
        // launch the web app off the render thread, then let the user pick its window
        Thread.ofVirtual().name("pantallas-ventana-web").start(() -> {
            try {
                WebAppLauncher.open(url); Thread.sleep(1400);
                field_22787.execute(() -> {
                    windowSource = true; windowAudio = true;
                    field_22787.method_1507(new WindowPickerScreen(this));
                });
            } catch (Exception ex) { field_22787.execute(() -> error = "Ventana web: " + ex.getMessage()); }
        });
    }
    /**
     * Parses in field order, so the first bad number throws NumberFormatException before the
     * definition is returned. Each call works on a new copy, so originalDraft is never changed.
     */
    private ScreenDefinition draftFromFields() {
        ScreenDefinition screen = originalDraft.copy();
        screen.id = values.get("id").trim(); screen.x = Double.parseDouble(values.get("x").trim());
        screen.y = Double.parseDouble(values.get("y").trim()); screen.z = Double.parseDouble(values.get("z").trim());
        screen.width = Float.parseFloat(values.get("width").trim()); screen.height = Float.parseFloat(values.get("height").trim());
        screen.yaw = Float.parseFloat(values.get("yaw").trim()); screen.pitch = Float.parseFloat(values.get("pitch").trim());
        screen.roll = Float.parseFloat(values.get("roll").trim());
        // The source type is stored as "window" or "media" from the toggle, and the source text is
        // saved in both modes.
        screen.source = values.get("source").trim(); screen.sourceType = windowSource ? "window" : "media";
        screen.windowTitle = values.get("windowTitle").trim(); screen.ffmpegPath = values.get("ffmpegPath").trim();
        screen.windowAudio = windowAudio; screen.preserveAspect = preserveAspect; screen.facePlayer = facePlayer;
        screen.followPlayer = followPlayer; screen.followWorldDirection = followWorldDirection;
        screen.followFacePlayer = followFacePlayer; screen.locked = locked;
        screen.followAngle = Float.parseFloat(values.get("followAngle").trim());
        screen.followDistance = Float.parseFloat(values.get("followDistance").trim());
        screen.followHeight = Float.parseFloat(values.get("followHeight").trim());
        // Stores linkQuality.stored() rather than the enum itself.
        screen.linkQuality = linkQuality.stored();
        screen.volume = Integer.parseInt(values.get("volume").trim()); screen.brightness = Integer.parseInt(values.get("brightness").trim());
        // The tint is uppercased with Locale.ROOT, so "ff00aa" is saved as "FF00AA".
        screen.saturation = Integer.parseInt(values.get("saturation").trim()); screen.tintColor = values.get("tintColor").trim().toUpperCase(Locale.ROOT);
        // Physics or following each force attached to false; otherwise attached keeps the
        // original's value.
        screen.physics = physics; if (physics) screen.attached = false;
        if (followPlayer) screen.attached = false;
        screen.audibleDistance = Float.parseFloat(values.get("distance").trim());
        screen.loop = loop; screen.doubleSided = doubleSided; screen.enabled = enabled;
        return screen;
    }
    /**
     * Labels are placed 13 pixels above the matching widgets from method_25426, for example at 55
     * for fields at 68, using the same left, total and half layout.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta); context.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFF);
        int left = Math.max(8, field_22789 / 2 - 144), total = Math.min(288, field_22789 - 16), half = (total - 8) / 2;
        if (tab == 0) { label(context,"ID",left,55); label(context,"X (centro)",left+half+8,55); label(context,"Y (centro)",left,95); label(context,"Z (centro)",left+half+8,95); label(context,"Ancho (bloques)",left,135); label(context,"Alto (bloques)",left+half+8,135); }
        else if (tab == 1) { label(context,"Fuente de la pantalla",left,55); label(context,windowSource?"Ventana seleccionada":"Ruta local o URL",left,97); if (windowSource) label(context,"Video sin audio; la ventana debe seguir abierta",left,172); }
        else if (tab == 2) { int third=(total-12)/3; label(context,"Yaw",left,55); label(context,"Pitch",left+third+6,55); label(context,"Roll",left+(third+6)*2,55); label(context,"Volumen (0-100)",left,95); label(context,"Distancia audio",left+half+8,95); label(context,"Orientación automática aun después de moverla",left,132); }
        else if (tab == 3) { label(context,followWorldDirection ? "Sigue tu posición; dirección fija N/E/S/O" : "Posición orbital relativa a tu cámara",left,55); label(context,"Ángulo (0-360°)",left,91); label(context,"Distancia",left+half+8,91); label(context,"Altura relativa",left,127); }
        else if (tab == 5) { label(context,windowSource?"Brillo 0-200":"Brillo 0-100",left,70); label(context,"Saturación 0-200",left+half+8,70); label(context,"Color hexadecimal RRGGBB",left,114); label(context,"F6 fija o suelta una pantalla apuntada",left,190); }
        else if (windowSource) { boolean portal=WindowSources.WAYLAND_PORTAL.equals(values.get("windowTitle")); label(context,portal ? "Wayland: selector del sistema (sin FFmpeg)" : WindowSources.isWindows() ? "Captura nativa de Windows (GDI)" : "FFmpeg con x11grab (X11/XWayland)",left,60); if (!portal && !WindowSources.isWindows()) label(context,"Ruta de FFmpeg; vacío = búsqueda automática",left,75); label(context,WindowSources.isWindows()?"Captura nativa hasta 30 FPS.":"Captura hasta 60 FPS.",left,102); if (windowAudio) label(context,"URL reproducida por WATERMeDIA con audio posicional",left,139); }
        // Drawn in red at 78 pixels above the bottom edge, above the rows that method_25426 places
        // at the bottom.
        if (error != null) context.method_27534(field_22793, class_2561.method_43470(error), field_22789 / 2, field_22790 - 78, 0xFF5555);
    }
    private void label(class_332 context, String text, int x, int y) { context.method_27535(field_22793, class_2561.method_43470(text), x, y, 0xCCCCCC); }
    private class_2561 qualityText() { return class_2561.method_43470("Calidad del enlace: " + linkQuality.label()); }
    /**
     * Writes into values the yaw and pitch that make the screen face the anchor. When following,
     * the center is the computed followed spot, using a reference yaw of 180 in world-direction
     * mode and followYaw() otherwise; when not following, it is the typed x, y, z. If any number
     * fails to parse, values are left unchanged.
     */
    private void freezeCurrentFacingRotation() {
        try {
            class_4184 camera = field_22787.field_1773.method_19418(); class_243 anchor = followAnchor(camera);
            class_243 center = followPlayer ? ScreenGeometry.followedCenter(anchor, followWorldDirection ? 180 : followYaw(),
                    Float.parseFloat(values.get("followAngle").trim()), Float.parseFloat(values.get("followDistance").trim()), Float.parseFloat(values.get("followHeight").trim()))
                    : new class_243(Double.parseDouble(values.get("x").trim()), Double.parseDouble(values.get("y").trim()), Double.parseDouble(values.get("z").trim()));
            ScreenGeometry.Angles angles = ScreenGeometry.facing(center, anchor);
            values.put("yaw", Float.toString(angles.yaw())); values.put("pitch", Float.toString(angles.pitch()));
        } catch (NumberFormatException ignored) {}
    }
    /**
     * Turns the follow offsets into an absolute center and facing angles and stores them as x, y,
     * z, yaw and pitch. This way the screen stays where it was shown when following stops. If
     * parsing fails, nothing is written.
     */
    private void freezeFollowedPosition() {
        try {
            class_4184 camera = field_22787.field_1773.method_19418(); class_243 anchor = followAnchor(camera);
            class_243 center = ScreenGeometry.followedCenter(anchor, followWorldDirection ? 180 : followYaw(),
                    Float.parseFloat(values.get("followAngle").trim()), Float.parseFloat(values.get("followDistance").trim()), Float.parseFloat(values.get("followHeight").trim()));
            ScreenGeometry.Angles angles = ScreenGeometry.facing(center, anchor);
            values.put("x", Double.toString(center.field_1352)); values.put("y", Double.toString(center.field_1351));
            values.put("z", Double.toString(center.field_1350)); values.put("yaw", Float.toString(angles.yaw()));
            values.put("pitch", Float.toString(angles.pitch()));
        } catch (NumberFormatException ignored) {}
    }
    /**
     * Keeps the screen in the same world spot while the reference changes. It computes the current
     * center under the old mode, flips the mode, then asks followPlacement for the angle, distance
     * and height that give that center under the new reference yaw.
     */
    private void switchFollowDirection() {
        try {
            class_4184 camera = field_22787.field_1773.method_19418(); float oldAngle = Float.parseFloat(values.get("followAngle").trim());
            float distance = Float.parseFloat(values.get("followDistance").trim()); float height = Float.parseFloat(values.get("followHeight").trim());
            class_243 current = ScreenGeometry.followedCenter(followAnchor(camera), followWorldDirection ? 180 : followYaw(), oldAngle, distance, height);
            followWorldDirection = !followWorldDirection;
            float referenceYaw = followWorldDirection ? 180 : followYaw();
            ScreenGeometry.FollowPlacement placement = ScreenGeometry.followPlacement(followAnchor(camera), referenceYaw, current, oldAngle);
            values.put("followAngle", Float.toString(placement.angle())); values.put("followDistance", Float.toString(placement.distance()));
            values.put("followHeight", Float.toString(placement.height()));
        } catch (NumberFormatException exception) { followWorldDirection = !followWorldDirection; }
    }
    /**
     * Same facing computation as the follow branch of freezeCurrentFacingRotation, but it always
     * uses the followed center, whatever followPlayer is.
     */
    private void freezeFollowFacingRotation() {
        try {
            class_4184 camera = field_22787.field_1773.method_19418(); class_243 anchor = followAnchor(camera);
            class_243 center = ScreenGeometry.followedCenter(anchor, followWorldDirection ? 180 : followYaw(),
                    Float.parseFloat(values.get("followAngle").trim()), Float.parseFloat(values.get("followDistance").trim()), Float.parseFloat(values.get("followHeight").trim()));
            ScreenGeometry.Angles angles = ScreenGeometry.facing(center, anchor);
            values.put("yaw", Float.toString(angles.yaw())); values.put("pitch", Float.toString(angles.pitch()));
        } catch (NumberFormatException ignored) {}
    }
    private class_243 followAnchor(class_4184 camera) {
        // Uses the player's position from method_30950(1) raised by 1.62, or the camera position
        // when there is no player.
        return field_22787.field_1724 != null ? field_22787.field_1724.method_30950(1).method_1031(0, 1.62, 0) : MinecraftCompat.cameraPos(camera);
    }
    private float followYaw() {
        // The player's yaw, or the camera's yaw when there is no player. It is the reference for
        // orbit mode, while world-direction mode uses 180.
        return field_22787.field_1724 == null ? field_22787.field_1773.method_19418().method_19330() : field_22787.field_1724.method_36454();
    }
    /**
     * Closing goes back to the parent manager screen without saving.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
