// Stand-in for Minecraft's Entity (class_1297): position and look, with last tick's values for interpolation.
package net.minecraft;

public class class_1297 {
    double x, y, z, lastX, lastY, lastZ;
    float yaw, pitch, lastYaw, lastPitch;

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    public class_243 method_30950(float delta) {
        return new class_243(lastX + (x - lastX) * delta, lastY + (y - lastY) * delta, lastZ + (z - lastZ) * delta);
    }

    public float method_5695(float delta) {
        return lastPitch + (pitch - lastPitch) * delta;
    }

    public float method_5705(float delta) {
        return lastYaw + (yaw - lastYaw) * delta;
    }

    public float method_36455() {
        return pitch;
    }

    public float method_36454() {
        return yaw;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    void place(double x, double y, double z, float yaw, float pitch) {
        this.x = lastX = x;
        this.y = lastY = y;
        this.z = lastZ = z;
        this.yaw = lastYaw = yaw;
        this.pitch = lastPitch = pitch;
    }
}
