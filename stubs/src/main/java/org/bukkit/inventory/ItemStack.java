// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    /**
     * Kept outside the meta, so setItemMeta never clears them, unlike Bukkit, where enchantments
     * belong to the meta.
     */
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();
    private int damage;
    private boolean unbreakable;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy: changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Air gets meta too, where Bukkit returns null for air.
        Meta meta = new Meta();
        meta.damage = damage;
        meta.unbreakable = unbreakable;
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        damage = ((Damageable) meta).getDamage();
        unbreakable = meta.isUnbreakable();
        return true;
    }

    /** Same type and meta, amount aside. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && damage == stack.damage
                && unbreakable == stack.unbreakable && enchantments.equals(stack.enchantments);
    }

    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    private static final class Meta implements Damageable {
        private int damage;
        private boolean unbreakable;

        @Override public int getDamage() { return damage; }

        @Override public void setDamage(int damage) { this.damage = damage; }

        @Override public boolean isUnbreakable() { return unbreakable; }

        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    }
}
