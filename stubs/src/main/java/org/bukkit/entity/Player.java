// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** An online player as a client that has just joined: full health and food, survival mode. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile boolean op;

    public Player(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }
    public String getDisplayName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public double getHealth() { return 20.0; }
    public double getMaxHealth() { return 20.0; }
    public int getFoodLevel() { return 20; }
    /**
     * Experience and level are always zero here; Bukkit reports the player's own.
     */
    public float getExp() { return 0f; }
    public int getLevel() { return 0; }
    public GameMode getGameMode() { return GameMode.SURVIVAL; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always 0 here, unlike Bukkit's measured ping.
     */
    public int getPing() { return 0; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public void sendMessage(String message) { System.out.println("[to " + name + "] " + message); }

    /** Permissions that no plug-in grants default to operators only. */
    @Override
    public boolean hasPermission(String permission) { return op; }
}
