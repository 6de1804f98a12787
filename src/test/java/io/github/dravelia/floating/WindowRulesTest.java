/*
 * Unit tests for the parts behind window capture. They cover ScreenColor.adjustBgra on a few BGRA
 * pixels, the FFmpeg command and output size that WindowStream builds for X11 and Windows, and the
 * checks FfmpegLocator makes on a configured FFmpeg path. The helper adjusted converts int values
 * to signed bytes and back, so expected pixels can be written as 0–255.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WindowRulesTest {
    /** The BGRA pixels after ScreenColor.adjustBgra, as unsigned values. */
    private static int[] adjusted(int brightness, int saturation, String tint, int... bgra) {
        byte[] pixels = new byte[bgra.length];
        // Casting to byte keeps the low eight bits, so 0xCC becomes a negative byte. The mask with
        // 255 below restores the value.
        for (int i = 0; i < bgra.length; i++) pixels[i] = (byte) bgra[i];
        ScreenColor.adjustBgra(pixels, brightness, saturation, tint);
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) out[i] = pixels[i] & 255;
        return out;
    }

    @Test
    void colourAdjustmentGreysClampsTintsAndKeepsAlpha() {
        // #3366CC with alpha 0x7F: saturation 0 gives its luminance 98 on all three channels.
        assertArrayEquals(new int[] {98, 98, 98, 0x7F}, adjusted(100, 0, "FFFFFF", 0xCC, 0x66, 0x33, 0x7F));
        // Brightness and saturation clamp at 255 and 0 instead of wrapping.
        assertArrayEquals(new int[] {255, 255, 255, 16}, adjusted(200, 100, "FFFFFF", 200, 200, 200, 16));
        // Saturation 200 on pure red keeps red at 255 and leaves green and blue at 0 rather than
        // pushing them below zero.
        assertArrayEquals(new int[] {0, 0, 255, 255}, adjusted(100, 200, "FFFFFF", 0, 0, 255, 255));
        // The tint's RR goes to the red byte (third), BB to the first.
        assertArrayEquals(new int[] {128, 128, 255, 1}, adjusted(100, 100, "ff8080", 255, 255, 255, 1));
        // The default (in any letter case) leaves the pixels as they are.
        assertArrayEquals(new int[] {1, 2, 3, 4}, adjusted(100, 100, "ffffff", 1, 2, 3, 4));
    }

    @Test
    void ffmpegCommandForX11AndWindowsAndTheScaledSize() {
        Path ffmpeg = Path.of("/usr/bin/ffmpeg");
        // The handle 0x400007 appears in decimal as 4194311, and the 200 × 150 window is scaled to
        // the requested 100 × 75.
        String x11 = String.join(" ", WindowStream.command(ffmpeg, 0x400007L, 200, 150, 100, 75, false, ":99"));
        assertTrue(x11.startsWith("/usr/bin/ffmpeg ") && x11.endsWith(" -pix_fmt bgra -f rawvideo pipe:1"), x11);
        assertTrue(x11.contains("-f x11grab -window_id 4194311 -video_size 200x150 -framerate 60 -draw_mouse 0 -i :99 "
                + "-vf format=bgra,scale=100:75:flags=fast_bilinear"), x11);
        // On Windows the handle is printed unsigned, so -1 appears as 18446744073709551615, and
        // frames pass through gfxcapture and hwdownload.
        String windows = String.join(" ", WindowStream.command(ffmpeg, -1L, 200, 150, 100, 75, true, null));
        assertTrue(windows.contains("-f lavfi -i gfxcapture=hwnd=18446744073709551615:max_framerate=60:")
                && windows.contains("-vf hwdownload,format=bgra,scale=100:75:flags=fast_bilinear"), windows);
        // A display name made only of spaces counts as empty, and the X11 command is refused.
        assertEquals("X11/XWayland no disponible (DISPLAY vacío)", assertThrows(IllegalStateException.class,
                () -> WindowStream.command(ffmpeg, 1L, 200, 150, 100, 75, false, " ")).getMessage());

        // In these cases the width is brought down to 1280: 2560 × 1440 is halved to 1280 × 720,
        // 200 × 150 stays as it is, and 8000 × 2 still keeps a height of 1. A zero width is
        // refused.
        assertArrayEquals(new int[] {1280, 720}, WindowStream.scaledSize(2560, 1440));
        assertArrayEquals(new int[] {200, 150}, WindowStream.scaledSize(200, 150));
        assertArrayEquals(new int[] {1280, 1}, WindowStream.scaledSize(8000, 2));
        assertThrows(IllegalArgumentException.class, () -> WindowStream.scaledSize(0, 100));
    }

    @Test
    void ffmpegLocatorRejectsAMissingConfiguredPathAndAnFfmpegWithoutX11grab() throws Exception {
        // The configured path may be quoted and padded with spaces. The quotes are dropped, and a
        // path that is not executable is refused with the path in the message.
        String missing = assertThrows(IOException.class, () -> FfmpegLocator.resolve("\"/no/existe/ffmpeg\"")).getMessage();
        assertEquals("FFmpeg no es ejecutable: /no/existe/ffmpeg", missing);
        Path ffmpeg = FfmpegLocator.resolve(" \"/usr/bin/ffmpeg\" ");
        assertEquals(Path.of("/usr/bin/ffmpeg"), ffmpeg);
        // requireWindowCapture accepts the system FFmpeg and refuses /bin/true with a message that
        // x11grab is missing.
        FfmpegLocator.requireWindowCapture(ffmpeg);
        assertEquals("Este FFmpeg no incluye demuxer=x11grab; usa una compilación compatible",
                assertThrows(IOException.class, () -> FfmpegLocator.requireWindowCapture(Path.of("/bin/true"))).getMessage());
    }
}
