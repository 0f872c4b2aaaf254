// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
// The stand-in server keeps the handlers itself, so this list holds none.
package org.bukkit.event;

public class HandlerList {
}
