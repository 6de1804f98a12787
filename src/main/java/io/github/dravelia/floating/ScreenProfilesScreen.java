/*
 * Menu for exchanging screens as profile files and share codes. init builds a paged list of the
 * names from ScreenProfileStore, where clicking a name selects it. The other buttons pass the
 * screen id or the selected name to the owner client and show the string it returns as a message.
 * Each state change goes through refresh, which clears and rebuilds the widgets so labels and
 * enabled flags follow page, selected and message.
 */
package io.github.dravelia.floating;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ScreenProfilesScreen extends class_437 {
    private final FloatingScreensClient owner;
    private final ScreenManagerScreen parent;
    private final String screenId;
    private String selected;
    private String message;
    private int page;

    ScreenProfilesScreen(FloatingScreensClient owner, ScreenManagerScreen parent, String screenId) {
        super(class_2561.method_43470("Importar y exportar perfiles"));
        this.owner = owner;
        this.parent = parent;
        this.screenId = screenId;
    }

    @Override
    protected void method_25426() {
        // The panel is centered and at most 300 pixels wide, with at least 8 pixels of space on
        // the left.
        int left = Math.max(8, field_22789 / 2 - 150);
        int width = Math.min(300, field_22789 - 16);
        List<String> profiles = ScreenProfileStore.names();
        // Rows of 22 pixels fit into the height left after 140 pixels of header and footer,
        // clamped to 1..5; a 250-pixel-high window gives 5 rows and a 180-pixel one gives 1.
        int rows = Math.min(5, Math.max(1, (field_22790 - 140) / 22));
        // Clamps the page to the last one that holds profiles, so 11 profiles with 5 rows allow
        // pages 0 to 2; this matters after files are removed or the window shrinks.
        page = Math.max(0, Math.min(page, Math.max(0, (profiles.size() - 1) / rows)));
        for (int i = 0; i < rows && page * rows + i < profiles.size(); i++) {
            String name = profiles.get(page * rows + i);
            // The selection is kept by name and marked with "> ", so it survives paging and
            // rebuilds.
            method_37063(class_4185.method_46430(class_2561.method_43470((name.equals(selected) ? "> " : "") + name),
                            button -> {
                                selected = name;
                                refresh();
                            })
                    .method_46434(left, 42 + i * 22, width, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> { page--; refresh(); })
                .method_46434(left, 18, 24, 20).method_46431()).field_22763 = page > 0;
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> { page++; refresh(); })
                .method_46434(left + width - 24, 18, 24, 20).method_46431()).field_22763 = (page + 1) * rows < profiles.size();
        int half = (width - 4) / 2;
        class_4185 copy = method_37063(class_4185.method_46430(class_2561.method_43470("Copiar código"), button -> {
                    message = owner.copyShareCode(screenId);
                    refresh();
                })
                .method_46434(left, field_22790 - 76, half, 20).method_46431());
        // Copying and exporting need a screen to act on, so they stay disabled when screenId is
        // null.
        copy.field_22763 = screenId != null;
        method_37063(class_4185.method_46430(class_2561.method_43470("Pegar código"), button -> {
                    message = owner.pasteShareCode();
                    refresh();
                })
                .method_46434(left + half + 4, field_22790 - 76, half, 20).method_46431());
        int third = (width - 8) / 3;
        class_4185 export = method_37063(class_4185.method_46430(class_2561.method_43470("Exportar"), button -> {
                    message = owner.exportProfile(screenId);
                    refresh();
                })
                .method_46434(left, field_22790 - 52, third, 20).method_46431());
        export.field_22763 = screenId != null;
        class_4185 importButton = method_37063(class_4185.method_46430(class_2561.method_43470("Importar"), button -> {
                    // Repeats the disabled state set below, so a click with no selection only
                    // refreshes.
                    if (selected != null) {
                        message = owner.importProfile(selected);
                    }
                    refresh();
                })
                .method_46434(left + third + 4, field_22790 - 52, third, 20).method_46431());
        importButton.field_22763 = selected != null;
        method_37063(class_4185.method_46430(class_2561.method_43470("Abrir carpeta"), button -> openFolder())
                .method_46434(left + (third + 4) * 2, field_22790 - 52, third, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), button -> method_25419())
                .method_46434(left, field_22790 - 28, width, 20).method_46431());
    }

    private void refresh() {
        // Clears every widget before running init again, so buttons are not stacked twice.
        method_37067();
        method_25426();
    }

    private void openFolder() {
        // Runs on a virtual thread so launching the file explorer does not block the game; on
        // Windows explorer.exe is started directly, elsewhere the desktop API is used.
        Thread.ofVirtual().name("pantallas-abrir-perfiles").start(() -> {
            try {
                Path folder = ScreenProfileStore.directory().toAbsolutePath().normalize();
                Files.createDirectories(folder);
                if (WindowSources.isWindows()) {
                    new ProcessBuilder("explorer.exe", folder.toString()).start();
                } else if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folder.toFile());
                } else {
                    throw new IOException("No hay explorador de archivos disponible");
                }
            } catch (Exception exception) {
                // Errors are handed back to the client thread before message and widgets are
                // touched.
                field_22787.execute(() -> {
                    message = "No se pudo abrir: " + exception.getMessage();
                    refresh();
                });
            }
        });
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
        // names() rereads the folder on every frame, so the hint follows files added or removed
        // outside the game.
        if (ScreenProfileStore.names().isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470("Todavía no hay perfiles exportados"),
                    field_22789 / 2, 67, 0xAAAAAA);
        }
        if (message != null) {
            // The message is trimmed to the window width minus 20 pixels, so long errors are cut
            // rather than wrapped.
            context.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(message, field_22789 - 20)),
                    field_22789 / 2, field_22790 - 72, 0xFFAA55);
        }
    }

    @Override
    public void method_25419() {
        // Closing returns to the manager screen instead of leaving the menu.
        field_22787.method_1507(parent);
    }
}
