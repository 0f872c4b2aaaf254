// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/** Scheduled on the stand-in server's ticks; 20 ticks are one second. */
public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        return ((StandInServer) plugin.getServer()).schedule(plugin, this, 1, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return ((StandInServer) plugin.getServer()).schedule(plugin, this, delay, period);
    }
}
