// Stand-in for Simple Voice Chat's PluginManager: initialises the voice chat plugins and dispatches events
// from its private events map (event class to listeners; a higher priority runs first).
package de.maxhenkel.voicechat.plugins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<Class<?>, List<Object>> events = new ConcurrentHashMap<>();
    private final Map<Object, Integer> priorities = new IdentityHashMap<>();

    public static PluginManager instance() {
        return INSTANCE;
    }

    public void register(VoicechatPlugin plugin, VoicechatServerApi api) {
        plugin.initialize(api);
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
                synchronized (priorities) {
                    priorities.put(onEvent, priority);
                }
                events.computeIfAbsent(eventClass, ignored -> new ArrayList<>()).add(onEvent);
            }
        });
    }

    /** Runs the listeners of the event class; true when the event ends up cancelled. */
    @SuppressWarnings("unchecked")
    public boolean dispatch(Class<?> eventClass, Event event) {
        List<Object> listeners = new ArrayList<>(events.getOrDefault(eventClass, List.of()));
        synchronized (priorities) {
            listeners.sort(Comparator.comparingInt(listener -> -priorities.getOrDefault(listener, 0)));
        }
        for (Object listener : listeners) {
            ((Consumer<Object>) listener).accept(event);
        }
        return event.isCancelled();
    }
}
