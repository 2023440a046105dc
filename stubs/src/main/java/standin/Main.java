/*
 * Part of the stand-in server (not the real server): the start from a terminal. It makes the server
 * in its folder, copies the plugin jar into plugins/, marks the other plugins named by --with
 * present, starts the local version API when --versions is given, loads the plugin, then runs 20
 * ticks a second with the lines read from standard input run between ticks through Console (at
 * least five ticks apart).
 * "stop" or the end of the input stops the server.
 *
 * Usage: java -jar claimora-stubs-1.0-server.jar <server folder> --plugin <jar>
 *        [--with packetevents,WorldGuard,PlaceholderAPI,Vault] [--versions <v1,v2,...>] [--api-port <port>]
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;

/** The stand-in server's command-line start. */
public final class Main {

    /** The other plugins the start can mark present, by their plugin names. */
    public static final List<String> OUTSIDE = List.of("packetevents", "WorldGuard", "PlaceholderAPI", "Vault");
    /** Milliseconds per tick at 20 ticks a second. */
    private static final long TICK_MS = 50;
    /**
     * Ticks at least between two queued lines: a quarter of a second, as a person's clicks are,
     * so that lines piped in at once do not collapse into one click.
     */
    private static final int LINE_GAP_TICKS = 5;

    private Main() {}

    /** Starts the server; see the class comment for the arguments. */
    public static void main(String[] args) {
        File folder = null;
        File jar = null;
        List<String> with = new ArrayList<>();
        List<String> versions = null;
        int apiPort = 443;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--plugin" -> jar = new File(value(args, ++i));
                    case "--with" -> with.addAll(split(value(args, ++i)));
                    case "--versions" -> versions = split(value(args, ++i));
                    case "--api-port" -> apiPort = Integer.parseInt(value(args, ++i));
                    default -> {
                        if (args[i].startsWith("--") || folder != null) {
                            throw new IllegalArgumentException("unknown argument " + args[i]);
                        }
                        folder = new File(args[i]);
                    }
                }
            }
            if (folder == null || jar == null) {
                throw new IllegalArgumentException("a server folder and --plugin <jar> are needed");
            }
            for (String name : with) {
                canonical(name);
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: <server folder> --plugin <jar> [--with " + String.join(",", OUTSIDE)
                    + "] [--versions <v1,v2,...>] [--api-port <port>]");
            System.exit(2);
            return;
        }
        if (!jar.isFile()) {
            System.err.println("No plugin jar at " + jar + "; build it first.");
            System.exit(1);
            return;
        }
        if (versions != null) {
            try {
                VersionApi.start(folder, apiPort, versions);
            } catch (IOException e) {
                System.err.println("The version API could not start on port " + apiPort + ": " + e.getMessage());
            }
        }
        StandInServer server = new StandInServer(folder);
        File copy = new File(new File(folder, "plugins"), jar.getName());
        try {
            Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("Could not copy " + jar + " to " + copy + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        addOutsidePlugins(server, with);
        server.loadPlugin(copy);
        run(server);
        VersionApi.stop();
        System.exit(0);
    }

    /**
     * Marks the named other plugins present (names in any case, see {@link #OUTSIDE}); Vault also
     * gets the stand-in economy registered as the Economy provider. Call before loading the plugin.
     */
    public static void addOutsidePlugins(StandInServer server, Collection<String> names) {
        for (String raw : names) {
            String name = canonical(raw);
            if (server.getPluginManager().getPlugin(name) != null) {
                continue;
            }
            server.addOutsidePlugin(name);
            if (name.equals("WorldGuard")) {
                com.sk89q.worldguard.WorldGuard.reset();
            }
            if (name.equals("Vault")) {
                server.getServicesManager().register(Economy.class, new StandInEconomy(),
                        server.getPluginManager().getPlugin(name), ServicePriority.Normal);
            }
        }
    }

    /** Runs ticks and console lines until "stop" or the end of the input, then stops the server. */
    private static void run(StandInServer server) {
        Console console = new Console(server);
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        boolean echo = System.console() == null;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                System.err.println("Console input failed: " + e.getMessage());
            }
            lines.add(Optional.empty());
        }, "StandIn console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        int sinceLine = LINE_GAP_TICKS;
        while (!console.stopped()) {
            try {
                server.tick(1);
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
            sinceLine++;
            Optional<String> line = sinceLine >= LINE_GAP_TICKS ? lines.poll() : null;
            if (line != null) {
                sinceLine = 0;
                if (line.isEmpty()) {
                    console.run("stop");
                    break;
                }
                if (echo) {
                    server.print("> " + line.get());
                }
                console.run(line.get());
            }
            next += TICK_MS;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    console.run("stop");
                }
            } else {
                next = System.currentTimeMillis();
            }
        }
    }

    /** The plugin name of an other plugin named in any case. */
    private static String canonical(String name) {
        for (String known : OUTSIDE) {
            if (known.equalsIgnoreCase(name.strip())) {
                return known;
            }
        }
        throw new IllegalArgumentException("unknown plugin " + name + "; one of " + OUTSIDE);
    }

    private static String value(String[] args, int i) {
        if (i >= args.length) {
            throw new IllegalArgumentException(args[i - 1] + " needs a value");
        }
        return args[i];
    }

    private static List<String> split(String list) {
        return Arrays.stream(list.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
    }
}
