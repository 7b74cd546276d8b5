// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean hasDisplayName();
    String getDisplayName();
}
