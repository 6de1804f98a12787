package io.github.dravelia.floating;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.GameHost;

/** The mod started in the host as the game starts it, on a clean config folder, driven by host commands. */
final class Game implements AutoCloseable {
    private final GameHost host;

    private Game(GameHost host) {
        this.host = host;
    }

    /** Clears config/, boots the mod and runs the commands. */
    static Game start(String... commands) throws Exception {
        Path config = FabricLoader.getInstance().getConfigDir();
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order deletes children before their folders, so each directory is empty
                // when it is deleted. The config folder itself goes too.
                for (Path path : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        return boot(commands);
    }

    /** Boots the mod again on the config folder as it is. */
    static Game boot(String... commands) throws Exception {
        // Every boot starts a new host that reads config/ as earlier runs left it.
        Game game = new Game(GameHost.boot());
        game.run(commands);
        return game;
    }

    String run(String... commands) {
        StringBuilder printed = new StringBuilder();
        // Output is joined in command order, so callers can search one string.
        for (String command : commands) printed.append(host.run(command));
        return printed.toString();
    }

    static String saved() throws IOException {
        return Files.readString(ScreenStore.path());
    }

    /** A media file made once with ffmpeg under media/ in the game folder. */
    static Path media(String name, String... ffmpegInput) throws IOException, InterruptedException {
        Path file = Path.of("media", name).toAbsolutePath();
        // An existing file is reused across tests and runs; delete it to make it again.
        if (Files.isRegularFile(file)) return file;
        Files.createDirectories(file.getParent());
        // -y overwrites a partial earlier file, and -loglevel error keeps the output short. The
        // output path is added last, after all inputs and options.
        List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        command.addAll(List.of(ffmpegInput));
        command.add(file.toString());
        // inheritIO shows ffmpeg's errors in the test log. A non-zero exit fails the test here,
        // not later on a missing file.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + command);
        return file;
    }

    static Path video() throws IOException, InterruptedException {
        return media("video.mp4", "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25", "-pix_fmt", "yuv420p");
    }

    @Override
    public void close() {
        // Tests that check saved state after close depend on quit running the shutdown path.
        host.run("quit");
    }
}
