// Stand-in for the Minecraft server, which is not rebuilt here: it loads a plug-in as a server does, and does
// the server's part of commands, events, ticks and play. A real server provides all of this.
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) { }

    private record Task(Plugin plugin, Runnable runnable, long due, long period) implements BukkitTask { }

    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Has every permission and prints what it is sent. */
    public final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String name) { return true; }

        @Override public void sendMessage(String message) { System.out.println(message); }

        @Override public Server getServer() { return StandInServer.this; }
    };

    public StandInServer(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    /** Loads and enables the plug-in jar. */
    public JavaPlugin load(File jar) throws Exception {
        return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disable(JavaPlugin plugin) {
        plugin.onDisable();
        plugins.remove(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    @Override public PluginManager getPluginManager() { return this; }

    // ---- Commands: a typed line such as "atc toggle" ----

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        return command(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String name) {
        return plugins.stream().map(plugin -> plugin.getCommand(name)).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    // ---- Events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, unlike Bukkit, which also registers handler methods
        // that the listener's class declares as private or protected.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing((Handler handler) -> handler.info().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            // A handler that throws ends the event here and the exception reaches the caller,
            // unlike Bukkit, which logs the error and goes on with the remaining handlers.
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass " + event + " to " + handler.listener(), e);
            }
        }
    }

    // ---- Scheduler: counted in ticks ----

    public BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Asynchronous tasks are kept with the others and run on the thread that calls tick,
        // unlike Bukkit, which runs them on a separate thread pool.
        Task task = new Task(plugin, runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /** Runs one tick: every task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due() > currentTick) continue;
            tasks.remove(task);
            if (task.period() > 0) tasks.add(new Task(task.plugin(), task.runnable(), task.due() + task.period(), task.period()));
            task.runnable().run();
        }
    }

    // ---- The host's part of play ----

    /** Fires BlockBreakEvent and, unless it is cancelled, breaks the block naturally with the held item. */
    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (!event.isCancelled()) block.breakNaturally(player.getInventory().getItemInMainHand());
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player, player.name + " left the game"));
        player.online = false;
    }
}
