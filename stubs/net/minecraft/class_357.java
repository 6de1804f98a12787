// Stand-in for Minecraft's SliderWidget (class_357): a 0-1 value with its apply and message hooks.
package net.minecraft;

import java.util.Locale;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /**
     * Public in this stub; the game's slider keeps this setter private.
     */
    public void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    @Override
    String describe() {
        return String.format(Locale.ROOT, "slider \"%s\" value %.3f", method_25369().getString(), field_22753);
    }
}
