/*
 * Tests screens with physics and screens that follow the player, booted from a hand-written store
 * through the WorldControlsTest helpers.
 */
package io.github.dravelia.floating;

import static io.github.dravelia.floating.WorldControlsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PhysicsTest {
    @Test
    void freeScreensFallRestOnBlocksAndTheirPositionsAreSaved() throws Exception {
        try (Game game = boot(s("p", "\"x\":0,\"y\":72,\"z\":4,\"physics\":true"))) {
            double first = saved("p").y;
            // Builds a floor at y 63 and runs five ticks. The store must still hold the starting
            // height, because positions are written at most every 2 s.
            game.run("block -3 63 -3 3 63 9", "tick 5");
            assertEquals(first, saved("p").y, "saved at most every 2 s");
            game.run("quit");
            // Quitting writes the position at once, which shows the screen had already begun to
            // fall.
            assertTrue(saved("p").y < first - 0.1, "saved on quit");
            // Runs at most 100 ticks, until the stored height drops to the resting value.
            for (int i = 0; i < 100 && saved("p").y > 64.05; i++) game.run("tick");
            ScreenDefinition rest = saved("p");
            assertEquals(64.046, rest.y, 1e-6);
            assertEquals(-90f, rest.pitch);
        }
    }

    @Test
    void followersStayAroundThePlayerTurningWithTheViewOrFixedToTheWorld() throws Exception {
        String fixed = video() + "\"followPlayer\":true,\"followWorldDirection\":true,\"followDistance\":5,\"followHeight\":1";
        try (Game game = boot(s("a", video() + "\"followPlayer\":true,\"followDistance\":3"), s("b", fixed))) {
            until(game, "(-1.00, 67.11, -4.90)");
            until(game, "(1.00, 65.12, 3.00)");
            // After the player turns to yaw 90, screen a moves with the view and screen b keeps
            // its place. After the player moves from x 0 to x 10, b's x goes from -1.00 to 9.00
            // and its y and z stay the same.
            has(game.run("player 0 64 0 90 0", "frame"), "(-3.00, 65.12, 1.00)", "(-1.00, 67.11, -4.90)");
            has(game.run("player 10 64 0 180 0", "frame"), "(9.00, 65.12, -3.00)", "(9.00, 67.11, -4.90)");
        }
    }
}
