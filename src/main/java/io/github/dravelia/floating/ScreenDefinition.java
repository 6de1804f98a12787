package io.github.dravelia.floating;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ScreenDefinition {
    public String id;
    public String world;
    public String dimension;
    public double x;
    public double y;
    public double z;
    public float width;
    public float height;
    public float yaw;
    public float pitch;
    public float roll;
    public String source;
    /**
     * Kept within 0-100 by validate.
     */
    public int volume = 75;
    /**
     * validate allows 0-200 for window screens but only 0-100 for file or URL sources; saturation
     * is 0-200 for both.
     */
    public int brightness = 100;
    public int saturation = 100;
    /**
     * Six hex digits in either case, as checked by validate.
     */
    public String tintColor = "FFFFFF";
    /**
     * Boolean flags left null read as false in their accessors, except enabled and
     * followFacePlayer, which read null as true.
     */
    public Boolean physics;
    public Boolean attached;
    public float audibleDistance = 32.0F;
    public boolean loop = true;
    public boolean doubleSided = true;
    public Boolean enabled = true;
    public Boolean global;
    public String sourceType;
    public String windowTitle;
    public String ffmpegPath;
    public Boolean windowAudio;
    public Boolean preserveAspect;
    public Boolean facePlayer;
    public Boolean locked;
    public Boolean followPlayer;
    public Boolean followWorldDirection;
    public Boolean followFacePlayer;
    /**
     * Null or non-finite follow values fall back to defaults in the matching *Value methods.
     */
    public Float followAngle;
    public Float followDistance;
    public Float followHeight;
    public String linkQuality;
    public List<String> playlist;
    public String playlistMode;
    public int imageSeconds = 10;
    public String group;
    public String subtitlePath;
    public int subtitleSize = 18;
    public String subtitleColor = "FFFFFF";
    public boolean subtitleBorder = true;
    public int subtitleOffset = 12;

    public boolean isEnabled() { return this.enabled == null || this.enabled; }
    /**
     * A world of "*" makes the screen global even when global is null.
     */
    public boolean isGlobal() { return Boolean.TRUE.equals(this.global) || "*".equals(this.world); }

    /**
     * Global status only relaxes the world match; the dimension must still be equal, and two null
     * dimensions count as equal under Objects.equals.
     */
    public boolean appliesTo(String currentWorld, String currentDimension) {
        return (isGlobal() || Objects.equals(this.world, currentWorld)) && Objects.equals(this.dimension, currentDimension);
    }

    public boolean isWindow() { return "window".equals(this.sourceType); }
    /**
     * The nonblank source check matches validate, since window audio is played from that URL.
     */
    public boolean hasWindowAudio() { return isWindow() && Boolean.TRUE.equals(this.windowAudio) && this.source != null && !this.source.isBlank(); }
    public boolean preservesAspect() { return Boolean.TRUE.equals(this.preserveAspect); }
    public boolean facesPlayer() { return Boolean.TRUE.equals(this.facePlayer); }
    public boolean isLocked() { return Boolean.TRUE.equals(this.locked); }
    public boolean hasPhysics() { return Boolean.TRUE.equals(this.physics); }
    public boolean isAttached() { return Boolean.TRUE.equals(this.attached); }
    public boolean followsPlayer() { return Boolean.TRUE.equals(this.followPlayer); }
    public boolean followsWorldDirection() { return Boolean.TRUE.equals(this.followWorldDirection); }
    /**
     * Unlike the other follow flags, a null followFacePlayer counts as true.
     */
    public boolean followFacesPlayer() { return this.followFacePlayer == null || this.followFacePlayer; }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up: -90 gives 270 and 725
     * gives 5.
     */
    public float followAngleValue() {
        if (this.followAngle == null || !Float.isFinite(this.followAngle)) return 0.0F;
        float value = this.followAngle % 360.0F;
        return value < 0.0F ? value + 360.0F : value;
    }

    public float followDistanceValue() {
        // Defaults to 4 when unset or non-finite; no clamp here, validate enforces 0.5-64 only for
        // following screens.
        return this.followDistance == null || !Float.isFinite(this.followDistance) ? 4.0F : this.followDistance;
    }

    public float followHeightValue() {
        return this.followHeight == null || !Float.isFinite(this.followHeight) ? 0.0F : this.followHeight;
    }

    public LinkQuality quality() { return LinkQuality.fromStored(this.linkQuality); }
    public PlaylistMode mode() { return PlaylistMode.from(this.playlistMode); }

    /**
     * Builds a new list with the source first and then playlist entries in order, skipping null
     * and blank ones; empty when neither is set.
     */
    public List<String> mediaItems() {
        var items = new ArrayList<String>();
        if (this.source != null && !this.source.isBlank()) items.add(this.source);
        if (this.playlist != null) for (var item : this.playlist) if (item != null && !item.isBlank()) items.add(item);
        return items;
    }

    public String groupName() { return this.group == null ? "" : this.group.trim(); }

    /**
     * Fields are assigned one by one, so a new field must be added here too or copies will
     * silently lose it.
     */
    public ScreenDefinition copy() {
        var copy = new ScreenDefinition();
        copy.id = this.id; copy.world = this.world; copy.dimension = this.dimension;
        copy.x = this.x; copy.y = this.y; copy.z = this.z; copy.width = this.width; copy.height = this.height;
        copy.yaw = this.yaw; copy.pitch = this.pitch; copy.roll = this.roll; copy.source = this.source;
        copy.volume = this.volume; copy.audibleDistance = this.audibleDistance; copy.brightness = this.brightness;
        copy.saturation = this.saturation; copy.tintColor = this.tintColor;
        copy.physics = this.physics; copy.attached = this.attached; copy.loop = this.loop;
        copy.doubleSided = this.doubleSided; copy.enabled = this.enabled;
        copy.global = this.global; copy.sourceType = this.sourceType; copy.windowTitle = this.windowTitle;
        copy.ffmpegPath = this.ffmpegPath; copy.windowAudio = this.windowAudio;
        copy.preserveAspect = this.preserveAspect; copy.facePlayer = this.facePlayer; copy.locked = this.locked;
        copy.followPlayer = this.followPlayer; copy.followWorldDirection = this.followWorldDirection;
        copy.followFacePlayer = this.followFacePlayer; copy.followAngle = this.followAngle;
        copy.followDistance = this.followDistance; copy.followHeight = this.followHeight;
        // The playlist gets its own ArrayList so editing the copy's list leaves the original's
        // unchanged.
        copy.linkQuality = this.linkQuality; copy.playlist = this.playlist == null ? null : new ArrayList<>(this.playlist);
        copy.playlistMode = this.playlistMode; copy.imageSeconds = this.imageSeconds; copy.group = this.group;
        copy.subtitlePath = this.subtitlePath; copy.subtitleSize = this.subtitleSize;
        copy.subtitleColor = this.subtitleColor; copy.subtitleBorder = this.subtitleBorder;
        copy.subtitleOffset = this.subtitleOffset;
        return copy;
    }

    public void validate() {
        // The id must be 1-40 ASCII letters, digits, underscores or hyphens.
        if (this.id == null || !this.id.matches("[a-zA-Z0-9_-]{1,40}")) throw new IllegalArgumentException("ID: usa 1-40 letras, numeros, _ o -");
        if (this.world == null || this.dimension == null) throw new IllegalArgumentException("Faltan mundo o dimension");
        // Window screens need a window title and a source only when window audio is on; every
        // other screen needs a source.
        if (isWindow()) {
            if (this.windowTitle == null || this.windowTitle.isBlank()) throw new IllegalArgumentException("Elige una ventana");
            if (Boolean.TRUE.equals(this.windowAudio) && (this.source == null || this.source.isBlank())) throw new IllegalArgumentException("Audio de ventana: pega una URL multimedia");
        } else if (this.source == null || this.source.isBlank()) throw new IllegalArgumentException("Falta la fuente multimedia");
        if (!Double.isFinite(this.x) || !Double.isFinite(this.y) || !Double.isFinite(this.z)) throw new IllegalArgumentException("Coordenadas no finitas");
        // Width and height must lie in (0, 128], so zero sizes are rejected.
        if (!Float.isFinite(this.width) || !Float.isFinite(this.height) || this.width <= 0 || this.height <= 0 || this.width > 128 || this.height > 128) {
            throw new IllegalArgumentException("Tamano permitido: 0-128 bloques");
        }
        if (!Float.isFinite(this.yaw) || !Float.isFinite(this.pitch) || !Float.isFinite(this.roll)) throw new IllegalArgumentException("Rotacion no finita");
        if (this.volume < 0 || this.volume > 100 || !Float.isFinite(this.audibleDistance) || this.audibleDistance <= 0 || this.audibleDistance > 256) {
            throw new IllegalArgumentException("Audio fuera de rango");
        }
        if (this.brightness < 0 || this.brightness > 200 || this.saturation < 0 || this.saturation > 200) {
            throw new IllegalArgumentException("Imagen: brillo y saturación deben estar entre 0 y 200");
        }
        if (!isWindow() && this.brightness > 100) {
            throw new IllegalArgumentException("Imagen: brillo de archivo/URL entre 0 y 100");
        }
        if (this.tintColor == null || !this.tintColor.matches("(?i)[0-9a-f]{6}")) {
            throw new IllegalArgumentException("Color de pantalla: usa 6 dígitos hexadecimales");
        }
        if (hasPhysics() && followsPlayer()) throw new IllegalArgumentException("Física: desactiva Seguir al jugador");
        if (hasPhysics() && isAttached()) throw new IllegalArgumentException("Una pantalla pegada no puede tener física activa");
        if (isAttached() && followsPlayer()) throw new IllegalArgumentException("Una pantalla pegada no puede seguir al jugador");
        // && binds tighter than ||, so the whole range check applies only while following; an
        // explicit non-finite value is rejected even though the *Value methods would replace it,
        // while null distance passes as 4.
        if (followsPlayer() && (this.followAngle != null && !Float.isFinite(this.followAngle)
                || this.followDistance != null && !Float.isFinite(this.followDistance)
                || this.followHeight != null && !Float.isFinite(this.followHeight)
                || this.followDistanceValue() < 0.5F || this.followDistanceValue() > 64.0F
                || this.followHeightValue() < -64.0F || this.followHeightValue() > 64.0F)) {
            throw new IllegalArgumentException("Seguimiento: distancia 0.5-64 y altura -64 a 64");
        }
        // Parsing the source rejects malformed URIs and paths
        if (!isWindow() || hasWindowAudio()) mediaUri();
        // Null and blank entries are rejected here first, so the parse loop below never receives a
        // null item.
        if (this.playlist != null && (this.playlist.size() > 100 || this.playlist.stream().anyMatch(item -> item == null || item.isBlank()))) {
            throw new IllegalArgumentException("Lista: máximo 100 fuentes no vacías");
        }
        if (this.playlist != null) for (var item : this.playlist) mediaUri(item);
        if (this.imageSeconds < 1 || this.imageSeconds > 3600) throw new IllegalArgumentException("Imágenes: 1-3600 segundos");
        if (groupName().length() > 40) throw new IllegalArgumentException("Escena: máximo 40 caracteres");
        if (this.subtitleSize < 8 || this.subtitleSize > 64 || this.subtitleOffset < 0 || this.subtitleOffset > 128) {
            throw new IllegalArgumentException("Subtítulos: tamaño 8-64 y separación 0-128");
        }
        if (this.subtitleColor == null || !this.subtitleColor.matches("(?i)[0-9a-f]{6}")) {
            throw new IllegalArgumentException("Color de subtítulos: 6 dígitos hexadecimales");
        }
        // A blank path means no subtitles; otherwise the extension is compared case-insensitively,
        // so "a.SRT" passes.
        if (this.subtitlePath != null && !this.subtitlePath.isBlank()
                && !this.subtitlePath.toLowerCase(java.util.Locale.ROOT).endsWith(".srt")) {
            throw new IllegalArgumentException("Subtítulos: el archivo debe terminar en .srt");
        }
    }

    public URI mediaUri() { return mediaUri(this.source); }

    /**
     * The source must not be null; it is trimmed first, so surrounding spaces are ignored.
     * URI.create and Path.of both throw IllegalArgumentException subtypes on malformed input, and
     * a relative path such as "clips/a.mp4" resolves against the working directory.
     */
    public static URI mediaUri(String source) {
        var value = source.trim();
        if (value.startsWith("https://") || value.startsWith("http://")
                || value.startsWith("water://") || value.startsWith("file:/")) return URI.create(value);
        // Anything else is treated as a local file path
        return Path.of(value).toAbsolutePath().normalize().toUri();
    }

    public boolean isImage() { return isImage(this.source); }

    public static boolean isImage(String source) {
        var path = mediaUri(source).getPath();
        if (path == null) return false;
        var lower = path.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    public boolean isAudioOnly() { return isAudioOnly(this.source); }

    /**
     * Matched like isImage, on the lowercased URI path only.
     */
    public static boolean isAudioOnly(String source) {
        var path = mediaUri(source).getPath();
        if (path == null) return false;
        var lower = path.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".mp3") || lower.endsWith(".ogg") || lower.endsWith(".wav")
                || lower.endsWith(".flac") || lower.endsWith(".m4a");
    }
}
