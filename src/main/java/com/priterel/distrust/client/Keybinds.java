/*
 * Defines one client key that opens a dialog showing the player's role. The key is registered
 * through RegisterKeyMappingsEvent, and each key input event checks it for a press. The role is
 * read from a static map in the event command, so a role appears only when that map, in the same
 * process, holds this player's UUID.
 */
package com.priterel.distrust.client;

import com.priterel.distrust.command.EventStartCommand;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class Keybinds {

    /**
     * The category string puts the key in the inventory group of the controls screen.
     */
    public static final KeyMapping OPEN_ROLE_GUI = new KeyMapping("key.fivedaysdistrust.open_role_gui", 82 /* R */, "key.categories.inventory");

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_ROLE_GUI);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        // consumeClick is evaluated first, so a pending press is used up even when there is no
        // player. The dialog's callback sets no screen, which closes it.
        if (OPEN_ROLE_GUI.consumeClick() && minecraft.player != null) {
            String role = EventStartCommand.getPlayerRole(minecraft.player.getUUID());
            minecraft.setScreen(new AlertScreen(() -> minecraft.setScreen(null), Component.literal("Ваша роль"),
                    Component.literal(role != null ? role : "Роль ещё не назначена")));
        }
    }
}
