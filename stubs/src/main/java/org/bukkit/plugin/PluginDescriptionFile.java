// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml says of it. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream pluginYml) {
        Map<String, Object> map = new Yaml().load(pluginYml);
        this.yaml = map != null ? map : Map.of();
    }

    /**
     * A missing key gives the text "null" here; Bukkit rejects a plugin.yml without name, version
     * or main.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getDescription() { return (String) yaml.get("description"); }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() { return (List<String>) yaml.getOrDefault("authors", List.of()); }

    /** Each declared command with its own settings (usage, description...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }
}
