// Stand-in for Forge's mod loader (not served by any registry): the context a mod is constructed
// in, with its own mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.function.Supplier;

public class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> LOADING = new ThreadLocal<>();
    private final IEventBus modEventBus = new EventBus();

    /**
     * The context of the mod being constructed on this thread, null outside construction.
     */
    public static FMLJavaModLoadingContext get() {
        return LOADING.get();
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /**
     * Constructs a mod inside this context, as the loader does.
     */
    public <T> T construct(Supplier<T> constructor) {
        LOADING.set(this);
        try {
            return constructor.get();
        } finally {
            LOADING.remove();
        }
    }
}
