/*
 * Registers the /mafia command tree and runs a party-based game of Mafia on top of the
 * PartyManager lobbies. Party commands go to PartyManager. /mafia start plays a timed title intro
 * on a background thread and deals one role to each member. The leader then drives the game:
 * switching to night, granting each role's turn, switching to day (which resolves the night
 * through endNight), and opening and closing the day vote. Game state lives in static maps keyed
 * by player or UUID that every party shares, so each method reads and clears only the entries of
 * its own party's members. endNight and endVoting both end in checkWinConditions, which can
 * announce the result.
 */
package com.priterel.distrust.command;

import com.priterel.distrust.mafia.PhaseManager;
import com.priterel.distrust.party.Party;
import com.priterel.distrust.party.PartyManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;

/**
 * Every member is static, so one set of maps holds the state of all parties' games at once; the
 * command handlers read and write them directly.
 */
public class FddPartyCommand {
    /**
     * Its single worker runs submitted intro tasks one after another, in the order the start
     * commands were issued.
     */
    private static final ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

    /**
     * Keyed by the holder of a turn, so each party's turns stay apart. The value is the English
     * role name ("mafia", "doctor", "detective"), not the Russian names stored in playerRoles. A
     * present key means that holder's turn was granted and not yet used.
     */
    private static final Map<ServerPlayer, String> currentRoleTurn = new HashMap<>();
    /**
     * Holds players who have already made their night choice. A party's entries are cleared at its
     * night start and in its endNight.
     */
    private static final Set<ServerPlayer> alreadyChosen = new HashSet<>();
    /**
     * Maps a player's UUID to the Russian role name dealt by startEvent: Ведущий for the leader,
     * then Мафия, Доктор, Комиссар and Мирный житель. An entry stays until a party holding that
     * player starts a new game. Lookups put the literal first in equals, so a UUID with no entry
     * simply matches no role.
     */
    private static final Map<UUID, String> playerRoles = new HashMap<>();
    /**
     * The map is keyed by the choosing player. With one player per role, it holds at most one
     * entry per party per night.
     */
    private static final Map<UUID, UUID> mafiaChoice = new HashMap<>();
    /**
     * The Doctor's pick, from the chooser's UUID to the protected player's UUID. If it equals the
     * mafia pick, endNight spares that player.
     */
    private static final Map<UUID, UUID> doctorChoice = new HashMap<>();
    /**
     * Filled by chooseTarget and cleared together with the other picks. The verdict itself is
     * worked out at once in chooseTarget and kept in detectiveVerdicts, so this map is not read
     * when the night is resolved.
     */
    private static final Map<UUID, UUID> detectiveChoice = new HashMap<>();
    /**
     * Verdicts accumulate across the nights of one game, so the Commissioner keeps seeing earlier
     * results. Starting a game drops the verdicts on its party's members.
     */
    private static final Map<UUID, String> detectiveVerdicts = new HashMap<>();
    /**
     * A duration in ticks. 1,000,000 ticks is 50,000 seconds at 20 ticks per second, so night
     * blindness and slowness in practice last until setPhase, endNight, allowRoleTurn,
     * sendChooseMessage or the leader branch of applyNightEffectsExceptLeader removes them.
     */
    private static final int NIGHT_EFFECT_DURATION = 1000000;

    /**
     * Maps the voter's UUID to the UUID they voted for, one entry per voter. endVoting counts
     * these entries, taking only the ones whose voter is in the party being resolved.
     */
    private static final Map<UUID, UUID> dayVotes = new HashMap<>();
    /**
     * Gate checked first in vote. A UUID stays here until its party's startVoting or endVoting
     * removes it, so a member can vote only once per vote.
     */
    private static final Set<UUID> alreadyVotedDay = new HashSet<>();

    /**
     * Written by endNight and read by the day branch of setPhase right after, to pick each
     * member's dawn title. The night branch resets it to null.
     */
    private static UUID lastMafiaTarget = null;
    /**
     * The doctor's pick from the night just resolved, compared with lastMafiaTarget to tell a
     * saved victim from a killed one.
     */
    private static UUID lastDoctorSaved = null;

    /**
     * Builds a single literal tree under "mafia". party create, accept and decline take
     * StringArgumentType.string(), so a quoted name with spaces works. invite, kick, choose and
     * vote take a single word. phase and role take fixed literals, so setPhase and allowRoleTurn
     * only ever receive the strings listed here. Each handler returns 1 on success and 0 when it
     * refuses.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("mafia")
                        .then(
                                Commands.literal("party")
                                        .then(Commands.literal("create")
                                                .then(Commands.argument("name", StringArgumentType.string())
                                                        .executes(ctx -> createParty(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                                        .then(Commands.literal("invite")
                                                .then(Commands.argument("player", StringArgumentType.word())
                                                        .executes(ctx -> invitePlayer(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                                        .then(Commands.literal("kick")
                                                .then(Commands.argument("player", StringArgumentType.word())
                                                        .executes(ctx -> kickPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                                        .then(Commands.literal("accept")
                                                .then(Commands.argument("partyName", StringArgumentType.string())
                                                        .executes(ctx -> acceptInviteCmd(ctx.getSource(), StringArgumentType.getString(ctx, "partyName")))))
                                        .then(Commands.literal("decline")
                                                .then(Commands.argument("partyName", StringArgumentType.string())
                                                        .executes(ctx -> declineInviteCmd(ctx.getSource(), StringArgumentType.getString(ctx, "partyName")))))
                                        .then(Commands.literal("leave")
                                                .executes(ctx -> leaveParty(ctx.getSource()))))
                        .then(Commands.literal("start")
                                .executes(ctx -> startEvent(ctx.getSource())))
                        .then(Commands.literal("stop")
                                .executes(ctx -> stopEvent(ctx.getSource())))
                        .then(Commands.literal("phase")
                                .then(Commands.literal("day")
                                        .executes(ctx -> setPhase(ctx.getSource(), "day")))
                                .then(Commands.literal("night")
                                        .executes(ctx -> setPhase(ctx.getSource(), "night"))))
                        .then(Commands.literal("role")
                                .then(Commands.literal("mafia")
                                        .executes(ctx -> allowRoleTurn(ctx.getSource(), "mafia")))
                                .then(Commands.literal("doctor")
                                        .executes(ctx -> allowRoleTurn(ctx.getSource(), "doctor")))
                                .then(Commands.literal("detective")
                                        .executes(ctx -> allowRoleTurn(ctx.getSource(), "detective"))))
                        .then(Commands.literal("choose")
                                .then(Commands.argument("target", StringArgumentType.word())
                                        .executes(ctx -> chooseTarget(ctx.getSource(), StringArgumentType.getString(ctx, "target")))))
                        .then(Commands.literal("vote")
                                .then(Commands.argument("target", StringArgumentType.word())
                                        .executes(ctx -> vote(ctx.getSource(), StringArgumentType.getString(ctx, "target")))))
                        .then(Commands.literal("voting")
                                .then(Commands.literal("start")
                                        .executes(ctx -> startVotingCmd(ctx.getSource())))
                                .then(Commands.literal("end")
                                        .executes(ctx -> endVotingCmd(ctx.getSource()))))
        );
    }

    /**
     * A player already in a party is refused before PartyManager is asked. The third createParty
     * argument is passed as false here.
     */
    private static int createParty(CommandSourceStack source, String name) {
        if (source.getEntity() instanceof ServerPlayer player) {
            if (PartyManager.get().getParty(player) != null) {
                player.sendSystemMessage(Component.literal("Вы уже состоите в лобби!"));
                return 0;
            }
            // The command returns 1 whether or not PartyManager created the party; only the
            // message sent back differs.
            boolean created = PartyManager.get().createParty(player, name, false);
            if (created) {
                player.sendSystemMessage(Component.literal("Комната " + name + " была успешно создана!"));
            } else {
                player.sendSystemMessage(Component.literal("Не удалось создать лобби. Возможно, оно уже существует."));
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может создавать лобби!"));
        return 0;
    }

    private static int invitePlayer(CommandSourceStack source, String playerName) {
        if (source.getEntity() instanceof ServerPlayer leader) {
            Party party = PartyManager.get().getParty(leader);
            if (party == null || !party.isLeader(leader)) {
                leader.sendSystemMessage(Component.literal("Только лидер лобби может приглашать!"));
                return 0;
            }

            // The cap of 10 counts current members only, so invites that are still pending do not
            // reduce the room left.
            if (party.getMembers().size() >= 10) {
                leader.sendSystemMessage(Component.literal("В лобби не может быть больше 10 человек."));
                return 0;
            }

            // The invitee must be online, because the lookup goes through the server's current
            // player list by name.
            ServerPlayer toInvite = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (toInvite == null) {
                leader.sendSystemMessage(Component.literal("Игрок не найден!"));
                return 0;
            }

            // Inviting someone who is already in any party, this one included, is refused here,
            // before a pending invite is stored.
            if (PartyManager.get().getParty(toInvite) != null) {
                leader.sendSystemMessage(Component.literal("Игрок уже состоит в другом лобби!"));
                return 0;
            }

            // A false result is reported with a guess at the reason, since PartyManager gives no
            // detail back.
            boolean added = PartyManager.get().addPendingInvite(toInvite, party.getName());
            if (added) {
                leader.sendSystemMessage(Component.literal("Игрок " + playerName + " приглашён в лобби " + party.getName() + "."));
                sendInviteMessage(leader, toInvite, party.getName());
            } else {
                leader.sendSystemMessage(Component.literal("Не удалось пригласить игрока. Возможно, он уже приглашён или лобби заполнено."));
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может приглашать!"));
        return 0;
    }

    /**
     * The clickable buttons run the accept and decline commands with the party name appended,
     * quoted where it would not parse as one word.
     */
    private static void sendInviteMessage(ServerPlayer leader, ServerPlayer toInvite, String partyName) {
        // The message is built as one component, so the header, the text and both buttons arrive
        // in a single chat entry. The colours are 24-bit RGB values passed to withColor.
        MutableComponent msg = Component.literal("")
                .append(Component.literal("========== "))
                .append(Component.literal("Приглашение в лобби").withStyle(style -> style.withColor(0xFFD700)))
                .append(Component.literal(" ===========\n\nВам пришло приглашение присоединиться\nк лобби " + partyName + " от " + leader.getName().getString() + ".\n\n"))
                .append(Component.literal("[Присоединиться]")
                        .withStyle(style -> style.withColor(0x55FF55).withBold(true))
                        .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mafia party accept " + StringArgumentType.escapeIfRequired(partyName))))
                        .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Принять приглашение"))))
                )
                .append(Component.literal(" "))
                .append(Component.literal("[Отклонить]")
                        .withStyle(style -> style.withColor(0xFF5555).withBold(true))
                        .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mafia party decline " + StringArgumentType.escapeIfRequired(partyName))))
                        .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Отклонить приглашение"))))
                )
                .append(Component.literal("\n\n============================================"));
        // The leader gets no confirmation from this method; invitePlayer sends it before calling
        // here.
        toInvite.sendSystemMessage(msg);
    }

    /**
     * Linear scan of every party. It returns the first party whose name matches exactly and
     * case-sensitively, or null when none matches.
     */
    private static Party getPartyByName(String name) {
        for (Party party : PartyManager.get().getAllParties()) {
            if (party.getName().equals(name)) return party;
        }
        return null;
    }

    /**
     * Checks run in a fixed order: not already in a party, an invite from that party name is
     * pending, the party still exists. Only then does PartyManager.acceptInvite run, so a stale
     * button click changes nothing.
     */
    private static int acceptInviteCmd(CommandSourceStack source, String partyName) {
        if (source.getEntity() instanceof ServerPlayer player) {
            if (PartyManager.get().getParty(player) != null) {
                player.sendSystemMessage(Component.literal("Вы уже состоите в лобби!"));
                return 0;
            }

            if (!PartyManager.get().hasPendingInvite(player, partyName)) {
                player.sendSystemMessage(Component.literal("Ошибка присоединения к лобби: приглашение не найдено или уже обработано."));
                return 0;
            }

            Party party = getPartyByName(partyName);
            if (party == null) {
                player.sendSystemMessage(Component.literal("Лобби не найдено!"));
                return 0;
            }

            // The leader is read from the party looked up by name before the accept call, and is
            // told the new member's name.
            PartyManager.get().acceptInvite(player, partyName);

            ServerPlayer leader = party.getLeader();
            leader.sendSystemMessage(Component.literal("Игрок " + player.getName().getString() + " присоединился к вашему лобби " + partyName + "."));

            player.sendSystemMessage(Component.literal("Вы успешно приняли заявку на вступление в лобби " + partyName + "."));
            player.sendSystemMessage(Component.literal("Вы вступили в лобби " + partyName + "."));
            return 1;
        }
        // A non-player source gets 0 with no failure message, unlike the create, invite and kick
        // handlers.
        return 0;
    }

    /**
     * Unlike accept, this does not check whether the player is already in a party. Only the
     * pending invite and the party's existence are checked.
     */
    private static int declineInviteCmd(CommandSourceStack source, String partyName) {
        if (source.getEntity() instanceof ServerPlayer player) {
            if (!PartyManager.get().hasPendingInvite(player, partyName)) {
                player.sendSystemMessage(Component.literal("Ошибка присоединения к лобби: приглашение не найдено или уже обработано."));
                return 0;
            }

            Party party = getPartyByName(partyName);
            if (party == null) {
                player.sendSystemMessage(Component.literal("Лобби не найдено!"));
                return 0;
            }

            // The invite is removed through PartyManager before both sides are told.
            PartyManager.get().declineInvite(player, partyName);

            ServerPlayer leader = party.getLeader();
            leader.sendSystemMessage(Component.literal("Игрок " + player.getName().getString() + " отклонил ваше приглашение на вступление в лобби " + partyName + "."));

            player.sendSystemMessage(Component.literal("Вы успешно отклонили заявку на вступление в лобби " + partyName + "."));
            return 1;
        }
        return 0;
    }

    /**
     * Only the leader of the kicker's own party may kick, and the target must be online and a
     * member of that same party.
     */
    private static int kickPlayer(CommandSourceStack source, String playerName) {
        if (source.getEntity() instanceof ServerPlayer leader) {
            Party party = PartyManager.get().getParty(leader);
            if (party == null || !party.isLeader(leader)) {
                leader.sendSystemMessage(Component.literal("Только лидер лобби может кикать!"));
                return 0;
            }

            ServerPlayer toKick = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (toKick == null) {
                leader.sendSystemMessage(Component.literal("Игрок не найден!"));
                return 0;
            }

            if (!party.isMember(toKick)) {
                leader.sendSystemMessage(Component.literal("Введённый вами никнейм игрока не присутствует в вашем лобби " + party.getName() + "."));
                return 0;
            }

            // If removeMember returns false, nobody is messaged, but the command still returns 1.
            boolean removed = PartyManager.get().removeMember(toKick, party.getName());
            if (removed) {
                leader.sendSystemMessage(Component.literal("Вы успешно выгнали игрока " + playerName + " из лобби " + party.getName() + "."));
                toKick.sendSystemMessage(Component.literal("Вы были исключены из лобби " + party.getName() + "."));
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может кикать!"));
        return 0;
    }

    /**
     * Needs the leader and at least 2 members. Roles are assigned about 11 s later, on the server
     * thread, by the intro on the event thread.
     */
    private static int startEvent(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Party party = PartyManager.get().getParty(player);
            if (party == null || !party.isLeader(player)) {
                player.sendSystemMessage(Component.literal("Вы не являетесь создателем лобби и не можете начать ивент."));
                return 0;
            }
            if (party.getMembers().size() < 2) {
                player.sendSystemMessage(Component.literal("Для старта ивента нужно минимум 2 участника в лобби!"));
                return 0;
            }

            // This snapshot fixes who sees the intro and who is dealt a role, because the shuffled
            // list below is built from it, even if membership changes during the wait of about 11
            // s.
            List<ServerPlayer> members = List.copyOf(party.getMembers());

            // Push old chat lines out of view
            for (ServerPlayer p : members) {
                // Fifty blank system lines per member.
                for (int i = 0; i < 50; i++) {
                    p.sendSystemMessage(Component.literal(" "));
                }
            }

            for (ServerPlayer p : members) {
                // 200 ticks is 10 s of blindness at amplifier 255, with ambient, particles and
                // icon all off. The intro renews it on every dot step, so sight stays gone until
                // the explicit removal at the end.
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 255, false, false, false));

                // Title timing is fade-in, stay and fade-out in ticks: 1 s, 6 s and 1 s. The stay
                // matches the 6000 ms sleep that opens the background task.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 120, 20));
                p.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal("by ModAuthor").withStyle(style -> style.withColor(0x50BFFF))
                ));
                p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal("Ивент \"Мафии Тут Не Место\"").withStyle(style -> style.withColor(0xFF0004))
                ));
            }

            // The whole intro runs on the single event thread, so the sleeps below do not stall
            // the command. A second /mafia start queues behind a running intro instead of
            // overlapping it. Changes to players and roles are handed to the server thread, where
            // the commands read them.
            MinecraftServer server = source.getServer();
            // Packets are sent straight from this thread, while effect and role changes go through
            // server.execute or executeBlocking.
            eventExecutor.execute(() -> {
                try {
                    Thread.sleep(6000);

                    // Six steps of 600 ms each cycle the dots twice, about 3.6 s in all.
                    String[] dots = {".", "..", "...", ".", "..", "..."};
                    for (int dotIndex = 0; dotIndex < dots.length; dotIndex++) {
                        String d = dots[dotIndex];

                        for (ServerPlayer member : members) {
                            // The effect is queued as a server task rather than applied here,
                            // matching the split described for this intro.
                            server.execute(() -> member.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 255, false, false, false)));
                            // The first step fades in over 20 ticks, the middle steps show for 20
                            // ticks with no fades, and the last step only fades out. Each step is
                            // 12 ticks long, shorter than the 20-tick stay, so one title is
                            // replaced before it can fade and the dots seem to animate in place.
                            if (dotIndex == 0) {
                                member.connection.send(new ClientboundSetTitlesAnimationPacket(20, 20, 20));
                            } else if (dotIndex == dots.length - 1) {
                                member.connection.send(new ClientboundSetTitlesAnimationPacket(0, 0, 20));
                            } else {
                                member.connection.send(new ClientboundSetTitlesAnimationPacket(0, 20, 0));
                            }
                            // The empty subtitle replaces the credit subtitle from the opening
                            // title, so only the dots line is shown.
                            member.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Подбор ролей" + d).withStyle(style -> style.withColor(0xD5D5D5).withItalic(true))
                            ));
                        }
                        Thread.sleep(600);
                    }

                    for (ServerPlayer member : members) {
                        // Clears the last dot title before the 700 ms pause that comes ahead of
                        // role dealing.
                        member.connection.send(new ClientboundClearTitlesPacket(true));
                    }

                    Thread.sleep(700);

                    List<ServerPlayer> shuffled = new ArrayList<>(members);
                    // A fresh Random on every start, so the deal differs from game to game.
                    Collections.shuffle(shuffled, new Random());
                    // The leader is read from the live party at dealing time, not from the
                    // snapshot. The loops below compare members to it by reference.
                    ServerPlayer leader = party.getLeader();
                    // Roles are dealt on the server thread. This thread waits for them, since the
                    // reveal below reads them.
                    server.executeBlocking(() -> {
                        // playerRoles and detectiveVerdicts are static and shared by every party,
                        // so only this party's entries are dropped. Verdicts from an earlier game
                        // would mislead the new Commissioner.
                        for (ServerPlayer member : party.getMembers()) {
                            // These removals go over the live member list, while the puts below go
                            // over the snapshot.
                            playerRoles.remove(member.getUUID());
                            detectiveVerdicts.remove(member.getUUID());
                        }
                        // The leader is given the host role first, so the loop below only deals
                        // game roles to the others.
                        playerRoles.put(leader.getUUID(), "Ведущий");

                        int idx = 0;
                        for (ServerPlayer member : shuffled) {
                            // Skipping the leader does not advance idx, so the first three
                            // non-leaders always get the three special roles.
                            if (member == leader) continue;
                            // Roles follow shuffled order. Example: leader plus four others gives
                            // Мафия, Доктор, Комиссар and Мирный житель in that order. Leader plus
                            // two gives only Мафия and Доктор, with no Commissioner. Leader plus
                            // one gives a lone Мафия. There is never more than one Мафия.
                            if (idx == 0) {
                                playerRoles.put(member.getUUID(), "Мафия");
                            } else if (idx == 1) {
                                playerRoles.put(member.getUUID(), "Доктор");
                            } else if (idx == 2) {
                                playerRoles.put(member.getUUID(), "Комиссар");
                            } else {
                                playerRoles.put(member.getUUID(), "Мирный житель");
                            }
                            idx++;
                        }
                    });

                    // This runs after executeBlocking has returned, so every non-leader in the
                    // snapshot has a role entry here and the get calls below find one.
                    for (ServerPlayer member : members) {
                        // The first reveal puts only a styled role name in the subtitle under an
                        // empty title, for 10 + 40 + 10 ticks. The plain reveal 700 ms later
                        // replaces it.
                        member.connection.send(new ClientboundSetTitlesAnimationPacket(10, 40, 10));
                        if (member == leader) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Ведущий").withStyle(style -> style.withColor(0xAA00FF).withItalic(true).withObfuscated(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Мафия")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Мафия").withStyle(style -> style.withColor(0xFF0003).withItalic(true).withObfuscated(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Доктор")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Доктор").withStyle(style -> style.withColor(0x00FF00).withItalic(true).withObfuscated(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Комиссар")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Комиссар").withStyle(style -> style.withColor(0xFFD700).withItalic(true).withObfuscated(true))
                            ));
                        } else {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Мирный житель").withStyle(style -> style.withColor(0x00AFF8).withItalic(true).withObfuscated(true))
                            ));
                        }
                        member.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
                    }

                    Thread.sleep(700);

                    for (ServerPlayer member : members) {
                        // The second reveal shows the role as subtitle under the bold "Ваша роль"
                        // title for 60 ticks. That is 3 s, matching the sleep that follows.
                        member.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 10));
                        if (member == leader) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Ведущий").withStyle(style -> style.withColor(0xAA00FF).withItalic(true))
                            ));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Ваша роль").withStyle(style -> style.withBold(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Мафия")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Мафия").withStyle(style -> style.withColor(0xFF0003).withItalic(true))
                            ));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Ваша роль").withStyle(style -> style.withBold(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Доктор")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Доктор").withStyle(style -> style.withColor(0x00FF00).withItalic(true))
                            ));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Ваша роль").withStyle(style -> style.withBold(true))
                            ));
                        } else if (playerRoles.get(member.getUUID()).equals("Комиссар")) {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Комиссар").withStyle(style -> style.withColor(0xFFD700).withItalic(true))
                            ));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Ваша роль").withStyle(style -> style.withBold(true))
                            ));
                        } else {
                            member.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("Мирный житель").withStyle(style -> style.withColor(0x00AFF8).withItalic(true))
                            ));
                            member.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Ваша роль").withStyle(style -> style.withBold(true))
                            ));
                        }
                    }

                    // After this the blindness from the intro is lifted. The whole task takes
                    // about 14 s from the command: 6 + 3.6 + 0.7 + 0.7 + 3 seconds, plus the time
                    // spent dealing roles.
                    Thread.sleep(3000);

                    for (ServerPlayer member : members) {
                        // Each member's blindness is removed on the server thread, one queued task
                        // per member.
                        server.execute(() -> member.removeEffect(MobEffects.BLINDNESS));
                    }

                } catch (InterruptedException e) {
                }
            });

            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может начать ивент!"));
        return 0;
    }

    /**
     * Only the party leader may stop. Every member, the leader included, gets the notice. Roles,
     * picks, votes and effects are not changed here.
     */
    private static int stopEvent(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Party party = PartyManager.get().getParty(player);
            if (party == null || !party.isLeader(player)) {
                player.sendSystemMessage(Component.literal("Вы не являетесь создателем лобби и не можете остановить ивент."));
                return 0;
            }
            for (ServerPlayer p : party.getMembers()) {
                p.sendSystemMessage(Component.literal("Ивент остановлен создателем. Возврат в лобби."));
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может остановить ивент!"));
        return 0;
    }

    private static int leaveParty(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Party party = PartyManager.get().getParty(player);
            if (party == null) {
                player.sendSystemMessage(Component.literal("Вы не состоите ни в одном лобби!"));
                return 0;
            }
            boolean isLeader = party.isLeader(player);
            // Taken before leaving, since a leader leaving empties the party.
            List<ServerPlayer> members = List.copyOf(party.getMembers());
            // The leader flag is read before leaving, because once the player has left the party
            // can no longer report them as leader.
            PartyManager.get().leaveParty(player);
            if (isLeader) {
                // The notice goes to the members the party had when the leader left.
                for (ServerPlayer p : members) {
                    if (p == player) continue;
                    p.sendSystemMessage(Component.literal("Лидер покинул лобби. Лобби было распущено."));
                }
            } else {
                player.sendSystemMessage(Component.literal("Вы покинули лобби " + party.getName() + "."));
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может выйти из лобби!"));
        return 0;
    }

    /**
     * Leadership is checked through PartyManager.isLeader rather than party.isLeader, but the
     * meaning is the same: only the host may switch phases.
     */
    private static int setPhase(CommandSourceStack source, String phase) {
        if (source.getEntity() instanceof ServerPlayer player) {
            Party party = PartyManager.get().getParty(player);
            if (party == null || !PartyManager.get().isLeader(player)) {
                player.sendSystemMessage(Component.literal("Только ведущий может менять фазу!"));
                return 0;
            }

            // The phase is handed to PhaseManager before any effects or titles change.
            PhaseManager.setPhase(party, phase);

            // Everyone's blindness and slowness are cleared first. Day therefore leaves everyone
            // sighted, and night re-applies them below to non-leaders only.
            for (ServerPlayer p : party.getMembers()) {
                p.removeEffect(MobEffects.BLINDNESS);
                p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }

            // A new night wipes every choice and turn this party made in the previous one, but not
            // detective verdicts or roles. Other parties' games keep theirs.
            if ("night".equals(phase)) {
                for (ServerPlayer p : party.getMembers()) {
                    alreadyChosen.remove(p);
                    currentRoleTurn.remove(p);
                    mafiaChoice.remove(p.getUUID());
                    doctorChoice.remove(p.getUUID());
                    detectiveChoice.remove(p.getUUID());
                }
                // Non-leaders are blinded and slowed for the whole night and shown the nightfall
                // title. The leader stays sighted so they can run the turns.
                for (ServerPlayer p : party.getMembers()) {
                    if (!PartyManager.get().isLeader(p)) {
                        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, NIGHT_EFFECT_DURATION, 255, false, false, false));
                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, NIGHT_EFFECT_DURATION, 255, false, false, false));

                        p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 60, 20));
                        p.connection.send(new ClientboundSetSubtitleTextPacket(
                                Component.literal("... время крови ...").withStyle(style -> style.withItalic(true).withColor(0x8B0000))
                        ));
                        p.connection.send(new ClientboundSetTitleTextPacket(
                                Component.literal("Наступает ночное время...").withStyle(style -> style.withColor(0xEAEAEA))
                        ));
                    }
                }
                // Clearing the previous night's outcome here means the next day branch reads only
                // what endNight stores for this night.
                lastMafiaTarget = null;
                lastDoctorSaved = null;
            } else if ("day".equals(phase)) {
                // endNight resolves the picks, may turn the victim into a spectator, and fills
                // lastMafiaTarget and lastDoctorSaved. The titles below read those values.
                endNight(party);

                for (ServerPlayer p : party.getMembers()) {
                    // An unsaved victim matches this branch before the spectator check below, so
                    // they get the death title even though endNight has just made them a
                    // spectator.
                    if (lastMafiaTarget != null && p.getUUID().equals(lastMafiaTarget) && (lastDoctorSaved == null || !p.getUUID().equals(lastDoctorSaved))) {
                        p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                        p.connection.send(new ClientboundSetSubtitleTextPacket(
                                Component.literal("... для вас это конец ...").withStyle(style -> style.withItalic(true).withColor(0x8B0000))
                        ));
                        p.connection.send(new ClientboundSetTitleTextPacket(
                                Component.literal("Адская боль пронизывает вас...").withStyle(style -> style.withColor(0x8B0000))
                        ));
                    } else {
                        // Players eliminated on earlier nights or by vote are spectators and get
                        // no dawn title.
                        if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                            continue;
                        }

                        String role = playerRoles.get(p.getUUID());

                        // Only the saved player can match this test, because both IDs have to
                        // equal their own UUID. They see the quiet-night title.
                        if (lastMafiaTarget != null && lastDoctorSaved != null && p.getUUID().equals(lastMafiaTarget) && p.getUUID().equals(lastDoctorSaved)) {
                            p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                            p.connection.send(new ClientboundSetSubtitleTextPacket(
                                    Component.literal("...довольно тихая ночь...")
                            ));
                            p.connection.send(new ClientboundSetTitleTextPacket(
                                    Component.literal("Это была хорошая ночь...").withStyle(style -> style.withColor(0x00FF00))
                            ));
                        } else {
                            // The Mafia gets its own dawn title. The host gets none. Every other
                            // role, including a member with no role entry, gets the ordinary day
                            // title.
                            if ("Мафия".equals(role)) {
                                p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 60, 20));
                                p.connection.send(new ClientboundSetSubtitleTextPacket(
                                        Component.literal("...или она осталась?").withStyle(style -> style.withItalic(true).withColor(0xC843EF))
                                ));
                                p.connection.send(new ClientboundSetTitleTextPacket(
                                        Component.literal("")
                                                .append(Component.literal("Крови").withStyle(style -> style.withItalic(true).withColor(0x8B0000)))
                                                .append(Component.literal(" больше нет..."))
                                ));
                            } else if (!"Ведущий".equals(role)) {
                                p.connection.send(new ClientboundSetTitlesAnimationPacket(20, 60, 20));
                                p.connection.send(new ClientboundSetSubtitleTextPacket(
                                        Component.literal("...наступает День").withStyle(style -> style.withColor(0xFFEE00))
                                ));
                                p.connection.send(new ClientboundSetTitleTextPacket(
                                        Component.literal("Кажется, с вами всё в порядке...")
                                ));
                            }
                        }
                    }
                }
            }
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может менять фазу!"));
        return 0;
    }

    /**
     * A night turn moves through four steps: the leader grants it, the role player sees a
     * clickable list, chooseTarget records the pick, and endNight resolves it.
     */
    private static int allowRoleTurn(CommandSourceStack source, String role) {
        if (source.getEntity() instanceof ServerPlayer leader) {
            Party party = PartyManager.get().getParty(leader);
            if (party == null || !PartyManager.get().isLeader(leader)) {
                leader.sendSystemMessage(Component.literal("Только ведущий может разрешать ход!"));
                return 0;
            }
            // Each role can be granted once per night until its holder chooses, which removes the
            // key. Only this party's turns count.
            if (party.getMembers().stream().anyMatch(p -> role.equals(currentRoleTurn.get(p)))) {
                leader.sendSystemMessage(Component.literal("Ход для этой роли уже был разрешён в эту ночь!"));
                return 0;
            }

            // The English command literal is mapped to the Russian role name that playerRoles
            // stores. Example: "doctor" looks up the member holding "Доктор".
            ServerPlayer target = null;
            if ("mafia".equals(role)) {
                target = getRolePlayer(party, "Мафия");
            } else if ("doctor".equals(role)) {
                target = getRolePlayer(party, "Доктор");
            } else if ("detective".equals(role)) {
                target = getRolePlayer(party, "Комиссар");
            }

            // A null target also covers roles nobody was dealt. For instance, with only two
            // non-leaders there is no Комиссар.
            if (target == null) {
                leader.sendSystemMessage(Component.literal("В лобби нет игрока с ролью: " + role));
                return 0;
            }

            // The role player gets sight and movement back so they can read the list and click.
            // chooseTarget blinds them again once they pick.
            target.removeEffect(MobEffects.BLINDNESS);
            target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);

            // The turn is keyed by the role player, which is what chooseTarget looks up to decide
            // which pick map to fill.
            currentRoleTurn.put(target, role);
            sendChooseMessage(target, party, role);
            leader.sendSystemMessage(Component.literal("Ход разрешён для: " + target.getName().getString()));
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может разрешать ход!"));
        return 0;
    }

    /**
     * Returns the first member holding that role name, or null. Role dealing gives each special
     * role to at most one player per party.
     */
    private static ServerPlayer getRolePlayer(Party party, String roleName) {
        for (ServerPlayer p : party.getMembers()) {
            String role = playerRoles.get(p.getUUID());
            if (roleName.equals(role)) return p;
        }
        return null;
    }

    private static void sendChooseMessage(ServerPlayer rolePlayer, Party party, String role) {
        // Fifty blank lines push the night's earlier chat out of view before the list is shown.
        for (int i = 0; i < 50; i++) {
            rolePlayer.sendSystemMessage(Component.literal(" "));
        }

        // The emptiness test covers the whole shared map, but the listing prints only verdicts on
        // this party's members. Example: with verdicts on A and B in this party, the Commissioner
        // sees "A: ..." and "B: ...".
        if ("detective".equals(role) && !detectiveVerdicts.isEmpty()) {
            rolePlayer.sendSystemMessage(Component.literal("§eВычисленные игроки:"));
            for (ServerPlayer p : party.getMembers()) {
                String verdict = detectiveVerdicts.get(p.getUUID());
                if (verdict != null) {
                    rolePlayer.sendSystemMessage(Component.literal(p.getName().getString() + ": " + verdict));
                }
            }
        }

        rolePlayer.removeEffect(MobEffects.BLINDNESS);

        MutableComponent msg = Component.literal("")
                .append(Component.literal("======== "))
                .append(Component.literal("Выберите игрока").withStyle(style -> style.withColor(0xFF0000)))
                .append(Component.literal(" =========\n\n"));

        // The list leaves out the chooser and the host but keeps spectators. chooseTarget rejects
        // spectators if one is clicked.
        for (ServerPlayer p : party.getMembers()) {
            if (p == rolePlayer) continue;
            if (PartyManager.get().isLeader(p)) continue;
            msg.append(Component.literal(p.getName().getString()).withStyle(style -> style.withItalic(true)))
                    .append(Component.literal(" [Выбрать]")
                            .withStyle(style -> style.withColor(0x55FF55).withBold(true))
                            .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mafia choose " + p.getName().getString())))
                            .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Выбрать этого игрока"))))
                    )
                    .append(Component.literal("\n"));
        }
        msg.append(Component.literal("\n===================================="));
        rolePlayer.sendSystemMessage(msg);
    }

    /**
     * Public so other code can run a choice without going through the command.
     */
    public static int chooseTarget(CommandSourceStack source, String targetName) {
        if (source.getEntity() instanceof ServerPlayer player) {
            String role = null;
            // A linear scan that finds the caller's granted role. It ends with null when no turn
            // was granted or the turn was already used.
            for (Map.Entry<ServerPlayer, String> e : currentRoleTurn.entrySet()) {
                if (e.getKey().equals(player)) {
                    role = e.getValue();
                    break;
                }
            }
            // A granted turn is not enough: a player who already chose tonight is refused until
            // the party's next night start or endNight clears the mark.
            if (role == null || alreadyChosen.contains(player)) {
                player.sendSystemMessage(Component.literal("Вы не можете выбрать цель сейчас!"));
                return 0;
            }

            Party party = PartyManager.get().getParty(player);
            if (party == null) return 0;

            ServerPlayer target = null;
            // The target is matched by exact, case-sensitive name among this party's members only,
            // so the name of someone outside the party is reported as not found.
            for (ServerPlayer p : party.getMembers()) {
                if (p.getName().getString().equals(targetName)) {
                    target = p;
                    break;
                }
            }

            if (target == null || target.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                player.sendSystemMessage(Component.literal("Игрок не найден или уже выбыл!"));
                return 0;
            }
            // The player is marked only once the target is valid, so a rejected name can be
            // followed by another choice. A second /mafia choose this night is refused.
            alreadyChosen.add(player);

            // Fifty blank lines clear the selection list, so it cannot be clicked again on screen.
            for (int i = 0; i < 50; i++) {
                player.sendSystemMessage(Component.literal(" "));
            }

            // The pick is stored under the chooser's UUID. The Mafia and Doctor also get a
            // confirmation title here. The Commissioner's title comes below, once the verdict is
            // known.
            if ("mafia".equals(role)) {
                mafiaChoice.put(player.getUUID(), target.getUUID());
                player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal("...теперь он молчит навеки...").withStyle(style -> style.withItalic(true).withColor(0x8B0000))
                ));
                player.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal("").append(Component.literal("М").withStyle(style -> style.withColor(0xEABABB)))
                                .append(Component.literal("е"))
                                .append(Component.literal("тк").withStyle(style -> style.withColor(0xEABABB)))
                                .append(Component.literal("и"))
                                .append(Component.literal("й уд").withStyle(style -> style.withColor(0xEABABB)))
                                .append(Component.literal("а"))
                                .append(Component.literal("р нож").withStyle(style -> style.withColor(0xEABABB)))
                                .append(Component.literal("ом"))
                                .append(Component.literal("...").withStyle(style -> style.withColor(0xEABABB)))
                ));
            } else if ("doctor".equals(role)) {
                doctorChoice.put(player.getUUID(), target.getUUID());
                player.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal("Надеемся, что выбор был верным...").withStyle(style -> style.withItalic(true).withColor(0x00FF00))
                ));
                player.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal("Одна пилюля на ночь!")
                ));
            } else if ("detective".equals(role)) {
                detectiveChoice.put(player.getUUID(), target.getUUID());
            }

            // The chooser is blinded again straight away so they cannot watch the rest of the
            // night. Slowness is restored by the helper called next.
            if (!PartyManager.get().isLeader(player)) {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, NIGHT_EFFECT_DURATION, 255, false, false, false));
            }

            // The helper only adds an effect a non-leader is missing, so the long effects already
            // running on the others are not replaced.
            applyNightEffectsExceptLeader(party);
            // Removing the turn lets the leader grant this role again, but a second pick is still
            // refused by alreadyChosen.
            currentRoleTurn.remove(player);

            if ("detective".equals(role)) {
                // The verdict depends only on the dealt role. Example: checking the Мафия gives
                // "Мафия" in red, while checking the Доктор or any villager gives "Не мафия" in
                // blue.
                boolean isMafia = isMafia(target, party);
                String verdict = isMafia ? "Мафия" : "Не мафия";
                // The verdict is stored under the checked player's UUID, so a later check on the
                // same player overwrites it. It is listed again at the next detective turn and at
                // day votes.
                detectiveVerdicts.put(target.getUUID(), verdict);
                player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 10));
                player.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal(verdict).withStyle(style -> style.withColor(isMafia ? 0xFF0003 : 0x00AFF8).withItalic(true))
                ));
                player.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal(target.getName().getString()).withStyle(style -> style.withBold(true))
                ));
            }

            return 1;
        }
        return 0;
    }

    /**
     * Non-leaders are made sure to carry night blindness and slowness, and the leader is cleared
     * of both, so the host always keeps sight during the night.
     */
    private static void applyNightEffectsExceptLeader(Party party) {
        for (ServerPlayer p : party.getMembers()) {
            if (!PartyManager.get().isLeader(p)) {
                if (!p.hasEffect(MobEffects.BLINDNESS)) {
                    p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, NIGHT_EFFECT_DURATION, 255, false, false, false));
                }
                if (!p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, NIGHT_EFFECT_DURATION, 255, false, false, false));
                }
            } else {
                p.removeEffect(MobEffects.BLINDNESS);
                p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
        }
    }

    /**
     * A player with no role entry counts as not mafia. The party argument is not read.
     */
    private static boolean isMafia(ServerPlayer player, Party party) {
        String role = playerRoles.get(player.getUUID());
        return "Мафия".equals(role);
    }

    /**
     * Public so the night can be resolved from elsewhere as well as from the day branch of
     * setPhase.
     */
    public static void endNight(Party party) {
        UUID mafiaTarget = null;
        UUID doctorTarget = null;
        // Only picks made by this party's members count. Role assignment makes exactly one Mafia,
        // and chooseTarget lets each player choose once per night, so there is at most one such
        // mafia pick. The same holds for the doctor pick.
        for (ServerPlayer p : party.getMembers()) {
            // getOrDefault keeps the value found so far when a member has no pick, so the one
            // existing pick survives the loop. Example: A picks C for the Mafia, B has no pick,
            // and C picks C for the Doctor. The loop ends with mafiaTarget = C and doctorTarget =
            // C, and C is saved.
            mafiaTarget = mafiaChoice.getOrDefault(p.getUUID(), mafiaTarget);
            doctorTarget = doctorChoice.getOrDefault(p.getUUID(), doctorTarget);
        }

        // Stored before anyone is made a spectator, so the day titles in setPhase can still single
        // out the victim.
        lastMafiaTarget = mafiaTarget;
        lastDoctorSaved = doctorTarget;

        if (mafiaTarget != null) {
            ServerPlayer victim = null;
            // The victim has to be a current member. A pick for someone who has since left the
            // party changes nothing.
            for (ServerPlayer p : party.getMembers()) {
                if (p.getUUID().equals(mafiaTarget)) {
                    victim = p;
                    break;
                }
            }
            if (victim != null) {
                // Doctor and Mafia picked the same player, so the victim is only shown the
                // quiet-night title and stays in play.
                if (doctorTarget != null && victim.getUUID().equals(doctorTarget)) {
                    victim.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                    victim.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("...довольно тихая ночь...")
                    ));
                    victim.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("Это была хорошая ночь...").withStyle(style -> style.withColor(0x00FF00))
                    ));
                } else {
                    // An unsaved victim gets two title sets in a row and is then switched to
                    // spectator mode. Spectator mode is how this class marks elimination: night
                    // lists, the voting ballot and the win count all skip spectators.
                    victim.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                    victim.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("")
                                    .append(Component.literal("В"))
                                    .append(Component.literal("с").withStyle(style -> style.withObfuscated(true)))
                                    .append(Component.literal("ё но"))
                                    .append(Component.literal("р").withStyle(style -> style.withObfuscated(true)))
                                    .append(Component.literal("мал"))
                                    .append(Component.literal("ь").withStyle(style -> style.withObfuscated(true)))
                                    .append(Component.literal("н"))
                                    .append(Component.literal("о").withStyle(style -> style.withObfuscated(true)))
                                    .append(Component.literal("..."))
                    ));
                    victim.connection.send(new ClientboundSetTitlesAnimationPacket(20, 80, 20));
                    victim.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("... для вас это конец ...").withStyle(style -> style.withItalic(true).withColor(0x8B0000))
                    ));
                    victim.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("Адская боль пронизывает вас...").withStyle(style -> style.withColor(0x8B0000))
                    ));
                    victim.setGameMode(GameType.SPECTATOR);
                }
            }
        }

        // Clearing here ends every pending role turn of this party, so late /mafia choose calls are
        // refused.
        for (ServerPlayer p : party.getMembers()) {
            alreadyChosen.remove(p);
            currentRoleTurn.remove(p);
            mafiaChoice.remove(p.getUUID());
            doctorChoice.remove(p.getUUID());
            detectiveChoice.remove(p.getUUID());
        }

        // Everyone's blindness and slowness are removed so the day starts with all members, the
        // host included, able to see and move.
        for (ServerPlayer p : party.getMembers()) {
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
        // Checked after a possible night kill. Example: three live non-leaders including the Mafia
        // drop to two, and 2 <= 1 + 1 announces a Mafia win.
        checkWinConditions(party);
    }

    /**
     * Only the host may open a vote. The work is done in startVoting.
     */
    private static int startVotingCmd(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer leader) {
            Party party = PartyManager.get().getParty(leader);
            if (party == null || !PartyManager.get().isLeader(leader)) {
                leader.sendSystemMessage(Component.literal("Только ведущий может запускать голосование!"));
                return 0;
            }
            startVoting(party);
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может запускать голосование!"));
        return 0;
    }

    /**
     * Only the host may close a vote. Counting, elimination and the win check happen in endVoting.
     */
    private static int endVotingCmd(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer leader) {
            Party party = PartyManager.get().getParty(leader);
            if (party == null || !PartyManager.get().isLeader(leader)) {
                leader.sendSystemMessage(Component.literal("Только ведущий может завершать голосование!"));
                return 0;
            }
            endVoting(party);
            return 1;
        }
        source.sendFailure(Component.literal("Только игрок может завершать голосование!"));
        return 0;
    }

    /**
     * Sends a ballot to each live non-leader. Votes arrive through vote and are counted by
     * endVoting.
     */
    private static void startVoting(Party party) {
        // Starting a vote discards this party's earlier votes, even if endVoting was never called.
        // Other parties' votes are kept.
        for (ServerPlayer p : party.getMembers()) {
            dayVotes.remove(p.getUUID());
            alreadyVotedDay.remove(p.getUUID());
        }
        for (ServerPlayer p : party.getMembers()) {
            // Spectators and the host get no ballot, matching the refusals in vote.
            if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) continue;
            if (PartyManager.get().isLeader(p)) continue;

            for (int i = 0; i < 30; i++) p.sendSystemMessage(Component.literal(" "));

            String role = playerRoles.get(p.getUUID());
            // The 30 blank lines above push old chat up, and the Commissioner then sees their
            // verdicts just above the ballot.
            if ("Комиссар".equals(role) && !detectiveVerdicts.isEmpty()) {
                p.sendSystemMessage(Component.literal("§eВычисленные игроки:"));
                for (ServerPlayer m : party.getMembers()) {
                    String verdict = detectiveVerdicts.get(m.getUUID());
                    if (verdict != null) {
                        p.sendSystemMessage(Component.literal(m.getName().getString() + ": " + verdict));
                    }
                }
            }

            MutableComponent msg = Component.literal("")
                    .append(Component.literal("========== "))
                    .append(Component.literal("Дневное голосование").withStyle(style -> style.withColor(0xFFD700)))
                    .append(Component.literal(" ===========\n\n"))
                    .append(Component.literal("Выберите игрока, которого считаете мафией\n\n"));

            // Each ballot lists every other live non-leader, so nobody can click their own name.
            for (ServerPlayer target : party.getMembers()) {
                if (target == p) continue;
                if (target.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) continue;
                if (PartyManager.get().isLeader(target)) continue;

                msg.append(Component.literal(target.getName().getString()))
                        .append(Component.literal(" [Выбрать]")
                                .withStyle(style -> style.withColor(0x55FF55).withBold(true))
                                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/mafia vote " + target.getName().getString())))
                                .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Проголосовать за этого игрока"))))
                        )
                        .append(Component.literal("\n"));
            }
            msg.append(Component.literal("\n============================================"));
            p.sendSystemMessage(msg);
        }
    }

    /**
     * Public so a vote can be cast without the command. The already-voted check comes before the
     * party lookup, so a repeat vote is refused cheaply.
     */
    public static int vote(CommandSourceStack source, String targetName) {
        if (source.getEntity() instanceof ServerPlayer player) {
            if (alreadyVotedDay.contains(player.getUUID())) {
                player.sendSystemMessage(Component.literal("Вы уже проголосовали!"));
                return 0;
            }
            Party party = PartyManager.get().getParty(player);
            if (party == null) return 0;

            if (player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                player.sendSystemMessage(Component.literal("Спектаторы не могут голосовать!"));
                return 0;
            }
            if (PartyManager.get().isLeader(player)) {
                player.sendSystemMessage(Component.literal("Ведущий не голосует!"));
                return 0;
            }

            ServerPlayer target = null;
            for (ServerPlayer p : party.getMembers()) {
                if (p.getName().getString().equals(targetName)) {
                    target = p;
                    break;
                }
            }

            // The target must be a live member of the voter's party, matched by exact name.
            if (target == null || target.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                player.sendSystemMessage(Component.literal("Игрок не найден или уже выбыл!"));
                return 0;
            }

            // The vote and the voted mark are written together, so a counted vote always goes with
            // a refused second attempt.
            dayVotes.put(player.getUUID(), target.getUUID());
            alreadyVotedDay.add(player.getUUID());

            player.sendSystemMessage(Component.literal("Ваш голос учтён!"));

            // Thirty blank lines after the confirmation scroll the ballot out of view.
            for (int i = 0; i < 30; i++) player.sendSystemMessage(Component.literal(" "));

            // The first member that isLeader reports as leader receives the running tally.
            ServerPlayer leader = null;
            for (ServerPlayer p : party.getMembers()) {
                if (PartyManager.get().isLeader(p)) {
                    leader = p;
                    break;
                }
            }
            if (leader != null) {
                leader.sendSystemMessage(Component.literal("Игрок " + player.getName().getString() + " проголосовал."));
                List<String> notVoted = new ArrayList<>();
                // Members still to vote are the live non-leaders without a voted mark. Example:
                // with A, B and C alive and only A voted, the leader sees "B, C".
                for (ServerPlayer p : party.getMembers()) {
                    if (PartyManager.get().isLeader(p)) continue;
                    if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) continue;
                    if (alreadyVotedDay.contains(p.getUUID())) continue;
                    notVoted.add(p.getName().getString());
                }
                if (!notVoted.isEmpty()) {
                    leader.sendSystemMessage(Component.literal("Ещё не проголосовали: " + String.join(", ", notVoted)));
                } else {
                    leader.sendSystemMessage(Component.literal("Все проголосовали."));
                }
            }

            return 1;
        }
        return 0;
    }

    private static void endVoting(Party party) {
        // Example: votes for A, A and B give A a count of 2 and B a count of 1, so A is removed.
        // Only votes cast by this party's members are counted.
        Map<UUID, Integer> count = new HashMap<>();
        for (ServerPlayer p : party.getMembers()) {
            UUID voted = dayVotes.get(p.getUUID());
            if (voted != null) count.put(voted, count.getOrDefault(voted, 0) + 1);
        }
        UUID maxVoted = null;
        int max = 0;
        // Only a strictly greater count replaces the leader. On a tie, the first top entry the
        // HashMap happens to iterate wins. With no votes at all, maxVoted stays null and nobody is
        // removed.
        for (Map.Entry<UUID, Integer> e : count.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                maxVoted = e.getKey();
            }
        }
        if (maxVoted != null) {
            String kickedName = null;
            for (ServerPlayer p : party.getMembers()) {
                if (p.getUUID().equals(maxVoted)) {
                    kickedName = p.getName().getString();
                    // The expelled player is told first and switched to spectator mode, which
                    // drops them from later ballots and from the win count.
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 10));
                    p.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("Вы были изгнаны по итогам голосования!").withStyle(style -> style.withColor(0xFF0003).withItalic(true))
                    ));
                    p.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("").withStyle(style -> style.withBold(true))
                    ));
                    p.setGameMode(GameType.SPECTATOR);
                }
            }
            if (kickedName != null) {
                // The announcement goes to every member, the expelled player and the host
                // included, so it replaces the personal title sent just before.
                for (ServerPlayer p : party.getMembers()) {
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 10));
                    p.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("Игрок " + kickedName + " был изгнан по итогам голосования!").withStyle(style -> style.withColor(0xFF0003))
                    ));
                    p.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("").withStyle(style -> style.withBold(true))
                    ));
                }
            }
        }

        // This party's votes are cleared even when nobody was removed, so its next vote starts
        // empty.
        for (ServerPlayer p : party.getMembers()) {
            dayVotes.remove(p.getUUID());
            alreadyVotedDay.remove(p.getUUID());
        }
        // Checked after a possible expulsion. Example: expelling the only Мафия leaves mafiaCount
        // at 0 and announces the civilians' win.
        checkWinConditions(party);
    }

    /**
     * Counts live non-leaders and how many of them hold Мафия. The two outcomes are exclusive,
     * because one needs mafiaCount > 0 and the other needs it to be 0.
     */
    private static void checkWinConditions(Party party) {
        int mafiaCount = 0;
        int aliveCount = 0;
        for (ServerPlayer p : party.getMembers()) {
            if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) continue;
            if (PartyManager.get().isLeader(p)) continue;
            aliveCount++;
            String role = playerRoles.get(p.getUUID());
            if ("Мафия".equals(role)) {
                mafiaCount++;
            }
        }
        // The Mafia wins once the others alive are no more than one. Example: one Мафия among four
        // live players, 4 <= 2, does not win; once two of the others are gone, 2 <= 2 does.
        if (aliveCount <= mafiaCount + 1 && mafiaCount > 0) {
            for (ServerPlayer p : party.getMembers()) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 100, 10));
                p.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal("Победа мафии!").withStyle(style -> style.withColor(0xFF0003).withBold(true))
                ));
                p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal("").withStyle(style -> style.withBold(true))
                ));
                // Once a result is announced, eliminated players are put back into survival mode.
                if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                    p.setGameMode(GameType.SURVIVAL);
                }
            }
        }
        // This fires whenever no live non-leader holds Мафия. That includes a party whose roles
        // were never dealt, since its members have no role entries.
        if (mafiaCount == 0) {
            for (ServerPlayer p : party.getMembers()) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 100, 10));
                p.connection.send(new ClientboundSetSubtitleTextPacket(
                        Component.literal("Победа мирных!").withStyle(style -> style.withColor(0x00FF00).withBold(true))
                ));
                p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.literal("").withStyle(style -> style.withBold(true))
                ));
                if (p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
                    p.setGameMode(GameType.SURVIVAL);
                }
            }
        }
    }
}
