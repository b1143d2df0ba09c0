// Stand-in for the Paper API: the loaded plug-ins and their event handlers. Handlers run in
// EventPriority order for exactly their event class; with ignoreCancelled, a cancelled event skips
// them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, JavaPlugin plugin) {}

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(JavaPlugin plugin) { plugins.add(plugin); }
    public List<JavaPlugin> getPlugins() { return plugins; }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info, plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /**
     * Paper's callEvent returns nothing; this one hands the same event back.
     */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : List.copyOf(handlers)) {
            // Paper drops a plug-in's handlers when it is disabled; here they stay and run again
            // once it is enabled.
            if (h.method().getParameterTypes()[0] != event.getClass() || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
