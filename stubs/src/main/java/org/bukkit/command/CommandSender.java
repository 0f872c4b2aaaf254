// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    boolean hasPermission(String name);

    void sendMessage(String message);

    Server getServer();
}
