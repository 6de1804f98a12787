package io.github.dravelia.floating;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/// Turns an ordinary web-page URL into the actual streams [VlcPlayer] can play.
///
/// VLC handles direct media URLs, but page URLs such as YouTube links are HTML.
/// `yt-dlp`, an external helper that must be installed separately, extracts the
/// stream addresses.
final class YtDlpResolver {
    /// The resolved media. `audio` is present when the selected format uses two
    /// streams; VLC attaches it via its `input-slave` option.
    record Streams(URI video, URI audio, String userAgent, String referrer) {
        /**
         * Null fields add no option, so the result may be an empty array.
         */
        String[] vlcOptions() {
            List<String> options = new ArrayList<>();
            if (audio != null) {
                options.add("input-slave=" + audio);
            }
            if (userAgent != null) {
                options.add("http-user-agent=" + userAgent);
            }
            if (referrer != null) {
                options.add("http-referrer=" + referrer);
            }
            return options.toArray(String[]::new);
        }
    }

    private YtDlpResolver() {}

    /// Locates `yt-dlp`: first the `PANTALLAS_FLOTANTES_YTDLP` override, then the
    /// mod's config directory, then every directory on `PATH`. Returns null when
    /// no executable file is found.
    static Path executable() {
        String name = WindowSources.isWindows() ? "yt-dlp.exe" : "yt-dlp";
        List<Path> candidates = new ArrayList<>();
        String override = System.getenv("PANTALLAS_FLOTANTES_YTDLP");
        if (override != null && !override.isBlank()) {
            candidates.add(Path.of(override.trim()));
        }
        candidates.add(FabricLoader.getInstance()
                .getConfigDir()
                .resolve("pantallas-flotantes")
                .resolve(name));
        String path = System.getenv("PATH");
        if (path != null) {
            // Empty PATH entries are skipped. Candidates are tried in order and the first
            // executable regular file wins.
            for (String directory : path.split(File.pathSeparator)) {
                if (!directory.isBlank()) {
                    candidates.add(Path.of(directory, name));
                }
            }
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    /// Whether the URL needs extraction before VLC can use it: YouTube links
    /// always do, other http(s) URLs unless their path ends in a known media or
    /// image extension.
    static boolean shouldResolve(URI uri) {
        String scheme = uri.getScheme();
        if (scheme == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        if (ScreenMedia.isYouTube(uri)) {
            return true;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        for (String extension : List.of(
                ".mp4", ".webm", ".mkv", ".mov", ".m3u8", ".mpd",
                ".mp3", ".ogg", ".wav", ".flac", ".m4a",
                ".png", ".jpg", ".jpeg", ".gif", ".webp")) {
            if (path.endsWith(extension)) {
                return false;
            }
        }
        return true;
    }

    /// Runs `yt-dlp` on the page and parses its JSON output into the media
    /// addresses. The process is given 45 seconds before it is killed.
    static Streams resolve(Path executable, URI page, LinkQuality quality) throws IOException {
        // Output and errors go to temp files rather than pipes, so yt-dlp can never stall on a
        // full pipe buffer while this thread only waits.
        Path output = Files.createTempFile("pantallas-yt-dlp-", ".json");
        Path errors = Files.createTempFile("pantallas-yt-dlp-", ".log");
        try {
            List<String> command = List.of(
                    executable.toString(),
                    "--ignore-config",
                    "--no-playlist",
                    "--no-cache-dir",
                    "--skip-download",
                    "--dump-single-json",
                    "--no-warnings",
                    "-f",
                    formatSelection(quality),
                    page.toString());
            // Arguments go straight to the process without a shell, so the page URL is never split
            // or expanded.
            Process process = new ProcessBuilder(command)
                    .redirectOutput(output.toFile())
                    .redirectError(errors.toFile())
                    .start();
            try {
                if (!process.waitFor(45, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException("yt-dlp tardó demasiado en resolver el enlace");
                }
            } catch (InterruptedException exception) {
                process.destroyForcibly();
                // Restores the interrupt flag that waitFor cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Resolución de enlace interrumpida", exception);
            }
            // exitValue is only read after waitFor returned true, so the process has already ended
            // here.
            if (process.exitValue() != 0) {
                String detail = Files.readString(errors, StandardCharsets.UTF_8).trim();
                // Only the first 300 characters of stderr are kept to bound the message length.
                throw new IOException("yt-dlp: " + (detail.length() > 300
                        ? detail.substring(0, 300) : detail));
            }
            try (Reader reader = Files.newBufferedReader(output, StandardCharsets.UTF_8)) {
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IllegalStateException | IllegalArgumentException exception) {
                throw new IOException("yt-dlp devolvió datos multimedia inválidos", exception);
            }
        } finally {
            // Runs on every path, including timeout, interruption and bad JSON, so no temp file
            // outlives the call.
            Files.deleteIfExists(output);
            Files.deleteIfExists(errors);
        }
    }

    /// Prefers H.264 video with M4A audio, capped at the quality's height, and
    /// falls back to any format within the cap, then to any format at all.
    static String formatSelection(LinkQuality quality) {
        String limit = switch (quality) {
            case HIGHEST -> "";
            case P1080 -> "[height<=1080]";
            case P720 -> "[height<=720]";
            case P360 -> "[height<=360]";
            case P144 -> "[height<=144]";
        };
        // For P720 this yields
        // "bestvideo[vcodec^=avc1][height<=720]+bestaudio[ext=m4a]/best[ext=mp4][height<=720]/best[height<=720]/best".
        // The final uncapped "/best" still matches when nothing fits the cap.
        return "bestvideo[vcodec^=avc1]" + limit
                + "+bestaudio[ext=m4a]/best[ext=mp4]" + limit
                + "/best" + limit + "/best";
    }

    /**
     * Without requested_formats the top-level object is the single stream. When it is present, the
     * last video part and the last audio-only part win.
     */
    static Streams parse(JsonObject info) throws IOException {
        JsonArray parts = info.has("requested_formats")
                && info.get("requested_formats").isJsonArray()
                ? info.getAsJsonArray("requested_formats") : null;
        JsonObject video = info;
        JsonObject audio = null;
        if (parts != null) {
            for (JsonElement part : parts) {
                JsonObject format = part.getAsJsonObject();
                // A part with no vcodec key counts as video, because a null never equals "none".
                if (!"none".equals(string(format, "vcodec"))) {
                    video = format;
                } else if (!"none".equals(string(format, "acodec"))) {
                    audio = format;
                }
            }
        }
        URI videoUri = streamUri(video);
        if (videoUri == null) {
            throw new IOException("yt-dlp no devolvió una URL de vídeo");
        }
        URI audioUri = audio == null ? null : streamUri(audio);
        // Headers come only from the video format and apply to the audio stream as well.
        JsonObject headers = video.has("http_headers")
                && video.get("http_headers").isJsonObject()
                ? video.getAsJsonObject("http_headers") : null;
        return new Streams(videoUri, audioUri,
                string(headers, "User-Agent"), string(headers, "Referer"));
    }

    private static URI streamUri(JsonObject format) throws IOException {
        String url = string(format, "url");
        if (url == null) {
            return null;
        }
        try {
            URI uri = URI.create(url);
            // Only lowercase http and https are accepted. A bad audio URL fails the whole
            // resolution just like a bad video URL.
            if (uri.getScheme() == null
                    || !(uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                throw new IOException("yt-dlp devolvió un protocolo no admitido");
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            throw new IOException("yt-dlp devolvió una URL inválida", exception);
        }
    }

    /**
     * Returns null for a null object, a missing key or a JSON null.
     */
    private static String string(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull()
                ? null : object.get(key).getAsString();
    }
}
