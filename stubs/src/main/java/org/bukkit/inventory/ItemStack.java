// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    /** The stand-in's give makes plain stacks: no custom name or other meta. */
    public boolean hasItemMeta() { return false; }
    /**
     * Always null here; Bukkit gives a meta for any item but air.
     */
    public ItemMeta getItemMeta() { return null; }
}
