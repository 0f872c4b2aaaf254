/*
 * Loads the plug-in through StandInServer into a new temporary folder before each test, with a
 * sneaking player who holds an iron axe and has the use permission. Each test then drives it by
 * commands, block breaks and ticks, and checks what it leaves behind: messages, values from
 * getPluginConfig, block types, the drops and effects the world records, and the damage on the
 * axe. Settings change through configure, which edits keys of the copied config.yml with write and
 * then reloads from the console. fell breaks a log, runs one tick and counts the drops of that
 * log's type.
 */
package dev.synozo.atc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/** The plug-in as the stand-in server loads it. */
class AdvancedTreeCapitatorTest {
    /**
     * The § pairs are Minecraft colour codes, so these constants match the exact formatted text.
     */
    private static final String USAGE = "§e[ATC] §fUsage: /atc <reload|toggle>";
    private static final String DISABLED = "§a[ATC] §fTreeCapitator §cDISABLED§f.";

    /**
     * JUnit makes a new directory for each test, so each test edits its own config.yml.
     */
    @TempDir Path folder;
    private StandInServer server;
    private AdvancedTreeCapitator plugin;
    private final StandInWorld world = new StandInWorld("world");
    /**
     * damage() reads this same object, so the tests expect the plug-in to charge the stack in the
     * main hand.
     */
    private final ItemStack axe = new ItemStack(Material.IRON_AXE);
    private StandInPlayer player;

    @BeforeEach
    void enable() throws Exception {
        server = new StandInServer(folder.toFile());
        plugin = (AdvancedTreeCapitator) server.load(getClass().getClassLoader());
        // Alex gets only the use permission: enough to toggle, not to reload.
        player = new StandInPlayer(server, "Alex", "advancedtreecapitator.use");
        // Sneaking and holding an axe are two of the gates; every test starts with both met.
        player.setSneaking(true);
        player.setItemInMainHand(axe);
    }

    // ---- Commands and config ----

    @Test
    void enablingWritesTheConfigAndAtcAnswersWithItsUsage() {
        assertTrue(Files.exists(folder.resolve("AdvancedTreeCapitator/config.yml")));
        // Both a bare atc and an unknown subcommand answer with the usage line.
        server.dispatch(player, "atc");
        server.dispatch(player, "atc chop");
        assertEquals(List.of(USAGE, USAGE), player.messages);
    }

    @Test
    void toggleSwitchesOffAndOnForPlayersWithPermissionOnly() {
        server.dispatch(player, "atc toggle");
        server.dispatch(player, "atc toggle");
        assertEquals(List.of(DISABLED, "§a[ATC] §fTreeCapitator §aENABLED§f."), player.messages);

        // Sam has no permissions, so his toggle is refused.
        StandInPlayer stranger = new StandInPlayer(server, "Sam");
        server.dispatch(stranger, "atc toggle");
        assertEquals(List.of("§c[ATC] You don't have permission to use TreeCapitator."), stranger.messages);

        // The console's reply is caught from System.out; finally restores the stream even if
        // dispatch throws.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console));
        try {
            server.dispatch(server.console, "atc toggle");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("This command is player-only."));
    }

    @Test
    void reloadAppliesTheEditedConfigForAdminsOnly() throws IOException {
        configure("max-blocks: 7");
        assertEquals(7, plugin.getPluginConfig().getMaxBlocks());

        // The file now says 9, but Alex may not reload, so the live value stays 7.
        write("max-blocks: 9");
        server.dispatch(player, "atc reload");
        assertEquals(List.of("§c[ATC] You don't have permission to do that."), player.messages);
        assertEquals(7, plugin.getPluginConfig().getMaxBlocks());
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        // Alex may only toggle; the console also gets reload, after toggle.
        assertEquals(List.of("toggle"), server.tabComplete(player, "atc "));
        assertEquals(List.of("toggle", "reload"), server.tabComplete(server.console, "atc "));
    }

    @Test
    void quittingDropsTheToggle() {
        // The second answer is DISABLED again, so quitting put Alex back to enabled.
        server.dispatch(player, "atc toggle");
        server.quit(player);
        server.dispatch(player, "atc toggle");
        assertEquals(List.of(DISABLED, DISABLED), player.messages);
    }

    @Test
    void configPinsValuesToBoundsPrefersTheWhitelistAndSkipsUnknownLogTypes() throws IOException {
        // Only WARNING records are kept, so other log lines from the reload don't count.
        List<String> warnings = new ArrayList<>();
        Logger logger = plugin.getLogger();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) warnings.add(record.getMessage());
            }

            @Override public void flush() { }

            @Override public void close() { }
        };
        // Logger.getLogger gives the same logger for a name, so the handler is removed in finally
        // to keep it from outliving this test.
        logger.addHandler(handler);
        try {
            configure("max-blocks: 5000", "max-distance: 5", "cooldown-ms: 90000", "damage-multiplier: 0",
                    "whitelist-worlds: [world]", "blacklist-worlds: [world, nether]", "log-types: [oak_log, PALM_LOG]");
        } finally {
            logger.removeHandler(handler);
        }
        Config config = plugin.getPluginConfig();
        // Each value ends at the bound it crossed: 5000 becomes 1000, 5 becomes 10, 90000 becomes
        // 60000, 0 becomes 0.1.
        assertEquals(1000, config.getMaxBlocks());
        assertEquals(10, config.getMaxDistance());
        assertEquals(60_000, config.getCooldownMs());
        assertEquals(0.1, config.getDamageMultiplier());
        // world is blacklisted too yet allowed, so the whitelist wins.
        assertTrue(config.isWorldAllowed(world));
        assertFalse(config.isWorldAllowed(new StandInWorld("nether")));
        // Lower-case oak_log still matches; PALM_LOG is no Material and gives exactly one warning,
        // named in upper case.
        assertTrue(config.isLog(Material.OAK_LOG));
        assertEquals(List.of("Invalid log type in config: PALM_LOG"), warnings);
    }

    // ---- Felling ----

    @Test
    void breakingTheLowestLogFellsTheTree() {
        // Four logs at y 0 to 3 drop, the leaf above stays, and the axe takes 3 damage, one for
        // each log after the player's own.
        assertEquals(4, fell(tree(0, Material.OAK_LOG, true)));
        for (int y = 0; y < 4; y++) assertEquals(Material.AIR, world.getBlockAt(0, y, 0).getType());
        assertEquals(Material.OAK_LEAVES, world.getBlockAt(0, 4, 0).getType());
        assertEquals(3, damage());
        assertEquals(List.of(Particle.BLOCK, Sound.BLOCK_WOOD_BREAK), world.effects);
    }

    @Test
    void eachGateLeavesOnlyTheBrokenLog() throws IOException {
        // Each gate in turn (not sneaking, empty hand, blacklisted world, toggled off) leaves only
        // the broken log; trees stand 10 apart so one search never reaches the next.
        player.setSneaking(false);
        assertEquals(1, fell(tree(0, Material.OAK_LOG, true)));
        player.setSneaking(true);

        player.setItemInMainHand(null);
        assertEquals(1, fell(tree(10, Material.OAK_LOG, true)));
        player.setItemInMainHand(axe);

        configure("blacklist-worlds: [world]");
        assertEquals(1, fell(tree(20, Material.OAK_LOG, true)));
        configure("blacklist-worlds: []", "cooldown-ms: 60000");

        server.dispatch(player, "atc toggle");
        assertEquals(1, fell(tree(30, Material.OAK_LOG, true)));
        server.dispatch(player, "atc toggle");

        // The tree at 40 falls whole; the one at 50, broken straight after, is held back by the
        // 60000 ms cooldown.
        assertEquals(4, fell(tree(40, Material.OAK_LOG, true)));
        assertEquals(1, fell(tree(50, Material.OAK_LOG, true)));
    }

    @Test
    void requireLeavesSparesBareOverworldLogsOnly() throws IOException {
        configure("cooldown-ms: 0");
        // Bare oak logs count as no tree: only the broken log drops.
        assertEquals(1, fell(tree(0, Material.OAK_LOG, false)));
        // Crimson stems are not overworld logs, so they fall without leaves and play the nether
        // wood sound.
        assertEquals(4, fell(tree(10, Material.CRIMSON_STEM, false)));
        assertEquals(List.of(Particle.BLOCK, Sound.BLOCK_NETHER_WOOD_BREAK), world.effects);
    }

    @Test
    void breakLeavesBreaksThemAndChargesTheAxeByTheRatio() throws IOException {
        configure("break-leaves: true", "leaf-durability-ratio: 5");
        assertEquals(4, fell(tree(0, Material.OAK_LOG, true)));
        assertEquals(5, world.drops.stream().filter(item -> item.getType() == Material.OAK_LEAVES).count());
        assertEquals(Material.AIR, world.getBlockAt(0, 4, 0).getType());
        // Five leaves at a ratio of 5 cost 5 / 5 = 1 point on top of the 3 for logs.
        assertEquals(3 + 1, damage());
    }

    @Test
    void aWornAxeFellsWhatItCanKeepsTheLeavesAndBreaks() throws IOException {
        configure("break-leaves: true");
        // 248 of the iron axe's 250 points are used, so two more logs bring it to 250 and break
        // it.
        Damageable meta = (Damageable) axe.getItemMeta();
        meta.setDamage(248);
        axe.setItemMeta(meta);

        // The player's log and two more drop; the top log and the leaves stay because the axe
        // broke first.
        assertEquals(3, fell(tree(0, Material.OAK_LOG, true)));
        assertEquals(Material.OAK_LOG, world.getBlockAt(0, 3, 0).getType());
        assertEquals(Material.OAK_LEAVES, world.getBlockAt(0, 4, 0).getType());
        assertNull(player.getInventory().getItem(0));
        assertEquals(List.of(Sound.ENTITY_ITEM_BREAK), player.sounds);

        // An unbreakable axe as worn fells the whole tree and takes no damage.
        configure("cooldown-ms: 0");
        // meta still carries damage 248; the broken axe left the hand, so the stack is put back.
        meta.setUnbreakable(true);
        axe.setItemMeta(meta);
        player.setItemInMainHand(axe);
        assertEquals(4, fell(tree(10, Material.OAK_LOG, true)));
        assertEquals(Material.AIR, world.getBlockAt(10, 4, 0).getType());
        assertEquals(248, damage());
        // ItemStack defines no equals here, so this checks slot 0 holds this very object.
        assertEquals(axe, player.getInventory().getItem(0));
    }

    @Test
    void otherPluginsCanCancelTheFellOrOneLog() throws IOException {
        // With a minute's cooldown the second tree falls only if cancelling the first gave the
        // cooldown back.
        configure("cooldown-ms: 60000");
        Block top = world.getBlockAt(10, 3, 0);
        server.registerEvents(new Listener() {
            @EventHandler public void onFell(TreeCapitatorEvent event) {
                event.setCancelled(event.getLogs().contains(world.getBlockAt(0, 1, 0)));
            }

            @EventHandler public void onBreak(BlockBreakEvent event) {
                // Refuses only the top log of the tree at x 10, so the plug-in must ask about each
                // log it breaks.
                event.setCancelled(event.getBlock().equals(top));
            }
        }, plugin);

        assertEquals(1, fell(tree(0, Material.OAK_LOG, true)));
        // The cancelled fell gave the cooldown back, so the next tree falls at once.
        assertEquals(3, fell(tree(10, Material.OAK_LOG, true)));
        assertEquals(Material.OAK_LOG, top.getType());
    }

    @Test
    void treeFinderFollowsOneTreeWithinItsLimits() {
        // Five oak logs up, a diagonal branch to (1, 5, 1) and (2, 6, 2), and a birch log that
        // must not count: 7 oak logs.
        for (int y = 0; y < 5; y++) world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);
        world.getBlockAt(1, 5, 1).setType(Material.OAK_LOG);
        world.getBlockAt(2, 6, 2).setType(Material.OAK_LOG);
        world.getBlockAt(-1, 1, 0).setType(Material.BIRCH_LOG);
        Block start = world.getBlockAt(0, 0, 0);

        Set<Block> logs = TreeFinder.findLogs(start, Material.OAK_LOG, 100, 8, 50);
        assertEquals(start, logs.iterator().next());
        assertEquals(7, logs.size());
        assertTrue(logs.contains(world.getBlockAt(2, 6, 2)));
        // A limit of 3 blocks gives 3; a horizontal reach of 1 drops (2, 6, 2), whose larger of
        // |x| and |z| is 2, leaving 6; a distance of 3 keeps y 0 to 3, since (0, 4, 0) gives 16 >
        // 3 * 3, leaving 4.
        assertEquals(3, TreeFinder.findLogs(start, Material.OAK_LOG, 3, 8, 50).size());
        assertEquals(6, TreeFinder.findLogs(start, Material.OAK_LOG, 100, 1, 50).size());
        assertEquals(4, TreeFinder.findLogs(start, Material.OAK_LOG, 100, 8, 3).size());

        // Seven leaves from x 11 to 17 beside a log at x 10; six steps reach x 16, so x 17 is left
        // out.
        for (int x = 11; x <= 17; x++) world.getBlockAt(x, 0, 0).setType(Material.OAK_LEAVES);
        Set<Block> leaves = TreeFinder.findLeaves(Set.of(world.getBlockAt(10, 0, 0)));
        assertEquals(6, leaves.size());
        assertFalse(leaves.contains(world.getBlockAt(17, 0, 0)));
    }

    // ---- Helpers ----

    /** A column of four logs at x, with five leaves around and above its top when asked; returns the lowest log. */
    private Block tree(int x, Material log, boolean leaves) {
        // The leaves are oak even for stem trees: four around the top log at y 3, one above it.
        for (int y = 0; y < 4; y++) world.getBlockAt(x, y, 0).setType(log);
        if (leaves) {
            for (int[] at : new int[][] {{1, 3, 0}, {-1, 3, 0}, {0, 3, 1}, {0, 3, -1}, {0, 4, 0}}) {
                world.getBlockAt(x + at[0], at[1], at[2]).setType(Material.OAK_LEAVES);
            }
        }
        return world.getBlockAt(x, 0, 0);
    }

    /** The player breaks the log and a tick runs; returns how many blocks of its type dropped. */
    private long fell(Block log) {
        // Read before the break, since the broken log becomes air.
        Material type = log.getType();
        world.drops.clear();
        world.effects.clear();
        server.breakBlock(player, log);
        // One tick runs after the break so work scheduled for it is done before drops are counted.
        server.tick();
        // Only drops of the log's type count, the player's own log included, so leaf drops are
        // left out.
        return world.drops.stream().filter(item -> item.getType() == type).count();
    }

    private int damage() {
        return ((Damageable) axe.getItemMeta()).getDamage();
    }

    /** Sets these "key: value" lines in config.yml and reloads it from the console. */
    private void configure(String... settings) throws IOException {
        write(settings);
        // Sent by the console because Alex may not reload.
        server.dispatch(server.console, "atc reload");
    }

    private void write(String... settings) throws IOException {
        Path file = folder.resolve("AdvancedTreeCapitator/config.yml");
        String yaml = Files.readString(file);
        for (String setting : settings) {
            // With (?m), ^ matches each line start; the key's line and any following "  - item"
            // lines of a block list are replaced by the setting, so a list becomes
            // blacklist-worlds: [world]. A key absent from the file is not added.
            yaml = yaml.replaceAll("(?m)^" + setting.split(":")[0] + ":.*(\\n  - .*)*", setting);
        }
        Files.writeString(file, yaml);
    }
}
