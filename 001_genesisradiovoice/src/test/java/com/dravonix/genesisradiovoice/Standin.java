package com.dravonix.genesisradiovoice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Runs the stand-in server as the README starts it: its own JVM on this module's class path, in a
 * folder of the test's, fed console lines; each exchange returns the output of its lines.
 */
public final class Standin implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final BufferedReader output;

    public Standin(Path dir, String... flags) throws IOException {
        // Uses the JVM and class path of the running test, so standin.Main and the stub classes
        // load exactly as the test sees them.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Main"));
        command.addAll(Arrays.asList(flags));
        // Error output is merged into standard output so the reads below see one ordered log, and
        // no unread error pipe can fill up and block the server.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Starts the server, runs the lines, stops it and returns all it printed. */
    public static String run(Path dir, String flags, String... lines) throws IOException {
        // A blank flag string gives no arguments rather than one empty argument. Flags are split
        // on single spaces, so no flag may contain one.
        try (Standin server = new Standin(dir, flags.isBlank() ? new String[0] : flags.split(" "))) {
            return server.send(lines) + server.stop();
        }
    }

    /** Sends the lines and returns what the server printed until they have run. */
    public String send(String... lines) throws IOException {
        for (String line : lines) {
            input.write(line + "\n");
        }
        // The server echoes each command as "> " plus the command, so reading up to "> mark"
        // returns the output of exactly these lines. If the server exits first, readLine gives
        // null and what was read so far is returned.
        input.write("mark\n");
        input.flush();
        StringBuilder printed = new StringBuilder();
        for (String line = output.readLine(); line != null && !line.equals("> mark"); line = output.readLine()) {
            printed.append(line).append('\n');
        }
        // Drops the line after the mark's echo, so it appears in neither this result nor the next
        // one.
        output.readLine();
        return printed.toString();
    }

    /** Ends the input, which stops the server, and returns the rest of what it printed. */
    public String stop() throws IOException {
        // Closing the input ends the server's console. The loop then blocks until the server
        // closes its output.
        input.close();
        StringBuilder printed = new StringBuilder();
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            printed.append(line).append('\n');
        }
        return printed.toString();
    }

    @Override
    public void close() {
        // Also runs after stop, and ends a server that is still running when an exchange threw.
        process.destroy();
    }

    /**
     * Sets dotted keys in the folder's config.yml as an admin edits it by hand, starting from the
     * defaults when the file is absent.
     */
    @SuppressWarnings("unchecked")
    public static void configure(Path dir, Map<String, Object> values) throws IOException {
        Path file = dir.resolve("config/genesisradiovoice/config.yml");
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            // The defaults are the /config.yml resource on the test class path. If it is missing,
            // the stream is null and the copy fails.
            try (InputStream defaults = Standin.class.getResourceAsStream("/config.yml")) {
                Files.copy(defaults, file);
            }
        }
        Map<String, Object> root = new Yaml().load(Files.readString(file));
        values.forEach((path, value) -> {
            Map<String, Object> section = root;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                // Creates missing sections, so "radio.default-range" lands as default-range under
                // radio. A path through a key that holds a plain value fails with
                // ClassCastException.
                section = (Map<String, Object>) section.computeIfAbsent(parts[i], ignored -> new LinkedHashMap<String, Object>());
            }
            section.put(parts[parts.length - 1], value);
        });
        // The whole file is rewritten as SnakeYAML dumps it, so any comments from the defaults are
        // lost.
        Files.writeString(file, new Yaml().dump(root));
    }

    /** The setup lines followed by the lines. */
    public static String[] after(String[] setup, String... lines) {
        return java.util.stream.Stream.concat(Arrays.stream(setup), Arrays.stream(lines)).toArray(String[]::new);
    }

    /** How many times the text occurs in the output. */
    public static int count(String output, String text) {
        // A limit of -1 keeps trailing empty parts, so a match at the very end still counts: in
        // "a,b," the text "," splits into 3 parts, giving 2. Matches never overlap.
        return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
