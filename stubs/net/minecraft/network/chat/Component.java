// Stand-in for Minecraft's chat text (Minecraft is not served by any registry).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /**
     * The plain text of this part and all parts appended to it.
     */
    String getString();
}
