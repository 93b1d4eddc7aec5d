package com.priterel.distrust.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Команда для установки точки спавна бункера.
 * Позволяет администратору задать точку, куда будут телепортированы игроки при запуске ивента.
 */
public class BunkerSpawnCommand {
    /**
     * Kept only in this static field and not saved with the world. It is null until the command
     * first succeeds.
     */
    private static Vec3 bunkerSpawn = null;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 limits the command to operators. Sources without it do not see the
        // command.
        dispatcher.register(
            LiteralArgumentBuilder.<CommandSourceStack>literal("setbunkerspawn")
                .requires(source -> source.hasPermission(2))
                .executes(context -> setBunkerSpawn(context.getSource()))
        );
    }

    /**
     * Устанавливает точку спавна бункера на текущую позицию игрока
     */
    private static int setBunkerSpawn(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            // Stores the exact position, fractions included. Rotation and dimension are not kept.
            bunkerSpawn = player.position();
            source.sendSuccess(() -> Component.literal("Точка спавна бункера успешно установлена!"), false);
        } else {
            source.sendFailure(Component.literal("Только игрок может использовать эту команду!"));
        }
        return 1;
    }

    /**
     * Получить точку спавна бункера (если она была установлена)
     */
    public static Vec3 getBunkerSpawn() {
        // Returns null when no point has been set, so callers must check.
        return bunkerSpawn;
    }
}
