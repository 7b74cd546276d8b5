// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any server already set, where Bukkit refuses a second one.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
}
