/*
 * Simulates a floating screen falling under gravity and settling on blocks, advancing once per
 * tick and blending the last two ticks for rendering. tick reads the position stored in the
 * ScreenDefinition and treats a jump of more than 0.1 blocks as an outside move, restarting from
 * there. It then applies gravity and drag, turns pitch toward -90 and roll toward 0, and sweeps
 * the screen's lower edge along the step to detect block hits. Results are written back into the
 * shared definition. Once the screen lands slowly enough on an upward-facing side it is marked
 * resting, and tick returns false until the definition is moved again.
 */
package io.github.dravelia.floating;

final class ScreenPhysics {
    /**
     * Positions at the start and end of the last tick; interpolated blends them so rendering moves
     * smoothly between ticks.
     */
    private net.minecraft.class_243 previous;
    private net.minecraft.class_243 current;
    /**
     * Velocity in blocks per tick.
     */
    private net.minecraft.class_243 velocity = net.minecraft.class_243.field_1353;
    private float previousPitch;
    private float currentPitch;
    private float previousRoll;
    private float currentRoll;
    /**
     * Set when the screen settles on a floor; tick then only syncs previous to current until the
     * stored position jumps.
     */
    private boolean resting;

    ScreenPhysics(ScreenDefinition screen) {
        this(screen, net.minecraft.class_243.field_1353);
    }

    ScreenPhysics(ScreenDefinition screen, net.minecraft.class_243 initialVelocity) {
        previous = current = new net.minecraft.class_243(screen.x, screen.y, screen.z);
        // Caps the launch speed at 1.2 blocks per tick: a squared length above 1.44 is rescaled to
        // length 1.2 in the same direction, so (3,0,4) becomes (0.72,0,0.96).
        velocity = initialVelocity.method_1027() > 1.44
                ? initialVelocity.method_1029().method_1021(1.2)
                : initialVelocity;
        previousPitch = currentPitch = screen.pitch;
        previousRoll = currentRoll = screen.roll;
    }

    net.minecraft.class_243 interpolated(float partialTick) {
        // partialTick is clamped to 0..1 so out-of-range values never extrapolate past either
        // position.
        return previous.method_35590(current, Math.max(0f, Math.min(1f, partialTick)));
    }

    float interpolatedPitch(float partialTick) {
        return previousPitch + (currentPitch - previousPitch) * Math.max(0f, Math.min(1f, partialTick));
    }

    float interpolatedRoll(float partialTick) {
        return previousRoll + (currentRoll - previousRoll) * Math.max(0f, Math.min(1f, partialTick));
    }

    /**
     * Moves value toward target by at most maxDegrees without overshooting; toward(-80, -90, 18)
     * gives -90, and toward(0, -90, 18) gives -18.
     */
    static float toward(float value, float target, float maxDegrees) {
        return value < target ? Math.min(target, value + maxDegrees) : Math.max(target, value - maxDegrees);
    }

    static double verticalExtent(float height, float pitch) {
        // Half the screen's vertical reach at this pitch plus a 0.02 margin, never below 0.04; a
        // 2-block-high screen gives 1.02 upright (pitch 0) and 0.04 lying flat (pitch -90), since
        // cos is then about 0.
        return Math.max(0.04, Math.abs(Math.cos(Math.toRadians(pitch))) * height / 2.0 + 0.02);
    }

    boolean tick(ScreenDefinition screen, net.minecraft.class_310 client) {
        net.minecraft.class_243 stored = new net.minecraft.class_243(screen.x, screen.y, screen.z);
        // A squared distance above 0.01 means the stored position moved more than 0.1 blocks
        // outside this class, so the simulation restarts there with no velocity and the stored
        // angles.
        if (stored.method_1025(current) > 0.01) {
            current = stored;
            previous = stored;
            velocity = net.minecraft.class_243.field_1353;
            previousPitch = currentPitch = screen.pitch;
            previousRoll = currentRoll = screen.roll;
            resting = false;
        }
        // Without a world or player nothing is simulated, but previous values are still synced so
        // interpolation holds still instead of replaying the last step.
        if (resting || client.field_1687 == null || client.field_1724 == null) {
            previous = current;
            previousPitch = currentPitch;
            previousRoll = currentRoll;
            return false;
        }
        previous = current;
        previousPitch = currentPitch;
        previousRoll = currentRoll;
        // Gravity of 0.045 per tick, then 1.5% drag on every axis; falling from rest, vertical
        // speed goes -0.044325 and then (-0.044325-0.045)*0.985 ≈ -0.088.
        velocity = velocity.method_1031(0.0, -0.045, 0.0).method_1021(0.985);
        // Tilts toward lying flat by up to 18 degrees per tick, so an upright screen is flat after
        // five ticks.
        currentPitch = toward(currentPitch, -90f, 18f);
        currentRoll = toward(currentRoll, 0f, 18f);
        // Mientras cae, la pantalla deja de orientarse hacia el jugador.
        screen.facePlayer = false;
        net.minecraft.class_243 next = current.method_1019(velocity);
        // The sweep runs from the lower edge at the old pitch to the lower edge at the new pitch,
        // so a screen whose extent shrinks while tilting is checked at its actual bottom.
        net.minecraft.class_243 bottom = current.method_1031(0.0, -verticalExtent(screen.height, previousPitch), 0.0);
        net.minecraft.class_243 nextBottom = next.method_1031(0.0, -verticalExtent(screen.height, currentPitch), 0.0);
        net.minecraft.class_3965 hit = client.field_1687.method_17742(new net.minecraft.class_3959(
                bottom,
                nextBottom,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348,
                client.field_1724));
        if (hit.method_17783() == net.minecraft.class_239.class_240.field_1332) {
            net.minecraft.class_243 normal = net.minecraft.class_243.method_24954(hit.method_17780().method_62675());
            // An upward-facing side counts as a floor: the screen snaps flat and sits 0.006 above
            // the hit point, beyond its flat extent.
            if (normal.field_1351 > 0.5) {
                currentPitch = -90f;
                currentRoll = 0f;
                next = new net.minecraft.class_243(
                        next.field_1352,
                        hit.method_17784().field_1351 + verticalExtent(screen.height, -90f) + 0.006,
                        next.field_1350);
            } else {
                // Walls and ceilings push the center 0.035 out along the side normal and lift it
                // by the current extent from the hit point.
                next = hit.method_17784().method_1019(normal.method_1021(0.035))
                        .method_1031(0.0, verticalExtent(screen.height, currentPitch), 0.0);
            }
            double normalSpeed = velocity.method_1026(normal);
            // Subtracting 1.32 times the normal component leaves -0.32 of it, a bounce, and the
            // whole vector is then scaled by 0.75; a speed of -0.2 onto a floor becomes
            // (-0.2+0.264)*0.75 = 0.048 upward.
            velocity = velocity.method_1020(normal.method_1021(1.32 * normalSpeed)).method_1021(0.75);
            // Only floor contacts can settle the screen: below a squared speed of 0.003 (about
            // 0.055 blocks per tick) it stops and is marked resting.
            if (normal.field_1351 > 0.5 && velocity.method_1027() < 0.003) {
                velocity = net.minecraft.class_243.field_1353;
                resting = true;
            }
        }
        current = next;
        // Written back so the definition matches the simulation, which also keeps the jump check
        // at the top from firing on the next tick.
        screen.x = next.field_1352;
        screen.y = next.field_1351;
        screen.z = next.field_1350;
        screen.pitch = currentPitch;
        screen.roll = currentRoll;
        // A small epsilon on position keeps tiny steps from counting as movement.
        boolean changed = previous.method_1025(current) > 1.0E-8
                || previousPitch != currentPitch
                || previousRoll != currentRoll;
        // After settling, previous is synced so later frames do not interpolate back toward the
        // pre-landing position.
        if (resting) {
            previous = current;
            previousPitch = currentPitch;
            previousRoll = currentRoll;
        }
        return changed;
    }
}
