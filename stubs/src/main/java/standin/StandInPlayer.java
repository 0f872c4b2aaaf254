// Stand-in for a Minecraft player, which the server provides, with its 36-slot inventory.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player, PlayerInventory {
    private final StandInServer server;
    private final UUID uniqueId = UUID.randomUUID();
    private final Set<String> permissions;
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;
    private boolean sneaking;
    boolean online = true;
    public final String name;
    /** What the player was sent. */
    public final List<String> messages = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();

    /** A player the host gives these permissions. */
    public StandInPlayer(StandInServer server, String name, String... permissions) {
        this.server = server;
        this.name = name;
        this.permissions = Set.of(permissions);
    }

    /**
     * Only the names given to the constructor count, unlike Bukkit, where operator status and
     * permission defaults also grant permissions.
     */
    @Override public boolean hasPermission(String name) { return permissions.contains(name); }

    @Override public void sendMessage(String message) { messages.add(message); }

    @Override public Server getServer() { return server; }

    @Override public UUID getUniqueId() { return uniqueId; }

    @Override public boolean isSneaking() { return sneaking; }

    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }

    @Override public boolean isOnline() { return online; }

    @Override public PlayerInventory getInventory() { return this; }

    /** Where the player stands is not kept. */
    @Override public Location getLocation() { return new Location(null, 0, 0, 0); }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound); }

    @Override public ItemStack getItemInMainHand() { return slots[heldSlot]; }

    @Override public void setItemInMainHand(ItemStack item) { slots[heldSlot] = item; }

    @Override public int getHeldItemSlot() { return heldSlot; }

    /**
     * Any slot is taken without a check, unlike Bukkit, which rejects a slot outside the nine
     * hotbar slots.
     */
    @Override public void setHeldItemSlot(int slot) { heldSlot = slot; }

    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) { slots[index] = item; }
}
