/*
 * Lists the video files in the mod's config videos folder and makes cached 160×90 PNG thumbnails
 * for them with FFmpeg. preview only derives the cache path, and generatePreview fills it.
 * generatePreview runs extract once with a one-second seek and once without, writing into a
 * temporary file that is then moved onto the cached path. videosFolder and preview share the
 * pantallas-flotantes directory under the Fabric config directory.
 */
package io.github.dravelia.floating;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

final class VideoLibrary {
    /**
     * Matched against the lower-cased file name, so CLIP.MP4 counts as a video.
     */
    private static final List<String> EXTENSIONS = List.of(".mp4", ".webm", ".mkv", ".mov");

    private VideoLibrary() {}

    static Path videosFolder() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("pantallas-flotantes").resolve("videos");
    }

    static List<Path> list() throws IOException {
        Path folder = videosFolder();
        // A missing folder gives an empty list; Files.list would otherwise throw.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        // The directory stream is closed by try-with-resources. Sorting ignores case, so b.mp4
        // comes before C.mkv.
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(VideoLibrary::isVideo)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString(),
                            String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    /// The cached 160×90 PNG of the video, named after its absolute path, size
    /// and modification time so a changed file gets a new one.
    static Path preview(Path video) throws IOException {
        // Throws if the video does not exist, before any path is built.
        BasicFileAttributes attributes = Files.readAttributes(video, BasicFileAttributes.class);
        String key = video.toAbsolutePath().normalize() + "|" + attributes.size()
                + "|" + attributes.lastModifiedTime().toMillis();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // The first 16 of the 32 hash bytes become a 32-character hex file name.
            return FabricLoader.getInstance().getConfigDir().resolve("pantallas-flotantes")
                    .resolve("miniaturas").resolve(HexFormat.of().formatHex(hash, 0, 16) + ".png");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 no disponible", exception);
        }
    }

    static void generatePreview(Path video) throws IOException {
        Path ffmpeg = FfmpegLocator.resolve(null);
        Path target = preview(video);
        Files.createDirectories(target.getParent());
        // The temporary files sit in the target's own directory, so the atomic move stays within
        // one file system, and readers of the cached path never see a half-written PNG.
        Path image = Files.createTempFile(target.getParent(), "miniatura-", ".png");
        Path log = Files.createTempFile(target.getParent(), "miniatura-", ".log");
        try {
            // -ss 1 gives no frame on videos shorter than a second: then take the first one.
            if (!extract(ffmpeg, video, image, log, true) && !extract(ffmpeg, video, image, log, false)) {
                // Redirecting stderr to a file truncates it, so the log holds only the second
                // attempt's output. The last non-blank line of that output becomes the message.
                String detail = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).lines()
                        .filter(line -> !line.isBlank())
                        .reduce((first, second) -> second)
                        .orElse("FFmpeg no obtuvo ningún fotograma");
                throw new IOException("Miniatura: " + detail.trim());
            }
            Files.move(image, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the image no longer exists, so only the log is deleted.
            Files.deleteIfExists(image);
            Files.deleteIfExists(log);
        }
    }

    private static boolean extract(Path ffmpeg, Path video, Path image, Path log, boolean seek)
            throws IOException {
        // -y lets FFmpeg overwrite the empty file that createTempFile already made, and -nostdin
        // keeps it from reading the console.
        List<String> command = new ArrayList<>(List.of(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-nostdin", "-y"));
        if (seek) {
            command.addAll(List.of("-ss", "1"));
        }
        // Scales the frame down to fit 160×90 with its aspect ratio kept, then pads it centred. A
        // 1920×800 frame becomes about 160×67 with bands above and below.
        command.addAll(List.of("-i", video.toAbsolutePath().toString(), "-frames:v", "1", "-vf",
                "scale=160:90:force_original_aspect_ratio=decrease,pad=160:90:(ow-iw)/2:(oh-ih)/2",
                "-update", "1", "-c:v", "png", "-f", "image2", image.toString()));
        Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log.toFile())
                .start();
        try {
            // A run that times out throws rather than returning false, so no second attempt
            // follows it.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Miniatura: FFmpeg tardó demasiado");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("Miniatura interrumpida", exception);
        }
        // The temporary image exists from the start with size 0, so a non-empty file is required
        // along with exit code 0.
        return process.exitValue() == 0 && Files.size(image) > 0;
    }

    private static boolean isVideo(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return EXTENSIONS.stream().anyMatch(name::endsWith);
    }
}
