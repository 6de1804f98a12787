// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton the host drives.
package net.minecraft;

public class class_310 extends class_1255<Runnable> {
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_312 field_1729 = new class_312(this);
    public final class_757 field_1773 = new class_757(this);
    public final class_327 field_1772 = new class_327();
    private final class_1060 textureManager = new class_1060();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1041 window = new class_1041();
    class_642 serverEntry;
    class_1132 server;

    class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * A null screen stays null here; the game's setScreen opens a title screen when no world is
     * loaded.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, GameHost.GUI_WIDTH, GameHost.GUI_HEIGHT);
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1132 method_1576() {
        return server;
    }
}
