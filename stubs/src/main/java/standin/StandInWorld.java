// Stand-in for a Minecraft world, which the server provides: blocks by position, air where nothing was set.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final String name;
    final Map<List<Integer>, Material> blocks = new HashMap<>();
    /** What broken blocks dropped here. */
    public final List<ItemStack> drops = new ArrayList<>();
    /** The sounds and particles played here. */
    public final List<Object> effects = new ArrayList<>();

    public StandInWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { effects.add(sound); }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, T data) {
        effects.add(particle);
    }
}
