/*
 * Estimates how far a set of points sits off a rectangle's outline. Each added point is assigned
 * to its nearest edge, and its signed perpendicular offset is kept only if it lies in the middle
 * 20–80% of that edge. result() takes each edge's median offset, averages opposite edges into x
 * and y offsets, and reports the largest absolute median.
 */
package com.melnovo.nextap.arm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RectangleAccuracy {

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;
    /**
     * One list of offsets per edge, indexed 0 top, 1 right, 2 bottom, 3 left.
     */
    private final List<Float>[] edges;

    RectangleAccuracy(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        edges = new List[]{new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>()};
    }

    /**
     * Returns an edge index as in edges; on equal distances the lower index wins because only a
     * strictly smaller distance replaces it.
     */
    int nearestEdge(float x, float y) {
        float[] distances = new float[4];
        distances[0] = distance(x, y, left, top, right, top);
        distances[1] = distance(x, y, right, top, right, bottom);
        distances[2] = distance(x, y, right, bottom, left, bottom);
        distances[3] = distance(x, y, left, bottom, left, top);
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) {
            if (distances[i] < distances[nearest]) {
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Signed offset along the edge's normal, positive when the coordinate is greater than the
     * edge's, e.g. y = 12 against top = 10 gives 2.
     */
    float normalError(int edge, float x, float y) {
        if (edge == 0) return y - top;
        if (edge == 1) return x - right;
        if (edge == 2) return y - bottom;
        return x - left;
    }

    void add(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            return;
        }
        int edge = nearestEdge(x, y);
        // Only points in the middle part of an edge are counted, corners are ignored.
        float ratio = edge == 0 || edge == 2
                ? (x - left) / (right - left)
                : (y - top) / (bottom - top);
        // With left 0 and right 100, a top-edge point at x = 10 has ratio 0.1 and is dropped.
        if (ratio >= 0.2f && ratio <= 0.8f) {
            edges[edge].add(normalError(edge, x, y));
        }
    }

    Result result() {
        // Any edge without samples makes the result incomplete, with NaN values.
        for (List<Float> errors : edges) {
            if (errors.isEmpty()) {
                return new Result(false, Float.NaN, Float.NaN, Float.NaN);
            }
        }
        float[] medians = new float[4];
        float maxError = 0f;
        for (int i = 0; i < medians.length; i++) {
            List<Float> values = new ArrayList<>(edges[i]);
            Collections.sort(values);
            int middle = values.size() / 2;
            // Even count averages the two middle values: [1, 3, 4, 8] gives 3.5.
            medians[i] = values.size() % 2 == 0
                    ? (values.get(middle - 1) + values.get(middle)) / 2f
                    : values.get(middle);
            maxError = Math.max(maxError, Math.abs(medians[i]));
        }
        // Right median 2 and left median 4 give offsetX 3.
        return new Result(true, (medians[1] + medians[3]) / 2f,
                (medians[0] + medians[2]) / 2f, maxError);
    }

    // Distance from the point to the segment between start and end.
    private static float distance(
            float x, float y, float startX, float startY, float endX, float endY) {
        float dx = endX - startX;
        float dy = endY - startY;
        float ratio = ((x - startX) * dx + (y - startY) * dy) / (dx * dx + dy * dy);
        // Clamping to 0–1 measures to the nearest endpoint when the projection falls outside the
        // segment.
        ratio = Math.max(0f, Math.min(1f, ratio));
        return (float) Math.hypot(
                x - startX - ratio * dx, y - startY - ratio * dy);
    }

    static final class Result {
        final boolean complete;
        final float offsetX;
        final float offsetY;
        final float maxEdgeError;

        Result(boolean complete, float offsetX, float offsetY, float maxEdgeError) {
            this.complete = complete;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.maxEdgeError = maxEdgeError;
        }
    }
}
