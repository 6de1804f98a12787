// Stand-in for Minecraft's KeyBinding (class_304): a bound key code that counts its presses.
package net.minecraft;

public class class_304 {
    final String name;
    final int code;
    final class_11900 category;
    private int timesPressed;

    /**
     * Ignores the key type and skips the game's static registration by name.
     */
    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.code = code;
        this.category = category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    void press() {
        timesPressed++;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
