// Stand-in for Minecraft's server-side player (Minecraft is not served by any registry). It keeps
// and prints, one line each and prefixed with its name, what reaches it; its effects, game mode and
// position are state that later calls read. That state belongs to the server thread: in the game a
// change from another thread races with the server's tick, so here it is refused.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayer extends Entity {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    private final MinecraftServer server;
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final Map<MobEffect, MobEffectInstance> effects = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile Vec3 position = new Vec3(0, 0, 0);

    public ServerPlayer(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(this) ? 2 : 0);
    }

    public void sendSystemMessage(Component message) {
        receive("chat: " + message);
    }

    public boolean addEffect(MobEffectInstance effect) {
        onServerThread();
        effects.put(effect.getEffect(), effect);
        receive("effect gained: " + effect);
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        onServerThread();
        if (effects.remove(effect) == null) {
            return false;
        }
        receive("effect lost: " + effect.getDescriptionId());
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public boolean setGameMode(GameType gameType) {
        onServerThread();
        if (!gameMode.changeGameModeForPlayer(gameType)) {
            return false;
        }
        receive("game mode: " + gameType);
        return true;
    }

    public Vec3 position() {
        return position;
    }

    /**
     * Moves the player as walking does, with nothing sent to it.
     */
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        onServerThread();
        setPos(x, y, z);
        receive("teleported to " + position);
    }

    private void onServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException(name + " changed off the server thread, on " + Thread.currentThread().getName());
        }
    }

    /**
     * Keeps and prints one line of what reached this player. Line breaks inside it print as " | ".
     */
    public void receive(String what) {
        String line = name + " " + what.replaceAll("\n+", " | ");
        received.add(line);
        System.out.println(line);
    }

    /**
     * Everything this player received so far, in order.
     */
    public List<String> received() {
        return received;
    }
}
