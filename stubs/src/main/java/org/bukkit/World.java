// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
