// Stand-in for Minecraft's BlockHitResult (class_3965): a raycast result with the block face hit.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;

    class_3965(class_243 pos, class_2350 side, class_240 type) {
        super(pos, type);
        this.side = side;
    }

    public class_2350 method_17780() {
        return side;
    }
}
