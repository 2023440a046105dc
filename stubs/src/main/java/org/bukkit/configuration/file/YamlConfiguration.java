/*
 * Stand-in for the outside API type org.bukkit.configuration.file.YamlConfiguration, written from
 * the plugin's calls; not the real library. Reads and writes YAML through SnakeYAML's node API so
 * block comments above keys and inline comments after values survive a load and save.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML. Loading composes the text to nodes and reads each key's block comments
 * (blank lines kept as null entries) and inline comments; a leading comment block that a blank line
 * separates from the first key becomes the header, trailing comments the footer. Saving builds a
 * node tree carrying those comments: block layout, 2-space indent, plain strings unless quoting is
 * needed, list items as {@code - item} lines under their key.
 */
public class YamlConfiguration extends FileConfiguration {

    /** A safe constructor that builds single value nodes on request. */
    private static final class ValueConstructor extends SafeConstructor {
        ValueConstructor(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** An empty configuration. */
    public YamlConfiguration() {
    }

    @Override
    protected FileConfigurationOptions newOptions() {
        return new YamlConfigurationOptions();
    }

    @Override
    public YamlConfigurationOptions options() {
        return (YamlConfigurationOptions) super.options();
    }

    // ---- load ----

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options().parseComments());
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        ValueConstructor constructor = new ValueConstructor(loader);
        Yaml yaml = new Yaml(constructor, new Representer(new DumperOptions()), new DumperOptions(), loader);

        Node root;
        try (Reader reader = new StringReader(contents)) {
            root = yaml.compose(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()).strip(), e);
        } catch (IOException e) {
            throw new InvalidConfigurationException(e.toString(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.", e);
        }

        clearKeys();
        options().setHeader(null);
        options().setFooter(null);
        if (root == null) return;
        if (!(root instanceof MappingNode map)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            read(map, this, constructor);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()).strip(), e);
        }

        // A comment block at the top that a blank line separates from the first key is the header
        List<NodeTuple> tuples = map.getValue();
        if (!tuples.isEmpty()) {
            String first = getKeys(false).stream().findFirst().orElse(null);
            if (first != null) {
                List<String> lines = new ArrayList<>(getComments(first));
                while (!lines.isEmpty() && lines.get(0) == null) lines.remove(0);
                int blank = lines.indexOf(null);
                if (blank > 0) {
                    options().setHeader(lines.subList(0, blank));
                    setComments(first, lines.subList(blank + 1, lines.size()));
                } else {
                    setComments(first, lines);
                }
            }
        }
        List<String> footer = lines(map.getEndComments());
        while (!footer.isEmpty() && footer.get(0) == null) footer.remove(0);
        options().setFooter(footer);
    }

    /** Reads a mapping node's keys into a section, with their comments. */
    private static void read(MappingNode node, ConfigurationSection section, ValueConstructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.build(keyNode));
            if (valueNode instanceof MappingNode child) {
                read(child, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.build(valueNode));
            }
            if (!section.contains(key, true)) continue; // a null value leaves no key
            section.setComments(key, lines(keyNode.getBlockComments()));
            List<String> inline = lines(keyNode.getInLineComments());
            inline.addAll(lines(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    /** Comment lines as text without the first space after '#'; blank lines as null. */
    private static List<String> lines(@Nullable List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String v = c.getValue();
                out.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    // ---- save ----

    @Override
    public String saveToString() {
        boolean comments = options().parseComments();
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setProcessComments(comments);
        dumper.setWidth(options().width());
        Representer representer = new Representer(dumper);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumper, new LoaderOptions());

        MappingNode root = tree(this, getDefaults(), representer, comments);
        StringWriter out = new StringWriter();
        if (comments && !options().getHeader().isEmpty()) {
            writeLines(out, options().getHeader());
            out.write("\n");
        }
        if (!root.getValue().isEmpty()) {
            StringWriter body = new StringWriter();
            yaml.serialize(root, body);
            out.write(trimBlankLines(body.toString()));
        }
        if (comments && !options().getFooter().isEmpty()) writeLines(out, options().getFooter());
        return out.toString();
    }

    /** A literal or folded block scalar opening at the end of a line, e.g. {@code key: |-}. */
    private static final java.util.regex.Pattern BLOCK_SCALAR =
            java.util.regex.Pattern.compile(".*(:|^\\s*-)\\s+[|>][-+0-9]*$");

    /**
     * The emitter indents the blank lines kept from comments; those become empty lines. Lines
     * inside a literal or folded text block are left as they are.
     */
    private static String trimBlankLines(String text) {
        StringBuilder out = new StringBuilder();
        int scalarIndent = -1;
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int indent = line.length() - line.stripLeading().length();
            boolean blank = line.isBlank();
            if (scalarIndent >= 0 && (blank || indent > scalarIndent)) {
                // inside a text block
            } else {
                scalarIndent = -1;
                if (blank) line = "";
                else if (BLOCK_SCALAR.matcher(line).matches()) scalarIndent = indent;
            }
            out.append(line);
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    private static void writeLines(StringWriter out, List<String> lines) {
        for (String line : lines) {
            if (line == null) out.write("\n");
            else if (line.isEmpty()) out.write("#\n");
            else out.write("# " + line + "\n");
        }
    }

    /**
     * The node tree of a section. {@code defaults} is the default section at the same place: its
     * comments go with keys that only the defaults hold (written while defaults are copied).
     */
    private static MappingNode tree(ConfigurationSection section, @Nullable ConfigurationSection defaults,
                                    Representer representer, boolean comments) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            boolean own = section.get(key, null) != null;
            ConfigurationSection commentSource = own || defaults == null ? section : defaults;
            ConfigurationSection childDefaults = defaults != null && defaults.get(key, null) instanceof ConfigurationSection d
                    ? d : null;

            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? tree(child, childDefaults, representer, comments)
                    : representer.represent(plain(value));
            if (comments) {
                keyNode.setBlockComments(commentLines(commentSource.getComments(key), CommentType.BLOCK));
                List<CommentLine> inline = commentLines(commentSource.getInlineComments(key), CommentType.IN_LINE);
                if (valueNode instanceof MappingNode || valueNode instanceof SequenceNode) keyNode.setInLineComments(inline);
                else valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** A value with any sections inside lists or maps turned into plain maps. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            s.getValues(false).forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plain(o));
            return out;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new java.util.LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        return value;
    }

    /** Comment lines for the emitter: null entries become blank lines. */
    private static @Nullable List<CommentLine> commentLines(List<String> lines, CommentType type) {
        if (lines.isEmpty()) return null;
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return out;
    }

    // ---- factories ----

    /**
     * The configuration in the file; empty when the file is missing or can't be read (a read or
     * parse error is logged).
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // no file: an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** The configuration read from the reader; empty when it can't be read (the error is logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
