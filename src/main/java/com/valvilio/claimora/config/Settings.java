/*
 * Builds one immutable record of plugin settings from a Bukkit FileConfiguration, read once by
 * load and then queried through small accessors. load reads each key with a built-in default,
 * clamps numbers into fixed ranges, and hands the harder keys to private helpers: sounds, block
 * styles, trust level, claim options, Bedrock border mode and minimum-Y floors. Each helper logs a
 * warning and falls back rather than throwing, so a bad value degrades to a default. Collections
 * are copied into unmodifiable forms, and world names are stored lowercased so the lookup methods
 * can match any case.
 */
package com.valvilio.claimora.config;

import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.model.ClaimOption;
import com.valvilio.claimora.visual.Style;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable, validated snapshot of the plugin configuration.
 *
 * <p>{@link #load} clamps numbers to safe ranges and substitutes defaults, so a bad
 * config value logs a warning instead of failing.
 */
public record Settings(
       int startingBlocks,
       int blocksPerActiveHour,
       int maxEarnedBlocks,
       int minWidth,
       int minArea,
       int maxWidth,
       int autoSize,
       Set<String> disabledWorlds,

       boolean giveWandOnFirstJoin,
       int wandReach,

       boolean glowing,
       int viewRadius,
       int maxSegments,
       int flashSeconds,
       float beamThickness,
       Style styleOwn,
       Style styleOther,
       Style styleAdmin,
       Style stylePreviewValid,
       Style stylePreviewInvalid,
       Style styleSubclaim,

       boolean bedrockParticles,
       double particleSpacing,
       float particleSize,
       int bedrockMaxParticles,

       Set<Material> publicBlocks,
       boolean allowVillagerTrading,
       boolean blockExplosions,
       boolean blockFireSpread,

       @Nullable Sound soundDenied,
       @Nullable Sound soundTrust,
       @Nullable Sound soundUntrust,

       boolean namingDialog,

       boolean worldGuardBlocksRegions,

       long teleportWarmupMs,
       long teleportCooldownMs,
       boolean trustedCanTeleport,

       int barLength,
       String barFilledChar,
       String barFilledColor,
       String barEmptyChar,
       String barEmptyColor,
       String barFormat,

       @Nullable Sound soundTeleportTick,
       @Nullable Sound soundTeleportArrive,
       @Nullable Sound soundTeleportCancel,

       boolean enterMessages,

       int expiryDays,

       Set<String> expiryExempt,

       int adminLogDays,
       int adminRecycleDays,

       Set<ClaimOption> enabledOptions,

       FlySettings fly,

       TrustLevel teleportMinTrust,

       long trappedWarmupMs,
       long trappedCooldownMs,

       BuySettings buy,

       BanSettings ban,

       boolean teleportEnabled,

       @Nullable Sound soundBanned,

       boolean noCreeperBlockDamage,

       int minimumYDefault,
       Map<String, Integer> minimumYWorlds) {

   /** A minimum-Y sentinel meaning <b>no floor</b>. */
   public static final int NO_MINIMUM_Y = Integer.MIN_VALUE;

   /**
    * The floor Y in {@code world}. The per-world list is keyed by lowercased name,
    * so any case of the world name applies; an unlisted world falls back to the
    * default floor.
    */
   public int minimumY(World world) {
       // An empty per-world map skips the lowercasing and lookup. Example: worlds {"world_nether":
       // 0} with a default of NO_MINIMUM_Y gives 0 for "World_Nether" and Integer.MIN_VALUE for
       // "world".
       if (minimumYWorlds.isEmpty()) return minimumYDefault;
       Integer own = minimumYWorlds.get(world.getName().toLowerCase(Locale.ROOT));
       return own != null ? own : minimumYDefault;
   }

   /** Read every setting, clamping numbers and warning about bad values. */
   public static Settings load(FileConfiguration c, Logger log) {
       Set<String> disabled = new HashSet<>();
       // Names are stored lowercased because isWorldDisabled lowercases its argument before
       // testing membership; a stored mixed-case name would never match.
       for (String w : c.getStringList("claims.disabled-worlds")) disabled.add(w.toLowerCase(Locale.ROOT));
       Set<Material> publicBlocks = EnumSet.noneOf(Material.class);
       for (String name : c.getStringList("protection.public-blocks")) {
           // matchMaterial can return item-only materials, so isBlock filters those out too; both
           // unknown and non-block names are logged and skipped rather than stopping the load.
           Material m = Material.matchMaterial(name);
           if (m != null && m.isBlock()) {
               publicBlocks.add(m);
           } else {
               log.warning("Unknown block in protection.public-blocks: " + name);
           }
       }
       // Arguments are positional and must follow the record's component order exactly; swapping
       // two neighbouring ints or booleans still compiles. Traced examples: claims.auto-size 200
       // clamps to 101 and 3 to 5; teleport.warmup-seconds 2.5 becomes 2500 ms, and 90 caps at
       // 60000 ms; trapped.cooldown-minutes 60 becomes 3600000 ms, and a negative value becomes 0.
       return new Settings(
               Math.max(0, c.getInt("claim-blocks.starting", 100)),
               Math.max(0, c.getInt("claim-blocks.per-active-hour", 100)),
               Math.max(0, c.getInt("claim-blocks.max-earned", 20000)),
               Math.max(1, c.getInt("claims.min-width", 5)),
               Math.max(1, c.getInt("claims.min-area", 25)),
               Math.max(1, c.getInt("claims.max-width", 1000)),
               Math.clamp(c.getInt("claims.auto-size", 11), 5, 101),
               Set.copyOf(disabled),

               c.getBoolean("wand.give-on-first-join", true),
               Math.clamp(c.getInt("wand.reach", 64), 5, 128),

               c.getBoolean("visuals.glowing", true),
               Math.clamp(c.getInt("visuals.view-radius", 64), 16, 160),
               Math.clamp(c.getInt("visuals.max-segments", 256), 16, 2048),
               Math.max(1, c.getInt("visuals.flash-seconds", 6)),
               (float) Math.clamp(c.getDouble("visuals.beam-thickness", 0.06), 0.01, 0.5),
               style(c, "own", "lime_stained_glass", 0x55FF55, log),
               style(c, "other", "red_stained_glass", 0xFF5555, log),
               style(c, "admin", "orange_stained_glass", 0xFFAA00, log),
               style(c, "preview-valid", "light_blue_stained_glass", 0x55FFFF, log),
               style(c, "preview-invalid", "red_stained_glass", 0xFF5555, log),
               style(c, "subclaim", "yellow_stained_glass", 0xFFFF55, log),

               bedrockBorders(c, log),
               Math.clamp(c.getDouble("visuals.bedrock.spacing", 1.0), 0.25, 4.0),
               (float) Math.clamp(c.getDouble("visuals.bedrock.size", 1.0), 0.1, 4.0),
               Math.clamp(c.getInt("visuals.bedrock.max-particles", 600), 50, 5000),

               Set.copyOf(publicBlocks),
               c.getBoolean("protection.allow-villager-trading", true),
               c.getBoolean("protection.block-explosions", true),
               c.getBoolean("protection.block-fire-spread", true),

               sound(c, "denied", "entity.villager.no", 0.6F, 1.0F, log),
               sound(c, "trust", "entity.experience_orb.pickup", 0.8F, 1.2F, log),
               sound(c, "untrust", "block.note_block.bass", 0.8F, 0.8F, log),

               c.getBoolean("claims.naming-dialog", true),

               c.getBoolean("worldguard.block-claims-in-regions", true),

               (long) (Math.clamp(c.getDouble("teleport.warmup-seconds", 5.0), 0.0, 60.0) * 1000.0),
               (long) (Math.clamp(c.getDouble("teleport.cooldown-seconds", 30.0), 0.0, 86400.0) * 1000.0),
               c.getBoolean("teleport.trusted-can-teleport", true),

               Math.clamp(c.getInt("teleport.bar.length", 10), 5, 60),
               nonEmpty(c.getString("teleport.bar.filled-char"), "\u25cf "),
               c.getString("teleport.bar.filled-color", "<gold>"),
               nonEmpty(c.getString("teleport.bar.empty-char"), "\u25cb "),
               c.getString("teleport.bar.empty-color", "<dark_gray>"),
               c.getString("teleport.bar.format",
                       "<gray>Teleporting to <white><claim></white> <bar><white><time></white>"),

               sound(c, "teleport-tick", "block.note_block.hat", 0.5F, 1.6F, log),
               sound(c, "teleport-arrive", "entity.enderman.teleport", 0.7F, 1.0F, log),
               sound(c, "teleport-cancel", "block.note_block.bass", 0.7F, 0.6F, log),

               c.getBoolean("claims.enter-messages", true),

               Math.max(0, c.getInt("expiry.inactive-days", 0)),

               lowerSet(c.getStringList("expiry.exempt")),

               Math.max(0, c.getInt("admin.log-days", 180)),
               Math.max(0, c.getInt("admin.recycle-days", 30)),

               options(c, log),

               FlySettings.load(c, log),

               trustLevel(c.getString("teleport.min-trust", "guest"), "teleport.min-trust", log),

               Math.clamp(c.getLong("trapped.warmup-seconds", 10L), 0, 120) * 1000L,
               Math.max(0L, c.getLong("trapped.cooldown-minutes", 60L)) * 60000L,

               BuySettings.load(c),

               BanSettings.load(c),

               c.getBoolean("teleport.enabled", true),

               sound(c, "banned", "block.note_block.bass", 0.7F, 0.5F, log),

               c.getBoolean("protection.disable-creeper-block-damage", false),

               minimumYDefault(c, log),
               minimumYWorlds(c, log));
   }

   /**
    * Read one minimum-Y value. Accepts a number; {@code null}, a boolean, blank,
    * "off", "none" and "false" mean no floor, and anything else warns and also
    * means no floor.
    */
   private static int minimumY(@Nullable Object raw, String path, Logger log) {
       // Any boolean, true included, yields no floor, as does a missing key.
       if (raw == null || raw instanceof Boolean) return NO_MINIMUM_Y;
       // YAML numbers can arrive as Double, and intValue truncates them, so 63.7 becomes 63.
       if (raw instanceof Number n) return n.intValue();
       // Text is trimmed and lowercased first, so " 64 " parses as 64 and "OFF" means no floor.
       String text = raw.toString().trim().toLowerCase(Locale.ROOT);
       if (text.isEmpty() || text.equals("off") || text.equals("none")
               || text.equals("false")) return NO_MINIMUM_Y;
       try {
           // parseInt accepts a leading minus sign, so "-32" sets a floor below zero.
           return Integer.parseInt(text);
       } catch (NumberFormatException e) {
           // Example: "sixty" logs this warning with its full path and disables the floor rather
           // than failing the load.
           log.warning(path + ": '" + raw + "' isn't a whole number or off; using off.");
           return NO_MINIMUM_Y;
       }
   }

   /**
    * The global floor: {@code claims.minimum-y} as a single value, or its
    * {@code default} child when it is a section.
    */
   private static int minimumYDefault(FileConfiguration c, Logger log) {
       // The key can be either a plain value or a section with default and worlds children, so the
       // raw object is fetched to tell the two forms apart.
       Object top = c.get("claims.minimum-y");
       if (top instanceof ConfigurationSection sec) {
           // A section without a default child passes null, which means no global floor.
           return minimumY(sec.get("default"), "claims.minimum-y.default", log);
       }
       return minimumY(top, "claims.minimum-y", log);
   }

   /** The per-world floors, keyed by lowercased world name. */
   private static Map<String, Integer> minimumYWorlds(FileConfiguration c, Logger log) {
       // Without a worlds section the map is empty, and minimumY(World) then returns the default
       // straight away.
       ConfigurationSection sec = c.getConfigurationSection("claims.minimum-y.worlds");
       if (sec == null) return Map.of();
       Map<String, Integer> out = new HashMap<>();
       // Only direct children are read. Two keys that differ only in case lowercase to the same
       // entry, and the one met later in key order wins.
       for (String world : sec.getKeys(false)) {
           out.put(world.toLowerCase(Locale.ROOT),
                   minimumY(sec.get(world), "claims.minimum-y.worlds." + world, log));
       }
       // Values are never null because the per-value helper always returns an int, so Map.copyOf,
       // which rejects nulls, cannot fail here.
       return Map.copyOf(out);
   }

   /**
    * Map a stored trust-level key to a {@link TrustLevel}, falling back to
    * {@code guest} with a warning naming the key when the value is unknown.
    */
   static TrustLevel trustLevel(String raw, String path, Logger log) {
       // An unknown key comes back as null, which is turned into GUEST here so the record never
       // holds a null trust level.
       TrustLevel level = TrustLevel.byKey(raw);
       if (level == null) {
           log.warning(path + ": '" + raw + "' isn't guest, containers, build or manager; using guest.");
           return TrustLevel.GUEST;
       }
       return level;
   }

   /**
    * Resolve the enabled claim options. A {@code claim-options:} section lists each
    * option as a boolean (missing means enabled, unknown keys warn); otherwise the
    * older {@code options.enabled:} list is used, or a default list when neither exists.
    *
    * <p>Claim-fly is decided separately: {@code claim-fly.owners-can-block} if set,
    * else its presence in the old list, else {@code claim-options.claim-fly}, else on.
    * {@code claim-fly.enabled: false} always turns it off.
    */
   private static Set<ClaimOption> options(FileConfiguration c, Logger log) {
       EnumSet<ClaimOption> out = EnumSet.noneOf(ClaimOption.class);
       // The old list counts only when the new claim-options key is absent; if both exist the new
       // form wins and the old list is ignored.
       boolean oldList = c.contains("options.enabled", true)
               && !c.contains("claim-options", true);
       // This branch also runs when neither form exists, or when claim-options is present but not
       // a section, using the fixed default list.
       if (oldList || !c.isConfigurationSection("claim-options")) {
           List<String> keys = oldList
                   ? c.getStringList("options.enabled")
                   : List.of("crop-trampling", "hostile-spawns", "pvp", "claim-fly");
           for (String key : keys) {
               ClaimOption o = ClaimOption.byKey(key);
               if (o == null) {
                   log.warning("Unknown claim option in options.enabled: " + key);
                   continue;
               }
               // Claim-fly is left out here because the precedence chain below decides it on its
               // own.
               if (o != ClaimOption.CLAIM_FLY)
                   out.add(o);
           }
       } else {
           ConfigurationSection sec = c.getConfigurationSection("claim-options");
           // Unknown keys only produce warnings; they never add anything to the result.
           for (String key : sec.getKeys(false)) {
               if (ClaimOption.byKey(key) == null)
                   log.warning("Unknown claim option in claim-options: " + key);
           }
           for (ClaimOption o : ClaimOption.values()) {
               // Any option missing from the section counts as enabled. Example: a section holding
               // only pvp: false enables every other option except claim-fly, which is settled
               // later.
               if (o != ClaimOption.CLAIM_FLY && sec.getBoolean(o.key(), true))
                   out.add(o);
           }
       }
       boolean flySwitch;
       // Precedence is: an explicit owners-can-block, then the old list, then
       // claim-options.claim-fly, then a default of on. Each contains check ignores config
       // defaults, so only keys written in the file take part.
       if (c.contains("claim-fly.owners-can-block", true)) {
           flySwitch = c.getBoolean("claim-fly.owners-can-block");
       } else if (oldList) {
           flySwitch = c.getStringList("options.enabled").contains("claim-fly");
       } else if (c.contains("claim-options.claim-fly", true)) {
           flySwitch = c.getBoolean("claim-options.claim-fly");
       } else {
           // This is reached only when owners-can-block is absent, so the given default of true
           // turns claim-fly on.
           flySwitch = c.getBoolean("claim-fly.owners-can-block", true);
       }
       if (flySwitch) out.add(ClaimOption.CLAIM_FLY);
       // This runs after every other rule, so claim-fly.enabled: false removes the option whatever
       // the earlier keys said.
       if (!c.getBoolean("claim-fly.enabled", true))
           out.remove(ClaimOption.CLAIM_FLY);
       // The EnumSet is local to this call, so the unmodifiable view is the only handle to it that
       // leaves the method.
       return Collections.unmodifiableSet(out);
   }

   /** True if {@code option} is enabled in the config. */
   public boolean optionEnabled(ClaimOption option) { return enabledOptions.contains(option); }

   /** True if claims are disabled in the named world. Case-insensitive. */
   public boolean isWorldDisabled(String worldName) {
       // The argument is lowercased to match how load stored the disabled names.
       return disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
   }

   /**
    * Whether Bedrock borders are drawn with particles ({@code true}) or displays
    * ({@code false}), from {@code visuals.bedrock.borders}. A config that only has
    * the older boolean {@code visuals.bedrock.particles} keeps that value.
    */
   private static boolean bedrockBorders(FileConfiguration c, Logger log) {
       // The older boolean is used only when the new key is absent; if both are present, borders
       // wins.
       if (!c.contains("visuals.bedrock.borders", true)
               && c.contains("visuals.bedrock.particles", true)) {
           return c.getBoolean("visuals.bedrock.particles");
       }
       String mode = c.getString("visuals.bedrock.borders", "particles");
       // The mode is compared lowercased, so "Displays" selects displays; any other text warns and
       // falls back to particles.
       return switch (mode.toLowerCase(Locale.ROOT)) {
           case "particles" -> true;
           case "displays" -> false;
           default -> {
               log.warning("visuals.bedrock.borders must be 'particles' or 'displays'"
                       + " (got '" + mode + "'); using particles.");
               yield true;
           }
       };
   }

   // Lowercases every entry; values that differ only in case collapse into one.
   private static Set<String> lowerSet(List<String> values) {
       Set<String> out = new HashSet<>();
       for (String v : values) out.add(v.toLowerCase(Locale.ROOT));
       return Set.copyOf(out);
   }

   private static String nonEmpty(@Nullable String value, String fallback) {
       // Only null and the empty string fall back; a whitespace-only value is kept as it is.
       return value == null || value.isEmpty() ? fallback : value;
   }

   /**
    * Resolve one cue under {@code sounds.<key>}. The sound is a namespaced key; the
    * volume and pitch are configurable. Returns {@code null} (silent) when the id is
    * blank, "none", or invalid - warning for an invalid id.
    */
   private static @Nullable Sound sound(FileConfiguration c, String key, String def,
                                        float defVolume, float defPitch, Logger log) {
       String path = "sounds." + key;
       String id = c.getString(path + ".sound", def);
       // Blank or "none" in any case gives a silent cue without a warning. A null id can only come
       // from a null default.
       if (id == null || id.isBlank() || id.equalsIgnoreCase("none")) return null;
       try {
           // Adventure's Key.key throws an unchecked exception on characters a key cannot hold,
           // and the catch below turns that into a disabled cue. Lowercasing first lets
           // "Entity.Villager.No" parse.
           Key soundKey = Key.key(id.toLowerCase(Locale.ROOT));
           // Volume and pitch are not clamped; they pass straight through from the config as
           // floats.
           float volume = (float) c.getDouble(path + ".volume", defVolume);
           float pitch = (float) c.getDouble(path + ".pitch", defPitch);
           // Every cue uses the MASTER source, so only the master volume setting on the player's
           // side affects it.
           return Sound.sound(soundKey, Sound.Source.MASTER, volume, pitch);
       } catch (RuntimeException e) {
           log.warning("Bad sound id for " + path + ": " + id + " (sound disabled)");
           return null;
       }
   }

   /** Resolve one ownership style. Logs and falls back to the default block on a bad id. */
   private static Style style(FileConfiguration c, String key, String defBlock, int defGlow, Logger log) {
       ConfigurationSection s = c.getConfigurationSection("visuals.styles." + key);
       // With no style section, both the block and the glow keep their defaults.
       String blockName = s == null ? defBlock : s.getString("block", defBlock);
       String glowHex = s == null ? null : s.getString("glow");

       BlockData block;
       try {
           Material m = Material.matchMaterial(blockName);
           // A non-block material is sent down the same exception path as an unknown name, so both
           // produce one warning and use the default block.
           if (m == null || !m.isBlock()) throw new IllegalArgumentException(blockName);
           block = Bukkit.createBlockData(m);
       } catch (IllegalArgumentException e) {
           log.warning("Unknown block for visuals.styles." + key + ": " + blockName + " (using " + defBlock + ")");
           block = Bukkit.createBlockData(Material.matchMaterial(defBlock));
       }

       int glow = defGlow;
       if (glowHex != null) {
           try {
               // The '#' is stripped and the text is read as hex: "#55ff55" gives 0x55FF55. The
               // mask keeps the low 24 bits, so "-1" becomes 0xFFFFFF. Text over the int range, or
               // text with an "0x" prefix, throws instead.
               glow = Integer.parseInt(glowHex.replace("#", ""), 16) & 0xFFFFFF;
           } catch (NumberFormatException e) {
               // On a bad colour, glow keeps defGlow, which was set before the parse.
               log.warning("Bad colour for visuals.styles." + key + ".glow: " + glowHex);
           }
       }
       return new Style(block, glow);
   }

    // These accessors return the stored component unchanged; declaring them puts @Nullable on each
    // method, so callers treat null as a cue that was turned off in the config.
    public @Nullable Sound soundDenied() { return soundDenied; }

    public @Nullable Sound soundTrust() { return soundTrust; }

    public @Nullable Sound soundUntrust() { return soundUntrust; }

    public @Nullable Sound soundTeleportTick() { return soundTeleportTick; }

    public @Nullable Sound soundTeleportArrive() { return soundTeleportArrive; }

    public @Nullable Sound soundTeleportCancel() { return soundTeleportCancel; }

    // soundBanned follows the same rule: null means silent, from a blank, "none" or invalid id.
    public @Nullable Sound soundBanned() { return soundBanned; }
}
