// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class. The server calls init once it has created it, then setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    /** Copies the config.yml inside the plug-in's jar to its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            // A jar without config.yml is skipped silently here; Bukkit throws.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Reads only the data folder's file; Bukkit also sets the jar's config.yml as defaults, so
     * here a missing key gives the caller's default instead.
     */
    public void reloadConfig() { config = FileConfiguration.load(new File(dataFolder, "config.yml")); }
}
