// Stand-in for Minecraft's TextFieldWidget (class_342): editable text with a max length and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    /**
     * Skips the game's text predicate, which drops rejected text, and its cursor moves.
     */
    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) listener.accept(text);
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public String method_1882() {
        return text;
    }

    @Override
    String describe() {
        return "field \"" + text + "\"" + (field_22763 ? "" : " (inactive)");
    }
}
