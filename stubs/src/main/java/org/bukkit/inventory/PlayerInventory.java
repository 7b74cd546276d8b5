// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.inventory;

/** 36 storage slots (hotbar first), 4 armour slots and the off hand; an empty slot is null. */
public class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public synchronized ItemStack[] getStorageContents() { return storage.clone(); }
    public synchronized ItemStack[] getArmorContents() { return armor.clone(); }
    public synchronized ItemStack getItemInOffHand() { return offHand; }
    /**
     * Takes only storage slots 0 to 35; Bukkit also maps 36 to 40.
     */
    public synchronized void setItem(int slot, ItemStack item) { storage[slot] = item; }
}
