/*
 * Shows a paged list of the screen definitions that the owner reports for the current dimension,
 * with a grid of action buttons that work on the one selected row. The selection is kept as an id
 * and looked up again on every use, so a screen that was removed or renamed simply leaves nothing
 * selected. Each action calls a method on the owner and treats a null result as success and a
 * string as the message to show. It then calls refresh, which clears every widget and runs init
 * again, so labels, active flags and the page clamp always reflect the new state. Subscreens
 * receive this screen as their parent.
 */
package io.github.dravelia.floating;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ScreenManagerScreen extends class_437 {
    private final FloatingScreensClient owner;
    /**
     * Id of the highlighted row, or null when nothing is selected.
     */
    private String selectedId;
    private int page;
    private String message;
    /**
     * True between the first press of Eliminar and its confirmation; every other action on the
     * selection clears it.
     */
    private boolean deletePending;

    ScreenManagerScreen(FloatingScreensClient owner) {
        this(owner, null, 0, null);
    }

    /**
     * Used to rebuild the manager with a chosen selection, page and status message.
     */
    ScreenManagerScreen(FloatingScreensClient owner, String selectedId, int page, String message) {
        super(class_2561.method_43470("Administrador de pantallas"));
        this.owner = owner;
        this.selectedId = selectedId;
        this.page = page;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        // The list is fetched again on each init, so counts and rows follow external changes after
        // any refresh.
        List<ScreenDefinition> all = owner.screensHere();
        int pageSize = pageSize();
        // Keeps the page inside the list. With 10 screens and a page size of 4 the last page is 9
        // / 4 = 2, so a stored page of 5 becomes 2. An empty list gives (0 - 1) / 4 = 0 under
        // integer division, which keeps the page at 0.
        page = Math.max(0, Math.min(page, Math.max(0, (all.size() - 1) / pageSize)));
        // Centres a column at most 288 pixels wide with an 8-pixel margin. At a width of 400 the
        // column starts at 200 - 144 = 56 and is 288 wide.
        int left = Math.max(8, this.field_22789 / 2 - 144);
        int listWidth = Math.min(288, this.field_22789 - 16);
        // Stops at the page size or at the end of the list, whichever comes first, so the last
        // page may hold fewer rows.
        for (int i = 0; i < pageSize && page * pageSize + i < all.size(); i++) {
            ScreenDefinition screen = all.get(page * pageSize + i);
            String placement = screen.followsPlayer()
                ? "  [" + (screen.followsWorldDirection() ? "fijo " : "siguiendo ")
                    + Math.round(screen.followAngleValue()) + "°"
                    + (screen.followFacesPlayer() ? "" : ", rot. fija") + "]"
                : "  (" + shortNumber(screen.x) + ", " + shortNumber(screen.y) + ", "
                    + shortNumber(screen.z) + ")";
            // The selected row is marked with a leading "> ", and tags are added for window,
            // global, locked and enabled state.
            String label = (screen.id.equals(selectedId) ? "> " : "  ") + screen.id
                + (screen.isWindow() ? "  [ventana]" : "") + (screen.isGlobal() ? "  [global]" : "")
                + (screen.isLocked() ? "  [bloqueada]" : "")
                + (screen.isEnabled() ? "  [activa]" : "  [apagada]") + placement;
            // Clicking a row selects it, drops any armed delete, and rebuilds the screen so the
            // marker and button states update.
            method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> {
                selectedId = screen.id;
                deletePending = false;
                refresh();
            }).method_46434(left, 40 + i * 24, listWidth, 20).method_46431());
        }

        // The four button rows sit 24 pixels apart, counted up from the bottom edge, at -100, -76,
        // -52 and -28.
        int actionsY = this.field_22790 - 100;
        // Splits the column into four buttons with 4-pixel gaps. For a width of 288 each button is
        // (288 - 12) / 4 = 69, and 4 * 69 + 3 * 4 = 288.
        int actionWidth = (listWidth - 12) / 4;
        method_37063(class_4185.method_46430(class_2561.method_43470("Nueva"),
            button -> field_22787.method_1507(new ScreenEditorScreen(owner, null, this)))
            .method_46434(left, actionsY, actionWidth, 20).method_46431());
        // Buttons that need a selection are disabled through their active flag when selected()
        // finds no matching screen.
        method_37063(class_4185.method_46430(class_2561.method_43470("Editar"),
            button -> selected().ifPresent(screen -> field_22787.method_1507(new ScreenEditorScreen(owner, screen, this))))
            .method_46434(left + actionWidth + 4, actionsY, actionWidth, 20).method_46431()).field_22763 = selected().isPresent();
        method_37063(class_4185.method_46430(class_2561.method_43470("Duplicar"), button -> duplicateSelected())
            .method_46434(left + (actionWidth + 4) * 2, actionsY, actionWidth, 20).method_46431()).field_22763 = selected().isPresent();
        // Video is offered only for a selected screen that is not a window, an image or audio
        // only.
        method_37063(class_4185.method_46430(class_2561.method_43470("Video"),
            button -> selected().ifPresent(screen ->
                field_22787.method_1507(MinecraftCompat.playbackScreen(owner, screen.id, this))))
            .method_46434(left + (actionWidth + 4) * 3, actionsY, actionWidth, 20).method_46431()).field_22763 = selected()
            .filter(screen -> !screen.isWindow() && !screen.isImage() && !screen.isAudioOnly()).isPresent();
        int advancedY = this.field_22790 - 76;
        method_37063(class_4185.method_46430(class_2561.method_43470("Opciones"),
            button -> selected()
                .ifPresent(screen -> field_22787.method_1507(new ScreenAdvancedScreen(owner, screen, this))))
            .method_46434(left, advancedY, actionWidth, 20).method_46431()).field_22763 = selected().isPresent();
        // Escena toggles the whole group of the selected screen and is disabled when its group
        // name is blank.
        method_37063(class_4185.method_46430(class_2561.method_43470("Escena"), button ->
            selected().ifPresent(screen -> {
                message = owner.toggleGroup(screen.groupName());
                refresh();
            }))
            .method_46434(left + actionWidth + 4, advancedY, actionWidth, 20).method_46431()).field_22763 = selected()
            .filter(screen -> !screen.groupName().isBlank()).isPresent();
        method_37063(class_4185.method_46430(class_2561.method_43470("Probar"),
            button -> selected().ifPresent(screen ->
                field_22787.method_1507(new SourceDiagnosticsScreen(owner, screen, this))))
            .method_46434(left + (actionWidth + 4) * 2, advancedY, actionWidth, 20).method_46431()).field_22763 = selected()
            .isPresent();
        // Resizing and centring are disabled while the selected screen is locked.
        method_37063(class_4185.method_46430(class_2561.method_43470("Tamaño"),
            button -> selected().ifPresent(screen ->
                field_22787.method_1507(new ScreenResizeScreen(owner, screen, this))))
            .method_46434(left + (actionWidth + 4) * 3, advancedY, actionWidth, 20).method_46431()).field_22763 = selected()
            .filter(screen -> !screen.isLocked()).isPresent();
        int secondY = this.field_22790 - 52;
        method_37063(class_4185.method_46430(class_2561.method_43470("Centrar"), button -> centerSelected())
            .method_46434(left, secondY, actionWidth, 20).method_46431()).field_22763 = selected()
            .filter(screen -> !screen.isLocked()).isPresent();
        // The lock and pause labels follow the current state of the selection, with a default when
        // nothing is selected.
        String lockLabel = selected().map(screen -> screen.isLocked() ? "Desbloq." : "Bloquear")
            .orElse("Bloquear");
        method_37063(class_4185.method_46430(class_2561.method_43470(lockLabel), button -> lockSelected())
            .method_46434(left + actionWidth + 4, secondY, actionWidth, 20).method_46431()).field_22763 = selected().isPresent();
        String toggleLabel = selected().map(screen -> screen.isEnabled() ? "Pausar" : "Activar").orElse("Pausar");
        method_37063(class_4185.method_46430(class_2561.method_43470(toggleLabel), button -> toggleSelected())
            .method_46434(left + (actionWidth + 4) * 2, secondY, actionWidth, 20).method_46431()).field_22763 = selected().isPresent();
        // The same button first arms deletion, then after the rebuild reads Confirmar and performs
        // it.
        method_37063(class_4185.method_46430(class_2561.method_43470(deletePending ? "Confirmar" : "Eliminar"),
            button -> deleteSelected()).method_46434(left + (actionWidth + 4) * 3, secondY, actionWidth, 20).method_46431())
            .field_22763 = selected().isPresent();

        int footerY = this.field_22790 - 28;
        // Changing page clears the selection, because the selected row would no longer be on
        // screen.
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
            page--;
            selectedId = null;
            refresh();
        }).method_46434(left, footerY, 25, 20).method_46431()).field_22763 = page > 0;
        method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
            page++;
            selectedId = null;
            refresh();
        }).method_46434(left + 29, footerY, 25, 20).method_46431()).field_22763 = (page + 1) * pageSize < all.size();
        method_37063(class_4185.method_46430(class_2561.method_43470("Perfiles"),
            button -> field_22787.method_1507(new ScreenProfilesScreen(owner, this, selectedId)))
            .method_46434(left + 58, footerY, 82, 20).method_46431());
        // A null result from reload counts as success. The selection is cleared because ids may
        // differ after the reload.
        method_37063(class_4185.method_46430(class_2561.method_43470("Recargar"), button -> {
            message = owner.reload();
            if (message == null) {
                message = "Configuración recargada";
            }
            selectedId = null;
            refresh();
        }).method_46434(left + listWidth - 140, footerY, 68, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cerrar"), button -> method_25419())
            .method_46434(left + listWidth - 68, footerY, 68, 20).method_46431());
    }

    /**
     * The number of rows that fit between the header and the bottom rows, at 24 pixels each and
     * never less than 1. A height of 300 gives (300 - 185) / 24 = 4.
     */
    private int pageSize() {
        return Math.max(1, (this.field_22790 - 185) / 24);
    }

    /**
     * Returns empty when selectedId is null or no screen here has that id.
     */
    private Optional<ScreenDefinition> selected() {
        return owner.screensHere().stream().filter(screen -> screen.id.equals(selectedId)).findFirst();
    }

    private void toggleSelected() {
        selected().ifPresent(screen -> {
            // Flips the flag on the definition itself, then saves it under its own id. A non-null
            // result from the save replaces the success text.
            screen.enabled = !screen.isEnabled();
            message = owner.saveScreen(screen, screen.id);
            if (message == null) {
                message = screen.isEnabled() ? "Pantalla activada" : "Pantalla pausada";
            }
            deletePending = false;
            refresh();
        });
    }

    /**
     * On success the copy becomes the selection, so the rebuilt list highlights the new row.
     */
    private void duplicateSelected() {
        if (selectedId == null) {
            return;
        }
        FloatingScreensClient.DuplicateResult result = owner.duplicateScreen(selectedId);
        if (result.error() == null) {
            selectedId = result.id();
            message = "Pantalla duplicada: " + result.id();
        } else {
            message = result.error();
        }
        deletePending = false;
        refresh();
    }

    private void lockSelected() {
        if (selectedId == null) {
            return;
        }
        // The state is read before toggling so the message can describe the change that was made.
        boolean wasLocked = selected().map(ScreenDefinition::isLocked).orElse(false);
        message = owner.toggleLocked(selectedId);
        if (message == null) {
            message = wasLocked ? "Pantalla desbloqueada" : "Pantalla bloqueada";
        }
        deletePending = false;
        refresh();
    }

    private void centerSelected() {
        if (selectedId == null) {
            return;
        }
        // Takes the position from the owner and reports success only when no error text comes
        // back.
        message = owner.centerScreen(selectedId);
        if (message == null) {
            message = "Pantalla colocada frente a ti";
        }
        deletePending = false;
        refresh();
    }

    private void deleteSelected() {
        // The first press only arms deletion and asks for confirmation. It returns early so the
        // confirming press is a separate click.
        if (!deletePending) {
            deletePending = true;
            message = "Pulsa Confirmar para eliminar " + selectedId;
            refresh();
            return;
        }
        message = owner.deleteScreen(selectedId);
        if (message == null) {
            message = "Pantalla eliminada";
        }
        // After deletion the id no longer exists, so the selection is cleared.
        selectedId = null;
        deletePending = false;
        refresh();
    }

    /**
     * Clears every widget and runs init again, so that selection, labels and active flags are
     * rebuilt from the current fields.
     */
    private void refresh() {
        this.method_37067();
        this.method_25426();
    }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot. For example, 12.345 becomes
     * "12.3".
     */
    private static String shortNumber(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Draws the title, then the screen count and the 1-based page number below it.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xffffff);
        List<ScreenDefinition> all = owner.screensHere();
        graphics.method_27534(this.field_22793, class_2561.method_43470(all.size()
            + " pantalla(s) en esta dimensión · página " + (page + 1)), this.field_22789 / 2, 28, 0xaaaaaa);
        if (all.isEmpty()) {
            graphics.method_27534(this.field_22793,
                class_2561.method_43470("No hay pantallas. Pulsa Nueva para crear una."),
                this.field_22789 / 2, 65, 0xaaaaaa);
        }
        // For a selected window, shows its capture status above the message, or a hint when no
        // media is active for it yet. The text is trimmed to the screen width minus 24, with a
        // floor of 80.
        selected().filter(ScreenDefinition::isWindow).ifPresent(screen -> {
            ScreenMedia media = owner.activeMedia(screen.id);
            String status = media == null ? "Acércate a la ventana para iniciar la captura" : media.captureStatus();
            if (status != null) {
                graphics.method_27534(this.field_22793, class_2561.method_43470(
                    this.field_22793.method_27523(status, Math.max(80, this.field_22789 - 24))),
                    this.field_22789 / 2, this.field_22790 - 132, 0x99dddd);
            }
        });
        // The status or error message from the last action is drawn just above the action rows.
        if (message != null) {
            graphics.method_27534(this.field_22793, class_2561.method_43470(message), this.field_22789 / 2, this.field_22790 - 116,
                0xffaa55);
        }
    }

    /**
     * Closing sets no screen at all instead of returning to a parent.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
