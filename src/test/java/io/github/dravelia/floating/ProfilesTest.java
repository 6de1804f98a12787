/*
 * Tests screen profiles. It exports a screen to a JSON file, imports it back under a new id,
 * shares it as a text code through the clipboard, and pages through the profile list. It also
 * checks the errors that ScreenShareCode.decode and ScreenProfileStore.load raise for bad input.
 * The UI tests drive the game by commands, and the others call those two classes directly.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ProfilesTest {
    @Test
    void perfilesExportsImportsAndSharesThroughTheClipboard() throws Exception {
        try (Game game = Game.start("join world Prueba", "key 297", "click Nueva", "click Fuente",
                "field 1 " + Game.video(), "click Guardar", "click Perfiles")) {
            assertTrue(game.run("click Exportar", "frame").contains("Perfil exportado: pantalla1.json"));
            // Importing a profile whose id already exists stores it with the suffix _copia, and
            // the next copy, made through a share code, gets _copia2.
            assertTrue(game.run("click pantalla1", "click Importar", "frame").contains("Perfil importado: pantalla1_copia"));
            assertTrue(game.run("click Copiar código", "click Pegar código", "frame")
                    .contains("Pantalla compartida importada: pantalla1_copia2"));
            assertTrue(Game.saved().contains("\"id\": \"pantalla1_copia2\""));
        }
    }

    @Test
    void profilesPastTheFirstRowsAreReachedWithTheArrows() throws Exception {
        try (Game game = Game.start("join world Prueba", "key 297", "click Nueva", "click Fuente",
                "field 1 " + Game.video(), "click Guardar", "click Perfiles", "click Exportar")) {
            // Five copies of the exported file push z5 beyond the rows of the first page, so it
            // can only be reached after clicking ">".
            for (int i = 1; i <= 5; i++) {
                Files.copy(ScreenProfileStore.directory().resolve("pantalla1.json"), ScreenProfileStore.directory().resolve("z" + i + ".json"));
            }
            // z5 keeps the id pantalla1 from the file it was copied from, so its import is named
            // pantalla1_copia like any other copy.
            assertTrue(game.run("click Volver", "click Perfiles", "click >", "click z5", "click Importar", "frame")
                    .contains("Perfil importado: pantalla1_copia"));
        }
    }

    /**
     * Returns the message of the IllegalArgumentException that decode must throw for this code,
     * and fails if nothing is thrown.
     */
    private static String decodeError(String code) {
        return assertThrows(IllegalArgumentException.class, () -> ScreenShareCode.decode(code)).getMessage();
    }

    @Test
    void shareCodesAreTrimmedDropTheirWorldAndRejectOtherText() {
        ScreenDefinition screen = new ScreenDefinition();
        screen.id = "tele";
        screen.world = "singleplayer:Prueba";
        // Spaces and a newline around a valid code are accepted, and the decoded screen's world is
        // replaced by "profile".
        ScreenDefinition back = ScreenShareCode.decode("  " + ScreenShareCode.encode(screen) + "\n");
        assertEquals("tele", back.id);
        assertEquals("profile", back.world);
        assertEquals("Código de pantalla no reconocido", decodeError(null));
        assertEquals("Código de pantalla no reconocido", decodeError("hola"));
        Base64.Encoder base64 = Base64.getUrlEncoder();
        // A code with the right prefix whose URL-safe Base64 payload is the JSON text null is
        // reported as empty. A payload of 64,001 bytes is refused for its size.
        assertEquals("Código vacío", decodeError("PFS1:" + base64.encodeToString("null".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Código demasiado grande", decodeError("PFS1:" + base64.encodeToString(new byte[64_001])));
    }

    @Test
    void damagedMissingAndEmptyProfilesAreReported() throws Exception {
        // Writes a truncated JSON file and an empty one into the profile directory. load then
        // gives three different messages: for a missing name, for content it cannot parse, and for
        // an empty file.
        Files.createDirectories(ScreenProfileStore.directory());
        Files.writeString(ScreenProfileStore.directory().resolve("roto.json"), "{\"id\": \"roto\", \"width\": ");
        Files.writeString(ScreenProfileStore.directory().resolve("vacio.json"), "");
        assertEquals("Perfil no encontrado: nada", assertThrows(Exception.class, () -> ScreenProfileStore.load("nada")).getMessage());
        assertTrue(assertThrows(Exception.class, () -> ScreenProfileStore.load("roto")).getMessage().startsWith("Perfil inválido: "));
        assertEquals("Perfil vacío", assertThrows(Exception.class, () -> ScreenProfileStore.load("vacio")).getMessage());
    }
}
