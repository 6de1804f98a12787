package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void f8OpensTheManagerOfTheModLoadedAsTheGameLoadsIt() throws Exception {
        try (Game game = Game.start("join world Prueba")) {
            String shown = game.run("key 297", "frame");
            assertTrue(shown.contains("screen \"Administrador de pantallas\""), shown);
            assertTrue(shown.contains("No hay pantallas. Pulsa Nueva para crear una."), shown);
        }
    }
}
