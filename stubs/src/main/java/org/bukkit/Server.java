// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods that Bukkit's real Server interface offers.
 */
public interface Server {
    String getName();
    String getVersion();
    String getMotd();
    int getMaxPlayers();
    double[] getTPS();
    List<World> getWorlds();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Player getPlayer(String name);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
