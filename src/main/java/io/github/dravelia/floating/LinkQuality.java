/*
 * Quality choices for link playback, each with a stored string used for persistence and a display
 * label.
 */
package io.github.dravelia.floating;

enum LinkQuality {
    HIGHEST("highest", "Máxima disponible"),
    P1080("1080p", "1080p"),
    P720("720p", "720p"),
    P360("360p", "360p"),
    P144("144p", "144p");

    private final String stored;
    private final String label;

    LinkQuality(String stored, String label) {
        this.stored = stored;
        this.label = label;
    }

    String stored() {
        return stored;
    }

    String label() {
        return label;
    }

    LinkQuality next() {
        LinkQuality[] values = values();
        // Wraps around, so P144 advances back to HIGHEST.
        return values[(ordinal() + 1) % values.length];
    }

    static LinkQuality fromStored(String value) {
        if (value != null) {
            for (LinkQuality quality : values()) {
                // Matching trims the input and ignores case; null or unmatched values fall back to
                // HIGHEST.
                if (quality.stored.equalsIgnoreCase(value.trim())) {
                    return quality;
                }
            }
        }
        return HIGHEST;
    }
}
