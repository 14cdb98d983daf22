/*
 * Shows a notebook's pages as a scrolling grid of thumbnail cells and reports user actions to a
 * Host: a tap opens a page, the footer button asks for a page menu, and a long press followed by a
 * drag reports a move from one index to another. build() lays cells out in rows of three, or four
 * on screens at least 600dp wide, and records them in cells, whose indices match page indices and
 * are what target() compares against. Thumbnails are drawn on background threads by
 * PageRenderer.thumb and posted back to the UI thread, where they are cached by page id in thumbs.
 * After a move the grid rebuilds itself on a later frame.
 */
package com.zalvarex.notes;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

/** Overview of the notebook's pages. Tap to open, long-press-drag to
 *  reorder, ⋯ for per-page ops. Thumbnails render off the UI thread. */
final class PageGrid extends ScrollView {
    /**
     * Callbacks for the grid; every index is a zero-based position in nb.pages as of the last
     * build().
     */
    interface Host { void pageOpened(int i); void pageMoved(int oldIndex,int newIndex); void pageMenu(int i, View anchor);}

    private final EditorActivity activity;
    private final PdfSource pdf;
    private final Notebook nb;
    private final Host host;
    private final LinearLayout col;
    /**
     * Thumbnails keyed by page id, so they survive rebuilds and reordering; written only from
     * runnables posted to the UI thread.
     */
    private final HashMap<Long,Bitmap> thumbs = new HashMap<>();
    /**
     * Page cells in page order, refilled on every build(); cells.get(k) is the cell for
     * nb.pages.get(k).
     */
    private final ArrayList<View> cells = new ArrayList<>();
    private final ArrayList<LinearLayout> rows = new ArrayList<>();
    /**
     * cols, cellW and cellH are recomputed by build(); gap and pad are set once in the
     * constructor.
     */
    private int cols = 3, cellW, cellH, gap, pad;

    PageGrid(EditorActivity activity, PdfSource pdf, Notebook nb, Host host) {
        super(activity);
        this.activity = activity;
        this.pdf = pdf;
        this.nb = nb;
        this.host = host;
        setVerticalScrollBarEnabled(false);
        setFillViewport(true);
        gap = Ui.dp(activity, 8);
        pad = Ui.dp(activity, 8);
        col = Ui.vbox(activity);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(pad, pad, pad, pad);
        addView(col, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds every row and cell from scratch, falling back to the display width when the view
     * has not been laid out yet. Example on a phone with a 1000px width and pad and gap of 20px:
     * cellW = (1000 - 40 - 40) / 3 = 306 and cellH = round(306 * 1.42) = 435. cellW never drops
     * below 64dp however narrow the view is.
     */
    public void build() {
        // With no pages the views from any earlier build are left in place.
        if (nb.pages.isEmpty()) return;
        int w = getWidth() > 0 ? getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        boolean tablet = activity.getResources().getConfiguration().screenWidthDp >= 600;
        cols = tablet ? 4 : 3;
        int minCell = Ui.dp(activity, 64);
        cellW = Math.max(minCell, (w - pad * 2 - gap * (cols - 1)) / cols);
        cellH = Math.round(cellW * 1.42f);
        col.removeAllViews();
        cells.clear();
        rows.clear();
        LinearLayout row = null;
        for (int i = 0; i < nb.pages.size(); i++) {
            // A new row starts at every multiple of cols, so row is never null when the first cell
            // is added.
            if (i % cols == 0) {
                row = Ui.hbox(activity);
                row.setGravity(Gravity.TOP);
                row.setBaselineAligned(false);
                rows.add(row);
                col.addView(row, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            View cell = cell(i);
            row.addView(cell, new LinearLayout.LayoutParams(cellW, LayoutParams.WRAP_CONTENT));
            // A gap-wide spacer follows every cell that does not end a full row, including the
            // last cell of a short final row; for 5 pages in 3 columns the second row is cell,
            // spacer, cell, spacer.
            if ((i + 1) % cols != 0) row.addView(new View(activity), new LinearLayout.LayoutParams(gap, 1));
        }
        // Row params are replaced after the loop only to add a gap-sized margin below every row.
        for (LinearLayout r : rows) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = gap;
            r.setLayoutParams(lp);
        }
    }

    /**
     * Builds one cell: a thumbnail area, a footer with an optional bookmark star, the 1-based page
     * number and a menu button, plus the tap, long-press and drag handlers, which all capture
     * index i.
     */
    private View cell(final int i) {
        final Page p = nb.pages.get(i);
        LinearLayout cell = Ui.vbox(activity);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setBackground(round(Ui.SURFACE, 10));
        cell.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 2));
        ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setBackgroundColor(0xfff1f3f8);
        cell.addView(img, new LinearLayout.LayoutParams(cellW - Ui.dp(activity, 6), cellH - Ui.dp(activity, 6)));
        loadThumb(p, img);
        LinearLayout foot = Ui.hbox(activity);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(activity, 4), 0, 0, 0);
        if (p.bookmark) foot.addView(Ui.icon(activity, "star", 12, Ui.PRIMARY));
        foot.addView(Ui.text(activity, "\u2067" + (i + 1), 13, Ui.INK, false), Ui.lpw(1));
        // The button must pass itself as the menu anchor but does not exist until iconButton
        // returns, so the Runnable reads it through this one-element array.
        final View[] menuAnchor = new View[1];
        menuAnchor[0] = Ui.iconButton(activity, "more", 14, 34, Ui.MUTED, new Runnable() {
            public void run() { host.pageMenu(i, menuAnchor[0]); }
        });
        menuAnchor[0].setContentDescription("خيارات الصفحة " + (i + 1));
        foot.addView(menuAnchor[0]);
        cell.addView(foot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(activity, 34)));

        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener() {
            // The drag check keeps a tap from opening a page while a drag is in progress.
            public void onClick(View v) { if (drag) return; host.pageOpened(i); }
        });
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Enters drag mode: lifts the cell above its neighbours and asks the ancestors,
                // this ScrollView included, not to intercept the following moves, which would
                // otherwise turn the drag into a scroll.
                drag = true;
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                v.setElevation(Ui.dp(activity, 12));
                v.setAlpha(0.9f);
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
        cell.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                // Returning false here lets the view's own click and long-click detection see the
                // press.
                case MotionEvent.ACTION_DOWN:
                    dx = e.getRawX();
                    dy = e.getRawY() + getScrollY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!drag) return false;
                    autoScroll(e.getRawY());
                    // Raw screen coordinates are used because the cell itself moves, which would
                    // shift any view-relative coordinates; the grid's scroll since the press is
                    // added, so the cell stays under the finger while autoScroll scrolls.
                    v.setTranslationX(e.getRawX() - dx);
                    v.setTranslationY(e.getRawY() - dy + getScrollY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!drag) return false;
                    drag = false;
                    // The target is computed before the translation is cleared, because target()
                    // reads the dragged cell's translation to find the drop point.
                    int to = target(i, v);
                    v.setTranslationX(0);
                    v.setTranslationY(0);
                    v.setAlpha(1f);
                    v.setElevation(0f);
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    // A drop nearest to no other cell (-1) or onto its own index reports nothing
                    // and skips the rebuild.
                    if (to >= 0 && to != i) { host.pageMoved(i, to); rebuild(); }
                    return true;
                }
                return false;
            }
        });
        cells.add(cell);
        return cell;
    }

    /**
     * Drag state shared by all cells: drag is set by a long press and cleared on release or
     * cancel, while dx and dy hold the raw press position, dy plus the grid's scroll at the press.
     */
    private boolean drag; private float dx, dy;

    /**
     * build() is posted rather than called, so the current touch event finishes on the cell before
     * build() removes it.
     */
    void rebuild() { post(new Runnable() { public void run() { build(); } }); }

    /**
     * Scrolls by 16dp per move event while the finger is within 90dp of the grid's top or bottom
     * edge on screen; between those bands nothing scrolls.
     */
    public void autoScroll(float rawY) {
        int[] loc = new int[2]; getLocationOnScreen(loc);
        int top = loc[1], bot = top + getHeight();
        int edge = Ui.dp(activity, 90), step = Ui.dp(activity, 16);
        if (rawY < top + edge) scrollBy(0, -step);
        else if (rawY > bot - edge) scrollBy(0, step);
    }

    int targetFor(int i, View v) { return target(i, v); }

    /**
     * Returns the index of the cell whose resting centre is nearest, by squared distance, to the
     * dragged cell's centre, skipping the dragged cell; returns -1 when there is no other cell.
     * Cell tops are relative to their row, so the row's top is added to get a y within the column.
     */
    public int target(int i, View v) {
        // dragged centre; y includes the top of the row holding the cell
        float mx = v.getLeft() + v.getWidth() / 2f + v.getTranslationX();
        float my = ((View) v.getParent()).getTop() + v.getTop() + v.getHeight() / 2f + v.getTranslationY();
        int best = -1; double bd = Double.MAX_VALUE;
        for (int k = 0; k < cells.size(); k++) {
            if (k == i) continue;
            View c = cells.get(k);
            float cx = c.getLeft() + c.getWidth() / 2f, cy = ((View) c.getParent()).getTop() + c.getTop() + c.getHeight() / 2f;
            double d = (mx - cx) * (mx - cx) + (my - cy) * (my - cy);
            if (d < bd) { bd = d; best = k; }
        }
        return best;
    }

    /**
     * Rounded cell background with an outline in Ui.LINE at least one pixel wide; r is in dp.
     */
    private GradientDrawable round(int fill, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(Ui.dp(activity, r));
        g.setStroke(Math.max(1, Ui.dp(activity, 1)), Ui.LINE);
        return g;
    }

    /**
     * Uses the cached thumbnail when present; otherwise renders one 320 pixels wide on a new
     * thread and posts the result, so thumbs and the ImageView are only touched on the UI thread.
     * A failed render keeps the placeholder colour and caches nothing, so the next build tries
     * again.
     */
    private void loadThumb(final Page p, final ImageView img) {
        Bitmap cached = thumbs.get(p.id);
        if (cached != null) { img.setImageBitmap(cached); img.setBackgroundColor(0); return; }
        new Thread(new Runnable() { public void run() {
            final Bitmap[] holder = new Bitmap[1];
            try { holder[0] = PageRenderer.thumb(p, pdf, 320); } catch (Throwable ignored) {}
            post(new Runnable() { public void run() {
                if (holder[0] == null) return;
                thumbs.put(p.id, holder[0]);
                img.setBackgroundColor(0);
                img.setImageBitmap(holder[0]);
            }});
        }}).start();
    }

    /**
     * Accessors by page index over the cells from the last build().
     */
    int cellCount() { return cells.size(); }
    View cellView(int i) { return cells.get(i); }
}
