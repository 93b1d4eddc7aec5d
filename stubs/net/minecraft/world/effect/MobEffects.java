// Stand-in for Minecraft's status effects (Minecraft is not served by any registry): the ones the
// mod uses.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect BLINDNESS = new MobEffect("effect.minecraft.blindness");
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("effect.minecraft.slowness");
}
