/*
 * Paints one page into a canvas whose coordinates are 1000 units wide and p.height units tall: a
 * white fill, then a given background bitmap or a ruling template, then the items layer by layer.
 * draw() serves both full paints and partial repaints: a non-null dirty rectangle culls items and
 * template rows outside it, and untilTime hides items newer than a given time. thumb() builds a
 * scaled canvas over a new bitmap and calls draw() with a rendered PDF page when there is one.
 */
package com.zalvarex.notes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

/** Draws a page: white fill, PDF bitmap or ruling template, then the
 *  visible layers' items. All geometry is in the fixed 1000-unit width,
 *  so items scale with the canvas. */
final class PageRenderer {

    /**
     * Stroke colours for ruling lines and for the ruled template's vertical margin line.
     */
    static final int LINE = 0xffb9c6dc;
    static final int MARGIN = 0xfff2a3a3;

    /**
     * Callers scale the canvas so 1000 units span the target width. The same Paint w is reused for
     * fill, template and items; cached, when present, is stretched over the whole page in place of
     * the template.
     */
    static void draw(Canvas c, Page p, Bitmap cached, RectF dirty, long untilTime,
                     Paint w, boolean fillWhite) {
        if (fillWhite) {
            w.reset();
            w.setColor(0xffffffff);
            c.drawRect(0, 0, 1000, p.height, w);
        }
        if (cached != null) {
            c.drawBitmap(cached, null, new RectF(0, 0, 1000, p.height), null);
        } else {
            template(c, p, dirty, w);
        }
        c.save();
        c.clipRect(0, 0, 1000, p.height);
        for (Layer lay : p.layers) {
            if (!lay.visible) continue;
            int save = -1;
            // Layers below full opacity are drawn into an offscreen layer and composited once;
            // opacity 0.5 becomes alpha round(127.5) = 128.
            if (lay.opacity < 0.995f) {
                save = c.saveLayerAlpha(0, 0, 1000, p.height, Math.round(lay.opacity * 255));
            }
            // Pass 0 draws images, pass 1 marker-style highlights, pass 2 everything else,
            // so within one layer those groups stack in that order whatever their list order.
            for (int pass = 0; pass < 3; pass++) { // three passes fix the stacking order by item type
                for (int k = 0, n = p.items.size(); k < n; k++) {
                    Item it = p.items.get(k);
                    if (it.layer != lay.id) continue;
                    int group = it.type == Item.IMAGE ? 0
                            : ((it.type == Item.HIGHLIGHT && it.shape == Item.M_HIGHLIGHTER) ? 1 : 2);
                    if (group != pass) continue;
                    // Comments are drawn only when a dirty rectangle is given, so full paints
                    // and thumbnails leave them out.
                    if (it.type == Item.COMMENT && dirty == null) continue;
                    // An untilTime of 0 or less turns the time filter off.
                    if (untilTime > 0 && it.time > untilTime) continue;
                    if (dirty != null && !RectF.intersects(dirty, it.bounds())) continue;
                    it.draw(c, w);
                }
            }
            if (save >= 0) c.restoreToCount(save);
        }
        c.restore();
    }

    /**
     * Draws ruling for template 1 (ruled lines with a margin), 2 (square grid), 3 (dot grid) or 4
     * (planner); any other value leaves the page plain. A dirty rectangle only skips horizontal
     * lines and dot rows more than 2 or 4 units outside it; vertical lines and the planner are
     * always drawn.
     */
    static void template(Canvas c, Page p, RectF dirty, Paint w) {
        float H = p.height;
        w.reset();
        w.setAntiAlias(true);
        switch (p.template) {
        case Page.T_LINED: {
            w.setColor(LINE);
            w.setStrokeWidth(1.4f);
            float start = 130, gap = 44;
            // Ruled lines start at y=130 every 44 units and stop 20 units above the bottom; for a
            // height of 1414 the last is at 130 + 28 * 44 = 1362, 29 lines in all.
            for (float y = start; y < H - 20; y += gap) {
                if (dirty != null && (y < dirty.top - 2 || y > dirty.bottom + 2)) continue;
                c.drawLine(40, y, 960, y, w);
            }
            w.setColor(MARGIN);
            w.setStrokeWidth(1.6f);
            c.drawLine(890, 0, 890, H, w);
            break; }
        case Page.T_GRID: {
            w.setColor(LINE);
            w.setStrokeWidth(1f);
            float gap = 40;
            for (float y = gap; y < H; y += gap) {
                if (dirty != null && (y < dirty.top - 2 || y > dirty.bottom + 2)) continue;
                c.drawLine(0, y, 1000, y, w);
            }
            for (float x = gap; x < 1000; x += gap) c.drawLine(x, 0, x, H, w);
            break; }
        case Page.T_DOTTED: {
            w.setColor(0xff9aa7bd);
            w.setStyle(Paint.Style.FILL);
            float gap = 40;
            // Dots sit 10 units off the 40-unit grid, so the first one is at (50, 50).
            for (float y = gap + 10; y < H; y += gap) {
                if (dirty != null && (y < dirty.top - 4 || y > dirty.bottom + 4)) continue;
                for (float x = gap + 10; x < 1000; x += gap) c.drawCircle(x, y, 2.1f, w);
            }
            break; }
        case Page.T_PLANNER:
            planner(c, H, 1000, w);
            break;
        default: break;
        }
    }

    /** Daily plan: hourly appointment lines on the right, task checkboxes on the left, notes box at the bottom. */
    private static void planner(Canvas c, float H, float W, Paint w) {
        // Text is right-aligned, so each x passed to drawText is where the text ends, counted back
        // from the right edge W.
        w.setTextAlign(Paint.Align.RIGHT);
        w.setColor(0xff1f3a8a);
        w.setTextSize(46);
        w.setStyle(Paint.Style.FILL);
        c.drawText("مخطط اليوم", W - 50, 90, w);
        w.setTextSize(26);
        w.setColor(0xff5b6b8c);
        c.drawText("التاريخ:", W - 50, 140, w);
        w.setColor(LINE);
        w.setStrokeWidth(1.5f);
        c.drawLine(W - 160, 142, W - 520, 142, w);
        c.drawLine(40, 165, W - 40, 165, w);

        // Appointments timeline
        float ix = 580, right = W - 100, top = 210, step = 68;
        w.setColor(0xff1f3a8a);
        w.setTextSize(28);
        c.drawText("المواعيد", W - 50, top, w);
        c.drawText("المهام", ix - 60, top, w);
        w.setStrokeWidth(1.2f);
        // Fourteen hourly rows labelled 07:00 to 20:00, 68 units apart; Locale.US keeps the digits
        // ASCII whatever the device locale.
        for (int h = 0; h < 14; h++) {
            float y = top + 50 + h * step;
            w.setColor(LINE);
            c.drawLine(ix, y + 20, right, y + 20, w);
            w.setColor(0xff5b6b8c);
            w.setTextSize(22);
            c.drawText(String.format(Locale.US, "%02d:00", 7 + h), W - 40, y + 14, w);
        }
        w.setColor(0xff9aa7bd);
        w.setStyle(Paint.Style.STROKE);
        w.setStrokeWidth(2);
        // Ten checkbox rows share the 68-unit step but start 10 units higher than the hour rows;
        // the colour switches to LINE for each rule and back for the next box.
        for (int i = 0; i < 10; i++) {
            float y = top + 40 + i * step;
            c.drawRect(ix - 100, y, ix - 64, y + 36, w); // checkbox
            w.setColor(LINE);
            c.drawLine(50, y + 36, ix - 120, y + 36, w);
            w.setColor(0xff9aa7bd);
        }
        // Notes box
        w.setStyle(Paint.Style.FILL);
        w.setColor(0xff1f3a8a);
        w.setTextSize(28);
        c.drawText("ملاحظات", W - 50, H - 330, w);
        w.setStyle(Paint.Style.STROKE);
        w.setColor(LINE);
        // The notes box always spans the bottom of the page, from H-300 to H-40.
        c.drawRect(40, H - 300, W - 40, H - 40, w);
    }

    /**
     * dpWide is the bitmap width in pixels; 320 gives scale 0.32, and a page 1414 units tall
     * becomes round(452.48) = 452 pixels high. The PDF page is rendered at least 300 wide, and an
     * exception from it falls back to the template.
     */
    static Bitmap thumb(Page p, PdfSource pdf, int dpWide) {
        float scale = dpWide / 1000f;
        Bitmap b = Bitmap.createBitmap(dpWide, Math.round(p.height * scale),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.scale(scale, scale);
        Bitmap bg = null;
        if (pdf != null && p.pdfIndex >= 0) {
            try {
                bg = pdf.render(p.pdfIndex, Math.max(dpWide, 300));
            } catch (Exception ignored) {}
        }
        draw(c, p, bg, null, 0, new Paint(), true);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(0x33000000);
        // Dividing by scale makes the border 2 bitmap pixels wide after the canvas scale is
        // applied.
        border.setStrokeWidth(2f / scale);
        c.drawRect(0, 0, 1000, p.height, border);
        return b;
    }
}
