/*
 * Player-facing text. messages.yml is bundled at the jar root and copied to the data folder when
 * none is there; ConfigUpdater then back-fills new keys and the file is loaded. Every value is a
 * MiniMessage template under a flat hyphenated key, and a few keys hold YAML lists of lines.
 * Placeholders built by p() insert their value as unparsed text, so names typed by players never
 * turn into tags. A key missing from the file comes out as the key itself, so the gap is visible.
 */
package com.valvilio.claimora.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The messages of {@code messages.yml}, parsed with MiniMessage on every use. */
public final class Messages {

    private static final String FILE = "messages.yml";
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private YamlConfiguration yaml;

    /** Writes the bundled file when absent, back-fills new keys and loads it. */
    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        this.yaml = load();
    }

    /** Reads the file again, after the same write and back-fill steps as at start. */
    public void reload() {
        yaml = load();
    }

    private YamlConfiguration load() {
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.isFile()) plugin.saveResource(FILE, false);
        ConfigUpdater.updateMessages(plugin);
        return YamlConfiguration.loadConfiguration(file);
    }

    /** A placeholder whose value is inserted as plain text, never parsed as tags. */
    public static TagResolver p(String name, Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** A placeholder that inserts a ready component. */
    public static TagResolver pc(String name, Component value) {
        return Placeholder.component(name, value);
    }

    /** The message under {@code key}; a missing key gives the key itself. */
    public Component get(String key, TagResolver... ph) {
        return MM.deserialize(raw(key), ph);
    }

    /** The lines of a list key; a plain string key gives one line, a missing key the key itself. */
    public List<Component> list(String key, TagResolver... ph) {
        List<Component> out = new ArrayList<>();
        if (yaml.isList(key)) {
            for (String line : yaml.getStringList(key)) out.add(MM.deserialize(line, ph));
        } else {
            out.add(get(key, ph));
        }
        return out;
    }

    /** The unparsed template under {@code key}; a missing key gives the key itself. */
    public String raw(String key) {
        String s = yaml.getString(key);
        return s == null ? key : s;
    }

    /** Sends one message to a player or the console. */
    public void send(CommandSender to, String key, TagResolver... ph) {
        to.sendMessage(get(key, ph));
    }

    /** Sends every line of a list key. */
    public void sendList(CommandSender to, String key) {
        for (Component line : list(key)) to.sendMessage(line);
    }

    /** Shows one message on the player's action bar. */
    public void actionBar(Player player, String key, TagResolver... ph) {
        player.sendActionBar(get(key, ph));
    }
}
