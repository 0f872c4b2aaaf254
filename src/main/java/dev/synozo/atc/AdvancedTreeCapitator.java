/*
 * Fells whole trees: when a player breaks a log and a chain of gates passes, it schedules a
 * main-thread task that breaks the other connected logs of the same type, and optionally leaves,
 * then charges the held tool and plays effects. Per-player state lives in three concurrent
 * collections. The listener, the command handler, the quit handler, an async pruning timer and the
 * task all share them. The break handler stamps the cooldown before it schedules the task. The
 * task marks the player as felling for its whole run, so the BlockBreakEvents it fires itself are
 * ignored here. A cancelled TreeCapitatorEvent clears the cooldown stamp.
 */
package dev.synozo.atc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Advanced TreeCapitator
 * <ul>
 *   <li>Thread-safe cooldown management via {@link ConcurrentHashMap}</li>
 *   <li>Config, tree detection and durability each own their class</li>
 * </ul>
 */
public final class AdvancedTreeCapitator extends JavaPlugin
        implements Listener, CommandExecutor, TabCompleter {

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------
    private static AdvancedTreeCapitator instance;

    /**
     * Set in onEnable and null before it runs. The static nested task has no outer reference, so
     * it reaches the plugin through this accessor.
     */
    public static AdvancedTreeCapitator getInstance() { return instance; }

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    /** Player cooldowns: UUID → System.currentTimeMillis() at last trigger */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    /** Players who have disabled TreeCapitator via /atc toggle */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();

    /** Re-entrancy guard — keeps the feller task's own BlockBreakEvents from starting another task */
    private final Set<UUID> breakingTrees = ConcurrentHashMap.newKeySet();

    /**
     * Created once in onEnable. The reload command updates this same object in place, so every
     * holder sees the new values.
     */
    private Config config;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onEnable() {
        // Assigned first so that any task scheduled later can rely on getInstance.
        instance = this;

        // Writes the bundled config.yml only when none exists, so Config always has a file to
        // read.
        saveDefaultConfig();
        config = new Config(this);

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when "atc" is not declared in plugin.yml, so enabling fails at
        // once instead of later.
        Objects.requireNonNull(getCommand("atc")).setExecutor(this);
        Objects.requireNonNull(getCommand("atc")).setTabCompleter(this);

        // Prune expired cooldown entries every ~10 minutes off the main thread
        new BukkitRunnable() {
            @Override public void run() {
                // The cutoff is ten times the cooldown, but never less than 5 seconds. With a 200
                // ms cooldown, 2000 is raised to 5000, so stamps older than 5 s are dropped. The
                // cutoff is never shorter than the cooldown, so no live cooldown is removed.
                // removeIf on the concurrent map can run while the main thread writes to it.
                long cutoff = System.currentTimeMillis() - Math.max(5000, config.getCooldownMs() * 10L);
                cooldowns.entrySet().removeIf(e -> e.getValue() < cutoff);
            }
        }.runTaskTimerAsynchronously(this, 20 * 60 * 10, 20 * 60 * 10);

        getLogger().info("Advanced TreeCapitator v" + getDescription().getVersion() + " enabled!");
    }

    @Override
    public void onDisable() {
        // Cooldowns and toggles are kept in memory only, so they do not survive a restart.
        cooldowns.clear();
        disabledPlayers.clear();
        getLogger().info("Advanced TreeCapitator disabled.");
    }

    public Config getPluginConfig() { return config; }

    /**
     * Returns the live map. The task removes the player's stamp from it when its event is
     * cancelled.
     */
    public Map<UUID, Long> getCooldowns() { return cooldowns; }

    // Called by TreeCapitatorTask to prevent re-entrancy
    void markFelling(UUID uid)   { breakingTrees.add(uid); }
    /**
     * Called from the task's finally block, so the mark is cleared even if felling throws.
     */
    void unmarkFelling(UUID uid) { breakingTrees.remove(uid); }

    // -------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             String[] args) {
        if (!command.getName().equalsIgnoreCase("atc")) return false;

        // Only a single argument is handled. No arguments, extra arguments or an unknown word all
        // fall through to the usage line.
        if (args.length == 1) {
            switch (args[0].toLowerCase()) {
                case "reload" -> {
                    if (!sender.hasPermission("advancedtreecapitator.admin")) {
                        sender.sendMessage("§c[ATC] You don't have permission to do that.");
                        return true;
                    }
                    // Rereads the file into the existing Config, so the next block break already
                    // uses the new values.
                    config.reload();
                    sender.sendMessage("§a[ATC] §fConfiguration reloaded.");
                    return true;
                }
                case "toggle" -> {
                    if (sender instanceof Player player) {
                        if (!player.hasPermission("advancedtreecapitator.use")) {
                            player.sendMessage("§c[ATC] You don't have permission to use TreeCapitator.");
                            return true;
                        }
                        // remove returns true only if the player had opted out, so one call both
                        // tests and flips the state. Otherwise the player is added, which disables
                        // felling.
                        if (disabledPlayers.remove(player.getUniqueId())) {
                            player.sendMessage("§a[ATC] §fTreeCapitator §aENABLED§f.");
                        } else {
                            disabledPlayers.add(player.getUniqueId());
                            player.sendMessage("§a[ATC] §fTreeCapitator §cDISABLED§f.");
                        }
                        return true;
                    }
                    sender.sendMessage("§c[ATC] This command is player-only.");
                    return true;
                }
            }
        }
        // Returns true even here, so Bukkit does not also print the plugin.yml usage text.
        sender.sendMessage("§e[ATC] §fUsage: /atc <reload|toggle>");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      String[] args) {
        // Offers only the subcommands the sender holds permission for.
        if (args.length == 1) {
            List<String> list = new ArrayList<>();
            if (sender.hasPermission("advancedtreecapitator.use"))  list.add("toggle");
            if (sender.hasPermission("advancedtreecapitator.admin")) list.add("reload");
            return list;
        }
        return Collections.emptyList();
    }

    // -------------------------------------------------------------------------
    // Event: player leaves → clean up state
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops every trace of the player. A rejoining player starts enabled, with no cooldown and
        // no felling mark.
        UUID uid = event.getPlayer().getUniqueId();
        disabledPlayers.remove(uid);
        cooldowns.remove(uid);
        breakingTrees.remove(uid);
    }

    // -------------------------------------------------------------------------
    // Event: block break → feller
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Master switch from config, checked before any per-player work.
        if (!config.isEnabled()) return;

        Player player = event.getPlayer();
        Block  block  = event.getBlock();

        // ---- Permission gate ----
        if (!player.hasPermission("advancedtreecapitator.use")) return;

        // ---- Disable-toggle gate ----
        if (disabledPlayers.contains(player.getUniqueId())) return;

        // ---- Re-entrancy guard (our own feller task) ----
        if (breakingTrees.contains(player.getUniqueId())) return;

        // ---- World gate ----
        if (!config.isWorldAllowed(block.getWorld())) return;

        // ---- Sneak gate ----
        if (config.isRequireSneak() && !player.isSneaking()) return;

        // ---- Tool gate ----
        ItemStack tool = player.getInventory().getItemInMainHand();
        // With require-axe on, "axe" means any material in the configured tool whitelist.
        if (config.isRequireAxe() && !isAxe(tool)) return;

        // ---- Block type gate ----
        Material logType  = block.getType();
        // The task runs on a later tick, after the broken block is gone. Type and data are
        // therefore captured now, for the search and for the particles.
        BlockData logData = block.getBlockData();
        if (!config.isLog(logType)) return;

        // ---- Cooldown gate ----
        UUID uid  = player.getUniqueId();
        long now  = System.currentTimeMillis();
        Long last = cooldowns.get(uid);
        // Example: cooldown 200, last stamp at 1000. At now=1150, 150 < 200 so the break stays
        // vanilla. At now=1200 it proceeds. A cooldown of 0 never blocks.
        if (last != null && (now - last) < config.getCooldownMs()) return;
        // Stamped before the task runs, so rapid breaks in the same tick cannot schedule a second
        // task.
        cooldowns.put(uid, now);

        // ---- Snapshot tool and slot before scheduling the task ----
        int toolSlot = player.getInventory().getHeldItemSlot();
        // runTask queues the task for the main thread after this event returns. The slot and stack
        // let the task detect a tool swap with isSimilar.
        new TreeCapitatorTask(player, toolSlot, block, logType, logData, tool).runTask(this);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private boolean isAxe(ItemStack item) {
        // An empty hand or air is never a tool. Otherwise only whitelist membership counts.
        if (item == null || item.getType().isAir()) return false;
        return config.getToolWhitelist().contains(item.getType());
    }

    /** Choose the most specific wood-break sound for the log type. */
    private static Sound fellSound(Material logType) {
        // Matches by enum-name prefix. CRIMSON_STEM gives the nether wood sound, BAMBOO_BLOCK
        // gives bamboo, and OAK_LOG falls through to the generic wood sound.
        String name = logType.name();
        if (name.startsWith("CRIMSON_") || name.startsWith("WARPED_")) {
            return Sound.BLOCK_NETHER_WOOD_BREAK;
        }
        if (name.startsWith("BAMBOO_")) {
            return Sound.BLOCK_BAMBOO_WOOD_BREAK;
        }
        return Sound.BLOCK_WOOD_BREAK;
    }

    // =========================================================================
    // TreeCapitatorTask — BukkitRunnable with runTask() to stay on main thread
    // =========================================================================

    private static class TreeCapitatorTask extends BukkitRunnable {

        private final Player        player;
        private final int           toolSlot;   // snapshot at break time
        private final Block         startBlock;
        /**
         * The search only follows blocks of this exact type.
         */
        private final Material      logType;
        /**
         * Used only as the texture of the particle burst.
         */
        private final BlockData     logData;
        private final ItemStack     tool;       // snapshot at break time

        TreeCapitatorTask(Player player, int toolSlot, Block startBlock,
                          Material logType, BlockData logData, ItemStack tool) {
            this.player     = player;
            this.toolSlot   = toolSlot;
            this.startBlock = startBlock;
            this.logType    = logType;
            this.logData    = logData;
            this.tool       = tool;
        }

        /**
         * The try/finally matters. Without the unmark, a throw in doFell would leave the player
         * ignored by onBlockBreak until they quit.
         */
        @Override
        public void run() {
            // Runs on the main thread (scheduled with runTask)
            AdvancedTreeCapitator plugin = AdvancedTreeCapitator.getInstance();
            // Marked before any block is broken, so the BlockBreakEvents that doFell fires hit the
            // re-entrancy gate instead of starting new tasks.
            plugin.markFelling(player.getUniqueId());
            try {
                doFell(plugin);
            } finally {
                plugin.unmarkFelling(player.getUniqueId());
            }
        }

        private void doFell(AdvancedTreeCapitator plugin) {
            // The player may have left between scheduling and this tick. The quit handler has
            // already cleared their state.
            if (!player.isOnline()) return;

            // Settings are read when the task runs, so a reload in between applies.
            Config cfg = plugin.getPluginConfig();

            // ---- Find logs ----
            Set<Block> logsToBreak = TreeFinder.findLogs(
                    startBlock, logType,
                    cfg.getMaxBlocks(),
                    cfg.getMaxHorizontalDistance(),
                    cfg.getMaxDistance());

            // ---- Find leaves (also needed for require-leaves) ----
            Set<Block> leavesToBreak = new HashSet<>();
            // Leaves are searched around the found logs whenever either option needs them.
            // Otherwise the set stays empty.
            if (cfg.isBreakLeaves() || cfg.isRequireLeaves()) {
                leavesToBreak = TreeFinder.findLeaves(logsToBreak);
            }

            // ---- Require-leaves check ----
            if (cfg.isRequireLeaves() && leavesToBreak.isEmpty()
                    && TreeFinder.isOverworldLog(logType)) {
                // Only applies to types that TreeFinder.isOverworldLog accepts. Other log types
                // are felled even with no leaves found.
                return; // standing log — no leaves detected
            }

            // ---- Durability check (logs only — leaves tracked separately) ----
            Set<Block> trimmedLogs = logsToBreak;
            boolean wasTrimmed = false;

            // Trimming only happens when the slot still holds a stack similar to the one used at
            // break time. After a swap, the full set is kept.
            if (cfg.isDamageAxe() && tool != null && !tool.getType().isAir()) {
                ItemStack currentTool = player.getInventory().getItem(toolSlot);
                if (currentTool != null && currentTool.isSimilar(tool)) {
                    int remaining    = DurabilityHandler.getRemaining(currentTool);
                    int maxExtra     = DurabilityHandler.calcMaxExtraBreaks(
                            currentTool, remaining, cfg.getDamageMultiplier());

                    // The start block is not counted because the game already breaks it. Example:
                    // 30 logs and maxExtra 20, so 29 > 20 and the set becomes the start block plus
                    // the first 20 others in iteration order.
                    if ((logsToBreak.size() - 1) > maxExtra) {
                        trimmedLogs = new LinkedHashSet<>();
                        wasTrimmed  = true;
                        int extraCount = 0;
                        for (Block b : logsToBreak) {
                            // The start block is always kept and does not use up the maxExtra
                            // allowance.
                            if (b.equals(startBlock)) {
                                trimmedLogs.add(b);
                            } else if (extraCount < maxExtra) {
                                trimmedLogs.add(b);
                                extraCount++;
                            }
                        }
                    }
                }
            }

            // If trimmed due to durability, don't break leaves
            Set<Block> finalLeaves = (!wasTrimmed && cfg.isBreakLeaves())
                    ? leavesToBreak : new HashSet<>();

            // ---- Fire TreeCapitatorEvent ----
            TreeCapitatorEvent tcEvent = new TreeCapitatorEvent(player, trimmedLogs, finalLeaves);
            // The event wraps these sets read-only. Listeners can inspect or cancel, but cannot
            // edit which blocks break.
            player.getServer().getPluginManager().callEvent(tcEvent);

            if (tcEvent.isCancelled()) {
                // The cooldown stamp is cleared so a cancelled fell does not cost the player a
                // cooldown.
                plugin.getCooldowns().remove(player.getUniqueId());
                return;
            }

            // ---- Break logs ----
            int extraBreaks = 0;
            // Each break fires its own BlockBreakEvent. onBlockBreak receives it but returns at
            // the re-entrancy gate.
            for (Block b : trimmedLogs) {
                if (b.equals(startBlock)) continue; // Minecraft breaks start block

                // Fire per-block BlockBreakEvent so other plugins can intercept
                BlockBreakEvent bbe = new BlockBreakEvent(b, player);
                player.getServer().getPluginManager().callEvent(bbe);
                // Blocks vetoed by other listeners stay in place and are not counted, so they cost
                // no durability.
                if (bbe.isCancelled()) continue;

                // Passing the tool makes drops follow its enchantments.
                b.breakNaturally(tool); // drops as if mined with the tool
                extraBreaks++;
            }

            // ---- Break leaves ----
            int leafBreaks = 0;
            // Same condition as finalLeaves. A trimmed fell breaks no leaves.
            if (cfg.isBreakLeaves() && !wasTrimmed) {
                for (Block leaf : leavesToBreak) {
                    BlockBreakEvent bbe = new BlockBreakEvent(leaf, player);
                    player.getServer().getPluginManager().callEvent(bbe);
                    if (bbe.isCancelled()) continue;

                    leaf.breakNaturally(tool);
                    leafBreaks++;
                }
            }

            // If nothing beyond the start block broke, no durability is charged and no effects
            // play.
            if (extraBreaks == 0 && leafBreaks == 0) return;

            // ---- Apply durability damage ----
            if (cfg.isDamageAxe() && tool != null && !tool.getType().isAir()) {
                // Gets only the counts of blocks actually broken. It looks up the slot again, so a
                // swap during the loop means no damage.
                DurabilityHandler.applyDamage(player, toolSlot, tool,
                        extraBreaks, leafBreaks,
                        cfg.getDamageMultiplier(),
                        cfg.getLeafDurabilityRatio());
            }

            // ---- Particle effect ----
            if (cfg.isParticleEffect()) {
                // Spawns 40 block-texture particles, spread half a block around the centre of the
                // start block.
                startBlock.getWorld().spawnParticle(
                        Particle.BLOCK,
                        startBlock.getLocation().add(0.5, 0.5, 0.5),
                        40, 0.5, 0.5, 0.5,
                        logData);
            }

            // ---- Sound effect ----
            if (cfg.isSoundEffect()) {
                // Volume 1.2 and a lowered pitch of 0.8.
                startBlock.getWorld().playSound(
                        startBlock.getLocation(),
                        fellSound(logType),
                        1.2F, 0.8F);
            }
        }
    }
}
