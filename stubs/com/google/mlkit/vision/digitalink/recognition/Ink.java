// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

import java.util.ArrayList;
import java.util.List;

/** Strokes of timed points, in writing order. */
public class Ink {
    /**
     * Strokes are only stored here, with no getter, unlike ML Kit's Ink, which returns them from
     * getStrokes.
     */
    final List<Stroke> strokes;
    private Ink(List<Stroke> strokes) { this.strokes = strokes; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final List<Stroke> strokes = new ArrayList<>();
        public Builder addStroke(Stroke s) { strokes.add(s); return this; }
        public Ink build() { return new Ink(strokes); }
    }

    public static class Stroke {
        final List<Point> points;
        private Stroke(List<Point> points) { this.points = points; }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private final List<Point> points = new ArrayList<>();
            public Builder addPoint(Point p) { points.add(p); return this; }
            public Stroke build() { return new Stroke(points); }
        }
    }

    public static class Point {
        final float x, y;
        final long t;
        private Point(float x, float y, long t) { this.x = x; this.y = y; this.t = t; }
        public static Point create(float x, float y, long t) { return new Point(x, y, t); }
    }
}
