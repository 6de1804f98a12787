/*
 * Checks that a URL uses http or https, then opens it. The first Chromium-family executable found
 * is started in app mode; without one, the desktop's default browser is used through
 * java.awt.Desktop, and failing both an IOException is thrown.
 */
package io.github.dravelia.floating;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/// Opens a web page in a browser window of its own, so it can be captured as a window.
final class WebAppLauncher {
    private WebAppLauncher() {}

    static void open(String url) throws Exception {
        URI uri;
        try {
            // Null becomes empty text. That parses to a URI with no scheme and is rejected below
            // with the same message as a syntax error.
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Escribe una URL http o https en la fuente");
        }
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("Escribe una URL http o https en la fuente");
        }

        Path browser = chromium();
        if (browser != null) {
            // The process is started and not waited for; both output streams are discarded so
            // neither pipe fills up.
            new ProcessBuilder(browser.toString(), "--new-window", "--app=" + uri)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else {
            throw new IOException("No se encontró ningún navegador");
        }
    }

    /// The first Chromium-family browser installed, or null.
    private static Path chromium() {
        List<Path> candidates = new ArrayList<>();
        if (WindowSources.isWindows()) {
            // Candidates are tried in insertion order, so Edge in Program Files wins over Chrome
            // anywhere, and Program Files wins over LOCALAPPDATA.
            for (String variable : List.of("ProgramFiles", "ProgramFiles(x86)", "LOCALAPPDATA")) {
                String base = System.getenv(variable);
                if (base != null && !base.isBlank()) {
                    candidates.add(Path.of(base, "Microsoft", "Edge", "Application", "msedge.exe"));
                    candidates.add(Path.of(base, "Google", "Chrome", "Application", "chrome.exe"));
                }
            }
        } else if (WindowSources.isLinux() && System.getenv("PATH") != null) {
            // The outer loop runs over names, so chromium anywhere on PATH wins over google-chrome
            // in an earlier PATH directory. Systems that are neither Windows nor Linux get no
            // candidates and go straight to Desktop.
            for (String name : List.of("chromium", "google-chrome", "microsoft-edge", "brave-browser")) {
                for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
                    if (!directory.isBlank()) {
                        candidates.add(Path.of(directory, name));
                    }
                }
            }
        }
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
