package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpawnCategory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server: three worlds, players, scheduler, plug-in manager, spawn settings
 * per category and tick timing, all in memory, ticked by the stand-in host or by a test. It is no
 * Minecraft server. Not the real API.
 */
public class Server {

    private static final Logger LOG = LogManager.getLogger("Server");
    private static final long WINDOW_15_MIN_NANOS = 900_000_000_000L;

    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<SpawnCategory, int[]> spawnSettings = new EnumMap<>(SpawnCategory.class);
    private final Map<String, RegisteredCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Start time and duration in nanoseconds of each recent tick, oldest first. */
    private final ArrayDeque<long[]> ticks = new ArrayDeque<>();
    private final Spigot spigot = new Spigot();
    private long lagMs;

    public Server() {
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.add(new World(this, name));
        }
        // Vanilla spawn limit and ticks per spawn, in SpawnCategory order.
        int[][] defaults = {{70, 1}, {10, 400}, {5, 1}, {20, 1}, {5, 1}, {5, 1}, {15, 1}};
        for (SpawnCategory category : SpawnCategory.values()) {
            spawnSettings.put(category, defaults[category.ordinal()].clone());
        }
        Bukkit.setServer(this);
    }

    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int getSpawnLimit(SpawnCategory category) {
        return spawnSettings.get(category)[0];
    }

    public void setSpawnLimit(SpawnCategory category, int limit) {
        spawnSettings.get(category)[0] = limit;
    }

    public int getTicksPerSpawns(SpawnCategory category) {
        return spawnSettings.get(category)[1];
    }

    public void setTicksPerSpawns(SpawnCategory category, int ticksPerSpawns) {
        spawnSettings.get(category)[1] = ticksPerSpawns;
    }

    public Spigot spigot() {
        return spigot;
    }

    /** The Spigot part of the server: TPS over the last 1, 5 and 15 minutes from measured tick start times. */
    public class Spigot {
        public double[] getTPS() {
            return new double[] {measuredTps(60), measuredTps(300), measuredTps(900)};
        }
    }

    /** Ticks per second from the start times of the ticks begun within the window, at most 20. */
    public double measuredTps(int windowSeconds) {
        long from = System.nanoTime() - windowSeconds * 1_000_000_000L;
        long first = -1;
        long last = -1;
        int count = 0;
        for (long[] tick : ticks) {
            if (tick[0] >= from) {
                first = first < 0 ? tick[0] : first;
                last = tick[0];
                count++;
            }
        }
        if (count < 2 || last == first) {
            return 20.0;
        }
        return Math.min(20.0, (count - 1) * 1e9 / (last - first));
    }

    /** Mean duration in milliseconds of the ticks begun within the window. */
    public double meanTickMillis(int windowSeconds) {
        long from = System.nanoTime() - windowSeconds * 1_000_000_000L;
        return ticks.stream().filter(tick -> tick[0] >= from).mapToLong(tick -> tick[1]).average().orElse(0) / 1e6;
    }

    /** Console {@code lag <ms>}: every tick takes that much longer; 0 ends it. */
    public void setLag(long lagMs) {
        this.lagMs = Math.max(0, lagMs);
    }

    /**
     * One server tick: chunks queued for unloading, due scheduler tasks, then hopper and redstone
     * events, then any lag.
     */
    public void tick() {
        long start = System.nanoTime();
        for (World world : worlds) {
            world.unloadRequestedChunks();
        }
        scheduler.tick();
        for (World world : worlds) {
            world.tickBlocks();
        }
        if (lagMs > 0) {
            try {
                Thread.sleep(lagMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ticks.addLast(new long[] {start, System.nanoTime() - start});
        while (start - ticks.peekFirst()[0] > WINDOW_15_MIN_NANOS) {
            ticks.removeFirst();
        }
    }

    /** Console {@code join <name> <ping> [admin]}: admin grants bettertps.admin. */
    public Player join(String name, int ping, boolean admin) {
        Player player = new Player(name, ping, admin ? List.of("bettertps.admin") : List.of());
        players.put(name, player);
        return player;
    }

    public void quit(String name) {
        players.remove(name);
    }

    String spawnSettingsText() {
        StringBuilder text = new StringBuilder();
        spawnSettings.forEach((category, values) -> text.append(category).append('=')
                .append(values[0]).append('/').append(values[1]).append(' '));
        return text.toString().trim();
    }

    /**
     * Loads the plug-in on the classpath by its plugin.yml: creates its main class, gives it its
     * data folder, registers its commands and aliases and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        ClassLoader loader = Server.class.getClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Map<String, Object> spec = entry.getValue();
            RegisteredCommand registered = new RegisteredCommand(plugin, new Command(entry.getKey()),
                    (String) spec.get("permission"), (String) spec.getOrDefault("usage", "/<command>"));
            commands.put(entry.getKey(), registered);
            for (Object alias : (List<Object>) spec.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), registered);
            }
        }
        LOG.info("[{}] Enabling {} v{}", name, name, description.get("version"));
        plugin.onEnable();
        pluginManager.setPluginEnabled(name, true);
        plugins.add(plugin);
        return plugin;
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            LOG.info("[{}] Disabling {}", plugin.getName(), plugin.getName());
            plugin.onDisable();
            pluginManager.setPluginEnabled(plugin.getName(), false);
        }
        plugins.clear();
    }

    /**
     * Runs a plug-in command line, with or without its leading slash; false when no plug-in has it.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        RegisteredCommand registered = commands.get(label);
        if (registered == null) {
            return false;
        }
        if (registered.permission() != null && !sender.hasPermission(registered.permission())) {
            sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!registered.plugin().onCommand(sender, registered.command(), label, args)) {
            sender.sendMessage(registered.usage().replace("<command>", label));
        }
        return true;
    }

    private record RegisteredCommand(JavaPlugin plugin, Command command, String permission, String usage) {
    }
}
