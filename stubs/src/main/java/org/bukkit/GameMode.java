// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
