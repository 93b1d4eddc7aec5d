/*
 * Plays one mafia game of a leader and four players through the /mafia commands, next to a second
 * lobby whose game has to stay separate. Both games are started once in @BeforeAll. awaitRoles
 * waits for each player's intro to end, takes a snapshot of what the player received, and maps
 * role names to players from the subtitle each player was shown. Before each test everyone is
 * switched back to survival and their received lines are cleared. The game itself is not
 * restarted, except in aNewGameForgetsTheOldVerdicts.
 */
package com.priterel.distrust.command;

import static com.priterel.distrust.Host.assertGot;
import static com.priterel.distrust.Host.awaitGot;
import static com.priterel.distrust.Host.got;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priterel.distrust.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;

/**
 * One game of a leader and four players, started once, beside another lobby's game. Each test
 * begins with everyone alive.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FddPartyCommandGameTest {
    private final Host host = new Host();
    private final ServerPlayer leader = host.join("leader");
    private final List<ServerPlayer> players = List.of(host.join("p1"), host.join("p2"), host.join("p3"), host.join("p4"));
    /**
     * Each player's lines, copied when the intro's blindness ends; the intro-order test needs them
     * because everyoneAlive clears the live lists.
     */
    private final Map<ServerPlayer, List<String>> intro = new HashMap<>();
    /**
     * Role name to player for the main game, filled from the subtitles the players saw at the
     * start.
     */
    private final Map<String, ServerPlayer> byRole = new HashMap<>();
    /**
     * Shortcuts into byRole, reassigned each time startTheGame runs because a new game may deal
     * the roles to different players.
     */
    private ServerPlayer mafia, doctor, detective, civilian;
    /**
     * A second lobby of three; its first entry, host2, is the leader.
     */
    private final List<ServerPlayer> otherLobby = List.of(host.join("host2"), host.join("q1"), host.join("q2"));
    private final ServerPlayer otherLeader = otherLobby.get(0);
    private final Map<String, ServerPlayer> otherByRole = new HashMap<>();

    @BeforeAll
    void startTheGames() throws InterruptedException {
        host.lobby("game", leader, players.toArray(new ServerPlayer[0]));
        // subList(1, 3) takes q1 and q2 as members, because host2 is the leader.
        host.lobby("other", otherLeader, otherLobby.subList(1, 3).toArray(new ServerPlayer[0]));
        startTheGame();
        // The other game's start result is not asserted; the test only waits for its roles to
        // arrive.
        host.run(otherLeader, "/mafia start");
        awaitRoles(otherLobby, otherByRole);
    }

    private void startTheGame() throws InterruptedException {
        // The start must return 1, but the roles only appear after the intro, so they are awaited
        // rather than read at once.
        assertEquals(1, host.run(leader, "/mafia start"));
        awaitRoles(everyone(), byRole);
        mafia = byRole.get("Мафия");
        doctor = byRole.get("Доктор");
        detective = byRole.get("Комиссар");
        civilian = byRole.get("Мирный житель");
    }

    private void awaitRoles(List<ServerPlayer> lobby, Map<String, ServerPlayer> roles) throws InterruptedException {
        for (ServerPlayer p : lobby) {
            // Losing blindness marks the end of the intro; each player is given up to 30 s.
            awaitGot(p, "effect lost: effect.minecraft.blindness", 30);
            // copyOf keeps the intro lines after everyoneAlive clears the live list.
            intro.put(p, List.copyOf(p.received()));
            for (String role : new String[] {"Ведущий", "Мафия", "Доктор", "Комиссар", "Мирный житель"}) {
                // Lines carry the receiving player's name as a prefix, so an exact match on
                // "<name> subtitle: <role>" identifies the dealt role, including "Ведущий" for the
                // leader.
                if (p.received().contains(name(p) + " subtitle: " + role)) {
                    roles.put(role, p);
                }
            }
        }
    }

    @BeforeEach
    void everyoneAlive() {
        // The other lobby is reset too, because anotherLobbysGameRunsApart turns some of its
        // players into spectators.
        for (ServerPlayer p : Stream.concat(everyone().stream(), otherLobby.stream()).toList()) {
            // Removed players are marked as spectators, so switching back to survival brings
            // everyone back into play without a restart.
            setGameMode(p, GameType.SURVIVAL);
            // Clearing received() means later got and assertGot calls see only this test's output.
            p.received().clear();
        }
    }

    private List<ServerPlayer> everyone() {
        return List.of(leader, players.get(0), players.get(1), players.get(2), players.get(3));
    }

    private static String name(ServerPlayer p) {
        return p.getName().getString();
    }

    private void setGameMode(ServerPlayer p, GameType gameType) {
        // The game mode is changed on the server thread and the call waits, so the change is in
        // effect before the next command runs.
        host.server.executeBlocking(() -> p.setGameMode(gameType));
    }

    private void night() {
        host.run(leader, "/mafia phase night");
    }

    /**
     * Night, the mafia's turn, the mafia's pick of the civilian, then day to apply it, which
     * leaves the mafia, the doctor and the detective alive.
     */
    private void civilianKilledAtNight() {
        night();
        host.run(leader, "/mafia role mafia");
        host.run(mafia, "/mafia choose " + name(civilian));
        host.run(leader, "/mafia phase day");
    }

    private void vote(ServerPlayer voter, ServerPlayer target) {
        host.run(voter, "/mafia vote " + name(target));
    }

    @Test
    void startDealsEveryRoleAfterAnIntroUnderBlindness() {
        // Five distinct roles: "Ведущий" for the leader plus one dealt role for each of the four
        // players.
        assertEquals(5, byRole.size(), byRole::toString);
        assertEquals(leader, byRole.get("Ведущий"));
        assertEquals(Set.copyOf(players), Set.of(mafia, doctor, detective, civilian));
        for (ServerPlayer p : everyone()) {
            List<String> lines = intro.get(p);
            // reveal is the index of the role title; reveal > 0 also fails the check when the
            // title is missing, since indexOf then returns -1.
            int reveal = lines.indexOf(name(p) + " title: Ваша роль");
            // Blindness ("x 200, amplifier 255") must be applied before the title, and the title
            // must come before the blindness is lifted.
            assertTrue(lines.indexOf(name(p) + " effect gained: effect.minecraft.blindness x 200, amplifier 255") < reveal);
            assertTrue(reveal > 0 && reveal < lines.indexOf(name(p) + " effect lost: effect.minecraft.blindness"), lines::toString);
        }
    }

    @Test
    void nightBlindsEveryoneButTheLeaderAndResetsTheTurns() {
        // The mafia's turn is opened between two nights; the second night has to reset it, so
        // opening it again gives no "already allowed" message.
        night();
        host.run(leader, "/mafia role mafia");
        night();
        for (ServerPlayer p : players) {
            assertGot(p, "Фаза сменена на: Ночь");
            assertGot(p, "title: Наступает ночное время...");
            assertTrue(p.hasEffect(MobEffects.BLINDNESS) && p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        }
        // The leader gets no night title and no blindness.
        assertFalse(got(leader, "Наступает ночное время...") || leader.hasEffect(MobEffects.BLINDNESS));
        host.run(leader, "/mafia role mafia");
        assertFalse(got(leader, "Ход для этой роли уже был разрешён в эту ночь!"));
    }

    @Test
    void aRoleTurnUnblindsItsHolderWithAChoiceList() {
        night();
        host.run(leader, "/mafia role mafia");
        // Opening the mafia's turn names the turn's holder to the leader and lifts blindness and
        // slowness from the mafia only.
        assertGot(leader, "Ход разрешён для: " + name(mafia));
        assertFalse(mafia.hasEffect(MobEffects.BLINDNESS) || mafia.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // The choice list holds a clickable entry for each of the other three players, and
        // clicking it runs /mafia choose with that name; the mafia and the leader are not offered.
        for (ServerPlayer p : List.of(doctor, detective, civilian)) {
            assertGot(mafia, name(p) + " [Выбрать] </mafia choose " + name(p) + ">");
        }
        assertFalse(got(mafia, "</mafia choose " + name(mafia) + ">") || got(mafia, "</mafia choose leader>"));
        // A second opening of the same turn in one night is refused.
        host.run(leader, "/mafia role mafia");
        assertGot(leader, "Ход для этой роли уже был разрешён в эту ночь!");
    }

    @Test
    void theMafiaMayChooseAgainAfterARejectedTarget() {
        night();
        host.run(leader, "/mafia role mafia");
        // An unknown name returns 0 and leaves the turn open, so a valid choice can still follow.
        assertEquals(0, host.run(mafia, "/mafia choose nobody"));
        assertGot(mafia, "Игрок не найден или уже выбыл!");
        assertEquals(1, host.run(mafia, "/mafia choose " + name(civilian)));
        assertGot(mafia, "title: Меткий удар ножом...");
        // After a valid pick the mafia is blinded again and any further pick that night is
        // refused.
        assertTrue(mafia.hasEffect(MobEffects.BLINDNESS));
        assertEquals(0, host.run(mafia, "/mafia choose " + name(doctor)));
        assertGot(mafia, "Вы не можете выбрать цель сейчас!");

        // The kill only takes effect at day: the victim becomes a spectator while the doctor stays
        // in survival.
        host.run(leader, "/mafia phase day");
        assertEquals(GameType.SPECTATOR, civilian.gameMode.getGameModeForPlayer());
        assertGot(civilian, "title: Адская боль пронизывает вас...");
        assertEquals(GameType.SURVIVAL, doctor.gameMode.getGameModeForPlayer());
    }

    @Test
    void theDoctorSavesTheMafiaTargetAndDayComesForAll() {
        night();
        host.run(leader, "/mafia role mafia");
        host.run(mafia, "/mafia choose " + name(detective));
        host.run(leader, "/mafia role doctor");
        // The doctor picks the mafia's target, so the kill does not happen.
        host.run(doctor, "/mafia choose " + name(detective));
        assertGot(doctor, "title: Одна пилюля на ночь!");

        host.run(leader, "/mafia phase day");
        assertEquals(GameType.SURVIVAL, detective.gameMode.getGameModeForPlayer());
        // At day the saved target, the mafia and an uninvolved player each get their own morning
        // title.
        assertGot(detective, "title: Это была хорошая ночь...");
        assertGot(mafia, "title: Крови больше нет...");
        assertGot(civilian, "title: Кажется, с вами всё в порядке...");
        for (ServerPlayer p : everyone()) {
            assertGot(p, "Фаза сменена на: День");
            // Day lifts blindness and slowness from everyone.
            assertFalse(p.hasEffect(MobEffects.BLINDNESS) || p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        }
        // The leader gets none of the morning titles, and the saved detective gets no death title.
        assertFalse(got(leader, "title: Кажется") || got(detective, "Адская боль"));
    }

    @Test
    void theCommissionerLearnsVerdictsAndSeesThemLater() {
        night();
        host.run(leader, "/mafia role detective");
        host.run(detective, "/mafia choose " + name(mafia));
        // The check shows the verdict as the subtitle and the target's name as the title.
        assertGot(detective, "subtitle: Мафия");
        assertGot(detective, "title: " + name(mafia));

        // At the next night's turn the earlier verdict is listed before the new choice; a player
        // who is not the mafia gets "Не мафия".
        night();
        host.run(leader, "/mafia role detective");
        assertGot(detective, "Вычисленные игроки:");
        assertGot(detective, "chat: " + name(mafia) + ": Мафия");
        host.run(detective, "/mafia choose " + name(civilian));
        assertGot(detective, "subtitle: Не мафия");
    }

    @Test
    void aNewGameForgetsTheOldVerdicts() throws InterruptedException {
        night();
        host.run(leader, "/mafia role detective");
        host.run(detective, "/mafia choose " + name(mafia));
        host.run(leader, "/mafia phase day");
        // everyoneAlive is called by hand so the next game starts with cleared lines and no
        // spectators; startTheGame then reassigns the role shortcuts.
        everyoneAlive();
        startTheGame();

        night();
        host.run(leader, "/mafia role detective");
        // The detective of the new game sees only the choice prompt, with no list of verdicts from
        // the old game.
        assertGot(detective, "Выберите игрока");
        assertFalse(got(detective, "Вычисленные игроки:"));
    }

    @Test
    void anotherLobbysGameRunsApart() {
        ServerPlayer otherMafia = otherByRole.get("Мафия");
        ServerPlayer otherDoctor = otherByRole.get("Доктор");
        // The two games' commands are interleaved, and each mafia's kill lands only on its own
        // lobby's target.
        night();
        host.run(otherLeader, "/mafia phase night");
        host.run(leader, "/mafia role mafia");
        host.run(otherLeader, "/mafia role mafia");
        host.run(otherMafia, "/mafia choose " + name(otherDoctor));
        host.run(mafia, "/mafia choose " + name(civilian));
        host.run(leader, "/mafia phase day");
        host.run(otherLeader, "/mafia phase day");
        // Game-mode changes appear in the received lines as "game mode: …".
        assertGot(civilian, "game mode: SPECTATOR");
        assertGot(otherDoctor, "game mode: SPECTATOR");

        // Voting is interleaved as well; a single vote in each lobby is enough to banish its
        // target when that lobby's voting ends.
        host.run(otherLeader, "/mafia voting start");
        vote(otherMafia, otherDoctor);
        host.run(leader, "/mafia voting start");
        vote(doctor, detective);
        host.run(leader, "/mafia voting end");
        host.run(otherLeader, "/mafia voting end");
        assertGot(detective, "Вы были изгнаны по итогам голосования!");
        assertGot(otherDoctor, "Вы были изгнаны по итогам голосования!");
    }

    @Test
    void ballotsGoToLivingPlayersButTheLeader() {
        // The civilian is made a spectator directly, which counts as dead for the ballots.
        setGameMode(civilian, GameType.SPECTATOR);
        host.run(leader, "/mafia voting start");
        for (ServerPlayer voter : List.of(mafia, doctor, detective)) {
            assertGot(voter, "Дневное голосование");
            for (ServerPlayer p : List.of(mafia, doctor, detective)) {
                // A voter's ballot must list each of the other living players but never the voter,
                // so the link is expected exactly when p != voter.
                assertEquals(p != voter, got(voter, "</mafia vote " + name(p) + ">"));
            }
            assertFalse(got(voter, "</mafia vote " + name(civilian) + ">") || got(voter, "</mafia vote leader>"));
        }
        // Neither the spectator nor the leader gets a ballot.
        assertFalse(got(civilian, "Дневное голосование") || got(leader, "Дневное голосование"));
    }

    @Test
    void eachLivingPlayerVotesOnceAndTheLeaderSeesWhoHasNot() {
        setGameMode(civilian, GameType.SPECTATOR);
        host.run(leader, "/mafia voting start");
        vote(mafia, doctor);
        assertGot(mafia, "Ваш голос учтён!");
        // The leader is told about each vote, together with the names of those who have not voted
        // yet.
        assertGot(leader, "Игрок " + name(mafia) + " проголосовал.");
        assertTrue(got(leader, "Ещё не проголосовали: ") && got(leader, name(detective)), leader.received()::toString);

        // Refused in turn: a second vote, a vote by the leader, a vote by a spectator and a vote
        // for a spectator.
        host.run(mafia, "/mafia vote " + name(detective));
        assertGot(mafia, "Вы уже проголосовали!");
        vote(leader, doctor);
        assertGot(leader, "Ведущий не голосует!");
        vote(civilian, doctor);
        assertGot(civilian, "Спектаторы не могут голосовать!");
        vote(doctor, civilian);
        assertGot(doctor, "Игрок не найден или уже выбыл!");

        vote(doctor, mafia);
        vote(detective, mafia);
        // Once the third living player has voted, the leader is told that everyone has voted.
        assertGot(leader, "Все проголосовали.");
    }

    @Test
    void endingTheVoteRemovesTheTopVotedPlayer() {
        host.run(leader, "/mafia voting start");
        // The civilian gets two votes and the mafia one, so the civilian is removed; with the
        // mafia and two others still alive, no side wins.
        vote(mafia, civilian);
        vote(doctor, civilian);
        vote(civilian, mafia);
        host.run(leader, "/mafia voting end");
        assertEquals(GameType.SPECTATOR, civilian.gameMode.getGameModeForPlayer());
        for (ServerPlayer p : everyone()) {
            assertGot(p, "subtitle: Игрок " + name(civilian) + " был изгнан по итогам голосования!");
            assertFalse(got(p, "Победа"));
        }
    }

    @Test
    void anEmptyVoteRemovesNobodyAndATieOnlyOne() {
        host.run(leader, "/mafia voting start");
        // Ending a vote in which nobody voted removes nobody.
        host.run(leader, "/mafia voting end");
        assertFalse(got(leader, "изгнан"));

        host.run(leader, "/mafia voting start");
        // A one-to-one tie between the civilian and the doctor still removes exactly one player.
        vote(mafia, civilian);
        vote(civilian, doctor);
        host.run(leader, "/mafia voting end");
        assertEquals(1, players.stream().filter(p -> p.gameMode.getGameModeForPlayer() == GameType.SPECTATOR).count());
    }

    @Test
    void votingOutTheMafiaIsAPeacefulWin() {
        // After the night kill, the doctor and the detective vote out the mafia, which is a win
        // for the peaceful side; on a win every player is returned to survival.
        civilianKilledAtNight();
        host.run(leader, "/mafia voting start");
        vote(doctor, mafia);
        vote(detective, mafia);
        host.run(leader, "/mafia voting end");
        for (ServerPlayer p : everyone()) {
            assertGot(p, "subtitle: Победа мирных!");
            assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
        }
        assertFalse(got(leader, "Победа мафии!"));
    }

    @Test
    void theMafiaWinsOnceOnlyOneOtherPlayerLives() {
        // After the night kill the game goes on; voting out the doctor leaves the mafia with only
        // the detective, which ends the game as a mafia win.
        civilianKilledAtNight();
        assertFalse(got(leader, "Победа"));
        host.run(leader, "/mafia voting start");
        vote(mafia, doctor);
        vote(detective, doctor);
        host.run(leader, "/mafia voting end");
        for (ServerPlayer p : everyone()) {
            assertGot(p, "subtitle: Победа мафии!");
            assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
        }
        // Even the civilian killed at night is switched back to survival by the win.
        assertGot(civilian, "game mode: SURVIVAL");
    }
}
