// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, T data);
}
