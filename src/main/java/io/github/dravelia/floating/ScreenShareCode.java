/*
 * Turns a screen definition into a shareable text code and back. encode serializes a copy to JSON
 * with Gson, Base64url-encodes the UTF-8 bytes without padding and prepends PFS1:. decode checks
 * the prefix, reverses the encoding, and rejects payloads over 64,000 bytes or JSON that parses to
 * null.
 */
package io.github.dravelia.floating;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Exports and imports a screen as a compact, versioned profile code. */
final class ScreenShareCode {
    private static final String PREFIX = "PFS1:";
    private static final Gson GSON = new Gson();

    private ScreenShareCode() {}

    static String encode(ScreenDefinition screen) {
        ScreenDefinition copy = screen.copy();
        // World is set to "profile" before serialization, so every exported code carries that
        // value.
        copy.world = "profile";
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(GSON.toJson(copy).getBytes(StandardCharsets.UTF_8));
    }

    static ScreenDefinition decode(String code) {
        if (code == null || !code.trim().startsWith(PREFIX)) {
            throw new IllegalArgumentException("Código de pantalla no reconocido");
        }
        // A malformed Base64 body makes the decoder throw IllegalArgumentException, the same type
        // as the other rejections.
        byte[] json = Base64.getUrlDecoder().decode(code.trim().substring(PREFIX.length()));
        if (json.length > 64_000) throw new IllegalArgumentException("Código demasiado grande");
        ScreenDefinition screen = GSON.fromJson(new String(json, StandardCharsets.UTF_8), ScreenDefinition.class);
        if (screen == null) throw new IllegalArgumentException("Código vacío");
        return screen;
    }
}
