// Stand-in for Minecraft's chat text (Minecraft is not served by any registry): the command that
// clicking a part runs.
package net.minecraft.network.chat;

public class ClickEvent {
    private final String value;

    public ClickEvent(Action action, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        RUN_COMMAND
    }
}
