/*
 * Starts the stand-in server with the plugin for one test, plays the console and the players through
 * the stand-in's own console lines, and reads back what the server printed.
 */
package com.valvilio.claimora;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.Main;
import standin.StandInServer;
import standin.VersionApi;

/** One running server in its own temporary folder; close it at the end of the test. */
final class TestServer implements AutoCloseable {

    /** Ticks run after each line, as the stand-in's terminal leaves between typed lines. */
    private static final int LINE_GAP_TICKS = 5;

    static {
        // The version API's certificate is this JVM's trust store, set before anything uses HTTPS.
        try {
            File dir = Files.createTempDirectory("claimora-trust").toFile();
            System.setProperty("javax.net.ssl.trustStore", VersionApi.keyStore(dir).getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", VersionApi.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final File folder;
    private final List<String> outside;
    private StandInServer server;
    private Console console;

    private TestServer(File folder, List<String> outside) {
        this.folder = folder;
        this.outside = outside;
    }

    /** A new server with the plugin and the named other plugins (packetevents is always there). */
    static TestServer start(String... outside) {
        try {
            TestServer test = new TestServer(Files.createTempDirectory("claimora-server").toFile(),
                    Stream.concat(Stream.of("packetevents"), Arrays.stream(outside)).toList());
            test.boot();
            return test;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void boot() {
        server = new StandInServer(folder);
        Main.addOutsidePlugins(server, outside);
        server.loadPlugin(null);
        console = new Console(server);
    }

    /** Runs the console lines one by one, with a few ticks after each; returns what they printed. */
    String run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            console.run(line);
            server.tick(LINE_GAP_TICKS);
        }
        List<String> out = server.output();
        return String.join("\n", out.subList(from, out.size()));
    }

    /** The player claims the rectangle with the wand and skips the naming dialog; returns what it printed. */
    String claim(String who, int x1, int z1, int x2, int z2) {
        return run("as " + who + " hold wand", "as " + who + " right " + x1 + " 64 " + z1,
                "as " + who + " right " + x2 + " 64 " + z2, "as " + who + " right", "as " + who + " click 1");
    }

    /** Fails unless the text holds every piece, showing the text. */
    static void has(String text, String... pieces) {
        for (String piece : pieces) {
            assertTrue(text.contains(piece), "missing <" + piece + "> in:\n" + text);
        }
    }

    /** Everything printed since the server started. */
    String output() {
        return String.join("\n", server.output());
    }

    /** Stops the server and starts it again in the same folder. */
    void restart() {
        server.stop();
        boot();
    }

    /** Sets a config option in the data folder; it takes effect at the next reload or restart. */
    void config(String path, Object value) {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        try {
            config.save(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plugin's data folder. */
    File dataFolder() {
        return new File(folder, "plugins/Claimora");
    }

    /** The running plugin. */
    Claimora plugin() {
        return (Claimora) server.getPluginManager().getPlugin("Claimora");
    }

    /** The running stand-in server. */
    StandInServer server() {
        return server;
    }

    @Override
    public void close() throws IOException {
        server.stop();
        try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
