/*
 * Tests in-world controls on screens written straight into the store. It covers the key that hides
 * all screens, sticking a screen to an aimed face and releasing it, right-button drags that move,
 * snap, throw and re-place followers, and wheel turns that set size, roll and volume. Its static
 * helpers build screen JSON, boot the game on it and read results back, and PhysicsTest uses them
 * too.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class WorldControlsTest {
    /**
     * Builds one screen's JSON in world Prueba, 2 wide and 1 high, with source falta.mp4. more is
     * appended after a comma, so it must hold at least one field and no trailing comma.
     */
    static String s(String id, String more) {
        return "{\"id\":\"" + id + "\",\"world\":\"singleplayer:Prueba\",\"dimension\":\"minecraft:overworld\","
            + "\"width\":2,\"height\":1,\"source\":\"falta.mp4\"," + more + "}";
    }

    /**
     * Ends with a comma so it can be put in front of other fields inside more.
     */
    static String video() throws Exception {
        return "\"source\":\"" + Game.video() + "\",";
    }

    /** World Prueba joined (one tick run) on these saved screens. */
    static Game boot(String... screens) throws Exception {
        // Starts and closes a game once before writing the store, then boots a new game that joins
        // Prueba and runs one tick.
        Game.start().close();
        Files.createDirectories(ScreenStore.path().getParent());
        Files.writeString(ScreenStore.path(), "[" + String.join(",", screens) + "]");
        return Game.boot("join world Prueba", "tick");
    }

    static ScreenDefinition saved(String id) throws Exception {
        // Reads the store from disk on each call, so it shows only what the game has written so
        // far. An unknown id throws.
        return ScreenStore.load().stream().filter(s -> s.id.equals(id)).findFirst().orElseThrow();
    }

    /** Ticks and frames until a frame shows the text. */
    static String until(Game game, String text) {
        // Allows up to 80 tick-and-frame rounds before failing.
        for (int i = 0; i < 80; i++) {
            String shown = game.run("tick", "frame");
            if (shown.contains(text)) return shown;
        }
        return fail("never shown: " + text);
    }

    static void has(String shown, String... lines) {
        for (String line : lines) assertTrue(shown.contains(line), line + " in\n" + shown);
    }

    /**
     * V stands at z 4 facing yaw 180. L stands at x 4 facing yaw -90 and is locked, and the tests
     * reach it by looking along yaw -90 from the origin.
     */
    static final String V = s("v", "\"x\":0,\"y\":65.62,\"z\":4,\"yaw\":180");
    static final String L = s("L", "\"x\":4,\"y\":65.62,\"z\":0,\"yaw\":-90,\"locked\":true");

    @Test
    void f10HidesAndShowsAllScreens() throws Exception {
        try (Game game = boot(s("v", video() + "\"x\":0,\"y\":65.62,\"z\":4,\"yaw\":180"))) {
            until(game, "world quad");
            String hidden = game.run("key 299", "frame");
            has(hidden, "Pantallas ocultas (F10 para mostrar)");
            // Hidden screens drop their world quads from the frame, and a second press of the same
            // key brings them back.
            assertFalse(hidden.contains("world quad"), hidden);
            has(game.run("key 299", "frame"), "Pantallas visibles", "world quad");
        }
    }

    @Test
    void f6SticksToTheAimedFaceAndReleasesWithPhysics() throws Exception {
        try (Game game = boot(V, L)) {
            // With no block in front, the key only reports that a wall, ceiling or floor must be
            // aimed at.
            has(game.run("key 295"), "Apunta a una pared, techo o suelo para pegar la pantalla");
            has(game.run("player 0 64 0 -90 0", "key 295"), "Desbloquea la pantalla antes de fijarla");
            // Places a floor at y 63 and a wall at z 6, then looks along yaw 0 so v sticks to the
            // wall's face.
            has(game.run("block -3 63 -3 3 63 9", "block -2 64 6 2 67 6", "player 0 64 0 0 0", "key 295"),
                "Pantalla pegada: v");
            ScreenDefinition stuck = saved("v");
            // Stuck to the wall at z 6, v sits at z 5.955 and keeps yaw 180. It is attached and
            // has no physics.
            assertEquals(5.955, stuck.z, 1e-6);
            assertEquals(180f, stuck.yaw, 1e-3);
            assertTrue(stuck.isAttached() && !stuck.hasPhysics());
            // Pressing the key again releases v with physics. After twelve ticks and a quit, its
            // saved height lies between the resting height 64.046 and 65.
            has(game.run("key 295", "tick 12", "quit"), "Pantalla suelta con física: v");
            double y = saved("v").y;
            assertTrue(y >= 64.046 && y < 65, "fell to " + y);
        }
    }

    @Test
    void altRightDragMovesSnapsThrowsAndReplacesFollowers() throws Exception {
        try (Game game = boot(V, L, s("p", "\"x\":0,\"y\":65.62,\"z\":-4,\"physics\":true"),
                s("f", "\"followPlayer\":true,\"followWorldDirection\":true,\"followAngle\":270,\"followDistance\":3"))) {
            // Dragging p while the view turns from yaw 180 to 160 with pitch -20, then letting go,
            // throws it: three ticks later it is beyond x -2.5.
            game.run("hold 342", "player 0 64 0 180 0", "mouse right press", "frame", "tick 2",
                "player 0 64 0 160 -20", "frame", "mouse right release", "tick 3", "quit");
            assertTrue(saved("p").x < -2.5, "thrown: " + saved("p").x);
            // In the second drag keys 341 and 340 are also held, and v's coordinates all land on
            // multiples of 0.25. No "game:" line may appear, meaning none of this input is passed
            // to the game.
            String moved = game.run("player 0 64 0 0 0", "mouse right press", "player 0 64 0 30 0", "frame", "mouse right release",
                "hold 341", "hold 340", "mouse right press", "player 0 64 0 20 0", "frame", "mouse right release");
            assertFalse(moved.contains("game:"), moved);
            ScreenDefinition v = saved("v");
            assertEquals(-1.25, v.x);
            assertEquals(65.5, v.y);
            assertEquals(3.75, v.z);
            // Dragging follower f changes its stored angle from 270 to 240 and its height to about
            // 1.026, instead of giving it a free position.
            game.run("release 341", "release 340", "player 0 64 0 90 0", "mouse right press",
                "player 0 64 0 60 -20", "frame", "mouse right release");
            ScreenDefinition f = saved("f");
            assertEquals(240f, f.followAngle, 0.01f);
            assertEquals(1.026f, f.followHeight, 0.01f);
            // L is locked, so pressing the right button while aiming at it is refused.
            has(game.run("player 0 64 0 -90 0", "mouse right press"), "Pantalla bloqueada: L");
        }
    }

    @Test
    void altWheelResizesRollsAndSetsVolume() throws Exception {
        try (Game game = boot(V, L)) {
            // Without key 342 held, the wheel turn is passed to the game.
            has(game.run("scroll 1"), "game: scroll 1.0");
            // With key 342 held, one wheel step turns the 2 × 1 screen into 2.2 × 1.1.
            has(game.run("hold 342", "scroll 1"), "action bar: Tamaño: 2.2 × 1.1");
            // With key 340 also held the wheel changes roll instead, and -40 steps leave a roll of
            // 160°.
            has(game.run("hold 340", "scroll -40", "release 340"), "action bar: Rotación: 160°");
            // With key 341 instead, one step sets v's volume to 80%.
            has(game.run("hold 341", "scroll 1", "release 341"), "action bar: Volumen de v: 80%");
            // Aiming at the locked L refuses the change.
            has(game.run("player 0 64 0 -90 0", "scroll 1"), "Pantalla bloqueada: L");
            ScreenDefinition v = saved("v");
            assertEquals(160f, v.roll);
            assertEquals(80, v.volume);
            assertEquals(2.2f, v.width, 1e-5);
        }
    }
}
