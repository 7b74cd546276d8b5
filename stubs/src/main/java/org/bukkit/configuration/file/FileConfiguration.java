// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's settings, read by dotted paths such as "panel.port". */
public class FileConfiguration {
    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) { this.root = root; }

    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(Map.of());
        // A read error throws here; Bukkit's YamlConfiguration.loadConfiguration logs it and
        // returns an empty configuration.
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<?, ?> root = new Yaml().load(in);
            return new FileConfiguration(root != null ? root : Map.of());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }
}
