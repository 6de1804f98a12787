/*
 * Tests the video control screen on two saved screens: an image, and a video with a one-item
 * playlist. It covers opening the controls by button and by click, seeking on the bar, pausing,
 * jumping past either end, changing item, and changing volume, which is written to the store.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PlaybackTest {
    @Test
    void videoButtonAndAltClickOpenTheControlsThatSeekPauseChangeItemAndVolume() throws Exception {
        Path image = Game.media("hm-img.png", "-f", "lavfi", "-i", "color=red:size=64x32", "-frames:v", "1");
        Path next = MediaTest.clip("hm-b2.mp4", "96x96", 2);
        try (Game game = MediaTest.boot(null, MediaTest.screen("foto", 10, 4, 180, image, ""),
                MediaTest.screen("tele", 0, 4, 180, Game.video(), ",\"playlist\":[\"" + next + "\"]"))) {
            MediaTest.until(game, "320x240");
            // The image screen offers no Video button, so the click is reported as not active.
            assertTrue(game.run("key 297", "click foto", "click Video").contains("no active button: Video"));
            // the bar's middle is 1.5 s of 3 s; paused there it stays at 0:00:01
            String shown = game.run("click tele", "click Video", "point 320 175", "click Pausar", "tick 12", "frame");
            assertTrue(shown.contains("\"0:00:01 / 0:00:03\""), shown);
            // Seeking ±10 s on the 3 s clip stops at its end, 0:00:03, and then at its start,
            // 0:00:00.
            shown = game.run("frame", "click Reanudar", "click +10 s", "frame", "click -10 s", "frame");
            assertTrue(shown.contains("\"0:00:03 / 0:00:03\"") && shown.contains("\"0:00:00 / 0:00:03\""), shown);
            // Siguiente loads the 2 s playlist item and Anterior goes back to the 3 s video, and
            // until waits for each duration to appear.
            game.run("click Siguiente");
            MediaTest.until(game, " / 0:00:02\"");
            game.run("click Anterior");
            MediaTest.until(game, " / 0:00:03\"");
            // One Vol + reads 80% and two Vol - read 70%, which is a step of 10.
            assertTrue(game.run("click Vol +", "frame").contains("Volumen: 80%"));
            assertTrue(game.run("click Vol -", "click Vol -", "frame").contains("Volumen: 70%"));
            assertTrue(Game.saved().contains("\"volume\": 70"));
            // After two esc presses close the screens, holding key 342 while pressing the left
            // button opens the controls of tele directly.
            shown = game.run("esc", "esc", "hold 342", "mouse left press", "release 342", "frame");
            assertTrue(shown.contains("screen \"Control de video: tele\""), shown);
        }
    }
}
