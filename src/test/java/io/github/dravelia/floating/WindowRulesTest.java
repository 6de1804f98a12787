package io.github.dravelia.floating;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WindowRulesTest {
    private static byte[] adjusted(int brightness, int saturation, String tint, int... bgra) {
        byte[] pixels = new byte[bgra.length];
        for (int i = 0; i < bgra.length; i++) pixels[i] = (byte) bgra[i];
        ScreenColor.adjustBgra(pixels, brightness, saturation, tint);
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) out[i] = pixels[i] & 255;
        return new byte[0].length == 0 ? toBytes(out) : null;
    }

    private static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
