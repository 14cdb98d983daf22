/*
 * Builds and refreshes the editor's toolbar rows and routes their taps to the EditorActivity held
 * in `a`. build() creates row 1 (navigation, title, zoom, undo/redo, save, more), a
 * user-configurable tools row 2 read from saved preferences, and a contextual style row 3. Row 3
 * is never added to the root; showPanel moves it into a popup overlay placed under the tapped
 * tool. After any state change, sync() recolours the active tool, dims undo and redo, and rebuilds
 * row 3 through buildContext(), which reads the EditorView's tool, ruler and selection fields.
 * FadeScroll wraps the scrolling rows and fades whichever edge hides content.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The editing chrome: toolbar row 1, the tools row 2 and the contextual style
 * row 3. Owns all the chrome views and their refresh; talks back to the
 * EditorActivity through its state and actions.
 */
final class EditorBar {

    /**
     * Owning activity; every action, toast, preference and EditorView access goes through it, so
     * the bar can only be used once its views and state exist.
     */
    final EditorActivity a;

    EditorBar(EditorActivity owner) { a = owner; }

    // === Design tokens: dark, inky blue ===
    final static int PAGE = 0xff070b14;       // canvas-behind
    /**
     * Row surface fill; FadeScroll also uses it as its default fade colour, so the fade blends
     * into the row background.
     */
    final static int ROW = 0xff0e1424;        // row surface (slightly lifted)
    final static int ROW_LINE = 0xff1d2540;   // hairline
    final static int BTN = 0xff151c30;        // soft dark button
    final static int SEP = 0xff2a3350;        // separator
    final static int ICON = 0xffe6eaf3;       // light icons
    final static int ICON_DIM = 0xff8d97ad;   // muted icons
    final static int BLUE = 0xff1f5bff;       // active blue accent
    /**
     * Chosen so it matches none of the tool ids used here (0, 1, 2, 3, 4 and 6); buildContext
     * selects the ruler chips when this value comes up.
     */
    final static int CTX_RULER = 50;          // synthetic tool id: ruler context
    final static int BLUE_LINE = 0xff3c7bff;
    /**
     * Palette for row 2's colour dots, drawn in this order; addColors appends a gradient dot after
     * them that opens the picker.
     */
    final static int[] DOTS = {0xffffffff, 0xffe53935, 0xff1e6bff, 0xff22c55e, 0xfffacc15};

    // === Shared chrome refs (the host + activity use these) ===
    View gridBtn;            // pages button (strip toggle)
    /**
     * Decides whether buildContext shows row3s; tool taps, the ruler and underline actions and the
     * chevron all set it before rebuilding.
     */
    boolean styleOpen;       // the contextual row 3 is shown
    boolean fullscreen;
    LinearLayout root;
    LinearLayout row1;
    LinearLayout row3;
    HorizontalScrollView row3s;

    /** Row 3 shows as a popup panel: panelHost re-parents row3s into an elevated layer. */
    FrameLayout panelOverlay;   // scrim (outside-tap close) + panel host
    /**
     * Rounded surface that holds only row3s; placePanel sets its size and margins on every show.
     */
    FrameLayout panelHost;      // elevated rounded surface housing row3s only
    // invisible full-area catcher behind the panel -> tap outside dismisses
    View panelScrim;
    /**
     * Tool id the open popup belongs to, so tapping the same tool again closes the popup instead
     * of reopening it.
     */
    int panelTool = -1;         // which tool the popup belongs to

    /**
     * The popup counts as showing while the overlay is attached to a parent, because hidePanel
     * detaches it rather than hiding it.
     */
    boolean panelShowing() { return panelOverlay != null && panelOverlay.getParent() != null; }

    void hidePanel() {
        // Only detaches the overlay; row3s stays inside panelHost and styleOpen is left unchanged,
        // so the next showPanel can reattach it quickly.
        if (panelOverlay != null && panelOverlay.getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) panelOverlay.getParent()).removeView(panelOverlay);
    }

    /**
     * Opens the tool panel as an overlay under its tool; an outside tap
     * closes it.
     */
    void showPanel(View anchor, int tool) {
        // Does nothing until build() has created row3s, and also returns when the activity's
        // content frame is missing.
        if (row3s == null) return;
        panelTool = tool;
        android.view.ViewGroup content = (android.view.ViewGroup) a.findViewById(android.R.id.content);
        if (content == null) return;
        // The overlay, scrim and host are created only once and reused on every later show.
        if (panelOverlay == null) {
            panelOverlay = new FrameLayout(a);
            // transparent full-area catcher
            panelScrim = new View(a);
            panelScrim.setBackgroundColor(0x00000000);
            // A clickable full-size scrim takes every tap outside the panel and turns it into
            // hidePanel().
            panelScrim.setClickable(true);
            panelScrim.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { hidePanel(); }
            });
            panelOverlay.addView(panelScrim,
                    new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // elevated host for row3s
            panelHost = new FrameLayout(a);
            panelHost.setElevation(dp(10));
            panelOverlay.addView(panelHost,
                    new android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        // The overlay is re-added on each show because hidePanel removes it from the content
        // frame.
        if (panelOverlay.getParent() == null)
            content.addView(panelOverlay, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // move row3s into the popup host
        if (row3s.getParent() != panelHost) {
            // row3s is first detached from its current parent, since a view with a parent cannot
            // be added elsewhere.
            if (row3s.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) row3s.getParent()).removeView(row3s);
            panelHost.addView(row3s, new android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        styleOpen = true;
        // Row 3 is rebuilt before measuring so that placePanel sizes the panel to the current
        // tool's chips.
        buildContext();           // repaint the panel content
        row3s.setVisibility(android.view.View.VISIBLE);
        final android.view.View anchorV = anchor;
        // Placed once now and again after the next layout pass; on the first show the overlay may
        // still have zero width, and the posted call repeats the placement with real sizes.
        placePanel(anchorV);
        panelOverlay.post(new Runnable() { public void run() {
            placePanel(anchorV);
            // once laid out at its new size, a mirrored row opens on its first chip, at the right end
            if (mirrorOn) row3s.post(new Runnable() { public void run() { row3s.scrollTo(row3.getWidth(), 0); } });
        } });
    }

    /** Sizes the popup panel and places it under the anchor tool. */
    void placePanel(View anchor) {
        // Placement only makes sense while the overlay is attached; a posted call that runs after
        // hidePanel ends here.
        if (panelOverlay == null || panelOverlay.getParent() == null) return;
        // cap the width so the chips scroll inside the panel
        int maxW = panelOverlay.getWidth() - dp(16);
        // Before the overlay has been laid out its width is 0, so the screen width stands in for
        // the cap.
        if (maxW <= 0) maxW = a.getResources().getDisplayMetrics().widthPixels - dp(16);
        // measure the natural width up to the cap, then clamp
        row3s.measure(android.view.View.MeasureSpec.makeMeasureSpec(maxW, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        // The width is clamped to the range dp(120)..maxW and the height is at least dp(44), so a
        // nearly empty row still gives a tappable panel.
        int pw = Math.min(maxW, row3s.getMeasuredWidth());
        pw = Math.max(dp(120), pw);
        int ph = Math.max(dp(44), row3s.getMeasuredHeight());
        int[] at = new int[2]; anchor.getLocationInWindow(at);
        int[] host = new int[2]; panelOverlay.getLocationInWindow(host);
        // Anchor position converted into overlay coordinates, since the panel margins are measured
        // from the overlay's top left.
        int ax = at[0] - host[0], ay = at[1] - host[1];
        // Worked at density 1: overlay 400 wide gives maxW 384; panel 250, anchor at x 300 and 44
        // wide gives left = 344 - 250 = 94, kept, then limited to min(94, 400 - 250 - 8) = 94. An
        // anchor at x 100 gives -106, so the panel spans the overlay from 8.
        int left = ax + anchor.getWidth() - pw;        // right edge under the tool's right edge
        if (left < dp(8)) {                            // doesn't fit: span the overlay
            pw = panelOverlay.getWidth() - dp(8) * 2;
            left = dp(8);
        } else {
            left = Math.min(left, panelOverlay.getWidth() - pw - dp(8));
        }
        int top = ay + anchor.getHeight() + dp(6);     // just below the anchor
        // size the elevated host (rounded surface) + its scroll content, place it
        FrameLayout.LayoutParams hp = (FrameLayout.LayoutParams) panelHost.getLayoutParams();
        // The host and the scroller get the same size, so the chips scroll inside the rounded
        // surface once they are wider than pw.
        hp.width = pw; hp.height = ph; hp.leftMargin = left; hp.topMargin = top;
        panelHost.setLayoutParams(hp);
        FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) row3s.getLayoutParams();
        sp.width = pw; sp.height = ph;
        row3s.setLayoutParams(sp);
        // the scrim covers only the area below the toolbar, so the toolbar
        // rows stay tappable
        if (panelScrim != null) {
            int[] rt = new int[2]; root.getLocationInWindow(rt);
            FrameLayout.LayoutParams splp = (FrameLayout.LayoutParams) panelScrim.getLayoutParams();
            // The scrim starts at root's bottom edge in overlay coordinates, never above 0. When
            // fullscreen hides root, its height is 0, so the scrim starts at root's top.
            splp.topMargin = Math.max(0, (rt[1] - host[1]) + root.getHeight());
            panelScrim.setLayoutParams(splp);
        }
        System.out.println("PANEL anchorX=" + ax + " anchorW=" + anchor.getWidth()
                + " w=" + pw + " h=" + ph + " left=" + left + " top=" + top);
    }

    // widgets we repaint on state change
    TextView titleText, zoomText;
    // tool buttons that light up when active: tool id -> view
    final HashMap<Integer, View> toolBox = new HashMap<Integer, View>();
    // row item id -> its button
    final HashMap<String, View> actionBtns = new HashMap<String, View>();
    // action id -> what it runs
    final HashMap<String, Runnable> actions = new HashMap<String, Runnable>();
    // tool glyph icons that retint: tool id -> glyph
    final HashMap<Integer, Glyph> toolGlyph = new HashMap<Integer, Glyph>();
    /**
     * Initial value matches no tool id or CTX_RULER.
     */
    int lastCtx = -99;

    // ---- user-customizable tools row ----
    // fixed ids -> translated names + glyphs; the bar is configurable but never EMPTY.
    final static String[] ROW_IDS = {"select", "pages", "text", "pen", "eraser", "hl",
            "colors", "image", "sign", "ruler", "underline", "comment", "clip", "expand"};
    /**
     * Labels shown for ROW_IDS, matched by index; the two arrays must stay the same length and
     * order.
     */
    final static String[] ROW_NAMES = {"تحديد", "شريط الصفحات", "نص", "قلم", "ممحاة", "ماركر",
            "الألوان", "إدراج صورة", "توقيع", "المسطرة", "خط تحت", "التعليقات", "إرفاق ملف",
            "ملء الشاشة"};
    /**
     * Items hidden when no hidden list has ever been saved; rowHidden splits this on commas.
     */
    final static String ROW_HIDDEN_DEFAULT = "sign,ruler,underline,comment,clip";
    /**
     * Glyph names matched to ROW_IDS by index. Several ids share a glyph and some names differ
     * from the id, for example hl.
     */
    final static String[] ROW_GLYPHS = {"select", "pages", "text", "pen", "eraser", "marker",
            "marker", "image", "sign", "ruler", "underline", "comment", "clip", "expand"};
    // live widgets rebuilt on reorder (rebuildRow2)
    LinearLayout row2;
    /**
     * Scroller for row 2; rebuildRow2 refills row2 in place inside it.
     */
    HorizontalScrollView row2s;

    /**
     * Linear search over the fixed ids; -1 marks an unknown id, which rowHidden and rowOrder use
     * to drop stale saved entries.
     */
    static int rowIndex(String id) {
        for (int i = 0; i < ROW_IDS.length; i++) if (ROW_IDS[i].equals(id)) return i;
        return -1;
    }
    /**
     * Returns null for an unknown id, so a caller that sets a content description gets none.
     */
    static String nameOf(String id) {
        int i = rowIndex(id);
        if (i < 0) return null;
        return ROW_NAMES[i];
    }
    /**
     * Unknown ids fall back to the grid glyph instead of failing.
     */
    static String glyphOf(String id) {
        int i = rowIndex(id);
        return i < 0 ? "grid" : ROW_GLYPHS[i];
    }
    // hidden row items; unknown ids are dropped, no saved value means the defaults
    static Set<String> rowHidden(Context c) {
        // A null default separates "never saved" (use the defaults) from any saved value. A saved
        // value with no valid ids yields an empty set, which shows every item.
        String saved = Store.prefs(c).getString("row_hidden", null);
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (saved == null) {
            for (String id : ROW_HIDDEN_DEFAULT.split(",")) out.add(id);
        } else {
            for (String raw : saved.split(",")) {
                String id = raw.trim();
                if (rowIndex(id) >= 0) out.add(id);
            }
        }
        return out;
    }
    // saved order first, then every id not yet listed
    static List<String> rowOrder(Context c) {
        // Worked example: saved "pen,foo,select" keeps pen and select and drops foo, then appends
        // the other ROW_IDS in declared order. The LinkedHashSet skips pen and select the second
        // time, so each id appears exactly once.
        String saved = Store.prefs(c).getString("row_order", "");
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (String raw : saved.split(",")) {
            String id = raw.trim();
            if (rowIndex(id) >= 0) out.add(id);
        }
        // Appending every id means items added to ROW_IDS later still show up for users with an
        // older saved order.
        for (String id : ROW_IDS) out.add(id);
        return new ArrayList<String>(out);
    }
    /**
     * Both lists are joined with commas and written in one apply(), so order and hidden are stored
     * together; rowOrder and rowHidden split the same format.
     */
    static void saveRow(Context c, List<String> order, Set<String> hidden) {
        StringBuilder o = new StringBuilder();
        StringBuilder h = new StringBuilder();
        for (String id : order) { if (o.length() > 0) o.append(','); o.append(id); }
        for (String id : hidden) { if (h.length() > 0) h.append(','); h.append(id); }
        Store.prefs(c).edit().putString("row_order", o.toString())
                .putString("row_hidden", h.toString()).apply();
    }
    // whole numbers without decimals, else one decimal place
    static String trim(float v) {
        // Worked example: 3.0 equals its rint, so it shows as "3"; 2.5 does not, so it becomes
        // round(25) / 10 = "2.5". Values are rounded to one decimal place.
        double d = v;
        return d == Math.rint(d) ? String.valueOf((int) v) : String.valueOf(Math.round(v * 10f) / 10f);
    }

    // opens the panel for the current tool
    void showPanel(View anchor) { showPanel(anchor, a.ev.tool); }
    /**
     * Registered by addRowItem when those items are present; they stay null when hidden, and sync
     * checks for null before highlighting them.
     */
    View underBtn, rulerBtn, fullBtn; // action buttons the bar or host refers to
    void setFullscreen(boolean on) {
        fullscreen = on;
        // Hiding root hides rows 1 and 2; row 3 lives in the popup overlay rather than in root.
        root.setVisibility(on ? View.GONE : View.VISIBLE);
        // the tab strip is hidden too while fullscreen
        a.tabScroll.setVisibility(on ? View.GONE : a.tabScroll.getVisibility());
        // Turning fullscreen off leaves the tab strip's visibility as it is; only the root row is
        // shown again.
        if (on) a.toast("اضغط الزر الصغير فوق لإرجاع الشريط");
        a.showFullscreenExit(on);
    }
    // placeholder toast for features that are not built yet
    void todo(String t) { a.toast(t + ": بيتضاف في التحديث الجاي"); }

    /**
     * Tool ids follow the same mapping actionFor passes to selectTool: 0 pen, 1 marker, 2 eraser,
     * 3 select, 6 text; any other id gets a generic label.
     */
    static String toolLabel(int tool) {
        if (tool == EditorView.PEN) return "قلم";
        if (tool == EditorView.HL) return "ماركر";
        if (tool == EditorView.ERASER) return "ممحاة";
        if (tool == EditorView.LASSO) return "تحديد";
        if (tool == EditorView.TEXT) return "نص";
        return "أداة";
    }
    // runnable for a row item; ids that are not tools map to the registered actions
    Runnable actionFor(final String id) {
        // Tool items go straight to selectTool, and colours, pages and image have their own
        // handlers. Every other id is looked up in actions, which returns null if build() has not
        // registered it yet.
        if (id.equals("select")) return new Runnable() { public void run() { a.selectTool(EditorView.LASSO); } };
        if (id.equals("text")) return new Runnable() { public void run() { a.selectTool(EditorView.TEXT); } };
        if (id.equals("pen")) return new Runnable() { public void run() { a.selectTool(EditorView.PEN); } };
        if (id.equals("eraser")) return new Runnable() { public void run() { a.selectTool(EditorView.ERASER); } };
        if (id.equals("hl")) return new Runnable() { public void run() { a.selectTool(EditorView.HL); } };
        if (id.equals("colors")) return new Runnable() { public void run() { a.pickColor(); } };
        if (id.equals("pages")) return new Runnable() { public void run() { a.toggleStrip(); } };
        if (id.equals("image")) return new Runnable() { public void run() { pickImage(); } };
        return actions.get(id);   // sign, ruler, underline, comment, clip, expand
    }

    // === Build the whole chrome (rows 1-3) ===
    View build() {
        // Forced left-to-right so that child order alone decides placement; mirror() then reverses
        // the rows when mirrorOn is set.
        root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(PAGE);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(6), dp(6), dp(6), dp(4));
        row1 = row();
        row1.setBackground(box(ROW, ROW_LINE, 16));
        // Width in dp decides the narrow layout below: under 600 dp row 1 scrolls and the title
        // has a bounded width.
        int screenWidthDp = a.getResources().getConfiguration().screenWidthDp;
        FrameLayout back = btn("back", ICON, new Runnable() { public void run() { a.finishEditor(); } });
        // The back button reuses a glyph flipped horizontally instead of a separate drawable.
        back.getChildAt(0).setScaleX(-1f);
        back.setContentDescription("رجوع");
        row1.addView(back);
        row1.addView(btn("chev", ICON_DIM, new Runnable() { public void run() {
            a.tabScroll.setVisibility(a.tabScroll.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE); } }));
        row1.addView(sep());
        // A one-element array lets the Runnable refer to the button that is only assigned once
        // btn() returns.
        final View[] pageRef = new View[1];
        FrameLayout pages = btn("doc", ICON, new Runnable() { public void run() { a.pageMenu(pageRef[0]); } });
        pageRef[0] = pages;
        a.pageBtn = pages;
        pages.setContentDescription("الصفحات");
        row1.addView(pageRef[0]);
        row1.addView(sep());
        titleText = Ui.text(a, a.nb.title, 15, ICON, true);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setClickable(true);
        // Tapping the title opens the rename action, as the chevron next to it does.
        titleText.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.renameNb(); } });
        // narrow screens: row 1 scrolls and the title gets a bounded width
        boolean narrow = screenWidthDp < 600;
        // On narrow screens the title's width is kept within 120..160 dp so row 1 can scroll. On
        // wide screens it takes weight 1 and fills the gap between the fixed buttons.
        if (narrow) {
            titleText.setMinWidth(dp(120));
            titleText.setMaxWidth(dp(160));
            row1.addView(titleText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        } else {
            row1.addView(titleText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        row1.addView(btn("chev", ICON_DIM, new Runnable() { public void run() { a.renameNb(); } }));
        zoomText = Ui.text(a, "100%", 13, ICON, true);
        zoomText.setGravity(Gravity.CENTER);
        zoomText.setPadding(dp(12), 0, dp(12), 0);
        zoomText.setBackground(box(BTN, SEP, 18));
        zoomText.setClickable(true);
        zoomText.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { zoomMenu(v); } });
        // The zoom pill's text is kept up to date by syncZoom.
        row1.addView(zoomText, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34)));
        row1.addView(sep());
        // The undo and redo buttons are stored on the activity so that sync can dim them from
        // canUndo and canRedo.
        a.undoB = btn("undo", ICON, new Runnable() { public void run() { a.ev.undo(); } });
        a.redoB = btn("redo", ICON, new Runnable() { public void run() { a.ev.redo(); } });
        a.undoB.setContentDescription("تراجع");
        a.redoB.setContentDescription("إعادة");
        row1.addView(a.undoB);
        row1.addView(a.redoB);
        row1.addView(sep());
        row1.addView(btn("save", ICON, new Runnable() { public void run() {
            a.saveNow(false); a.toast("تم الحفظ"); } }));
        row1.addView(sep());
        final View[] moreRef = new View[1];
        FrameLayout more = btn("more", ICON, new Runnable() { public void run() { a.moreMenu(moreRef[0]); } });
        moreRef[0] = more;
        more.setContentDescription("المزيد");
        row1.addView(moreRef[0]);
        // Registered in actionBtns so other code can anchor menus to the more button by id.
        actionBtns.put("more", moreRef[0]);
        if (narrow) {
            FadeScroll s1 = new FadeScroll(this, a);
            s1.setHorizontalScrollBarEnabled(false);
            s1.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            s1.setBackground(box(ROW, ROW_LINE, 16));
            // The rounded background moves from row1 to the scroller so the rounded frame stays in
            // place while the row scrolls.
            row1.setBackground(null);
            s1.addView(row1);
            root.addView(s1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Like row 2, the mirrored row starts at its right end, where Back and the title are.
            if (mirrorOn) s1.post(new Runnable() { public void run() { s1.fullScroll(View.FOCUS_RIGHT); } });
        } else {
            root.addView(row1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Runs after all children are added, because mirror reverses the current child order once.
        mirror(row1);

        row2s = new FadeScroll(this, a);
        row2s.setHorizontalScrollBarEnabled(false);
        row2s.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Actions must be registered before fillRow2 runs, since addRowItem resolves sign, clip,
        // ruler and the others through actionFor, which reads this map.
        actions.put("sign", new Runnable() { public void run() { a.signatureTap(); } });
        actions.put("drawSign", new Runnable() { public void run() { a.drawSignature(false); } });
        actions.put("clip", new Runnable() { public void run() { a.attachPicker(); } });
        actions.put("ruler", new Runnable() { public void run() {
            // Turning the ruler on switches to the pen and clears the selection; row 3 opens or
            // closes along with the ruler.
            EditorView ev = a.ev;
            ev.rulerOn = !ev.rulerOn;
            if (ev.rulerOn) { ev.tool = EditorView.PEN; ev.clearSelection(); }
            styleOpen = a.ev.rulerOn;
            a.refresh();
            buildContext(); } });
        actions.put("gear", new Runnable() { public void run() { a.settingsDialog(); } });
        actions.put("comment", new Runnable() { public void run() { a.commentsDialog(); } });
        actions.put("underline", new Runnable() { public void run() {
            EditorView ev = a.ev;
            // The underline mode counts as on only with the shape tool and the flag set, so tapping while
            // another tool is active turns it on instead of off. Turning it off falls back to the
            // pen.
            boolean on = !(ev.tool == EditorView.SHAPE && ev.underlineMode);
            ev.underlineMode = on;
            if (on) { ev.tool = EditorView.SHAPE; ev.rulerOn = false; ev.clearSelection(); }
            else ev.tool = EditorView.PEN;
            styleOpen = on;
            a.refresh();
            buildContext(); } });
        actions.put("expand", new Runnable() { public void run() { setFullscreen(true); } });
        row2 = row();
        fillRow2(row2);
        mirror(row2);
        row2s.addView(row2);
        anchorEnd(row2s, row2);
        // With mirroring on, the content starts at the right, so the scroller jumps to its right
        // end once layout has run.
        if (mirrorOn) row2s.post(new Runnable() { public void run() { row2s.fullScroll(View.FOCUS_RIGHT); } });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp2.topMargin = dp(5);
        row2s.setBackground(box(ROW, ROW_LINE, 16));
        root.addView(row2s, lp2);

        // Row 3 gets a darker fade colour that matches its own background; it is never added to
        // root and shows only inside the popup.
        row3s = new FadeScroll(a, 0xff0b1226);
        row3s.setHorizontalScrollBarEnabled(false);
        row3s.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row3 = row();
        row3s.addView(row3);
        anchorEnd(row3s, row3);
        row3s.setBackground(box(0xff0b1226, ROW_LINE, 16));
        // Hidden until showPanel or buildContext opens it according to styleOpen.
        row3s.setVisibility(View.GONE);
        return root;
    }

    // rebuilds row 2 after the order or hidden items changed
    void rebuildRow2() {
        // Nothing to rebuild before build() has created the row.
        if (row2 == null || row2s == null) return;
        row2.removeAllViews();
        toolBox.clear();
        toolGlyph.clear();
        // These are the ids tool() registers on the activity; removing them keeps the activity
        // from holding buttons that are no longer in the row.
        a.toolBtns.remove(Integer.valueOf(EditorView.LASSO));
        a.toolBtns.remove(Integer.valueOf(EditorView.TEXT));
        a.toolBtns.remove(Integer.valueOf(EditorView.PEN));
        a.toolBtns.remove(Integer.valueOf(EditorView.ERASER));
        a.toolBtns.remove(Integer.valueOf(EditorView.HL));
        fillRow2(row2);
        mirror(row2);
        anchorEnd(row2s, row2);
        if (mirrorOn) row2s.post(new Runnable() { public void run() { row2s.fullScroll(View.FOCUS_RIGHT); } });
        // sync restores the active highlight, which the newly created buttons do not have yet.
        sync();
    }

    // === Helpers ===
    void addColors(LinearLayout h) {
        // The gradient dot gets colour 0, which is ignored because its click opens the picker.
        for (int i = 0; i < DOTS.length; i++) h.addView(dot(DOTS[i], false));
        h.addView(dot(0, true));                                // + rainbow -> picker
    }
    void anchorEnd(HorizontalScrollView s, LinearLayout inner) {
        // fill the viewport; with mirroring on, the content sits at the right end
        s.setFillViewport(true);
        // Together with fill-viewport, right gravity keeps a short row pinned to the right edge
        // instead of the left.
        if (mirrorOn) inner.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }
    static void mirror(LinearLayout h) {
        // Reversing a left-to-right row makes the first item appear at the right. Calling it twice
        // on the same children restores the order, so each fill must call it exactly once.
        if (!mirrorOn) return;
        java.util.ArrayList<View> ch = new java.util.ArrayList<View>();
        for (int i = 0; i < h.getChildCount(); i++) ch.add(h.getChildAt(i));
        h.removeAllViews();
        // Each child is re-added with its own layout params so margins and weights carry over.
        for (int i = ch.size() - 1; i >= 0; i--) h.addView(ch.get(i), ch.get(i).getLayoutParams());
    }
    // A stroke colour of 0 means no border; the border is at least 1 px even at low densities.
    GradientDrawable box(int fill, int stroke, float radius) { return Ui.stroke(fill, stroke, radius, a); }
    int dp(float v) { return Ui.dp(a, v); }
    Glyph glyph(String name, int size, int tint) { return Ui.icon(a, name, size, tint); }
    LinearLayout row() {
        // Every row is forced to left-to-right so that mirror() alone decides the reading
        // direction.
        LinearLayout h = new LinearLayout(a);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(dp(6), dp(4), dp(6), dp(4));
        return h;
    }
    void pickImage() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 21 lets the activity's picker result handler tell image picks apart from
        // other pickers.
        a.startPicker(i, 21);
    }

    // fills row 2 with the visible items in the saved order
    void fillRow2(LinearLayout row2) {
        // Visible items keep the saved order, with hidden ids filtered out.
        java.util.ArrayList<String> vis = new java.util.ArrayList<String>();
        Set<String> hidden = rowHidden(a);
        for (String id : rowOrder(a)) if (!hidden.contains(id)) vis.add(id);
        // If every item is hidden, the pen still shows, so the row is never empty.
        if (vis.isEmpty()) vis.add("pen");          // never empty
        for (int i = 0; i < vis.size(); i++) {
            String id = vis.get(i);
            boolean isColors = id.equals("colors");
            // Worked example: visible [pen, colors, eraser] becomes pen, separator, the colour
            // dots, separator, eraser. No separator is added at either end of the row.
            if (isColors && i > 0 && !vis.get(i - 1).equals("colors")) row2.addView(sep());
            addRowItem(row2, id);
            if (isColors && i + 1 < vis.size() && !vis.get(i + 1).equals("colors")) row2.addView(sep());
        }
    }

    void addRowItem(LinearLayout h, String id) {
        // Tool ids map as in actionFor. Only pen and marker pass true, so only they get the
        // chevron and the style popup.
        if (id.equals("select")) { tool(h, EditorView.LASSO, "select", false); return; }
        if (id.equals("text")) { tool(h, EditorView.TEXT, "text", false); return; }
        if (id.equals("pen")) { tool(h, EditorView.PEN, "pen", true); return; }
        if (id.equals("eraser")) { tool(h, EditorView.ERASER, "eraser", false); return; }
        if (id.equals("hl")) { tool(h, EditorView.HL, "marker", true); return; }
        if (id.equals("colors")) { addColors(h); return; }
        if (id.equals("pages")) {
            FrameLayout b = btn("pages", ICON, new Runnable() { public void run() { a.toggleStrip(); } });
            // The pages button is also kept in gridBtn so other code can refer to it.
            gridBtn = b;
            b.setContentDescription("شريط الصفحات");
            actionBtns.put("pages", gridBtn);
            h.addView(gridBtn);
            return;
        }
        if (id.equals("image")) {
            FrameLayout b = btn("image", ICON, new Runnable() { public void run() { pickImage(); } });
            b.setContentDescription("إدراج صورة");
            actionBtns.put("image", b);
            h.addView(b);
            return;
        }
        // Remaining ids use their table glyph and label and run the registered action; a null
        // action leaves the button without a click listener.
        FrameLayout b = btn(glyphOf(id), ICON, actionFor(id));
        b.setContentDescription(nameOf(id));
        actionBtns.put(id, b);
        // Ruler, underline and expand keep direct references so sync can highlight them.
        if (id.equals("ruler")) rulerBtn = b;
        if (id.equals("underline")) underBtn = b;
        if (id.equals("expand")) fullBtn = b;
        h.addView(b);
    }

    // a tool button; tools with a style panel get a chevron that opens the variants
    void tool(LinearLayout h, final int toolId, String glyphName, final boolean hasPanel) {
        // A horizontal container holds the glyph and, for tools with a panel, a chevron. The
        // smaller right padding leaves room for the chevron.
        final LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setClickable(true);
        b.setContentDescription(toolLabel(toolId));
        Glyph g = glyph(glyphName, 22, ICON);
        b.addView(g, new LinearLayout.LayoutParams(dp(22), dp(22)));
        b.setPadding(dp(11), 0, dp(hasPanel ? 2 : 11), 0);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // Choosing any tool turns the ruler off first, so buildContext picks the tool's
            // context instead of CTX_RULER.
            a.ev.rulerOn = false;
            styleOpen = hasPanel;
            a.selectTool(toolId);
            // Row 3 is rebuilt before the popup toggles, so an open panel shows the new tool's
            // chips.
            buildContext();
            if (!hasPanel) { hidePanel(); return; }
            // A second tap on the same tool while its popup is open closes it; a tap on another
            // tool moves the popup under that tool.
            if (panelShowing() && panelTool == toolId) { hidePanel(); return; }
            showPanel(b, toolId);
        } });
        if (hasPanel) {
            Glyph chev = glyph("chev", 16, ICON_DIM);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(26), dp(26));
            chev.setOnClickListener(null);
            b.addView(chev, clp);
            // A long press and a chevron tap both open the variants menu and keep row 3 open.
            b.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                styleOpen = true;
                buildContext();
                a.showVariants(b, toolId);
                return true;
            } });
            chev.setClickable(true);
            chev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                styleOpen = true;
                buildContext();
                a.showVariants(b, toolId);
            } });
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
        lp.setMargins(dp(1), 0, dp(1), 0);
        h.addView(b, lp);
        // The same button and glyph are stored here and on the activity; sync uses toolBox and
        // toolGlyph, and rebuildRow2 clears both together, so every key in toolBox has a glyph.
        toolBox.put(toolId, b);
        toolGlyph.put(toolId, g);
        a.toolBtns.put(toolId, b);
        a.railGlyphs.put(toolId, g);
    }

    // an icon button
    FrameLayout btn(String glyphName, int color, final Runnable run) {
        // The glyph is centred at 22 dp inside a 44 dp square touch target. With a null run the
        // button stays clickable and shows the press scale, but does nothing.
        FrameLayout b = Ui.iconButton(a, glyphName, 22, 44, color, run);
        ((LinearLayout.LayoutParams) b.getLayoutParams()).setMargins(dp(1), 0, dp(1), 0);
        return b;
    }

    // a circular palette dot (tap -> set ink)
    View dot(final int color, final boolean rainbow) {
        FrameLayout c = new FrameLayout(a);
        View fill = new View(a);
        GradientDrawable g;
        if (rainbow) {
            // The gradient dot needs no colour of its own; it only stands for the picker.
            g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xffff3b6b, 0xffffd43b, 0xff37c8ff, 0xffb26bff});
        } else {
            g = new GradientDrawable(); g.setColor(color);
        }
        g.setShape(GradientDrawable.OVAL);
        fill.setBackground(g);
        c.addView(fill, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        c.setClickable(true);
        Ui.pressScale(c);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (rainbow) { a.pickColor(); return; }           // rainbow dot -> picker
            // a color dot applies to the marker when it is active, else to the
            // pen; other tools switch to the pen.
            a.applyColor(a.ev.tool == EditorView.HL ? EditorView.HL : EditorView.PEN, color);
            EditorView ev = a.ev;
            // Any tool other than pen or marker switches to the pen, so the chosen colour is the
            // one in use.
            if (ev.tool != EditorView.HL && ev.tool != EditorView.PEN) { ev.tool = EditorView.PEN; a.refresh(); }
        } });
        c.setLayoutParams(new LinearLayout.LayoutParams(dp(30), dp(44)));
        return c;
    }

    // === Row 3: contextual style panel with a live px counter ===
    // sizes apply through currentSize/applySize
    void step(final int tool, final int dir, final TextView val, final float[] r) {
        // Shape line width moves in 0.5 steps within 1..16 and is saved under shape_w.
        if (tool == EditorView.SHAPE) {
            a.ev.shapeWidth = Math.max(1, Math.min(16, a.ev.shapeWidth + dir * 0.5f));
            a.sp.edit().putFloat("shape_w", a.ev.shapeWidth).apply();
        } else {
            // Worked example: the pen at 3.0 steps by 0.5 to 3.5, while the marker at 12 steps by
            // 2 to 14; clampSize then keeps the result inside the tool's allowed range.
            float step = (tool != EditorView.PEN) ? 2.0f : 0.5f;
            a.applySize(tool, EditorActivity.clampSize(tool, a.currentSize(tool) + dir * step));
        }
        // The counter label is refreshed in place, without rebuilding row 3.
        val.setText(sizeLabel(tool));
    }
    String sizeLabel(int tool) {
        // Shapes report the EditorView's line width; other tools report currentSize.
        if (tool == EditorView.SHAPE) return trim(a.ev.shapeWidth) + " px";
        return trim(a.currentSize(tool)) + " px";
    }
    void stepper(LinearLayout h, final int tool) {
        // Shapes use the pen's size range.
        final float[] r = EditorActivity.sizeRange(tool == EditorView.SHAPE ? EditorView.PEN : tool);
        // The value label sits between minus and plus buttons, and step() rewrites it after each
        // change.
        final TextView val = Ui.text(a, sizeLabel(tool), 15, ICON, true);
        val.setGravity(Gravity.CENTER);
        val.setMinWidth(dp(64));
        LinearLayout group = new LinearLayout(a);
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setBackground(box(BTN, SEP, 18));
        group.addView(btn("minus", ICON, new Runnable() { public void run() { step(tool, -1, val, r); } }));
        group.addView(val, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)));
        group.addView(btn("plus", ICON, new Runnable() { public void run() { step(tool, 1, val, r); } }));
        h.addView(group, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
    }
    // snap-to-grid toggle chip
    void snap(LinearLayout h) {
        // The snap state is saved under snap_grid, and row 3 is rebuilt so the chip's label and
        // highlight follow the new state.
        final EditorView ev = a.ev;
        boolean on = ev.snapGrid;
        h.addView(chip(on ? "الالتصاق بالشبكة: شغال" : "الالتصاق بالشبكة: مقفول", on, new Runnable() { public void run() {
            ev.snapGrid = !ev.snapGrid;
            a.sp.edit().putBoolean("snap_grid", ev.snapGrid).apply();
            buildContext(); } }));
    }

    // === Row 3 content for the current context (select / shape / tools / ruler) ===
    void buildContext() {
        // The ruler takes priority over the current tool when choosing which chips to show.
        int ctx = a.ev.rulerOn ? CTX_RULER : a.ev.tool;

        // Chips are rebuilt from scratch on every call, and each branch mirrors row3 once at the
        // end.
        row3.removeAllViews();
        row3s.setVisibility(styleOpen ? android.view.View.VISIBLE : android.view.View.GONE);

        if (ctx == CTX_RULER) {
            // ruler chips: state, angle steps, presets, stop
            row3.addView(chip("المسطرة شغالة", true, new Runnable() { public void run() { } }));
            row3.addView(chip("−١٥°", false, new Runnable() { public void run() { angle(-15); } }));
            // The angle is kept in radians on the EditorView and shown rounded to whole degrees.
            TextView deg = Ui.text(a, Math.round(Math.toDegrees(a.ev.rulerAngle)) + "°", 15, ICON, true);
            deg.setPadding(dp(10), 0, dp(10), 0);
            row3.addView(deg);
            row3.addView(chip("+١٥°", false, new Runnable() { public void run() { angle(15); } }));
            row3.addView(chip("أفقي", false, new Runnable() { public void run() { a.ev.rulerAngle = 0f; buildContext(); } }));
            // The vertical preset sets the angle to π/2; together with the ±15° steps this turns
            // the ruler in fixed increments.
            row3.addView(chip("رأسي", false, new Runnable() { public void run() { a.ev.rulerAngle = (float) (Math.PI / 2); buildContext(); } }));
            row3.addView(sep());
            // Stopping the ruler does not rebuild row 3 itself; it relies on refresh().
            row3.addView(chip("إيقاف", false, new Runnable() { public void run() { a.ev.rulerOn = false; a.refresh(); } }));
            mirror(row3); return;
        }

        // The select tool shows the selection-shape, touch-mode, clear, snap and delete chips.
        if (ctx == EditorView.LASSO) {
            final EditorView ev = a.ev;
            // select-mode chips: rectangle / ellipse / freehand
            String[] modes = {"مستطيل", "بيضاوي", "حر"};
            for (int i = 0; i < modes.length; i++) {
                final int idx = i;
                row3.addView(chip(modes[i], ev.selMode == i, new Runnable() {
                    public void run() { ev.selMode = idx;
                        // The selection mode index is saved under sel_mode, so it persists across
                        // sessions.
                        a.sp.edit().putInt("sel_mode", idx).apply(); buildContext(); } }));
            }
            row3.addView(sep());
            // touch-select mode: داخل فقط = strict, أي تماس = crossing
            row3.addView(chip("داخل فقط", !ev.selTouch, new Runnable() { public void run() { ev.selTouch = false; buildContext(); } }));
            row3.addView(chip("أي تماس", ev.selTouch, new Runnable() { public void run() { ev.selTouch = true; buildContext(); } }));
            row3.addView(sep());
            // drop the selection, stay in select
            row3.addView(chip("إلغاء التحديد", false, new Runnable() { public void run() {
                ev.clearSelection(); ev.invalidate(); } }));
            row3.addView(sep());
            snap(row3);                      // snap-to-grid toggle
            row3.addView(sep());
            // delete the selection behind an explicit chip
            row3.addView(chip("مسح المحدد", false, new Runnable() { public void run() {
                // An empty selection only shows a toast, so deleteSel is called only when
                // something is selected.
                if (ev.sel.isEmpty()) a.toast("مفيش حاجة محددة");
                else ev.deleteSel(); } }));
            mirror(row3); return;
        }

        // The shape tool shows shape kinds from SH_NAMES, a fill toggle, the width stepper and snap.
        if (ctx == EditorView.SHAPE) {
            // shape kind chips
            for (int i = 0; i < EditorActivity.SH_NAMES.length; i++) {
                final int si = i;
                row3.addView(chip(EditorActivity.SH_NAMES[i], a.vIndex(EditorView.SHAPE) == i, new Runnable() { public void run() { a.vSet(EditorView.SHAPE, si); a.refresh(); } }));
            }
            row3.addView(sep());
            // fill state
            row3.addView(chip("بدون تعبئة", a.ev.shapeFill == 0, new Runnable() { public void run() { fill(0); } }));
            // The fill chip always sets the same fixed colour; fill state is read as shapeFill !=
            // 0.
            row3.addView(chip("تعبئة", a.ev.shapeFill != 0, new Runnable() { public void run() { fill(0xffbfdbfe); } }));
            row3.addView(sep());
            stepper(row3, EditorView.SHAPE);
            row3.addView(sep());
            snap(row3);                      // snap-to-grid toggle
            mirror(row3); return;
        }

        final int tool = ctx;
        // variant chips for tools that have them
        if (a.hasVariants(tool)) { String[] vn = a.vNames(tool);
            for (int i = 0; i < vn.length; i++) { final int vi = i;
                row3.addView(chip(vn[i], a.vIndex(tool) == i, new Runnable() { public void run() { a.vSet(tool, vi); a.refresh(); } })); }
            row3.addView(sep());
        }
        stepper(row3, tool);
        // Only the pen and the marker get a chip that switches to the shapes tool, with underline
        // mode cleared.
        if (tool == EditorView.PEN || tool == EditorView.HL) {
            row3.addView(sep());
            // switch to the shapes tool
            row3.addView(chip("أشكال", false, new Runnable() { public void run() {
                    a.ev.underlineMode = false; a.ev.tool = EditorView.SHAPE; a.ev.clearSelection(); a.refresh(); } }));
        }
        mirror(row3);
    }
    TextView chip(String label, boolean active, final Runnable run) {
        // Active chips get white text on the blue accent; inactive ones use the normal button
        // colours.
        TextView t = Ui.text(a, label, 13, active ? 0xffffffff : ICON, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), 0, dp(14), 0);
        t.setBackground(box(active ? BLUE : BTN, active ? BLUE_LINE : SEP, 18));
        t.setClickable(true);
        Ui.pressScale(t);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { run.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36));
        lp.setMargins(dp(3), 0, dp(3), 0);
        t.setLayoutParams(lp);
        return t;
    }

    // hairline separator between button groups
    View sep() {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        // The separator is a 1 px-wide (or wider) 24 dp bar with 6 dp on each side. FadeScroll
        // skips anything under dp(4) wide when finding edges, so separators never decide the fade.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(24));
        lp.setMargins(dp(6), 0, dp(6), 0);
        v.setLayoutParams(lp);
        return v;
    }

    // === zoom level menu ===
    void zoomMenu(View anchor) {
        // The item index from the menu selects the entry in levels, so the labels and values must
        // stay in the same order.
        final int[] levels = {50, 75, 100, 125, 150, 200, 300};
        String[] labels = new String[levels.length];
        for (int i = 0; i < levels.length; i++) labels[i] = levels[i] + "%";
        MenuSheet.items(a, "التكبير", labels, anchor, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) { a.ev.setZoomPct(levels[which]); syncZoom(); } });
    }
    /**
     * Shows the EditorView's zoom rounded to a whole percent; zoomText is null until build() runs.
     */
    void syncZoom() { if (zoomText != null) zoomText.setText(Math.round(a.ev.zoomPct()) + "%"); }
    /**
     * The ruler angle builds up with no wrap-around, so repeated steps can go past 360°.
     */
    void angle(int deg) { a.ev.rulerAngle += (float) Math.toRadians(deg); buildContext(); }
    void fill(int color) {
        a.ev.shapeFill = color;
        // Shape fill is saved under shape_fill, and row 3 is rebuilt so the fill chips show the
        // new state.
        a.sp.edit().putInt("shape_fill", color).apply();
        buildContext();
    }

    // === sync all stateful bits (tool active highlight, undo/redo dim, title, context style) ===
    void sync() {
        // A tool shows as active only when it is the current tool and the ruler is off, matching
        // how buildContext gives the ruler priority.
        for (Map.Entry<Integer, View> e : toolBox.entrySet()) {
            boolean on = e.getKey() == a.ev.tool && !a.ev.rulerOn;
            e.getValue().setBackground(on ? box(BLUE, BLUE_LINE, 14) : null);
            // retint the tool glyph: white on blue if active, else icon grey
            Glyph g = toolGlyph.get(e.getKey());
            // Whenever the activity returns a glyph name for the tool, that glyph replaces the
            // current one before it is tinted.
            String swap = a.railGlyphName(e.getKey(), null);
            if (swap != null) g.setName(swap);                 // the activity may swap the glyph per tool
            g.setTint(on ? 0xffffffff : ICON);
        }
        if (underBtn != null) underBtn.setBackground(a.ev.tool == EditorView.SHAPE && a.ev.underlineMode ? box(BLUE, BLUE_LINE, 14) : null);
        if (rulerBtn != null) rulerBtn.setBackground(a.ev.rulerOn ? box(BLUE, BLUE_LINE, 14) : null);
        if (titleText != null) titleText.setText(a.nb.title);
        // Undo and redo are dimmed to 30% when nothing is available, and stay clickable.
        if (a.undoB != null) a.undoB.setAlpha(a.ev.canUndo() ? 1f : 0.3f);
        if (a.redoB != null) a.redoB.setAlpha(a.ev.canRedo() ? 1f : 0.3f);
        syncZoom();
        // Ends with buildContext, so every sync also rebuilds row 3 and applies styleOpen.
        buildContext();   // rebuild row 3
    }

    // reverses the row order so the rows read right to left
    static boolean mirrorOn = true;

    /** A horizontal scroller that fades out the edges where content is hidden. */
    final class FadeScroll extends HorizontalScrollView {
        /**
         * Reused for both edge gradients; only its shader changes per draw.
         */
        final Paint paint = new Paint();
        boolean rounded = true;
        final int fade;

        /**
         * Default constructor for toolbar rows; fades into the row colour.
         */
        FadeScroll(EditorBar bar, Context context) { this(context, ROW); }

        /**
         * Fill-viewport lets anchorEnd right-align short content; turning off overscroll keeps the
         * fades from fighting with an edge glow.
         */
        FadeScroll(Context context, int fade) {
            super(context);
            this.fade = fade;
            setFillViewport(true);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        /**
         * Children are clipped to the span of items that are fully in view, so items cut off at an
         * edge are not drawn. The rounded fades are then painted over both edges.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            int h = getHeight();
            int visL = visL();
            int visR = visR();
            // children only inside the fully visible span
            canvas.save();
            canvas.clipRect(visL, 0, visR, h);
            super.dispatchDraw(canvas);
            canvas.restore();
            int fadeW = EditorBar.this.dp(36);
            canvas.save();
            if (rounded) {
                Path clip = new Path();
                // Drawing coordinates are in scrolled content space, so the rounded clip follows
                // getScrollX; its 16 dp radius matches box(…, 16).
                clip.addRoundRect(new RectF(getScrollX(), 0f, getScrollX() + getWidth(), h),
                        EditorBar.this.dp(16), EditorBar.this.dp(16), Path.Direction.CW);
                canvas.clipPath(clip);
            }
            if (hidesStart()) {
                float x0 = visL, x1 = visL + fadeW;
                // Masking fade with 0xffffff keeps the colour but drops the alpha to zero, so each
                // band goes from opaque at the edge to transparent 36 dp inward.
                paint.setShader(new LinearGradient(x0, 0f, x1, 0f, fade, fade & 0xffffff, Shader.TileMode.CLAMP));
                canvas.drawRect(x0, 0f, x1, h, paint);
            }
            if (hidesEnd()) {
                float x0 = visR - fadeW, x1 = visR;
                paint.setShader(new LinearGradient(x0, 0f, x1, 0f, fade & 0xffffff, fade, Shader.TileMode.CLAMP));
                canvas.drawRect(x0, 0f, x1, h, paint);
            }
            canvas.restore();
        }

        /**
         * Content counts as hidden past the right edge when the viewport ends more than 1 px
         * before the child's width, which absorbs rounding.
         */
        boolean hidesEnd() {
            View child = getChildAt(0);
            return child != null && getScrollX() + getWidth() < child.getWidth() - 1;
        }

        boolean hidesStart() { return getScrollX() > 0; }

        /**
         * The fades depend on the scroll position, so each scroll step forces a redraw.
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            invalidate();
        }

        // left edge of the first child that is fully in view
        int visL() {
            // Worked example: scrollX 100 with visible children starting at 60, 110 and 160
            // returns 110. If none starts inside, the result is the viewport's right edge and
            // nothing is drawn. Without a hidden start, the plain left edge is used.
            int scrollX = getScrollX();
            int left = getWidth() + scrollX;
            if (hidesStart() && getChildAt(0) instanceof ViewGroup) {
                ViewGroup inner = (ViewGroup) getChildAt(0);
                for (int i = 0; i < inner.getChildCount(); i++) {
                    View c = inner.getChildAt(i);
                    if (c.getVisibility() != View.GONE && c.getWidth() > EditorBar.this.dp(4)
                            && c.getLeft() >= scrollX)
                        left = Math.min(left, c.getLeft());
                }
                return left;
            }
            return scrollX;
        }

        // right edge of the last child that is fully in view
        int visR() {
            // Worked example: width 300 and scrollX 100 give a right edge of 400; children ending
            // at 350 and 420 return 350. scrollX serves as the running maximum, so with no fully
            // visible child it returns the left edge and nothing is drawn.
            int scrollX = getScrollX();
            int right = getWidth() + scrollX;
            if (hidesEnd() && getChildAt(0) instanceof ViewGroup) {
                ViewGroup inner = (ViewGroup) getChildAt(0);
                for (int i = 0; i < inner.getChildCount(); i++) {
                    View c = inner.getChildAt(i);
                    if (c.getVisibility() != View.GONE && c.getWidth() > EditorBar.this.dp(4)
                            && c.getRight() <= right)
                        scrollX = Math.max(scrollX, c.getRight());
                }
                return scrollX;
            }
            return right;
        }
    }
}
