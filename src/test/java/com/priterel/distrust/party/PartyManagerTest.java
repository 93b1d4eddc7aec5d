/*
 * Calls PartyManager directly, without commands, using players built with new ServerPlayer that
 * are never placed in a server's player list. The manager comes from get() and is shared, so each
 * test uses its own lobby names. The last test goes through a Host and its commands to read the
 * phase a lobby starts in.
 */
package com.priterel.distrust.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priterel.distrust.Host;
import com.priterel.distrust.mafia.PhaseManager;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

class PartyManagerTest {
    private final PartyManager parties = PartyManager.get();
    private final MinecraftServer server = new MinecraftServer();
    private final ServerPlayer leader = new ServerPlayer(server, "leader");
    private final ServerPlayer ann = new ServerPlayer(server, "ann");

    @Test
    void aPrivateLobbyIsJoinedByItsCode() {
        // Passing true creates a private lobby, whose code is five characters of lowercase letters
        // and digits and can be used to find the party.
        assertTrue(parties.createParty(leader, "j21private", true));
        String code = parties.getParty(leader).getLobbyCode();
        assertTrue(code.matches("[a-z0-9]{5}"), code);
        assertSame(parties.getParty(leader), parties.findPartyByCode(code));

        // An altered code is refused, the right code joins, and a second join by the same player
        // is refused.
        assertFalse(parties.joinByCode(ann, code.toUpperCase() + "x"));
        assertTrue(parties.joinByCode(ann, code));
        // getParty also accepts the player's UUID.
        assertSame(parties.getParty(leader), parties.getParty(ann.getUUID()));
        assertFalse(parties.joinByCode(ann, code));

        parties.createParty(new ServerPlayer(server, "pub"), "j21public", false);
        // A lobby created with false has no code.
        assertNull(parties.getAllParties().stream().filter(p -> p.getName().equals("j21public")).findFirst().orElseThrow().getLobbyCode());
    }

    @Test
    void playersAreAddedAndRemovedDirectly() {
        parties.createParty(leader, "j21direct", false);
        // Adding a player who is already a member, or adding to a name with no lobby, returns
        // false.
        assertTrue(parties.addPlayerToParty(ann, "j21direct"));
        assertFalse(parties.addPlayerToParty(ann, "j21direct"));
        assertFalse(parties.addPlayerToParty(new ServerPlayer(server, "x"), "j21missing"));

        // removeMember reports whether a member was removed; removePlayer takes no lobby name and
        // removes the player from whatever lobby they are in.
        assertTrue(parties.removeMember(ann, "j21direct"));
        assertFalse(parties.removeMember(ann, "j21direct"));
        assertNull(parties.getParty(ann));

        parties.addPlayerToParty(ann, "j21direct");
        parties.removePlayer(ann);
        assertNull(parties.getParty(ann));
        assertFalse(parties.getParty(leader).isMember(ann));
    }

    @Test
    void aLobbyHoldsAtMostTenMembers() {
        parties.createParty(leader, "j21full", false);
        // The leader plus m1 to m9 make ten members, so an eleventh is refused both as a direct
        // add and as an invite.
        for (int i = 1; i < 10; i++) {
            assertTrue(parties.addPlayerToParty(new ServerPlayer(server, "m" + i), "j21full"));
        }
        assertFalse(parties.addPlayerToParty(ann, "j21full"));
        assertFalse(parties.addPendingInvite(ann, "j21full"));
        assertNull(parties.getParty(ann));
    }

    @Test
    void lobbiesAreDisbandedByNameOrByTheirLeader() {
        parties.createParty(leader, "j21byname", false);
        parties.addPlayerToParty(ann, "j21byname");
        // Disbanding by name frees both players and the name, which ann then reuses.
        parties.disbandParty("j21byname");
        assertNull(parties.getParty(leader));
        assertNull(parties.getParty(ann));
        assertTrue(parties.createParty(ann, "j21byname", false));

        parties.addPlayerToParty(leader, "j21byname");
        // A mere member cannot disband: leader stays in ann's lobby until ann, its leader,
        // disbands it and is no longer a leader.
        parties.disbandPartyByLeader(leader);
        assertSame(parties.getParty(ann), parties.getParty(leader));
        parties.disbandPartyByLeader(ann);
        assertNull(parties.getParty(leader));
        assertFalse(parties.isLeader(ann));
    }

    @Test
    void invitesAreKeptUntilAcceptedOrDeclined() {
        ServerPlayer ben = new ServerPlayer(server, "ben");
        parties.createParty(leader, "j21invites", false);
        // The leader is already a member, so inviting the leader is refused.
        assertFalse(parties.addPendingInvite(leader, "j21invites"));
        assertTrue(parties.addPendingInvite(ann, "j21invites"));
        assertTrue(parties.addPendingInvite(ben, "j21invites"));
        assertTrue(parties.canAcceptOrDecline(ann, "j21invites"));

        // Accepting makes ann a member and uses up her invite; declining uses up ben's invite
        // without joining.
        parties.acceptInvite(ann, "j21invites");
        assertTrue(parties.getParty(leader).isMember(ann));
        assertFalse(parties.hasPendingInvite(ann, "j21invites"));
        assertFalse(parties.canAcceptOrDecline(ann, "j21invites"));

        parties.declineInvite(ben, "j21invites");
        assertFalse(parties.hasPendingInvite(ben, "j21invites"));
        assertNull(parties.getParty(ben));
    }

    @Test
    void aLobbyIsInTheDayUntilItsPhaseIsSet() {
        // The phase is changed through a command, so this test uses a Host server; its party still
        // comes from the shared manager.
        Host host = new Host();
        ServerPlayer hostLeader = host.join("leader");
        ServerPlayer member = host.join("member");
        host.lobby("j22", hostLeader, member);
        Party party = parties.getParty(hostLeader);
        // A lobby whose phase was never set reports "day", and switching to night is announced to
        // its members.
        assertEquals("day", PhaseManager.getPhase(party));
        host.run(hostLeader, "/mafia phase night");
        assertEquals("night", PhaseManager.getPhase(party));
        Host.assertGot(member, "Фаза сменена на: Ночь");
    }
}
