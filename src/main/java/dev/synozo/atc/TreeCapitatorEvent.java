/*
 * A cancellable Bukkit event carrying the player and the log and leaf blocks about to be broken.
 * Listeners can read or cancel it. The sets are stored as read-only views over the caller's sets,
 * so listeners cannot change which blocks break. Bukkit finds the shared HandlerList through the
 * static getHandlerList.
 */
package dev.synozo.atc;

import java.util.Collections;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Custom event fired by AdvancedTreeCapitator before logs and leaves are broken.
 * Allows other plugins to inspect or cancel the chain-break.
 */
public class TreeCapitatorEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance. Bukkit's event system needs the static accessor to
     * register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player   player;
    private final Set<Block> logs;
    private final Set<Block> leaves;
    /**
     * Starts uncancelled. Any listener may flip it, and the caller checks it after dispatch.
     */
    private boolean cancelled = false;

    public TreeCapitatorEvent(@NotNull Player player,
                               @NotNull Set<Block> logs,
                               @NotNull Set<Block> leaves) {
        this.player = player;
        // unmodifiableSet returns a view, not a copy: reads follow the underlying set, and writes
        // throw UnsupportedOperationException.
        this.logs   = Collections.unmodifiableSet(logs);
        this.leaves = Collections.unmodifiableSet(leaves);
    }

    @NotNull public Player   getPlayer() { return player; }
    @NotNull public Set<Block> getLogs()  { return logs; }
    @NotNull public Set<Block> getLeaves() { return leaves; }

    @Override public boolean isCancelled()              { return cancelled; }
    @Override public void    setCancelled(boolean cancel){ this.cancelled = cancel; }

    @Override @NotNull public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList()          { return HANDLERS; }
}
