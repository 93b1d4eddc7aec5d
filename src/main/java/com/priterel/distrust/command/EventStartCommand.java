package com.priterel.distrust.command;

import com.priterel.distrust.party.Party;
import com.priterel.distrust.party.PartyManager;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Команда запуска ивента "Мафии Тут Не Место"
 * Позволяет запустить ивент для лобби, случайно выбирает диверсанта,
 * открывает анимированные Title для всех участников лобби.
 */
@Mod.EventBusSubscriber
public class EventStartCommand {
    // Both maps below are written on the server thread and read by the title threads and the
    // client, so they are concurrent.
    // Map<UUID, Integer> — стадия ивента для игрока
    private static final Map<UUID, Integer> playerStage = new ConcurrentHashMap<>();
    // Map<UUID, String> — роль игрока: "Диверсант" или "Член экипажа"
    private static final Map<UUID, String> playerRole = new ConcurrentHashMap<>();

    // Количество тиков в одной секунде (в Minecraft 20 тиков)
    private static final int TICKS_PER_SECOND = 20;

    /**
     * Adds /event start with no permission requirement, so any player can run it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("event")
                .then(Commands.literal("start")
                    .executes(ctx -> startEvent(ctx.getSource())))
        );
    }

    /**
     * Запускает ивент для всех игроков в лобби:
     * 1. Проверяет лобби и игроков
     * 2. Определяет роли (случайно)
     * 3. Запускает анимации Title в отдельном потоке, отправляя пакеты каждому участнику
     */
    private static int startEvent(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Party party = PartyManager.get().getParty(player);
            // A null party is treated as not being in a lobby.
            if (party == null) {
                source.sendFailure(Component.literal("Вы не состоите в лобби!"));
                return 0;
            }
            // Allows 1 to 10 members. With one member, that member becomes the saboteur and the
            // crew is empty.
            if (party.getMembers().size() < 1 || party.getMembers().size() > 10) {
                source.sendFailure(Component.literal("В лобби должно быть от 1 до 10 участников!"));
                return 0;
            }
            // Случайно выбираем диверсанта
            List<ServerPlayer> members = new ArrayList<>(party.getMembers());
            // Shuffling and then taking the first element picks the saboteur uniformly at random.
            Collections.shuffle(members);
            ServerPlayer saboteur = members.get(0);

            // Entries are overwritten, not cleared. Players from earlier runs who are not in this
            // party keep their old stage and role.
            for (ServerPlayer p : members) {
                playerStage.put(p.getUUID(), 0);
                if (p.equals(saboteur)) {
                    playerRole.put(p.getUUID(), "Диверсант");
                } else {
                    playerRole.put(p.getUUID(), "Член экипажа");
                }
            }

            // Запускаем анимацию Title в отдельном потоке
            startTitleSequence(members);
            return 1;
        } else {
            source.sendFailure(Component.literal("Только игрок может запускать ивент!"));
            return 0;
        }
    }

    /**
     * Анимированная последовательность Title для каждого игрока отдельно.
     * Используем thread.sleep для паузы между этапами анимации.
     * Для отображения Title и Subtitle используем пакеты напрямую.
     */
    private static void startTitleSequence(List<ServerPlayer> players) {
        // Runs on a new thread so the pauses do not block the command's caller. The pauses total
        // 18.7 s (2 + 4 + 1.5 + 5 + 1.5 + 3.5 + 1.2).
        new Thread(() -> {
            // 1. Пустой Title (2 сек)
            for (ServerPlayer p : players) {
                // Timings are in ticks (fade in, stay, fade out): 0, 80, 40 means 0 s, 4 s, 2 s.
                // They are sent before the text so the new title uses them.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 80, 40));
                // A title with empty text replaces whatever title is showing.
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("").withStyle(style -> style.withColor(0x000000))));
            }
            sleep(2000);

            // 2. Плавное появление Title и Subtitle (4 сек)
            for (ServerPlayer p : players) {
                // 40, 100, 40 means a 2 s fade in and a 5 s stay. The next stage replaces it after
                // 4 s, during the stay.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(40, 100, 40));
                // The subtitle is sent first. The client shows a subtitle only once a title packet
                // arrives.
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("by MapMaker").withStyle(style -> style.withItalic(true).withColor(0x52A5EF))));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Ивент \"Мафии Тут Не Место\"").withStyle(style -> style.withColor(0xAA0000))));
            }
            sleep(4000);

            // 3. Исчезновение и пауза (1.5 сек)
            for (ServerPlayer p : players) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 60, 40));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("").withStyle(style -> style.withColor(0x000000))));
            }
            sleep(1500);

            // 4. Появление "Подбор ролей..." (5 сек)
            for (ServerPlayer p : players) {
                // 20, 120, 20 means 1 s in, 6 s stay and 1 s out, which is longer than the 5 s
                // pause.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 120, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Подбор ролей...").withStyle(style -> style.withColor(0xAAAAAA))));
            }
            sleep(5000);

            // 5. Исчезновение (1.5 сек)
            for (ServerPlayer p : players) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 60, 40));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("").withStyle(style -> style.withColor(0x000000))));
            }
            sleep(1500);

            // 6. Появление "Ваша роль" и конкретная роль (3.5 сек)
            for (ServerPlayer p : players) {
                // No timings packet is sent here, so the 0, 60, 40 from stage 5 apply: a 3 s stay,
                // then a 2 s fade out. The role is read from the shared map about 14 s after the
                // start.
                String role = playerRole.get(p.getUUID());
                if ("Диверсант".equals(role)) {
                    p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("Диверсант").withStyle(style -> style.withColor(0xFF0000))));
                    p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Ваша роль").withStyle(style -> style.withColor(0xFF0000))));
                } else {
                    p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("Член экипажа").withStyle(style -> style.withColor(0x52A5EF))));
                    p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Ваша роль").withStyle(style -> style.withColor(0x52A5EF))));
                }
            }
            sleep(3500);

            // 7. Исчезновение роли (1.2 сек)
            for (ServerPlayer p : players) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 60, 40));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("").withStyle(style -> style.withColor(0x000000))));
            }
            sleep(1200);

            // 8. Телепортация всех игроков лобби в бункер (если точка установлена)
            Vec3 spawn = BunkerSpawnCommand.getBunkerSpawn();
            // Without a bunker point the players only get a message and stay where they are. Their
            // roles remain assigned.
            if (spawn == null) {
                for (ServerPlayer p : players) {
                    // §c makes the text red and §a makes it green.
                    p.sendSystemMessage(Component.literal("§cТочка спавна бункера не установлена!"));
                }
                return;
            }
            for (ServerPlayer p : players) {
                // Moves each player to the stored coordinates within that player's current level.
                // Moving a player is the server thread's work, so it is handed there, with the
                // message after it.
                p.getServer().execute(() -> {
                    p.teleportTo(spawn.x, spawn.y, spawn.z);
                    p.sendSystemMessage(Component.literal("§aВы перемещены в бункер. Ивент начался!"));
                });
            }
        }).start();
    }

    // Вспомогательный метод для паузы между этапами анимации
    private static void sleep(long ms) {
        try {
            // An interrupt only ends the current pause early. The sequence continues, and sleep
            // clears the interrupt flag when it throws.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Возвращает роль игрока по его UUID
     */
    public static String getPlayerRole(UUID uuid) {
        // Null for players who were never in a started event.
        return playerRole.get(uuid);
    }
}
