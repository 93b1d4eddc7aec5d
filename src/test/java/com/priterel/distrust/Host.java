/*
 * Lets tests join named players, run commands as those players or from the console, and build
 * lobbies by replaying the real party commands. Each player's received() list holds everything the
 * player was sent, as lines such as "chat: …", "subtitle: …" or "failure: …". The static got,
 * assertGot and awaitGot helpers search those lines by substring. When a check fails, the helpers
 * report the last 15 lines.
 */
package com.priterel.distrust;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Test helper: the mod loaded once as the host loads it, and a new server started through it for
 * each Host. Commands run on that server's thread, as typed chat does in the game.
 */
public class Host {
    static {
        // The static block runs once, the first time Host is used, so every test class in the JVM
        // shares one constructed mod; common setup, client setup and key-mapping registration are
        // posted in that order.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        context.construct(FiveDaysOfDistrust::new);
        context.getModEventBus().post(new FMLCommonSetupEvent());
        context.getModEventBus().post(new FMLClientSetupEvent());
        context.getModEventBus().post(new RegisterKeyMappingsEvent());
    }

    public final MinecraftServer server = new MinecraftServer();

    public Host() {
        // Posting ServerStartingEvent lets the mod's listeners register their commands on this
        // server; without it, commands such as /mafia would be unknown here.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, name);
        // Placing the player puts them in this server's player list, which op() and name lookups
        // use.
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public int run(ServerPlayer player, String command) {
        // submit queues the command on the server thread and join blocks the test until it has
        // run; the tests see 1 for success and 0 for the refusals they check.
        return server.submit(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command)).join();
    }

    /**
     * What the console printed for the command.
     */
    public String runFromConsole(String command) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The console source's feedback is printed to System.out, so System.out is swapped for a
        // buffer; the finally block restores it.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // executeBlocking waits for the command to finish, so all of its output is captured
            // before the stream is restored.
            server.executeBlocking(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * A lobby made through the commands: the leader creates it, invites each member, each accepts.
     */
    public void lobby(String name, ServerPlayer leader, ServerPlayer... members) {
        // Each member is invited and accepts before the next one is invited; the results are not
        // checked, so a refused step only shows up in later assertions.
        run(leader, "/mafia party create " + name);
        for (ServerPlayer member : members) {
            run(leader, "/mafia party invite " + member.getName().getString());
            run(member, "/mafia party accept " + name);
        }
    }

    public static boolean got(ServerPlayer player, String text) {
        // The text may match anywhere in a line, so a short text such as "изгнан" matches any line
        // that contains it.
        return player.received().stream().anyMatch(line -> line.contains(text));
    }

    public static void assertGot(ServerPlayer player, String text) {
        assertTrue(got(player, text), () -> "no \"" + text + "\" in " + tail(player.received()));
    }

    public static void awaitGot(ServerPlayer player, String text, int seconds) throws InterruptedException {
        // Polls every 100 ms until the deadline; seconds is multiplied by 1000L so the product is
        // a long. With 0 seconds the loop never checks and fails at once.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (got(player, text)) {
                return;
            }
        }
        fail("no \"" + text + "\" within " + seconds + " s in " + tail(player.received()));
    }

    private static List<String> tail(List<String> lines) {
        // Keeps at most the last 15 lines; Math.max keeps the start at 0 for shorter lists, for
        // example 4 lines gives subList(0, 4).
        return lines.subList(Math.max(0, lines.size() - 15), lines.size());
    }
}
