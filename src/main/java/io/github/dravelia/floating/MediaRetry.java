package io.github.dravelia.floating;

final class MediaRetry {
    private MediaRetry() {}

    /// 2 s after the first failure, doubling each time, at most 60 s.
    static long delayMillis(int failures) {
        int doublings = Math.min(Math.max(failures, 1) - 1, 5);
        return Math.min(2_000L << doublings, 60_000L);
    }
}
