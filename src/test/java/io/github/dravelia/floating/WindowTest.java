/*
 * Tests capture of a real desktop window, using a solid-colour AWT frame opened once for the whole
 * class. The tests check the colour of the captured texture after image adjustments, the bounds
 * WindowSources lists for the frame, that WindowStream starts FFmpeg again after it is killed, and
 * that the editor's window picker fills the title field. until polls game commands for some text
 * and is also used by WebWindowTest.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {
    static final String TITLE = "Ventana de prueba hwindow";
    static final String[] EDITOR = {"join world Prueba", "key 297", "click Nueva", "click Fuente", "click Ventana"};
    /**
     * Shared by all the tests: open creates it before any of them run, and close disposes of it
     * after the last.
     */
    static Frame window;

    /** A 200 × 150 window of solid #3366CC at 100,80, waited for until X11 lists it. */
    @BeforeAll
    static void open() throws Exception {
        window = new Frame(TITLE);
        window.setBackground(new Color(0x3366CC));
        window.setBounds(100, 80, 200, 150);
        window.setVisible(true);
        // Waits up to 5 s, 50 tries of 100 ms, and does not fail if the window is still not
        // listed.
        for (int i = 0; i < 50 && WindowSources.find(TITLE) == null; i++) Thread.sleep(100);
    }

    @AfterAll
    static void close() {
        window.dispose();
    }

    /**
     * Runs the same commands up to 100 times until their output contains the text, then asserts
     * it, so a timeout fails showing the last output.
     */
    static String until(Game game, String text, String... commands) {
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) shown = game.run(commands);
        assertTrue(shown.contains(text), text + " in " + shown);
        return shown;
    }

    @Test
    void capturedWindowTextureIsGreyBrighterAndReddish() throws Exception {
        try (Game game = Game.start(EDITOR)) {
            // Field 1 of the source page takes the window title, and fields 1 to 3 of the Imagen
            // page then take brightness, saturation and tint.
            game.run("field 1 " + TITLE, "click Imagen", "field 1 150", "field 2 0", "field 3 FF8080", "click Guardar", "esc");
            // #3366CC at saturation 0 is grey 98; brightness 150 gives 147 (0x93); tint 80 halves green and blue to 73 (0x49).
            String shown = until(game, "center=#FF934949]", "tick", "frame");
            // The texture comes from the window capture and is named under
            // pantallasflotantes:ventana/.
            assertTrue(shown.contains("world quad pantallasflotantes:ventana/"), shown);
        }
    }

    @Test
    void listedBoundsAreTheWindowsPlaceOnTheScreenNotInItsFrame() {
        Point corner = window.getLocationOnScreen();
        Insets frame = window.getInsets();
        // The listed location is the frame's screen position plus its insets, which is the corner
        // of its content area rather than of its border.
        assertEquals(new Point(corner.x + frame.left, corner.y + frame.top), WindowSources.find(TITLE).bounds().getLocation());
    }

    @Test
    void captureGoesOnAfterThreeInterruptionsBetweenFrames() throws Exception {
        ScreenDefinition definition = new ScreenDefinition();
        definition.windowTitle = TITLE;
        // The handle is written as an unsigned decimal to match how it appears among the FFmpeg
        // arguments.
        String handle = Long.toUnsignedString(WindowSources.find(TITLE).handle());
        try (WindowStream stream = new WindowStream(definition)) {
            stream.start();
            for (int cut = 0; cut < 3; cut++) {
                // Each round finds the running FFmpeg child, lets it capture for a second, kills
                // it and waits for it to exit. The next round must therefore find a new process
                // started by the stream.
                ProcessHandle ffmpeg = capture(stream, handle);
                Thread.sleep(1_000);
                ffmpeg.destroy();
                ffmpeg.onExit().get();
            }
            capture(stream, handle);
            // After three kills the stream must still be working rather than failed, and its
            // status is shown if it is not.
            assertFalse(stream.failed(), stream.status());
        }
    }

    /** The running x11grab of this window, waited for up to 5 s. */
    private static ProcessHandle capture(WindowStream stream, String handle) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Only live child processes of this JVM whose arguments include the handle count. A
            // process whose arguments cannot be read is treated as having none.
            Optional<ProcessHandle> ffmpeg = ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                    .filter(p -> p.info().arguments().map(List::of).orElse(List.of()).contains(handle)).findFirst();
            if (ffmpeg.isPresent()) return ffmpeg.get();
            Thread.sleep(100);
        }
        // fail throws, so after 5 s without a match the test stops and reports the stream's
        // status.
        return fail(stream.status());
    }

    @Test
    void pickerListsOpenWindowsAndChoosingOneFillsTheTitle() throws Exception {
        try (Game game = Game.start(EDITOR)) {
            assertTrue(game.run("click Elegir ventana abierta", "frame").contains("button \"" + TITLE + "\""));
            // Choosing the window in the picker returns to the editor with the title in field 1.
            String shown = game.run("click " + TITLE, "frame");
            assertTrue(shown.contains("[1] field \"" + TITLE + "\""), shown);
        }
    }
}
