// Stand-in for WaterMedia's MediaPlayer: probes the source with ffprobe, then plays it on a wall clock.
package org.watermedia.api.media.players;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decodes nothing: start runs ffprobe on a virtual thread, and on success fills size, frame rate
 * and duration and starts a millisecond wall clock that time, seek, pause, repeat and ended all
 * read; release stops the clock and kills a running probe. A source without a duration, or any
 * source once displayTime is set, is timed as an image for that time or ten seconds.
 */
public final class MediaPlayer {
    private static final long DEFAULT_DISPLAY_TIME = 10_000;
    private static final AtomicLong TEXTURES = new AtomicLong();
    private static final List<MediaPlayer> LIVE = new CopyOnWriteArrayList<>();

    private final URI source;
    private volatile boolean repeat;
    private volatile int maxWidth;
    private volatile int maxHeight;
    private volatile long displayTime;
    private volatile int volume = 100;
    private volatile boolean started;
    private volatile boolean loaded;
    private volatile boolean error;
    private volatile boolean released;
    private volatile boolean paused;
    private volatile int width;
    private volatile int height;
    private volatile float fps;
    private volatile long duration;
    private volatile long texture;
    private Process probe;
    // Clock, guarded by this: elapsed = base + (now - anchor) while running.
    private long base;
    private long anchor;
    private boolean running;

    public MediaPlayer(URI source) {
        this.source = source;
        LIVE.add(this);
    }

    public static List<MediaPlayer> live() {
        return List.copyOf(LIVE);
    }

    public URI source() {
        return source;
    }

    public synchronized void repeat(boolean repeat) {
        if (this.repeat && !repeat && loaded) {
            base = time();
            anchor = System.nanoTime();
        }
        this.repeat = repeat;
    }

    public void maxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    public void displayTime(long millis) {
        displayTime = millis;
    }

    public synchronized void start() {
        if (started || released) return;
        started = true;
        Thread.ofVirtual().name("mediaplayer-probe").start(this::probe);
    }

    public boolean error() {
        return error;
    }

    public boolean canSeek() {
        return canPlay() && duration > 0;
    }

    public boolean liveSource() {
        return loaded && duration <= 0;
    }

    public long duration() {
        return duration;
    }

    public synchronized long time() {
        if (!loaded) return 0;
        long elapsed = elapsed();
        if (duration <= 0) return elapsed;
        return repeat ? elapsed % duration : Math.min(elapsed, duration);
    }

    public boolean paused() {
        return paused;
    }

    public boolean canPlay() {
        return loaded && !error && !released;
    }

    public synchronized void seek(long millis) {
        if (!canPlay()) return;
        base = Math.max(0, Math.min(millis, duration));
        anchor = System.nanoTime();
    }

    public synchronized void togglePlay() {
        if (!canPlay()) return;
        if (paused) {
            anchor = System.nanoTime();
            running = true;
        } else {
            base = elapsed();
            running = false;
        }
        paused = !paused;
    }

    public synchronized boolean ended() {
        return canPlay() && !repeat && duration > 0 && elapsed() >= duration;
    }

    /**
     * Volume is clamped to 0..100 and only stored; no sound is played.
     */
    public void volume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public int volume() {
        return volume;
    }

    public long texture() {
        return released ? 0 : texture;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float fps() {
        return fps;
    }

    public synchronized void release() {
        if (released) return;
        base = elapsed();
        running = false;
        released = true;
        texture = 0;
        if (probe != null) probe.destroyForcibly();
        LIVE.remove(this);
    }

    private long elapsed() {
        return running ? base + (System.nanoTime() - anchor) / 1_000_000 : base;
    }

    private void probe() {
        try {
            String input = "file".equalsIgnoreCase(source.getScheme()) ? Path.of(source).toString() : source.toString();
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,width,height,r_frame_rate:stream_disposition=attached_pic:format=duration",
                    "-of", "flat", input)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            synchronized (this) {
                probe = process;
                if (released) process.destroyForcibly();
            }
            // Only a few entries are asked for, so the output fits in the pipe while we wait.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                error = true;
                return;
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                error = true;
                return;
            }
            loaded(output);
        } catch (IOException | RuntimeException ex) {
            error = true;
        } catch (InterruptedException ex) {
            error = true;
            Thread.currentThread().interrupt();
        }
    }

    // Reads ffprobe's "flat" output: lines like streams.stream.0.width=320 and format.duration="3.000000".
    private void loaded(String output) {
        Map<String, String> values = new HashMap<>();
        for (String line : output.split("\\R")) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        if (!values.containsKey("streams.stream.0.codec_type")) {
            error = true;
            return;
        }
        int w = 0;
        int h = 0;
        float f = 0;
        for (int i = 0; values.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String prefix = "streams.stream." + i + ".";
            boolean picture = "1".equals(values.get(prefix + "disposition.attached_pic"));
            if ("video".equals(values.get(prefix + "codec_type")) && !picture) {
                w = parseInt(values.get(prefix + "width"));
                h = parseInt(values.get(prefix + "height"));
                f = rate(values.get(prefix + "r_frame_rate"));
                break;
            }
        }
        long probed = millis(values.get("format.duration"));
        synchronized (this) {
            if (released) return;
            width = w;
            height = h;
            fps = f;
            boolean image = displayTime > 0 || probed <= 0;
            duration = !image ? probed : displayTime > 0 ? displayTime : DEFAULT_DISPLAY_TIME;
            // The texture is only a number from a shared counter; no GPU texture is made.
            if (w > 0 && h > 0) texture = TEXTURES.incrementAndGet();
            base = 0;
            anchor = System.nanoTime();
            running = !paused;
            loaded = true;
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static float rate(String value) {
        if (value == null) return 0;
        String[] parts = value.split("/");
        try {
            float num = Float.parseFloat(parts[0]);
            float den = parts.length > 1 ? Float.parseFloat(parts[1]) : 1;
            return den == 0 ? 0 : num / den;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static long millis(String seconds) {
        try {
            return seconds == null ? 0 : Math.round(Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
