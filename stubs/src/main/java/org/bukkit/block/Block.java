// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    World getWorld();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    Location getLocation();

    Block getRelative(int modX, int modY, int modZ);

    int getX();

    int getY();

    int getZ();

    boolean breakNaturally(ItemStack tool);
}
