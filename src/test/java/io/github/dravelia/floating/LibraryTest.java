/*
 * Tests the video library. The listing shows only video files, thumbnails appear in time, and
 * picking an entry fills the source field. Thumbnail generation is also checked on its own: a
 * short clip gives a file, and a broken file reports ffmpeg's last line and leaves no temporary
 * files behind. A thumbnail's cache name changes when the file's modified time changes.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LibraryTest {
    @Test
    void libraryListsVideosWithThumbnailsAndChoosingOneFillsTheSource() throws Exception {
        // Starting and closing once clears config/, so the videos folder can be filled before the
        // game boots again with config/ kept as it is.
        Game.start().close();
        Path folder = Files.createDirectories(VideoLibrary.videosFolder());
        Path good = Files.copy(Game.video(), folder.resolve("bueno.mp4")).toAbsolutePath();
        // A broken file with the .mp4 name still counts among the "2 videos", while the .txt file
        // is left out.
        Files.writeString(folder.resolve("dañado.mp4"), "esto no es un video");
        Files.writeString(folder.resolve("notas.txt"), "hola");
        try (Game game = Game.boot("join world Prueba", "key 297", "click Nueva", "click Fuente", "click Biblioteca")) {
            String shown = game.run("frame");
            assertTrue(shown.contains("2 videos · página 1"), shown);
            assertFalse(shown.contains("notas.txt"), shown);
            // Thumbnails are made later, so the loop ticks and renders up to 100 times until one
            // is shown.
            for (int i = 0; i < 100 && !(shown.contains("vista-previa/") && shown.contains("text \"Miniatura: ")); i++)
                shown = game.run("tick", "frame");
            assertTrue(shown.contains("text \"Miniatura: "), shown);
            // The 160x90 thumbnail is drawn at 78x44 and uploaded once.
            assertTrue(shown.contains("78x44 [image 160x90 uploads=1"), shown);
            shown = game.run("click bueno.mp4", "frame");
            // Choosing the entry puts the file's absolute path in field 1.
            assertTrue(shown.contains("[1] field \"" + good + "\""), shown);
        }
    }

    @Test
    void thumbnailTakesTheFirstFrameOfShortVideosAndReportsFfmpegsLastLine() throws Exception {
        // A 0.4-second clip checks that even a very short video gives a thumbnail.
        Path clip = Game.media("hw-corto.mp4", "-f", "lavfi", "-i", "testsrc=duration=0.4:size=320x240:rate=25", "-pix_fmt", "yuv420p");
        VideoLibrary.generatePreview(clip);
        assertTrue(Files.size(VideoLibrary.preview(clip)) > 0);

        Path broken = Files.writeString(clip.resolveSibling("hw-roto.mp4"), "esto no es un video");
        Path cached = VideoLibrary.preview(broken);
        // The message begins with the fixed prefix and ends with ffmpeg's final error line.
        String message = assertThrows(IOException.class, () -> VideoLibrary.generatePreview(broken)).getMessage();
        assertTrue(message.startsWith("Miniatura: ") && message.endsWith("Invalid data found when processing input"), message);
        // No file starting with miniatura- may remain in the cache folder after the failure.
        try (Stream<Path> left = Files.list(cached.getParent())) {
            assertTrue(left.noneMatch(path -> path.getFileName().toString().startsWith("miniatura-")));
        }
        // A changed file gets a new thumbnail name.
        Files.setLastModifiedTime(broken, FileTime.fromMillis(0));
        // The thumbnail name depends on the modified time, so a changed file is not served a stale
        // thumbnail.
        assertNotEquals(cached, VideoLibrary.preview(broken));
    }
}
