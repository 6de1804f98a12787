/*
 * Reads an SRT subtitle file as UTF-8, using an absolute normalized path and a 4 MB limit. It
 * parses the text into immutable cues sorted by start time, and at() then gives the caption shown
 * at a millisecond position. Parsing is lenient: a block is dropped if its time line doesn't
 * match, its end is not after its start, or no text remains after removing tags.
 */
package io.github.dravelia.floating;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses UTF-8 SRT files and returns the caption active at a given time. */
final class SrtSubtitles {
    /**
     * Accepts one- or two-digit hours and a one- to three-digit fraction after either a comma or a
     * dot.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})");

    /**
     * Times are in ms; at() treats from as inclusive and until as exclusive.
     */
    record Cue(long from, long until, String text) {}

    private final List<Cue> cues;

    private SrtSubtitles(List<Cue> cues) { this.cues = List.copyOf(cues); }

    static SrtSubtitles load(String rawPath) throws IOException {
        Path path = Path.of(rawPath).toAbsolutePath().normalize();
        if (!Files.isRegularFile(path)) throw new IOException("No existe el archivo SRT: " + path);
        if (Files.size(path) > 4_000_000) throw new IOException("El archivo SRT supera 4 MB");
        return parse(Files.readString(path, StandardCharsets.UTF_8));
    }

    static SrtSubtitles parse(String content) {
        ArrayList<Cue> found = new ArrayList<>();
        // Removes BOMs, turns every line ending into \n, then splits on blank lines, where
        // whitespace-only lines also count as blank.
        for (String block : content.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\\n\\s*\\n")) {
            String[] lines = block.strip().split("\n");
            // The time line is second when the block starts with an index line, otherwise first. A
            // block that begins with "00:00:01,000 --> …" uses index 0.
            int timeAt = lines.length > 1 && !lines[0].contains("-->") ? 1 : 0;
            if (timeAt >= lines.length) continue;
            Matcher matcher = TIME.matcher(lines[timeAt]);
            if (!matcher.find()) continue;
            long from = millis(matcher, 1), until = millis(matcher, 5);
            if (until <= from) continue;
            StringBuilder text = new StringBuilder();
            for (int i = timeAt + 1; i < lines.length; i++) {
                // Strips tags such as <i>; lines left empty are skipped, and the rest are joined
                // with \n.
                String line = lines[i].replaceAll("<[^>]*>", "").strip();
                if (line.isEmpty()) continue;
                if (!text.isEmpty()) text.append('\n');
                text.append(line);
            }
            if (!text.isEmpty()) found.add(new Cue(from, until, text.toString()));
        }
        // Sorting by start lets at() stop at the first cue that starts after the position.
        found.sort(Comparator.comparingLong(Cue::from));
        return new SrtSubtitles(found);
    }

    /**
     * Returns the first cue whose range contains the position, so overlapping cues resolve to the
     * earliest start. With [1000,3000) and [2000,4000), position 2500 gives the first cue's text;
     * positions in gaps give "".
     */
    String at(long position) {
        for (Cue cue : cues) {
            if (cue.from > position) return "";
            if (position < cue.until) return cue.text;
        }
        return "";
    }

    int count() { return cues.size(); }

    private static long millis(Matcher matcher, int first) {
        long hours = Long.parseLong(matcher.group(first));
        long minutes = Long.parseLong(matcher.group(first + 1));
        long seconds = Long.parseLong(matcher.group(first + 2));
        // The fraction is right-padded to three digits: "5" becomes "500" (half a second) and "05"
        // becomes "050" (50 ms).
        long fraction = Long.parseLong((matcher.group(first + 3) + "000").substring(0, 3));
        // For example 01:02:03,456 gives ((1*60 + 2)*60 + 3)*1000 + 456 = 3,723,456 ms.
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + fraction;
    }
}
