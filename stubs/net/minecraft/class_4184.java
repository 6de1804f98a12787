// Stand-in for Minecraft's Camera (class_4184): at the player's eyes, looking where the player looks.
package net.minecraft;

public class class_4184 {
    private final class_310 client;

    class_4184(class_310 client) {
        this.client = client;
    }

    public class_243 method_71156() {
        class_746 player = client.field_1724;
        return player == null ? class_243.field_1353 : player.method_73189().method_1031(0.0, 1.62, 0.0);
    }

    public float method_19329() {
        return client.field_1724 == null ? 0f : client.field_1724.method_36455();
    }

    public float method_19330() {
        return client.field_1724 == null ? 0f : client.field_1724.method_36454();
    }

    public float method_55437() {
        return 1f;
    }
}
