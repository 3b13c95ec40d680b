// Stand-in for Fabric API's event: the listeners registered, in order, for the host to call.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {

    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Called by the host at each start, so that one JVM can start many hosts. */
    public void clear() {
        listeners.clear();
    }
}
