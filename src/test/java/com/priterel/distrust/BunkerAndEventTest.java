/*
 * Exercises the bunker-spawn command and the event start through a new Host per test instance,
 * whose server runs commands typed by named players and records every line each player receives.
 * An operator first stores the bunker point with /setbunkerspawn, and /event start then assigns
 * roles that EventStartCommand keeps by player UUID and later moves the players to that point. The
 * role-screen test drives the client side directly: it swaps in a LocalPlayer and posts a key
 * input event. It relies on the client setup and key-mapping events Host posts when it loads the
 * mod.
 */
package com.priterel.distrust;

import static com.priterel.distrust.Host.assertGot;
import static com.priterel.distrust.Host.awaitGot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priterel.distrust.command.BunkerSpawnCommand;
import com.priterel.distrust.command.EventStartCommand;

import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

class BunkerAndEventTest {
    /**
     * JUnit builds a new instance per test method by default, so each test gets its own Host and
     * server.
     */
    private final Host host = new Host();

    @Test
    void anOperatorStoresTheBunkerPointAtItsPosition() {
        ServerPlayer op = host.join("op");
        ServerPlayer plain = host.join("plain");
        // Only the opped player can use the command; for the plain player it is reported as an
        // unknown command rather than refused with a message.
        host.server.getPlayerList().op(op);
        // Fractional coordinates check that the exact position is stored, not a rounded block
        // position.
        op.setPos(4.5, 65, -2.25);

        host.run(op, "/setbunkerspawn");
        assertGot(op, "chat: Точка спавна бункера успешно установлена!");
        Vec3 spawn = BunkerSpawnCommand.getBunkerSpawn();
        assertEquals(4.5, spawn.x);
        assertEquals(65, spawn.y);
        assertEquals(-2.25, spawn.z);

        host.run(plain, "/setbunkerspawn");
        assertGot(plain, "failure: Unknown command");
        // The console gets past the permission check but is refused because its source is not a
        // player; the refusal shows up in what the console printed.
        assertTrue(host.runFromConsole("/setbunkerspawn").contains("Только игрок может использовать эту команду!"));
    }

    @Test
    void theSaboteurEventGivesRolesAndEndsAtTheBunker() throws InterruptedException {
        ServerPlayer leader = host.join("leader");
        ServerPlayer member = host.join("member");
        host.server.getPlayerList().op(leader);
        leader.setPos(7, 80, 9);
        // The bunker point is set before the event starts because the players are later expected
        // at x 7 and z 9; only x and z are compared.
        host.run(leader, "/setbunkerspawn");
        host.lobby("j3", leader, member);

        // The event is started by the member, not the leader, and still returns 1.
        assertEquals(1, host.run(member, "/event start"));
        // Comparing as sets checks that there is one "Диверсант" and one "Член экипажа" without
        // depending on who got which.
        assertEquals(Set.of("Диверсант", "Член экипажа"),
                Set.of(EventStartCommand.getPlayerRole(leader.getUUID()), EventStartCommand.getPlayerRole(member.getUUID())));
        for (ServerPlayer p : new ServerPlayer[] {leader, member}) {
            // The move to the bunker comes later than the command, so each player is polled for up
            // to 30 s; by then the subtitle with their own role must be present.
            awaitGot(p, "Вы перемещены в бункер. Ивент начался!", 30);
            assertGot(p, "subtitle: " + EventStartCommand.getPlayerRole(p.getUUID()));
            assertEquals(7, p.position().x);
            assertEquals(9, p.position().z);
        }
    }

    @Test
    void theEventNeedsALobby() {
        ServerPlayer loner = host.join("loner");
        // A player outside any lobby gets result 0, a failure message and no role.
        assertEquals(0, host.run(loner, "/event start"));
        assertGot(loner, "failure: Вы не состоите в лобби!");
        assertNull(EventStartCommand.getPlayerRole(loner.getUUID()));
    }

    @Test
    void pressingRShowsTheRoleScreen() {
        ServerPlayer a = host.join("a");
        ServerPlayer b = host.join("b");
        host.lobby("j20", a, b);

        // Before the event the screen says no role is assigned yet; after b starts the event, a's
        // screen shows the role EventStartCommand holds for a.
        press(a);
        assertEquals("Ваша роль. Роль ещё не назначена", Minecraft.getInstance().screen.getNarrationMessage().getString());
        host.run(b, "/event start");
        press(a);
        assertEquals("Ваша роль. " + EventStartCommand.getPlayerRole(a.getUUID()), Minecraft.getInstance().screen.getNarrationMessage().getString());
    }

    /**
     * Clears any open screen so that the assertion reads the screen the key opens. It gives the
     * client player the server player's UUID and name so the role lookup finds that player. It
     * then clicks key code 82 and posts a key input event so that handlers on the Forge event bus
     * see the click.
     */
    private static void press(ServerPlayer player) {
        Minecraft.getInstance().screen = null;
        Minecraft.getInstance().player = new LocalPlayer(player.getUUID(), player.getName().getString());
        KeyMapping.click(82);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
    }
}
