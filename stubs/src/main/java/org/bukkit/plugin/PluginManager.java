// Stand-in for Bukkit's PluginManager: plugin entries, enabling, and event handlers by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) { return enabled.contains(plugins.get(name)); }

    /** Enables an entry; a JavaPlugin counts as enabled while its onEnable runs, as on the server. */
    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        enabled.add(plugin);
        if (plugin instanceof JavaPlugin java) {
            // Only runtime exceptions are caught; Bukkit catches any Throwable thrown while
            // enabling.
            try {
                java.onEnable();
            } catch (RuntimeException e) {
                java.getLogger().log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        handlers.removeIf(h -> h.plugin == plugin);
        if (plugin instanceof JavaPlugin java) java.onDisable();
    }

    /**
     * No enabled check is made, unlike Bukkit, which throws when a disabled plugin registers a
     * listener.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info, plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event) || (h.info.ignoreCancelled() && event.isCancelled())) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                ((JavaPlugin) h.plugin).getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), cause);
            }
        }
    }
}
