/*
 * Robolectric tests that make a notebook through Store, open EditorActivity on it and work it only
 * through its own views and touch events, using Drive's taps, drags and settle between steps.
 * Before each test, make creates a fresh notebook, and open builds the activity and keeps its
 * EditorView. The x and y helpers turn page-unit points on page 0 into screen pixels from the
 * view's current pan, page offsets and scale. Assertions then read the live model held by the
 * view, shared preferences, toasts, started intents, and what Store loads back from disk.
 */
package com.zalvarex.notes;

import static com.zalvarex.notes.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The editor's jobs, on a notebook made through Store, driven through the editor's own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class EditorTest {
    /**
     * Robolectric's application context, used both for Store calls and for building the intents
     * that start the activities under test.
     */
    final Context c = RuntimeEnvironment.getApplication();
    Notebook nb;
    /**
     * Set by open, or directly by tests that need extra intent extras; tests use it only to reach
     * the activity, not to drive its lifecycle.
     */
    ActivityController<EditorActivity> ctl;
    EditorActivity a;
    EditorView ev;

    /**
     * Runs before every test, so each test edits a notebook of its own; the last argument is its
     * page count, three here, which the strip test checks through strip.count().
     */
    @Before public void make() { nb = Store.create(c, "كيمياء ١", "كيمياء", 0xFF2F5BEA, 1, 3); }

    void open() {
        // setup runs the activity through create, start and resume; the "id" extra is how the
        // editor finds the notebook that make saved.
        ctl = Robolectric.buildActivity(EditorActivity.class, new Intent(c, EditorActivity.class).putExtra("id", nb.id)).setup();
        a = ctl.get();
        ev = a.ev;
        // Lets posted layout and drawing work finish so the view's scale, tx, ty, left and top are
        // set before x and y read them.
        settle();
    }

    /** Screen position of a point on page 0, in page units. */
    float x(float dx) { return ev.tx + (ev.left[0] + dx) * ev.scale; }
    /**
     * Worked example: with ty 0, top[0] 40 and scale 0.5, page y 200 lands at 0 + (40 + 200) * 0.5
     * = 120 pixels on screen.
     */
    float y(float dy) { return ev.ty + (ev.top[0] + dy) * ev.scale; }
    /**
     * A straight drag given in page units; x and y read the view's transform at call time, so the
     * stroke hits the same page spot even after the view has scrolled or zoomed.
     */
    void stroke(float dx0, float dy0, float dx1, float dy1) { drag(ev, x(dx0), y(dy0), x(dx1), y(dy1)); }
    /**
     * Page 0 of the notebook the view holds, not nb from make, because the editor's edits land in
     * its own model.
     */
    Page page() { return ev.nb.pages.get(0); }
    /**
     * The toolbar's root view, which tapIcon searches for the named icon.
     */
    View bar() { return a.bar.root; }

    /**
     * Counts the items of one type on a page; used where items of other types must be left out of
     * the total.
     */
    static int count(Page p, int type) { int n = 0; for (Item it : p.items) if (it.type == type) n++; return n; }

    /**
     * Native graphics mode makes draw produce real pixels, which canvasInked needs to find dark
     * ink.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void writesWithPenHighlighterAndEraser() {
        open();
        stroke(200, 200, 700, 200);
        assertEquals(1, count(page(), Item.PEN));
        Item ink = page().items.get(0);
        // Drive's drag sends twelve move events, so a line built from them should hold more than
        // five points.
        assertTrue(ink.pointCount > 5);
        // The default ink pen keeps its width along the line instead of thinning to a hairline.
        assertTrue(ink.pressures[ink.pointCount - 1] > .4f);
        // The next stroke shows while it is drawn, over the ink already baked into the canvas cache.
        long t = press(ev, x(200), y(600), x(700), y(660));
        assertTrue(canvasInked(0, 600));
        // Cancelling instead of lifting ends the gesture without committing it, which is why the
        // page still holds only the first line.
        ev.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_CANCEL, x(700), y(660), 0));
        assertEquals(1, page().items.size());
        tapIcon(bar(), "marker");
        assertEquals(EditorView.HL, ev.tool);
        stroke(200, 500, 700, 500);
        assertEquals(1, count(page(), Item.HIGHLIGHT));
        tapIcon(bar(), "eraser");
        // A vertical eraser pass crossing the pen line at x 450.
        stroke(450, 120, 450, 280);
        // The pen line is cut in two around the eraser; the highlight is untouched.
        assertFalse(page().items.contains(ink));
        assertEquals(2, count(page(), Item.PEN));
        assertEquals(1, count(page(), Item.HIGHLIGHT));
        // Undo restores the very same Item object and drops both halves, so the pen count returns
        // to one.
        a.undoB.performClick();
        assertTrue(page().items.contains(ink));
        assertEquals(1, count(page(), Item.PEN));
        // A second tap opens the eraser's popup; its whole-stroke kind takes the line away.
        tapIcon(bar(), "eraser");
        // The chip sits in the popup row; clicking the scrim afterwards closes the popup so the
        // next drag reaches the page.
        tap(a.bar.row3, "الخط كله");
        a.bar.panelScrim.performClick();
        stroke(450, 120, 450, 280);
        assertEquals(0, count(page(), Item.PEN));
        assertEquals(1, count(page(), Item.HIGHLIGHT));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void lassoSelectsThenMovesResizesAndDeletes() {
        open();
        // A short line from x 300 to x 500 at y 300, which the rectangle lasso below must enclose.
        stroke(300, 300, 500, 300);
        Item it = page().items.get(0);
        tapIcon(bar(), "select");
        // A second tap opens the select popup on its first chips, where the lasso's shape is chosen.
        tapIcon(bar(), "select");
        // A true result means the chip is on screen and not scrolled out of the popup.
        assertTrue(text(a.bar.row3, "مستطيل").getGlobalVisibleRect(new android.graphics.Rect()));
        tap(a.bar.row3, "مستطيل");
        // Choosing the rectangle shape stores index 0 under the sel_mode preference.
        assertEquals(0, Store.prefs(c).getInt("sel_mode", -1));
        a.bar.panelScrim.performClick();
        // The lasso drag spans a rectangle from (250, 250) to (560, 360), which holds the whole
        // line.
        stroke(250, 250, 560, 360);
        assertEquals(1, ev.sel.size());
        // A selection opens the toolbar panel.
        assertTrue(a.bar.panelShowing());
        float x0 = it.xs[0];
        // A drag starting on the selected line moves it by (50, 100), so its first x grows by 50,
        // within 2 units.
        stroke(400, 300, 400 + 50, 300 + 100);
        assertEquals(x0 + 50, it.xs[0], 2f);
        // A copy, so b and w keep their pre-resize values as the selection changes.
        RectF b = new RectF(ev.selBounds());
        float w = b.width();
        // Dragging the bottom-right handle outward by a full width should more than half-again
        // widen the selection.
        stroke(b.right, b.bottom, b.right + w, b.bottom + 30);
        assertTrue(ev.selBounds().width() > w * 1.5f);
        a.undoB.performClick();
        // The undone resize brings the line back to the width measured before it.
        assertEquals(w, it.bounds().width(), 2f);
        // A drag from (100, 100) to (900, 900) encloses everything on the page and selects it, so
        // deleting the selection empties the page.
        stroke(100, 100, 900, 900);
        tap(a.bar.row3, "مسح المحدد");
        assertTrue(page().items.isEmpty());
    }

    @Test public void drawsShapes() {
        open();
        // The shape tool is reached through the pen's chips rather than a toolbar icon of its own.
        tapIcon(bar(), "pen");
        tap(a.bar.row3, "أشكال");
        assertEquals(EditorView.SHAPE, ev.tool);
        tap(a.bar.row3, "مستطيل");
        stroke(200, 200, 600, 400);
        Item s = page().items.get(0);
        assertEquals(Item.SHAPE, s.type);
        assertEquals(Item.S_RECT, s.shape);
        // xs[0] and xs[1] hold the rectangle's two corners, so their distance is the dragged
        // width, 600 - 200 = 400.
        assertEquals(400, Math.abs(s.xs[1] - s.xs[0]), 3f);
        // Its corner handle reshapes it, and the next lasso stroke away from it leaves it be.
        tapIcon(bar(), "select");
        // A tap on the rectangle's left edge, halfway down, selects it.
        tapAt(ev, x(200), y(300));
        assertEquals(1, ev.sel.size());
        // Dragging the corner from (600, 400) to (650, 450) widens it to 650 - 200 = 450.
        stroke(600, 400, 650, 450);
        assertEquals(450, Math.abs(s.xs[1] - s.xs[0]), 3f);
        // A drag far below the shape, from y 700 to y 800, must not reshape it.
        stroke(100, 700, 300, 800);
        assertEquals(450, Math.abs(s.xs[1] - s.xs[0]), 3f);
        // The height is 450 - 200 = 250, which the corner drag set.
        assertEquals(250, Math.abs(s.ys[1] - s.ys[0]), 3f);
    }

    @Test public void addsTextThenEditsIt() {
        open();
        tapIcon(bar(), "text");
        // With the text tool, a tap on empty paper opens the text dialog.
        tapAt(ev, x(300), y(300));
        ((EditText) find(dialog(), v -> v instanceof EditText)).setText("قانون بويل");
        button(DialogInterface.BUTTON_POSITIVE);
        Item t = page().items.get(0);
        assertEquals(Item.TEXT, t.type);
        assertEquals("قانون بويل", t.text);
        // A tap 10 units inside the existing text opens the same dialog filled with it, instead of
        // starting a new item.
        tapAt(ev, x(310), y(310));
        EditText et = (EditText) find(dialog(), v -> v instanceof EditText);
        assertEquals("قانون بويل", et.getText().toString());
        et.setText("قانون شارل");
        button(DialogInterface.BUTTON_POSITIVE);
        // The edit changes the same Item in place, so the page still holds one item.
        assertEquals(1, page().items.size());
        assertEquals("قانون شارل", t.text);
    }

    @Test public void rulesStrokesAlongTheRulerThroughTheirFirstPoint() {
        open();
        tapIcon(bar(), "more");
        menu("المسطرة");
        assertTrue(ev.rulerOn);
        // The stroke ends 60 units lower, but with the level ruler every point is snapped to y
        // 300, the y of its first point.
        stroke(100, 300, 400, 360);
        Item h = page().items.get(0);
        for (int i = 0; i < h.pointCount; i++) assertEquals(300, h.ys[i], .5f);
        // The vertical chip snaps every point to x 600, the x of the next stroke's first point.
        tap(a.bar.row3, "رأسي");
        stroke(600, 200, 640, 500);
        Item v = page().items.get(1);
        for (int i = 0; i < v.pointCount; i++) assertEquals(600, v.xs[i], .5f);
        tap(a.bar.row3, "إيقاف");
        assertFalse(ev.rulerOn);
    }

    @Test public void placesAStickerFromTheMoreMenu() {
        open();
        tapIcon(bar(), "more");
        menu("ملصق");
        // The sticker is placed where the tap lands, carrying whichever sticker the view has
        // selected.
        tapAt(ev, x(300), y(300));
        Item st = page().items.get(0);
        assertEquals(Item.STICKER, st.type);
        assertEquals(ev.sticker, st.text);
        assertEquals(300, st.xs[0], 1f);
    }

    /**
     * The strip's visible star icon; null while the current page has no bookmark.
     */
    View star() { return find(a.strip, v -> v instanceof Glyph && "star".equals(((Glyph) v).name) && v.isShown()); }

    @Test public void bookmarksAPageThatTheAskSearchFinds() {
        open();
        // The strip is opened first so its star icon can show once the page is bookmarked.
        tapIcon(bar(), "pages");
        a.pageBtn.performClick(); settle();
        menu("إشارة مرجعية");
        type("قوانين الغازات");
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(star());
        // Saving writes the bookmark to disk, where the library's search reads it.
        tapIcon(bar(), "save");
        // A separate library activity in the same process, searched while the editor stays open.
        MainActivity lib = Robolectric.setupActivity(MainActivity.class);
        lib.hdrMoreBtn.performClick(); settle();
        menu("اسأل كراستك");
        type("الغازات");
        tap(dialog(), "ابحث");
        // The search runs off the main thread; waitFor keeps the looper turning until the results
        // heading with one hit shows.
        waitFor(() -> dialog() != null && text(dialog(), "نتائج البحث (1)") != null);
        // Back in the editor, the page menu now offers removing the bookmark because the page has
        // one.
        a.pageBtn.performClick(); settle();
        menu("إزالة الإشارة المرجعية");
        assertNull(star());
        assertFalse(page().bookmark);
    }

    /** Whether the strip's thumbnail of a page shows dark ink. */
    boolean inked(int cell) {
        // A one-element array serves as a counter the lambda can change; find walks depth first,
        // so the predicate skips cell ImageViews and matches the next one. For cell 1: the first
        // ImageView sees 1 and fails, the second sees 0 and matches.
        int[] n = {cell};
        View iv = find(a.strip, v -> v instanceof android.widget.ImageView && n[0]-- == 0);
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) iv).getDrawable();
        // A thumbnail that has not been drawn yet holds no BitmapDrawable and counts as not inked.
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return false;
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Dark ink means red and blue both below 90, so white paper does not count.
        for (int p : px) if (android.graphics.Color.red(p) < 90 && android.graphics.Color.blue(p) < 90) return true;
        return false;
    }

    /** Whether the page canvas, as it draws now, shows dark ink along page p's line from (200, y0) to (700, y0 + 60). */
    boolean canvasInked(int p, float y0) {
        // Draws the whole editor view into an offscreen bitmap of its own size.
        Bitmap b = Bitmap.createBitmap(ev.getWidth(), ev.getHeight(), Bitmap.Config.ARGB_8888);
        ev.draw(new android.graphics.Canvas(b));
        // Samples from dx 250 to 650, inside the line's ends at 200 and 700; y rises 0.12 units
        // per unit of x, 60 over 500, so at dx 450 the sample sits at y0 + 30.
        for (float dx = 250; dx < 650; dx += 2) {
            int px = b.getPixel((int) (ev.tx + (ev.left[p] + dx) * ev.scale), (int) (ev.ty + (ev.top[p] + y0 + (dx - 200) * .12f) * ev.scale));
            if (android.graphics.Color.red(px) < 90 && android.graphics.Color.blue(px) < 90) return true;
        }
        return false;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aPageMovedFromThePageMenuKeepsItsInkInTheStripAndOnTheCanvas() {
        open();
        // The strip opens first, so the stroke bakes the canvas cache at the view the move keeps.
        tapIcon(bar(), "pages");
        // A line from (200, 200) to (700, 260), the same slope canvasInked follows.
        stroke(200, 200, 700, 260);
        // Thumbnails render off the main thread, so the test waits until the first one shows ink.
        waitFor(() -> inked(0));
        assertTrue(canvasInked(0, 200));
        a.pageBtn.performClick(); settle();
        // Moving page 0 down swaps it with page 1, so both the strip and the canvas must show the
        // ink one page lower.
        menu("تحريك الصفحة لتحت");
        waitFor(() -> inked(1));
        assertFalse(inked(0));
        assertTrue(canvasInked(1, 200));
        assertFalse(canvasInked(0, 200));
    }

    @Test public void opensOnASearchHitWithTheWordBoxed() {
        ctl = Robolectric.buildActivity(EditorActivity.class, new Intent(c, EditorActivity.class)
                .putExtra("id", nb.id).putExtra("page", 2).putExtra("hl", new float[]{100, 200, 300, 260})).setup();
        a = ctl.get();
        ev = a.ev;
        settle();
        assertEquals(2, ev.centerPage());
        // The view keeps each hit as the page index followed by the box.
        assertArrayEquals(new float[]{2, 100, 200, 300, 260}, ev.hits.get(0), 0);
    }

    @Test public void undoAndRedoFromTheToolbar() {
        open();
        // The undo button is dimmed to 0.3 while there is nothing to undo, and full alpha once a
        // stroke exists.
        assertEquals(.3f, a.undoB.getAlpha(), .01f);
        stroke(200, 200, 600, 260);
        assertEquals(1f, a.undoB.getAlpha(), .01f);
        a.undoB.performClick();
        assertTrue(page().items.isEmpty());
        // After an undo the redo button is active.
        assertEquals(1f, a.redoB.getAlpha(), .01f);
        a.redoB.performClick();
        assertEquals(1, page().items.size());
    }

    @Test public void savesWhatWasDrawn() throws Exception {
        open();
        stroke(200, 200, 600, 260);
        tapIcon(bar(), "save");
        // Saving confirms with a toast and writes the notebook, which Store.load then reads back.
        assertEquals("تم الحفظ", ShadowToast.getTextOfLatestToast());
        Notebook back = Store.load(c, nb.id);
        assertEquals(1, back.pages.get(0).items.size());
        // inked counts the pages that carry ink, one here.
        assertEquals(1, back.inked);
        assertTrue(new File(Store.dir(c, nb.id), "thumb.png").exists());
    }

    @Test public void insertsAnImageFromThePicker() throws Exception {
        open();
        tapIcon(bar(), "image");
        // The image icon asks for a document through a picker started for a result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File f = new File(c.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 400 by 300 blank PNG in the cache stands as the picked photo.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick as a file URI, as the picker would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
        Item img = page().items.get(0);
        assertEquals(Item.IMAGE, img.type);
        // The image item keeps the name of its file, copied into the notebook's own folder.
        assertTrue(new File(Store.dir(c, nb.id), img.text).exists());
        // After insertion the editor switches to the lasso with the new image selected.
        assertEquals(EditorView.LASSO, ev.tool);
        assertEquals(img, ev.sel.get(0));
    }

    void signPad() {
        // Signs on the dialog's ink pad with a slightly rising line, then confirms.
        View pad = find(dialog(), v -> v instanceof Dialogs.InkPad);
        drag(pad, pad.getWidth() * .2f, pad.getHeight() * .5f, pad.getWidth() * .8f, pad.getHeight() * .4f);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void signsAndStampsTheSavedSignature() {
        open();
        tapIcon(bar(), "more");
        menu("توقيع");
        // The first signature request opens the pad, and the signature lands on the page as a pen
        // item.
        signPad();
        assertEquals(1, count(page(), Item.PEN));
        // The signature is kept: the next tap stamps it without asking.
        tapIcon(bar(), "more");
        menu("توقيع");
        assertEquals(2, count(page(), Item.PEN));
        assertNull(dialog());
    }

    @Test public void addsEditsAndDeletesComments() {
        open();
        tapIcon(bar(), "more");
        menu("التعليقات");
        // Comments are added from the comments sheet; rows for existing ones read as page number
        // then text.
        menu("إضافة تعليق");
        type("راجع المعادلة");
        button(DialogInterface.BUTTON_POSITIVE);
        Item cm = page().items.get(0);
        assertEquals(Item.COMMENT, cm.type);
        tapIcon(bar(), "more");
        menu("التعليقات");
        menu("صفحة 1 · راجع المعادلة");
        type("راجع الوحدات");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("راجع الوحدات", cm.text);
        tapIcon(bar(), "more");
        menu("التعليقات");
        menu("صفحة 1 · راجع الوحدات");
        // The neutral button deletes the comment.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(page().items.isEmpty());
    }

    @Test public void zoomsFromTheZoomPill() {
        open();
        // The zoom pill opens a menu of fixed levels.
        a.bar.zoomText.performClick();
        settle();
        menu("200%");
        assertEquals(200, ev.zoomPct(), 1);
        assertEquals("200%", a.bar.zoomText.getText().toString());
    }

    @Test public void pageMenuWorksOnTheCurrentPage() throws Exception {
        // A second notebook, of one page, to copy a page into.
        Notebook other = Store.create(c, "فيزياء", "فيزياء", 0xFF2E7D32, 1, 1);
        open();
        long first = page().id;
        a.pageBtn.performClick(); settle();
        menu("تحريك الصفحة لتحت");
        // The moved page now sits at index 1.
        assertEquals(first, ev.nb.pages.get(1).id);
        // Scrolls back to page 0 so the page menu acts on it, since the menu works on the page in
        // view.
        ev.scrollToPage(0); settle();
        a.pageBtn.performClick(); settle();
        menu("قالب الصفحة");
        menu("مربعات");
        assertEquals(Page.T_GRID, page().template);
        a.pageBtn.performClick(); settle();
        menu("حجم الورق");
        menu("Letter");
        // Page.hFor(2) gives the height for the paper size picked here.
        assertEquals(Page.hFor(2), page().height, .01f);
        a.pageBtn.performClick(); settle();
        menu("تصدير صور الصفحة");
        // The latest toast is the failure message, to show what appeared if the done dialog did
        // not.
        assertNotNull(ShadowToast.getTextOfLatestToast(), text(dialog(), "تم التصدير"));
        a.pageBtn.performClick(); settle();
        menu("نسخ الصفحة لدفتر تاني");
        menu("فيزياء");
        // The copy adds a page to the other notebook, one to two.
        assertEquals(2, Store.load(c, other.id).pages.size());
        a.pageBtn.performClick(); settle();
        menu("تكرار الصفحة");
        // Duplicating makes 4 pages, deleting leaves 3, adding brings 4 again.
        assertEquals(4, ev.nb.pages.size());
        a.pageBtn.performClick(); settle();
        menu("حذف الصفحة");
        assertEquals(3, ev.nb.pages.size());
        a.pageBtn.performClick(); settle();
        menu("إضافة صفحة");
        assertEquals(4, ev.nb.pages.size());
    }

    /** Long-presses a strip thumbnail and drags it by dy pixels. */
    static void lift(View cell, float dy) {
        // The long press is fired with performLongClick instead of waiting out the timeout, then
        // the finger moves by dy and lifts.
        long t = android.os.SystemClock.uptimeMillis();
        float y0 = cell.getHeight() / 2f;
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y0, 0));
        cell.performLongClick();
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 600, android.view.MotionEvent.ACTION_MOVE, 10, y0 + dy, 0));
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, 10, y0 + dy, 0));
        settle();
    }

    @Test public void pageStripJumpsReordersAddsAndActsOnPickedPages() {
        open();
        tapIcon(bar(), "pages");
        PageStrip strip = a.strip;
        assertNotNull(strip.getParent());
        // The strip shows one cell per page, three from make.
        assertEquals(3, strip.count());
        tapIcon(strip, "plus");
        assertEquals(4, ev.nb.pages.size());
        assertEquals(4, strip.count());
        // A page cell is a layout of two children, the first an image; find returns the first such
        // cell, page 0's.
        View cell0 = find(strip, v -> v instanceof android.widget.LinearLayout && ((android.view.ViewGroup) v).getChildCount() == 2
                && ((android.view.ViewGroup) v).getChildAt(0) instanceof android.widget.ImageView);
        // The column of cells, in page order, used to pick and drag cells by index.
        final android.view.ViewGroup col = (android.view.ViewGroup) cell0.getParent();
        // Tapping the third cell centres page 2.
        col.getChildAt(2).performClick(); settle();
        assertEquals(2, ev.centerPage());
        // Long-press the first thumbnail and drag it down past the second.
        long id0 = page().id;
        // Dragging down 1.1 cell heights carries the first page past the second.
        lift(cell0, cell0.getHeight() * 1.1f);
        assertEquals(id0, ev.nb.pages.get(1).id);
        tapIcon(strip, "check");
        assertTrue(strip.selMode);
        // In select mode, clicks pick the pages at indices 0 and 1.
        col.getChildAt(0).performClick();
        col.getChildAt(1).performClick();
        // A page dragged up past the picked ones leaves them picked where they now stand.
        long id2 = ev.nb.pages.get(2).id, id3 = ev.nb.pages.get(3).id;
        // Drags the third cell up to the first cell's top, so it becomes page 0 and the two picked
        // pages shift to indices 1 and 2.
        lift(col.getChildAt(2), col.getChildAt(0).getTop() - col.getChildAt(2).getTop());
        assertEquals(id2, page().id);
        tapIcon(strip, "sort");
        // Deleting the picked pages leaves only id2 and id3, which shows the picks moved with
        // their pages.
        menu("حذف الصفحات");
        assertEquals(2, ev.nb.pages.size());
        assertEquals(id2, page().id);
        assertEquals(id3, ev.nb.pages.get(1).id);
        assertFalse(strip.selMode);
        // Outside select mode the strip's menu opens the page grid; a cell opens its page.
        tapIcon(strip, "more");
        assertTrue(a.gridDlg.isShowing());
        // Grid cells are labelled with a right-to-left isolate mark followed by the page number.
        tap(a.grid, "\u2067" + 2);
        assertFalse(a.gridDlg.isShowing());
    }

    @Test public void thePageGridKeepsADraggedPageUnderTheFingerWhileItScrolls() {
        // Thirty pages, enough that the page grid scrolls.
        nb = Store.create(c, "فيزياء", "فيزياء", 0xFF2E7D32, 1, 30);
        open();
        tapIcon(bar(), "pages");
        tapIcon(a.strip, "more");
        View cell = text(a.grid, "\u2067" + 2);
        while (!cell.isLongClickable()) cell = (View) cell.getParent();
        // The page at index 1, the one dragged, to find later in its new place.
        long id1 = ev.nb.pages.get(1).id;
        int[] at = new int[2], grid = new int[2];
        cell.getLocationOnScreen(at);
        a.grid.getLocationOnScreen(grid);
        // Held near the grid's bottom edge, the finger scrolls the grid as it drags.
        float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f, y1 = grid[1] + a.grid.getHeight() - 20;
        long t = android.os.SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        cell.performLongClick();
        // Ten moves, 16 ms apart, to y1, 20 px above the grid's bottom edge, after the long press.
        for (int k = 1; k <= 10; k++)
            cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 600 + k * 16, android.view.MotionEvent.ACTION_MOVE, x, y1, 0));
        assertTrue(a.grid.getScrollY() > 0);
        cell.getLocationOnScreen(at);
        // The dragged cell stays under the finger: its centre is at y1, within 2 px, though the
        // grid has scrolled.
        assertEquals(y1, at[1] + cell.getHeight() / 2f, 2f);
        // The page lands on the cell under the finger.
        int to = -1;
        // Finds the index of the other cell under the finger, which is where the page should land.
        for (int i = 0; i < ev.nb.pages.size(); i++) {
            View o = text(a.grid, "\u2067" + (i + 1));
            while (!o.isLongClickable()) o = (View) o.getParent();
            o.getLocationOnScreen(at);
            if (o != cell && y1 >= at[1] && y1 < at[1] + o.getHeight() && x >= at[0] && x < at[0] + o.getWidth()) to = i;
        }
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, x, y1, 0));
        settle();
        // The dragged page now stands at that index.
        assertEquals(id1, ev.nb.pages.get(to).id);
    }

    @Test public void colourAndSizeSheetSetsTheInk() {
        open();
        tapIcon(bar(), "pen");
        // The rainbow button is the one whose gradient has a colour array; its parent is the
        // clickable part.
        View rainbow = find(a.bar.row2, v -> v.getBackground() instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColors() != null);
        ((View) rainbow.getParent()).performClick();
        settle();
        // A colour swatch is a plain clickable View with a solid colour; the surface colour is
        // excluded so a blank background is not picked.
        View sw = find(dialog(), v -> v.getBackground() instanceof android.graphics.drawable.GradientDrawable
                && v.isClickable() && v.getClass() == View.class
                && ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor() != null
                && ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor().getDefaultColor() != Ui.SURFACE);
        assertNotNull(sw);
        int col = ((android.graphics.drawable.GradientDrawable) sw.getBackground()).getColor().getDefaultColor();
        sw.performClick(); settle();
        assertEquals(col, ev.penColor);
        // The chosen colour is applied, stored as pen_color, and put first among the recent
        // colours.
        assertEquals(col, Store.prefs(c).getInt("pen_color", 0));
        assertEquals(col, Store.recentColors(c)[0]);
        float[] presets = EditorActivity.sizePresets(0);
        // The largest size button is the weighted frame at the last preset's index among its
        // siblings.
        View big = find(dialog(), v -> v instanceof android.widget.FrameLayout && v.isClickable()
                && ((android.view.ViewGroup) v).getChildCount() == 1 && v.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams
                && ((android.widget.LinearLayout.LayoutParams) v.getLayoutParams()).weight == 1
                && ((android.view.ViewGroup) v.getParent()).indexOfChild(v) == presets.length - 1);
        big.performClick(); settle();
        assertEquals(presets[presets.length - 1], ev.penWidth, .001f);
    }

    @Test public void settingsAndToolbarCustomising() {
        open();
        tapIcon(bar(), "more");
        menu("الإعدادات");
        // Choosing pen-only turns finger drawing off and stores it under finger_draws.
        tap(dialog(), "القلم فقط");
        assertFalse(ev.fingerDraws);
        assertFalse(Store.prefs(c).getBoolean("finger_draws", true));
        tap(dialog(), "ترتيب وإخفاء الأدوات");
        // Moving "pages" up puts it first in the toolbar order.
        find((View) text(dialog(), "شريط الصفحات").getParent(), v -> v instanceof android.widget.TextView
                && "▲".equals(((android.widget.TextView) v).getText().toString())).performClick();
        settle();
        assertEquals("pages", EditorBar.rowOrder(c).get(0));
        View row = (View) text(dialog(), "إدراج صورة").getParent();
        // The toggle in the image row hides that tool from the toolbar.
        find(row, v -> v instanceof SettingsSheet.Toggle).performClick();
        settle();
        assertTrue(EditorBar.rowHidden(c).contains("image"));
        assertNull(find(a.bar.row2, v -> v instanceof Glyph && "image".equals(((Glyph) v).name)));
        // The hidden item is still in the more menu under its own name.
        tapIcon(bar(), "more");
        menu("إدراج صورة");
        // The hidden tool still opens the document picker from the more menu.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void renamesGoesFullScreenAndLeaves() throws Exception {
        open();
        // Tapping the title opens a rename dialog; the new title shows in the bar, on disk and in
        // the tab strip.
        a.bar.titleText.performClick(); settle();
        type("كيمياء عضوية");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("كيمياء عضوية", a.bar.titleText.getText().toString());
        assertEquals("كيمياء عضوية", Store.load(c, nb.id).title);
        assertNotNull(text(a.tabScroll, "كيمياء عضوية"));
        tapIcon(bar(), "expand");
        // Full screen hides the toolbar; fsExit shows it again.
        assertEquals(View.GONE, a.bar.root.getVisibility());
        a.fsExit.performClick(); settle();
        assertEquals(View.VISIBLE, a.bar.root.getVisibility());
        stroke(200, 200, 600, 260);
        tapIcon(bar(), "back");
        // Leaving through back finishes the activity and saves the stroke drawn just before, as
        // the load below shows.
        assertTrue(a.isFinishing());
        assertEquals(1, Store.load(c, nb.id).pages.get(0).items.size());
    }
}
