/*
 * Keeps each party's current game phase in a name-keyed map and tells every member when it
 * changes; parties with no stored phase read as day.
 */
package com.priterel.distrust.mafia;

import com.priterel.distrust.party.Party;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PhaseManager {
    private static final Map<String, String> partyPhases = new HashMap<>();

    public static void setPhase(Party party, String phase) {
        partyPhases.put(party.getName(), phase);
        broadcastPhase(party, phase);
    }

    public static String getPhase(Party party) {
        // A party with no entry yet reports "day", so the first setPhase call is the only way to
        // get any other value.
        return partyPhases.getOrDefault(party.getName(), "day");
    }

    private static void broadcastPhase(Party party, String phase) {
        for (ServerPlayer p : party.getMembers()) {
            // Only the exact string "day" gets the first label, so "DAY" or any other value is
            // announced with the second label.
            p.sendSystemMessage(Component.literal("Фаза сменена на: " + ("day".equals(phase) ? "День" : "Ночь")));
        }
    }
}
