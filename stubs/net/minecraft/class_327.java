// Stand-in for Minecraft's TextRenderer (class_327): 6 px a character; world text is recorded for the host.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    static final int CHAR_WIDTH = 6;

    public String method_27523(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.string());
    }

    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        // Only the plain string is wrapped, so formatting is lost; the game keeps each line's
        // style.
        for (String paragraph : text.getString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
                    lines.add(new class_5481(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
                while (line.length() > perLine) {
                    lines.add(new class_5481(line.substring(0, perLine)));
                    line.delete(0, perLine);
                }
            }
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }

    /**
     * Ignores shadow, layer, background and light; the game draws a shadow copy and a background
     * box when asked.
     */
    public void method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        ((class_4597.class_4598) consumers).text(text.string(), color, matrix.transformPosition(x, y, 0f, new org.joml.Vector3f()));
    }

    public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        method_22942(new class_5481(text.getString()), x, y, color, shadow, matrix, consumers, layer, background, light);
    }

    public enum class_6415 {
        field_33993
    }
}
