// Stand-in for the Minecraft client's own player (Minecraft is not served by any registry).
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public class LocalPlayer {
    private final UUID uuid;
    private final String name;

    public LocalPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
