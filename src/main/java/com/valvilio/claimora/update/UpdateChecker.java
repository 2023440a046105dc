/*
 * Asks the Modrinth versions endpoint at most once a day whether a release newer than the
 * installed version exists. checkIfDue sends the request asynchronously. The response is reduced
 * to a version string on the HTTP client's thread. done then runs on the server thread, where it
 * stores the result in latest and logs it once. notify and latest() later read that field. The
 * state shared across these steps is latest, announced, lastCheck and inFlight.
 */
package com.valvilio.claimora.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvilio.claimora.config.Messages;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Polls the project's Modrinth versions once a day, off the server thread.
 *
 * <p>It never downloads or applies anything: when a newer version exists it
 * only reports it - to the console once, and to admins with
 * claimora.admin.updates.
 */
public final class UpdateChecker {

    /** The Modrinth project this checker reads. */
    public static final String PROJECT = "claimora";
    /** Where a human goes to update; shown in the console line and the message. */
    public static final String PAGE = "https://modrinth.com/plugin/" + PROJECT;

    /**
     * The endpoint returns a JSON array of versions; newestRelease takes whichever release the
     * array lists first.
     */
    private static final URI API = URI.create(
            "https://api.modrinth.com/v2/project/" + PROJECT + "/version");
    /** Poll cadence: a day in milliseconds. */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private final Plugin plugin;
    private final Messages messages;
    private final String current;
    private final HttpClient http;

    /**
     * Volatile because only done() writes it while notify and latest() read it. Once set, it keeps
     * its value when a later poll finds nothing newer.
     */
    private volatile @Nullable String latest;
    /** The last version reported to the console, so a still-pending update is announced once. */
    private @Nullable String announced;
    /** Wall-clock of the last poll; 0 means none yet in this process. */
    private long lastCheck;
    /** Guards against overlapping polls. */
    private boolean inFlight;

    public UpdateChecker(Plugin plugin, Messages messages, String current) {
        this.plugin = plugin;
        this.messages = messages;
        this.current = current;
        // Two time limits apply: 10 seconds to connect, and 15 seconds per request, set on the
        // request itself.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Starts a poll if a day has passed since the last one; cheap to call often. */
    public void checkIfDue() {
        final long now = System.currentTimeMillis();
        // The first call always proceeds because lastCheck is 0. A call an hour after a poll
        // returns here, and so does any call while a poll is still running.
        if (inFlight || (lastCheck != 0 && now - lastCheck < DAY_MS)) {
            return;
        }
        // Stamped before sending, so a failed poll also waits a full day before the next try.
        lastCheck = now;
        inFlight = true;
        final HttpRequest request = HttpRequest.newBuilder(API)
                .timeout(Duration.ofSeconds(15))
                // Identify the plugin to the API.
                .header("User-Agent", "example-dev/Claimora/" + current + " (update check)")
                .header("Accept", "application/json")
                .GET()
                .build();
        // Runs on the client's thread. On error the response is null, so the error check must
        // short-circuit before statusCode(). Any non-200 answer gives null.
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            final String found = error == null && response.statusCode() == 200
                    ? newestRelease(response.body()) : null;
            // Hand the result back to the server thread; the plugin may disable
            // itself mid-flight, which scheduling rejects.
            try {
                if (plugin.isEnabled()) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> done(found));
                }
            } catch (RuntimeException ignored) {
                // Disabled mid-flight.
            }
        });
    }

    /** Server thread: record the result and announce a version it has not seen. */
    private void done(@Nullable String found) {
        // Cleared even for a null or old result, so the next due poll can start.
        inFlight = false;
        if (found == null || !isNewer(found, current)) {
            return;
        }
        latest = found;
        // A version still pending on later polls is logged only once. A different newer version is
        // logged again.
        if (found.equals(announced)) {
            return;
        }
        announced = found;
        plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(
                messages.get("update-console",
                        Messages.p("version", found),
                        Messages.p("current", current),
                        Messages.p("url", PAGE))));
    }

    /** Tells a player with claimora.admin.updates about a pending update. */
    public void notify(Player player) {
        // The volatile is read once so the null check and the message use the same value.
        final String version = latest;
        if (version == null || !player.hasPermission("claimora.admin.updates")) {
            return;
        }
        messages.send(player, "update-available",
                Messages.p("version", version),
                Messages.p("current", current),
                Messages.p("url", PAGE));
    }

    /** The newer release found by a poll, or null if none found or not yet checked. */
    public @Nullable String latest() {
        return latest;
    }

    /** Stops the client's background selector; nothing else to tear down. */
    public void shutdown() {
        http.shutdownNow();
    }

    /**
     * Picks the first listed version that is a release, not a beta or alpha.
     * Null on anything unreadable.
     */
    static @Nullable String newestRelease(String body) {
        try {
            final JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonArray()) {
                return null;
            }
            final JsonArray versions = root.getAsJsonArray();
            // Entries that are not objects, or whose version_type is not "release", are skipped. A
            // non-string field makes getAsString throw, which is caught below.
            for (JsonElement element : versions) {
                if (!element.isJsonObject()) {
                    continue;
                }
                final JsonObject version = element.getAsJsonObject();
                if (version.has("version_type") && "release".equals(version.get("version_type").getAsString())
                        && version.has("version_number")) {
                    return version.get("version_number").getAsString().strip();
                }
            }
            return null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Whether the candidate version is strictly newer than the installed one:
     * compared by numeric segments (1.10 beats 1.9), with non-numeric
     * characters stripped and missing segments counted as 0.
     */
    static boolean isNewer(String candidate, String installed) {
        // Example: isNewer("v1.10.0", "1.9") strips to "1.10.0" and "1.9"; segment 0 ties at 1,
        // then 10 > 9 gives true. "1.0" against "1.0.0" ties on every segment (the missing one
        // counts as 0), so the result is false.
        final String[] a = candidate.replaceAll("[^0-9.]", "").split("\\.");
        final String[] b = installed.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? parse(a[i]) : 0;
            final int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Empty segments come from input like "" or "1..2" and count as 0.
            return part.isEmpty() ? 0 : Integer.parseInt(part);
        } catch (NumberFormatException overflow) {
            // Digit runs too large for an int count as 0.
            return 0;
        }
    }
}
