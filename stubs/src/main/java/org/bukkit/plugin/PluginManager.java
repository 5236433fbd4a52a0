// Stand-in for the Paper API (not Paper): registers @EventHandler methods and dispatches events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * A class here; Bukkit's PluginManager is an interface.
 */
public class PluginManager {
    /** One @EventHandler method of a registered listener. */
    public record Handler(Plugin plugin, Listener listener, Method method, Class<? extends Event> eventType,
                          EventHandler info, long order) { }

    private final List<Handler> handlers = new ArrayList<>();
    private long registrations;

    /** Finds the @EventHandler methods of the listener's class and its superclasses (anonymous classes too). */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException when the plugin is not enabled; this
        // registers handlers for any plugin.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, (Class<? extends Event>) m.getParameterTypes()[0], info, registrations++));
            }
        }
    }

    public void unregister(Predicate<Handler> which) { handlers.removeIf(which); }

    /** Priority LOWEST to MONITOR, then registration order; a handler removed during dispatch does not run. */
    public void callEvent(Event event) {
        List<Handler> run = new ArrayList<>();
        for (Handler h : handlers) if (h.eventType().isInstance(event)) run.add(h);
        run.sort(Comparator.comparing((Handler h) -> h.info().priority()).thenComparingLong(Handler::order));
        for (Handler h : run) {
            if (!handlers.contains(h)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        // Only the single plugin the server holds can be found; any other name gives null.
        Plugin p = Bukkit.getServer().getLoadedPlugin();
        return p != null && p.getName().equalsIgnoreCase(name) ? p : null;
    }
}
