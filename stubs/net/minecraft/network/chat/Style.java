// Stand-in for Minecraft's chat text (Minecraft is not served by any registry): how a part looks
// and what clicking it does. The console shows no formatting, so only the click action is kept.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public Style withColor(int rgb) {
        return this;
    }

    public Style withBold(Boolean bold) {
        return this;
    }

    public Style withItalic(Boolean italic) {
        return this;
    }

    public Style withObfuscated(Boolean obfuscated) {
        return this;
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(clickEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return this;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
