// Stand-in for Minecraft's client screens (Minecraft is not served by any registry). Nothing is
// drawn: a screen is its title and the text it reads out.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getNarrationMessage() {
        return title;
    }
}
