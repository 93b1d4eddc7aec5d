// Stand-in for Minecraft's command source (Minecraft is not served by any registry): a player or
// the console, with its permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /**
     * A null player means the server console.
     */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        tell("chat: " + message.get());
    }

    public void sendFailure(Component message) {
        tell("failure: " + message);
    }

    private void tell(String what) {
        if (player != null) {
            player.receive(what);
        } else {
            System.out.println("server " + what);
        }
    }
}
