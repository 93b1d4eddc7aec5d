/*
 * Holds one party's state: its name, fixed leader, member list capped at 10, and the UUIDs of
 * invited players. Private parties also get a random 5-character lobby code at construction.
 * Membership is tested by ServerPlayer equality through the list, while invites and leadership are
 * tested by UUID. PartyManager drives these methods and keeps its own lookup maps in step with
 * them.
 */
package com.priterel.distrust.party;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class Party {

    private final String name;
    private final ServerPlayer leader;
    private final List<ServerPlayer> members;
    private final Set<UUID> pendingInvites;
    private final boolean isPrivate;
    private final String lobbyCode;

    /**
     * The leader is added as the first member, so a new party already has size 1 and counts toward
     * the 10-member cap.
     */
    public Party(String name, ServerPlayer leader, boolean isPrivate) {
        this.name = name;
        this.leader = leader;
        this.members = new ArrayList<>();
        this.pendingInvites = new HashSet<>();
        this.isPrivate = isPrivate;
        // Public parties get a null code, so a code lookup can match only private ones.
        this.lobbyCode = isPrivate ? generateLobbyCode() : null;
        this.members.add(leader);
    }

    /**
     * Each of the 5 characters is drawn from 36 symbols, giving 36^5 = 60,466,176 possible codes;
     * nothing here compares the result with other parties' codes.
     */
    private String generateLobbyCode() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        Random rnd = new SecureRandom();

        for (int i = 0; i < 5; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public ServerPlayer getLeader() {
        return leader;
    }

    /**
     * Returns the backing list itself, so changes made by callers alter the party's membership
     * directly.
     */
    public List<ServerPlayer> getMembers() {
        return members;
    }

    public Set<UUID> getPendingInvites() {
        return pendingInvites;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public String getLobbyCode() {
        return lobbyCode;
    }

    /**
     * A duplicate player or an 11th member is skipped silently; e.g. with 10 members the call does
     * nothing. A successful join also drops that player's pending invite.
     */
    public void addMember(ServerPlayer player) {
        if (!members.contains(player) && members.size() < 10) {
            members.add(player);
            pendingInvites.remove(player.getUUID());
        }
    }

    public void removeMember(ServerPlayer player) {
        members.remove(player);
        pendingInvites.remove(player.getUUID());
    }

    public void addPendingInvite(ServerPlayer player) {
        // The invite cap counts only pending invites, separately from members, so a party can hold
        // 10 members and 10 invites at once.
        if (!members.contains(player) && pendingInvites.size() < 10) {
            pendingInvites.add(player.getUUID());
        }
    }

    public void removePendingInvite(ServerPlayer player) {
        pendingInvites.remove(player.getUUID());
    }

    public boolean isPending(ServerPlayer player) {
        return pendingInvites.contains(player.getUUID());
    }

    public boolean isMember(ServerPlayer player) {
        return this.members.contains(player);
    }

    /**
     * Compares by UUID, unlike isMember, which relies on the list's equality check.
     */
    public boolean isLeader(ServerPlayer player) {
        return this.leader.getUUID().equals(player.getUUID());
    }

    /**
     * Removes the leader from the member list too, but the leader field keeps its value.
     */
    public void clear() {
        members.clear();
        pendingInvites.clear();
    }
}
