/*
 * Tests the manager opened with F8 in world Prueba. Each test writes its own store file and runs a
 * scripted sequence of UI commands, then checks the rendered lines, the status messages and the
 * saved JSON. It covers listing and paging, reloading, new and edit, duplicate, pause and
 * activate, delete with confirmation, locking, centring, resizing and scenes.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ManagerTest {
    /**
     * Every screen is at (0, 65.6, 6) with yaw 180 and a source that is missing. extra is added
     * after these keys, so a repeated key such as world is written twice, and the tests rely on
     * the later value taking effect.
     */
    private static String screen(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"world\":\"singleplayer:Prueba\",\"dimension\":\"minecraft:overworld\",\"x\":0,"
            + "\"y\":65.6,\"z\":6,\"width\":4,\"height\":2.25,\"yaw\":180,\"source\":\"falta.mp4\"" + extra + "}";
    }

    private static void write(String... screens) throws Exception {
        Files.createDirectories(ScreenStore.path().getParent());
        Files.writeString(ScreenStore.path(), "[" + String.join(",", screens) + "]");
    }

    /** The manager (F8) open in world Prueba on the given saved screens. */
    private static Game manager(String... screens) throws Exception {
        // start clears config/, so it runs and closes before the file is written. boot then keeps
        // that file.
        Game.start().close();
        write(screens);
        return Game.boot("join world Prueba", "key 297");
    }

    /**
     * On failure, the missing line is reported together with the whole frame.
     */
    private static void has(String shown, String... lines) {
        for (String line : lines) assertTrue(shown.contains(line), line + " in\n" + shown);
    }

    @Test
    void managerListsThisWorldAndDimensionWithPagesSelectionReloadAndClose() throws Exception {
        // There are 12 screens. 10 belong to this world and dimension: seven plain ones, a locked
        // and disabled one, a follower, and a global window screen. One in another world and one
        // in the Nether must not be listed.
        String[] all = new String[12];
        for (int i = 0; i < 7; i++) all[i] = screen("p" + i, "");
        all[7] = screen("q", ",\"locked\":true,\"enabled\":false");
        all[8] = screen("seg", ",\"followPlayer\":true,\"followAngle\":30");
        all[9] = screen("win", ",\"world\":\"*\",\"sourceType\":\"window\",\"windowTitle\":\"xterm\"");
        all[10] = screen("otro", ",\"world\":\"singleplayer:Otro\"");
        all[11] = screen("nether", ",\"dimension\":\"minecraft:the_nether\"");
        try (Game game = manager(all)) {
            String shown = game.run("frame");
            // Page 1 shows p6 but not q, so q falls on page 2.
            has(shown, "10 pantalla(s) en esta dimensión · página 1", "\"  p6  [activa]  (0.0, 65.6, 6.0)\"");
            assertFalse(shown.contains("q  ["), shown);
            // ">" moves to the next page, and q is then selected.
            shown = game.run("click >", "click q", "frame");
            has(shown, "página 2", "\"> q  [bloqueada]  [apagada]", "\"  seg  [activa]  [siguiendo 30°]\"",
                "\"  win  [ventana]  [global]  [activa]");
            assertFalse(shown.contains("otro") || shown.contains("nether"), shown);
            // With the file deleted, a reload fails, and the list stays as it was, still on page
            // 2.
            Files.delete(ScreenStore.path());
            has(game.run("click Recargar", "frame"), "No se recargó: falta pantallas-flotantes.json", "página 2");
            // A store rewritten with one screen replaces the whole list on reload.
            write(screen("nuevo", ""));
            shown = game.run("click Recargar", "frame");
            has(shown, "Configuración recargada", "1 pantalla(s)", "  nuevo  [activa]");
            assertFalse(game.run("click Cerrar", "frame").contains("screen \""));
            // In the Nether the manager shows no screens.
            has(game.run("dimension minecraft:the_nether", "key 297", "frame"), "No hay pantallas.");
        }
    }

    @Test
    void newAndEditSaveOnlyValidValues() throws Exception {
        // Saving a new screen with no source is refused with that rule's message.
        try (Game game = Game.start("join world Prueba", "key 297", "click Nueva")) {
            has(game.run("click Guardar", "frame"), "No se guardo: Falta la fuente multimedia");
            // Field numbers are counted within the current tab. The id "mal id" contains a space,
            // which breaks the id rule.
            game.run("click Fuente", "field 1 " + Game.video(), "click Posic.", "field 1 mal id");
            has(game.run("click Guardar", "frame"), "No se guardo: ID: usa 1-40 letras, numeros, _ o -");
            // A width that is not a number is refused before validation, and nothing is written to
            // disk.
            has(game.run("field 1 tele", "field 5 ancho", "click Guardar", "frame"), "Revisa los números; usa punto decimal");
            assertFalse(Files.exists(ScreenStore.path()));
            // The new screen is listed at (0.0, 65.5, 0.0).
            has(game.run("field 5 5", "click Guardar", "frame"), "\"> tele  [activa]  (0.0, 65.5, 0.0)\"", "Pantalla guardada");
            has(Game.saved(), "\"width\": 5.0", "video.mp4");
            has(game.run("click Editar", "frame"), "screen \"Editar pantalla\"", "[1] field \"tele\"");
            // Renaming replaces the entry instead of adding one: the count stays at 1 and the old
            // id is gone from the file.
            has(game.run("field 1 tele2", "click Guardar", "frame"), "\"> tele2  [activa]", "1 pantalla(s)");
            assertFalse(Game.saved().contains("\"tele\""));
        }
    }

    @Test
    void duplicarPlacesACopyBesideWithTheNextFreeId() throws Exception {
        try (Game game = manager(screen("tele", ""))) {
            // The copy is placed 4.5 to the side of the original and takes the first free id.
            has(game.run("click tele", "click Duplicar", "frame"), "Pantalla duplicada: tele_copia", "\"> tele_copia  [activa]  (-4.5, 65.6, 6.0)\"");
            has(game.run("click tele", "click Duplicar", "frame"), "Pantalla duplicada: tele_copia2", "3 pantalla(s)");
            has(Game.saved(), "\"tele_copia2\"");
        }
        // Because g_copia already exists, duplicating the global screen g gives g_copia2.
        try (Game game = manager(screen("g", "").replace("singleplayer:Prueba", "*"), screen("g_copia", ""))) {
            has(game.run("click g  [global]", "click Duplicar", "frame"), "Pantalla duplicada: g_copia2");
        }
    }

    @Test
    void pausarAndActivarSwitchTheScreenAndSave() throws Exception {
        try (Game game = manager(screen("tele", ""))) {
            // Pausing saves enabled as false and turns the button into Activar.
            has(game.run("click tele", "click Pausar", "frame"), "Pantalla pausada", "\"> tele  [apagada]", "button \"Activar\"");
            has(Game.saved(), "\"enabled\": false");
            has(game.run("click Activar", "frame"), "Pantalla activada", "\"> tele  [activa]");
            has(Game.saved(), "\"enabled\": true");
        }
    }

    @Test
    void eliminarAsksForConfirmationFirst() throws Exception {
        try (Game game = manager(screen("a", ""), screen("b", ""))) {
            // Eliminar only asks first. Selecting another screen resets the button, and a is still
            // saved.
            has(game.run("click a", "click Eliminar", "frame"), "Pulsa Confirmar para eliminar a", "button \"Confirmar\"");
            has(game.run("click b", "frame"), "button \"Eliminar\"");
            has(Game.saved(), "\"a\"");
            // Eliminar and then Confirmar on b deletes b.
            has(game.run("click Eliminar", "click Confirmar", "frame"), "Pantalla eliminada", "1 pantalla(s)");
            assertFalse(Game.saved().contains("\"b\""));
        }
    }

    @Test
    void bloquearFromTheManagerAndF9OnTheScreenLookedAt() throws Exception {
        try (Game game = manager(screen("tele", ""))) {
            // A locked screen disables Centrar and Tamaño.
            has(game.run("click tele", "click Bloquear", "frame"), "Pantalla bloqueada", "[bloqueada]",
                "button \"Centrar\" (inactive)", "button \"Tamaño\" (inactive)");
            has(game.run("click Desbloq.", "frame"), "Pantalla desbloqueada", "button \"Bloquear\"");
            // After closing the manager, key 298 (F9) locks the screen the player is looking at.
            has(game.run("esc", "key 298"), "action bar: Pantalla bloqueada: tele");
            has(Game.saved(), "\"locked\": true");
            // After turning to yaw 180 the player no longer looks at the screen, so F9 shows
            // nothing.
            assertFalse(game.run("player 0 64 0 180 0", "key 298").contains("action bar"));
        }
    }

    @Test
    void centrarPutsTheScreenFourBlocksAheadFacingThePlayer() throws Exception {
        try (Game game = manager(screen("tele", ""))) {
            // Facing yaw 90 from the origin, Centrar moves the screen to x = -4 and turns it to
            // yaw 90. It is saved with y 65.62.
            has(game.run("esc", "player 0 64 0 90 0", "key 297", "click tele", "click Centrar", "frame"),
                "Pantalla colocada frente a ti", "\"> tele  [activa]  (-4.0, 65.6, ");
            has(Game.saved(), "\"x\": -4.0", "\"y\": 65.62", "\"yaw\": 90.0");
        }
    }

    @Test
    void tamanoKeepsTheAspectRatioAndSaves() throws Exception {
        try (Game game = manager(screen("tele", ""))) {
            // The slider starts at 4 × 2.25, a ratio of 4 / 2.25 ≈ 1.778.
            has(game.run("click tele", "click Tamaño", "frame"), "slider \"Ancho 4.00 × Alto 2.25 bloques\"",
                "Relación de aspecto 1.778:1");
            // At 0.5 both sides grow by √2: 4√2 ≈ 5.66 and 2.25√2 ≈ 3.18.
            has(game.run("slide 0.5", "frame"), "Ancho 5.66 × Alto 3.18 bloques");
            has(game.run("click Guardar", "frame"), "Tamaño guardado sin deformar la fuente");
            has(Game.saved(), "\"width\": 5.656854", "\"height\": 3.181980", "\"preserveAspect\": true");
        }
    }

    @Test
    void escenaTurnsTheSceneOfTheSelectedScreenOffAndOn() throws Exception {
        // a and d have no scene, b is in "cine", and c is in "Cine" in the Nether.
        try (Game game = manager(screen("a", ""), screen("b", ",\"group\":\"cine\""), screen("d", ""),
                screen("c", ",\"group\":\"Cine\",\"dimension\":\"minecraft:the_nether\""))) {
            // Escena stays inactive until the selected screen belongs to a scene.
            has(game.run("click a", "frame"), "button \"Escena\" (inactive)");
            game.run("click Opciones", "field 3 cine", "click Guardar");
            // Toggling turns off a and b, which share "cine", and leaves d untouched.
            has(game.run("click Escena", "frame"), "Escena apagada: cine", "\"> a  [apagada]", "\"  b  [apagada]", "\"  d  [activa]");
            has(game.run("click Escena", "frame"), "Escena activada: cine", "\"> a  [activa]", "\"  b  [activa]");
            // c, which differs in both case and dimension, stays active after b's scene is
            // toggled.
            has(game.run("click b", "click Escena", "esc", "dimension minecraft:the_nether", "key 297", "frame"), "\"  c  [activa]");
        }
    }
}
