/*
 * Tests the game as it starts up. Key 297 opens the screen manager in a joined world, the mod's
 * key bindings are registered under their own category with translated names, and screens already
 * in the store are loaded when the game boots.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void f8OpensTheManagerOfTheModLoadedAsTheGameLoadsIt() throws Exception {
        try (Game game = Game.start("join world Prueba")) {
            String shown = game.run("key 297", "frame");
            assertTrue(shown.contains("screen \"Administrador de pantallas\""), shown);
            assertTrue(shown.contains("No hay pantallas. Pulsa Nueva para crear una."), shown);
        }
    }

    @Test
    void theFiveKeysAreRegisteredAndSavedScreensLoad() throws Exception {
        // Writes one saved screen for world Prueba before the game boots, so it can only appear if
        // it is read from the store at load time.
        Files.createDirectories(ScreenStore.path().getParent());
        Files.writeString(ScreenStore.path(), "[{\"id\":\"guardada\",\"world\":\"singleplayer:Prueba\","
            + "\"dimension\":\"minecraft:overworld\",\"width\":4,\"height\":2,\"source\":\"x.mp4\"}]");
        try (Game game = Game.boot()) {
            String pressed = game.run("join world Prueba", "key 295", "key 296", "key 298", "key 299");
            assertFalse(pressed.contains("no key bound"), pressed);
            // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
            // every occurrence of the category name, which must be exactly five.
            assertEquals(5, pressed.split("\\(Pantallas Flotantes\\)", -1).length - 1, pressed);
            assertTrue(pressed.contains("key 297 Administrador de pantallas (Pantallas Flotantes)"), pressed);
            // The raw translation keys must not show, only the translated names.
            assertFalse(pressed.contains("key.pantallasflotantes") || pressed.contains("key.category"), pressed);
            assertTrue(pressed.contains("Pantallas ocultas (F10 para mostrar)"), pressed);
            // The screen read from the store is listed in the manager and marked as active.
            assertTrue(game.run("key 297", "frame").contains("guardada  [activa]"));
        }
    }
}
