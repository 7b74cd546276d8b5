// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit;

/**
 * Only these materials exist here, unlike Bukkit's full list.
 */
public enum Material { AIR, STONE, DIRT, OAK_LOG, TORCH, BREAD, DIAMOND, IRON_INGOT, DIAMOND_SWORD }
