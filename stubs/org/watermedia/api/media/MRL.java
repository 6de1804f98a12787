// Stand-in for WaterMedia's MRL: resolves a media source (file or http) to a playable state.
package org.watermedia.api.media;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

/**
 * Settles a file source at once by checking its path, and an http or https source on a virtual
 * thread by a HEAD request, ending in LOADED or ERROR with the cause kept; any other scheme, or a
 * null URI, fails at once.
 */
public final class MRL {
    public enum Status { FETCHING, LOADED, ERROR }

    private final URI uri;
    private volatile Status status = Status.FETCHING;
    private volatile Throwable exception;

    MRL(URI uri) {
        this.uri = uri;
        String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        switch (scheme) {
            case "file" -> checkFile();
            case "http", "https" -> Thread.ofVirtual().name("mrl-fetch").start(this::fetch);
            default -> fail(new IOException("Unsupported source: " + uri));
        }
    }

    public URI uri() {
        return uri;
    }

    public Status status() {
        return status;
    }

    public Throwable exception() {
        return exception;
    }

    private void checkFile() {
        try {
            Path path = Path.of(uri);
            if (Files.isRegularFile(path)) {
                status = Status.LOADED;
            } else if (Files.exists(path)) {
                fail(new IOException("Not a file: " + path));
            } else {
                fail(new IOException("No such file: " + path));
            }
        } catch (RuntimeException ex) {
            fail(ex);
        }
    }

    private void fetch() {
        HttpRequest request = HttpRequest.newBuilder(uri)
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .timeout(Duration.ofSeconds(10))
            .build();
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            int code = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (code >= 200 && code < 300) {
                status = Status.LOADED;
            } else {
                fail(new IOException("HTTP " + code));
            }
        } catch (IOException | RuntimeException ex) {
            // Some of these (e.g. ConnectException) carry no message; give one that names the source.
            fail(ex.getMessage() == null ? new IOException(ex.getClass().getSimpleName() + ": " + uri, ex) : ex);
        } catch (InterruptedException ex) {
            fail(ex);
            Thread.currentThread().interrupt();
        }
    }

    private void fail(Throwable cause) {
        exception = cause;
        status = Status.ERROR;
    }
}
