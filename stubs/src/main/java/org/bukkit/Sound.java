// Stand-in for the Bukkit API, which a real Minecraft server provides: only what the plug-in calls.
package org.bukkit;

public enum Sound { BLOCK_WOOD_BREAK, BLOCK_NETHER_WOOD_BREAK, BLOCK_BAMBOO_WOOD_BREAK, ENTITY_ITEM_BREAK }
