/*
 * Persists the list of screen definitions as pretty-printed JSON in pantallas-flotantes.json under
 * the Fabric config directory. load returns an empty mutable list when the file is missing or
 * holds JSON null. It validates every entry and turns parse or validation failures into an
 * IOException that names the file. save writes the whole list to a temp file beside the target and
 * only then moves it over the target, atomically where the file system supports it.
 */
package io.github.dravelia.floating;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Loads and atomically saves configured screens in the Fabric config directory. */
final class ScreenStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<List<ScreenDefinition>>() {}.getType();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("pantallas-flotantes.json");

    static boolean exists() { return Files.isRegularFile(FILE); }

    static Path path() { return FILE; }

    static List<ScreenDefinition> load() throws IOException {
        // A missing file means no screens have been saved yet, so callers get an empty list rather
        // than an error.
        if (!Files.exists(FILE)) return new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            List<ScreenDefinition> loaded = GSON.fromJson(reader, TYPE);
            if (loaded == null) return new ArrayList<>();
            for (ScreenDefinition screen : loaded) screen.validate();
            return loaded;
        } catch (JsonParseException | IllegalArgumentException ex) {
            throw new IOException("Configuracion invalida en " + FILE + ": " + ex.getMessage(), ex);
        }
    }

    static void save(List<ScreenDefinition> screens) throws IOException {
        Files.createDirectories(FILE.getParent());
        // The temp file lives in the same directory as the target so the later move stays on one
        // file system, which an atomic rename needs.
        final Path temp = Files.createTempFile(FILE.getParent(), "pantallas-flotantes-", ".json.tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(screens, TYPE, writer);
            }
            try {
                Files.move(temp, FILE,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fallback when the file system cannot rename atomically; the existing file is
                // still replaced.
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failed write or move it removes the leftover temp file.
            Files.deleteIfExists(temp);
        }
    }
}
