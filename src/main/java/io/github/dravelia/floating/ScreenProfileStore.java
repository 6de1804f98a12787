/*
 * Saves screen definitions as pretty-printed JSON profiles in a config subfolder, lists their
 * names and loads them back. save writes a copy whose world is replaced by "*" for global screens
 * or "profile" otherwise, under a file name sanitized from the id. names lists the .json files
 * without extension, and load reads one by name, turning parse failures into IOException.
 */
package io.github.dravelia.floating;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

final class ScreenProfileStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DIRECTORY = FabricLoader.getInstance().getConfigDir()
            .resolve("pantallas-flotantes").resolve("perfiles");

    private ScreenProfileStore() {
    }

    static List<String> names() {
        if (!Files.isDirectory(DIRECTORY)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(DIRECTORY)) {
            // Only regular files ending in .json are listed, with the five-character extension
            // removed and names sorted ignoring case; a missing folder or a listing error gives an
            // empty list.
            return files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - 5))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        } catch (IOException exception) {
            FloatingScreensClient.LOGGER.warn("No se pudieron listar perfiles de pantallas", exception);
            return List.of();
        }
    }

    static Path save(ScreenDefinition screen) throws IOException {
        Files.createDirectories(DIRECTORY);
        // Two screens whose ids sanitize to the same name write to the same file, and the later
        // save overwrites the earlier one.
        Path file = DIRECTORY.resolve(safeName(screen.id) + ".json");
        // Works on a copy so the live screen's world is not changed.
        ScreenDefinition portable = screen.copy();
        // El perfil no guarda el mundo de origen, solo si la pantalla es global.
        portable.world = portable.isGlobal() ? "*" : "profile";
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(portable, writer);
        }
        return file;
    }

    static ScreenDefinition load(String name) throws IOException {
        Path file = DIRECTORY.resolve(name + ".json").normalize();
        // After normalizing, the file must sit directly in the profiles folder, so names whose
        // separators or ".." lead elsewhere are rejected as not found.
        if (!file.getParent().equals(DIRECTORY) || !Files.isRegularFile(file)) {
            throw new IOException("Perfil no encontrado: " + name);
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            ScreenDefinition screen = GSON.fromJson(reader, ScreenDefinition.class);
            if (screen == null) {
                throw new IOException("Perfil vacío");
            }
            return screen;
        } catch (RuntimeException exception) {
            throw new IOException("Perfil inválido: " + exception.getMessage(), exception);
        }
    }

    static Path directory() {
        return DIRECTORY;
    }

    private static String safeName(String value) {
        // Each character other than letters, digits, '_' and '-' becomes '_', and the result is
        // cut to 40 characters; "Mi tele!" becomes "Mi_tele_", while null or empty ids fall back
        // to "pantalla".
        String safe = value == null ? "pantalla" : value.replaceAll("[^a-zA-Z0-9_-]", "_");
        return safe.isBlank() ? "pantalla" : safe.substring(0, Math.min(40, safe.length()));
    }
}
