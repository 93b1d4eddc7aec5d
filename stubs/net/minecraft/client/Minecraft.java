// Stand-in for the Minecraft client (Minecraft is not served by any registry): the player it plays
// as and the screen it shows. A screen that opens prints its text with the player's name.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            System.out.println(player.getName().getString() + " screen: " + screen.getNarrationMessage().getString());
        }
    }
}
