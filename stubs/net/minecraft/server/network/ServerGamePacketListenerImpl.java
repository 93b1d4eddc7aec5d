// Stand-in for Minecraft's connection to one player (Minecraft is not served by any registry): a
// sent packet reaches that player.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet packet) {
        player.receive(packet.toString());
    }
}
