// Stand-in for Minecraft's Mouse (class_312): the button and scroll handlers the mod's mixin injects into.
package net.minecraft;

public class class_312 {
    private final class_310 client;

    class_312(class_310 client) {
        this.client = client;
    }

    /**
     * Derived from world and screen; the game reads a flag set by locking.
     */
    public boolean method_1613() {
        return client.field_1687 != null && client.field_1755 == null;
    }

    void method_1601(long window, class_11910 input, int action) {
        if (GameHost.inject(this, "method_1601", window, input, action).isCancelled()) return;
        GameHost.print("game: mouse button " + input.comp_4801() + (action == 1 ? " press" : " release"));
    }

    void method_1598(long window, double horizontal, double vertical) {
        if (GameHost.inject(this, "method_1598", window, horizontal, vertical).isCancelled()) return;
        GameHost.print("game: scroll " + vertical);
    }
}
