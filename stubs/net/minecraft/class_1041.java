// Stand-in for Minecraft's Window (class_1041): the game window's GLFW handle.
package net.minecraft;

public class class_1041 {
    public long method_4490() {
        return 1L;
    }
}
