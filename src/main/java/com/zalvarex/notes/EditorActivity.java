/*
 * The editor screen. It loads one notebook (and its source.pdf), stacks the toolbar rows of
 * EditorBar, the hidden notebook tab strip and the EditorView canvas, and hosts the page strip,
 * the page grid and the sheets. The bar, the strip and the sheets call back into the members
 * here; the canvas reports through EditorView.Host. Tool settings live in the "settings"
 * preferences, and the notebook is saved on the save button, a few seconds after an edit, on
 * pause and on leaving.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** شاشة الكتابة: الدفتر المفتوح وأدواته وقوائمه. */
public class EditorActivity extends Activity implements EditorView.Host, PageGrid.Host {

    /**
     * Request code that startPicker passes to startActivityForResult for an image pick;
     * onActivityResult ignores any result that carries another code.
     */
    static final int REQ_IMAGE = 21;
    /** Shape names in Item.S_* order: line, arrow, rectangle, oval, triangle, diamond, arc. */
    static final String[] SH_NAMES = {"خط", "سهم", "مستطيل", "بيضاوي", "مثلث", "معين", "قوس"};
    /** Template names and their Page.T_* codes, as in the new-notebook form. */
    static final String[] TEMPLATES = {"صفحات مسطّرة", "مربعات", "نقاط", "فارغة", "مخطط يومي"};
    /**
     * Runs parallel to TEMPLATES, index for index, so the two arrays must keep the same length and
     * order: picking "فارغة" at index 3 in templateMenu stores code 0 on the page.
     */
    static final int[] TEMPLATE_CODES = {1, 2, 3, 0, 4};

    EditorView ev;
    Notebook nb;
    PdfSource pdf;
    SharedPreferences sp;
    EditorBar bar;
    boolean arabicMode;
    View undoB, redoB, pageBtn, tabScroll;
    /**
     * Tool buttons keyed by the EditorView tool constant; anchor looks a popup's button up here
     * when given an Integer key.
     */
    final HashMap<Integer, View> toolBtns = new HashMap<>();
    final HashMap<Integer, Glyph> railGlyphs = new HashMap<>();

    PageStrip strip;
    /**
     * Set by pagesDialog and kept after the dialog is dismissed, so callers test isShowing before
     * rebuilding grid.
     */
    Dialog gridDlg;
    PageGrid grid;
    /**
     * Created on first use by showFullscreenExit and reused afterwards.
     */
    View fsExit;
    /**
     * Frame that holds the canvas, with the page strip and the fullscreen exit button laid over it
     * on the right.
     */
    FrameLayout stage;
    /**
     * Set by changed and cleared by saveNow; the autosave runnable and onPause both skip saving
     * while it is false.
     */
    boolean unsaved;
    /**
     * Main-thread handler that owns the delayed autosave, so removeCallbacks on it cancels a
     * pending save.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Checks unsaved again when it fires, so a run that lands after a manual save writes nothing.
     */
    private final Runnable autosave = new Runnable() { public void run() { if (unsaved) saveNow(false); } };

    // ---- sizes per tool: pen, marker, eraser, sticker, text ----

    static float[] sizeRange(int tool) {
        // Returns a new {min, max} array on each call; any tool not listed, the pen included,
        // falls to the default range.
        switch (tool) {
            case EditorView.HL: return new float[]{8, 60};
            case EditorView.ERASER: return new float[]{6, 80};
            case EditorView.STICKER: return new float[]{30, 200};
            case EditorView.TEXT: return new float[]{12, 120};
            default: return new float[]{0.5f, 20};
        }
    }

    /**
     * Each preset lies inside its tool's sizeRange, for example the marker's 14 to 48 within 8 to
     * 60.
     */
    private static final float[] PEN_P = {1.5f, 2.5f, 3.4f, 5, 8}, HL_P = {14, 20, 26, 36, 48},
            ERASER_P = {10, 16, 22, 34, 50}, TEXT_P = {20, 28, 34, 48, 64};

    /** Quick picks for the size sheet; the same array on every call. */
    static float[] sizePresets(int tool) {
        // The returned array is shared static state, so a caller that writes into it changes the
        // presets for every later caller.
        return tool == EditorView.HL ? HL_P : tool == EditorView.ERASER ? ERASER_P : tool == EditorView.TEXT ? TEXT_P : PEN_P;
    }

    /**
     * Clamps into the tool's range: clampSize(HL, 100) gives min(60, 100) = 60, and
     * clampSize(ERASER, 3) gives max(6, 3) = 6.
     */
    static float clampSize(int tool, float v) {
        float[] r = sizeRange(tool);
        return Math.max(r[0], Math.min(r[1], v));
    }

    // ---- lifecycle ----

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        // sp must be set before the load, because loadSettings, stylusSeen and every apply method
        // read or write it.
        sp = Store.prefs(this);
        try {
            // On a failed load the activity finishes and returns before ev is built; onPause and
            // onDestroy guard on nb, ev and pdf being null for this case.
            nb = Store.load(this, getIntent().getStringExtra("id"));
        } catch (Exception e) {
            Toast.makeText(this, "تعذر فتح الدفتر", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // pdf stays null for a notebook without a PDF, and that null is handed on to the canvas,
        // the page grid and the exporter.
        if (nb.hasPdf) pdf = PdfSource.open(new File(Store.dir(this, nb.id), "source.pdf"));
        ev = new EditorView(this);
        // The host and the stored tool settings are set before setNotebook, so the first layout
        // already uses the saved widths and colours.
        ev.host = this;
        loadSettings();
        ev.setNotebook(nb, pdf);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(EditorBar.PAGE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        bar = new EditorBar(this);
        // bar must be built before refresh runs, since refresh calls bar.sync and may open a panel
        // under one of its buttons.
        col.addView(bar.build(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        tabScroll = new HorizontalScrollView(this);
        // fillTabs needs both tabScroll and nb set; the strip starts hidden until something makes
        // it visible.
        fillTabs();
        tabScroll.setVisibility(View.GONE);
        col.addView(tabScroll, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 44)));
        stage = new FrameLayout(this);
        stage.addView(ev, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Height 0 with weight 1 gives the canvas stage all the height left under the toolbar and
        // the tab row.
        col.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        refresh();

        // A search hit opens on its page, with the found word boxed; the view only keeps a
        // scroll position after its first layout.
        final int page = getIntent().getIntExtra("page", -1);
        // A hit is stored as {page, hl[0], hl[1], hl[2], hl[3]}; an array of any other length
        // opens the page with nothing boxed.
        float[] hl = getIntent().getFloatArrayExtra("hl");
        if (page >= 0 && page < nb.pages.size()) {
            if (hl != null && hl.length == 4) ev.hits.add(new float[]{page, hl[0], hl[1], hl[2], hl[3]});
            // The zoom readout is synced after the scroll so the bar shows the state the canvas
            // ends up in.
            ev.post(new Runnable() { public void run() { ev.scrollToPage(page); bar.syncZoom(); } });
        }
    }

    /** A value restored from a backup may come back as a whole number. */
    private float num(String key, float def) {
        // Reads the raw map, so an Integer stored as 3 comes back as 3.0f, while a missing key or
        // a non-number gives def instead of the ClassCastException that getFloat would throw.
        Object v = sp.getAll().get(key);
        return v instanceof Number ? ((Number) v).floatValue() : def;
    }

    private void loadSettings() {
        // Defaults to true, and stylusSeen only overrides it while this key has never been
        // written.
        ev.fingerDraws = sp.getBoolean("finger_draws", true);
        // Each default is the view's current value, so a missing key leaves EditorView's own
        // initial setting in place.
        ev.stabilize = num("stabilize", ev.stabilize);
        ev.palmMm = num("palm_mm", ev.palmMm);
        ev.hlStraight = sp.getBoolean("hl_straight", ev.hlStraight);
        arabicMode = sp.getBoolean("hw_ar", true);
        ev.snapGrid = sp.getBoolean("snap_grid", ev.snapGrid);
        ev.selMode = sp.getInt("sel_mode", ev.selMode);
        ev.shapeFill = sp.getInt("shape_fill", ev.shapeFill);
        ev.shapeWidth = num("shape_w", ev.shapeWidth);
        ev.penWidth = num("pen_w", ev.penWidth);
        ev.hlWidth = num("hl_w", ev.hlWidth);
        ev.eraserR = num("eraser_w", ev.eraserR);
        ev.textSize = num("text_w", ev.textSize);
        ev.penColor = sp.getInt("pen_color", ev.penColor);
        ev.hlColor = sp.getInt("hl_color", ev.hlColor);
        ev.penStyle = sp.getInt("pen_style", ev.penStyle);
        ev.hlKind = sp.getInt("hl_kind", ev.hlKind);
        ev.eraserStroke = sp.getBoolean("eraser_stroke", ev.eraserStroke);
        ev.shapeType = sp.getInt("shape_type", ev.shapeType);
    }

    @Override protected void onPause() {
        super.onPause();
        // Pause saves only pending edits; nb is null here when the load in onCreate failed.
        if (nb != null && unsaved) saveNow(false);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops a pending autosave so it cannot fire after the activity is gone.
        ui.removeCallbacks(autosave);
        if (ev != null) ev.shutdown();
        if (pdf != null) pdf.close();
    }

    @Override public void onBackPressed() {
        // Back first closes an open panel, then leaves fullscreen, and only on a third case saves
        // and closes the editor.
        if (bar != null && bar.panelShowing()) { bar.hidePanel(); return; }
        if (bar != null && bar.fullscreen) { bar.setFullscreen(false); return; }
        finishEditor();
    }

    /** Writes the pages and meta, the search text and the cover. */
    void saveNow(boolean announce) {
        // Cancels the pending autosave first, so a delayed run cannot repeat this save; unsaved is
        // cleared only after the index, the pages and the cover are written.
        ui.removeCallbacks(autosave);
        Index.index(this, nb);
        Store.save(this, nb);
        Store.saveThumb(this, nb);
        unsaved = false;
        if (announce) toast("تم الحفظ");
    }

    void finishEditor() {
        // Saves whether or not unsaved is set, so leaving always writes the notebook once more.
        saveNow(false);
        finish();
    }

    // ---- EditorView.Host ----

    public void changed() {
        // Each edit restarts the 4000 ms timer, so the autosave runs four seconds after the last
        // of a burst of edits rather than after the first.
        unsaved = true;
        ui.removeCallbacks(autosave);
        ui.postDelayed(autosave, 4000);
        if (bar != null) bar.sync();
        // A change in page count or order rebuilds the whole strip; any other edit only marks the
        // centre page's thumbnail as stale.
        if (strip != null) {
            if (strip.structureChanged()) strip.rebuild();
            else strip.markStale(ev.centerPage());
        }
    }

    public void selectionChanged(boolean any) {
        // A cleared selection does nothing here; only a new non-empty one switches tools and opens
        // the panel.
        if (!any) return;
        // An inserted image or a pasted item is selected: the select tool moves it.
        if (ev.tool != EditorView.LASSO) { ev.tool = EditorView.LASSO; refresh(); }
        // The select popup holds the chips for a selection, deleting it among them.
        if (!bar.panelShowing()) bar.showPanel(anchor(3));
    }

    public void pageChanged(int index) {
        // Both views are optional: the strip exists only after toggleStrip, and the bar may still
        // be null.
        if (strip != null) strip.highlight(index);
        if (bar != null) bar.syncZoom();
    }

    /** A tap with the text tool: on a text item it edits that text, elsewhere it adds one. */
    public void askText(final Page page, final float dx, final float dy) {
        // Walks the list from its end, so of overlapping text items the one added last wins; the
        // loop stops at the first hit within a tolerance of 8.
        Item found = null;
        for (int i = page.items.size() - 1; i >= 0 && found == null; i--) {
            Item it = page.items.get(i);
            if (it.type == Item.TEXT && it.hit(dx, dy, 8)) found = it;
        }
        final Item old = found;
        final EditText et = Ui.ar(new EditText(this));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (old != null) et.setText(old.text);
        et.setHint("اكتب النص");
        // The dialog title tells an edit from a new text; blank input is dropped in both cases, so
        // an edit cannot empty an existing text.
        textDialog(old == null ? "نص جديد" : "تعديل النص", et, new Runnable() { public void run() {
            String s = et.getText().toString();
            if (s.trim().isEmpty()) return;
            // An edit returns before the layer check, so existing text is changed whatever the
            // state of its layer.
            if (old != null) { ev.editText(old, s); return; }
            Layer L = page.layer(ev.activeLayerId(page));
            // A new text needs the active layer to exist, be visible and be unlocked; otherwise
            // nothing is added and the writer is told why.
            if (L == null || !L.visible || L.locked) { toast("الطبقة الحالية مخفية أو مقفلة. اختر طبقة أخرى."); return; }
            Item it = new Item();
            it.type = Item.TEXT; it.text = s; it.size = ev.textSize; it.color = ev.penColor;
            it.layer = L.id; it.time = System.currentTimeMillis();
            // The single point at the tap position, with value 1f, places the new text item.
            it.add(dx, dy, 1f);
            ev.addItem(page, it);
        }});
    }

    public void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /** The first stylus: unless the writer chose a mode, the finger goes back to moving the page. */
    public void stylusSeen() {
        // Once setMode has stored a choice, a stylus no longer changes it.
        if (sp.contains("finger_draws")) return;
        // This change is not written to preferences, so a later editor starts from the stored or
        // default mode again.
        ev.fingerDraws = false;
        toast("القلم اتعرف: الإصبع بقى للتحريك بس");
    }

    void setMode(boolean fingerDraws) {
        ev.fingerDraws = fingerDraws;
        // Persists the choice, which also stops stylusSeen from overriding it from then on.
        sp.edit().putBoolean("finger_draws", fingerDraws).apply();
    }

    // ---- tools ----

    private boolean rulerWas, underWas;

    void refresh() {
        bar.sync();
        ev.invalidate();
        // The ruler or the underline just turned on: its chips open under its button. A panel
        // with nothing to show closes.
        boolean under = ev.tool == EditorView.SHAPE && ev.underlineMode;
        // Parsed as (ruler rising) or (underline rising); if both rise in one call the panel
        // anchors under the ruler button. While the ruler stays on, a later refresh takes the else
        // branch and closes the panel unless the style panel is open.
        if (ev.rulerOn && !rulerWas || under && !underWas) bar.showPanel(anchor(ev.rulerOn ? "ruler" : "underline"));
        else if (!bar.styleOpen) bar.hidePanel();
        rulerWas = ev.rulerOn;
        underWas = under;
    }

    /** A tool's or an action's button in row 2, or the more button when it is hidden. */
    View anchor(Object key) {
        // Integer keys look up tool buttons and any other key looks up action buttons; a missing
        // or detached button falls back to the "more" button.
        View v = key instanceof Integer ? toolBtns.get(key) : bar.actionBtns.get(key);
        return v != null && v.getParent() != null ? v : bar.actionBtns.get("more");
    }

    /**
     * The second-tap test compares against the tool still in use, so it must come before ev.tool
     * is replaced.
     */
    void selectTool(final int tool) {
        // A second tap on the eraser, select or text tool opens its popup; the bar closes panels
        // after this call, so the popup opens once the tap is done.
        if (ev.tool == tool && (tool == EditorView.ERASER || tool == EditorView.LASSO || tool == EditorView.TEXT) && !bar.panelShowing())
            ui.post(new Runnable() { public void run() { bar.showPanel(anchor(tool)); } });
        // Leaving the select tool drops its selection; switching tools never keeps underline mode.
        if (ev.tool == EditorView.LASSO && tool != EditorView.LASSO) ev.clearSelection();
        ev.underlineMode = false;
        ev.tool = tool;
        refresh();
    }

    /**
     * The sticker reports a fixed 90, inside its 30 to 200 range, and applySize ignores any size
     * set for it.
     */
    float currentSize(int tool) {
        switch (tool) {
            case EditorView.HL: return ev.hlWidth;
            case EditorView.ERASER: return ev.eraserR;
            case EditorView.STICKER: return 90;
            case EditorView.TEXT: return ev.textSize;
            default: return ev.penWidth;
        }
    }

    /**
     * Stores the value as given under the same keys loadSettings reads, so the size comes back in
     * the next editor.
     */
    void applySize(int tool, float size) {
        switch (tool) {
            case EditorView.HL: ev.hlWidth = size; sp.edit().putFloat("hl_w", size).apply(); break;
            case EditorView.ERASER: ev.eraserR = size; sp.edit().putFloat("eraser_w", size).apply(); break;
            case EditorView.STICKER: break;
            case EditorView.TEXT: ev.textSize = size; sp.edit().putFloat("text_w", size).apply(); break;
            default: ev.penWidth = size; sp.edit().putFloat("pen_w", size).apply();
        }
    }

    /**
     * Only the marker keeps its own colour; every other tool writes the pen colour. A live
     * selection is recoloured as well.
     */
    void applyColor(int tool, int color) {
        if (tool == EditorView.HL) { ev.hlColor = color; sp.edit().putInt("hl_color", color).apply(); }
        else { ev.penColor = color; sp.edit().putInt("pen_color", color).apply(); }
        if (!ev.sel.isEmpty()) ev.recolorSel(color);
        ev.invalidate();
    }

    /** The colour and size sheet of the current ink. */
    void pickColor() { ToolSheet.show(this, ev.tool == EditorView.HL ? EditorView.HL : EditorView.PEN); }

    boolean hasVariants(int tool) { return tool == EditorView.PEN || tool == EditorView.HL || tool == EditorView.ERASER; }

    /**
     * Any tool other than marker and eraser gets the five pen styles; each name's position is the
     * index vSet stores.
     */
    String[] vNames(int tool) {
        if (tool == EditorView.HL) return new String[]{"ماركر", "لون عادي"};
        if (tool == EditorView.ERASER) return new String[]{"جزء من الخط", "الخط كله"};
        return new String[]{"حبر", "جاف", "رصاص", "فرشاة", "خط عربي"};
    }

    /**
     * The eraser's two entries map onto one boolean: index 1 means eraserStroke is true.
     */
    int vIndex(int tool) {
        switch (tool) {
            case EditorView.HL: return ev.hlKind;
            case EditorView.ERASER: return ev.eraserStroke ? 1 : 0;
            case EditorView.SHAPE: return ev.shapeType;
            default: return ev.penStyle;
        }
    }

    /**
     * The shape index is kept in the SH_NAMES order given above.
     */
    void vSet(int tool, int index) {
        switch (tool) {
            case EditorView.HL: ev.hlKind = index; sp.edit().putInt("hl_kind", index).apply(); break;
            case EditorView.ERASER: ev.eraserStroke = index == 1; sp.edit().putBoolean("eraser_stroke", index == 1).apply(); break;
            case EditorView.SHAPE: ev.shapeType = index; sp.edit().putInt("shape_type", index).apply(); break;
            default: ev.penStyle = index; sp.edit().putInt("pen_style", index).apply();
        }
    }

    /** The pen or marker kinds, and the sheet with their size and colour. */
    void showVariants(View anchor, final int tool) {
        // The current kind is shown toggled; tapping a row stores the new index and refreshes the
        // bar.
        ArrayList<MenuSheet.Row> rows = new ArrayList<>();
        String[] names = vNames(tool);
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            rows.add(new MenuSheet.Row(tool == EditorView.HL ? "marker" : "pen", names[i], new Runnable() { public void run() {
                vSet(tool, idx); refresh(); } }).toggle(vIndex(tool) == i));
        }
        List<List<MenuSheet.Row>> groups = new ArrayList<>();
        groups.add(rows);
        // A second group opens the full size and colour sheet for the same tool.
        groups.add(MenuSheet.group(new MenuSheet.Row("layers", "الحجم واللون", new Runnable() { public void run() {
            ToolSheet.show(EditorActivity.this, tool); } })));
        MenuSheet.show(this, EditorBar.toolLabel(tool), groups, anchor);
    }

    /** The bar keeps each tool's own glyph. */
    String railGlyphName(int tool, String fallback) { return fallback; }

    // ---- menus ----

    /** Every toolbar item the writer hid stays here under its own name, with the settings. */
    void moreMenu(View anchor) {
        // Walks rowOrder so hidden items keep their toolbar order; a hidden id without an action
        // is left out.
        ArrayList<MenuSheet.Row> hidden = new ArrayList<>();
        java.util.Set<String> off = EditorBar.rowHidden(this);
        for (String id : EditorBar.rowOrder(this)) {
            Runnable run = off.contains(id) ? bar.actionFor(id) : null;
            if (run != null) hidden.add(new MenuSheet.Row(EditorBar.glyphOf(id), EditorBar.nameOf(id), run));
        }
        List<List<MenuSheet.Row>> groups = new ArrayList<>();
        // The group of hidden items is omitted when nothing is hidden, leaving only the sticker,
        // signature and settings rows.
        if (!hidden.isEmpty()) groups.add(hidden);
        groups.add(MenuSheet.group(
                new MenuSheet.Row(MenuSheet.glyphFor("ملصق"), "ملصق", new Runnable() { public void run() { selectTool(EditorView.STICKER); } }),
                new MenuSheet.Row("sign", "توقيع جديد", bar.actions.get("drawSign")),
                new MenuSheet.Row("gear", "الإعدادات", bar.actions.get("gear"))));
        MenuSheet.show(this, "المزيد", groups, anchor);
    }

    void pageMenu(View anchor) { pageMenu(ev.centerPage(), anchor); }

    /**
     * Operations on one page: add, duplicate, delete, move, template, paper, export, copy,
     * bookmark, and the page grid unless it is already open.
     */
    public void pageMenu(final int pi, View anchor) {
        // With the grid already open, copyOf to 10 drops the last label, so the grid cannot be
        // opened twice; indices 0 to 9 keep their meaning either way.
        final boolean gridOpen = gridDlg != null && gridDlg.isShowing();
        final String[] labels = {"إضافة صفحة", "تكرار الصفحة", "حذف الصفحة", "تحريك الصفحة لفوق",
                "تحريك الصفحة لتحت", "قالب الصفحة", "حجم الورق", "تصدير صور الصفحة",
                "نسخ الصفحة لدفتر تاني", nb.pages.get(pi).bookmark ? "إزالة الإشارة المرجعية" : "إشارة مرجعية",
                "لوحة الصفحات"};
        MenuSheet.items(this, "صفحة " + (pi + 1), java.util.Arrays.copyOf(labels, gridOpen ? 10 : 11), anchor,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                switch (w) {
                    // The new page takes the template of page pi, then the view glides to index pi
                    // + 1.
                    case 0: ev.addPage(pi, nb.pages.get(pi).template); ev.glideToPage(pi + 1); break;
                    case 1: ev.duplicatePage(pi); break;
                    // removePage returns false when the page cannot go, and the writer is told the
                    // notebook must keep a page.
                    case 2: if (!ev.removePage(pi)) toast("الدفتر لازم يفضل فيه صفحة"); break;
                    case 3: ev.movePage(pi, -1); break;
                    case 4: ev.movePage(pi, 1); break;
                    case 5: templateMenu(pi); break;
                    case 6: paperMenu(); break;
                    case 7: exportPage(pi); break;
                    case 8: copyPageMenu(pi); break;
                    case 9: bookmark(pi); break;
                    default: pagesDialog();
                }
                // Checks the grid again after the action, because the menu may have been opened
                // from the grid and its thumbnails must follow the change.
                if (gridDlg != null && gridDlg.isShowing()) grid.build();
            }});
    }

    /** Marks the page with a named bookmark, or removes its bookmark. */
    void bookmark(int pi) {
        // Removing needs no confirmation; adding asks for a name, and cancelling the dialog leaves
        // the page unmarked.
        final Page p = nb.pages.get(pi);
        if (p.bookmark) { p.bookmark = false; bookmarked(p); return; }
        final EditText et = Ui.ar(new EditText(this));
        et.setHint("اسم الإشارة");
        textDialog("إشارة مرجعية", et, new Runnable() { public void run() {
            p.bookmark = true;
            p.bookmarkName = et.getText().toString().trim();
            bookmarked(p);
        }});
    }

    private void bookmarked(Page p) {
        // dirty marks the page for writing, changed schedules the autosave, and the strip and grid
        // are rebuilt so the bookmark shows there.
        p.dirty = true;
        changed();
        if (strip != null) strip.rebuild();
        if (gridDlg != null && gridDlg.isShowing()) grid.build();
    }

    void templateMenu(final int pi) {
        MenuSheet.items(this, "قالب الصفحة", TEMPLATES, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                Page p = nb.pages.get(pi);
                // Maps the picked row to its code through TEMPLATE_CODES; the stroke cache is
                // dropped so the page is drawn again with the new background.
                p.template = TEMPLATE_CODES[w];
                p.dirty = true;
                ev.dropStrokeCache();
                ev.invalidate();
                changed();
            }});
    }

    /** The paper size of the notebook: every page not tied to the PDF takes its height. */
    void paperMenu() {
        MenuSheet.items(this, "حجم الورق", Notebook.PAPER_NAMES, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                nb.paper = w;
                // Pages with a pdfIndex of 0 or more keep their PDF page height; every other page
                // is resized and marked dirty, then relayout places the pages again.
                for (Page p : nb.pages) if (p.pdfIndex < 0) { p.height = Page.hFor(w); p.dirty = true; }
                ev.relayout();
                changed();
            }});
    }

    void exportPage(final int pi) {
        try {
            // Success shows where the image was saved; any exception is reported with its message.
            Exporter.Result r = Exporter.image(this, nb, pdf, pi);
            Ui.dialog(this, "تم التصدير").setMessage("حُفظ في: " + r.where).setPositiveButton("حسناً", null).show();
        } catch (Exception e) {
            toast("فشل التصدير: " + e.getMessage());
        }
    }

    void copyPageMenu(final int pi) {
        final ArrayList<Notebook> others = new ArrayList<>();
        // Every notebook except this one is offered; the list is captured so a picked row maps to
        // the same notebook by index.
        for (Notebook n : Store.list(this)) if (!n.id.equals(nb.id)) others.add(n);
        if (others.isEmpty()) { toast("مفيش دفتر تاني تنسخ له"); return; }
        String[] names = new String[others.size()];
        for (int i = 0; i < names.length; i++) names[i] = others.get(i).title;
        MenuSheet.items(this, "نسخ الصفحة إلى", names, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                try {
                    Store.copyPage(EditorActivity.this, nb, pi, pdf, others.get(w).id);
                    toast("اتنسخت الصفحة إلى «" + others.get(w).title + "»");
                } catch (Exception e) { toast("تعذر نسخ الصفحة"); }
            }});
    }

    /** The page grid, full screen. */
    void pagesDialog() {
        // Builds a new dialog and grid on each call, replacing the previous ones in the fields.
        gridDlg = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        grid = new PageGrid(this, pdf, nb, this);
        gridDlg.setContentView(grid);
        gridDlg.show();
        grid.build();
    }

    public void pageOpened(int i) {
        // Dismisses the grid before scrolling so the canvas shows the chosen page.
        if (gridDlg != null) gridDlg.dismiss();
        ev.scrollToPage(i);
    }

    public void pageMoved(int oldIndex, int newIndex) { ev.movePageTo(oldIndex, newIndex); }

    /** Actions on the pages picked in the strip (ascending indices). */
    void pageSetActions(final List<Integer> pages) {
        // pages arrives in ascending order; after any choice the strip leaves select mode and is
        // rebuilt.
        String[] labels = {"تكرار الصفحات", "نقل للأول", "نقل للآخر", "حذف الصفحات"};
        MenuSheet.items(this, pages.size() + " صفحات", labels, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                if (w == 0) ev.duplicatePages(pages);
                else if (w == 1) ev.movePagesToEdge(pages, true);
                else if (w == 2) ev.movePagesToEdge(pages, false);
                else if (!ev.removePages(pages)) toast("الدفتر لازم يفضل فيه صفحة");
                strip.exitSelectMode();
                strip.rebuild();
            }});
    }

    /** The thumbnail column at the right edge; the pages keep clear of it. */
    void toggleStrip() {
        // Attached means shown: a second call hides the strip and gives the canvas its full width
        // back.
        if (strip != null && strip.getParent() != null) {
            strip.exitSelectMode();
            stage.removeView(strip);
            ev.setInsets(0, 0);
            return;
        }
        // The strip is created once and reused across toggles.
        if (strip == null) strip = new PageStrip(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.RIGHT);
        lp.setMargins(0, Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
        stage.addView(strip, lp);
        strip.rebuild();
        // The strip's width is known only after layout, so the right inset is its width plus the
        // same 6 dp margin, set once it has been measured.
        strip.post(new Runnable() { public void run() { ev.setInsets(0, strip.getWidth() + Ui.dp(EditorActivity.this, 6)); } });
    }

    /** The small button that brings the toolbar back. */
    void showFullscreenExit(boolean show) {
        // Hiding only detaches the button; the view is kept for the next time it is shown.
        if (!show) { if (fsExit != null) stage.removeView(fsExit); return; }
        if (fsExit == null) fsExit = Ui.iconButton(this, "expand", 18, 36, Ui.INK, new Runnable() { public void run() {
            bar.setFullscreen(false); } });
        fsExit.setBackground(Ui.round(Ui.SURFACE, 999, this));
        // The parent check keeps the button from being added twice, which addView would reject for
        // a view that already has a parent.
        if (fsExit.getParent() == null)
            stage.addView(fsExit, new FrameLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36), Gravity.TOP | Gravity.RIGHT));
    }

    /** The other notebooks as tabs; a tap saves this one and opens that one. */
    private void fillTabs() {
        // Clears and rebuilds the whole row, so renameNb can call it again to show a new title.
        HorizontalScrollView s = (HorizontalScrollView) tabScroll;
        s.removeAllViews();
        s.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(this);
        row.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        for (final Notebook n : Store.list(this)) {
            // Archived notebooks get no tab; the open notebook's chip is shown selected.
            if (n.archived) continue;
            row.addView(Ui.chip(this, n.title, n.id.equals(nb.id), new Runnable() { public void run() {
                if (n.id.equals(nb.id)) return;
                // Saves this notebook before starting the editor for the other one, then finishes
                // this one, so only one editor stays open.
                saveNow(false);
                startActivity(new Intent(EditorActivity.this, EditorActivity.class).putExtra("id", n.id));
                finish();
            } }));
        }
        s.addView(row);
    }

    void renameNb() {
        final EditText et = Ui.ar(new EditText(this));
        et.setText(nb.title);
        et.setHint("اسم الدفتر");
        textDialog("اسم الدفتر", et, new Runnable() { public void run() {
            String t = et.getText().toString().trim();
            // A blank name is ignored; only the meta is written, not the pages.
            if (t.isEmpty()) return;
            nb.title = t;
            Store.writeMeta(EditorActivity.this, nb);
            bar.sync();
            fillTabs();
        }});
    }

    private void textDialog(String title, EditText et, Runnable ok) { textBox(title, et, ok).show(); }

    /** A one-field dialog: "حفظ" runs ok. */
    private android.app.AlertDialog.Builder textBox(String title, EditText et, final Runnable ok) {
        // Returns the builder rather than the dialog so commentsDialog can add a delete button
        // before showing it.
        FrameLayout box = new FrameLayout(this);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), 0);
        box.addView(et);
        return Ui.dialog(this, title).setView(box)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { ok.run(); } })
            .setNegativeButton("إلغاء", null);
    }

    void settingsDialog() { SettingsSheet.show(this); }

    /** No item kind holds attachments yet. */
    void attachPicker() { bar.todo("إرفاق ملف"); }

    // ---- image, signature, comments ----

    void startPicker(Intent i, int req) {
        // Without an app to handle the intent, a long toast explains why nothing opened.
        try { startActivityForResult(i, req); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "لا يوجد تطبيق ملفات على الجهاز لاختيار الملف", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (req != REQ_IMAGE || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri uri = data.getData();
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies the whole image into memory in 64 KiB reads until read returns zero or less;
            // the stream is closed even if a read fails.
            try { byte[] buf = new byte[65536]; for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n); }
            finally { in.close(); }
            // A two-slot array that saveImage fills and that is passed on to insertImage with the
            // stored name.
            int[] size = new int[2];
            String name = Store.saveImage(this, nb, bytes.toByteArray(), size);
            ev.insertImage(name, size[0], size[1]);
        } catch (Exception e) {
            toast("تعذر إدراج الصورة");
        }
    }

    /**
     * One signature file in the app's files directory, shared by every notebook.
     */
    private File signatureFile() { return new File(getFilesDir(), "signature.bin"); }

    /** Stamps the saved signature, or asks for one first. */
    void signatureTap() {
        List<Item> saved = new ArrayList<>();
        // The file holds a count followed by that many items; a missing, short or unreadable file
        // clears any partly read list.
        try (DataInputStream in = new DataInputStream(new FileInputStream(signatureFile()))) {
            for (int n = in.readInt(); n > 0; n--) saved.add(Item.read(in));
        } catch (Exception e) { saved.clear(); }
        // An empty list, whether from an error or a count of zero, leads to drawing a new
        // signature that is then stamped.
        if (saved.isEmpty()) drawSignature(true);
        else ev.stampSignature(saved);
    }

    /** Draws and keeps a new signature; with stamp it also goes on the page. */
    void drawSignature(final boolean stamp) {
        Dialogs.ink(this, "وقّع هنا", "حفظ التوقيع", new Dialogs.InkCb() { public void done(List<Item> strokes) {
            // An empty drawing is ignored, so the previous signature file is left as it was.
            if (strokes.isEmpty()) return;
            // Writes the same count-then-items layout that signatureTap reads back.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(signatureFile()))) {
                out.writeInt(strokes.size());
                for (Item it : strokes) it.write(out);
            } catch (Exception e) { toast("تعذر حفظ التوقيع"); return; }
            if (stamp) ev.stampSignature(new ArrayList<>(strokes));
            else toast("اتحفظ التوقيع");
        }});
    }

    /** The comments of the notebook: add one on the current page, or open one to edit or delete. */
    void commentsDialog() {
        // items and pages run parallel to labels shifted by one, because row 0 is "add"; row w = 2
        // opens items.get(1) on pages.get(1).
        final ArrayList<Item> items = new ArrayList<>();
        final ArrayList<Page> pages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        labels.add("إضافة تعليق");
        for (int p = 0; p < nb.pages.size(); p++)
            for (Item it : nb.pages.get(p).items)
                if (it.type == Item.COMMENT) { items.add(it); pages.add(nb.pages.get(p)); labels.add("صفحة " + (p + 1) + " · " + it.text); }
        MenuSheet.items(this, "التعليقات", labels.toArray(new String[0]), null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                final EditText et = Ui.ar(new EditText(EditorActivity.this));
                if (w == 0) {
                    textDialog("تعليق جديد", et, new Runnable() { public void run() {
                        // A blank new comment is not inserted.
                        if (!et.getText().toString().trim().isEmpty()) ev.insertComment(et.getText().toString()); } });
                    return;
                }
                final Item it = items.get(w - 1);
                final Page pg = pages.get(w - 1);
                // Scrolls to the comment's page before the edit dialog opens.
                ev.scrollToPage(nb.pages.indexOf(pg));
                et.setText(it.text);
                // Saving an edit passes the text as typed, blank or not; the neutral button
                // deletes the comment from its page.
                textBox("التعليق", et, new Runnable() { public void run() { ev.editText(it, et.getText().toString()); } })
                    .setNeutralButton("حذف", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d2, int w2) { ev.deleteItem(pg, it); } })
                    .show();
            }});
    }
}
