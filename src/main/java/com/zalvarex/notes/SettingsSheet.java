/*
 * Builds the editor's settings sheet, its measurement dialog and the toolbar editor entirely in
 * code, as static helpers on top of Ui, EditorBar, ToolSheet and Perf. show assembles a bottom
 * panel from cards whose rows come from segmented, sliderRow and toggleRow. Each row reports a
 * choice through a callback that writes an EditorActivity field and its SharedPreferences key.
 * Long-pressing the sheet title opens diag, and the toolbar row opens toolsDialog, which edits
 * copies of the saved order and hidden set and persists every change through applyRow. Toggle is a
 * self-drawn switch whose thumb position ObjectAnimator drives through getT and setT.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Settings sheet and related dialogs: the sliding bottom panel (input, palm
 * rejection, handwriting, and the toolbar/row editor) plus the on-device
 * writing measurement dialog.
 */
final class SettingsSheet {

    /**
     * Persists the toolbar order and hidden set, then redraws the second row only when the editor
     * already has a bar; with bar null the change is only stored.
     */
    static void applyRow(EditorActivity editorActivity, List<String> order, Set<String> hidden) {
        EditorBar.saveRow(editorActivity, order, hidden);
        if (editorActivity.bar != null) editorActivity.bar.rebuildRow2();
    }

    /**
     * Builds a 34 by 44 dp tap target for a move arrow; disabled only changes the colour to
     * Ui.LINE and the view stays clickable, so go must guard the list ends itself.
     */
    static TextView arrowBtn(Context c, String glyph, boolean disabled, Runnable go) {
        TextView b = Ui.text(
                c, glyph, 13, disabled ? Ui.LINE : Ui.MUTED, true);
        b.setGravity(Gravity.CENTER);
        // Pins left-to-right text direction so the arrow glyph is laid out the same inside the
        // right-to-left panels.
        b.setTextDirection(View.TEXT_DIRECTION_LTR);
        b.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(c, 34), Ui.dp(c, 44)));
        b.setClickable(true);
        b.setOnClickListener(v -> go.run());
        return b;
    }

    /**
     * Rounded card container with 14 dp side and 4 dp vertical padding; each settings section puts
     * its rows inside one of these.
     */
    static LinearLayout card(Context c) {
        LinearLayout l = Ui.vbox(c);
        l.setBackground(Ui.round(Ui.SURFACE_ALT, 16, c));
        l.setPadding(Ui.dp(c, 14), Ui.dp(c, 4),
                Ui.dp(c, 14), Ui.dp(c, 4));
        return l;
    }

    /**
     * Shows the on-device writing latency measurements with share and reset
     * actions. Opened by long-pressing the settings title.
     *
     * @param editorActivity the owning editor, used as the window context
     */
    static Dialog diag(EditorActivity editorActivity) {
        Dialog d = new Dialog(editorActivity);
        LinearLayout panel = Ui.vbox(editorActivity);
        Ui.rtl(panel);
        int pad = Ui.dp(editorActivity, 18);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(Ui.round(Ui.SURFACE, 16, editorActivity));

        panel.addView(label(editorActivity, "قياس الكتابة على الجهاز",
                18, Ui.INK, true));
        // Headline number, replaced by a dash until something was measured.
        final TextView hero = Ui.text(editorActivity, Perf.hasNumbers()
                        ? Perf.headlineText() : "— ms", 40, Ui.PRIMARY, true);
        // Numbers with units read left to right, so the text direction is pinned to LTR while
        // gravity keeps the text on the right edge of the RTL panel.
        hero.setTextDirection(View.TEXT_DIRECTION_LTR);
        hero.setGravity(Gravity.RIGHT);
        hero.setPadding(0, Ui.dp(editorActivity, 10), 0, 0);
        panel.addView(hero);
        panel.addView(label(editorActivity,
                "من لمس القلم لأول حبر، p95 على الخطوط بعد أول خط",
                11, Ui.MUTED, false));
        panel.addView(label(editorActivity,
                "الأرضية على الجهاز ده = انتظار الفريم ("
                        + fmt(Perf.budgetMs())
                        + ")، مفيش أمل تحت كده",
                11, Ui.MUTED, false));

        // Locale.US keeps ASCII digits and a dot decimal separator in every stat whatever the
        // device locale, matching fmt; for example Perf.hz() of 119.8 prints "120 Hz" with %.0f.
        Locale us = Locale.US;
        panel.addView(statRow(editorActivity, "معدل تحديث الشاشة",
                String.format(us, "%.0f Hz", Perf.hz())));
        panel.addView(statRow(editorActivity, "أسوأ خط بعد الأول",
                fmt(Perf.restWorstFirst())));
        panel.addView(statRow(editorActivity, "متوسط الخطوط بعد الأول",
                fmt(Perf.restMeanFirst())));
        panel.addView(statRow(editorActivity, "منها رسم الفريم الأول",
                fmt(Perf.restMeanFirstDraw())));
        panel.addView(statRow(editorActivity, "أول خط في الجلسة",
                fmt(Perf.firstStrokeFirstMs())));
        panel.addView(statRow(editorActivity, "متوسط زمن الفريم",
                fmt(Perf.restMeanFrame())));
        panel.addView(statRow(editorActivity, "متوسط p95 للفريم",
                fmt(Perf.restMeanP95Frame())));
        // Pixel counts switch units at one million: 2,350,000 prints "2.4 Mpx", while 480,000
        // prints "480 kpx".
        double px = Perf.restMeanPx();
        panel.addView(statRow(editorActivity, "بكسلات أعيد رسمها في الفريم",
                px >= 1e6
                        ? String.format(us, "%.1f Mpx", px / 1e6)
                        : String.format(us, "%.0f kpx", px / 1000.0)));
        panel.addView(statRow(editorActivity, "أطول وقفة في أول خط",
                fmt(Perf.firstStrokeGapMs())));
        panel.addView(statRow(editorActivity, "وقفات طويلة في الخط",
                String.format(us, "%.1f", Perf.restHitchesPerStroke())));
        panel.addView(label(editorActivity,
                "التفاصيل الكاملة في «شارك التقرير»، والقياس محلي على الجهاز.",
                11, Ui.MUTED, false));

        // Share and reset sit in one row, separated by a fixed 28 dp spacer.
        LinearLayout actions = Ui.hbox(editorActivity);
        TextView share = Ui.text(editorActivity, "شارك التقرير",
                13, Ui.PRIMARY, true);
        share.setPadding(0, Ui.dp(editorActivity, 14), 0, Ui.dp(editorActivity, 6));
        share.setClickable(true);
        share.setOnClickListener(v -> {
            // Sends the full Perf.report text as plain text through the system chooser, so any app
            // accepting ACTION_SEND text can receive it.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "دفتري - تقرير قياس الكتابة");
            send.putExtra(Intent.EXTRA_TEXT, Perf.report());
            editorActivity.startActivity(Intent.createChooser(send, "شارك التقرير"));
        });
        TextView reset = Ui.text(editorActivity, "تصفير", 13, Ui.MUTED, false);
        reset.setPadding(Ui.dp(editorActivity, 20), Ui.dp(editorActivity, 14),
                0, Ui.dp(editorActivity, 6));
        reset.setClickable(true);
        reset.setOnClickListener(v -> {
            // Only the headline is refreshed after a reset; the stat rows keep the values read
            // when the dialog was built until it is opened again.
            Perf.reset();
            hero.setText(Perf.hasNumbers() ? Perf.headlineText() : "— ms");
        });
        actions.addView(share);
        View spacer = new View(editorActivity);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(editorActivity, 28), 1));
        actions.addView(spacer);
        actions.addView(reset);
        panel.addView(actions);

        // The no-title feature must be requested before setContentView, because Android rejects
        // window features once content has been added; keep this order.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(panel);
        d.show();
        return d;
    }

    /**
     * Fixed one-decimal milliseconds in US locale, so 16.666 gives "16.7 ms".
     */
    static String fmt(double v) {
        return String.format(Locale.US, "%.1f ms", v);
    }

    /**
     * Adds a full-width 1 px divider line in Ui.LINE between the rows of a card.
     */
    static void gap(LinearLayout panel) {
        View div = new View(panel.getContext());
        div.setBackgroundColor(Ui.LINE);
        panel.addView(div, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
    }

    /**
     * Right-aligns the text so labels line up with the right edge of the RTL layouts.
     */
    static TextView label(Context c, String s, float sp, int color, boolean bold) {
        TextView me = Ui.text(c, s, sp, color, bold);
        me.setGravity(Gravity.RIGHT);
        return me;
    }

    /**
     * Full-width, wrap-height params with 6 dp top and bottom margins; every call returns a new
     * instance, so each header and card gets its own.
     */
    static LinearLayout.LayoutParams sectionGap(Context c) {
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(c, 6), 0, Ui.dp(c, 6));
        return lp;
    }

    /**
     * Builds a titled segmented control; current is the index highlighted at first, and a value
     * outside 0 to options.length-1 leaves no segment highlighted.
     */
    static View segmented(Context c, String title, String[] options,
                          int current, Consumer<Integer> pick) {
        LinearLayout box = Ui.vbox(c);
        box.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 12));
        box.addView(label(c, title, 15, Ui.INK, false));
        LinearLayout seg = Ui.hbox(c);
        seg.setBackground(Ui.round(Ui.LINE, 12, c));
        seg.setPadding(Ui.dp(c, 3), Ui.dp(c, 3),
                Ui.dp(c, 3), Ui.dp(c, 3));
        // segs is captured by every click listener so that any one segment can restyle all of
        // them.
        TextView[] segs = new TextView[options.length];
        for (int i = 0; i < options.length; i++) {
            final int k = i;
            TextView t = Ui.text(c, options[i], 13,
                    i == current ? Ui.PRIMARY : Ui.MUTED, i == current);
            t.setGravity(Gravity.CENTER);
            t.setBackground(i == current
                    ? Ui.round(Ui.SURFACE, 9, c) : null);
            t.setClickable(true);
            segs[i] = t;
            // A tap restyles every segment, giving the tapped one the surface background and bold
            // face, and only then hands its index to pick; tapping the already selected segment
            // still calls pick.
            t.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                for (int j = 0; j < segs.length; j++) {
                    boolean on = j == k;
                    segs[j].setTextColor(on ? Ui.PRIMARY : Ui.MUTED);
                    segs[j].setTypeface(Ui.face(on));
                    segs[j].setBackground(
                            on ? Ui.round(Ui.SURFACE, 9, c) : null);
                }
                pick.accept(k);
            });
            // Zero width with weight 1 splits the bar equally among the options, each 36 dp tall.
            seg.addView(t, new LinearLayout.LayoutParams(
                    0, Ui.dp(c, 36), 1));
        }
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(c, 8), 0, 0);
        box.addView(seg, lp);
        return box;
    }

    static Dialog show(EditorActivity editorActivity) {
        // The translucent no-title theme lets the sheet float over the editor while the editor
        // stays visible behind it.
        android.app.Dialog d = new android.app.Dialog(
                editorActivity, android.R.style.Theme_Translucent_NoTitleBar);
        DisplayMetrics dm = editorActivity.getResources().getDisplayMetrics();
        FrameLayout root = new FrameLayout(editorActivity);
        root.setBackgroundColor(Color.TRANSPARENT);
        // A tap anywhere on the full-screen root outside the panel hands the dialog and root to
        // ToolSheet.close.
        root.setOnClickListener(v -> ToolSheet.close(d, root));

        LinearLayout panel = Ui.vbox(editorActivity);
        Ui.rtl(panel);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Ui.SURFACE);
        float sr = 28 * dm.density;
        // Corner radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners round at 28 dp and the bottom edge sits square against the
        // screen.
        g.setCornerRadii(
                new float[]{sr, sr, sr, sr, 0, 0, 0, 0});
        panel.setBackground(g);
        panel.setElevation(Ui.dp(editorActivity, 12));
        // A clickable panel consumes taps inside it, so they never reach root's listener and close
        // the sheet.
        panel.setClickable(true);
        int sp16 = Ui.dp(editorActivity, 16);
        panel.setPadding(sp16, Ui.dp(editorActivity, 6),
                sp16, Ui.dp(editorActivity, 12));
        // On screens at least 600 dp wide the sheet is capped at 520 dp and centred; narrower
        // screens get -1, match parent, for full width.
        int sheetW = editorActivity.getResources().getConfiguration()
                .screenWidthDp >= 600
                ? Ui.dp(editorActivity, 520) : -1;
        root.addView(panel, new FrameLayout.LayoutParams(
                sheetW, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        View handle = new View(editorActivity);
        handle.setBackground(
                Ui.round(Ui.LINE, 3, editorActivity));
        // The 40 by 5 dp handle sits centred in a 24 dp strip, and the strip rather than the thin
        // handle is what ToolSheet.attachDrag receives.
        FrameLayout hwrap = new FrameLayout(editorActivity);
        hwrap.addView(handle, new FrameLayout.LayoutParams(
                Ui.dp(editorActivity, 40), Ui.dp(editorActivity, 5),
                Gravity.CENTER));
        panel.addView(hwrap, new LinearLayout.LayoutParams(
                MATCH_PARENT, Ui.dp(editorActivity, 24)));
        ToolSheet.attachDrag(hwrap, panel, d, root);

        View titleView = label(
                editorActivity, "الإعدادات", 18, Ui.INK, true);
        // Returning true consumes the long press so no click follows; this is the only way into
        // diag from the sheet.
        titleView.setOnLongClickListener(v -> { diag(editorActivity); return true; });
        panel.addView(titleView,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout content = Ui.vbox(editorActivity);
        content.addView(label(
                editorActivity, "الكتابة باللمس", 13, Ui.MUTED, true),
                sectionGap(editorActivity));
        LinearLayout g1 = card(editorActivity);
        // Option index 1 means the finger draws as well as the pen, so setMode receives true for
        // that index and false for 0.
        g1.addView(segmented(editorActivity, "من يرسم على الصفحة؟",
                new String[]{"القلم فقط", "القلم والإصبع"},
                editorActivity.ev.fingerDraws ? 1 : 0,
                i -> editorActivity.setMode(i == 1)));
        g1.addView(label(editorActivity,
                "في «القلم فقط» الإصبع يحرّك الصفحة. في «القلم والإصبع» إصبعان "
                + "للتحريك.",
                11, Ui.MUTED, false));
        gap(g1);
        // The slider updates ev.stabilize on every user move but writes the "stabilize" preference
        // only when the drag ends; the int is widened to float for putFloat.
        g1.addView(sliderRow(editorActivity, "تثبيت الخط", " /100", 0, 100,
                Math.round(editorActivity.ev.stabilize),
                v -> editorActivity.ev.stabilize = v,
                v -> editorActivity.sp.edit().putFloat(
                        "stabilize", v).apply()));
        g1.addView(label(editorActivity,
                "صفر = الخط زي ما القلم رسمه بالظبط. فوق ٦٠ الخط يبان أنعم، بس "
                + "ممكن يتزحلق شوية لحظة ما ترفع القلم، لأن التنعيم بيحصل بعد "
                + "الرفع.",
                11, Ui.MUTED, false));
        g1.addView(new View(editorActivity), new LinearLayout.LayoutParams(
                MATCH_PARENT, Ui.dp(editorActivity, 10)));
        content.addView(g1, sectionGap(editorActivity));

        content.addView(label(
                editorActivity, "رفض الكف", 13, Ui.MUTED, true),
                sectionGap(editorActivity));
        LinearLayout g2 = card(editorActivity);
        // Palm size runs from 10 to 30, so the SeekBar runs from 0 to 20; a stored 18 opens at
        // progress 8.
        g2.addView(sliderRow(editorActivity,
                "حجم اللمسة المعتبرة كفًّا", " مم", 10, 30,
                Math.round(editorActivity.ev.palmMm),
                v -> editorActivity.ev.palmMm = v,
                v -> editorActivity.sp.edit().putFloat(
                        "palm_mm", v).apply()));
        g2.addView(label(editorActivity,
                "كلما صغر الرقم زادت الحساسية.",
                11, Ui.MUTED, false));
        g2.addView(new View(editorActivity), new LinearLayout.LayoutParams(
                MATCH_PARENT, Ui.dp(editorActivity, 10)));
        content.addView(g2, sectionGap(editorActivity));

        content.addView(label(
                editorActivity, "الكتابة والتعرف", 13,
                Ui.MUTED, true), sectionGap(editorActivity));
        LinearLayout g3 = card(editorActivity);
        // Unlike the sliders, this toggle writes the field and the "hl_straight" preference
        // together on every change.
        g3.addView(toggleRow(editorActivity,
                "تقويم الماركر في خط مستقيم",
                "يفرد خط الماركر عند رفع القلم",
                editorActivity.ev.hlStraight, v -> {
                    editorActivity.ev.hlStraight = v;
                    editorActivity.sp.edit().putBoolean(
                            "hl_straight", v).apply();
                }));
        gap(g3);
        // Index 0 maps to arabicMode true; the flag is stored under "hw_ar" right after being set.
        g3.addView(segmented(editorActivity,
                "لغة التعرف على الكتابة",
                new String[]{"عربي + أرقام",
                        "English + أرقام"},
                editorActivity.arabicMode ? 0 : 1,
                i -> {
                    editorActivity.arabicMode = i == 0;
                    editorActivity.sp.edit().putBoolean(
                            "hw_ar", editorActivity.arabicMode).apply();
                }));
        content.addView(g3, sectionGap(editorActivity));

        content.addView(label(
                editorActivity, "شريط الأدوات", 13, Ui.MUTED, true),
                sectionGap(editorActivity));
        LinearLayout g4 = card(editorActivity);
        LinearLayout orderRow = Ui.hbox(editorActivity);
        orderRow.setGravity(Gravity.CENTER_VERTICAL);
        // The whole row is the tap target that opens toolsDialog; the chevron icon only decorates
        // it.
        orderRow.setClickable(true);
        orderRow.setPadding(0, Ui.dp(editorActivity, 12),
                0, Ui.dp(editorActivity, 12));
        orderRow.addView(label(editorActivity,
                "ترتيب وإخفاء الأدوات", 15, Ui.INK, false),
                Ui.lpw(1));
        orderRow.addView(Ui.icon(
                editorActivity, "chev", 16, Ui.MUTED));
        orderRow.setOnClickListener(
                v -> toolsDialog(editorActivity));
        g4.addView(orderRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        g4.addView(label(editorActivity,
                "أي أداة تخفيها تفضل موجودة في «المزيد» بنفس الاسم، فمفيش "
                + "أداة تختفي من غير طريق.",
                11, Ui.MUTED, false));
        g4.addView(new View(editorActivity), new LinearLayout.LayoutParams(
                MATCH_PARENT, Ui.dp(editorActivity, 10)));
        content.addView(g4, sectionGap(editorActivity));

        // The sections scroll inside the sheet while the handle and title stay fixed above them.
        ScrollView sv = new ScrollView(editorActivity);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(content);
        panel.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // root fills the window, and the window is made transparent and full size, so root covers
        // the whole screen and catches the outside taps.
        d.setContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setLayout(MATCH_PARENT, MATCH_PARENT);
        d.show();

        // The panel stays invisible until laid out; post runs after layout, when getHeight is
        // known, so it starts one full height below its place and slides up over 240 ms while
        // ToolSheet.scrimIn runs on root for the same time. Math.max keeps the offset at least 1
        // px if the height is still zero.
        panel.setAlpha(0f);
        panel.post(() -> {
            float h = Math.max(panel.getHeight(), 1);
            panel.setTranslationY(h);
            panel.setAlpha(1f);
            ObjectAnimator up = ObjectAnimator.ofFloat(
                    panel, View.TRANSLATION_Y, h, 0f);
            up.setDuration(240);
            up.setInterpolator(ToolSheet.FAST_OUT_SLOW_IN);
            up.start();
            ToolSheet.scrimIn(root, 240);
        });
        return d;
    }

    /**
     * Builds a titled SeekBar whose value runs from min to max by storing progress as value minus
     * min. live gets each value the user drags to, commit gets the final value once when the touch
     * ends, so callers keep quick updates in live and persistence in commit.
     */
    static View sliderRow(Context c, String title, String unit, int min,
                          int max, int current, IntConsumer live,
                          IntConsumer commit) {
        LinearLayout box = Ui.vbox(c);
        box.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 8));
        LinearLayout top = Ui.hbox(c);
        top.addView(label(c, title, 15, Ui.INK, false),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView val = Ui.text(c, current + unit, 13,
                Ui.PRIMARY, true);
        top.addView(val);
        box.addView(top);
        SeekBar bar = Ui.tint(new SeekBar(c));
        bar.setMax(max - min);
        bar.setProgress(current - min);
        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(
                            SeekBar sb, int p, boolean user) {
                        // The label follows every change, programmatic ones included, but live
                        // runs only when the user moved the thumb.
                        val.setText((p + min) + unit);
                        if (user) live.accept(p + min);
                    }
                    @Override public void onStartTrackingTouch(
                            SeekBar sb) {
                    }
                    @Override public void onStopTrackingTouch(
                            SeekBar sb) {
                        // Reads the progress at release, so commit sees one value per drag,
                        // shifted back by min.
                        commit.accept(sb.getProgress() + min);
                    }
                });
        box.addView(bar);
        return box;
    }

    /**
     * Two-column stat line: the key takes the remaining width on the right, and the value sits on
     * the left with LTR direction so its digits and unit keep their order.
     */
    static LinearLayout statRow(Context c, String k, String v) {
        LinearLayout r = Ui.hbox(c);
        r.setPadding(0, Ui.dp(c, 7), 0, 0);
        TextView tk = Ui.text(c, k, 11, Ui.MUTED, false);
        tk.setGravity(Gravity.RIGHT);
        r.addView(tk,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView tv = Ui.text(c, v, 13, Ui.INK, true);
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        tv.setPadding(Ui.dp(c, 12), 0, 0, 0);
        r.addView(tv);
        return r;
    }

    /**
     * Builds a row with a title, a hint that is skipped when null, and a Toggle; set receives the
     * toggle's new state after each user flip.
     */
    static View toggleRow(Context c, String title, String hint, boolean on,
                          Consumer<Boolean> set) {
        LinearLayout r = Ui.hbox(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 12));
        LinearLayout texts = Ui.vbox(c);
        texts.addView(label(c, title, 15, Ui.INK, false));
        if (hint != null)
            texts.addView(label(c, hint, 11, Ui.MUTED, false));
        r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Toggle toggle = new Toggle(c, on);
        toggle.change = () -> set.accept(toggle.on);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                Ui.dp(c, 48), Ui.dp(c, 28));
        tp.setMargins(Ui.dp(c, 12), 0, 0, 0);
        r.addView(toggle, tp);
        r.setClickable(true);
        // A tap anywhere on the row forwards to the toggle's own click, so the row and the switch
        // flip the same way and both reach set through change.
        r.setOnClickListener(v -> toggle.performClick());
        return r;
    }

    static void toolsDialog(EditorActivity editorActivity) {
        // Works on copies of the saved order and hidden set; every edit mutates these copies and
        // saves them at once through applyRow, so closing the dialog commits nothing more.
        List<String> order = new ArrayList<>(EditorBar.rowOrder(editorActivity));
        Set<String> hidden = new HashSet<>(EditorBar.rowHidden(editorActivity));
        LinearLayout list = Ui.vbox(editorActivity);
        Ui.rtl(list);
        list.setPadding(Ui.dp(editorActivity, 14), Ui.dp(editorActivity, 6),
                Ui.dp(editorActivity, 14), Ui.dp(editorActivity, 6));
        ScrollView sv = new ScrollView(editorActivity);
        sv.addView(list);
        // The list is fixed at 62% of the screen height in pixels, so long tool lists scroll
        // inside the dialog.
        sv.setLayoutParams(new LinearLayout.LayoutParams(
                MATCH_PARENT, (int) (editorActivity.getResources().getDisplayMetrics()
                                                       .heightPixels * 0.62f)));
        // The one-element array lets the rebuild lambda refer to itself, which a plain local can't
        // do in its own initializer; every edit rebuilds all rows from order and hidden.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < order.size(); i++) {
                final String id = order.get(i);
                // k is this row's index at build time; it stays correct because every swap is
                // followed by a full rebuild that captures fresh indices.
                final int k = i;
                boolean isOn = !hidden.contains(id);
                LinearLayout row = Ui.hbox(editorActivity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(editorActivity, 6), 0,
                        Ui.dp(editorActivity, 6), 0);
                row.setBackground(Ui.round(isOn ? Ui.SURFACE_ALT : Ui.SURFACE,
                        10, editorActivity));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        MATCH_PARENT, Ui.dp(editorActivity, 52));
                rp.bottomMargin = Ui.dp(editorActivity, 4);
                row.addView(Ui.icon(editorActivity, EditorBar.glyphOf(id), 18,
                        isOn ? Ui.INK : Ui.MUTED),
                        Ui.lp(Ui.dp(editorActivity, 18),
                                Ui.dp(editorActivity, 18)));
                TextView name = Ui.text(editorActivity, EditorBar.nameOf(id), 15,
                        isOn ? Ui.INK : Ui.MUTED, false);
                LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                        0, WRAP_CONTENT, 1);
                np.setMarginStart(Ui.dp(editorActivity, 10));
                row.addView(name, np);
                // Move the tool one place up or down; the new order is saved at once.
                row.addView(arrowBtn(editorActivity, "▲", k == 0,
                        () -> { if (k == 0) return; Collections.swap(order, k, k - 1);
                                applyRow(editorActivity, order, hidden);
                                rebuild[0].run(); }));
                // The down arrow mirrors the up arrow: the last row is drawn disabled and its
                // action returns early, so the swap never passes the list end. For example, in [a,
                // b, c] pressing down on b gives [a, c, b], which is saved and redrawn.
                row.addView(arrowBtn(editorActivity, "▼", k == order.size() - 1,
                        () -> { if (k == order.size() - 1) return;
                                Collections.swap(order, k, k + 1);
                                applyRow(editorActivity, order, hidden);
                                rebuild[0].run(); }));
                // Switching a tool off adds its id to hidden and switching it on removes it; the
                // set holds each id at most once, so repeated flips never duplicate entries.
                Toggle t = new Toggle(editorActivity, isOn);
                t.change = () -> {
                    if (t.on) hidden.remove(id); else hidden.add(id);
                    applyRow(editorActivity, order, hidden);
                    rebuild[0].run();
                };
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                        Ui.dp(editorActivity, 42), Ui.dp(editorActivity, 24));
                tp.setMarginStart(Ui.dp(editorActivity, 6));
                row.addView(t, tp);
                list.addView(row, rp);
            }
            list.addView(label(editorActivity,
                    "الترتيب من فوق لتحت هو ترتيب الشريط من اليمين للشمال.",
                    11, Ui.MUTED, false));
        };
        rebuild[0].run();

        // The done button has no listener of its own, since every change is already saved.
        Ui.dialog(editorActivity, "أدوات الشريط")
          .setView(sv)
          .setPositiveButton("تم", null)
          .show();
    }

    /**
     * Switch drawn on a Canvas: on is the logical state and changes at once, while position is the
     * animated thumb place from 0 for off to 1 for on that onDraw reads.
     */
    static final class Toggle extends View {
        Runnable change;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean on;
        float position;
        Toggle(Context c, boolean on) {
            super(c);
            this.on = on;
            position = on ? 1 : 0;
            setClickable(true);
            // Every click flips on and counts as a user change, so haptic feedback and change both
            // run.
            setOnClickListener(v -> set(!Toggle.this.on, true));
        }
        /**
         * getT and setT are the accessors ObjectAnimator looks up by reflection for the property
         * name "t" used in set; renaming them or that string stops the thumb from moving.
         */
        public float getT() {
            return position;
        }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float half = height / 2;
            // The track colour moves from Ui.LINE at 0 to Ui.PRIMARY at 1 as position animates,
            // and a corner radius of half the height gives the track round ends.
            paint.setColor(blend(Ui.LINE, Ui.PRIMARY, position));
            RectF tr = new RectF(0, 0, width, height);
            canvas.drawRoundRect(tr, half, half, paint);
            // The thumb radius is half the height minus a 12% inset, and its centre travels
            // between inset+r and width-inset-r. For example at 48 by 28 px, inset is 3.36 and r
            // 10.64, so cx goes from 14 when off to 34 when on.
            float inset = height * .12f;
            float r = half - inset;
            float cx = inset + r + (width - 2 * (inset + r)) * position;
            // A translucent black circle offset down by 4% of the height is drawn first, then the
            // white thumb over it, leaving a shadow under its lower edge.
            paint.setColor(0x33000000);
            canvas.drawCircle(
                    cx, half + height * .04f, r, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, half, r, paint);
        }
        /**
         * Animates from the current position rather than the far end, so a flip during a running
         * animation reverses over 160 ms. Calls with user false change the state without haptics
         * or change.
         */
        void set(boolean v, boolean user) {
            on = v;
            ObjectAnimator a = ObjectAnimator.ofFloat(
                    this, "t", position, v ? 1 : 0);
            a.setDuration(160);
            a.setInterpolator(ToolSheet.FAST_OUT_SLOW_IN);
            a.start();
            if (user) {
                performHapticFeedback(
                        HapticFeedbackConstants.CLOCK_TICK);
                if (change != null) change.run();
            }
        }
        /**
         * Each animation step redraws the switch at the new thumb place through invalidate.
         */
        public void setT(float value) {
            position = value;
            invalidate();
        }

        /**
         * Linear mix of two colours: t 0 returns the RGB of a, t 1 that of b.
         */
        static int blend(int a, int b, float t) {
            // Opaque result; only the RGB channels are mixed.
            int r = 0xFF000000;
            // sh takes 16, 8 and 0 to reach red, green and blue. With t 0.5, channels 0x00 and
            // 0xFF give 127, since the int cast truncates 127.5.
            for (int sh = 16; sh >= 0; sh -= 8) {
                int ca = a >> sh & 0xFF;
                int cb = b >> sh & 0xFF;
                r |= ((int) (ca * (1 - t) + cb * t) & 0xFF) << sh;
            }
            return r;
        }
    }
}
