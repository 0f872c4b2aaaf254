// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
