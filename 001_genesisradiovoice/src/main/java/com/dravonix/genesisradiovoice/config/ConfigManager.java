/*
 * Keeps two YAML trees in memory, one read from config.yml and one from players.yml, both in the
 * mod's folder inside Forge's config directory. load creates the folder and any absent file, then
 * replaces both trees. The typed getters walk dotted paths through the config tree only, and give
 * the caller's fallback when a value is absent or has the wrong shape. directSection and
 * playersRoot hand out live maps, so edits made through them reach disk only when saveConfig or
 * savePlayers rewrites the whole tree as block-style YAML. Failures while loading or saving are
 * logged as warnings, not thrown.
 */
package com.dravonix.genesisradiovoice.config;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads config.yml and players.yml from Forge's config folder. Paths are dotted, e.g.
 * "radio-item.nbt-key"; a missing or unreadable value gives the caller's default.
 */
public final class ConfigManager {
    /**
     * Starts empty, so every getter returns its fallback until a load succeeds; a load that fails
     * before its final assignments keeps the previous tree.
     */
    private Map<String, Object> root = new LinkedHashMap<>();
    /**
     * Only playersRoot and savePlayers use this tree; the dotted-path getters never look into it.
     */
    private Map<String, Object> players = new LinkedHashMap<>();

    /**
     * Writes the default config.yml and an empty players.yml when absent, then reads both.
     */
    public void load() {
        try {
            // createDirectories does not fail when the folder already exists, so repeated loads
            // are fine.
            Files.createDirectories(configDirectory());
            Path configFile = configDirectory().resolve("config.yml");
            if (Files.notExists(configFile)) {
                // The bundled default is copied only when no file exists, so hand edits survive
                // restarts; if the resource is absent, Files.copy gets null and throws
                // NullPointerException, which the catch below logs.
                try (InputStream defaults = ConfigManager.class.getResourceAsStream("/config.yml")) {
                    Files.copy(defaults, configFile);
                }
            }
            Path playersFile = configDirectory().resolve("players.yml");
            if (Files.notExists(playersFile)) {
                // "{}" is an empty YAML mapping, so the read below gives an empty map rather than
                // nothing.
                Files.writeString(playersFile, "{}\n");
            }
            // The config is assigned before the players file is read, so a failure reading
            // players.yml leaves the new config next to the old players tree.
            root = read(configFile);
            players = read(playersFile);
        } catch (IOException | RuntimeException exception) {
            GenesisRadioVoice.LOGGER.log(Level.WARNING, "No se pudo cargar la configuracion de GenesisRadioVoice", exception);
        }
    }

    public Path configDirectory() {
        // Computed on each call from Forge's config directory, e.g. <config dir>/<MOD_ID>; nothing
        // is cached.
        return FMLPaths.CONFIGDIR.get().resolve(GenesisRadioVoice.MOD_ID);
    }

    public String string(String path, String fallback) {
        Object value = value(path);
        // A section (map) is not text and gives the fallback; numbers and booleans become their
        // text, e.g. 5 gives "5".
        return value == null || value instanceof Map<?, ?> ? fallback : String.valueOf(value);
    }

    public boolean bool(String path, boolean fallback) {
        Object value = value(path);
        // Accepts a real Boolean or the text "true"/"false" in any case; anything else, such as
        // "1", gives the fallback.
        if (value instanceof Boolean bool) return bool;
        if (value != null && ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))) {
            return Boolean.parseBoolean(value.toString());
        }
        return fallback;
    }

    public int integer(String path, int fallback) {
        Object value = value(path);
        // Numbers are truncated by intValue, e.g. 2.9 gives 2; text is trimmed and parsed, so " 12
        // " gives 12, while "12.5" or a value beyond int range gives the fallback.
        if (value instanceof Number number) return number.intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public double decimal(String path, double fallback) {
        Object value = value(path);
        // Same scheme as integer: real numbers are widened as they are, and text such as " 0.5 "
        // is trimmed and parsed; unparsable text gives the fallback.
        if (value instanceof Number number) return number.doubleValue();
        try {
            return value == null ? fallback : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A missing path or a value that is not a list gives an empty list.
     */
    public List<String> stringList(String path) {
        List<String> result = new ArrayList<>();
        // Each entry is converted with String.valueOf, so a null entry becomes "null" and a nested
        // map becomes its toString text.
        if (value(path) instanceof List<?> list) {
            list.forEach(entry -> result.add(String.valueOf(entry)));
        }
        return result;
    }

    /**
     * Turns "&" colour and format codes into "§" codes, e.g. "&9&lRadio" becomes "§9§lRadio".
     */
    public String color(String text) {
        // Only the codes 0-9, a-f, k-o and r (either case) are converted, so "&z" stays as is;
        // "$1" keeps the original letter, so "&A" becomes "§A".
        return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public Component message(String key) {
        return message(key, Map.of());
    }

    /**
     * The text at messages.<key> with each %name% placeholder replaced and colours applied; a missing
     * key shows the key itself.
     */
    public Component message(String key, Map<String, String> placeholders) {
        // Placeholders are replaced literally, not as regex, in the map's iteration order; a null
        // value removes the placeholder, and colours are applied afterwards, so "&" codes inside
        // placeholder values are converted too.
        String text = string("messages." + key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return Component.m_237113_(color(text));
    }

    /**
     * Ids are compared trimmed, lower case and with spaces as dashes, e.g. " Red Team " becomes
     * "red-team".
     */
    public String normalizeId(String input) {
        // Locale.ROOT keeps lower-casing independent of the server locale; only spaces become
        // dashes, so tabs or other whitespace inside the id stay.
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /**
     * A copy of the map at the path; empty when the path holds no map.
     */
    public Map<String, Object> section(String path) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Only the top level is copied, with its keys turned into text (e.g. 7 becomes "7");
        // nested maps and lists are the same objects as in the tree.
        if (value(path) instanceof Map<?, ?> map) {
            map.forEach((key, value) -> result.put(String.valueOf(key), value));
        }
        return result;
    }

    /**
     * The live map at the path, created when absent, so edits go straight into config.yml on the
     * next save.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> directSection(String path) {
        // Walks from the root and creates each missing segment; a segment holding a non-map value,
        // such as a string, is replaced by an empty map and that value is lost.
        Map<String, Object> current = root;
        for (String part : path.split("\\.")) {
            Object child = current.get(part);
            if (!(child instanceof Map<?, ?>)) {
                child = new LinkedHashMap<String, Object>();
                current.put(part, child);
            }
            // Unchecked: maps loaded from YAML can carry non-String keys, which a later get by
            // String would not match.
            current = (Map<String, Object>) child;
        }
        return current;
    }

    public Map<String, Object> playersRoot() {
        // The live map, not a copy; callers edit it and must call savePlayers for the change to
        // reach disk.
        return players;
    }

    public void saveConfig() {
        // The whole tree is dumped as data, so YAML comments in a hand-edited config.yml are not
        // written back.
        write(configDirectory().resolve("config.yml"), root);
    }

    public void savePlayers() {
        write(configDirectory().resolve("players.yml"), players);
    }

    private Object value(String path) {
        Object current = root;
        // Splits on a literal dot; once a segment lands on a non-map the result is null, e.g.
        // "radio-item.nbt-key" when radio-item holds a string.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An empty file loads as null, and a top-level list or scalar is also dropped, so both
            // give an empty map.
            Object loaded = new Yaml().load(reader);
            Map<String, Object> result = new LinkedHashMap<>();
            if (loaded instanceof Map<?, ?> map) {
                map.forEach((key, value) -> result.put(String.valueOf(key), value));
            }
            return result;
        }
    }

    private void write(Path file, Map<String, Object> data) {
        DumperOptions options = new DumperOptions();
        // BLOCK style writes nested maps as indented "key: value" lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The writer truncates the file first; an IOException is only logged, so callers are not
        // told that the save failed.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(data, writer);
        } catch (IOException exception) {
            GenesisRadioVoice.LOGGER.log(Level.WARNING, "No se pudo guardar " + file.getFileName(), exception);
        }
    }
}
