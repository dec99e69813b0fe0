/*
 * Acts on a diagnosed lag cause, either working once on the entities around a hotspot chunk or
 * switching on listeners that throttle hoppers or redstone server-wide, and undoes the mob
 * freezing when told the server has recovered. applyMitigation sets the active flag and current
 * cause that both listeners check on every event. mitigateEntities records chunk keys and mob
 * UUIDs, which removeMitigations walks to restore awareness before clearing them. Settings come
 * from the plugin config, read in the constructor and again on reloadConfig.
 */
package com.fenvonix.tpsbalancer.mitigation;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;
import com.fenvonix.tpsbalancer.analysis.LagCause;
import com.fenvonix.tpsbalancer.analysis.LagCauseType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

public class MitigationEngine implements Listener {

    private final TpsBalancerPlugin plugin;
    /**
     * True from applyMitigation until removeMitigations; the listeners and the repeat check in
     * applyMitigation read it.
     */
    private boolean active;
    private String status = "Idle";
    private LagCause currentMitigationCause;

    // Chunks whose mobs we've frozen so we can unfreeze them
    private final Set<String> frozenChunks = new HashSet<>();
    // The mobs we've frozen, so that mobs made unaware by other code stay so
    private final Set<UUID> frozenMobs = new HashSet<>();

    // Time of the last hopper transfer allowed through
    private long lastAllowedTransferMs = 0;

    // Config
    private int itemClearThreshold = 40;
    private int mobFreezeThreshold = 40;
    private double redstoneDropChance = 0.3;
    /**
     * Minimum gap between allowed hopper transfers across the whole server, not per hopper.
     */
    private int hopperThrottleMs = 20;

    public MitigationEngine(TpsBalancerPlugin plugin) {
        this.plugin = plugin;
        // The handlers are registered for the engine's whole lifetime; their guards keep them
        // inert until a matching cause is applied.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        reloadConfig();
    }

    /**
     * Missing keys fall back to the same defaults as the field initializers; new values reach the
     * listeners at once, but mobs already frozen are not revisited.
     */
    public void reloadConfig() {
        this.itemClearThreshold = plugin.getConfig().getInt("mitigation.item-clear-threshold", 40);
        this.mobFreezeThreshold = plugin.getConfig().getInt("mitigation.mob-freeze-threshold", 40);
        this.redstoneDropChance = plugin.getConfig().getDouble("mitigation.redstone-drop-chance", 0.3);
        this.hopperThrottleMs = plugin.getConfig().getInt("mitigation.hopper-throttle-ms", 20);
    }

    // Listeners for targeted mitigation (only active if action applied)
    @EventHandler
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!active || currentMitigationCause == null || currentMitigationCause.getType() != LagCauseType.HOPPER) return;

        long now = System.currentTimeMillis();
        // One shared timestamp, updated only when a transfer passes: with a 20 ms gap and the last
        // pass at 1000, a move at 1015 is cancelled and one at 1020 passes and becomes the new
        // reference.
        if (now - lastAllowedTransferMs < hopperThrottleMs) {
            event.setCancelled(true);
        } else {
            lastAllowedTransferMs = now;
        }
    }

    @EventHandler
    public void onRedstoneUpdate(BlockRedstoneEvent event) {
        if (!active || currentMitigationCause == null || currentMitigationCause.getType() != LagCauseType.REDSTONE) return;

        // Math.random is uniform in [0,1), so 0.3 suppresses about 30% of current changes by
        // keeping the old current; 0 suppresses none and 1 or more suppresses all.
        if (Math.random() < redstoneDropChance) {
            event.setNewCurrent(event.getOldCurrent());
        }
    }

    public void applyMitigation(LagCause cause) {
        if (cause == null) return;
        // A second cause of the same type is ignored even if it is in another chunk; a cause of a
        // different type replaces the current one without undoing earlier work, so earlier frozen
        // mobs stay recorded until removal.
        if (active && currentMitigationCause != null && currentMitigationCause.getType() == cause.getType()) return;

        this.active = true;
        this.currentMitigationCause = cause;
        this.status = "Mitigating: " + cause.getType();
        plugin.getLogger().info("[LagAnalysis] Applying targeted mitigation for " + cause.getType());

        // Hopper and redstone causes need no immediate work because the listeners do it; other
        // types only set the flag and status.
        if (cause.getType() == LagCauseType.ENTITY) {
            mitigateEntities(cause);
        } else if (cause.getType() == LagCauseType.HOPPER) {
            status = "Throttling Hoppers Globally";
        } else if (cause.getType() == LagCauseType.REDSTONE) {
            status = "Throttling Redstone Clocks Globally";
        } else if (cause.getType() == LagCauseType.VILLAGER) {
            mitigateEntities(cause);
            status = "Reducing Villager AI";
        }
    }

    private void mitigateEntities(LagCause cause) {
        World world = Bukkit.getWorld(cause.getWorldName());
        if (world == null) return;

        int itemsRemoved = 0;
        int mobsFrozen = 0;

        Integer itemCount = (Integer) cause.getMetadata().get("items");
        Integer totalCount = (Integer) cause.getMetadata().get("total");

        boolean clearItems = itemCount != null && itemCount > itemClearThreshold;
        // Mobs are counted as total minus items: total 70 with 25 items gives 45, above 40, so
        // mobs freeze while 25 items stay below the item threshold; a missing count leaves that
        // action off.
        boolean freezeMobs = totalCount != null && (totalCount - (itemCount != null ? itemCount : 0)) > mobFreezeThreshold;

        if (cause.getType() == LagCauseType.VILLAGER) {
            freezeMobs = true; // Villager AI optimization is basically freezing AI
            clearItems = false;
        }

        // Covers the 3×3 block of chunks centred on the cause's chunk; unloaded chunks are skipped
        // rather than loaded.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                int targetX = cause.getChunkX() + x;
                int targetZ = cause.getChunkZ() + z;
                if (world.isChunkLoaded(targetX, targetZ)) {
                    // Format world:x:z, which removeMitigations splits on colons to find the chunk
                    // again.
                    String chunkKey = world.getName() + ":" + targetX + ":" + targetZ;
                    boolean chunkModified = false;
                    for (Entity entity : world.getChunkAt(targetX, targetZ).getEntities()) {
                        if (clearItems && entity instanceof Item item) {
                            // Items whose stack carries a custom display name are kept; all other
                            // items are removed.
                            if (item.getItemStack() == null || !item.getItemStack().hasItemMeta() || !item.getItemStack().getItemMeta().hasDisplayName()) {
                                entity.remove();
                                itemsRemoved++;
                            }
                        } else if (freezeMobs && entity instanceof Mob mob) {
                            // Only mobs that were aware are frozen and recorded, so mobs made
                            // unaware elsewhere stay that way after removal.
                            if (mob.isAware()) {
                                mob.setAware(false);
                                frozenMobs.add(mob.getUniqueId());
                                mobsFrozen++;
                                chunkModified = true;
                            }
                        }
                    }
                    if (chunkModified) {
                        frozenChunks.add(chunkKey);
                    }
                }
            }
        }

        if (itemsRemoved > 0 || mobsFrozen > 0) {
            plugin.getLogger().info("[LagAnalysis] Cleared " + itemsRemoved + " items and froze AI for " + mobsFrozen + " mobs in hotspot.");
        }
    }

    public void removeMitigations() {
        // Does nothing unless a mitigation is active.
        if (!this.active) return;

        plugin.getLogger().info("[LagAnalysis] Server recovered. Removing mitigations.");

        // Unfreeze mobs
        for (String chunkKey : frozenChunks) {
            String[] parts = chunkKey.split(":");
            if (parts.length == 3) {
                World world = Bukkit.getWorld(parts[0]);
                if (world != null) {
                    int cx = Integer.parseInt(parts[1]);
                    int cz = Integer.parseInt(parts[2]);
                    // An unloaded chunk is loaded again, since its mobs keep the flag while
                    // unloaded; it is never generated.
                    if (world.loadChunk(cx, cz, false)) {
                        for (Entity entity : world.getChunkAt(cx, cz).getEntities()) {
                            // Only the mobs this engine froze are made aware again.
                            if (entity instanceof Mob mob && frozenMobs.contains(mob.getUniqueId())) {
                                mob.setAware(true);
                            }
                        }
                    }
                }
            }
        }
        // Both sets are cleared even for chunks whose world is gone or whose load failed, so mobs
        // there keep their frozen state.
        frozenChunks.clear();
        frozenMobs.clear();

        this.active = false;
        this.status = "Idle";
        this.currentMitigationCause = null;
    }

    public boolean isActive() {
        return active;
    }

    public String getStatus() {
        return status;
    }

    public LagCause getCurrentCause() {
        return currentMitigationCause;
    }
}
