// Stand-in for Minecraft's VertexConsumer (class_4588): collects vertices, four to a quad.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_4588 {
    private final class_1921 layer;
    private final List<Vector3f> vertices = new ArrayList<>();
    private final List<int[]> colors = new ArrayList<>();

    class_4588(class_1921 layer) {
        this.layer = layer;
    }

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        vertices.add(matrix.transformPosition(x, y, z, new Vector3f()));
        colors.add(new int[] {255, 255, 255, 255});
        return this;
    }

    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        colors.set(colors.size() - 1, new int[] {red, green, blue, alpha});
        return this;
    }

    /**
     * Ignored here, as are overlay, light and normal below; the game's buffers store each of these
     * with the vertex.
     */
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    public class_4588 method_22922(int overlay) {
        return this;
    }

    public class_4588 method_60803(int light) {
        return this;
    }

    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    List<String> quads() {
        List<String> quads = new ArrayList<>();
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            int[] c = colors.get(i);
            StringBuilder line = new StringBuilder("world quad " + layer.texture() + " rgba(" + c[0] + "," + c[1] + "," + c[2] + "," + c[3] + ")");
            for (int k = i; k < i + 4; k++) line.append(' ').append(class_4597.class_4598.world(vertices.get(k)));
            class_1044 texture = class_310.method_1551().method_1531().get(layer.texture());
            line.append(" [").append(texture == null ? "unregistered" : texture.describe()).append(']');
            quads.add(line.toString());
        }
        return quads;
    }
}
