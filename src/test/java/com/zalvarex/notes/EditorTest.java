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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The editor's jobs, on a notebook made through Store, driven through the editor's own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class EditorTest {
    final Context c = RuntimeEnvironment.getApplication();
    Notebook nb;
    ActivityController<EditorActivity> ctl;
    EditorActivity a;
    EditorView ev;

    @Before public void make() { nb = Store.create(c, "كيمياء ١", "كيمياء", 0xFF2F5BEA, 1, 3); }

    void open() {
        ctl = Robolectric.buildActivity(EditorActivity.class, new Intent(c, EditorActivity.class).putExtra("id", nb.id)).setup();
        a = ctl.get();
        ev = a.ev;
        settle();
    }

    /** Screen position of a point on page 0, in page units. */
    float x(float dx) { return ev.tx + (ev.left[0] + dx) * ev.scale; }
    float y(float dy) { return ev.ty + (ev.top[0] + dy) * ev.scale; }
    void stroke(float dx0, float dy0, float dx1, float dy1) { drag(ev, x(dx0), y(dy0), x(dx1), y(dy1)); }
    Page page() { return ev.nb.pages.get(0); }
    View bar() { return a.bar.root; }

    static int count(Page p, int type) { int n = 0; for (Item it : p.items) if (it.type == type) n++; return n; }

    @Test public void writesWithPenHighlighterAndEraser() {
        open();
        stroke(200, 200, 700, 200);
        assertEquals(1, count(page(), Item.PEN));
        Item ink = page().items.get(0);
        assertTrue(ink.pointCount > 5);
        tapIcon(bar(), "marker");
        assertEquals(EditorView.HL, ev.tool);
        stroke(200, 500, 700, 500);
        assertEquals(1, count(page(), Item.HIGHLIGHT));
        tapIcon(bar(), "eraser");
        stroke(450, 120, 450, 280);
        // The pen line is cut in two around the eraser; the highlight is untouched.
        assertFalse(page().items.contains(ink));
        assertEquals(2, count(page(), Item.PEN));
        assertEquals(1, count(page(), Item.HIGHLIGHT));
        a.undoB.performClick();
        assertTrue(page().items.contains(ink));
        assertEquals(1, count(page(), Item.PEN));
    }

    @Test public void lassoSelectsThenMovesResizesAndDeletes() {
        Store.prefs(c).edit().putInt("sel_mode", 0).apply();
        open();
        stroke(300, 300, 500, 300);
        Item it = page().items.get(0);
        tapIcon(bar(), "select");
        stroke(250, 250, 560, 360);
        assertEquals(1, ev.sel.size());
        float x0 = it.xs[0];
        stroke(400, 300, 400 + 50, 300 + 100);
        assertEquals(x0 + 50, it.xs[0], 2f);
        RectF b = new RectF(ev.selBounds());
        float w = b.width();
        stroke(b.right, b.bottom, b.right + w, b.bottom + 30);
        assertTrue(ev.selBounds().width() > w * 1.5f);
        a.undoB.performClick();
        assertEquals(w, it.bounds().width(), 2f);
        stroke(100, 100, 900, 900);
        tap(a.bar.row3, "مسح المحدد");
        assertTrue(page().items.isEmpty());
    }

    @Test public void drawsShapes() {
        open();
        tapIcon(bar(), "pen");
        tap(a.bar.row3, "أشكال");
        assertEquals(EditorView.SHAPE, ev.tool);
        tap(a.bar.row3, "مستطيل");
        stroke(200, 200, 600, 400);
        Item s = page().items.get(0);
        assertEquals(Item.SHAPE, s.type);
        assertEquals(Item.S_RECT, s.shape);
        assertEquals(400, Math.abs(s.xs[1] - s.xs[0]), 3f);
    }

    @Test public void addsTextThenEditsIt() {
        open();
        tapIcon(bar(), "text");
        tapAt(ev, x(300), y(300));
        ((EditText) find(dialog(), v -> v instanceof EditText)).setText("قانون بويل");
        button(DialogInterface.BUTTON_POSITIVE);
        Item t = page().items.get(0);
        assertEquals(Item.TEXT, t.type);
        assertEquals("قانون بويل", t.text);
        tapAt(ev, x(310), y(310));
        EditText et = (EditText) find(dialog(), v -> v instanceof EditText);
        assertEquals("قانون بويل", et.getText().toString());
        et.setText("قانون شارل");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, page().items.size());
        assertEquals("قانون شارل", t.text);
    }

    @Test public void undoAndRedoFromTheToolbar() {
        open();
        assertEquals(.3f, a.undoB.getAlpha(), .01f);
        stroke(200, 200, 600, 260);
        assertEquals(1f, a.undoB.getAlpha(), .01f);
        a.undoB.performClick();
        assertTrue(page().items.isEmpty());
        assertEquals(1f, a.redoB.getAlpha(), .01f);
        a.redoB.performClick();
        assertEquals(1, page().items.size());
    }

    @Test public void savesWhatWasDrawn() throws Exception {
        open();
        stroke(200, 200, 600, 260);
        tapIcon(bar(), "save");
        assertEquals("تم الحفظ", ShadowToast.getTextOfLatestToast());
        Notebook back = Store.load(c, nb.id);
        assertEquals(1, back.pages.get(0).items.size());
        assertEquals(1, back.inked);
        assertTrue(new File(Store.dir(c, nb.id), "thumb.png").exists());
    }
}
