// Stand-in for Minecraft's Screen (class_437): title, size, children, and the hooks the game calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
    }

    /**
     * Draws nothing here; the game's screen draws its drawable children.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 child : List.copyOf(children)) {
            if (child.field_22763 && child.contains(click.comp_4798(), click.comp_4799())) {
                child.onClick(click.comp_4798(), click.comp_4799());
                return true;
            }
        }
        return false;
    }

    /**
     * Drags and releases always give false here; the game forwards them to the focused child.
     */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }
}
