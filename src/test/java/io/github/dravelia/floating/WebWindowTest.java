/*
 * Tests the web window source. A local HTTP server serves a page with a title, the editor opens
 * its URL in a browser app window, and the window picker lists that page by its title. Choosing it
 * keeps the URL as positional audio. The last test checks that WebAppLauncher.open refuses
 * anything but a well-formed http or https URL.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class WebWindowTest {
    @Test
    void webWindowOpensTheUrlInAnAppWindowThenThePickerAndKeepsTheUrlAsAudio() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<title>Pagina hwindow</title><body style=background:#0a0>hola".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (Game game = Game.start("join world Prueba", "key 297", "click Nueva", "click Fuente", "click Ventana web")) {
            // While the source field is still empty, Ventana web first reports that a URL is
            // needed.
            WindowTest.until(game, "Ventana web: Escribe una URL http o https en la fuente", "tick", "frame");
            game.run("field 1 " + url, "click Ventana web");
            WindowTest.until(game, "screen \"Elegir ventana\"", "tick", "frame");
            // The page's window can take a while to appear, so each try refreshes the list with
            // Actualizar.
            WindowTest.until(game, "button \"Pagina hwindow\"", "tick", "click Actualizar", "frame");
            String shown = game.run("click Pagina hwindow", "click Captura", "frame");
            assertTrue(shown.contains("button \"Audio posicional desde URL: sí\"") && shown.contains("[2] field \"" + url + "\""), shown);
        } finally {
            server.stop(0);
            // Finds browser processes started for this URL by their --app argument and ends each
            // one's descendants before the process itself, so none is left running after the test.
            ProcessHandle.current().descendants()
                    .filter(process -> process.info().commandLine().orElse("").contains("--app=" + url))
                    .forEach(browser -> {
                        browser.descendants().forEach(ProcessHandle::destroy);
                        browser.destroy();
                    });
        }
    }

    @Test
    void onlyHttpAndHttpsUrlsAreOpened() {
        // An ftp scheme and a URL containing a space both give the same message.
        for (String refused : new String[] {"ftp://127.0.0.1/video", "http://mal formada"})
            assertEquals("Escribe una URL http o https en la fuente",
                    assertThrows(IllegalArgumentException.class, () -> WebAppLauncher.open(refused)).getMessage());
    }
}
