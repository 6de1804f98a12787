// Stand-in for Minecraft's Vec3i (class_2382): an integer vector.
package net.minecraft;

public class class_2382 {
    final int x;
    final int y;
    final int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
