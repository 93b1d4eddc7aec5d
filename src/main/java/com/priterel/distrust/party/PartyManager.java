/*
 * Tracks every party through a single shared instance with two maps: party name to party, and
 * player UUID to that player's party. Each join, leave and disband operation updates both maps
 * together with the Party's own lists, so either lookup finds the same party. Capacity and
 * existing-membership checks run here before Party.addMember, so callers get false instead of a
 * silent skip.
 */
package com.priterel.distrust.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PartyManager {

    private static final PartyManager INSTANCE = new PartyManager();
    /**
     * A player maps to at most one party; the create and join methods refuse anyone who already
     * has an entry here.
     */
    private final Map<UUID, Party> playerToParty = new HashMap<>();
    private final Map<String, Party> parties = new HashMap<>();


    public static PartyManager get() {
        return INSTANCE;
    }

    public boolean createParty(ServerPlayer leader, String name, boolean isPrivate) {
        // Fails when the leader already has a party or the name is taken; names are matched
        // exactly as case-sensitive keys.
        if (playerToParty.containsKey(leader.getUUID()) || parties.containsKey(name)) return false;

        Party party = new Party(name, leader, isPrivate);
        parties.put(name, party);
        playerToParty.put(leader.getUUID(), party);
        return true;
    }

    public Party getParty(ServerPlayer player) {
        return playerToParty.get(player.getUUID());
    }

    public boolean addPlayerToParty(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        // Checking size here lets a full party return false; e.g. at 10 members Party.addMember
        // would skip the player without reporting it.
        if (party == null || party.getMembers().size() >= 10) return false;

        if (playerToParty.containsKey(player.getUUID())) return false;

        party.addMember(player);
        playerToParty.put(player.getUUID(), party);
        return true;
    }

    public void removePlayer(ServerPlayer player) {
        // Only the player's mapping and membership are dropped; the party stays registered under
        // its name, even if no members remain.
        Party party = playerToParty.remove(player.getUUID());
        if (party != null) {
            party.removeMember(player);
        }
    }

    public void disbandParty(String name) {
        // Unregisters the name and clears every member's mapping, but leaves the Party object's
        // member and invite lists as they were.
        Party party = parties.remove(name);
        if (party != null) {
            for (ServerPlayer p : party.getMembers()) {
                playerToParty.remove(p.getUUID());
            }
        }
    }

    public boolean addPendingInvite(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        if (party == null || party.getMembers().size() >= 10) return false;

        if (playerToParty.containsKey(player.getUUID())) return false;

        // Returns true once the checks above pass, whether or not the party's own 10-invite cap
        // let the UUID be stored.
        party.addPendingInvite(player);
        return true;
    }

    public void acceptInvite(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        if (party == null) return;

        party.addMember(player);
        // addMember skips the player when the party is already full
        if (party.isMember(player)) {
            playerToParty.put(player.getUUID(), party);
        }
        // The invite is cleared in both outcomes, so a full party still uses up the invite.
        party.removePendingInvite(player);
    }

    public void declineInvite(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        if (party == null) return;

        party.removePendingInvite(player);
    }

    public void leaveParty(ServerPlayer player) {
        Party party = playerToParty.get(player.getUUID());
        if (party == null) return;

        // A non-leader leaving affects only that player; a leader leaving dissolves the whole
        // party, unmapping the rest, unregistering the name and emptying its lists.
        boolean isLeader = party.isLeader(player);
        playerToParty.remove(player.getUUID());
        party.removeMember(player);

        if (isLeader) {
            // Iterates over a copy of the member list.
            for (ServerPlayer p : new ArrayList<>(party.getMembers())) {
                playerToParty.remove(p.getUUID());
            }
            parties.remove(party.getName());
            party.clear();
        }
    }

    public void disbandPartyByLeader(ServerPlayer leader) {
        Party party = playerToParty.get(leader.getUUID());
        // Does nothing for a player with no party or one who is not that party's leader.
        if (party == null || !party.isLeader(leader)) return;

        for (ServerPlayer p : new ArrayList<>(party.getMembers())) {
            playerToParty.remove(p.getUUID());
        }
        party.clear();
        parties.remove(party.getName());
    }

    public Party getParty(UUID playerId) {
        return playerToParty.get(playerId);
    }

    /**
     * Scans every party in turn; a null code argument throws a NullPointerException at code.equals
     * once any private party is present.
     */
    public Party findPartyByCode(String code) {
        for (Party party : parties.values()) {
            if (party.isPrivate() && code.equals(party.getLobbyCode())) {
                return party;
            }
        }
        return null;
    }

    public boolean joinByCode(ServerPlayer player, String code) {
        Party party = findPartyByCode(code);
        // Applies the same capacity-first check as addPlayerToParty, so a full private party
        // returns false.
        if (party == null || party.getMembers().size() >= 10) return false;
        if (playerToParty.containsKey(player.getUUID())) return false;

        party.addMember(player);
        playerToParty.put(player.getUUID(), party);
        return true;
    }

    public boolean removeMember(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        if (party == null) return false;
        // Any member, the leader included, can be removed here without the party being disbanded.
        if (!party.getMembers().contains(player)) return false;

        party.removeMember(player);
        playerToParty.remove(player.getUUID());
        return true;
    }

    public boolean canAcceptOrDecline (ServerPlayer player, String partyName){
        Party party = getParty(player);
        // Returns true only when the player currently belongs to no party.
        return party == null;
    }

    public boolean isLeader(ServerPlayer player) {
        Party party = getParty(player);
        return party != null && party.isLeader(player);
    }

    public Collection<Party> getAllParties() {
        // Returns the map's live values view, so it reflects parties created or removed later.
        return parties.values();
    }

    public boolean hasPendingInvite(ServerPlayer player, String partyName) {
        Party party = parties.get(partyName);
        if (party == null) return false;
        // Unknown party names give false rather than an error.
        return party.isPending(player);
    }

}
