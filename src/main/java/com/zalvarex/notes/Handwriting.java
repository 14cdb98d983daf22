/*
 * Turns freehand pen strokes into text, or into word shape signatures, by comparing them with
 * stored glyph point clouds. Pen items are grouped into lines by vertical center and split into
 * characters by horizontal overlap. Each group is resampled by cloudOf into a fixed set of
 * normalized points and scored by dist against every template of the allowed script. Templates
 * live in one shared static list, filled once by load from SEED and a JSON file of user samples;
 * learn appends to that list and rewrites the file. load must run before recognition can find any
 * template.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device Arabic + English handwriting recognition for freehand ink,
 * cloud-based: the strokes of a glyph are resampled to exactly
 * {@value #SAMPLE_COUNT} points, scale-normalized and centered; a candidate is
 * compared to known glyph shapes with a greedy point-matching distance.
 * Lowest distance wins.
 *
 * <p>Templates are seeded from a built-in glyph set and extended with the
 * user's own confirmed writing; confirmed samples persist.
 */
final class Handwriting {

    /**
     * Every cloud from cloudOf holds exactly this many (x, y) pairs, 96 floats in all, and dist
     * assumes both clouds it compares have that length.
     */
    static final int SAMPLE_COUNT = 48;
    static final float MATCH_THRESHOLD = 0.07f;
    /**
     * Script classes set by clsOf from a label's first character. recognizeChar skips LAT
     * templates in Arabic mode and AR templates otherwise, so DIG templates are candidates in both
     * modes.
     */
    static final int AR = 0, DIG = 1, LAT = 2;

    /**
     * Shared by every caller: learn, load and userSamples lock the class monitor, and
     * recognizeChar scans under the same lock, so an addition never interleaves with a scan.
     */
    static final ArrayList<Tpl> templates = new ArrayList<>();
    /**
     * Set at the start of load, before any parsing, so a later call returns at once even if the
     * earlier one stopped partway through the user file.
     */
    static boolean loaded = false;

    /**
     * One recognition template: a label, its script class, a user flag and a normalized cloud of
     * SAMPLE_COUNT points.
     */
    static final class Tpl {
        String label;
        int cls;
        /** False = built-in seed; true = the user's own confirmed ink. */
        boolean user;
        /**
         * Normalized by cloudOf, which centers the points on their mean and divides by the larger
         * bounding-box side, so every coordinate lies within -1 to 1.
         */
        float[] cloud;
    }

    // ---- PUBLIC API ------------------------------------------------------

    /**
     * Recognizes free ink as continuous text. Lines are read top to bottom,
     * glyphs right to left within a line in Arabic mode and left to right
     * otherwise, then each glyph is matched separately and words are separated
     * by larger horizontal gaps.
     */
    static String recognize(List<Item> items, boolean arabic) {
        // Only type 0 items count as ink, so other item types never affect the heights, bounds or
        // grouping below.
        List<Item> ink = penOnly(items);
        if (ink.isEmpty()) return "";
        // The median stroke height sets the space threshold used below: a gap wider than 0.9 of it
        // inserts a space. With height 40, a 37-unit gap adds a space and a 35-unit gap does not.
        float height = medianHeight(ink);
        StringBuilder out = new StringBuilder();
        List<List<Item>> lines = lines(ink);
        for (int l = 0; l < lines.size(); l++) {
            // Characters are formed only from horizontal overlap within one line, then ordered by
            // box center: descending x in Arabic mode, ascending otherwise.
            List<List<Item>> chars = splitByX(lines.get(l));
            Collections.sort(chars, new Comparator<List<Item>>() {
                @Override public int compare(List<Item> a, List<Item> b) {
                    int cmp = Float.compare(boundsOf(a).centerX(), boundsOf(b).centerX());
                    return arabic ? -cmp : cmp;
                }
            });
            // previous is reset for each line, so no space is ever inserted before the first glyph
            // of a line.
            RectF previous = null;
            for (List<Item> ch : chars) {
                RectF b = boundsOf(ch);
                if (previous != null) {
                    // The gap is measured in reading direction from the previous glyph;
                    // overlapping boxes give a negative gap and never add a space.
                    float gap = arabic ? previous.left - b.right : b.left - previous.right;
                    if (gap > height * 0.9f) out.append(' ');
                }
                // Each glyph is matched on its own, and "?" is appended when no template
                // qualifies, for example before load has run.
                String label = (String) recognizeChar(ch, arabic)[0];
                out.append(label);
                previous = b;
            }
            // Lines are joined with newlines, and no newline follows the last line.
            if (l < lines.size() - 1) out.append('\n');
        }
        return out.toString();
    }

    /** [label, score] for one character's strokes — score is the mean matching
     *  distance of the normalized clouds (lower = better). Arabic mode excludes
     *  Latin templates; the other mode excludes Arabic templates. */
    static Object[] recognizeChar(List<Item> strokes, boolean arabic) {
        // The candidate cloud is built before taking the lock, since building it only reads the
        // given strokes.
        float[] cloud = cloudOfItems(strokes);
        String best = "?";
        float bestS = Float.MAX_VALUE;
        synchronized (Handwriting.class) {
            for (Tpl t : templates) {
                if (arabic ? t.cls == LAT : t.cls == AR) continue;
                float d = dist(cloud, t.cloud);
                // user-confirmed samples get a small bonus so a confirmed
                // personal style can edge out the generic seed.
                if (t.user) d *= 0.85f;
                // Strict less-than keeps the first template reached on a tie. Seeds come before
                // user samples in the list because load adds them first.
                if (d < bestS) { bestS = d; best = t.label; }
            }
        }
        // When no template qualified, the result is the label "?" with score Float.MAX_VALUE.
        return new Object[] { best, bestS };
    }

    /** Shape signature for one freehand word group. */
    static final class WordSig {
        /**
         * box is the group's bounds in ink coordinates. aspect is width over height with both
         * sides floored at 1. cloud is the normalized shape, and grid is the smoothed GX by GY
         * occupancy.
         */
        RectF box; float aspect; float[] cloud; float[] grid;
    }

    /**
     * One signature per cluster returned by words, kept in that method's grouping order.
     */
    static List<WordSig> wordSigs(List<Item> items) {
        ArrayList<WordSig> out = new ArrayList<>();
        for (List<Item> g : words(items)) {
            WordSig s = new WordSig();
            s.box = boundsOf(g);
            s.aspect = aspect(s.box);
            s.cloud = cloudOfItems(g);
            s.grid = gridOf(g, s.box);
            out.add(s);
        }
        return out;
    }

    /**
     * Lower scores mean closer words. Aspect ratios that differ by more than about 1.9 times in
     * either direction return the fixed penalty 9. Otherwise the cloud distance is scaled up by 40
     * percent of the absolute log ratio, and half the grid cosine distance is added. Aspects 2.0
     * and 1.0 give ratio 2.0, which returns 9. Aspects 1.5 and 1.0 give ln 1.5 ≈ 0.405, so the
     * shape distance is multiplied by about 1.16.
     */
    static float wordScore(WordSig a, WordSig b) {
        float ratio = a.aspect / b.aspect;
        if (ratio > 1.9f || ratio < 0.52f) return 9f;
        float shape = dist(a.cloud, b.cloud);
        return shape * (1f + Math.abs((float) Math.log(ratio)) * 0.4f)
                + gridDist(a.grid, b.grid) * 0.5f;
    }

    /** Adds one confirmed (and possibly user-corrected) sample. This is how
     *  recognition adapts to the user's own handwriting over time. Persisted. */
    static synchronized void learn(Context ctx, String label, List<Item> strokes) {
        // Loading first puts the seeds and stored samples in the list, so the file written below
        // keeps every earlier user sample.
        load(ctx);
        Tpl t = new Tpl();
        t.label = label;
        // The class comes from charAt(0), so the label must be non-empty or charAt throws.
        t.cls = clsOf(label);
        t.user = true;
        t.cloud = cloudOfItems(strokes);
        templates.add(t);
        try {
            // The whole set of user templates is rewritten on each call. Seeds are skipped because
            // load rebuilds them from SEED.
            JSONArray arr = new JSONArray();
            for (Tpl x : templates) {
                if (!x.user) continue;
                JSONObject o = new JSONObject();
                o.put("l", x.label);
                JSONArray a = new JSONArray();
                // Each value is rounded to four decimals before storing, so 0.123456 is written as
                // 0.1235.
                for (float v : x.cloud) a.put(Math.round(v * 10000) / 10000.0);
                o.put("c", a);
                arr.put(o);
            }
            // Any failure while building or writing the JSON is caught and dropped. The new
            // template still stays in memory for this process.
            Store.writeText(new File(ctx.getFilesDir(), "handwriting.json"), arr.toString());
        } catch (Exception ignored) {}
    }

    /** How many self-taught (user-confirmed) samples exist. */
    static synchronized int userSamples() {
        // Counts both the samples restored by load and those added by learn since then.
        int n = 0;
        for (Tpl t : templates) if (t.user) n++;
        return n;
    }

    // ---- TEMPLATES -------------------------------------------------------

    /** Built-in glyph shapes in a box roughly 6 wide and 8 tall (x right,
     *  y down). Separate strokes of one glyph are separated by "|". */
    static final String[][] SEED = {
        // ---- DIGITS ----
        { "0", "3,0 5,1 6,4 5,7 3,8 1,7 0,4 1,1 3,0" },
        { "1", "1,2 3,0 3,8" },
        { "2", "0,2 1,0.5 3,0 5,0.5 6,2 5,4 0,8 6,8" },
        { "3", "0,1 3,0 6,1 6,3 3,4 6,5 6,7 3,8 0,7" },
        { "4", "5,8 5,0 0,5.5 6,5.5" },
        { "5", "6,0 1,0 0.5,4 3,3.5 5.5,4.5 6,6.5 4,8 0,7.5" },
        { "6", "5,0 2,2 0.5,5 1,7.5 3,8 5.5,7 5.5,5 3,4 0.5,5" },
        { "7", "0,0 6,0 2.5,8" },
        { "8", "3,0 5,1 4.5,3 3,4 1,5 0.5,7 3,8 5.5,7 5,5 3,4 1.5,3 1,1 3,0" },
        { "9", "5.5,3 3,4 0.5,3 1,1 3,0 5,1 5.5,3 5,6 3,8 1,8" },
        // ---- ENGLISH CAPITALS ----
        { "A", "0,8 3,0 6,8|1,5.5 5,5.5" },
        { "B", "0,0 0,8|0,0 4,0 5.5,1 4.5,3.5 0,4|0,4 4.5,4 6,5.5 5,7.5 3,8 0,8" },
        { "C", "6,1 4,0 2,0 0.5,2 0.5,6 2,8 4,8 6,7" },
        { "D", "0,0 0,8|0,0 3,0 5.5,2 6,4 5.5,6 3,8 0,8" },
        { "E", "6,0 0,0 0,8 6,8|0,4 4,4" },
        { "F", "6,0 0,0 0,8|0,4 4,4" },
        { "G", "6,1 4,0 2,0 0.5,2 0.5,6 2,8 4,8 6,6 6,4 3.5,4" },
        { "H", "0,0 0,8|6,0 6,8|0,4 6,4" },
        { "I", "3,0 3,8|1,0 5,0|1,8 5,8" },
        { "J", "5,0 5,6 4,8 2,8 0.5,6.5" },
        { "K", "0,0 0,8|6,0 0,4.5|2,3 6,8" },
        { "L", "0,0 0,8 6,8" },
        { "M", "0,8 0,0 3,5 6,0 6,8" },
        { "N", "0,8 0,0 6,8 6,0" },
        { "P", "0,8 0,0 4,0 6,1.5 5,4 0,4.5" },
        { "Q", "3,0 5,1 6,4 5,7 3,8 1,7 0,4 1,1 3,0|4,5 6,8" },
        { "R", "0,8 0,0 4,0 6,1.5 5,4 0,4.5|3,4.5 6,8" },
        { "S", "6,1 4,0 2,0 0.5,1.5 1,3.5 5,4.5 6,6.5 4,8 2,8 0,7" },
        { "T", "0,0 6,0|3,0 3,8" },
        { "U", "0,0 0,6 1.5,8 4.5,8 6,6 6,0" },
        { "V", "0,0 3,8 6,0" },
        { "W", "0,0 1.5,8 3,3 4.5,8 6,0" },
        { "X", "0,0 6,8|6,0 0,8" },
        { "Y", "0,0 3,4|6,0 3,4 3,8" },
        { "Z", "0,0 6,0 0,8 6,8" },
        // ---- ARABIC LETTERS (primary characteristic strokes) ----
        { "\u0627", "3,0 3,6" },                                            // ا alif
        { "\u0628", "6,2 5.5,5 4,6.5 2,6.5 0.5,5 0,2|3,8 3,8.2" },          // ب
        { "\u062a", "6,3 5.5,5.5 4,6.5 2,6.5 0.5,5.5 0,3|2,1 2,1.2|4,1 4,1.2" }, // ت
        { "\u062b", "6,4 5.5,6 4,7 2,7 0.5,6 0,4|2,1.5 2,1.7|4,1.5 4,1.7|3,0.3 3,0.5" }, // ث
        { "\u062c", "5,1 2,1 0.5,3 3,4.5 0.5,6 3,7.5 5,7.5|3,3 3,3.2" },    // ج
        { "\u062d", "5,1 2,1 0.5,3 3,4.5 0.5,6 3,7.5 5,7.5" },              // ح
        { "\u062e", "5,1 2,1 0.5,3 3,4.5 0.5,6 3,7.5 5,7.5|3,-0.5 3,-0.3" }, // خ
        { "\u062f", "0.5,1 1,4.5 3,5.5 6,5" },                              // د
        { "\u0630", "0.5,1 1,4.5 3,5.5 6,5|2,-0.5 2,-0.3" },                // ذ
        { "\u0631", "5,1 5,4 3.5,6 1,7 0,8" },                              // ر
        { "\u0632", "5,1 5,4 3.5,6 1,7 0,8|4,-0.5 4,-0.3" },                // ز
        { "\u0633", "6,4 6,5.5 5,4.5 4.5,5.5 4,4.5 3,5.5 2.5,4.5 1.5,5.5 0.5,4 0,6 1,7.5 3,7.5 6,6" }, // س
        { "\u0634", "6,4 6,5.5 5,4.5 4.5,5.5 4,4.5 3,5.5 2.5,4.5 1.5,5.5 0.5,4 0,6 1,7.5 3,7.5 6,6|2,1 2,1.2|3.5,1 3.5,1.2|2.8,0 2.8,0.2" }, // ش
        { "\u0635", "6,2 4,2 3,4 6,5 5,7 2,7 0,5.5" },                      // ص
        { "\u0636", "6,2 4,2 3,4 6,5 5,7 2,7 0,5.5|3,0 3,0.2" },            // ض
        { "\u0637", "3,0 3,5|1,5 0.5,6.5 2,7.5 5,7.5 6,6 4.5,5" },          // ط
        { "\u0638", "3,0 3,5|1,5 0.5,6.5 2,7.5 5,7.5 6,6 4.5,5|5,0 5,0.2" }, // ظ
        { "\u0639", "5,2 2,3 4,4 1,5.5 2,7.5 6,7" },                        // ع
        { "\u063a", "5,2 2,3 4,4 1,5.5 2,7.5 6,7|3,0 3,0.2" },              // غ
        { "\u0641", "4,3 5,2 3.5,1.5 2,3 3,4.5 6,5 5,7|2.5,0 2.5,0.2" },    // ف
        { "\u0642", "4,3 5,2 3.5,1.5 2,3 3,4.5 6,5 5,7 2,8|2,0 2,0.2|3.5,0 3.5,0.2" }, // ق
        { "\u0643", "5,0 1,3 5,5.5 6,7.5 0,7.5|3,3 4,2" },                  // ك
        { "\u0644", "5,0 5,6 3,7.5 0,6.5" },                                // ل
        { "\u0645", "4,2 2,2 1,3.5 2.5,5 5,5 5.5,8" },                      // م
        { "\u0646", "6,3 5.5,5.5 4,6.5 2,6.5 0.5,5.5 0,3|3,1 3,1.2" },      // ن
        { "\u0647", "5,1 2,2 1,4 3,5.5 5,4 4,2 1,2.5" },                    // ه
        { "\u0648", "4,1 2.5,2 3,4 5,5 4.5,7.5 2,9" },                      // و
        { "\u064a", "6,2 6,5 4,6.5 1,6.5 0,5 1,4|2.5,8 2.5,8.2|4,8 4,8.2" },// ي
        { "\u0649", "6,2 6,5 4,6.5 1,6.5 0,5 1,4" },                        // ى
    };

    /**
     * Digits map to DIG and ASCII capitals to LAT. Every other first character, including
     * lowercase Latin, maps to AR.
     */
    private static int clsOf(String label) {
        char c = label.charAt(0);
        if (c >= '0' && c <= '9') return DIG;
        if (c >= 'A' && c <= 'Z') return LAT;
        return AR;
    }

    /** Parses the seed (labels + stroke-set polylines) into normalized clouds
     *  and adds the user's stored samples. */
    static synchronized void load(Context ctx) {
        if (loaded) return;
        loaded = true;
        for (String[] e : SEED) {
            List<float[]> strokes = new ArrayList<>();
            // Strokes are split on "|" and points on single spaces, each point written as x,y, so
            // the seed strings must use exactly one space between points.
            for (String seg : e[1].split("\\|")) {
                String[] pts = seg.trim().split(" ");
                float[] line = new float[pts.length * 2];
                for (int i = 0; i < pts.length; i++) {
                    String[] xy = pts[i].split(",");
                    line[i * 2] = Float.parseFloat(xy[0]);
                    line[i * 2 + 1] = Float.parseFloat(xy[1]);
                }
                strokes.add(line);
            }
            Tpl t = new Tpl();
            t.label = e[0];
            t.cls = clsOf(t.label);
            // Seed strokes go through the same cloudOf path as live ink, so seeds and candidates
            // share the same scaling and centering.
            t.cloud = cloudOf(strokes);
            templates.add(t);
        }
        // Re-load the user's self-taught samples.
        try {
            // Same file name that learn writes.
            File f = new File(ctx.getFilesDir(), "handwriting.json");
            if (f.exists()) {
                // Each stored entry holds its label under "l" and its flattened cloud under "c".
                // The cloud is used exactly as stored, with no re-normalization.
                JSONArray arr = new JSONArray(Store.readText(f));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    JSONArray a = o.getJSONArray("c");
                    Tpl t = new Tpl();
                    t.label = o.getString("l");
                    t.cls = clsOf(t.label);
                    t.user = true;
                    t.cloud = new float[a.length()];
                    for (int k = 0; k < a.length(); k++) t.cloud[k] = (float) a.getDouble(k);
                    templates.add(t);
                }
            }
        } catch (Exception ignored) {}
    }

    // ---- CLOUD BUILDING --------------------------------------------------

    static float[] cloudOfItems(List<Item> items) {
        // Copies each pen item's parallel xs and ys arrays into one interleaved x,y array per
        // stroke, the layout that cloudOf and resample read. Only the first pointCount entries are
        // used.
        List<float[]> strokes = new ArrayList<>();
        for (Item it : items) {
            if (it.type != Item.PEN) continue;
            float[] pts = new float[it.pointCount * 2];
            for (int i = 0; i < it.pointCount; i++) { pts[i * 2] = it.xs[i]; pts[i * 2 + 1] = it.ys[i]; }
            strokes.add(pts);
        }
        return cloudOf(strokes);
    }

    /**
     * Each side is floored at 1, so a flat line or a dot never divides by zero. A box 100 wide and
     * 0 tall gives 100.
     */
    static float aspect(RectF b) {
        return Math.max(1f, b.width()) / Math.max(1f, b.height());
    }

    /** Coarse GX x GY occupancy grid of the strokes inside the box, smoothed
     *  with a 3x3 kernel that counts the center cell twice. */
    static final int GX = 24, GY = 8;

    /**
     * Each segment is walked in about three samples per grid cell it crosses. The counts land in g
     * and are then smoothed into a separate array.
     */
    static float[] gridOf(List<Item> strokes, RectF box) {
        float[] g = new float[GX * GY];
        // Sides are floored at 1, so a flat box still maps its points into the grid.
        float w = Math.max(1f, box.width()), h = Math.max(1f, box.height());
        for (Item it : strokes) {
            for (int i = 0; i + 1 < it.pointCount; i++) {
                float dx = it.xs[i + 1] - it.xs[i], dy = it.ys[i + 1] - it.ys[i];
                // steps is the number of cells crossed times 3. A horizontal segment spanning half
                // the box width gives hypot(12, 0) * 3 = 36 steps.
                int steps = Math.max(1, (int) (Math.hypot(dx / w * GX, dy / h * GY) * 3));
                for (int s = 0; s <= steps; s++) {
                    float x = it.xs[i] + dx * s / steps;
                    float y = it.ys[i] + dy * s / steps;
                    // Clamping sends points on the right or bottom edge, which compute to GX or
                    // GY, into the last cell.
                    int cx = Math.max(0, Math.min(GX - 1, (int) ((x - box.left) / w * GX)));
                    int cy = Math.max(0, Math.min(GY - 1, (int) ((y - box.top) / h * GY)));
                    // Each of the steps + 1 samples adds 1/steps, so every segment adds (steps +
                    // 1)/steps, just over 1, whatever its length. A stroke with many short
                    // segments therefore weighs more than one long straight segment.
                    g[cy * GX + cx] += 1f / steps;
                }
            }
        }
        // Smoothing writes to a new array, so each cell sums raw counts from g and never
        // already-smoothed values. Neighbors outside the grid are skipped, so edge cells sum fewer
        // terms.
        float[] out = new float[GX * GY];
        for (int y = 0; y < GY; y++) for (int x = 0; x < GX; x++) {
            float s = 0f;
            for (int oy = -1; oy <= 1; oy++) for (int ox = -1; ox <= 1; ox++) {
                int xx = x + ox, yy = y + oy;
                if (xx >= 0 && yy >= 0 && xx < GX && yy < GY)
                    s += g[yy * GX + xx] * (ox == 0 && oy == 0 ? 2f : 1f);
            }
            out[y * GX + x] = s;
        }
        return out;
    }

    /**
     * Cosine distance between two grids. It is 0 for proportional grids and 1 for grids with no
     * shared cells, since all cells are non-negative. An all-zero grid gives a zero dot product,
     * and the 1e-9 floor avoids dividing by zero, so the result is 1.
     */
    static float gridDist(float[] a, float[] b) {
        double dot = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            aa += a[i] * a[i]; bb += b[i] * b[i];
        }
        return (float) (1 - dot / Math.max(1e-9, Math.sqrt(aa * bb)));
    }

    /** Resamples all strokes into one fixed-length point cloud, scaled by the
     *  larger side of the bounding box and centered on the centroid, so
     *  position and size don't matter, only shape. */
    static float[] cloudOf(List<float[]> strokes) {
        // Bounds start at opposite extremes so that any real point replaces them. With no points
        // at all they stay inverted, and size falls to the 1e-3 floor below.
        float minX = 1e9f, minY = 1e9f, maxX = -1e9f, maxY = -1e9f;
        for (float[] s : strokes) {
            for (int i = 0; i + 1 < s.length; i += 2) {
                float x = s[i], y = s[i + 1];
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        }
        // The larger side scales both axes, which keeps the aspect ratio: a glyph 6 wide and 8
        // tall is divided by 8 on both axes.
        float size = Math.max(maxX - minX, maxY - minY);
        // The floor keeps a single dot, or a set of identical points, from dividing by zero.
        if (size < 1e-3f) size = 1e-3f;

        // Points are shared among strokes in proportion to weight. With size 8, a stroke of length
        // 20 and a dot floored at 0.96 give a total of 20.96. The stroke gets round(48*20/20.96) =
        // 46 points and the dot gets round(48*0.96/20.96) = 2.
        int n = strokes.size();
        float[] weight = new float[n];
        float total = 0f;
        for (int i = 0; i < n; i++) {
            float[] stroke = strokes.get(i);
            float length = 0f;
            for (int p = 2; p + 1 < stroke.length; p += 2)
                length += (float) Math.hypot(stroke[p] - stroke[p - 2], stroke[p + 1] - stroke[p - 1]);
            // The minimum weight keeps tiny dots/diacritics visible.
            weight[i] = Math.max(length, size * 0.12f);
            total += weight[i];
        }
        ArrayList<float[]> resampled = new ArrayList<>();
        int total_points = 0;
        // Each share is capped by what remains, and allocation stops once all SAMPLE_COUNT points
        // are given out. Strokes reached before that get at least one point; strokes after it get
        // none.
        for (int i = 0; i < n && total_points < SAMPLE_COUNT; i++) {
            int allocated = Math.min(Math.max(1, Math.round(SAMPLE_COUNT * weight[i] / total)),
                    SAMPLE_COUNT - total_points);
            float[] part = resample(strokes.get(i), allocated);
            resampled.add(part);
            total_points += allocated;
        }
        float[] all = new float[SAMPLE_COUNT * 2];
        int out = 0;
        for (float[] part : resampled) for (int i = 0; i < part.length; i++) all[out++] = part[i];
        // Rounding can leave fewer than SAMPLE_COUNT points, so the tail is padded by repeating
        // the last point. With no strokes at all, the first point is set to the origin and then
        // repeated.
        while (out / 2 < SAMPLE_COUNT) {
            int p = out / 2;
            if (p == 0) { all[0] = 0; all[1] = 0; out = 2; continue; }
            all[out] = all[out - 2]; all[out + 1] = all[out - 1]; out += 2;
        }
        // The origin is the mean of the samples, not the box center, so where samples are dense
        // pulls the center toward them.
        float cx = 0, cy = 0;
        for (int i = 0; i < SAMPLE_COUNT; i++) { cx += all[i * 2]; cy += all[i * 2 + 1]; }
        cx /= SAMPLE_COUNT; cy /= SAMPLE_COUNT;
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            all[i * 2] = (all[i * 2] - cx) / size;
            all[i * 2 + 1] = (all[i * 2 + 1] - cy) / size;
        }
        return all;
    }

    /**
     * Returns target points placed along the polyline by arc length, the first at the start and
     * any leftovers at the end. A single-point stroke repeats that point. A target of one returns
     * the midpoint of the first and last points, not of the path.
     */
    private static float[] resample(float[] stroke, int target) {
        float[] out = new float[target * 2];
        int n = stroke.length / 2;
        if (n == 1 || target == 1) {
            for (int i = 0; i < target; i++) {
                out[i * 2] = stroke[0]; out[i * 2 + 1] = stroke[1];
            }
            if (target == 1 && n > 1) {
                out[0] = (stroke[0] + stroke[stroke.length - 2]) * 0.5f;
                out[1] = (stroke[1] + stroke[stroke.length - 1]) * 0.5f;
            }
            return out;
        }
        float length = 0f;
        for (int i = 1; i < n; i++)
            length += (float) Math.hypot(stroke[i * 2] - stroke[(i - 1) * 2], stroke[i * 2 + 1] - stroke[(i - 1) * 2 + 1]);
        // A path of zero length, such as repeated identical points, returns its start point target
        // times.
        if (length < 1e-6f) {
            for (int i = 0; i < target; i++) {
                out[i * 2] = stroke[0]; out[i * 2 + 1] = stroke[1];
            }
            return out;
        }
        // With length 10 and target 5, step is 2.5, so the samples aim at distances 0, 2.5, 5, 7.5
        // and 10.
        float step = length / (target - 1);
        out[0] = stroke[0]; out[1] = stroke[1];
        int written = 1;
        float traveled = 0f;
        for (int i = 1; i < n && written < target; i++) {
            float x1 = stroke[(i - 1) * 2], y1 = stroke[(i - 1) * 2 + 1];
            float x2 = stroke[i * 2], y2 = stroke[i * 2 + 1];
            float dx = x2 - x1, dy = y2 - y1;
            float segment = (float) Math.hypot(dx, dy);
            // A long segment takes every sample whose target distance falls within it.
            while (written < target && traveled + segment >= step * written - 1e-6f && !(segment <= 0f)) {
                // t is clamped to 0..1 against rounding at the segment's ends.
                float t = Math.max(0f, Math.min(1f, (step * written - traveled) / segment));
                out[written * 2] = x1 + dx * t;
                out[written * 2 + 1] = y1 + dy * t;
                written++;
            }
            traveled += segment;
        }
        // Remaining samples take the stroke's end point.
        while (written < target) {
            out[written * 2] = stroke[stroke.length - 2];
            out[written * 2 + 1] = stroke[stroke.length - 1];
            written++;
        }
        return out;
    }

    /** Mean per-point distance between two clouds using greedy matching
     *  (each point takes its closest unused counterpart); several start points
     *  are tried in both directions and the smallest total is kept. */
    static float dist(float[] a, float[] b) {
        // Start indices step by floor(sqrt(n)). For n = 48 that is 6, giving starts 0, 6, ..., 42;
        // each is run from a to b and from b to a, 16 greedy passes in all. Dividing the best sum
        // by n gives the mean distance per point.
        int n = a.length / 2;
        float best = Float.MAX_VALUE;
        int step = Math.max(1, (int) Math.floor(Math.sqrt(n)));
        for (int idx = 0; idx < n; idx += step) {
            best = Math.min(best, greedy(a, b, idx));
            best = Math.min(best, greedy(b, a, idx));
        }
        return best / n;
    }

    /**
     * Walks a's points from start, wrapping around, and gives each the nearest b point not yet
     * taken, summing those distances. Points matched early take the best partners, so the starting
     * index changes the total, which is why dist tries several. used is sized from a but indexes
     * b, so both must hold the same number of points.
     */
    private static float greedy(float[] a, float[] b, int start) {
        int n = a.length / 2;
        boolean[] used = new boolean[n];
        float sum = 0;
        // Runs exactly n times: i visits every index once and stops when it returns to start.
        for (int k = 0, i = start;;) {
            int match = -1;
            float mind = Float.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                if (used[j]) continue;
                float dx = a[i * 2] - b[j * 2], dy = a[i * 2 + 1] - b[j * 2 + 1];
                float dd = dx * dx + dy * dy;
                if (dd < mind) { mind = dd; match = j; }
            }
            // Pass k has n - k unused points left, so a match is always found while both clouds
            // have n points.
            used[match] = true;
            // k < n, so the integer division k / n is 0: every match weighs 1.
            sum += (1f - k / n) * (float) Math.sqrt(mind);
            k++; i = (i + 1) % n;
            if (i == start) break;
        }
        return sum;
    }

    // ---- INK STRUCTURE ---------------------------------------------------

    static List<Item> penOnly(List<Item> items) {
        // Keeps pen items in their original order; every grouping method here works on this
        // subset.
        List<Item> out = new ArrayList<>();
        for (Item it : items) if (it.type == Item.PEN) out.add(it);
        return out;
    }

    /**
     * Each item's height has twice its width subtracted and is floored at 6. The upper median is
     * taken and then floored at 18. Heights 10, 30, 50 and 70 pick index 2, giving 50; if every
     * stroke is shorter than 18, the result is 18.
     */
    static float medianHeight(List<Item> ink) {
        // Returns 30 for empty input, though the callers here check for empty ink first.
        if (ink.isEmpty()) return 30f;
        float[] heights = new float[ink.size()];
        for (int i = 0; i < ink.size(); i++)
            heights[i] = Math.max(6f, ink.get(i).bounds().height() - ink.get(i).width * 2f);
        Arrays.sort(heights);
        return Math.max(18f, heights[heights.length / 2]);
    }

    /** Groups ink into lines top to bottom by vertical center. A stroke joins
     *  the first line whose running center lies within 1.4 median heights;
     *  otherwise it starts a new line. */
    static List<List<Item>> lines(List<Item> items) {
        List<Item> ink = penOnly(items);
        List<List<Item>> out = new ArrayList<>();
        if (ink.isEmpty()) return out;
        float height = medianHeight(ink);
        // Sorting by vertical center lets each line's running center move downward as its strokes
        // are added in order.
        List<Item> sorted = new ArrayList<>(ink);
        Collections.sort(sorted, new Comparator<Item>() {
            @Override public int compare(Item a, Item b) {
                return Float.compare(a.bounds().centerY(), b.bounds().centerY());
            }
        });
        ArrayList<Float> centers = new ArrayList<>();
        for (Item item : sorted) {
            RectF b = item.bounds();
            int line = -1;
            for (int i = 0; i < out.size(); i++)
                if (Math.abs(centers.get(i) - b.centerY()) < height * 1.4f) { line = i; break; }
            if (line < 0) { out.add(new ArrayList<Item>()); centers.add(b.centerY()); line = out.size() - 1; }
            out.get(line).add(item);
            // The running center averages the old center with the new stroke's center, so recent
            // strokes weigh more. Centers 100 then 120 give 110, and a further stroke at 130 gives
            // 120.
            centers.set(line, (centers.get(line) + b.centerY()) * 0.5f);
        }
        return out;
    }

    /** Groups ink into words: strokes are merged when their expanded boxes
     *  overlap, directly or through other strokes. */
    static List<List<Item>> words(List<Item> items) {
        // Boxes grow by 0.35 median heights sideways and 0.12 vertically, so strokes in one line
        // merge across small gaps while separate lines stay apart. With height 40, each box grows
        // by 14 left and right and by 4.8 up and down.
        List<Item> ink = penOnly(items);
        if (ink.isEmpty()) return new ArrayList<>();
        float height = medianHeight(ink);
        return cluster(ink, height * 0.35f, height * 0.12f);
    }

    /**
     * Uses the same line grouping and character ordering as recognize, but returns one flat list
     * with no line boundaries.
     */
    static List<List<Item>> orderedChars(List<Item> ink, boolean arabic) {
        ArrayList<List<Item>> out = new ArrayList<>();
        for (List<Item> line : lines(ink)) {
            List<List<Item>> chars = splitByX(line);
            Collections.sort(chars, new Comparator<List<Item>>() {
                @Override public int compare(List<Item> a, List<Item> b) {
                    int cmp = Float.compare(boundsOf(a).centerX(), boundsOf(b).centerX());
                    return arabic ? -cmp : cmp;
                }
            });
            out.addAll(chars);
        }
        return out;
    }

    /**
     * Union-find over every pair of strokes, with one box-intersection test per pair.
     */
    private static List<List<Item>> cluster(List<Item> ink, float expandX, float expandY) {
        int n = ink.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        RectF[] boxes = new RectF[n];
        for (int i = 0; i < n; i++) {
            RectF b = new RectF(ink.get(i).bounds());
            // Each box first shrinks by the item's width on every side, then grows by the
            // expansion below, since a negative inset enlarges a RectF.
            b.inset(ink.get(i).width, ink.get(i).width);
            b.inset(-expandX, -expandY);
            boxes[i] = b;
        }
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++)
            if (RectF.intersects(boxes[i], boxes[j])) parent[find(parent, i)] = find(parent, j);
        // LinkedHashMap keeps groups in the order in which each group's first member appears in
        // the input.
        LinkedHashMap<Integer, List<Item>> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            if (!map.containsKey(root)) map.put(root, new ArrayList<Item>());
            map.get(root).add(ink.get(i));
        }
        return new ArrayList<>(map.values());
    }

    /** Splits a line into character groups: strokes whose horizontal extents
     *  overlap by more than a quarter of the narrower one are joined. */
    static List<List<Item>> splitByX(List<Item> line) {
        // Union-find over every pair of strokes in the line, so joins chain: A and C end up in one
        // group if each overlaps B enough.
        int n = line.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
            RectF a = line.get(i).bounds(), b = line.get(j).bounds();
            float overlap = Math.min(a.right, b.right) - Math.max(a.left, b.left);
            float ref = Math.min(a.width(), b.width());
            // With widths 10 and 40, the overlap must exceed 2.5. A box of zero width gives an
            // overlap of at most 0, so it never joins by this rule.
            if (overlap > ref * 0.25f) parent[find(parent, i)] = find(parent, j);
        }
        LinkedHashMap<Integer, List<Item>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            if (!groups.containsKey(r)) groups.put(r, new ArrayList<Item>());
            groups.get(r).add(line.get(i));
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Path halving: each step points a node at its grandparent, which shortens later lookups.
     */
    private static int find(int[] p, int i) {
        while (p[i] != i) i = p[i] = p[p[i]];
        return i;
    }

    /**
     * Union of all item bounds. An empty list yields an empty RectF at the origin.
     */
    static RectF boundsOf(List<Item> items) {
        RectF all = null;
        for (Item it : items) {
            RectF b = it.bounds();
            if (all == null) all = new RectF(b); else all.union(b);
        }
        return all == null ? new RectF() : all;
    }

    // ---- MATCHING HELPERS ------------------------------------------------

    /** Arabic-aware containment: ignores diacritics and unifies alef forms,
     *  alef maksura and teh marbuta, so "كَتَبَ" still finds "كتب". */
    static boolean containsText(String haystack, String needle) {
        // A null or blank needle returns false, so an empty search never matches every text.
        if (needle == null || needle.trim().isEmpty()) return false;
        return normalize(haystack).contains(normalize(needle));
    }

    /**
     * Lowercases the text, drops the characters from U+064B to U+065F, and maps U+0623, U+0625 and
     * U+0622 to U+0627, U+0649 to U+064A, and U+0629 to U+0647. Both haystack and needle pass
     * through here, so these mappings apply to both sides.
     */
    static String normalize(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toLowerCase().toCharArray()) {
            if (c >= '\u064B' && c <= '\u065F') continue;      // tashkeel
            if (c == '\u0623' || c == '\u0625' || c == '\u0622') c = '\u0627'; // alef forms
            if (c == '\u0649') c = '\u064A';
            if (c == '\u0629') c = '\u0647';
            b.append(c);
        }
        return b.toString();
    }
}
