// Stand-in for Minecraft's Vec3d (class_243): an immutable 3D vector with the game's math.
package net.minecraft;

/**
 * Lacks the game's equals and hashCode, so two equal vectors match only when they are the same
 * object.
 */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public static class_243 method_24954(class_2382 vector) {
        return new class_243(vector.x, vector.y, vector.z);
    }

    /** From pitch and yaw in degrees, as the game turns its look direction. */
    public static class_243 method_1030(float pitch, float yaw) {
        // Uses Math.cos and Math.sin; the game's MathHelper reads a lookup table, so results may
        // differ slightly.
        double cosYaw = Math.cos(-yaw * 0.017453292F - (float) Math.PI);
        double sinYaw = Math.sin(-yaw * 0.017453292F - (float) Math.PI);
        double cosPitch = -Math.cos(-pitch * 0.017453292F);
        double sinPitch = Math.sin(-pitch * 0.017453292F);
        return new class_243(sinYaw * cosPitch, sinPitch, cosYaw * cosPitch);
    }

    public class_243 method_1020(class_243 other) {
        return new class_243(field_1352 - other.field_1352, field_1351 - other.field_1351, field_1350 - other.field_1350);
    }

    public class_243 method_1019(class_243 other) {
        return method_1031(other.field_1352, other.field_1351, other.field_1350);
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1021(double factor) {
        return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor);
    }

    public double method_1026(class_243 other) {
        return field_1352 * other.field_1352 + field_1351 * other.field_1351 + field_1350 * other.field_1350;
    }

    public double method_1025(class_243 other) {
        return method_1020(other).method_1027();
    }

    public double method_1022(class_243 other) {
        return Math.sqrt(method_1025(other));
    }

    public double method_1027() {
        return method_1026(this);
    }

    public class_243 method_1029() {
        double length = Math.sqrt(method_1027());
        return length < 1.0E-5 ? field_1353 : method_1021(1.0 / length);
    }

    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * delta,
            field_1351 + (to.field_1351 - field_1351) * delta, field_1350 + (to.field_1350 - field_1350) * delta);
    }

    @Override
    public String toString() {
        // Rounds to two decimals; the game's Vec3d prints each coordinate unrounded.
        return String.format(java.util.Locale.ROOT, "(%.2f, %.2f, %.2f)", field_1352, field_1351, field_1350);
    }
}
