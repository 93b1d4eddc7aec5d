/*
 * Covers the lobby side of the /mafia commands through a new Host per test: creating, inviting,
 * accepting, declining, kicking, leaving, stop and start. It also checks that game commands are
 * refused to others before a game and that player-only commands are refused to the console. Lobby
 * state is read back through the PartyManager returned by get(). Creating a lobby under a name
 * that is already taken is refused, so each test uses its own lobby names.
 */
package com.priterel.distrust.command;

import static com.priterel.distrust.Host.assertGot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priterel.distrust.Host;
import com.priterel.distrust.party.PartyManager;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

class FddPartyCommandLobbyTest {
    private final Host host = new Host();
    private final ServerPlayer leader = host.join("leader");
    private final ServerPlayer ann = host.join("ann");
    private final ServerPlayer ben = host.join("ben");

    @Test
    void createsALobbyOncePerPlayerAndName() {
        // Quoting allows a name with a space, and the stored name has no quotes.
        assertEquals(1, host.run(leader, "/mafia party create \"j4 room\""));
        assertGot(leader, "Комната j4 room была успешно создана!");
        assertEquals("j4 room", PartyManager.get().getParty(leader).getName());

        // A player may be in only one lobby, and a taken name is refused to anyone else.
        host.run(leader, "/mafia party create j4other");
        assertGot(leader, "Вы уже состоите в лобби!");
        host.run(ann, "/mafia party create \"j4 room\"");
        assertGot(ann, "Не удалось создать лобби. Возможно, оно уже существует.");
        // Without a name the command does not parse.
        host.run(ann, "/mafia party create");
        assertGot(ann, "failure: Unknown or incomplete command");
    }

    @Test
    void invitesWithAClickableMessage() {
        host.run(leader, "/mafia party create j5");
        host.run(leader, "/mafia party invite ann");
        assertGot(leader, "Игрок ann приглашён в лобби j5.");
        // The invite offers accept and decline actions; the text after "|" shows the commands they
        // run.
        assertGot(ann, "к лобби j5 от leader. | [Присоединиться] </mafia party accept j5> [Отклонить] </mafia party decline j5>");
        assertTrue(PartyManager.get().hasPendingInvite(ann, "j5"));

        // A name with a space is quoted inside the clickable commands so that they parse when
        // clicked; ann accepts this invite while the j5 one is still pending.
        host.run(ben, "/mafia party create \"Комната j5\"");
        host.run(ben, "/mafia party invite ann");
        assertGot(ann, "[Присоединиться] </mafia party accept \"Комната j5\"> [Отклонить] </mafia party decline \"Комната j5\">");
        host.run(ann, "/mafia party accept \"Комната j5\"");
        assertGot(ann, "Вы вступили в лобби Комната j5.");
    }

    @Test
    void inviteRefusals() {
        // Inviting requires leading a lobby; then an unknown name and a player already in another
        // lobby are refused, and ben is left with no pending invite.
        host.run(ann, "/mafia party invite ben");
        assertGot(ann, "Только лидер лобби может приглашать!");
        host.run(leader, "/mafia party create j5refusals");
        host.run(ben, "/mafia party create j5elsewhere");
        host.run(leader, "/mafia party invite nobody");
        assertGot(leader, "Игрок не найден!");
        host.run(leader, "/mafia party invite ben");
        assertGot(leader, "Игрок уже состоит в другом лобби!");
        assertFalse(PartyManager.get().hasPendingInvite(ben, "j5refusals"));
    }

    @Test
    void acceptingAnInviteJoinsTheLobby() {
        host.run(leader, "/mafia party create j6");
        host.run(ann, "/mafia party accept j6");
        // Accepting without an invite fails.
        assertGot(ann, "Ошибка присоединения к лобби: приглашение не найдено или уже обработано.");

        host.run(leader, "/mafia party invite ann");
        host.run(ann, "/mafia party accept j6");
        assertGot(leader, "Игрок ann присоединился к вашему лобби j6.");
        assertGot(ann, "Вы вступили в лобби j6.");
        // After a valid accept both players share the same Party object, and a repeated accept is
        // refused because ann is already in a lobby.
        assertSame(PartyManager.get().getParty(leader), PartyManager.get().getParty(ann));
        host.run(ann, "/mafia party accept j6");
        assertGot(ann, "Вы уже состоите в лобби!");
    }

    @Test
    void decliningAnInviteUsesItUp() {
        host.run(leader, "/mafia party create j7");
        host.run(leader, "/mafia party invite ann");
        // Declining tells both sides and uses up the invite, so a later accept joins nothing.
        host.run(ann, "/mafia party decline j7");
        assertGot(leader, "Игрок ann отклонил ваше приглашение на вступление в лобби j7.");
        assertGot(ann, "Вы успешно отклонили заявку на вступление в лобби j7.");
        assertFalse(PartyManager.get().hasPendingInvite(ann, "j7"));
        host.run(ann, "/mafia party accept j7");
        assertNull(PartyManager.get().getParty(ann));
    }

    @Test
    void theLeaderKicksAMember() {
        host.lobby("j8", leader, ann, ben);
        host.run(ann, "/mafia party kick ben");
        assertGot(ann, "Только лидер лобби может кикать!");
        host.run(leader, "/mafia party kick nobody");
        assertGot(leader, "Игрок не найден!");
        // stranger joins the server only to be a known player who is not in this lobby.
        host.run(leader, "/mafia party kick " + host.join("stranger").getName().getString());
        assertGot(leader, "Введённый вами никнейм игрока не присутствует в вашем лобби j8.");

        // A kick tells both sides and removes ben both from the manager and from the leader's
        // party.
        host.run(leader, "/mafia party kick ben");
        assertGot(leader, "Вы успешно выгнали игрока ben из лобби j8.");
        assertGot(ben, "Вы были исключены из лобби j8.");
        assertNull(PartyManager.get().getParty(ben));
        assertFalse(PartyManager.get().getParty(leader).isMember(ben));
    }

    @Test
    void aMemberLeaves() {
        host.lobby("j9member", leader, ann);
        // Leaving clears the membership, and a second leave finds no lobby.
        host.run(ann, "/mafia party leave");
        assertGot(ann, "Вы покинули лобби j9member.");
        assertNull(PartyManager.get().getParty(ann));
        assertFalse(PartyManager.get().getParty(leader).isMember(ann));
        host.run(ann, "/mafia party leave");
        assertGot(ann, "Вы не состоите ни в одном лобби!");
    }

    @Test
    void theLeaderLeavingDisbandsTheLobbyAndTellsTheMembers() {
        host.lobby("j9leader", leader, ann);
        // When the leader leaves, the members are told the lobby is disbanded, and ann is free to
        // create her own lobby.
        host.run(leader, "/mafia party leave");
        assertGot(ann, "Лидер покинул лобби. Лобби было распущено.");
        host.run(ann, "/mafia party create j9own");
        assertGot(ann, "Комната j9own была успешно создана!");
    }

    @Test
    void stopTellsTheLobby() {
        host.lobby("j11", leader, ann);
        // Only the creator can stop; the stop message then reaches every member, the leader
        // included.
        host.run(ann, "/mafia stop");
        assertGot(ann, "Вы не являетесь создателем лобби и не можете остановить ивент.");
        host.run(leader, "/mafia stop");
        assertGot(leader, "Ивент остановлен создателем. Возврат в лобби.");
        assertGot(ann, "Ивент остановлен создателем. Возврат в лобби.");
    }

    @Test
    void startNeedsTheLeaderAndTwoMembers() {
        host.run(ann, "/mafia start");
        assertGot(ann, "Вы не являетесь создателем лобби и не можете начать ивент.");
        host.run(leader, "/mafia party create j10alone");
        // A lobby that holds only its leader gets result 0 and the message about the two-member
        // minimum.
        assertEquals(0, host.run(leader, "/mafia start"));
        assertGot(leader, "Для старта ивента нужно минимум 2 участника в лобби!");
    }

    @Test
    void leaderOnlyGameCommandsAreRefusedToOthers() {
        // Before any game, each leader-only game command run by a member returns 0 with its own
        // refusal message.
        host.lobby("j12refusals", leader, ann);
        String[][] refusals = {
                {"/mafia phase night", "Только ведущий может менять фазу!"},
                {"/mafia role mafia", "Только ведущий может разрешать ход!"},
                {"/mafia voting start", "Только ведущий может запускать голосование!"},
                {"/mafia voting end", "Только ведущий может завершать голосование!"}};
        for (String[] refusal : refusals) {
            assertEquals(0, host.run(ann, refusal[0]));
            assertGot(ann, refusal[1]);
        }
        // Opening a turn for a role nobody holds is reported to the leader, and a choice outside
        // any turn is refused.
        host.run(leader, "/mafia role doctor");
        assertGot(leader, "В лобби нет игрока с ролью: doctor");
        host.run(ann, "/mafia choose leader");
        assertGot(ann, "Вы не можете выбрать цель сейчас!");
    }

    @Test
    void theConsoleIsRefusedEveryPlayerCommand() {
        String[][] refusals = {
                {"/mafia party create c", "Только игрок может создавать лобби!"},
                {"/mafia party invite ann", "Только игрок может приглашать!"},
                {"/mafia party kick ann", "Только игрок может кикать!"},
                {"/mafia party leave", "Только игрок может выйти из лобби!"},
                {"/mafia start", "Только игрок может начать ивент!"},
                {"/mafia stop", "Только игрок может остановить ивент!"},
                {"/mafia phase day", "Только игрок может менять фазу!"},
                {"/mafia role mafia", "Только игрок может разрешать ход!"},
                {"/mafia voting start", "Только игрок может запускать голосование!"},
                {"/mafia voting end", "Только игрок может завершать голосование!"},
                {"/event start", "Только игрок может запускать ивент!"}};
        for (String[] refusal : refusals) {
            // The console output must contain the matching "failure: " line; the command string is
            // used as the assertion message so a failing row can be identified.
            assertTrue(host.runFromConsole(refusal[0]).contains("failure: " + refusal[1]), refusal[0]);
        }
    }
}
