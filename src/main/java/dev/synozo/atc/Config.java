/*
 * Reads config.yml into typed fields, clamping each number to a fixed range and turning material
 * names into Material values. It exposes them through getters plus world and log-type checks. The
 * constructor loads at once, and reload() rereads the file and overwrites every field in place, so
 * holders of this object see new values without fetching it again.
 */
package dev.synozo.atc;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Configuration loader and accessor.
 * Only reads and exposes plugin configuration values.
 */
public class Config {

    /**
     * Source of the FileConfiguration and of the logger used for warnings about bad names.
     */
    private final JavaPlugin plugin;

    // --- Settings ---
    private boolean enabled;
    private boolean requireAxe;
    private boolean requireSneak;
    private boolean damageAxe;
    private double  damageMultiplier;
    private int     maxBlocks;
    private int     cooldownMs;
    private boolean breakLeaves;
    private boolean particleEffect;
    private boolean soundEffect;
    private boolean requireLeaves;
    private int     leafDurabilityRatio;
    private int     maxHorizontalDistance;
    private int     maxDistance;

    private Set<String>   whitelistWorlds;
    private Set<String>   blacklistWorlds;
    private Set<Material> logTypes;
    private Set<Material> toolWhitelist;

    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
        // Loads immediately, so a new Config is never half-filled.
        reload();
    }

    public void reload() {
        // reloadConfig rereads the file from disk. getConfig alone would return the values already
        // cached.
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        enabled                = cfg.getBoolean("enabled",                true);
        requireAxe             = cfg.getBoolean("require-axe",            true);
        requireSneak           = cfg.getBoolean("require-sneak",          true);
        damageAxe              = cfg.getBoolean("damage-axe",             true);
        breakLeaves            = cfg.getBoolean("break-leaves",           false);
        particleEffect         = cfg.getBoolean("particle-effect",        true);
        soundEffect            = cfg.getBoolean("sound-effect",           true);
        requireLeaves          = cfg.getBoolean("require-leaves",         true);

        // Out-of-range values are pulled to the nearest bound. For example, max-blocks 5000
        // becomes 1000, max-blocks 0 becomes 1, and max-distance 5 becomes 10.
        damageMultiplier       = clampDouble(cfg.getDouble("damage-multiplier",          1.0),  0.1,  10.0);
        maxBlocks              = clamp      (cfg.getInt   ("max-blocks",                 100),  1,    1000);
        leafDurabilityRatio    = clamp      (cfg.getInt   ("leaf-durability-ratio",      10),   1,    1000);
        maxHorizontalDistance  = clamp      (cfg.getInt   ("max-horizontal-distance",    8),    1,    64);
        maxDistance            = clamp      (cfg.getInt   ("max-distance",               50),   10,   200);
        // Read as a long and clamped to 0..60000 before the cast, so the int cast cannot overflow.
        // A value of -50 becomes 0, which means no cooldown.
        cooldownMs             = (int) Math.min(Math.max(cfg.getLong("cooldown-ms", 200), 0), 60_000);

        // A missing key yields an empty list, which places no restriction.
        whitelistWorlds = new HashSet<>(cfg.getStringList("whitelist-worlds"));
        blacklistWorlds = new HashSet<>(cfg.getStringList("blacklist-worlds"));

        logTypes = new HashSet<>();
        // Names are uppercased, so "oak_log" matches OAK_LOG. Unknown names are logged and
        // skipped. An empty list makes isLog false for every material.
        for (String name : cfg.getStringList("log-types")) {
            try {
                logTypes.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid log type in config: " + name);
            }
        }

        toolWhitelist = new HashSet<>();
        for (String name : cfg.getStringList("tool-whitelist")) {
            try {
                toolWhitelist.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid tool type in config: " + name);
            }
        }
    }

    // --- Accessors ---
    public boolean isEnabled()               { return enabled; }
    public boolean isRequireAxe()            { return requireAxe; }
    public boolean isRequireSneak()          { return requireSneak; }
    public boolean isDamageAxe()             { return damageAxe; }
    public double  getDamageMultiplier()     { return damageMultiplier; }
    public int     getMaxBlocks()            { return maxBlocks; }
    public int     getCooldownMs()           { return cooldownMs; }
    public boolean isBreakLeaves()           { return breakLeaves; }
    public boolean isParticleEffect()        { return particleEffect; }
    public boolean isSoundEffect()           { return soundEffect; }
    public boolean isRequireLeaves()         { return requireLeaves; }
    public int     getLeafDurabilityRatio()  { return leafDurabilityRatio; }
    public int     getMaxHorizontalDistance(){ return maxHorizontalDistance; }
    public int     getMaxDistance()          { return maxDistance; }
    /**
     * Returns the live set built by the last reload.
     */
    public Set<Material> getToolWhitelist()  { return toolWhitelist; }

    public boolean isWorldAllowed(World world) {
        String name = world.getName();
        // A non-empty whitelist decides alone and the blacklist is then ignored. With whitelist
        // [world] and blacklist [world], "world" is still allowed.
        if (!whitelistWorlds.isEmpty()) return whitelistWorlds.contains(name);
        if (!blacklistWorlds.isEmpty()) return !blacklistWorlds.contains(name);
        return true;
    }

    public boolean isLog(Material material) {
        return logTypes.contains(material);
    }

    /**
     * Keeps val within [min, max]. For example, clamp(0, 1, 1000) gives 1.
     */
    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    private static double clampDouble(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }
}
