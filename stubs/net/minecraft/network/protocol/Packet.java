// Stand-in for Minecraft's network packets (Minecraft is not served by any registry). A packet's
// toString is what the console prints when a player receives it.
package net.minecraft.network.protocol;

public interface Packet {
}
