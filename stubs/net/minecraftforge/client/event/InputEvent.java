// Stand-in for Forge's client events (not served by any registry): input from the player's client.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /**
     * Posted after a key press has been counted on the key mapping bound to that key.
     */
    public static class Key extends InputEvent {
    }
}
