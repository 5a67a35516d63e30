// Stand-in for NeoForge's BusBuilder: makes an event bus. Listeners added as lambdas are matched by the
// parameter type of the lambda: the bus offers each event to each listener and skips a listener whose
// lambda rejects the event type at its cast (a ClassCastException thrown by the lambda class itself). A
// rejected event class is remembered per listener, so the cast fails once per type. A cast compiled hot throws
// without a stack trace; such an exception, from a listener that never accepted that event type, is a mismatch
// too, so the bus does not depend on the JVM keeping traces.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() { return new Bus(); }

    private static final class Bus implements IEventBus {
        private record Listener(Class<?> type, Consumer<Object> consumer, java.util.Set<Class<?>> rejected,
                                java.util.Set<Class<?>> accepted) {
            Listener(Class<?> type, Consumer<Object> consumer) {
                this(type, consumer, java.util.concurrent.ConcurrentHashMap.newKeySet(),
                        java.util.concurrent.ConcurrentHashMap.newKeySet());
            }
        }

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener));
        }

        @Override @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
            listeners.add(new Listener(eventType, (Consumer<Object>) (Consumer<?>) listener));
        }

        /**
         * Whether the exception comes from the listener's own cast of its argument (this listener wants
         * another event type) rather than from its body. The listener's class is hidden, so its frame is
         * shown only with -XX:+ShowHiddenFrames; otherwise the top frame is this bus. A trace-less exception
         * counts as the cast's when the listener never accepted this event type.
         */
        private static boolean rejectedByCast(ClassCastException mismatch, Listener listener, Object event) {
            Consumer<Object> consumer = listener.consumer;
            StackTraceElement[] trace = mismatch.getStackTrace();
            if (trace.length == 0) return !listener.accepted.contains(event.getClass());
            String thrower = trace[0].getClassName();
            return thrower.equals(consumer.getClass().getName())
                    || (thrower.equals(Bus.class.getName()) && trace[0].getMethodName().equals("post"));
        }

        @Override public <T extends Event> T post(T event) {
            for (Listener listener : listeners) {
                if (listener.type != null) {
                    if (listener.type.isInstance(event)) listener.consumer.accept(event);
                    continue;
                }
                if (listener.rejected.contains(event.getClass())) continue;
                try {
                    listener.consumer.accept(event);
                    listener.accepted.add(event.getClass());
                } catch (ClassCastException mismatch) {
                    if (rejectedByCast(mismatch, listener, event)) {
                        listener.rejected.add(event.getClass());
                        continue;
                    }
                    throw mismatch;
                }
            }
            return event;
        }
    }
}
