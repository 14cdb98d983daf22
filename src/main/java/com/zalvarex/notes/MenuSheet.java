/*
 * Builds icon menus as a full-screen translucent Dialog. items() turns a plain string array into a
 * single group of rows, picks each icon with glyphFor, and reports clicks by index. show() lays
 * out groups of Row into a vertical box. On screens at least 600dp wide that have an anchor, the
 * box floats beside the anchor with a rotated square pointing at it. Otherwise the box sits inside
 * a height-capped ScrollView pinned to the bottom. A transparent root dismisses the dialog on taps
 * outside the rows, and a runnable posted after layout moves the dropdown on screen and plays the
 * entrance slide.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** قوائم بأيقونات: بطاقة سفلية على الشاشات الضيقة، وقائمة منسدلة عائمة قرب الزر على الشاشات العريضة. */
final class MenuSheet {
  /** صف قائمة: أيقونة + تسمية (+ مفتاح إن وُجد) — أو ترويسة لو glyph == null. */
  static final class Row {
    /**
     * A null glyph marks a header row, which show() draws as muted text with no click handler.
     */
    final String glyph, label;
    Runnable run;
    boolean toggle, on, danger;
    Row(String g, String label, Runnable r) { this.glyph = g; this.label = label; this.run = r; }
    /**
     * The builder methods return this so they chain, for example new Row(g, l,
     * r).danger().toggle(true).
     */
    Row danger() { danger = true; return this; }
    Row toggle(boolean on) { toggle = true; this.on = on; return this; }
  }
  /**
   * Copies the varargs into a new list so that one call yields one section for show().
   */
  static List<Row> group(Row... rows) { ArrayList<Row> g = new ArrayList<>(); for (Row r : rows) g.add(r); return g; }
  static Row header(String t) { return new Row(null, t, null); }

  /** قائمة من خيارات نصية: النقر ينادي cb بفهرس الخيار. */
  static Dialog items(final Activity a, final String title, final String[] options, final View anchor,
                    final DialogInterface.OnClickListener cb) {
    ArrayList<Row> rows = new ArrayList<>();
    for (int i = 0; i < options.length; i++) {
      final int idx = i;
      // idx is captured per iteration so each row reports its own position, and cb always receives
      // null as its dialog argument.
      Row r = new Row(glyphFor(options[i]), options[i], new Runnable() {
        @Override public void run() { cb.onClick(null, idx); }
      });
      // Any option whose text contains the delete word is tinted red.
      if (options[i].contains("حذف")) r.danger();
      rows.add(r);
    }
    List<List<Row>> groups = new ArrayList<>(); groups.add(rows);
    return show(a, title, groups, anchor);
  }

  /** groups: أقسام (كل قسم صفوفٌ) مفصولة بفواصل رقيقة. */
  static Dialog show(final Activity a, String title, final List<List<Row>> groups, View anchor) {
    // The translucent no-title theme, together with the full-size window layout below, lets the
    // dialog cover the whole screen with a transparent backdrop.
    final Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
    final float d = a.getResources().getDisplayMetrics().density;
    // For example, a 600dp-wide tablet qualifies, while a 411dp phone always gets the bottom sheet
    // even if an anchor is passed.
    boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;
    // على الشاشات العريضة تتحوّل لقائمة منسدلة عائمة قرب الزر.
    final boolean dropdown = wide && anchor != null;

    final LinearLayout box = Ui.vbox(a); Ui.rtl(box);
    box.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 10));
    if (dropdown) box.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 20, a));
    else {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(Ui.SURFACE);
      // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
      // corners are rounded. At density 3 that is 84px, and the bottom edge stays square against
      // the screen edge.
      float r = 28 * d; bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
      box.setBackground(bg);
      // The grip bar is added only for the bottom sheet, never for the dropdown.
      View grip = new View(a); grip.setBackground(Ui.round(Ui.LINE, 3, a));
      LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 5));
      gp.gravity = Gravity.CENTER_HORIZONTAL; gp.setMargins(0, Ui.dp(a, 4), 0, Ui.dp(a, 8));
      box.addView(grip, gp);
    }
    box.setElevation(Ui.dp(a, 12));

    if (title != null) {
      TextView t = Ui.text(a, title, 13, Ui.MUTED, true); t.setGravity(Gravity.RIGHT);
      t.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 6)); box.addView(t);
    }
    for (int g = 0; g < groups.size(); g++) {
      // A divider precedes every group except the first, and also the first group when a title is
      // drawn above it.
      if (g > 0 || title != null) {
        View sep = new View(a); sep.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
        sp.setMargins(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4)); box.addView(sep, sp);
      }
      for (final Row row : groups.get(g)) {
        if (row.glyph == null) { // ترويسة
          TextView t = Ui.text(a, row.label, 11, Ui.MUTED, true); t.setGravity(Gravity.RIGHT);
          t.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 2)); box.addView(t);
          continue;
        }
        LinearLayout ir = Ui.hbox(a); Ui.rtl(ir); ir.setGravity(Gravity.CENTER_VERTICAL);
        ir.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0);
        Glyph ic = new Glyph(a, row.glyph, 22); ic.setTint(row.danger ? 0xFFD64545 : Ui.INK); ir.addView(ic);
        TextView lab = Ui.text(a, row.label, 15, row.danger ? 0xFFD64545 : Ui.INK, false);
        // A width of 0 with weight 1 makes the label fill the space between the icon and an
        // optional toggle.
        lab.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(a, 14), 0, Ui.dp(a, 14), 0); ir.addView(lab, lp);
        if (row.toggle) ir.addView(new Toggle(a, row.on), new LinearLayout.LayoutParams(Ui.dp(a, 38), Ui.dp(a, 22)));
        ir.setClickable(true); Ui.ripple(ir, 0, 12, a);
        ir.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
          // The dialog is dismissed before the action runs, so the action can open another dialog
          // without stacking on this one.
          dlg.dismiss(); if (row.run != null) row.run.run(); } });
        box.addView(ir, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 52)));
      }
    }

    final FrameLayout root = new FrameLayout(a); root.setBackgroundColor(0x00000000);
    // Rows are clickable and consume their taps, so only taps on the empty backdrop reach this
    // listener.
    root.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
    View animView;
    if (dropdown) {
      // قائمة منسدلة عائمة قرب الزر.
      int[] loc = new int[2]; anchor.getLocationOnScreen(loc);
      // The box is not yet attached, so an unspecified measure gives its natural width before
      // placement.
      box.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      // The width is clamped between 200dp and 300dp. A 150dp natural width plus 8 becomes 200dp,
      // and 320dp becomes 300dp.
      int dw = Math.max(Ui.dp(a, 200), Math.min(Ui.dp(a, 300), box.getMeasuredWidth() + Ui.dp(a, 8)));
      // When the anchor's center lies in the left half of the screen, the menu goes to the
      // anchor's right; otherwise it goes to its left. For example, on a 1600px screen an anchor
      // centered at 300px yields right.
      boolean right = (loc[0] + anchor.getWidth() / 2) < a.getResources().getDisplayMetrics().widthPixels / 2;
      FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(dw, WRAP_CONTENT);
      // The menu starts 20dp above the anchor's top and 14dp away from its side.
      int gap = Ui.dp(a, 14); int top = loc[1] - Ui.dp(a, 20); int left = right ? loc[0] + anchor.getWidth() + gap : loc[0] - gap - dw;
      // Only a left-placed menu is kept 8dp inside the screen edge, and the top is never closer
      // than 12dp to the top of the screen.
      lp2.leftMargin = right ? left : Math.max(Ui.dp(a, 8), left); lp2.topMargin = Math.max(Ui.dp(a, 12), top);
      root.addView(box, lp2);
      // مثلث يربط القائمة بالزر.
      View arrow = new View(a); GradientDrawable aw = new GradientDrawable(); aw.setColor(Ui.SURFACE);
      aw.setStroke(Math.max(1, Ui.dp(a, 1)), Ui.LINE); arrow.setBackground(aw); arrow.setRotation(45);
      int aSize = Ui.dp(a, 12); FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(aSize, aSize);
      // This reduces to the anchor's vertical center minus half the arrow, so the arrow stays
      // level with the anchor even after topMargin was clamped.
      int ay = lp2.topMargin + (loc[1] + anchor.getHeight() / 2 - lp2.topMargin) - aSize / 2;
      // The arrow is centered on the menu edge that faces the anchor.
      alp.topMargin = ay; alp.leftMargin = (right ? lp2.leftMargin : lp2.leftMargin + dw) - aSize / 2;
      root.addView(arrow, alp);
      // Bringing the box to the front hides the inner half of the rotated square, so only a
      // triangle shows.
      box.bringToFront();
      box.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 20, a));
      animView = box;
    } else {
      // المحتوى العالي يُمرَّر داخل ScrollView مع حدّ ارتفاع.
      final ScrollView sv = new ScrollView(a); sv.setBackground(box.getBackground()); box.setBackground(null);
      sv.addView(box, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); sv.setVerticalScrollBarEnabled(false);
      // For example, a 2000px-tall screen gives a cap of 1700px.
      final int maxH = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.85f);
      final FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams(
        Math.min(a.getResources().getDisplayMetrics().widthPixels, Ui.dp(a, 520)), WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      root.addView(sv, svlp);
      box.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
          // The height is set only once the content exceeds the cap; shorter content keeps
          // wrap_content. For example, 2000px of content becomes a 1700px scrollable sheet.
          int contentH = b - t; int target = Math.min(maxH, contentH);
          ViewGroup.LayoutParams cur = sv.getLayoutParams(); // لا تُعيَّن لو لم تتغيّر.
          if (cur.height != target && contentH > maxH) { cur.height = maxH; sv.setLayoutParams(cur); }
        }
      });
      animView = sv;
    }
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); dlg.setContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    Window w = dlg.getWindow(); w.setBackgroundDrawable(new ColorDrawable(0));
    // ADJUST_NOTHING stops an open keyboard from resizing or shifting the menu.
    w.setLayout(MATCH_PARENT, MATCH_PARENT);  w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    dlg.show();
    // المنسدلة تنزلق قليلاً؛ السفلية من الأسفل — عبر ترجمة لا ارتفاع.
    final View ANIM = animView;
    // The box stays invisible until this runnable runs after layout, so it never flashes at its
    // unadjusted position.
    box.setAlpha(0); box.post(new Runnable() { @Override public void run() {
      // بعد قياس الارتفاع الحقيقي: إن عبرت المنسدلة الحافة السفلية تُرفع.
      if (box.getLayoutParams() instanceof FrameLayout.LayoutParams) {
        FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) box.getLayoutParams();
        if (bp.gravity != Gravity.BOTTOM) {
          // If the menu's bottom passes the screen height minus 12dp, it moves up by the overflow
          // but not above 12dp. For example, with topMargin 900, height 800 and limit 1576, the
          // bottom is 1700 and topMargin becomes 776.
          int bottom = bp.topMargin + box.getHeight(); int screenH = a.getResources().getDisplayMetrics().heightPixels - Ui.dp(a, 12);
          if (bottom > screenH) { bp.topMargin = Math.max(Ui.dp(a, 12), bp.topMargin - (bottom - screenH)); box.setLayoutParams(bp); }
        }
      }
      // The sheet slides up from its full height, at least 1px; the dropdown slides only 12dp,
      // which is 24px at density 2.
      float dist = ANIM != box ? Math.max(ANIM.getHeight(), 1) : 12f * d;
      ANIM.setTranslationY(dist); box.setAlpha(1);
      ObjectAnimator o = ObjectAnimator.ofFloat(ANIM, View.TRANSLATION_Y, dist, 0);
      o.setDuration(180); o.setInterpolator(new DecelerateInterpolator()); o.start();
      // The scrim call uses the same 180 ms as the slide so both animations finish together.
      ToolSheet.scrimIn(root, 180);
    } });
    return dlg;
  }

  /**
   * The first matching substring wins, so the order of the checks decides the icon, and any text
   * with no match falls back to page.
   */
  static String glyphFor(String o) {
    if (o.contains("تذكير") || o.contains("التذكيرات")) return "bell";
    if (o.contains("الإعدادات")) return "gear";
    if (o.contains("تسمية")) return "rename";
    if (o.contains("حجم الورق")) return "paper";
    if (o.contains("ضبط التكبير")) return "zoom";
    if (o.contains("إضافة صفحة") || o.contains("صفحة جديدة")) return "pageadd";
    if (o.contains("تصدير صور")) return "images";
    if (o.contains("بحث")) return "ink";
    if (o.contains("حذف")) return "close";
    if (o.contains("بحث")) return "search";
    if (o.contains("وسوم")) return "tag";
    if (o.contains("إشارة") || o.contains("الإشارات")) return "star";
    if (o.contains("تسجيل") || o.contains("التسجيلات")) return "mic";
    if (o.contains("صورة") || o.contains("صور")) return "image";
    if (o.contains("PDF") || o.contains("تصدير") || o.contains("حفظ نسخة")) return "share";
    if (o.contains("لوحة")) return "grid";
    if (o.contains("قالب") || o.contains("لون")) return "layers";
    if (o.contains("نسخ") || o.contains("استعادة") || o.contains("استيراد") || o.contains("فتح")) return "folder";
    if (o.contains("جديد") || o.contains("إضافة") || o.contains("ملصق")) return "plus";
    if (o.contains("تسمية") || o.contains("الإعدادات") || o.contains("ورق")) return "text";
    if (o.contains("تكبير")) return "search";
    return "page";
  }

  /** مفتاح تشغيل/إيقاف مستدير الحواف. */
  static final class Toggle extends View {
    boolean on; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Toggle(Context c, boolean on) { super(c); this.on = on; }
    @Override protected void onDraw(Canvas cv) {
      float w = getWidth(), h = getHeight(); p.setStyle(Paint.Style.FILL);
      // A corner radius of half the height turns the rectangle into a pill, filled with PRIMARY
      // when on and LINE when off.
      p.setColor(on ? Ui.PRIMARY : Ui.LINE); cv.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
      // The knob radius is 0.36 of the height, which is about 7.9px for h of 22px. It sits against
      // the right end when on and the left end when off.
      p.setColor(0xFFFFFFFF); float r = h / 2 - h * 0.14f;
      float cx = on ? w - h / 2 : h / 2; cv.drawCircle(cx, h / 2, r, p);
    }
  }
}
