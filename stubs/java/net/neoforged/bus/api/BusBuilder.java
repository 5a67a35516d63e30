// Stand-in for NeoForge's BusBuilder: makes an event bus. Listeners added as lambdas are matched by the
// parameter type of the lambda: the bus offers each event to each listener and skips a listener whose
// lambda rejects the event type at its cast (a ClassCastException thrown by the lambda class itself). The JVM
// drops the stack trace of such an exception once the cast is compiled hot, unless it runs with
// -XX:-OmitStackTraceInFastThrow (as the start command and the tests do).
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() { return new Bus(); }

    private static final class Bus implements IEventBus {
        private record Listener(Class<?> type, Consumer<Object> consumer) { }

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
         * shown only with -XX:+ShowHiddenFrames; otherwise the top frame is this bus.
         */
        private static boolean rejectedByCast(ClassCastException mismatch, Consumer<Object> consumer) {
            StackTraceElement[] trace = mismatch.getStackTrace();
            if (trace.length == 0) return false;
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
                try {
                    listener.consumer.accept(event);
                } catch (ClassCastException mismatch) {
                    if (rejectedByCast(mismatch, listener.consumer)) continue;
                    throw mismatch;
                }
            }
            return event;
        }
    }
}
