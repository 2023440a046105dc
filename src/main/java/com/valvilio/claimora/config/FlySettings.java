/*
 * Loads the claim-fly block into an immutable record. It parses duration strings for tiers and
 * warnings, a time zone and a daily reset time, and logs a warning with a fallback for any bad
 * value. period() maps a timestamp to the day index of its reset window, so usage counters can be
 * compared against the current window. untilReset() and resetLabel() derive countdowns and message
 * text from the same zone and reset time. duration() is the shared parser for tier allowances and
 * warning marks.
 */
package com.valvilio.claimora.config;

import com.valvilio.claimora.api.TrustLevel;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/** The {@code claim-fly} block: where flight is allowed and how much of it a player gets. */
public record FlySettings(
        boolean enabled,
        /** Own claims always; claims they're a member of when the mode isn't {@code own}. */
        boolean trustedClaims,
        /** Whether flight works in admin claims. Off by default. */
        boolean adminClaims,
        /** How long flight survives stepping outside. */
        long graceMs,
        /** Whether to draw the HUD timer. */
        boolean showTimer,
        /** Whether taking PvP damage stops the flight. */
        boolean disableOnPvp,
        /** How long PvP keeps flight blocked after the last hit. */
        long pvpCooldownMs,
        /** Extra permission nodes that mark an operator's own flight plugin. */
        List<String> ownFlightPermissions,
        /** Tier name to total daily allowance (ms); {@link #UNLIMITED} means no cap. */
        Map<String, Long> tiers,
        /** Time zone of the daily reset. */
        ZoneId zone,
        /** When the allowance rolls over, inside {@link #zone}. */
        LocalTime resetTime,
        /** Time-left marks (ms) that get a warning, largest first. */
        List<Long> warnAt,
        /** Membership needed for a trusted claim to grant flight. */
        TrustLevel minTrust
) {
    /** Allowance assigned to a tier or mode that means "no daily cap". */
    public static final long UNLIMITED = Long.MAX_VALUE;

    /** Permission that grants the allowance tier named after it ("vip" -> claimora.fly.tier.vip). */
    public static final String TIER_PERMISSION = "claimora.fly.tier.";

    /**
     * Tier names are lowercased, so names that differ only in case collapse into one entry, and
     * the later one wins. Invalid tiers are skipped with a warning rather than failing the load.
     */
    public static FlySettings load(FileConfiguration config, Logger log) {
        Map<String, Long> tiers = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection("claim-fly.tiers");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                Long ms = duration(section.getString(name, ""));
                if (ms == null) {
                    log.warning("claim-fly.tiers." + name + ": '" + section.getString(name)
                            + "' isn't a duration like 30m, 1h30m or unlimited; that tier is ignored.");
                    continue;
                }
                tiers.put(name.toLowerCase(Locale.ROOT), ms);
            }
        }

        // Any value other than "own", including an unrecognised one, enables flight in trusted
        // claims.
        String where = config.getString("claim-fly.where", "own-and-trusted").toLowerCase(Locale.ROOT);
        return new FlySettings(
                config.getBoolean("claim-fly.enabled", true),
                !where.equals("own"),
                config.getBoolean("claim-fly.in-admin-claims", false),
                Math.clamp(config.getLong("claim-fly.grace-seconds", 3), 0, 30) * 1000L,
                config.getBoolean("claim-fly.show-timer", true),
                config.getBoolean("claim-fly.disable-on-pvp", true),
                Math.clamp(config.getLong("claim-fly.pvp-cooldown-seconds", 10), 0, 600) * 1000L,
                List.copyOf(config.getStringList("claim-fly.own-flight-permissions")),
                Collections.unmodifiableMap(tiers),
                zone(config.getString("claim-fly.timezone", "Asia/Manila"), log),
                resetTime(config.getString("claim-fly.reset-time", "00:00"), log),
                warnings(config.getStringList("claim-fly.warn-at"), config.isList("claim-fly.warn-at"), log),
                Settings.trustLevel(config.getString("claim-fly.min-trust", "guest"), "claim-fly.min-trust", log)
        );
    }

    /**
     * This matches one number-and-unit part, such as "30m" or "2 h". duration() chains the matches
     * and checks what lies between them.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([hms])");

    private static ZoneId zone(String id, Logger log) {
        try {
            return ZoneId.of(id.strip());
        } catch (RuntimeException e) {
            log.warning("claim-fly.timezone: '" + id + "' isn't a time zone ID like Asia/Manila or UTC; using Asia/Manila.");
            return ZoneId.of("Asia/Manila");
        }
    }

    private static LocalTime resetTime(String raw, Logger log) {
        try {
            // A four-character time such as "6:30" is padded to "06:30", because LocalTime.parse
            // requires a two-digit hour.
            return LocalTime.parse(raw.strip().length() == 4 ? "0" + raw.strip() : raw.strip());
        } catch (RuntimeException e) {
            log.warning("claim-fly.reset-time: '" + raw + "' isn't a time like 00:00 or 06:30; using 00:00.");
            return LocalTime.MIDNIGHT;
        }
    }

    private static List<Long> warnings(List<String> raw, boolean set, Logger log) {
        List<Long> out = new ArrayList<>();
        // The defaults apply only when the key isn't a list. An explicit empty list means no
        // warnings at all.
        for (String entry : set ? raw : List.of("5m", "1m")) {
            Long ms = duration(entry);
            // An "unlimited" mark or a zero mark could never be reached as time runs down, so both
            // are rejected.
            if (ms == null || ms == UNLIMITED || ms <= 0) {
                log.warning("claim-fly.warn-at: '" + entry + "' isn't a duration like 5m; ignored.");
                continue;
            }
            out.add(ms);
        }
        // Sorting largest first lets callers walk the marks in the order the remaining time
        // crosses them.
        out.sort(Comparator.reverseOrder());
        return List.copyOf(out);
    }

    /** Index of the reset period a time belongs to; counters from an older period are dead. */
    public long period(long nowEpochMillis) {
        ZonedDateTime local = Instant.ofEpochMilli(nowEpochMillis).atZone(zone);
        LocalDate day = local.toLocalDate();
        // Times before the reset belong to the previous day's window. With a reset at 06:00, 05:59
        // on 10 May falls in 9 May's period, and 06:00 starts 10 May's period.
        if (local.toLocalTime().isBefore(resetTime)) day = day.minusDays(1);
        return day.toEpochDay();
    }

    /** Milliseconds from now until the current period rolls over. */
    public long untilReset(long nowEpochMillis) {
        // The next rollover is the day after the current period, at the reset time in the
        // configured zone. With a reset at 06:00 and a current time of 05:59, that is one minute
        // away.
        LocalDate next = LocalDate.ofEpochDay(period(nowEpochMillis) + 1);
        long at = ZonedDateTime.of(next, resetTime, zone).toInstant().toEpochMilli();
        // The result is clamped so it is never negative.
        return Math.max(0, at - nowEpochMillis);
    }

    /** "00:00 Asia/Manila", for messages. */
    public String resetLabel() {
        return resetTime + " " + zone.getId();
    }

    /**
     * Parses {@code 2h30m}-style durations (any mix of h, m and s parts) or {@code unlimited}.
     * Returns millis, {@link #UNLIMITED} for the unlimited spelling, or null when the text isn't a
     * duration.
     */
    @Nullable
    public static Long duration(String raw) {
        // For example, "1h 30m" parses to 3,600,000 + 1,800,000 = 5,400,000 ms.
        String s = raw.strip().toLowerCase(Locale.ROOT);
        if (s.equals("unlimited")) return UNLIMITED;
        if (s.isEmpty()) return null;

        Matcher m = PART.matcher(s);
        long total = 0;
        int end = 0;
        while (m.find()) {
            // Only whitespace may sit between parts, so stray text like "1h x 30m" isn't skipped.
            if (m.start() != end && !s.substring(end, m.start()).isBlank()) return null;
            long part = Long.parseLong(m.group(1));
            total += switch (m.group(2)) {
                case "h" -> part * 3_600_000L;
                case "m" -> part * 60_000L;
                default -> part * 1000L;
            };
            end = m.end();
        }
        // Trailing text that no match consumed causes rejection, so "1h30" fails. Text with no
        // unit part at all, such as "30", also returns null.
        return end == s.length() && end > 0 ? total : null;
    }
}
