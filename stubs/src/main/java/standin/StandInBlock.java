// Stand-in for a Minecraft block, which the server provides: its world and position, equal to any other
// block for the same place.
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override public World getWorld() { return world; }

    @Override public Material getType() { return world.blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    @Override public void setType(Material type) { world.blocks.put(List.of(x, y, z), type); }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        return () -> type;
    }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    /** Turns the block to air and drops one item of its type. */
    @Override
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        if (type.isAir()) return false;
        world.drops.add(new ItemStack(type));
        setType(Material.AIR);
        return true;
    }
}
