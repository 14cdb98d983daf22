/*
 * Shows a scrollable column of page thumbnails for the editor's notebook, with three buttons below
 * it to add a page, toggle multi-select and open page actions. rebuild() recreates one cell per
 * notebook page and must follow any structural change; highlight() outlines the center page and
 * scrolls to it, and paintCell() draws selection state. Thumbnails are cached by page id so they
 * survive reordering. Ids without a bitmap wait in a stale set that renderStale() drains on a
 * background thread, posting each bitmap back to the UI thread.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

final class PageStrip extends LinearLayout {
    private final EditorActivity activity;
    /**
     * Keyed by page id rather than index, so a moved page keeps its bitmap; a re-render replaces
     * the entry.
     */
    private final HashMap<Long, Bitmap> thumbs = new HashMap<>();
    /**
     * Page ids waiting for a thumbnail, filled by rebuild() and markStale() and emptied in
     * notebook order by renderStale().
     */
    private final HashSet<Long> stale = new HashSet<>();
    /**
     * One cell per notebook page in page order, so a cell's position is its page index; child 0 is
     * the image and child 1 the marker row.
     */
    private final ArrayList<View> cells = new ArrayList<>();
    private final ScrollView sv;
    private final LinearLayout col;
    /**
     * Index last passed to highlight(); -1 forces the next call to repaint, which rebuild() relies
     * on.
     */
    private int shown = -1;
    /**
     * True while a render batch runs, so renderStale() never starts a second thread.
     */
    private boolean rendering;
    /**
     * Selected page indices, not ids, kept sorted so actions receive them in ascending order.
     */
    final TreeSet<Integer> picked = new TreeSet<>();
    boolean selMode;
    private View selToggle, more;

    PageStrip(final EditorActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        // Keeps the RGB of Ui.SURFACE and replaces its alpha with 0xF5, giving a nearly opaque
        // panel.
        setBackground(Ui.round(0xF5000000 | (Ui.SURFACE & 0xFFFFFF), 12, activity));
        setElevation(Ui.dp(activity, 6));
        sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        col = Ui.vbox(activity);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        sv.addView(col);
        // Height 0 with weight 1 lets the list take all the space the three fixed-height buttons
        // leave.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
        addView(Ui.iconButton(activity, "plus", 22, 48, Ui.PRIMARY, new Runnable() { public void run() {
            // Adds a page using the center page's template, marks the notebook changed, rebuilds
            // the cells, then glides to the index after the center page.
            activity.ev.addPage(activity.ev.centerPage(), activity.nb.pages.get(activity.ev.centerPage()).template);
            activity.changed();
            rebuild();
            activity.ev.glideToPage(activity.ev.centerPage() + 1);
        }}), new LayoutParams(MATCH_PARENT, Ui.dp(activity, 48)));
        selToggle = Ui.iconButton(activity, "check", 22, 44, Ui.INK, new Runnable() { public void run() {
            setSelectMode(!selMode);
        }});
        addView(selToggle, new LayoutParams(MATCH_PARENT, Ui.dp(activity, 44)));
        more = Ui.iconButton(activity, "more", 22, 44, Ui.INK, new Runnable() { public void run() {
            // Outside selection mode this opens the pages dialog; inside it, at least one page
            // must be picked, and a copy of the sorted indices is passed.
            if (!selMode) { activity.pagesDialog(); return; }
            if (picked.isEmpty()) { activity.toast("\u0627\u062e\u062a\u0631 \u0635\u0641\u062d\u0629 \u0623\u0648 \u0623\u0643\u062b\u0631 \u0623\u0648\u0644\u0627\u064b"); return; }
            activity.pageSetActions(new ArrayList<>(picked));
        }});
        addView(more, new LayoutParams(MATCH_PARENT, Ui.dp(activity, 44)));
    }

    void exitSelectMode() { if (selMode) setSelectMode(false); }

    int count() { return cells.size(); }

    /**
     * Out-of-range indices are ignored; otherwise the id is queued and a render is scheduled 900
     * ms later, so edits inside that window join one batch.
     */
    void markStale(int page) {
        if (page < 0 || page >= activity.nb.pages.size()) return;
        stale.add(activity.nb.pages.get(page).id);
        postDelayed(new Runnable() { public void run() { renderStale(); }}, 900);
    }

    /**
     * Thumbnail width in pixels: 96 dp on screens at least 600 dp wide, 72 dp otherwise.
     */
    private int tw() { return Ui.dp(activity, activity.getResources().getConfiguration().screenWidthDp >= 600 ? 96 : 72); }

    /**
     * Updates one cell's markers without a rebuild: the check shows only for picked pages in
     * selection mode, the star follows the bookmark flag, and the label is the 1-based index. The
     * selection outline is drawn only in selection mode; otherwise highlight() owns the
     * background.
     */
    public void paintCell(int page) {
        LinearLayout cell = (LinearLayout) cells.get(page);
        LinearLayout row = (LinearLayout) cell.getChildAt(1);
        Page pp = activity.nb.pages.get(page);
        boolean on = picked.contains(page);
        row.getChildAt(0).setVisibility(selMode && on ? View.VISIBLE : View.GONE);
        row.getChildAt(1).setVisibility(pp.bookmark ? View.VISIBLE : View.GONE);
        ((TextView) row.getChildAt(2)).setText("\u2067" + (page + 1));
        if (selMode) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(activity, 8));
            if (on) { bg.setStroke(Ui.dp(activity, 3), Ui.PRIMARY); bg.setColor(0x302F5BEA); }
            cells.get(page).setBackground(on ? bg : null);
        }
    }

    /**
     * Discards every cell and creates one per page, reusing cached thumbnails and queueing the
     * missing ones in stale.
     */
    void rebuild() {
        col.removeAllViews(); cells.clear();
        for (int i = 0; i < activity.nb.pages.size(); i++) {
            final Page pp = activity.nb.pages.get(i);
            final int page = i;
            LinearLayout cell = Ui.vbox(activity);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap b = thumbs.get(pp.id);
            if (b != null) iv.setImageBitmap(b); else iv.setBackgroundColor(0xFFF1F3F8);
            // Page height is read as thousandths of the width: a 200 px thumbnail of a page with
            // height 1414 is 283 px tall.
            cell.addView(iv, new LayoutParams(tw(), Math.round(tw() * pp.height / 1000f)));
            LinearLayout row = Ui.hbox(activity);
            row.setGravity(Gravity.CENTER);
            // Row children are fixed by position (0 check, 1 star, 2 number), and paintCell()
            // depends on this order.
            row.addView(Ui.icon(activity, "check", 14, Ui.PRIMARY));
            row.addView(Ui.icon(activity, "star", 14, Ui.PRIMARY));
            row.addView(Ui.text(activity, "\u2067" + (page + 1), 15, Ui.INK, false));
            row.getChildAt(0).setVisibility(View.GONE);
            row.getChildAt(1).setVisibility(pp.bookmark ? View.VISIBLE : View.GONE);
            cell.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            cell.setTag(pp);
            cell.setClickable(true);
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (selMode) {
                    // remove() returns false when the page was not selected, and then it is added,
                    // so a click toggles it.
                    if (!picked.remove(page)) picked.add(page);
                    paintCell(page);
                } else activity.ev.glideToPage(page);
            }});
            // long-press lifts the cell, dragging then reorders it on release
            final float[] y0 = new float[2]; final boolean[] drag = new boolean[1];
            cell.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                drag[0] = true;
                v.setElevation(Ui.dp(activity, 10));
                v.setAlpha(.8f);
                // Keeps the ScrollView from taking the following moves, so they drag the cell
                // instead of scrolling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }});
            cell.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Returns false so the normal click and long-click detection still sees the
                    // press.
                    case MotionEvent.ACTION_DOWN: y0[0] = e.getRawY(); drag[0] = false; return false;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored until a long press has set the drag flag.
                        if (!drag[0]) return false;
                        v.setTranslationY(e.getRawY() - y0[0]); return true;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                        if (!drag[0]) return false; drag[0] = false;
                        // The target is the cell whose resting center is nearest the dragged
                        // center: with centers 50, 150 and 250 px, dragging cell 0 down 190 px
                        // gives 240, so it lands at index 2.
                        float c = v.getTop() + v.getHeight() / 2f + v.getTranslationY();
                        int t = page, best = Integer.MAX_VALUE;
                        for (int n = 0; n < cells.size(); n++) {
                            View o = cells.get(n);
                            int dd = (int) java.lang.Math.abs(o.getTop() + o.getHeight() / 2f - c);
                            if (dd < best) { best = dd; t = n; }
                        }
                        // The lift is undone in every case, which matters when the cell drops on
                        // its own slot and is not rebuilt.
                        v.setTranslationY(0); v.setAlpha(1); v.setElevation(0);
                        if (t != page) {
                            activity.ev.movePageTo(page, t);
                            // Picked pages keep their pick as the pages between shift by one.
                            TreeSet<Integer> was = new TreeSet<>(picked); picked.clear();
                            for (int k : was) picked.add(k == page ? t : k > page && k <= t ? k - 1 : k < page && k >= t ? k + 1 : k);
                            activity.changed(); rebuild();
                            activity.ev.glideToPage(t);
                        }
                        return true;
                }
                return false;
            }});
            col.addView(cell, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            cells.add(cell);
            if (b == null) stale.add(pp.id);
        }
        // Resets the remembered highlight so highlight() paints the new cells.
        shown = -1;
        // picked survives a rebuild, so in selection mode the new cells are painted from it.
        if (selMode) for (int i = 0; i < cells.size(); i++) paintCell(i);
        highlight(activity.ev.centerPage());
        renderStale();
    }

    /**
     * Returns early for the page already shown; in selection mode every cell shows selection
     * instead of the current-page outline.
     */
    void highlight(int p) {
        if (p == shown) return;
        shown = p;
        for (int i = 0; i < cells.size(); i++) {
            View cell = cells.get(i);
            if (selMode) { paintCell(i); continue; }
            if (i != p) { cell.setBackground(null); continue; }
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(activity, 8));
            bg.setStroke(Ui.dp(activity, 3), Ui.PRIMARY);
            bg.setColor(0x142F5BEA);
            cell.setBackground(bg);
        }
        if (p >= 0 && p < cells.size()) {
            final View v = cells.get(p);
            // Posted so it runs after layout has placed the cell; it scrolls to 80 dp above the
            // cell's top, clamped at 0.
            sv.post(new Runnable() { public void run() { 
                sv.smoothScrollTo(0, java.lang.Math.max(0, v.getTop() - Ui.dp(activity, 80))); } });
        }
    }

    /**
     * Takes all stale ids as one batch and renders 300-wide thumbnails off the UI thread. Each
     * result is posted back, where the cell is found by the page's current index because pages may
     * have moved meanwhile.
     */
    void renderStale() {
        if (rendering || stale.isEmpty()) return;
        rendering = true;
        final ArrayList<Page> batch = new ArrayList<>();
        for (Page pp : new ArrayList<>(activity.nb.pages)) if (stale.remove(pp.id)) batch.add(pp);
        new Thread(new Runnable() { public void run() {
            for (final Page pp : batch) try {
                final Bitmap b = PageRenderer.thumb(pp, activity.pdf, 300);
                post(new Runnable() { public void run() {
                    thumbs.put(pp.id, b);
                    int idx = activity.nb.pages.indexOf(pp);
                    // Skips pages removed from the notebook or without a cell yet; the bitmap
                    // stays cached for a later rebuild.
                    if (idx < 0 || idx >= cells.size()) return;
                    LinearLayout cell = (LinearLayout) cells.get(idx);
                    ((ImageView) cell.getChildAt(0)).setBackground(null);
                    ((ImageView) cell.getChildAt(0)).setImageBitmap(b);
                }});
            } catch (Throwable e) {}
            // Runs on the UI thread after the batch: it clears the busy flag and starts another
            // batch for ids queued meanwhile.
            post(new Runnable() { public void run() {
                rendering = false;
                if (!stale.isEmpty()) renderStale();
            }});
        }}).start();
    }

    /**
     * True when the cells no longer show the notebook's pages in order, meaning rebuild() is
     * needed.
     */
    boolean structureChanged() {
        if (cells.size() != activity.nb.pages.size()) return true;
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).getTag() != activity.nb.pages.get(i)) return true;
        return false;
    }

    /**
     * Either change drops the selection and rebuilds; the toggle is tinted primary while active,
     * and the second button switches its icon.
     */
    void setSelectMode(boolean on) {
        selMode = on;
        picked.clear();
        setGlyph(selToggle, "check", on ? Ui.PRIMARY : Ui.INK);
        setGlyph(more, on ? "sort" : "more", Ui.INK);
        rebuild();
    }

    private static void setGlyph(View btn, String icon, int tint) {
        // The casts require a FrameLayout button whose first child is a Glyph.
        Glyph g = (Glyph) ((android.widget.FrameLayout) btn).getChildAt(0);
        g.setName(icon);
        g.setTint(tint);
    }
}
