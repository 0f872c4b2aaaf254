package dev.synozo.atc;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Calculates and applies axe durability damage after a tree capitation.
 * Uses Damageable item meta to read and write durability.
 */
public final class DurabilityHandler {

    private DurabilityHandler() {}

    /**
     * Returns remaining durability points for the given tool.
     * Items without Damageable meta return 0.
     */
    public static int getRemaining(ItemStack tool) {
        ItemMeta meta = tool.getItemMeta();
        if (meta instanceof Damageable d) {
            // remaining = max durability − damage taken. Items without Damageable meta give 0,
            // which allows no extra breaks.
            return tool.getType().getMaxDurability() - d.getDamage();
        }
        return 0;
    }

    /**
     * Returns the theoretical max number of extra blocks a tool can break
     * before it breaks, based on its Unbreaking level and damage multiplier.
     *
     * @param tool           the held tool
     * @param remaining      remaining durability (from {@link #getRemaining})
     * @param damageMultiplier configured multiplier (e.g. 1.0 = 1 dur per block)
     */
    public static int calcMaxExtraBreaks(ItemStack tool, int remaining, double damageMultiplier) {
        // Config keeps the multiplier at least 0.1, so this branch only covers other callers.
        if (damageMultiplier <= 0) return Integer.MAX_VALUE;
        if (tool.getItemMeta().isUnbreakable()) return Integer.MAX_VALUE;
        int unbreaking = getUnbreakingLevel(tool);
        double prob    = unbreaking > 0 ? (1.0 / (unbreaking + 1)) : 1.0;
        // This is an expected value, not a guarantee. Example: remaining 50, multiplier 1.0,
        // Unbreaking III gives prob 0.25, so 200 extra breaks. The actual random damage can still
        // exceed it.
        return (int) Math.floor(remaining / (damageMultiplier * prob));
    }

    /**
     * Applies durability damage to the player's held tool.
     * If the damage reaches the maximum durability, the tool is removed with a break sound.
     *
     * @param player             the player who owns the tool
     * @param toolSlot           hotbar slot index (use {@code inv.getHeldItemSlot()})
     * @param originalTool       snapshot of the tool taken before the task body runs
     * @param extraBreaks        number of extra logs just broken
     * @param leafBreaks         number of leaf blocks just broken (0 if not breaking leaves)
     * @param damageMultiplier   durability cost per log
     * @param leafDurabilityRatio  1 durability per this many leaves broken
     */
    public static void applyDamage(Player player,
                                   int toolSlot,
                                   ItemStack originalTool,
                                   int extraBreaks,
                                   int leafBreaks,
                                   double damageMultiplier,
                                   int leafDurabilityRatio) {
        // Re-fetch current tool to handle mid-task swaps
        ItemStack currentTool = player.getInventory().getItem(toolSlot);
        // The tool in the slot may have changed since the snapshot. If it no longer matches, no
        // damage is applied.
        if (currentTool == null || !currentTool.isSimilar(originalTool)) return;

        ItemMeta meta = currentTool.getItemMeta();
        if (!(meta instanceof Damageable damageable) || meta.isUnbreakable()) return;

        int unbreaking  = getUnbreakingLevel(currentTool);
        int safeRatio   = Math.max(1, leafDurabilityRatio);
        // Example: ratio 10 and 25 leaves give 2 sure hits. The remaining 5 add a third hit with
        // chance 5/10.
        int leafHits    = leafBreaks / safeRatio;
        int leafRem     = leafBreaks % safeRatio;
        if (leafRem > 0 && ThreadLocalRandom.current().nextInt(safeRatio) < leafRem) {
            leafHits++;
        }
        int totalHits   = extraBreaks + leafHits;

        // Apply damage for the extra blocks only (start block handled by Minecraft itself).
        if (totalHits < 1) return;

        int damage = calcDamage(totalHits, damageMultiplier, unbreaking);
        if (damage == 0) return;

        int newDamage = damageable.getDamage() + damage;
        int maxDura   = currentTool.getType().getMaxDurability();

        // When damage reaches the maximum, the item is removed from the slot rather than left at
        // zero durability.
        if (newDamage >= maxDura) {
            // Tool breaks — set empty
            player.getInventory().setItem(toolSlot, null);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0F, 1.0F);
        } else {
            damageable.setDamage(newDamage);
            // getItemMeta hands back a copy, so the changed meta must be set back and the stack
            // written back to the slot.
            currentTool.setItemMeta(meta);
            player.getInventory().setItem(toolSlot, currentTool);
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static int getUnbreakingLevel(ItemStack item) {
        return item.getEnchantmentLevel(Enchantment.UNBREAKING);
    }

    /**
     * Simulates Unbreaking to compute damage taken over N uses.
     * Each use takes damage with chance 1 / (unbreakingLevel + 1).
     */
    static int calcDamage(int hits, double multiplier, int unbreakingLevel) {
        if (hits <= 0) return 0;
        var rng       = ThreadLocalRandom.current();
        // Example: 3 hits × 1.5 = 4.5, which gives 4 attempts plus a fifth with chance 0.5.
        int fullHits  = (int) (hits * multiplier);
        double frac   = (hits * multiplier) - fullHits;
        int attempts  = fullHits + (frac > 0 && rng.nextDouble() < frac ? 1 : 0);
        if (attempts == 0) return 0;

        if (unbreakingLevel == 0) return attempts;

        int damage = 0;
        for (int i = 0; i < attempts; i++) {
            // Each attempt costs durability with chance 1 / (level + 1), matching the Unbreaking
            // rule described in calcMaxExtraBreaks.
            if (rng.nextInt(unbreakingLevel + 1) == 0) damage++;
        }
        return damage;
    }
}
