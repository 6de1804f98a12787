/*
 * Checks the probe button of the editor against four kinds of source: a local file that exists,
 * one that is missing, and HTTP links that a throwaway local server answers with 200 or 404. Each
 * case creates a new screen, sets its source, saves it, probes it, and waits until the expected
 * report shows.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {
    @Test
    void probarReportsLocalFilesAndHttpAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /ok.mp4 gets 200, and everything else gets 404. A length of -1 sends headers
            // only, with no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok.mp4") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String http = "http://127.0.0.1:" + server.getAddress().getPort();
        String[][] cases = {
                {Game.video().toString(), "Archivo local: existe"},
                {Game.video().resolveSibling("falta.mp4").toString(), "Archivo local: no encontrado"},
                {http + "/ok.mp4", "Enlace HTTP: 200 (responde)"},
                {http + "/falta.mp4", "Enlace HTTP: 404 (posible error)"}};
        // Key 297 opens the manager, where the Nueva button starts a new screen.
        try (Game game = Game.start("join world Prueba", "key 297")) {
            for (String[] probe : cases) {
                game.run("click Nueva", "click Fuente", "field 1 " + probe[0], "click Guardar", "click Probar");
                String shown = "";
                // The probe result arrives later, so the loop ticks and renders up to 60 times
                // until the expected text appears.
                for (int i = 0; i < 60 && !shown.contains(probe[1]); i++) shown = game.run("tick", "frame");
                assertTrue(shown.contains(probe[1]), probe[0] + ": " + shown);
                // Going back to the manager lets the next case click Nueva again.
                game.run("click Volver");
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
