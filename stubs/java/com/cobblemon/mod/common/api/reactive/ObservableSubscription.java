// Stand-in for Cobblemon's ObservableSubscription: one handler registered on an observable.
package com.cobblemon.mod.common.api.reactive;

import java.util.function.Consumer;

import com.cobblemon.mod.common.api.Priority;

/**
 * There is no unsubscribe here, unlike Cobblemon, so handlers stay registered.
 */
public class ObservableSubscription<T> {
    private final Priority priority;
    private final Consumer<T> handler;

    ObservableSubscription(Priority priority, Consumer<T> handler) {
        this.priority = priority;
        this.handler = handler;
    }

    public Priority getPriority() { return priority; }

    void handle(T value) { handler.accept(value); }
}
