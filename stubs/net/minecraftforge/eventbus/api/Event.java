// Stand-in for Forge's event bus (not served by any registry): the base of every posted event.
package net.minecraftforge.eventbus.api;

public class Event {
}
