/*
 * Tests the rules that guard a screen definition and the helpers that reshape one. Each validation
 * case starts from a baseline that passes and changes one field, so a thrown message can be pinned
 * to exactly one rule. ScreenStore is checked on the real store path: a missing file, a file that
 * parses but breaks a rule, and a file that is cut short. ScreenOperations is checked for copy ids
 * that stay within the 40-character id limit, and for scaling that keeps the width-to-height ratio
 * while clamping between 0.1 and 128.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class DefinitionRulesTest {
    /**
     * A baseline that passes validate(); its 4 by 2.25 size is a 16:9 ratio, which the scaling
     * checks below rely on.
     */
    private static ScreenDefinition valid() {
        ScreenDefinition screen = new ScreenDefinition();
        screen.id = "tele-1_A";
        screen.world = "w";
        screen.dimension = "d";
        screen.source = "video.mp4";
        screen.width = 4;
        screen.height = 2.25F;
        return screen;
    }

    /**
     * Builds a new baseline on every call, so a change made for one case never leaks into the
     * next.
     */
    private static ScreenDefinition with(Consumer<ScreenDefinition> change) {
        ScreenDefinition screen = valid();
        change.accept(screen);
        return screen;
    }

    @Test
    void validateNamesTheBrokenRule() {
        // Maps each exact message to a change that breaks one rule, using values just past a
        // limit: a 41-character id, height 128.5, saturation 201, and brightness 101 on a file
        // source. Map.ofEntries throws on duplicate keys, so every message here must be distinct.
        Map<String, Consumer<ScreenDefinition>> broken = Map.ofEntries(
            Map.entry("ID: usa 1-40 letras, numeros, _ o -", s -> s.id = "a".repeat(41)),
            Map.entry("Faltan mundo o dimension", s -> s.dimension = null),
            Map.entry("Elige una ventana", s -> { s.sourceType = "window"; s.windowTitle = " "; }),
            Map.entry("Audio de ventana: pega una URL multimedia",
                s -> { s.sourceType = "window"; s.windowTitle = "x"; s.windowAudio = true; s.source = ""; }),
            Map.entry("Falta la fuente multimedia", s -> s.source = "  "),
            Map.entry("Coordenadas no finitas", s -> s.y = Double.NaN),
            Map.entry("Tamano permitido: 0-128 bloques", s -> s.height = 128.5F),
            Map.entry("Rotacion no finita", s -> s.roll = Float.POSITIVE_INFINITY),
            Map.entry("Audio fuera de rango", s -> s.audibleDistance = 0),
            Map.entry("Imagen: brillo y saturación deben estar entre 0 y 200", s -> s.saturation = 201),
            Map.entry("Imagen: brillo de archivo/URL entre 0 y 100", s -> s.brightness = 101),
            Map.entry("Color de pantalla: usa 6 dígitos hexadecimales", s -> s.tintColor = "FFFFFG"),
            Map.entry("Física: desactiva Seguir al jugador", s -> { s.physics = true; s.followPlayer = true; }),
            Map.entry("Una pantalla pegada no puede tener física activa", s -> { s.physics = true; s.attached = true; }),
            Map.entry("Una pantalla pegada no puede seguir al jugador", s -> { s.attached = true; s.followPlayer = true; }),
            Map.entry("Seguimiento: distancia 0.5-64 y altura -64 a 64", s -> { s.followPlayer = true; s.followHeight = -65F; }),
            Map.entry("Lista: máximo 100 fuentes no vacías", s -> s.playlist = List.of("a.mp4", " ")),
            Map.entry("Imágenes: 1-3600 segundos", s -> s.imageSeconds = 0),
            Map.entry("Escena: máximo 40 caracteres", s -> s.group = "g".repeat(41)),
            Map.entry("Subtítulos: tamaño 8-64 y separación 0-128", s -> s.subtitleOffset = -1),
            Map.entry("Color de subtítulos: 6 dígitos hexadecimales", s -> s.subtitleColor = null),
            Map.entry("Subtítulos: el archivo debe terminar en .srt", s -> s.subtitlePath = "subs.txt"));
        // The message is compared in full, so any change to the wording in validate must also be
        // made here.
        broken.forEach((message, change) -> assertEquals(message,
            assertThrows(IllegalArgumentException.class, () -> with(change).validate()).getMessage()));
        // a malformed URL is refused by parsing, in the source or in the playlist
        assertThrows(IllegalArgumentException.class, () -> with(s -> s.source = "http://a b").validate());
        // A playlist entry is checked in the same way as the main source.
        assertThrows(IllegalArgumentException.class, () -> with(s -> s.playlist = List.of("https://a b")).validate());
    }

    @Test
    void validateAcceptsTheLimits() {
        // Each change sits right on an edge that must still pass. Brightness 200 is accepted for a
        // window source, while 101 fails on a file source above. An id of 40 characters passes
        // where 41 failed. The upper-case .SRT extension is also accepted.
        List<Consumer<ScreenDefinition>> fine = List.of(
            s -> { s.width = 128; s.height = 128; s.volume = 100; s.audibleDistance = 256; s.id = "a".repeat(40); },
            s -> { s.sourceType = "window"; s.windowTitle = "xterm"; s.source = null; s.brightness = 200; },
            s -> { s.followPlayer = true; s.followDistance = 0.5F; s.followHeight = 64F; s.physics = false; },
            s -> { s.tintColor = "abcdef"; s.subtitlePath = "Pelicula.SRT"; s.imageSeconds = 3600; s.group = " cine "; });
        for (Consumer<ScreenDefinition> change : fine) assertDoesNotThrow(() -> with(change).validate());
    }

    @Test
    void loadRejectsAnInvalidFileWithItsReason() throws Exception {
        // The test uses the real store path, so it creates the folder and removes the file in the
        // finally block.
        Files.createDirectories(ScreenStore.path().getParent());
        try {
            Files.deleteIfExists(ScreenStore.path());
            // A missing file loads as an empty result, not as an error.
            assertTrue(ScreenStore.load().isEmpty());
            // The JSON parses but lacks world and dimension. The validate message therefore
            // follows the file path after the fixed prefix.
            Files.writeString(ScreenStore.path(), "[{\"id\":\"x\",\"source\":\"a.mp4\"}]");
            String message = assertThrows(IOException.class, ScreenStore::load).getMessage();
            assertTrue(message.startsWith("Configuracion invalida en ") && message.endsWith(": Faltan mundo o dimension"), message);
            // Truncated JSON fails in the parser. It is still reported as an IOException with the
            // same prefix.
            Files.writeString(ScreenStore.path(), "[{\"id\": ");
            assertTrue(assertThrows(IOException.class, ScreenStore::load).getMessage().startsWith("Configuracion invalida"));
        } finally {
            Files.deleteIfExists(ScreenStore.path());
        }
    }

    @Test
    void copyIdsAndScaleLimits() {
        // The first free id is chosen: the base id plus _copia, then _copia2, _copia3 and so on.
        assertEquals("tele_copia", ScreenOperations.nextCopyId("tele", Set.of()));
        assertEquals("tele_copia3", ScreenOperations.nextCopyId("tele", Set.of("tele_copia", "tele_copia2")));
        String long40 = "x".repeat(40);
        // With a 40-character id the base is cut so the result stays at 40. The 6-character _copia
        // leaves 34 characters of the base, and the 7-character _copia2 leaves 33.
        assertEquals("x".repeat(34) + "_copia", ScreenOperations.nextCopyId(long40, Set.of()));
        assertEquals("x".repeat(33) + "_copia2", ScreenOperations.nextCopyId(long40, Set.of("x".repeat(34) + "_copia")));

        ScreenDefinition screen = valid();
        // One step scales by 1.1: 4 becomes 4.4 and 2.25 becomes 2.475.
        ScreenOperations.scale(screen, 1);
        assertEquals(4.4F, screen.width, 1e-4);
        assertEquals(2.475F, screen.height, 1e-4);
        // A huge step caps the wider side at 128, and the height follows the ratio: 128 × 2.25 / 4
        // = 72.
        ScreenOperations.scale(screen, 200);
        assertEquals(128F, screen.width, 1e-3);
        assertEquals(72F, screen.height, 1e-3);
        // A huge negative step floors the shorter side at 0.1, so the width becomes 0.1 × 4 /
        // 2.25, about 0.178.
        ScreenOperations.scale(screen, -500);
        assertEquals(0.1F, screen.height, 1e-5);
        assertEquals(0.1F * 4 / 2.25F, screen.width, 1e-5);
        // A NaN step leaves the size unchanged.
        ScreenOperations.scale(screen, Double.NaN);
        assertEquals(0.1F, screen.height, 1e-5);
        screen.width = 2; // a tall screen is held by its height at the top and its width at the bottom
        screen.height = 4;
        // At 2 by 4 the height reaches 128 first, so the width ends at 64. At the bottom the width
        // floors at 0.1, so the height ends at 0.2.
        ScreenOperations.scale(screen, 200);
        assertEquals(64F, screen.width, 1e-3);
        ScreenOperations.scale(screen, -500);
        assertEquals(0.2F, screen.height, 1e-5);
    }
}
