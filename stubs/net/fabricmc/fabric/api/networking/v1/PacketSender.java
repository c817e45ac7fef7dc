// Stand-in for Fabric API's PacketSender: passed to the join listeners; there is no game networking here.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
