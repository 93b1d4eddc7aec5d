// Stand-in for Minecraft's network packets (Minecraft is not served by any registry): title fade
// in, stay and fade out, in ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet {
    @Override
    public String toString() {
        return "title times: " + fadeIn + " " + stay + " " + fadeOut;
    }
}
