package dev.synozo.atc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Finds the logs and leaves of one tree.
 */
public final class TreeFinder {

    /** Leaves stay attached to a trunk up to this many steps away. */
    private static final int LEAF_RANGE = 6;

    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private TreeFinder() {}

    /**
     * Returns the logs of one tree in breadth-first order, {@code start} first.
     * The search steps to all 26 neighbours, so diagonal branches (acacia, dark oak) are found.
     * By the time this runs the server has already broken {@code start}, so its type is not checked.
     */
    public static Set<Block> findLogs(Block start, Material logType,
                                      int maxBlocks, int maxHorizontalDistance, int maxDistance) {
        Set<Block> logs = new LinkedHashSet<>();
        Queue<Block> queue = new ArrayDeque<>();
        logs.add(start);
        queue.add(start);

        while (!queue.isEmpty()) {
            Block block = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (logs.size() >= maxBlocks) return logs;
                        Block next = block.getRelative(dx, dy, dz);
                        int x = next.getX() - start.getX();
                        int y = next.getY() - start.getY();
                        int z = next.getZ() - start.getZ();
                        // Horizontal distance is the larger of |x| and |z|; maxDistance is the straight line.
                        if (Math.max(Math.abs(x), Math.abs(z)) > maxHorizontalDistance) continue;
                        if (x * x + y * y + z * z > maxDistance * maxDistance) continue;
                        if (next.getType() == logType && logs.add(next)) queue.add(next);
                    }
                }
            }
        }
        return logs;
    }

    /**
     * Returns the leaves that touch one of the logs, or are reached from them through touching
     * leaves, at most {@value #LEAF_RANGE} steps from a log.
     */
    public static Set<Block> findLeaves(Set<Block> logs) {
        Set<Block> leaves = new HashSet<>();
        List<Block> frontier = new ArrayList<>(logs);
        for (int step = 0; step < LEAF_RANGE && !frontier.isEmpty(); step++) {
            List<Block> next = new ArrayList<>();
            for (Block block : frontier) {
                for (int[] face : FACES) {
                    Block leaf = block.getRelative(face[0], face[1], face[2]);
                    if (leaf.getType().name().endsWith("_LEAVES") && leaves.add(leaf)) next.add(leaf);
                }
            }
            frontier = next;
        }
        return leaves;
    }

    /** True for overworld trunks (*_LOG, *_WOOD); false for nether stems, hyphae and bamboo blocks. */
    public static boolean isOverworldLog(Material type) {
        String name = type.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD");
    }
}
