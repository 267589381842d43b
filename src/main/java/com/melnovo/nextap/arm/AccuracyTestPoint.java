/*
 * Picks a random point inside a bounds rectangle that lies outside a target rectangle by at least
 * a minimum gap and, when possible, at least that gap away from a previous point. minimumGap
 * derives the gap from the bounds, and choose uses it both for the target margin and the distance
 * check. choose samples up to 512 candidates per pass, adding a relaxed second pass only when a
 * previous point is given.
 */
package com.melnovo.nextap.arm;

import java.util.Random;

final class AccuracyTestPoint {
    private static final int RANDOM_ATTEMPTS = 512;
    private static final float MIN_GAP_FRACTION = 0.10f;
    private static final float MIN_GAP_PX = 64.0f;

    private AccuracyTestPoint() {
    }

    static float minimumGap(
        float bounds_left,
        float bounds_top,
        float bounds_right,
        float bounds_bottom
    ) {
        // The gap is 10% of the shorter bounds side, but never under 64 px: a 1000x2000 area gives
        // 100, while a 400-wide area gives 40, which rises to 64.
        return Math.max(
            MIN_GAP_PX,
            Math.min(bounds_right - bounds_left, bounds_bottom - bounds_top) * MIN_GAP_FRACTION
        );
    }

    static Point choose(
        Random random,
        float bounds_left,
        float bounds_top,
        float bounds_right,
        float bounds_bottom,
        float target_left,
        float target_top,
        float target_right,
        float target_bottom,
        float previous_x,
        float previous_y
    ) {
        // The previous point is not checked here, because non-finite previous coordinates mean
        // there is no previous point.
        if (random == null
            || !finite(
                bounds_left, bounds_top, bounds_right, bounds_bottom,
                target_left, target_top, target_right, target_bottom
            )
            || bounds_right <= bounds_left
            || bounds_bottom <= bounds_top
            || target_right <= target_left
            || target_bottom <= target_top) {
            return null;
        }

        float gap = minimumGap(
            bounds_left,
            bounds_top,
            bounds_right,
            bounds_bottom
        );
        // A NaN or infinite previous coordinate turns off the distance check and the second pass.
        boolean has_previous = Float.isFinite(previous_x) && Float.isFinite(previous_y);
        // The second pass drops the distance requirement from the previous point.
        for (int pass = 0; pass < (has_previous ? 2 : 1); pass += 1) {
            for (int attempt = 0; attempt < RANDOM_ATTEMPTS; attempt += 1) {
                float x = bounds_left
                    + random.nextFloat() * (bounds_right - bounds_left);
                float y = bounds_top
                    + random.nextFloat() * (bounds_bottom - bounds_top);
                // The point must fall strictly outside the target grown by the gap on every side.
                boolean isolated = x < target_left - gap
                    || x > target_right + gap
                    || y < target_top - gap
                    || y > target_bottom + gap;
                boolean varied = !has_previous
                    || pass > 0
                    || Math.hypot(x - previous_x, y - previous_y) >= gap;
                if (isolated && varied) {
                    return new Point(x, y);
                }
            }
        }
        // Null also results when the grown target covers the whole bounds, so no sample can pass.
        return null;
    }

    private static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    static final class Point {
        final float x;
        final float y;

        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
