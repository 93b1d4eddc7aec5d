// Stand-in for Minecraft's network packets (Minecraft is not served by any registry): clears the
// title, and with resetTimes its timings too.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet {
    @Override
    public String toString() {
        return resetTimes ? "titles cleared, times reset" : "titles cleared";
    }
}
