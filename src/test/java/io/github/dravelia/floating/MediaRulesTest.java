/*
 * Tests pure media rules with no game booted. The checks cover the playlist's next index in each
 * mode, SRT parsing that skips bad cues, the retry delay, the yt-dlp format string, parsing of
 * yt-dlp JSON output into video and audio streams with errors for bad output, and fitting a
 * source's aspect ratio inside a screen's bounds.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class MediaRulesTest {
    @Test
    void playlistCursorFollowsItsModeAtTheEnds() {
        // ORDER moves forward and returns -1 past the last item, while REPEAT wraps to 0. With a
        // single item, ORDER gives -1, and REPEAT and SHUFFLE give 0.
        assertEquals(1, PlaylistCursor.next(0, 3, PlaylistMode.ORDER, null));
        assertEquals(-1, PlaylistCursor.next(2, 3, PlaylistMode.ORDER, null));
        assertEquals(0, PlaylistCursor.next(2, 3, PlaylistMode.REPEAT, null));
        assertEquals(-1, PlaylistCursor.next(0, 1, PlaylistMode.ORDER, null));
        assertEquals(0, PlaylistCursor.next(0, 1, PlaylistMode.REPEAT, null));
        assertEquals(0, PlaylistCursor.next(0, 1, PlaylistMode.SHUFFLE, null));
        // With seed 7, 60 draws from index 1 of 3 give only 0 and 2.
        Set<Integer> drawn = new TreeSet<>();
        Random random = new Random(7);
        for (int i = 0; i < 60; i++) drawn.add(PlaylistCursor.next(1, 3, PlaylistMode.SHUFFLE, random));
        assertEquals(Set.of(0, 2), drawn, "shuffle never repeats the current item");
    }

    @Test
    void srtParsingSkipsBadCuesAndFindsTheOneShown() {
        // The input covers a BOM with CRLF line ends, a "1,5" time read as 1500 ms, a cue with no
        // index, and a dot before the milliseconds. It also has a reversed time, a missing time
        // and blank text, which are the cues dropped, leaving 3.
        SrtSubtitles srt = SrtSubtitles.parse("\uFEFF1\r\n00:00:01,5 --> 00:00:02,000\r\n<i>Hola</i>\r\n\r\n"
                + "00:00:03.000 --> 00:00:04,000\nsin índice\n segunda \n\n"
                + "3\n00:00:06,000 --> 00:00:05,000\nal revés\n\n4\nsin tiempo\n\n5\n00:00:07,000 --> 00:00:08,000\n \n\n"
                + "6\n00:00:00,000 --> 00:00:00,800\nprimero\n");
        assertEquals(3, srt.count());
        // The cue parsed last starts at 0, so it is index 0: cues are ordered by start time.
        assertEquals("primero", srt.at(0));
        assertEquals("", srt.at(900));
        assertEquals("", srt.at(1499));
        assertEquals("Hola", srt.at(1500));
        // The end time is exclusive, so the cue ending at 2000 is gone by 2000. Tags are removed
        // and lines are trimmed.
        assertEquals("", srt.at(2000));
        assertEquals("sin índice\nsegunda", srt.at(3500));
        assertEquals("", srt.at(5500));
    }

    @Test
    void retryDelayDoublesFromTwoSecondsUpToAMinute() {
        // One failure or fewer gives 2000. Two failures double it to 4000, and five give 2000 << 4
        // = 32000. Six give 2000 << 5 = 64000, which is capped at 60000. At 40 the doublings stop
        // at 5.
        long[] expected = {2_000, 2_000, 2_000, 4_000, 8_000, 32_000, 60_000, 60_000};
        int[] failures = {-3, 0, 1, 2, 3, 5, 6, 40};
        for (int i = 0; i < failures.length; i++) assertEquals(expected[i], MediaRetry.delayMillis(failures[i]), "failures " + failures[i]);
    }

    @Test
    void ytDlpOutputGivesStreamsAndTheFormatIsCappedByQuality() throws IOException {
        // P720 adds height<=720 to each alternative. HIGHEST leaves the limit out.
        assertEquals("bestvideo[vcodec^=avc1][height<=720]+bestaudio[ext=m4a]/best[ext=mp4][height<=720]/best[height<=720]/best",
                YtDlpResolver.formatSelection(LinkQuality.P720));
        assertEquals("bestvideo[vcodec^=avc1]+bestaudio[ext=m4a]/best[ext=mp4]/best/best", YtDlpResolver.formatSelection(LinkQuality.HIGHEST));
        // requested_formats is split by codec into the video URL and the audio URL. User-Agent and
        // Referer come from the http_headers of the video entry.
        YtDlpResolver.Streams two = YtDlpResolver.parse(JsonParser.parseString("{\"url\":\"https://page/x\",\"requested_formats\":["
                + "{\"vcodec\":\"avc1\",\"acodec\":\"none\",\"url\":\"https://v/x\",\"http_headers\":{\"User-Agent\":\"UA\",\"Referer\":\"https://r/\"}},"
                + "{\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"url\":\"https://a/y\"}]}").getAsJsonObject());
        assertEquals(new YtDlpResolver.Streams(URI.create("https://v/x"), URI.create("https://a/y"), "UA", "https://r/"), two);
        // With only a top-level url, that url becomes the video and audio stays null.
        YtDlpResolver.Streams one = YtDlpResolver.parse(JsonParser.parseString("{\"url\":\"http://s/z\"}").getAsJsonObject());
        assertEquals(URI.create("http://s/z"), one.video());
        assertNull(one.audio());
        // Each bad output is refused with its own reason: no url, an unsupported protocol, or a
        // malformed URL.
        for (String[] bad : new String[][] {{"{}", "no devolvió una URL"}, {"{\"url\":\"ftp://x/y\"}", "protocolo no admitido"},
                {"{\"url\":\"http://a b\"}", "URL inválida"}}) {
            IOException error = assertThrows(IOException.class, () -> YtDlpResolver.parse(JsonParser.parseString(bad[0]).getAsJsonObject()));
            assertEquals(true, error.getMessage().contains(bad[1]), error.getMessage());
        }
    }

    @Test
    void aspectFitKeepsTheSourceRatioInsideTheBounds() {
        // A 4:3 source in 4 by 2.25 bounds is held by the height, giving 3 × 2.25. A 2:1 source in
        // 2 by 4 is held by the width, giving 2 × 1. A 16:9 source fills the bounds exactly. A
        // zero source width leaves the bounds as they are.
        assertEquals(new AspectFit.Size(3f, 2.25f), AspectFit.fit(4f, 2.25f, 320, 240));
        assertEquals(new AspectFit.Size(2f, 1f), AspectFit.fit(2f, 4f, 200, 100));
        assertEquals(new AspectFit.Size(4f, 2.25f), AspectFit.fit(4f, 2.25f, 1920, 1080));
        assertEquals(new AspectFit.Size(4f, 3f), AspectFit.fit(4f, 3f, 0, 100));
    }
}
