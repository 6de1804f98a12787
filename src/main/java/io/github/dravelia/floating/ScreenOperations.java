/*
 * Static helpers that edit screen definitions: a free id for a copy, wheel-driven scaling and
 * roll, quarter-step snapping, and placing a copy next to its source.
 */
package io.github.dravelia.floating;

import java.util.Collection;

import net.minecraft.class_243;

final class ScreenOperations {
    private static final float MIN_SIZE = 0.1F;
    private static final float MAX_SIZE = 128.0F;

    private ScreenOperations() {
    }

    /**
     * Tries "_copia", then "_copia2", "_copia3" and so on, cutting the base so the result stays
     * within 40 characters. "lobby" gives "lobby_copia", and a long id keeps 34 characters before
     * "_copia". The loop runs until it finds an id that is not taken.
     */
    static String nextCopyId(String sourceId, Collection<String> existing) {
        for (int number = 1;; number++) {
            String suffix = number == 1 ? "_copia" : "_copia" + number;
            int baseLength = Math.max(1, 40 - suffix.length());
            String base = sourceId.substring(0, Math.min(sourceId.length(), baseLength));
            String candidate = base + suffix;
            if (!existing.contains(candidate)) return candidate;
        }
    }

    static void scale(ScreenDefinition screen, double wheelSteps) {
        if (!Double.isFinite(wheelSteps) || wheelSteps == 0) return;

        // Each wheel step scales by 1.1, and the factor is clamped so neither side ends below 0.1
        // or above 128. For a 100 x 1 screen, 5 steps request 1.61, but the maximum is 1.28, so
        // the width becomes 128.
        double requested = Math.pow(1.1, wheelSteps);
        double minimum = Math.max(MIN_SIZE / screen.width, MIN_SIZE / screen.height);
        double maximum = Math.min(MAX_SIZE / screen.width, MAX_SIZE / screen.height);
        float factor = (float) Math.max(minimum, Math.min(maximum, requested));

        screen.width *= factor;
        screen.height *= factor;
    }

    static void rotateRoll(ScreenDefinition screen, double wheelSteps) {
        if (!Double.isFinite(wheelSteps) || wheelSteps == 0) return;
        // Rolls 5 degrees per wheel step and keeps the result in (-180, 180].
        screen.roll = normalizeDegrees(screen.roll + (float) wheelSteps * 5.0F);
    }

    static double snap(double value) {
        // Rounds to the nearest quarter: 1.3 becomes round(5.2) / 4 = 1.25.
        return Math.round(value * 4.0) / 4.0;
    }

    static void offsetCopy(ScreenDefinition copy, class_243 viewer) {
        if (copy.followsPlayer()) {
            // A screen that follows the player is moved around by the angle its width plus 0.5
            // covers at its follow distance. A width of 2 at a distance of 2.5 gives atan2(2.5,
            // 2.5) = 45 degrees.
            double separation = Math.toDegrees(Math.atan2(copy.width + 0.5, copy.followDistanceValue()));
            copy.followAngle = (copy.followAngleValue() + (float) separation) % 360.0F;
            copy.locked = false;
            return;
        }

        float yaw = copy.facesPlayer()
            ? ScreenGeometry.facing(new class_243(copy.x, copy.y, copy.z), viewer).yaw()
            : copy.yaw;
        // Otherwise the copy is shifted sideways along its yaw by its width plus 0.5, using the
        // facing yaw when it faces the viewer. The copy is unlocked so it can be moved afterwards.
        double radians = Math.toRadians(yaw);
        double distance = copy.width + 0.5;
        copy.x += Math.cos(radians) * distance;
        copy.z -= Math.sin(radians) * distance;
        copy.locked = false;
    }

    /**
     * Maps angles into (-180, 180]: 270 becomes -90, and -180 becomes 180.
     */
    private static float normalizeDegrees(float value) {
        float normalized = value % 360.0F;
        if (normalized > 180.0F) normalized -= 360.0F;
        if (normalized <= -180.0F) normalized += 360.0F;
        return normalized;
    }
}
