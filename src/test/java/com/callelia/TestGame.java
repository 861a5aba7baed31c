package com.callelia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: mod jars and a config file for a game dir, and the log that a run writes. */
public final class TestGame {

    /** A mod jar with a fabric.mod.json, nesting the given jars as its "jars" entries. */
    public static byte[] jar(String id, String name, byte[]... nested) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JsonObject modJson = new JsonObject();
        modJson.addProperty("schemaVersion", 1);
        modJson.addProperty("id", id);
        modJson.addProperty("name", name);
        JsonArray jars = new JsonArray();
        // Nested jars go in first so the "jars" array is complete when fabric.mod.json is
        // serialized last.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nested.length; i++) {
                // Entries are named by index: nested0.jar, nested1.jar, and so on.
                String file = "META-INF/jars/nested" + i + ".jar";
                zip.putNextEntry(new ZipEntry(file));
                zip.write(nested[i]);
                JsonObject entry = new JsonObject();
                entry.addProperty("file", file);
                jars.add(entry);
            }
            modJson.add("jars", jars);
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(modJson.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Puts a mod jar into the game dir's mods/. */
    public static void addMod(Path gameDir, String id, String name, byte[]... nested) throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        // The file is named after the id, so adding the same id again replaces the jar.
        Files.write(gameDir.resolve("mods").resolve(id + ".jar"), jar(id, name, nested));
    }

    /** Writes config/callelia.json. */
    public static void config(Path gameDir, String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/callelia.json"), json);
    }

    /** Captures what the log writes to standard error while it is open. */
    public static final class Log implements AutoCloseable {
        /**
         * Captured at construction and restored on close; Logs that nest must close in reverse
         * order.
         */
        private final PrintStream original = System.err;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Log() {
            // Autoflush keeps text() current with what has been printed so far.
            System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        }

        public String text() {
            return out.toString(StandardCharsets.UTF_8);
        }

        /** Waits up to ten seconds for the text to be logged. */
        public boolean waitFor(String text) throws InterruptedException {
            // Checks before each sleep, so text already logged returns at once.
            for (int i = 0; i < 100 && !text().contains(text); i++) {
                Thread.sleep(100);
            }
            return text().contains(text);
        }

        @Override
        public void close() {
            System.setErr(original);
        }
    }
}
