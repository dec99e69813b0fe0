package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Stand-in host: runs the stand-in server with the plug-in on the classpath loaded from
 * plugins/, 20 ticks a second on one thread, and takes console lines from standard input. It is
 * no Minecraft server.
 */
public final class Host {

    private static final Logger LOG = LogManager.getLogger("Server");
    private static final long TICK_NANOS = 50_000_000L;

    private static final CommandSender CONSOLE = new ConsoleCommandSender();

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.loadPlugin(new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done. Console: lag, join, quit, summon, place, spark, info, stop, or a plug-in command.");
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equalsIgnoreCase("stop")) {
                    LOG.info("Stopping the server");
                    server.disablePlugins();
                    System.exit(0);
                }
                runConsoleLine(server, line.trim());
            }
            server.tick();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                // The host warns on any overrun and drops the missed time rather than catching up.
                // A Minecraft server warns only once it is more than two seconds behind.
                LOG.warn("Can't keep up! Is the server overloaded?");
                nextTick = System.nanoTime();
            }
        }
    }

    private static void runConsoleLine(Server server, String line) {
        String[] word = line.split("\\s+");
        try {
            switch (word[0]) {
                case "" -> {
                }
                case "lag" -> server.setLag(Long.parseLong(word[1]));
                case "join" -> server.join(word[1], Integer.parseInt(word[2]), word.length > 3 && word[3].equals("admin"));
                case "quit" -> server.quit(word[1]);
                case "summon" -> world(server, word[3]).summon(word[1], Integer.parseInt(word[2]),
                        Integer.parseInt(word[4]), Integer.parseInt(word[5]));
                case "place" -> world(server, word[3]).place(word[1], Integer.parseInt(word[2]),
                        Integer.parseInt(word[4]), Integer.parseInt(word[5]));
                case "spark" -> server.getPluginManager().setPluginEnabled("spark", word[1].equals("on"));
                case "info" -> world(server, word[1]).info().forEach(LOG::info);
                default -> {
                    if (!server.dispatchCommand(CONSOLE, line)) {
                        LOG.info("Unknown command. Console: lag <ms>, join <name> <ping> [admin], quit <name>, "
                                + "summon <item|mob|villager> <count> <world> <x> <z>, "
                                + "place <hopper|chest|redstone> <count> <world> <x> <z>, spark <on|off>, info <world>, stop");
                    }
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Could not run '{}': {}", line, e.toString());
        }
    }

    private static World world(Server server, String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }
}
