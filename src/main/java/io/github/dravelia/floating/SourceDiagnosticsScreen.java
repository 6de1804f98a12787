/*
 * Shows whether a screen's source can be reached, alongside the live state of its playback.
 * Initialization places "Probar de nuevo" and "Volver" buttons and starts a probe. Each probe runs
 * on a virtual thread and collects readable result lines, either for window capture (Wayland
 * portal, native Windows capture or FFmpeg x11grab) or for a media URI (local file, yt-dlp,
 * built-in web resolver, YouTube module or HTTP HEAD). It publishes those lines through the
 * volatile checks and checkMillis fields. Rendering reads those fields every frame and adds the
 * status of the owner's active ScreenMedia for this id.
 */
package io.github.dravelia.floating;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class SourceDiagnosticsScreen extends class_437 {
    private final FloatingScreensClient owner;
    private final ScreenDefinition definition;
    private final ScreenManagerScreen parent;
    /**
     * Written by the probe thread and read while rendering. The field is volatile and the whole
     * immutable list is swapped at once, so a frame sees either the old or the new result set.
     */
    private volatile List<String> checks = List.of("Comprobando fuente...");
    /**
     * Duration of the last completed probe in ms; it is 0 before the first one and keeps the
     * previous value while a new probe runs.
     */
    private volatile long checkMillis;

    SourceDiagnosticsScreen(FloatingScreensClient owner, ScreenDefinition definition, ScreenManagerScreen parent) {
        super(class_2561.method_43470("Probar fuente: " + definition.id));
        this.owner = owner; this.definition = definition.copy(); this.parent = parent;
    }

    @Override protected void method_25426() {
        // Centred column at most 290 px wide with at least an 8 px margin. For a 400 px window,
        // left = 55 and width = 290, so each button is (290 - 8) / 2 = 141 px wide with an 8 px
        // gap.
        int left = Math.max(8, field_22789 / 2 - 145), width = Math.min(290, field_22789 - 16);
        method_37063(class_4185.method_46430(class_2561.method_43470("Probar de nuevo"), b -> probe())
                .method_46434(left, field_22790 - 28, (width - 8) / 2, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
                .method_46434(left + (width - 8) / 2 + 8, field_22790 - 28, (width - 8) / 2, 20).method_46431());
        probe();
    }

    private void probe() {
        // Resets to the placeholder right away so earlier results disappear while the new probe
        // runs.
        checks = List.of("Comprobando fuente...");
        // The source is read on the calling thread before the background thread starts; window
        // definitions don't use it, so they pass "".
        final String sourceToCheck = definition.isWindow() ? "" : currentSource();
        // Each call starts its own thread, and whichever thread finishes last sets the lines
        // shown.
        Thread.ofVirtual().name("pantallas-fuente-" + definition.id).start(() -> {
            long start = System.nanoTime();
            List<String> result = new ArrayList<>();
            try {
                if (definition.isWindow()) {
                    // For the Wayland portal only availability is tested, because the window
                    // itself is chosen later in the system picker.
                    if (WindowSources.WAYLAND_PORTAL.equals(definition.windowTitle)) {
                        WaylandPortalCapture.requireAvailable();
                        result.add("Portal Wayland/PipeWire: disponible");
                        result.add("Ventana: elegida en el selector del sistema");
                    } else if (WindowSources.isWindows()) {
                        WindowSources.Window window = WindowSources.find(definition.windowTitle);
                        if (window == null) throw new IOException("Ventana no encontrada o minimizada");
                        int[] output = WindowStream.scaledSize(window.bounds().width, window.bounds().height);
                        // A real test frame is captured at the scaled size, so success shows that
                        // capture works and not just that the window was found.
                        byte[] frame = WindowsWindowCapture.capture(window.handle(), window.bounds().width, window.bounds().height, output[0], output[1]);
                        result.add("Captura nativa de Windows: disponible");
                        result.add("Fotograma de prueba: " + output[0] + " × " + output[1] + " (" + frame.length + " bytes)");
                        result.add("Ventana: " + definition.windowTitle);
                    } else {
                        Path ffmpeg = FfmpegLocator.resolve(definition.ffmpegPath);
                        FfmpegLocator.requireWindowCapture(ffmpeg);
                        result.add("FFmpeg/x11grab: disponible");
                        result.add("Ventana: " + definition.windowTitle);
                    }
                    // Appended after any window branch that did not throw.
                    result.add("Disponibilidad real: revisar estado de captura abajo");
                    result.add("VLC/YouTube: no necesarios para ventanas");
                } else {
                    URI uri = ScreenDefinition.mediaUri(sourceToCheck);
                    // A URI without a scheme gives "", which falls through to the "Esquema no
                    // comprobable" line.
                    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                    if (scheme.equals("file")) {
                        Path file = Path.of(uri);
                        result.add(Files.isRegularFile(file) ? "Archivo local: existe" : "Archivo local: no encontrado");
                    } else if (scheme.equals("http") || scheme.equals("https")) {
                        // yt-dlp is tried first, and only for URIs that shouldResolve accepts; a
                        // null executable moves on to the built-in resolver, then the YouTube
                        // module, then a plain HTTP check.
                        Path ytDlp = YtDlpResolver.shouldResolve(uri) ? YtDlpResolver.executable() : null;
                        if (ytDlp != null) {
                            YtDlpResolver.Streams streams = YtDlpResolver.resolve(ytDlp, uri, definition.quality());
                            result.add("yt-dlp: enlace multimedia resuelto");
                            result.add(streams.audio() == null ? "Audio: en la pista de video" : "Audio: pista separada disponible");
                        } else if (MinecraftCompat.hasBuiltInWebResolver() && YtDlpResolver.shouldResolve(uri)) {
                            result.add("WATERMeDIA: resolvedor web integrado disponible");
                        } else if (ScreenMedia.isYouTube(uri)) {
                            // The YouTube module counts as present when its class can be loaded;
                            // LinkageError is caught as well, so a class that exists but fails to
                            // link is reported as missing.
                            try { Class.forName("org.watermedia.youtube.patch.YouTubePatch"); result.add("YouTube: módulo de resolución disponible"); }
                            catch (ClassNotFoundException | LinkageError ignored) { result.add("YouTube: coloca yt-dlp en config/pantallas-flotantes"); }
                        } else try (HttpClient client = HttpClient.newBuilder()
                                .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build()) {
                            // HEAD with a discarded body tests reachability without downloading
                            // media; the 5 s connect and 8 s request timeouts keep the probe
                            // short.
                            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(8))
                                    .header("User-Agent", "PantallasFlotantes/diagnostic")
                                    .method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
                            int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                            // For example 200 gives "Enlace HTTP: 200 (responde)" and 404 gives
                            // "Enlace HTTP: 404 (posible error)".
                            result.add("Enlace HTTP: " + status + (status >= 400 ? " (posible error)" : " (responde)"));
                            // 403 and 405 get an extra hint because some servers refuse HEAD while
                            // still serving normal playback.
                            if (status == 403 || status == 405) result.add("El servidor puede bloquear HEAD; comprueba la reproducción");
                        }
                    } else {
                        result.add("Esquema no comprobable: " + scheme);
                    }
                    // Appended after any non-window source whose checks did not throw.
                    result.add("FFmpeg: no necesario para esta fuente");
                    if (!ScreenMedia.isYouTube(uri)) result.add("YouTube: no aplica");
                }
            } catch (Exception ex) {
                result.add("Fuente: error — " + ex.getClass().getSimpleName());
                result.add(ex.getMessage() == null ? "Sin detalle" : ex.getMessage());
            }
            // Nanoseconds to milliseconds; for example 2,500,000,000 ns becomes 2500 ms.
            checkMillis = (System.nanoTime() - start) / 1_000_000L;
            // An immutable copy is published only after the duration, replacing the placeholder
            // list.
            checks = List.copyOf(result);
        });
    }

    private String currentSource() {
        ScreenMedia media = owner.activeMedia(definition.id);
        // Uses the source the active media reports, and the configured source when nothing is
        // active for this id.
        return media == null ? definition.source : media.currentSource();
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
        int left = Math.max(8, field_22789 / 2 - 145), width = Math.min(290, field_22789 - 16), y = 47;
        for (String check : checks) {
            // Lines containing "error" or "no encontrado", such as "Fuente: error — …" or "Archivo
            // local: no encontrado", are drawn red; all others are light grey.
            int color = check.contains("error") || check.contains("no encontrado") ? 0xFF8888 : 0xDDDDDD;
            context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(check, width)), left, y, color);
            // Lines are spaced 16 px apart, starting at y = 47.
            y += 16;
        }
        // Looked up every frame, so the status reflects media that starts or stops while this
        // screen is open.
        ScreenMedia media = owner.activeMedia(definition.id);
        y += 10;
        // The VLC line applies only to media sources, never to window capture.
        if (!definition.isWindow()) {
            line(context, left, y, "VLC: " + (media != null && media.ready() ? "fuente cargada" : "sin reproducción confirmada"), width);
            y += 16;
        }
        if (media == null) {
            line(context, left, y, "Reproducción: inactiva o fuera de alcance", width);
        } else {
            // failed is checked before ready, so a failed load shows "falló" even if ready is also
            // true.
            line(context, left, y, "Estado: " + (media.failed() ? "falló" : media.ready() ? "cargada" : "cargando"), width); y += 16;
            line(context, left, y, "Resolución: " + media.sourceWidth() + " × " + media.sourceHeight(), width); y += 16;
            float fps = media.framesPerSecond();
            // A non-positive rate counts as not reported. Positive rates use one decimal and
            // Locale.ROOT, so the separator is always '.'.
            line(context, left, y, "FPS de fuente: " + (fps > 0 ? String.format(Locale.ROOT, "%.1f", fps) : "no informado"), width); y += 16;
            line(context, left, y, "Carga del reproductor: " + (media.ready() ? media.loadMillis() + " ms" : "pendiente"), width); y += 16;
            if (media.captureStatus() != null) line(context, left, y, media.captureStatus(), width);
        }
        // Shows 0 ms until the first probe finishes, then the duration of the last completed
        // probe.
        context.method_27535(field_22793, class_2561.method_43470("Prueba de enlace: " + checkMillis + " ms"), left, field_22790 - 46, 0xAAAAAA);
    }

    private void line(class_332 context, int x, int y, String text, int width) {
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(text, width)), x, y, 0xCCCCCC);
    }

    /**
     * Returns to the manager screen this was opened from.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
