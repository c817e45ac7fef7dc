// Stand-in for Fabric API's HudElementRegistry: the HUD layers, drawn in the order they were added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private HudElementRegistry() {
    }

    public static void addLast(class_2960 id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
    }

    /**
     * Fabric API's HudElementRegistry has no public render method; there the game draws the
     * registered layers itself.
     */
    public static void render(class_332 drawContext, class_9779 tickCounter) {
        synchronized (ELEMENTS) {
            ELEMENTS.values().forEach(element -> element.render(drawContext, tickCounter));
        }
    }
}
