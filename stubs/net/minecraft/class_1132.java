// Stand-in for Minecraft's IntegratedServer (class_1132): the singleplayer server.
package net.minecraft;

public class class_1132 {
    private final class_5219 properties;

    class_1132(String levelName) {
        this.properties = new class_5219(levelName);
    }

    public class_5219 method_27728() {
        return properties;
    }
}
