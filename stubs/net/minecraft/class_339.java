// Stand-in for Minecraft's ClickableWidget (class_339): a widget's box, message and active flag.
package net.minecraft;

public abstract class class_339 {
    final int x, y, width, height;
    private class_2561 message;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    void onClick(double mouseX, double mouseY) {
    }

    /** The host's line for this widget. */
    abstract String describe();
}
