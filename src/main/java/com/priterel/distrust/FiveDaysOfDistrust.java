/*
 * Entry point that the mod loader constructs: the constructor attaches listeners to two buses, the
 * mod bus for common setup, client setup and (client only) key registration, and the game bus for
 * server start. When a server starts, the three commands are added to that server's dispatcher.
 * Client setup then subscribes the client handler classes to the game bus.
 */
package com.priterel.distrust;

import com.priterel.distrust.client.ClientEvents;
import com.priterel.distrust.client.Keybinds;
import com.priterel.distrust.command.BunkerSpawnCommand;
import com.priterel.distrust.command.EventStartCommand;
import com.priterel.distrust.command.FddPartyCommand;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(FiveDaysOfDistrust.MOD_ID)
public class FiveDaysOfDistrust
{
    public static final String MOD_ID = "mafia";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FiveDaysOfDistrust() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);

        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
        // RegisterKeyMappingsEvent is posted on the mod bus, and only on the client, where the key
        // classes exist.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FMLJavaModLoadingContext.get().getModEventBus().addListener(Keybinds::registerKeys);
        }
    }

    private void setup(final FMLCommonSetupEvent event) {
        LOGGER.info("Five Days of Distrust mod setup complete.");
    }

    /**
     * Runs for each server that starts, and each command is registered into that server's own
     * dispatcher.
     */
    private void onServerStarting(ServerStartingEvent event) {
        BunkerSpawnCommand.register(event.getServer().getCommands().getDispatcher());
        EventStartCommand.register(event.getServer().getCommands().getDispatcher());
        FddPartyCommand.register(event.getServer().getCommands().getDispatcher());
    }

    private void onClientSetup(final FMLClientSetupEvent event) {
        // Registering a class rather than an instance subscribes only its static @SubscribeEvent
        // methods.
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        MinecraftForge.EVENT_BUS.register(Keybinds.class);
    }
}
