/*
 * Keeps playback positions in milliseconds per screen and media item, both in a static map and in
 * a JSON file in the config directory. load replaces the map from disk. put records a position and
 * marks the map dirty only when the value changes. flush writes the map back only when it is
 * dirty, through a temporary file that is moved over the old one.
 */
package io.github.dravelia.floating;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

final class PlaybackStore {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("pantallas-flotantes-reproduccion.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<Map<String, Long>>() {}.getType();
    private static final Map<String, Long> POSITIONS = new HashMap<>();
    private static boolean dirty;

    private PlaybackStore() {}

    static void load() {
        if (!Files.isRegularFile(FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            Map<String, Long> loaded = GSON.fromJson(reader, TYPE);
            // A JSON null produces a null map and leaves current positions untouched. Otherwise,
            // entries with a null key, a null value or a negative time are dropped.
            if (loaded != null) {
                POSITIONS.clear();
                loaded.forEach((key, value) -> {
                    if (key != null && value != null && value >= 0L) {
                        POSITIONS.put(key, value);
                    }
                });
                // The freshly loaded map matches the file, so there is nothing to write yet.
                dirty = false;
            }
        } catch (Exception exception) {
            FloatingScreensClient.LOGGER.warn("No se pudieron leer las posiciones guardadas", exception);
        }
    }

    static long get(ScreenDefinition screen, String mediaId) {
        // Unknown keys read as 0.
        return POSITIONS.getOrDefault(key(screen, mediaId), 0L);
    }

    static void put(ScreenDefinition screen, String mediaId, long millis) {
        if (mediaId == null || millis < 0L) {
            return;
        }
        String key = key(screen, mediaId);
        Long previous = POSITIONS.put(key, millis);
        // previous != millis compares the unboxed Long with a long, so writing an equal value does
        // not mark the store dirty.
        dirty |= previous == null || previous != millis;
    }

    static void flush() {
        if (!dirty) {
            return;
        }
        try {
            Files.createDirectories(FILE.getParent());
            Path temporary = Files.createTempFile(FILE.getParent(), "pantallas-reproduccion-", ".tmp");
            try {
                try (Writer writer = Files.newBufferedWriter(temporary)) {
                    GSON.toJson(POSITIONS, TYPE, writer);
                }
                try {
                    // Writing to a temporary file in the same directory and then moving it means a
                    // failed write cannot truncate the existing file. A plain replace is used
                    // where atomic moves are unsupported.
                    Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
                }
                dirty = false;
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes leftovers after a failure.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            FloatingScreensClient.LOGGER.warn("No se pudo guardar el progreso de reproducción", exception);
        }
    }

    private static String key(ScreenDefinition screen, String mediaId) {
        // NUL separators keep the four parts apart, as long as no part itself contains a NUL. For
        // example, world "ab" with dimension "c" cannot collide with world "a" and dimension "bc".
        return screen.world + "\0" + screen.dimension + "\0" + screen.id + "\0" + mediaId;
    }
}
