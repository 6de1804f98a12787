/*
 * Drives the game through its command interface to test the Opciones page of a newly created
 * screen. One test saves playlist mode, group, subtitles and the global flag, toggles the scene
 * and then plays through the playlist. The other enters bad values and checks that the store file
 * is left untouched. withScreen builds the shared starting point, and frameOfItem waits until a
 * given playlist item is being shown.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OptionsTest {
    /**
     * Creates a screen in world Prueba from the test video through the manager and editor, saves
     * it, then opens its Opciones page, where the tests carry on.
     */
    private static Game withScreen() throws Exception {
        return Game.start("join world Prueba", "key 297", "click Nueva", "click Fuente",
                "field 1 " + Game.video(), "click Guardar", "click Opciones");
    }

    /** Polls frames until the screen's texture belongs to the given media generation (one per playlist item started). */
    private static String frameOfItem(Game game, int generation) {
        // The pattern needs the generation as its own path segment after media/<name>/, so
        // generation 1 does not match a path ending in /12/.
        String shown = "", item = "(?s).*media/[^/ ]+/" + generation + "/.*";
        // Gives up after 60 tick-and-frame rounds, and the assert below then reports the last
        // frame.
        for (int i = 0; i < 60 && !shown.matches(item); i++) shown = game.run("tick", "frame");
        assertTrue(shown.matches(item), "item " + generation + " in " + shown);
        return shown;
    }

    @Test
    void opcionesSetsPlaylistModeSceneSubtitlesAndGlobal() throws Exception {
        Path second = Game.media("opciones2.mp4", "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25", "-pix_fmt", "yuv420p");
        Path srt = Files.writeString(second.resolveSibling("opciones.srt"), "1\n00:00:00,000 --> 00:00:05,000\nHola\n");
        try (Game game = withScreen()) {
            // Two clicks on Lista step the mode to shuffle. The Global button shows the current
            // value, so clicking "Global: no" turns the flag on.
            String shown = game.run("field 1 " + second, "click Lista:", "click Lista:", "field 3 sala",
                    "field 4 " + srt, "click Global: no", "click Guardar", "frame");
            assertTrue(shown.contains("Opciones guardadas"), shown);
            String saved = Game.saved();
            // A global screen is stored with world "*" instead of the world it was made in.
            for (String key : new String[] {"\"world\": \"*\"", "\"global\": true", "\"playlistMode\": \"shuffle\"",
                    "\"group\": \"sala\"", "\"subtitlePath\": \"" + srt + "\"", second.toString()})
                assertTrue(saved.contains(key), key + " in " + saved);

            // Each click on Escena toggles the group's scene, and switching it off is written to
            // the store at once as "enabled": false.
            assertTrue(game.run("click Escena", "frame").contains("Escena apagada: sala"));
            assertTrue(Game.saved().contains("\"enabled\": false"));
            assertTrue(game.run("click Escena", "frame").contains("Escena activada: sala"));

            game.run("click Video");
            // The subtitle cue runs from 0 to 5 s, so its text is drawn in the world while the
            // first item plays.
            assertTrue(frameOfItem(game, 1).contains("world text \"Hola\""), "first item with subtitles");
            game.run("click Siguiente");
            frameOfItem(game, 2);

            // Clicking "Global: sí" turns the flag off again, and the screen gets back the world
            // it was joined in.
            game.run("click Volver", "click Opciones", "click Global: sí", "click Guardar");
            assertTrue(Game.saved().contains("\"world\": \"singleplayer:Prueba\""), Game.saved());
            assertFalse(Game.saved().contains("\"global\": true"));
        }
    }

    @Test
    void opcionesShowsItsErrorsAndSavesNothing() throws Exception {
        try (Game game = withScreen()) {
            String before = Game.saved();
            assertTrue(game.run("field 6 zzz", "click Guardar", "frame")
                    .contains("No se guardo: Color de subtítulos: 6 dígitos hexadecimales"));
            assertTrue(game.run("field 6 FFFF00", "field 5 grande", "click Guardar", "frame")
                    .contains("Revisa los números; usa punto decimal"));
            // Neither failed attempt may have changed the store from what it held before the first
            // one.
            assertEquals(before, Game.saved());
        }
    }
}
