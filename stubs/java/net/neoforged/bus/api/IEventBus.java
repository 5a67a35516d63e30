// Stand-in for NeoForge's IEventBus: listeners subscribe by the event type of their parameter.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);
    <T extends Event> T post(T event);
}
