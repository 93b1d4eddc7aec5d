// Stand-in for Minecraft's network packets (Minecraft is not served by any registry): shows a title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet {
    @Override
    public String toString() {
        return "title: " + text.getString();
    }
}
