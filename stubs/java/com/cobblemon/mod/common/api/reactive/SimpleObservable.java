// Stand-in for Cobblemon's SimpleObservable: handlers called in priority order (HIGHEST first, then
// subscription order) each time a value is emitted.
package com.cobblemon.mod.common.api.reactive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.cobblemon.mod.common.api.Priority;

public class SimpleObservable<T> {
    private final List<ObservableSubscription<T>> subscriptions = new CopyOnWriteArrayList<>();

    public ObservableSubscription<T> subscribe(Consumer<T> handler) {
        return subscribe(Priority.NORMAL, handler);
    }

    public synchronized ObservableSubscription<T> subscribe(Priority priority, Consumer<T> handler) {
        ObservableSubscription<T> subscription = new ObservableSubscription<>(priority, handler);
        int index = 0;
        while (index < subscriptions.size() && subscriptions.get(index).getPriority().compareTo(priority) <= 0) index++;
        subscriptions.add(index, subscription);
        return subscription;
    }

    @SafeVarargs
    public final void emit(T... values) {
        for (T value : values) {
            for (ObservableSubscription<T> subscription : new ArrayList<>(subscriptions)) subscription.handle(value);
        }
    }
}
