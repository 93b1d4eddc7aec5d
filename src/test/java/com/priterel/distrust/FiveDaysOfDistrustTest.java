/*
 * Checks the mod's bootstrap on its own. The test builds the mod through a fresh loading context,
 * posts common setup while stderr is captured, and looks for the setup log line. It then starts
 * two separate servers with ServerStartingEvent and checks that each one can run /mafia party
 * create. This shows that the commands are registered on every started server, not only the first
 * one.
 */
package com.priterel.distrust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

class FiveDaysOfDistrustTest {
    @Test
    void loadingLogsSetupAndEveryStartedServerGetsTheCommands() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The setup line is expected on stderr, so stderr is replaced with a UTF-8 buffer; the
        // finally block restores it even if construction or setup throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
            context.construct(FiveDaysOfDistrust::new);
            context.getModEventBus().post(new FMLCommonSetupEvent());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Five Days of Distrust mod setup complete."), log::toString);

        // Each server gets its own room name because creating a lobby with a name that is already
        // taken is refused.
        for (String room : new String[] {"j1first", "j1second"}) {
            MinecraftServer server = new MinecraftServer();
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            ServerPlayer player = new ServerPlayer(server, "p");
            // The command runs directly on the test thread here, whereas Host.run submits it to
            // the server thread.
            assertEquals(1, server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/mafia party create " + room));
            Host.assertGot(player, "Комната " + room + " была успешно создана!");
        }
    }
}
