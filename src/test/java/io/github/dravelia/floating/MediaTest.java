package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.watermedia.api.media.players.MediaPlayer;

class MediaTest {
    /** A 4 × 2.25 screen in world Prueba at (x, 65.62, z); yaw 180 faces the player at the origin. */
    static String screen(String id, double x, double z, int yaw, Path source, String more) {
        return "{\"id\":\"" + id + "\",\"world\":\"singleplayer:Prueba\",\"dimension\":\"minecraft:overworld\",\"x\":" + x
                + ",\"y\":65.62,\"z\":" + z + ",\"width\":4,\"height\":2.25,\"yaw\":" + yaw + ",\"source\":\"" + source + "\"" + more + "}";
    }

    /** Boots on a clean config/ holding these screens (and these saved positions), joined to world Prueba. */
    static Game boot(String positions, String... screens) throws Exception {
        Game.start().close();
        Files.createDirectories(ScreenStore.path().getParent());
        Files.writeString(ScreenStore.path(), "[" + String.join(",", screens) + "]");
        if (positions != null) Files.writeString(ScreenStore.path().resolveSibling("pantallas-flotantes-reproduccion.json"), positions);
        return Game.boot("join world Prueba");
    }

    /** Ticks and renders until a frame shows the text, at most 60 ticks; returns that frame. */
    static String until(Game game, String text) {
        String shown = "";
        for (int i = 0; i < 60 && !shown.contains(text); i++) shown = game.run("tick", "frame");
        assertTrue(shown.contains(text), text + " in " + shown);
        return shown;
    }

    private static List<MediaPlayer> playing(String name) {
        return MediaPlayer.live().stream().filter(p -> p.source().getPath().endsWith(name)).toList();
    }

    static Path clip(String name, String size, int seconds) throws Exception {
        return Game.media(name, "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=5", "-pix_fmt", "yuv420p");
    }

    @Test
    void playlistAdvancesByItsModeWithSubtitlesAndVolumeFallingWithDistance() throws Exception {
        Path a = clip("hm-a.mp4", "160x120", 1), b = clip("hm-b.mp4", "96x96", 1);
        Path srt = Files.writeString(a.resolveSibling("hm.srt"), "1\n00:00:00,000 --> 00:00:09,000\nHola mundo\n");
        try (Game game = boot(null, screen("lista", 0, 4, 180, a,
                ",\"playlist\":[\"" + b + "\"],\"playlistMode\":\"order\",\"subtitlePath\":\"" + srt + "\""))) {
            assertTrue(until(game, "160x120").contains("world text \"Hola mundo\" #FFFFFFFF"));
            until(game, "96x96");
            assertEquals(65, playing("hm-b.mp4").get(0).volume());
            game.run("player 0 64 -20", "tick");
            assertEquals(19, playing("hm-b.mp4").get(0).volume());
            String shown = game.run("tick 40", "frame");
            assertTrue(shown.contains("96x96") && !shown.contains("160x120"), "order stops at the end: " + shown);
        }
    }

    @Test
    void positionIsRememberedAndResumedAfterRestart() throws Exception {
        Path largo = clip("hm-largo.mp4", "64x48", 10);
        String key = "singleplayer:Prueba\\u0000minecraft:overworld\\u0000largo\\u0000" + largo;
        try (Game game = boot("{\"" + key + "\": 6000}", screen("largo", 0, 4, 180, largo, ""))) {
            long time = 0;
            for (int i = 0; i < 40 && time < 6000; i++) {
                game.run("tick");
                time = playing("hm-largo.mp4").stream().mapToLong(MediaPlayer::time).max().orElse(0);
            }
            assertTrue(time >= 6000, "resumed at " + time);
            game.run("tick 2", "quit");
            Matcher saved = Pattern.compile("largo\\.mp4\": (\\d+)")
                    .matcher(Files.readString(ScreenStore.path().resolveSibling("pantallas-flotantes-reproduccion.json")));
            assertTrue(saved.find() && Long.parseLong(saved.group(1)) > 6000, saved.toString());
        }
    }

    @Test
    void missingSourceShowsItsErrorAndIsRetriedWithGrowingDelays() throws Exception {
        List<String> delays = new CopyOnWriteArrayList<>();
        AbstractAppender appender = new AbstractAppender("reintentos", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                Matcher m = Pattern.compile("se reintentara en (\\d+) ms").matcher(event.getMessage().getFormattedMessage());
                if (m.find()) delays.add(m.group(1));
            }
        };
        appender.start();
        Configurator.setLevel("PantallasFlotantes", Level.WARN);
        Logger log = (Logger) LogManager.getLogger("PantallasFlotantes");
        log.addAppender(appender);
        try (Game game = boot(null, screen("rota", 0, 4, 180, Path.of("media/hm-falta.mp4").toAbsolutePath(), ""))) {
            for (int i = 0; i < 80 && delays.size() < 2; i++) game.run("tick");
            assertEquals(List.of("2000", "4000"), delays);
            String shown = game.run("frame");
            assertTrue(shown.contains("world text \"⚠ No such file: "), shown);
        } finally {
            log.removeAppender(appender);
            Configurator.setLevel("PantallasFlotantes", Level.ERROR);
        }
    }

    @Test
    void previewFromTheSourceTabShowsTheVideoOrWhyNot() throws Exception {
        try (Game game = boot(null, screen("tele", 0, 4, 180, Game.video(), ""))) {
            game.run("key 297", "click tele", "click Editar", "click Fuente", "click Vista previa");
            assertTrue(until(game, "320 × 240").contains("screen \"Vista previa: tele\""));
            game.run("click Volver", "field 1 " + Path.of("media/hm-falta.mp4").toAbsolutePath(), "click Vista previa");
            until(game, "No se pudo cargar la fuente");
        }
    }

    @Test
    void f7PausesAndResumesTheScreenLookedAt() throws Exception {
        try (Game game = boot(null, screen("tele", 0, 4, 180, Game.video(), ""),
                screen("rota", 4, 0, -90, Path.of("media/hm-falta.mp4").toAbsolutePath(), ""))) {
            until(game, "320x240");
            assertTrue(game.run("key 296").contains("action bar: Pausada: tele"));
            assertTrue(playing("video.mp4").get(0).paused());
            assertTrue(game.run("key 296").contains("action bar: Reanudada: tele"));
            assertFalse(playing("video.mp4").get(0).paused());
            assertTrue(game.run("player 0 64 0 -90 0", "key 296").contains("Esta fuente no admite pausa"));
            assertFalse(game.run("player 0 64 0 180 0", "key 296").contains("action bar"));
        }
    }

    @Test
    void worldQuadsAreTintedFittedAndCulledFromBehind() throws Exception {
        Path image = Game.media("hm-img.png", "-f", "lavfi", "-i", "color=red:size=64x32", "-frames:v", "1");
        try (Game game = boot(null,
                screen("tinte", 0, 4, 180, Game.video(), ",\"tintColor\":\"FF8000\",\"brightness\":50,\"preserveAspect\":true"),
                screen("frente", -6, 4, 180, image, ",\"doubleSided\":false"),
                screen("atras", 6, 4, 0, image, ",\"doubleSided\":false"))) {
            until(game, "rgba(128,64,0,255) (1.50, 64.50, 4.00) (-1.50, 64.50, 4.00) (-1.50, 66.75, 4.00)");
            String shown = game.run("tick 5", "frame");
            assertTrue(shown.contains("(-4.00, 64.50, 4.00)"), shown);
            assertFalse(shown.contains("(8.00, 64.50, 4.00)"), "seen from behind: " + shown);
        }
    }
}
