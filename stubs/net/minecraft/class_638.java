// Stand-in for Minecraft's ClientWorld (class_638): the world the client is in; only whether there is one matters to the mod.
package net.minecraft;

public final class class_638 {
}
