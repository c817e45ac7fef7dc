// Stand-in for Minecraft's RenderTickCounter (class_9779), passed through to HUD elements.
package net.minecraft;

public final class class_9779 {
}
