// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** The top-level keys of a YAML file. */
public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) { this.values = values; }

    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean b ? b : def; }

    public double getDouble(String path, double def) { return number(path, def).doubleValue(); }

    public int getInt(String path, int def) { return number(path, def).intValue(); }

    public long getLong(String path, long def) { return number(path, def).longValue(); }

    /** Empty when the key is missing. */
    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    private Number number(String path, Number def) { return values.get(path) instanceof Number n ? n : def; }
}
