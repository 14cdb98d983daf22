/*
 * Collects stroke timing in static, process-wide state, so only one stroke is measured at a time
 * and calls must come in order. penDown starts a Stroke, each drawn frame reports its duration
 * through frame(), and penUp computes the stroke's p95 and appends it to a capped list. The rest*
 * aggregates read that list and skip its first entry once there are two. Running totals cover
 * every recorded frame since reset(), and report() and headlineText() format both. setOn(false)
 * turns the recording calls into no-ops.
 */
package com.zalvarex.notes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/*
 * Writing performance measurements. Per stroke it records the time from pen-down to first ink,
 * the longest pause between frames, and every frame's duration against the frame budget of the
 * panel's refresh rate; report() renders the numbers as text.
 */
final class Perf {

    private Perf() {}

    /**
     * Times are based on nanoTime, and firstInkNs is relative to downNs rather than an absolute
     * time.
     */
    static final class Stroke {
        long downNs;
        /** -1 until the stroke's first frame is recorded. */
        long firstInkNs = -1;
        /** Duration of the stroke's first frame. */
        double firstDrawMs;
        /**
         * over16 counts frames longer than budgetMs() when each frame was recorded, not a fixed 16
         * ms. hitches counts pauses longer than two budgets.
         */
        int frames, over16, hitches;
        /** Longest gap between adjacent frames, the worst frame and the summed frame time. */
        double maxGapMs, maxMs, sumMs, p95Ms;
        /** Summed redrawn area across frames and the largest single frame's area. */
        long sumPx, maxPx;

        boolean hasInk() { return firstInkNs >= 0; }
        double firstMs() { return firstInkNs / 1e6; }
        double meanMs() { return frames == 0 ? 0 : sumMs / frames; }
    }

    /** Only the most recent strokes are kept. */
    static final int MAX_STROKES = 400;

    private static boolean on = true;
    /** Panel refresh rate; 60 until refreshRate() reports another. */
    private static float hz = 60f;

    /** The budget a frame has at this panel's refresh rate. */
    static double budgetMs() { return 1000.0 / hz; }

    static float hz() { return hz; }

    static void setOn(boolean v) { on = v; }

    static void refreshRate(float v) {
        // Values at or below 1 Hz or at or above 300 Hz are ignored and the previous rate stays.
        // The budget is 16.7 ms at the default 60 Hz and 8.3 ms once 120 is accepted.
        if (v <= 1f || v >= 300f) return;
        hz = v;
    }

    private static final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * cur is the stroke in progress and is null between penUp and the next penDown. frameCount and
     * lastFrameEndNs belong to that stroke.
     */
    private static Stroke cur;
    private static int frameCount;
    private static long lastFrameEndNs;

    /**
     * These run from the last reset() over every recorded frame, including the first stroke and
     * strokes later trimmed from the list.
     */
    private static long totalOver16, totalFrames;
    /**
     * totalPxStrokes is incremented once per frame, not once per stroke.
     */
    private static long totalPxStrokes, totalPx;
    private static double worstMs, totalSumMs;

    static void penDown() {
        if (!on) return;
        // A penDown without a matching penUp replaces the open stroke, which is dropped without
        // being recorded.
        cur = new Stroke();
        cur.downNs = System.nanoTime();
        frameCount = 0;
        // Zero means there is no previous frame, so a stroke's first frame never counts as a
        // pause.
        lastFrameEndNs = 0;
    }

    /**
     * Shared buffer of the current stroke's frame durations for its p95. Only the first 256 frames
     * of a stroke land in it.
     */
    private static double[] frameMs = new double[256];

    /** One frame of the current stroke, without an area. */
    static void frame(long durNs) { frame(durNs, 0); }

    /**
     * @param dirtyPx area redrawn in this frame, in px (0 when not known)
     */
    static void frame(long durNs, long dirtyPx) {
        // Frames outside a stroke are ignored entirely, totals included.
        if (!on || cur == null) return;
        long nowNs = System.nanoTime();
        double drawMs = durNs / 1e6;
        if (!cur.hasInk()) {
            // First ink is measured to the moment the first frame is reported, so it includes that
            // frame's own draw time.
            cur.firstInkNs = nowNs - cur.downNs;
            cur.firstDrawMs = drawMs;
        }
        if (lastFrameEndNs > 0) {
            // gap between the previous frame's end and this frame's start = how long the screen froze
            double gap = Math.max(0, (nowNs - durNs - lastFrameEndNs) / 1e6);
            if (gap > cur.maxGapMs) cur.maxGapMs = gap;
            if (gap > budgetMs() * 2) cur.hitches++;
        }
        lastFrameEndNs = nowNs;

        cur.sumPx += dirtyPx;
        if (dirtyPx > cur.maxPx) cur.maxPx = dirtyPx;
        totalPx += dirtyPx;
        totalPxStrokes++;

        cur.frames++;
        cur.sumMs += drawMs;
        if (drawMs > cur.maxMs) cur.maxMs = drawMs;
        if (drawMs > budgetMs()) cur.over16++;

        totalFrames++;
        totalSumMs += drawMs;
        if (drawMs > budgetMs()) totalOver16++;
        if (drawMs > worstMs) worstMs = drawMs;

        if (frameCount < frameMs.length) frameMs[frameCount++] = drawMs;
    }

    static void penUp() {
        if (!on || cur == null) return;
        Stroke finished = cur;
        cur = null;
        lastFrameEndNs = 0;   // the next stroke's pen-down gap is not a hitch
        // strokes that never drew a frame are not recorded
        if (!finished.hasInk() || finished.frames == 0) return;
        // Only the prefix written for this stroke is copied, so values left from an earlier,
        // longer stroke stay out of the sort.
        double[] sorted = java.util.Arrays.copyOf(frameMs, frameCount);
        java.util.Arrays.sort(sorted);
        finished.p95Ms = sorted.length == 0 ? 0
                : sorted[(int) Math.min(sorted.length - 1, Math.round(sorted.length * 0.95) - 1)];
        strokes.add(finished);
        while (strokes.size() > MAX_STROKES) strokes.remove(0);
        frameCount = 0;
    }

    static int strokeCount() { return strokes.size(); }

    /** With two or more strokes the first is left out of the rest aggregates; the report still
     * shows it on its own. */
    private static int restFrom() { return strokes.size() >= 2 ? 1 : 0; }

    // aggregates below are over the REST (all strokes but the first)
    static double restMeanFrame() {
        // Every stroke's mean weighs the same whatever its frame count. A 2-frame stroke at 10 ms
        // and a 100-frame stroke at 4 ms average to 7 ms.
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).meanMs();
        return sum / n;
    }

    /** Mean of each rest-stroke's own p95: typical per-stroke roughness, outlier-robust. */
    static double restMeanP95Frame() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).p95Ms;
        return sum / n;
    }

    /** 95th percentile of the rest strokes' time to first ink. */
    static double restP95First() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double[] v = new double[n];
        for (int i = 0; i < n; i++) v[i] = strokes.get(i0 + i).firstMs();
        java.util.Arrays.sort(v);
        // Same nearest-rank rule as penUp: with 5 rest strokes round(4.75) - 1 is 4, which is the
        // worst; with 20 it is 18, the 19th.
        return v[(int) Math.min(n - 1, Math.round(n * 0.95) - 1)];
    }

    /** Mean redrawn px per frame over the rest. */
    static double restMeanPx() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        int fr = 0;
        // Unlike the other means, this one is weighted by frames: total pixels divided by total
        // frames.
        for (int i = i0; i < strokes.size(); i++) { sum += strokes.get(i).sumPx; fr += strokes.get(i).frames; }
        return fr == 0 ? 0 : sum / fr;
    }

    /** Mean of each rest stroke's longest pause between frames. */
    static double restMaxGapMs() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).maxGapMs;
        return sum / n;
    }

    /** Pauses longer than 2x budget per stroke. */
    static double restHitchesPerStroke() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        int sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).hitches;
        // Dividing as double keeps fractions, so 3 hitches over 2 strokes gives 1.5.
        return sum / (double) n;
    }

    /** Frames over budget per stroke. */
    static double restOver16PerStroke() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        int sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).over16;
        return sum / (double) n;
    }

    /**
     * An index out of range gives null rather than throwing.
     */
    static Stroke strokeAt(int i) { return i >= 0 && i < strokes.size() ? strokes.get(i) : null; }

    static double firstStrokePx() { return strokes.isEmpty() || strokes.get(0).frames == 0 ? 0 : (double) strokes.get(0).sumPx / strokes.get(0).frames; }

    static Stroke lastStroke() { return strokes.isEmpty() ? null : strokes.get(strokes.size() - 1); }

    /** Whether any stroke has been measured — for gating a live readout to setup steps. */
    static boolean hasNumbers() { return !strokes.isEmpty(); }

    /** One-line headline for a live label: p95 of first ink over the rest strokes. */
    static String headlineText() {
        // Shows 0.0 ms until a stroke is recorded, because restP95First returns 0 on an empty
        // list.
        return String.format(Locale.US, "%.1f", restP95First()) + " ms";
    }

    // LRI/PDI around every number: a bare '12.5 ms 25.2 ms' re-orders in an RTL report; an
    // isolate keeps each intact.
    private static final String LRI = "\u2066", PDI = "\u2069";
    private static String ms(double v) { return LRI + String.format(java.util.Locale.US, "%.1f", v) + " ms" + PDI; }
    private static String num(double v) { return LRI + String.format(java.util.Locale.US, "%.1f", v) + PDI; }
    private static String px(double v) {
        // Values under a million are shown in thousands with no decimals. 250000 becomes 250 kpx
        // and 1500000 becomes 1.5 Mpx.
        String s = v >= 1e6 ? String.format(java.util.Locale.US, "%.1f", v / 1e6) + " Mpx"
                : String.format(java.util.Locale.US, "%.0f", v / 1e3) + " kpx";
        return LRI + s + PDI;
    }
    private static final int MAX_FRAMES = 6000;

    static double firstStrokeFirstMs() { return strokes.isEmpty() ? 0 : strokes.get(0).firstMs(); }

    static double firstStrokeGapMs() { return strokes.isEmpty() ? 0 : strokes.get(0).maxGapMs; }

    /**
     * With one stroke this counts that stroke. From two strokes on, it is one less than
     * strokeCount.
     */
    static int restCount() { return strokes.size() - restFrom(); }

    static double restMeanFirst() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).firstMs();
        return sum / n;
    }

    /** Mean duration of the rest strokes' first frame. */
    static double restMeanFirstDraw() {
        int i0 = restFrom(), n = strokes.size() - i0;
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = i0; i < strokes.size(); i++) sum += strokes.get(i).firstDrawMs;
        return sum / n;
    }

    static String report() {
        StringBuilder b = new StringBuilder();
        b.append("دفتري - تقرير قياس الكتابة\n");
        b.append("عدد الخطوط المقاسة: ").append(strokes.size()).append('\n');
        if (!strokes.isEmpty()) {
            // Each value goes through ms, num or px so it keeps its order inside the right-to-left
            // labels.
            b.append("p95 لأول حبر (الخطوط بعد الأول): ").append(ms(restP95First())).append('\n');
            b.append("أسوأ أول حبر بعد أول خط: ").append(ms(restWorstFirst())).append('\n');
            b.append("متوسط أول حبر بعد أول خط: ").append(ms(restMeanFirst())).append('\n');
            b.append("منها رسم الفريم الأول: ").append(ms(restMeanFirstDraw())).append('\n');
            b.append("أول خط في الجلسة: ").append(ms(firstStrokeFirstMs())).append('\n');
            b.append("متوسط زمن الفريم أثناء الكتابة: ").append(ms(restMeanFrame())).append('\n');
            b.append("متوسط p95 للفريم: ").append(ms(restMeanP95Frame())).append('\n');
            b.append("فريمات أبطأ من ميزانية الفريم في الخط: ").append(num(restOver16PerStroke())).append('\n');
        }
        if (!strokes.isEmpty()) {
            b.append("مساحة أعيد رسمها في الفريم (متوسط): ").append(px(restMeanPx())).append('\n');
            b.append("أطول وقفة بين فريمين (متوسط الخطوط بعد الأول): ").append(ms(restMaxGapMs())).append('\n');
            b.append("وقفات أطول من فريمين في الخط: ").append(num(restHitchesPerStroke())).append('\n');
            b.append("أول خط: أطول وقفة ").append(ms(firstStrokeGapMs())).append("، بكسلات الفريم ")
                    .append(px(firstStrokePx())).append('\n');
        }
        b.append("معدل تحديث الشاشة: ").append(num(hz)).append(" Hz، ميزانية الفريم: ")
                .append(ms(budgetMs())).append('\n');
        b.append("الأرضية على الجهاز ده = انتظار الفريم: ").append(ms(budgetMs())).append("، مفيش أمل تحت كده\n");
        // The percentage guards against zero frames. Each frame was tested against the budget in
        // force when it was recorded, while the printed threshold is today's budget.
        b.append(String.format(java.util.Locale.US,
                "إجمالي الفريمات: %d، منها %d فوق %.1fms (%.1f%%)\n",
                totalFrames, totalOver16, budgetMs(),
                totalFrames == 0 ? 0 : totalOver16 * 100.0 / totalFrames));
        b.append("متوسط الفريم الكلي: ").append(ms(totalFrames == 0 ? 0 : totalSumMs / totalFrames))
         .append("، أسوأ فريم: ").append(ms(worstMs)).append('\n');
        // Lists up to the last ten kept strokes, numbered from 1 by their place in the list.
        int tail = Math.min(10, strokes.size());
        if (tail > 0) b.append("آخر ").append(tail).append(" خط:\n");
        for (int i = strokes.size() - tail; i < strokes.size(); i++) {
            Stroke s = strokes.get(i);
            b.append("  خط ").append(i + 1)
                    .append(": أول حبر ").append(ms(s.firstMs()))
                    .append("، فريم ").append(ms(s.meanMs()))
                    .append("، p95 ").append(ms(s.p95Ms))
                    .append("، فوق الميزانية: ").append(num(s.over16)).append(" من ").append(s.frames).append('\n');
        }
        return b.toString();
    }

    static double restWorstFirst() {
        int i0 = restFrom();
        double worst = 0;
        // Starting from 0 means an empty list reports 0 ms, and a single stroke is included
        // because restFrom is 0 then.
        for (int i = i0; i < strokes.size(); i++) worst = Math.max(worst, strokes.get(i).firstMs());
        return worst;
    }

    static void reset() {
        strokes.clear();
        // Dropping the open stroke means frames are ignored until the next penDown. hz and the on
        // flag are kept.
        cur = null;
        frameCount = 0;
        totalOver16 = totalFrames = 0;
        totalPxStrokes = totalPx = 0;
        lastFrameEndNs = 0;
        worstMs = totalSumMs = 0;
    }
}
