// Stand-in for Cobblemon's EventObservable: an observable of events; post runs every subscriber (canceled
// events still reach later subscribers, which check isCanceled themselves) and hands the event back.
package com.cobblemon.mod.common.api.reactive;

public class EventObservable<T> extends SimpleObservable<T> {
    public T post(T event) {
        emit(event);
        return event;
    }
}
