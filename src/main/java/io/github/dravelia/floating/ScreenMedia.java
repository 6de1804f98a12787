/*
 * Plays the media of one screen definition: either a window capture stream, with an optional
 * separate audio source, or a playlist of items opened through WATERMeDIA. start or changeItem
 * runs startItem, which only resolves an MRL. The caller must then call tick repeatedly: it
 * creates the player once the MRL has loaded, records the time the media became ready, applies a
 * saved seek, advances the playlist and sets the volume by distance. texture() registers the
 * player's GL texture with the texture manager under an id that is unique to this instance and
 * item. releaseItem saves the playback position and undoes all of this before each item change and
 * on close.
 */
package io.github.dravelia.floating;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.watermedia.api.media.MRL;
import org.watermedia.api.media.MediaAPI;
import org.watermedia.api.media.players.MediaPlayer;

final class ScreenMedia implements AutoCloseable {
    private final ScreenDefinition definition;
    private final List<String> items;
    /**
     * Maps GL texture names to the ids registered for the current item; it is emptied on every
     * item change.
     */
    private final Map<Integer, class_2960> registered = new HashMap<>();
    /**
     * A random scope plus the generation counter keeps texture ids distinct across instances and
     * across items.
     */
    private final String textureScope = UUID.randomUUID().toString();
    private long textureGeneration;
    private MediaPlayer player;
    private MRL mrl;
    private WindowStream window;
    private int itemIndex;
    private boolean playlistFinished;
    private boolean failed;
    private boolean closed;
    /**
     * A saved position in milliseconds, applied once the player can seek; 0 means there is nothing
     * to apply.
     */
    private long pendingSeek;
    private long startTime;
    private long readyTime;
    private SrtSubtitles subtitles;

    ScreenMedia(ScreenDefinition definition) {
        this.definition = definition;
        this.items = definition.mediaItems();
    }

    void start(class_310 client) {
        // A window needs no playlist items; any other screen with no items fails at once.
        if (!definition.isWindow() && items.isEmpty()) {
            failed = true;
            return;
        }
        // A subtitle file that fails to load is only logged, and playback continues without
        // subtitles.
        if (definition.subtitlePath != null && !definition.subtitlePath.isBlank()) {
            try {
                subtitles = SrtSubtitles.load(definition.subtitlePath);
            } catch (Exception ex) {
                FloatingScreensClient.LOGGER.warn("Subtítulos no disponibles para {}: {}", definition.id, ex.getMessage());
            }
        }
        startItem(client, 0);
    }

    private void startItem(class_310 client, int index) {
        try {
            // The previous item is released first, so its position is saved and its player,
            // textures and window are freed before the index changes.
            releaseItem();
            textureGeneration++;
            itemIndex = index;
            playlistFinished = false;
            startTime = System.currentTimeMillis();
            readyTime = 0;
            if (definition.isWindow()) {
                window = new WindowStream(definition);
                window.start();
                // Window audio, when enabled, is resolved as a separate MRL from the definition's
                // source.
                if (definition.hasWindowAudio()) mrl = MediaAPI.mrl(ScreenDefinition.mediaUri(definition.source));
            } else {
                URI source = ScreenDefinition.mediaUri(currentSource());
                mrl = MediaAPI.mrl(source);
                // Restores the position saved for this item; tick applies it later, once the
                // player reports it can seek.
                pendingSeek = PlaybackStore.get(definition, currentSource());
            }
        } catch (Exception ex) {
            failed = true;
            FloatingScreensClient.LOGGER.error("No se pudo abrir multimedia para {}: {}", definition.id, definition.source, ex);
        }
    }

    private void createPlayer(class_310 client) {
        // tick calls this every time, so it polls until the MRL stops fetching and builds at most
        // one player.
        if (mrl == null || player != null || mrl.status() == MRL.Status.FETCHING) return;
        if (mrl.status() != MRL.Status.LOADED) {
            // A failed MRL is fatal only for non-window media. For a window the audio MRL is
            // dropped, so it is not retried or logged again.
            failed = !definition.isWindow();
            Throwable cause = mrl.exception();
            FloatingScreensClient.LOGGER.warn("WATERMeDIA no pudo resolver {}: {}", currentSource(), cause == null ? mrl.status() : cause.getMessage());
            if (definition.isWindow()) mrl = null;
            return;
        }

        // GL work is handed to the client's executor, so textures are touched on the client
        // thread.
        player = MediaAPI.createPlayer(mrl,
            () -> MediaAPI.glEngine(Thread.currentThread(), client::execute), MediaAPI::alEngine);
        if (player == null) {
            failed = true;
            return;
        }
        // The player repeats only for a single looping item; longer playlists advance in tick.
        player.repeat(items.size() == 1 && definition.loop);
        // Caps the decoded size according to the quality setting; the default case leaves the size
        // uncapped.
        switch (definition.quality()) {
            case P1080 -> player.maxSize(1920, 1080);
            case P720 -> player.maxSize(1280, 720);
            case P360 -> player.maxSize(640, 360);
            case P144 -> player.maxSize(256, 144);
            default -> {
            }
        }
        // An image is shown for imageSeconds, converted to milliseconds.
        if (ScreenDefinition.isImage(currentSource())) player.displayTime(definition.imageSeconds * 1000L);
        player.start();
    }

    boolean failed() {
        // A window reports its own failure state; otherwise the local flag or a player error
        // counts as failure.
        return window != null ? window.failed() : failed || player != null && player.error();
    }

    String problem() {
        if (window != null && window.status() != null) return window.status();
        if (mrl != null && mrl.exception() != null && mrl.exception().getMessage() != null) {
            return mrl.exception().getMessage();
        }
        return "No se pudo cargar la fuente multimedia";
    }

    String captureStatus() {
        return window == null ? null : window.status();
    }

    String currentSource() {
        return definition.isWindow() ? definition.windowTitle : items.get(itemIndex);
    }

    int playlistIndex() {
        return itemIndex;
    }

    int playlistCount() {
        return items.size();
    }

    long loadMillis() {
        // Time from the start of the item until it became ready, or 0 while it is still loading.
        return readyTime == 0 ? 0 : readyTime - startTime;
    }

    boolean ready() {
        return readyTime > 0;
    }

    boolean canSeek() {
        return player != null && player.canSeek() && !player.liveSource() && player.duration() > 0;
    }

    long duration() {
        return player == null ? 0 : Math.max(0, player.duration());
    }

    long time() {
        return player == null ? 0 : Math.max(0, player.time());
    }

    boolean paused() {
        return player != null && player.paused();
    }

    boolean canPause() {
        return player != null && player.canPlay();
    }

    String subtitle() {
        return player == null || subtitles == null ? "" : subtitles.at(time());
    }

    void seek(long millis) {
        // Clamps the target to the clip. With a duration of 60000, a request of 90000 seeks to
        // 60000 and a request of -5 seeks to 0.
        if (canSeek()) player.seek(Math.max(0, Math.min(millis, duration())));
    }

    void togglePause() {
        if (player != null && player.canPlay()) player.togglePlay();
    }

    void changeItem(class_310 client, int direction) {
        if (items.size() < 2) return;
        // Wraps in both directions: index 0 with direction -1 in 3 items gives 2.
        int next = Math.floorMod(itemIndex + direction, items.size());
        startItem(client, next);
    }

    void tick(class_310 client, class_243 screenPosition) {
        // Does nothing while the client has no player entity, since the volume depends on its
        // position.
        if (client.field_1724 == null) return;
        createPlayer(client);
        // The ready time is recorded only once, when the player can play or the window has
        // produced a frame size.
        if (readyTime == 0 && ((player != null && player.canPlay()) || (window != null && window.sourceWidth() > 0))) {
            readyTime = System.currentTimeMillis();
        }
        // The saved position is clamped to the duration, applied once, and then cleared.
        if (pendingSeek > 0 && canSeek()) {
            player.seek(Math.min(pendingSeek, player.duration()));
            pendingSeek = 0;
        }
        // When an item ends, its saved position is reset to 0 so it starts from the beginning next
        // time. A negative result from PlaylistCursor means the playlist is over, and
        // playlistFinished stops further checks.
        if (!definition.isWindow() && !playlistFinished && items.size() > 1 && player != null && player.ended()) {
            PlaybackStore.put(definition, currentSource(), 0);
            int next = PlaylistCursor.next(itemIndex, items.size(), definition.mode(),
                ThreadLocalRandom.current());
            if (next < 0) {
                playlistFinished = true;
            } else {
                startItem(client, next);
            }
        }

        double distance = MinecraftCompat.entityPos(client.field_1724).method_1022(screenPosition);
        // Volume falls linearly with distance. With a volume of 100, an audible distance of 20 and
        // a distance of 5, the result is 100 * 0.75 = 75; at 20 or beyond it is 0.
        int volume = Math.round(definition.volume * Math.max(0.0F, 1.0F - (float) distance / definition.audibleDistance));
        if (player != null) player.volume(volume);
    }

    class_2960 texture() {
        if (failed()) return null;
        if (window != null) return window.texture();
        // Audio-only items have no picture, so no texture is returned.
        if (player == null || ScreenDefinition.isAudioOnly(currentSource())) return null;
        long handle = player.texture();
        // Only handles that fit a GL texture name are usable.
        if (handle <= 0 || handle > Integer.MAX_VALUE) return null;
        int glTexture = (int) handle;
        // Each GL texture is registered once per item, using the source size known at the moment
        // of registration.
        return registered.computeIfAbsent(glTexture, key -> {
            class_2960 textureId = mediaTextureId(textureScope, textureGeneration, glTexture);
            class_310.method_1551().method_1531().method_4616(
                textureId, new ExternalGlTexture(glTexture, sourceWidth(), sourceHeight()));
            return textureId;
        });
    }

    /**
     * The id path has the form media/scope/generation/texture.
     */
    static class_2960 mediaTextureId(String scope, long generation, int glTexture) {
        return class_2960.method_60655(
            "pantallasflotantes", "media/" + scope + "/" + generation + "/" + glTexture);
    }

    static boolean isYouTube(URI source) {
        String host = source.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
            || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com");
    }

    int sourceWidth() {
        return window != null ? window.sourceWidth() : player == null ? 0 : player.width();
    }

    int sourceHeight() {
        return window != null ? window.sourceHeight() : player == null ? 0 : player.height();
    }

    float framesPerSecond() {
        return window != null ? window.framesPerSecond() : player == null ? 0 : player.fps();
    }

    /**
     * Only seekable, unfinished media has its position saved, so live streams and finished items
     * are not stored.
     */
    void rememberPosition() {
        if (player != null && canSeek() && !player.ended()) {
            PlaybackStore.put(definition, currentSource(), player.time());
        }
    }

    private void releaseItem() {
        // The position is saved before the player is released, because it is read from the player.
        rememberPosition();
        for (class_2960 id : registered.values()) class_310.method_1551().method_1531().method_4615(id);
        registered.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        mrl = null;
        if (window != null) {
            window.close();
            window = null;
        }
        pendingSeek = 0;
    }

    @Override
    public void close() {
        // closed is set before the resources are freed.
        closed = true;
        releaseItem();
    }
}
