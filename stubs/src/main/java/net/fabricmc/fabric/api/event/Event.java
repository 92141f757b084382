// Stand-in for Fabric API's Event: listeners registered in turn, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** invokerFactory makes the listener that calls every registered one, given their live list. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Forgets every listener of every event, as a new start of the game does. */
    public static void clearAll() {
        for (Event<?> event : ALL) {
            event.listeners.clear();
        }
    }
}
