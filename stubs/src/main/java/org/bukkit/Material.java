// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit;

public enum Material {
    AIR,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG,
    CRIMSON_STEM, WARPED_STEM, BAMBOO_BLOCK,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
    MANGROVE_LEAVES, CHERRY_LEAVES,
    WOODEN_AXE(59), STONE_AXE(131), IRON_AXE(250), GOLDEN_AXE(32), DIAMOND_AXE(1561), NETHERITE_AXE(2031);

    private final short maxDurability;

    Material() { this(0); }

    Material(int maxDurability) { this.maxDurability = (short) maxDurability; }

    public boolean isAir() { return this == AIR; }

    public short getMaxDurability() { return maxDurability; }
}
