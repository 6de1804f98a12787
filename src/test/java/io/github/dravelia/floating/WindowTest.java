package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {
    static final String TITLE = "Ventana de prueba hwindow";
    static final String[] EDITOR = {"join world Prueba", "key 297", "click Nueva", "click Fuente", "click Ventana"};
    static Frame window;

    /** A 200 × 150 window of solid #3366CC, waited for until X11 lists it. */
    @BeforeAll
    static void open() throws Exception {
        window = new Frame(TITLE);
        window.setBackground(new Color(0x3366CC));
        window.setSize(200, 150);
        window.setVisible(true);
        for (int i = 0; i < 50 && WindowSources.find(TITLE) == null; i++) Thread.sleep(100);
    }

    @AfterAll
    static void close() {
        window.dispose();
    }

    static String until(Game game, String text, String... commands) {
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) shown = game.run(commands);
        assertTrue(shown.contains(text), text + " in " + shown);
        return shown;
    }

    @Test
    void capturedWindowTextureIsGreyBrighterAndReddish() throws Exception {
        try (Game game = Game.start(EDITOR)) {
            game.run("field 1 " + TITLE, "click Imagen", "field 1 150", "field 2 0", "field 3 FF8080", "click Guardar", "esc");
            // #3366CC at saturation 0 is grey 98; brightness 150 gives 147 (0x93); tint 80 halves green and blue to 73 (0x49).
            String shown = until(game, "center=#FF934949]", "tick", "frame");
            assertTrue(shown.contains("world quad pantallasflotantes:ventana/"), shown);
        }
    }

    @Test
    void pickerListsOpenWindowsAndChoosingOneFillsTheTitle() throws Exception {
        try (Game game = Game.start(EDITOR)) {
            assertTrue(game.run("click Elegir ventana abierta", "frame").contains("button \"" + TITLE + "\""));
            String shown = game.run("click " + TITLE, "frame");
            assertTrue(shown.contains("[1] field \"" + TITLE + "\""), shown);
        }
    }
}
