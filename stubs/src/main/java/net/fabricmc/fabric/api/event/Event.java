// Stand-in (stubs/) for the mod loader's API: the listeners registered for one kind of event. The
// stand-in server calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls each listener, in the order registered. */
    public void forEach(Consumer<T> call) {
        listeners.forEach(call);
    }
}
