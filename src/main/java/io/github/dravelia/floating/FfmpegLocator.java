/*
 * Finds an FFmpeg executable for window capture and checks that it supports the capture source for
 * the current platform. resolve rejects systems other than Windows and Linux, and Linux sessions
 * without DISPLAY. It then returns a configured path or fails on it, and otherwise tries an
 * ordered list of candidate locations. requireWindowCapture runs the chosen executable and reads
 * its help for gfxcapture on Windows or x11grab on Linux.
 */
package io.github.dravelia.floating;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

final class FfmpegLocator {
    private FfmpegLocator() {}

    static Path resolve(String configuredPath) throws IOException {
        if (!WindowSources.isWindows() && !WindowSources.isLinux()) {
            throw new IOException("La captura de ventanas requiere Windows o Linux con X11/XWayland");
        }
        if (WindowSources.isLinux()) {
            String display = System.getenv("DISPLAY");
            if (display == null || display.isBlank()) {
                throw new IOException("La captura de ventanas en Linux requiere X11 o XWayland (DISPLAY)");
            }
        }

        String executableName = WindowSources.isWindows() ? "ffmpeg.exe" : "ffmpeg";
        // A configured path wins outright: if it is not an executable regular file, the search
        // below is skipped and this error is thrown instead.
        if (configuredPath != null && !configuredPath.isBlank()) {
            Path configured = Path.of(unquote(configuredPath)).toAbsolutePath().normalize();
            if (Files.isRegularFile(configured) && Files.isExecutable(configured)) {
                return configured;
            }
            throw new IOException("FFmpeg no es ejecutable: " + configured);
        }

        // Candidates are tried in insertion order. The environment override comes first, then the
        // config folder, then each PATH entry, then the fixed Windows locations.
        List<Path> candidates = new ArrayList<>();
        String environmentOverride = System.getenv("PANTALLAS_FLOTANTES_FFMPEG");
        if (environmentOverride != null && !environmentOverride.isBlank()) {
            candidates.add(Path.of(unquote(environmentOverride)));
        }
        candidates.add(FabricLoader.getInstance().getConfigDir()
            .resolve("pantallas-flotantes").resolve(executableName));

        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            // Blank segments, such as those from a leading, trailing or doubled separator, are
            // skipped.
            for (String directory : pathVariable.split(File.pathSeparator)) {
                if (!directory.isBlank()) {
                    candidates.add(Path.of(directory, executableName));
                }
            }
        }

        if (WindowSources.isWindows()) {
            String programFiles = System.getenv("ProgramFiles");
            if (programFiles != null) {
                candidates.add(Path.of(programFiles, "ffmpeg", "bin", executableName));
                candidates.add(Path.of(programFiles, "voxbooster", executableName));
            }
            candidates.add(Path.of("C:\\ffmpeg\\bin\\ffmpeg.exe"));
        }

        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                // Only the winning candidate is made absolute and normalized; a relative PATH
                // entry resolves against the working directory.
                return candidate.toAbsolutePath().normalize();
            }
        }

        throw new IOException("No se encontró FFmpeg. Pon " + executableName +
            " en config/pantallas-flotantes o indica su ruta en Captura");
    }

    static void requireWindowCapture(Path executable) throws IOException {
        String source = WindowSources.isWindows() ? "filter=gfxcapture" : "demuxer=x11grab";
        String expected = WindowSources.isWindows() ? "Filter gfxcapture" : "Demuxer x11grab";
        // Merging stderr into stdout lets the help text be read from one stream, whichever stream
        // FFmpeg prints it to.
        Process process = new ProcessBuilder(executable.toString(), "-hide_banner", "-h", source)
            .redirectErrorStream(true).start();
        try {
            // A process still running after five seconds is killed and reported as unresponsive.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("FFmpeg no respondió al verificar " + source);
            }
            String help = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The check needs both a zero exit code and the expected heading, such as "Filter
            // gfxcapture", somewhere in the output.
            if (process.exitValue() != 0 || !help.contains(expected)) {
                throw new IOException("Este FFmpeg no incluye " + source + "; usa una compilación compatible");
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the child process is killed, so callers still
            // see the interruption.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("Verificación de FFmpeg interrumpida", exception);
        }
    }

    /**
     * Trims the value, then strips one pair of surrounding double quotes. For example, `
     * "C:\tools\ffmpeg.exe" ` becomes C:\tools\ffmpeg.exe, while a lone quote character is left as
     * it is.
     */
    private static String unquote(String value) {
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

}
