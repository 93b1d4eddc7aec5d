// Stand-in for Minecraft's entities (Minecraft is not served by any registry): what a command
// source can be besides the console. Players are the only entities here.
package net.minecraft.world.entity;

public abstract class Entity {
}
