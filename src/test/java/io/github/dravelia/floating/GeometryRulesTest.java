/*
 * Tests the geometry and motion of screens. Most checks call ScreenGeometry directly: angles that
 * face a viewer, a ray hitting a screen rectangle, and follow placement as the inverse of the
 * followed centre. ScreenPhysics needs a booted game with a block placed, so that test drives it
 * through Game. ScreenOperations is checked for snapping to quarters and for wrapping roll into
 * the range -180 to 180.
 */
package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_243;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class GeometryRulesTest {
    /**
     * The tests treat O as the origin. For example, a screen at z = 5 is hit at distance 5 from O.
     */
    static final class_243 O = class_243.field_1353;

    static class_243 v(double x, double y, double z) {
        return new class_243(x, y, z);
    }

    /**
     * Compares yaw and pitch within 1e-4.
     */
    static void angles(float yaw, float pitch, ScreenGeometry.Angles a) {
        assertEquals(yaw, a.yaw(), 1e-4);
        assertEquals(pitch, a.pitch(), 1e-4);
    }

    @Test
    void facingTurnsTheFrontTowardTheViewer() {
        // A viewer at +x gives yaw 90. A viewer raised √2 over a horizontal distance of √2 gives
        // pitch -45. A viewer straight above gives pitch -90. Two identical points give 0 and 0.
        angles(90, 0, ScreenGeometry.facing(O, v(3, 0, 0)));
        angles(-45, -45, ScreenGeometry.facing(O, v(-1, Math.sqrt(2), 1)));
        angles(0, -90, ScreenGeometry.facing(O, v(0, 2, 0)));
        angles(0, 0, ScreenGeometry.facing(O, O));
        // A screen at z = 5 facing the origin shows its front to a viewer on the origin side, and
        // not to one behind it at z = 9.
        ScreenGeometry.Angles south = ScreenGeometry.facing(v(0, 0, 5), O);
        assertTrue(ScreenGeometry.frontFaces(south, v(0, 0, 5), v(1, 1, 0)));
        assertFalse(ScreenGeometry.frontFaces(south, v(0, 0, 5), v(0, 0, 9)));
    }

    @Test
    void screenHitOnlyInsideBoundsWithinDistanceAndOnTheFrontWhenSingleSided() {
        ScreenDefinition s = new ScreenDefinition();
        s.z = 5;
        s.yaw = 180;
        s.doubleSided = false;
        class_243 ahead = v(0, 0, 1);
        // The screen is at z = 5 with yaw 180, single-sided, and the ray reaches at most 16. A ray
        // from the origin along +z hits it at distance 5.
        ScreenGeometry.Hit hit = ScreenGeometry.screenHit(s, O, ahead, 2, 1, 16);
        assertEquals(5, hit.distance(), 1e-6);
        // A ray from behind misses while the screen is single-sided.
        assertNull(ScreenGeometry.screenHit(s, v(0, 0, 10), v(0, 0, -1), 2, 1, 16));
        // A sideways slope of 0.3 puts the ray about 1.5 off centre at z = 5, past half of the 2
        // passed as bounds, so it misses. A slope of 0.15, about 0.75 off centre, hits.
        assertNull(ScreenGeometry.screenHit(s, O, v(0.3, 0, 1).method_1029(), 2, 1, 16));
        assertNotNull(ScreenGeometry.screenHit(s, O, v(0.15, 0, 1).method_1029(), 2, 1, 16));
        // A reach of 4.9 falls short of the plane at 5.
        assertNull(ScreenGeometry.screenHit(s, O, ahead, 2, 1, 4.9));
        // A start only 0.05 in front of the plane also gives no hit.
        assertNull(ScreenGeometry.screenHit(s, v(0, 0, 4.95), ahead, 2, 1, 16));
        s.doubleSided = true;
        assertNotNull(ScreenGeometry.screenHit(s, v(0, 0, 10), v(0, 0, -1), 2, 1, 16));
    }

    @Test
    void followPlacementUndoesFollowedCenterWithinItsLimits() {
        class_243 eye = v(3, 65, -2);
        // Going from angle, distance and height to a centre and back must return 100, 6 and 2,
        // once rounded to three decimals.
        class_243 center = ScreenGeometry.followedCenter(eye, 37, 100, 6, 2);
        assertEquals(new ScreenGeometry.FollowPlacement(100, 6, 2), round(ScreenGeometry.followPlacement(eye, 37, center, 0)));
        // A point high above the eye, with an offset of -30, comes back clamped to distance 0.5
        // and height 64, with the angle given as 330.
        assertEquals(new ScreenGeometry.FollowPlacement(330, 0.5f, 64),
            ScreenGeometry.followPlacement(eye, 37, eye.method_1031(0, 90, 0), -30));
        // The inputs -0.005, 100 and -70 come back as 0, 64 and -64.
        class_243 far = ScreenGeometry.followedCenter(eye, 180, -0.005f, 100, -70);
        assertEquals(new ScreenGeometry.FollowPlacement(0, 64, -64), round(ScreenGeometry.followPlacement(eye, 180, far, 0)));
    }

    static ScreenGeometry.FollowPlacement round(ScreenGeometry.FollowPlacement p) {
        return new ScreenGeometry.FollowPlacement(Math.round(p.angle() * 1000) / 1000f,
            Math.round(p.distance() * 1000) / 1000f, Math.round(p.height() * 1000) / 1000f);
    }

    @Test
    void physicsFallsBouncesAndRestsFlatOnABlock() throws Exception {
        // Physics needs a booted world, here with a block placed at 0 63 0.
        try (Game game = Game.start("join world Prueba", "block 0 63 0")) {
            ScreenDefinition s = new ScreenDefinition();
            s.x = 0.5;
            s.y = 66;
            s.z = 0.5;
            s.height = 1;
            ScreenPhysics physics = new ScreenPhysics(s);
            double lowest = s.y;
            boolean bounced = false;
            // tick returns true while the screen is still moving, so the loop stops once it
            // settles, or after 60 ticks.
            for (int i = 0; i < 60 && physics.tick(s, class_310.method_1551()); i++) {
                // A bounce counts once y rises more than 0.01 above the lowest point seen so far.
                bounced |= s.y > lowest + 0.01;
                lowest = Math.min(lowest, s.y);
            }
            assertTrue(bounced);
            // The screen rests at exactly 64.046, lying flat at pitch -90.
            assertEquals(64.046, s.y, 1e-9);
            assertEquals(-90f, s.pitch);
            // Once settled, tick returns false and y no longer changes.
            assertFalse(physics.tick(s, class_310.method_1551()));
            assertEquals(64.046, s.y, 1e-9);
        }
    }

    @Test
    void snapToQuartersAndRollWithinPlusMinus180() {
        // Values snap to the nearest quarter: 1.13 becomes 1.25 and -0.3 becomes -0.25.
        assertEquals(1.25, ScreenOperations.snap(1.13));
        assertEquals(-0.25, ScreenOperations.snap(-0.3));
        ScreenDefinition s = new ScreenDefinition();
        s.roll = 170;
        // Each unit is 5 degrees, and the result wraps. From 170, +15 gives 185, which becomes
        // -175. Then -5 gives -180, which is shown as 180.
        ScreenOperations.rotateRoll(s, 3);
        assertEquals(-175f, s.roll);
        ScreenOperations.rotateRoll(s, -1);
        assertEquals(180f, s.roll);
        ScreenOperations.rotateRoll(s, Double.NaN);
        assertEquals(180f, s.roll);
    }
}
