/*
 * Static vector math for placing, orienting and hit-testing screens, using class_243 positions and
 * JOML quaternions. Orientation is a yaw/pitch pair, rotated in YXZ order, with local (0,0,1) as
 * the front normal, so facing, frontFaces and screenHit must agree on that convention. Follow
 * placement runs in two directions: followPlacement reduces a screen position to an angle,
 * distance and height relative to the viewer, and followedCenter rebuilds a position from them.
 * screenHit intersects a look ray with the screen's plane and then tests the hit point against the
 * displayed rectangle.
 */
package io.github.dravelia.floating;

final class ScreenGeometry {
    private ScreenGeometry() {}

    record Angles(float yaw, float pitch) {}
    record Hit(double distance, net.minecraft.class_243 point) {}
    record FollowPlacement(float angle, float distance, float height) {}

    /**
     * Yaw is atan2 of the two horizontal offset components and pitch is the negated elevation; for
     * example an offset of 1 up and 1 along field_1350 gives yaw 0 and pitch -45. Coincident
     * points return 0, 0 because the angle is undefined.
     */
    static Angles facing(net.minecraft.class_243 center, net.minecraft.class_243 viewer) {
        var toViewer = viewer.method_1020(center);
        double horizontal = Math.hypot(toViewer.field_1352, toViewer.field_1350);
        if (horizontal < 1e-8 && Math.abs(toViewer.field_1351) < 1e-8) return new Angles(0, 0);
        float yaw = (float) Math.toDegrees(Math.atan2(toViewer.field_1352, toViewer.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(toViewer.field_1351, horizontal));
        return new Angles(yaw, pitch);
    }

    /**
     * Mutates the screen in place; when keepFollowing is true the stored angles are replaced by
     * live facing in screenHit.
     */
    static void finishDragFacing(
        ScreenDefinition screen,
        net.minecraft.class_243 viewer,
        boolean keepFollowing
    ) {
        var angles =
            facing(new net.minecraft.class_243(screen.x, screen.y, screen.z), viewer);
        screen.yaw = angles.yaw();
        screen.pitch = angles.pitch();
        screen.facePlayer = keepFollowing;
    }

    /**
     * Roll is ignored, and a viewer exactly in the screen's plane counts as in front because of
     * the >= 0 test.
     */
    static boolean frontFaces(
        Angles angles,
        net.minecraft.class_243 center,
        net.minecraft.class_243 viewer
    ) {
        var rotation = new org.joml.Quaternionf().rotationYXZ((float) Math.toRadians(angles.yaw()), (float) Math.toRadians(angles.pitch()), 0);
        var normal = new org.joml.Vector3f(0, 0, 1).rotate(rotation);
        var toViewer = viewer.method_1020(center);
        return normal.x * toViewer.field_1352 + normal.y * toViewer.field_1351 + normal.z * toViewer.field_1350 >= 0;
    }

    /**
     * The method_1030 direction supplies the horizontal offset, scaled by distance, while height
     * is added to the vertical component unchanged.
     */
    static net.minecraft.class_243 followedCenter(
        net.minecraft.class_243 viewer,
        float viewerYaw,
        float relativeAngle,
        float distance,
        float height
    ) {
        var direction = net.minecraft.class_243.method_1030(0, viewerYaw + relativeAngle);
        return viewer.method_1031(
            direction.field_1352 * distance,
            height,
            direction.field_1350 * distance
        );
    }

    static net.minecraft.class_243 followedWorldCenter(
        net.minecraft.class_243 viewer,
        float angle,
        float distance,
        float height
    ) {
        // A fixed base yaw of 180 makes the position independent of where the viewer is looking.
        return followedCenter(viewer, 180.0F, angle, distance, height);
    }

    static float perspectiveScale(
        net.minecraft.class_243 center,
        net.minecraft.class_243 playerEye,
        net.minecraft.class_243 camera
    ) {
        // The 0.5 floor avoids dividing by zero near the player's eye; a screen 2 from the player
        // and 8 from the camera gives ratio 4, clamped to 3.
        double fromPlayer = Math.max(0.5, center.method_1022(playerEye));
        double fromCamera = center.method_1022(camera);
        return (float) Math.max(0.5, Math.min(3.0, fromCamera / fromPlayer));
    }

    static FollowPlacement followPlacement(
        net.minecraft.class_243 viewer,
        float viewerYaw,
        net.minecraft.class_243 center,
        float fallbackAngle
    ) {
        // The result is clamped to the same 0.5-64 distance and ±64 height that validate accepts;
        // a screen straight above or below the viewer has no horizontal direction, so
        // fallbackAngle is used.
        var relative = center.method_1020(viewer);
        double horizontal = Math.hypot(relative.field_1352, relative.field_1350);
        float angle = horizontal < 1e-6
            ? normalize360(fallbackAngle)
            : normalize360((float) Math.toDegrees(Math.atan2(-relative.field_1352, relative.field_1350)) - viewerYaw);
        return new FollowPlacement(
            angle,
            (float) Math.max(0.5, Math.min(64, horizontal)),
            (float) Math.max(-64, Math.min(64, relative.field_1351))
        );
    }

    private static float normalize360(float value) {
        float result = value % 360.0F;
        if (result < 0) result += 360.0F;
        // Results within 0.01 of 0 or 360 snap to 0, so 359.995 becomes 0.
        return result < 0.01F || result > 359.99F ? 0.0F : result;
    }

    static Hit screenHit(
        ScreenDefinition screen,
        net.minecraft.class_243 origin,
        net.minecraft.class_243 direction,
        float displayWidth,
        float displayHeight,
        double maxDistance
    ) {
        var center = new net.minecraft.class_243(screen.x, screen.y, screen.z);
        // Facing screens are turned toward the ray origin, so the test matches what that viewer
        // sees; roll is then applied on top.
        var look = screen.facesPlayer() ? facing(center, origin) : new Angles(screen.yaw, screen.pitch);
        var rotation = new org.joml.Quaternionf().rotationYXZ(
            (float) Math.toRadians(look.yaw()),
            (float) Math.toRadians(look.pitch()),
            (float) Math.toRadians(screen.roll)
        );
        var normal = new org.joml.Vector3f(0, 0, 1).rotate(rotation);
        // Ray-plane intersection; single-sided screens only accept hits on the front face
        double denominator =
            direction.field_1352 * normal.x
                + direction.field_1351 * normal.y
                + direction.field_1350 * normal.z;
        // A near-zero denominator means the ray runs parallel to the plane and never meets it.
        if (Math.abs(denominator) < 1e-7 || (!screen.doubleSided && denominator >= 0)) return null;

        var delta = center.method_1020(origin);
        double distance =
            (delta.field_1352 * normal.x
                + delta.field_1351 * normal.y
                + delta.field_1350 * normal.z)
                / denominator;
        // Distance is the ray parameter, equal to block distance only for a unit direction; hits
        // closer than 0.1 or behind the origin are dropped.
        if (distance < 0.1 || distance > maxDistance) return null;

        var hit = origin.method_1019(direction.method_1021(distance));
        // JOML's conjugate() changes rotation in place, so rotation must not be reused after the
        // local-frame step below.
        var local = hit.method_1020(center);
        // Transform the hit point into the screen's local frame to test its bounds
        var inverse = new org.joml.Vector3f((float) local.field_1352, (float) local.field_1351, (float) local.field_1350)
            .rotate(rotation.conjugate());
        // Bounds use the displayed size passed in rather than screen.width and height; a
        // non-positive size rejects every hit.
        float halfWidth = displayWidth / 2;
        float halfHeight = displayHeight / 2;
        if (halfWidth <= 0 || halfHeight <= 0 || Math.abs(inverse.x) > halfWidth || Math.abs(inverse.y) > halfHeight) {
            return null;
        }
        return new Hit(distance, hit);
    }
}
