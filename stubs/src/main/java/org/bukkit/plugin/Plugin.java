// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
}
