// Stand-in for Minecraft's CommandRegistryAccess (class_7157), passed to the command registration callback.
package net.minecraft;

public final class class_7157 {
}
