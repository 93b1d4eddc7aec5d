// Stand-in for Minecraft's game modes (Minecraft is not served by any registry).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    SPECTATOR
}
