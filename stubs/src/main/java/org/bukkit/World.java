package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for a world: game rules, view and simulation distance, and chunks held in memory. No
 * blocks, physics or AI. Not the real API.
 */
public class World {

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final Map<String, Chunk> chunks = new LinkedHashMap<>();
    private final Set<Chunk> unloadRequests = new LinkedHashSet<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;
    private int hopperMoves;
    private int hopperMovesCancelled;
    private int redstoneUpdates;
    private int redstoneUpdatesDropped;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
        // Derived from the name, so it is the same on every run, whereas Bukkit reads a world's
        // UID from its saved data.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        for (GameRule<?> rule : GameRule.ALL) {
            gameRules.put(rule, rule.defaultValue);
        }
    }

    public UUID getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.get(rule);
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /**
     * Both distance setters here keep any value, where Paper's throw IllegalArgumentException
     * outside 2 to 32.
     */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(chunk -> chunk.loaded).toArray(Chunk[]::new);
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(x + "," + z);
        return chunk != null && chunk.loaded;
    }

    /**
     * Loads the chunk, firing ChunkLoadEvent, when it is not loaded.
     */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(x + "," + z, key -> new Chunk(this, x, z));
        if (!chunk.loaded) {
            chunk.loaded = true;
            server.getPluginManager().callEvent(new ChunkLoadEvent());
        }
        return chunk;
    }

    /**
     * Loads the chunk like getChunkAt; without generate, a chunk that never existed is not made and
     * false is returned.
     */
    public boolean loadChunk(int x, int z, boolean generate) {
        if (!generate && !chunks.containsKey(x + "," + z)) {
            return false;
        }
        getChunkAt(x, z);
        return true;
    }

    /**
     * Queues the chunk for unloading with a save; the server unloads it at its next tick unless it
     * is in use then.
     */
    public boolean unloadChunkRequest(int x, int z) {
        if (isChunkLoaded(x, z)) {
            unloadRequests.add(chunks.get(x + "," + z));
        }
        return true;
    }

    void unloadRequestedChunks() {
        List<Chunk> due = new ArrayList<>(unloadRequests);
        unloadRequests.clear();
        for (Chunk chunk : due) {
            chunk.unload(true);
        }
    }

    /**
     * Players stand in chunk 0,0 of "world"; its chunks within view distance of them are in use.
     */
    boolean inUse(Chunk chunk) {
        return name.equals("world") && !server.getOnlinePlayers().isEmpty()
                && Math.max(Math.abs(chunk.getX()), Math.abs(chunk.getZ())) <= viewDistance;
    }

    public void addEntity(int chunkX, int chunkZ, Entity entity) {
        Chunk chunk = getChunkAt(chunkX, chunkZ);
        chunk.entities.add(entity);
        entity.spawnIn(chunk);
    }

    /** Console {@code summon <item|mob|villager> <count>}: items carry no display name, mobs start aware. */
    public void summon(String kind, int count, int chunkX, int chunkZ) {
        for (int i = 0; i < count; i++) {
            addEntity(chunkX, chunkZ, switch (kind) {
                case "item" -> new Item(new ItemStack(null));
                case "mob" -> new Mob();
                case "villager" -> new Villager();
                default -> throw new IllegalArgumentException("summon item, mob or villager");
            });
        }
    }

    /** Console {@code place <hopper|chest|redstone> <count>}: redstone clocks are not block states. */
    public void place(String kind, int count, int chunkX, int chunkZ) {
        Chunk chunk = getChunkAt(chunkX, chunkZ);
        for (int i = 0; i < count; i++) {
            switch (kind) {
                case "hopper" -> chunk.blockStates.add(new Hopper());
                case "chest" -> chunk.blockStates.add(new BlockState());
                case "redstone" -> chunk.redstoneClocks++;
                default -> throw new IllegalArgumentException("place hopper, chest or redstone");
            }
        }
    }

    /**
     * One hopper transfer per hopper and one update per redstone clock in each loaded chunk.
     */
    void tickBlocks() {
        for (Chunk chunk : getLoadedChunks()) {
            for (BlockState state : chunk.getTileEntities()) {
                if (state instanceof Hopper) {
                    InventoryMoveItemEvent move = new InventoryMoveItemEvent();
                    server.getPluginManager().callEvent(move);
                    if (move.isCancelled()) {
                        hopperMovesCancelled++;
                    } else {
                        hopperMoves++;
                    }
                }
            }
            for (int i = 0; i < chunk.redstoneClocks; i++) {
                BlockRedstoneEvent update = new BlockRedstoneEvent(0, 15);
                server.getPluginManager().callEvent(update);
                if (update.getNewCurrent() == update.getOldCurrent()) {
                    redstoneUpdatesDropped++;
                } else {
                    redstoneUpdates++;
                }
            }
        }
    }

    /**
     * The console's {@code info <world>}; the hopper and redstone counts start again afterwards.
     */
    public List<String> info() {
        List<String> lines = new ArrayList<>();
        StringBuilder rules = new StringBuilder("World " + name + ":");
        for (GameRule<?> rule : GameRule.ALL) {
            rules.append(' ').append(rule.getName()).append('=').append(gameRules.get(rule));
        }
        lines.add(rules + " viewDistance=" + viewDistance + " simulationDistance=" + simulationDistance);
        for (Chunk chunk : getLoadedChunks()) {
            int items = 0;
            int aware = 0;
            int frozen = 0;
            int hoppers = 0;
            for (Entity entity : chunk.entities) {
                items += entity instanceof Item ? 1 : 0;
                if (entity instanceof Mob mob) {
                    aware += mob.isAware() ? 1 : 0;
                    frozen += mob.isAware() ? 0 : 1;
                }
            }
            for (BlockState state : chunk.blockStates) {
                hoppers += state instanceof Hopper ? 1 : 0;
            }
            lines.add("  chunk " + chunk.getX() + "," + chunk.getZ() + ": entities=" + chunk.entities.size()
                    + " items=" + items + " mobs aware=" + aware + " frozen=" + frozen
                    + " blockStates=" + chunk.blockStates.size() + " hoppers=" + hoppers
                    + " redstoneClocks=" + chunk.redstoneClocks);
        }
        lines.add("  hopper moves done=" + hopperMoves + " cancelled=" + hopperMovesCancelled
                + ", redstone updates done=" + redstoneUpdates + " dropped=" + redstoneUpdatesDropped);
        hopperMoves = 0;
        hopperMovesCancelled = 0;
        redstoneUpdates = 0;
        redstoneUpdatesDropped = 0;
        lines.add("  spawn limit/ticks per spawn: " + server.spawnSettingsText());
        return lines;
    }
}
