// Stand-in for Forge's event bus (not served by any registry).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * The event type is read from the listener's own generic type.
     */
    <T extends Event> void addListener(Consumer<T> consumer);

    /**
     * A Class subscribes its static @SubscribeEvent methods, an object its instance ones, each by
     * its parameter type.
     */
    void register(Object target);

    /**
     * Calls every listener whose event type the event is an instance of.
     */
    void post(Event event);
}
