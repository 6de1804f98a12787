// Stand-in for Fabric API's KeyBindingHelper: the key bindings mods register.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {}

    /**
     * Accepts duplicates; Fabric rejects a binding registered twice.
     */
    public static class_304 registerKeyBinding(class_304 binding) {
        REGISTERED.add(binding);
        return binding;
    }

    public static List<class_304> registered() {
        return REGISTERED;
    }
}
