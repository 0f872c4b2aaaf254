// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isOnline();

    PlayerInventory getInventory();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
