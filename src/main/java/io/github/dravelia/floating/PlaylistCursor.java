/*
 * Picks the next playlist index, or returns -1 when an ordered, non-repeating playlist has
 * finished.
 */
package io.github.dravelia.floating;

import java.util.random.RandomGenerator;

final class PlaylistCursor {
    private PlaylistCursor() {}

    static int next(int current, int size, PlaylistMode mode, RandomGenerator random) {
        if (size <= 1) return mode == PlaylistMode.ORDER ? -1 : 0;
        if (mode == PlaylistMode.SHUFFLE) {
            // Drawing from size-1 values and shifting past current means shuffle never picks the
            // same item twice in a row. For example, with size 4 and current 2, a draw of 2 gives
            // 3.
            int candidate = random.nextInt(size - 1);
            return candidate >= current ? candidate + 1 : candidate;
        }
        int next = current + 1;
        return next < size ? next : mode == PlaylistMode.REPEAT ? 0 : -1;
    }
}
