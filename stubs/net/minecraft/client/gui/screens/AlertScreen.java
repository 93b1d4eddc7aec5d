// Stand-in for Minecraft's alert screen (Minecraft is not served by any registry): a title and a
// message. With nothing drawn there is no button, so the close action is never run here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    private final Component messageText;

    public AlertScreen(Runnable callback, Component title, Component messageText) {
        super(title);
        this.messageText = messageText;
    }

    @Override
    public Component getNarrationMessage() {
        return Component.literal(title.getString() + ". " + messageText.getString());
    }
}
