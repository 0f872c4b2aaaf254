// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);
}
