// Stand-in for Minecraft's status effects (Minecraft is not served by any registry): an effect
// given to a player. The particle and icon flags only change what a client draws, so they are not
// kept.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() {
        return effect;
    }

    @Override
    public String toString() {
        return effect.getDescriptionId() + " x " + duration + ", amplifier " + amplifier;
    }
}
