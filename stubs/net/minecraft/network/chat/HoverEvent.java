// Stand-in for Minecraft's chat text (Minecraft is not served by any registry): what hovering over a
// part shows. Nothing in this stand-in renders it.
package net.minecraft.network.chat;

public class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
}
