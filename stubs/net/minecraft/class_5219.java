// Stand-in for Minecraft's SaveProperties (class_5219): the singleplayer level's name.
package net.minecraft;

public class class_5219 {
    private final String levelName;

    class_5219(String levelName) {
        this.levelName = levelName;
    }

    public String method_150() {
        return levelName;
    }
}
