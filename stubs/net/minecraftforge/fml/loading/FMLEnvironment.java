// Stand-in for Forge's mod loader (not served by any registry): the physical side the game runs on.
// The console host is a client with its own server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
