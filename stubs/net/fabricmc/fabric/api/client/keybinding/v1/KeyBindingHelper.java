// Stand-in for Fabric API's KeyBindingHelper: keeps the key bindings the mods register.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Keeps duplicates; Fabric API throws instead.
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }

    public static List<class_304> registered() {
        return List.copyOf(KEY_BINDINGS);
    }
}
