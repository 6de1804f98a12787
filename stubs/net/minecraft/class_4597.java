// Stand-in for Minecraft's VertexConsumerProvider (class_4597) and its Immediate: records what is drawn in the world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    /**
     * Records what is drawn as text and sends nothing to the GPU, unlike the game's immediate
     * provider, which draws its buffers.
     */
    class class_4598 implements class_4597 {
        private final List<Object> pending = new ArrayList<>();
        private final List<String> drawn = new ArrayList<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            class_4588 consumer = new class_4588(layer);
            pending.add(consumer);
            return consumer;
        }

        void text(String text, int color, Vector3f position) {
            pending.add(String.format(Locale.ROOT, "world text \"%s\" #%08X at %s", text, color, world(position)));
        }

        public void method_22993() {
            for (Object item : pending) {
                if (item instanceof class_4588 consumer) drawn.addAll(consumer.quads());
                else drawn.add((String) item);
            }
            pending.clear();
        }

        List<String> takeDrawn() {
            List<String> result = new ArrayList<>(drawn);
            drawn.clear();
            pending.clear();
            return result;
        }

        /** Camera-relative render position back to world coordinates. */
        static String world(Vector3f position) {
            class_243 camera = class_310.method_1551().field_1773.method_19418().method_71156();
            return new class_243(position.x + camera.field_1352, position.y + camera.field_1351, position.z + camera.field_1350).toString();
        }
    }
}
