/*
 * Applies a screen's brightness and saturation percentages and its RRGGBB tint to raw BGRA bytes.
 * adjustBgra builds one 256-entry lookup table per colour channel through table, then walks the
 * buffer four bytes at a time. Each pixel gets an optional saturation blend before the lookups,
 * and clamp keeps every intermediate value within 0..255.
 */
package io.github.dravelia.floating;

final class ScreenColor {
    private ScreenColor() {}

    /// Adjusts BGRA pixels in place: saturation around each pixel's luminance,
    /// then brightness, then the RRGGBB tint; alpha is left untouched.
    static void adjustBgra(byte[] pixels, int brightness, int saturation, String tintColor) {
        if (brightness == 100 && saturation == 100 && "FFFFFF".equalsIgnoreCase(tintColor)) {
            return;
        }
        // Identity settings return early because table(100, 255) maps every value to itself. A
        // tint that is not hex, including null, makes parseInt throw NumberFormatException.
        int tint = Integer.parseInt(tintColor, 16);
        // Brightness and tint only depend on the channel value, so they become tables.
        int[] blue = table(brightness, tint & 255);
        int[] green = table(brightness, (tint >> 8) & 255);
        int[] red = table(brightness, (tint >> 16) & 255);
        // Fixed point with 256 as 1.0: a saturation of 150 gives 384 and 0 gives 0, which turns
        // every pixel into its luminance. The weights 77+150+29 sum to 256, so grey pixels stay
        // unchanged.
        int factor = saturation * 256 / 100;
        for (int i = 0; i + 3 < pixels.length; i += 4) {
            int b = pixels[i] & 255;
            int g = pixels[i + 1] & 255;
            int r = pixels[i + 2] & 255;
            if (saturation != 100) {
                int luminance = (r * 77 + g * 150 + b * 29) >> 8;
                b = clamp(luminance + ((b - luminance) * factor >> 8));
                g = clamp(luminance + ((g - luminance) * factor >> 8));
                r = clamp(luminance + ((r - luminance) * factor >> 8));
            }
            pixels[i] = (byte) blue[b];
            pixels[i + 1] = (byte) green[g];
            pixels[i + 2] = (byte) red[r];
        }
    }

    private static int[] table(int brightness, int tint) {
        int[] table = new int[256];
        for (int value = 0; value < 256; value++) {
            // Example: brightness 150 with a tint channel of 128 maps the value 200 to clamp(300)
            // = 255, then 255*128/255 = 128.
            table[value] = clamp(value * brightness / 100) * tint / 255;
        }
        return table;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
