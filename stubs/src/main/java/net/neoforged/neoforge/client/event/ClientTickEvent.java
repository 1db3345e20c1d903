// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ClientTickEvent (Minecraft.tick posts Post).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
