// Stand-in for Minecraft's ClientWorld (class_638): a dimension of solid blocks with a segment raycast.
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks a segment to the first block marked by setSolid; unlike Minecraft, shapes, fluids and the
 * context's settings are ignored, so each marked block acts as a full cube.
 */
public class class_638 {
    private final class_5321 key;
    private final Set<List<Integer>> solid = new HashSet<>();

    class_638(String dimension) {
        this.key = new class_5321(class_2960.parse(dimension));
    }

    public class_5321 method_27983() {
        return key;
    }

    void setSolid(int x, int y, int z) {
        solid.add(List.of(x, y, z));
    }

    private boolean isSolid(int x, int y, int z) {
        return solid.contains(List.of(x, y, z));
    }

    /** Walks the blocks the segment crosses, in order, and stops at the first solid one. */
    public class_3965 method_17742(class_3959 context) {
        class_243 a = context.start;
        class_243 d = context.end.method_1020(a);
        int[] block = {(int) Math.floor(a.field_1352), (int) Math.floor(a.field_1351), (int) Math.floor(a.field_1350)};
        double[] from = {a.field_1352, a.field_1351, a.field_1350};
        double[] delta = {d.field_1352, d.field_1351, d.field_1350};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] span = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            span[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta[axis]);
            double edge = step[axis] > 0 ? block[axis] + 1 - from[axis] : from[axis] - block[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : edge * span[axis];
        }
        if (isSolid(block[0], block[1], block[2])) return new class_3965(a, class_2350.field_11036, class_239.class_240.field_1332);
        while (true) {
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            double t = next[axis];
            // Minecraft takes a miss's side from the ray direction; here it is fixed.
            if (t > 1.0) return new class_3965(context.end, class_2350.field_11036, class_239.class_240.field_1333);
            block[axis] += step[axis];
            next[axis] += span[axis];
            if (isSolid(block[0], block[1], block[2])) {
                class_2350 side = switch (axis) {
                    case 0 -> step[0] > 0 ? class_2350.field_11039 : class_2350.field_11034;
                    case 1 -> step[1] > 0 ? class_2350.field_11033 : class_2350.field_11036;
                    default -> step[2] > 0 ? class_2350.field_11043 : class_2350.field_11035;
                };
                return new class_3965(a.method_1019(d.method_1021(t)), side, class_239.class_240.field_1332);
            }
        }
    }
}
