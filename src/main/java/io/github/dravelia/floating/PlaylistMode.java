/*
 * Playlist playback modes, each with a stored config string and a display label; next cycles
 * through them in declaration order and wraps back to the first.
 */
package io.github.dravelia.floating;

/** Modo de reproducción de las listas. */
enum PlaylistMode {
    ORDER("order", "En orden (una vez)"),
    SHUFFLE("shuffle", "Aleatoria continua"),
    REPEAT("repeat", "Repetir en orden");

    private final String stored;
    private final String label;

    PlaylistMode(String stored, String label) {
        this.stored = stored;
        this.label = label;
    }

    String stored() { return stored; }
    String label() { return label; }
    PlaylistMode next() { return values()[(ordinal() + 1) % values().length]; }

    static PlaylistMode from(String value) {
        if (value != null) {
            for (PlaylistMode mode : values()) {
                // Unlike LinkQuality, the value is not trimmed before the case-insensitive match;
                // null or unknown strings fall back to REPEAT.
                if (mode.stored.equalsIgnoreCase(value)) return mode;
            }
        }
        return REPEAT;
    }
}
