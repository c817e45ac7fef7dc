// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the connection to a server, passed to the join and disconnect listeners.
package net.minecraft;

public final class class_634 {
}
