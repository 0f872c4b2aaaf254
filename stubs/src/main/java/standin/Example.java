// The example: the stand-in server loads the built plug-in jar, and a player fells one small oak tree.
package standin;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

public final class Example {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Files.createTempDirectory("plugins").toFile());
        server.load(new File(args[0]));

        // A trunk of four logs under a crown of leaves.
        StandInWorld world = new StandInWorld("world");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) world.getBlockAt(x, 3, z).setType(Material.OAK_LEAVES);
        }
        world.getBlockAt(0, 4, 0).setType(Material.OAK_LEAVES);
        for (int y = 0; y < 4; y++) world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);

        StandInPlayer player = new StandInPlayer(server, "Alex", "advancedtreecapitator.use");
        player.setSneaking(true);
        ItemStack axe = new ItemStack(Material.IRON_AXE);
        player.setItemInMainHand(axe);
        server.breakBlock(player, world.getBlockAt(0, 0, 0));
        server.tick();

        System.out.println("Still standing: " + world.blocks.values().stream().filter(type -> !type.isAir()).toList());
        System.out.println("Dropped: " + world.drops.stream().map(ItemStack::getType).toList());
        System.out.println("Axe damage: " + ((Damageable) axe.getItemMeta()).getDamage());
        System.out.println("Player was told: " + player.messages);
        server.dispatch(player, "atc toggle");
        System.out.println("/atc toggle: " + player.messages);
    }
}
