// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}
