// Stand-in for Minecraft's key bindings (Minecraft is not served by any registry): a press of a
// key counts one click on the mapping bound to that key.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<Integer, KeyMapping> BOUND = new ConcurrentHashMap<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.key = keyCode;
    }

    /**
     * Binds a registered mapping to its key, as the options screen lists it.
     */
    public static void bind(KeyMapping mapping) {
        BOUND.put(mapping.key, mapping);
    }

    /**
     * A key press: counts a click on the mapping bound to that key, if any.
     */
    public static void click(int keyCode) {
        KeyMapping mapping = BOUND.get(keyCode);
        if (mapping != null) {
            mapping.clickCount++;
        }
    }

    /**
     * True once for each counted click.
     */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
