/*
 * Builds and runs a bottom-sheet dialog for a drawing tool's settings: size presets with a fine
 * slider, a color palette with recent, preset and custom groups, and a manual HSV picker. show
 * assembles the sheet, hands its content area to buildMain, shows the dialog and slides it in
 * after the first layout. Swatches, group chips and picker buttons rebuild that content area in
 * place. The selected group lives in a one-element array that all these closures share. Every
 * change goes straight to the EditorActivity through applySize or applyColor, and Preview redraws
 * to match. close is the one exit path: it slides the sheet down, fades the scrim and dismisses
 * when the animation ends.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

// الحوار السفلي لإعدادات الأداة: الحجم والألوان ومنتقي الألوان.
// يُفتح من الأسفل فوق طبقة شفافة، ويُغلق بالسحب من المقبض أو بالنقر خارجه.
final class ToolSheet {
    /**
     * MOVE_MS times the opening slide and the scrim fade-in. CLOSE_MS times the closing slide, the
     * scrim fade-out and the snap-back after a short drag.
     */
    static final int MOVE_MS = 240;
    static final int CLOSE_MS = 200;
    // منحنى الحركة: يبدأ سريعًا ويتوقف ناعمًا.
    static final PathInterpolator FAST_OUT_SLOW_IN =
            new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    // مجموعات ألوان ثابتة؛ المجموعة الخامسة هي الألوان المخصصة.
    static final int[][] GROUPS = {
            {-15394786, -14726184, -2734779, -13730510, -37120, -9823334, -16742021, -1499549},
            {-16052454, -14796150, -8446691, -16359610, -8639214, -11788907, -15511990, -8185789},
            {-7092739, -219739, -7934036, -148876, -3885571, -10556716, -415532, -1710101},
            {-5317, -8978685, -12532481, -32597, -21696, -5011201, -9834322, -44462},
    };
    /**
     * There are five names but only four arrays in GROUPS. Index 4 has no preset array, and
     * buildMain reads customColors for it instead, so a new preset group must be inserted before
     * the last name.
     */
    static final String[] GROUP_NAMES = {"أساسية", "غامقة", "فاتحة", "هايلايتر", "مخصصة"};

    /**
     * Colors are stored as unsigned decimal strings, so they are parsed as long and cast back to
     * int to restore the sign. For example, opaque black 0xFF000000 is stored as "4278190080" and
     * casts back to -16777216. An empty preference returns early, because splitting "" would give
     * one empty part that cannot be parsed.
     */
    static int[] customColors(Context ctx) {
        String s = Store.prefs(ctx).getString("custom_colors", "");
        if (s.isEmpty()) return new int[0];
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (int) Long.parseLong(parts[i]);
        return out;
    }

    /**
     * Writes the new color first, then the old ones in order, skipping any copy of the new color
     * and stopping at eight in total. n starts at 1 because the new color already counts. A repeat
     * therefore moves to the front: old A,B,C plus B gives "B,A,C".
     */
    static void addCustom(Context ctx, int color) {
        int[] old = customColors(ctx);
        // Masking to a long keeps the stored number non-negative, which matches how customColors
        // parses it.
        StringBuilder sb = new StringBuilder().append(color & 0xFFFFFFFFL);
        int n = 1;
        for (int c : old) {
            if (c == color || n >= 8) continue;
            sb.append(',').append(c & 0xFFFFFFFFL);
            n++;
        }
        Store.prefs(ctx).edit().putString("custom_colors", sb.toString()).apply();
    }

    /**
     * The alpha byte is masked off, so the result is always '#' plus six uppercase digits:
     * 0xFF1A2B3C gives "#1A2B3C". These seven characters fit the picker's LengthFilter(7).
     */
    static String hex(int c) {
        return String.format(Locale.US, "#%06X", c & 0xFFFFFF);
    }

    // يفتح الحوار؛ tool: 1 ماركر، 2 ممحاة، 6 نص، وغير ذلك قلم.
    static Dialog show(EditorActivity a, int tool) {
        // The translucent theme lets the full-window root act as the dimming scrim. Only the
        // eraser (EditorView.ERASER) hides the color section.
        final Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        final DisplayMetrics dm = a.getResources().getDisplayMetrics();
        final boolean colourable = tool != EditorView.ERASER;
        final boolean isHl = tool == EditorView.HL;

        final FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(Color.TRANSPARENT);
        // A tap that reaches root closes the sheet. The sheet itself is made clickable further
        // down so taps inside it are consumed instead of falling through to root.
        root.setOnClickListener(v -> close(dlg, root));

        final LinearLayout sheet = Ui.vbox(a);
        Ui.rtl(sheet);
        final GradientDrawable skin = new GradientDrawable();
        skin.setColor(Ui.SURFACE);
        float rad = 28 * dm.density;
        // The radii come in x/y pairs starting top-left, so only the two top corners are rounded;
        // the bottom edge rests on the screen bottom.
        skin.setCornerRadii(new float[]{rad, rad, rad, rad, 0, 0, 0, 0});
        sheet.setBackground(skin);
        sheet.setElevation(Ui.dp(a, 12));
        sheet.setClickable(true);
        int hp = Ui.dp(a, 16);
        sheet.setPadding(hp, Ui.dp(a, 6), hp, Ui.dp(a, 16));

        // The sheet must stay root's first child because close looks it up with getChildAt(0). On
        // screens at least 600dp wide it is capped at 460dp and centered; otherwise it matches the
        // parent's width. Its height wraps its content.
        root.addView(sheet, new FrameLayout.LayoutParams(
                a.getResources().getConfiguration().screenWidthDp >= 600 ? Ui.dp(a, 460) : -1,
                WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        // مقبض عريض قابل للسحب لإغلاق الحوار.
        View grip = new View(a);
        grip.setBackground(Ui.round(Ui.LINE, 3, a));
        LinearLayout.LayoutParams hp1 = new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 5));
        hp1.gravity = Gravity.CENTER_HORIZONTAL;
        hp1.setMargins(0, Ui.dp(a, 4), 0, Ui.dp(a, 10));
        FrameLayout handle = new FrameLayout(a);
        handle.addView(grip, new FrameLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 5), Gravity.CENTER));
        // The handle is a full-width strip 24dp tall, which gives the drag a larger target than
        // the 5dp grip.
        sheet.addView(handle, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 24)));
        attachDrag(handle, sheet, dlg, root);

        // المعاينة + العنوان.
        Preview preview = new Preview(a);
        preview.tool = tool;
        // Only the highlighter reads hlColor. Every other tool, the eraser included, starts from
        // penColor, though Preview draws the eraser in MUTED anyway.
        preview.color = isHl ? a.ev.hlColor : a.ev.penColor;
        preview.size = a.currentSize(tool);
        LinearLayout head = Ui.hbox(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        String title = tool == EditorView.ERASER ? "الممحاة"
                : isHl ? "الماركر" : tool == EditorView.TEXT ? "النص" : "القلم";
        head.addView(Ui.text(a, title, 18, Ui.INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        FrameLayout pre = new FrameLayout(a);
        pre.setBackground(Ui.stroke(0xFFFFFFFF, Ui.LINE, 12, a));
        pre.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        head.addView(pre, new LinearLayout.LayoutParams(Ui.dp(a, 150), Ui.dp(a, 52)));
        sheet.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        final LinearLayout body = Ui.vbox(a);
        sheet.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The selected group index sits in a one-element array so the lambdas in buildMain, swatch
        // and showPicker can change it and keep it across rebuilds. It starts at 0, the first
        // preset group.
        final int[] group = {0};
        buildMain(a, dlg, root, sheet, body, preview, tool, colourable, isHl, group);

        // The no-title feature must be requested before setContentView.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Window w = dlg.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window fills the screen so that root covers everything and any tap outside the sheet
        // lands on it.
        w.setLayout(MATCH_PARENT, MATCH_PARENT);
        // The window resizes when the keyboard opens for the hex field, which lifts the
        // bottom-anchored sheet above the keyboard.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg.show();

        final int[] h0 = {0};
        // The sheet's height is unknown until layout, so it stays invisible until the posted
        // runnable can measure it and start it off-screen.
        sheet.setAlpha(0f);
        sheet.post(() -> {
            // The height is floored at 1 so that an unmeasured sheet still gets a non-zero start
            // offset.
            h0[0] = Math.max(sheet.getHeight(), 1);
            sheet.setTranslationY(h0[0]);
            sheet.setAlpha(1f);
            ObjectAnimator up = ObjectAnimator.ofFloat(sheet, View.TRANSLATION_Y, h0[0], 0);
            up.setDuration(MOVE_MS);
            up.setInterpolator(FAST_OUT_SLOW_IN);
            up.start();
            // طبقة الشفافية تتزامن مع الشريط تمامًا.
            scrimIn(root, MOVE_MS);
            // ثم تظهر صفوف المحتوى واحدًا تلو الآخر بإزاحة زمنية 24ms.
            if (Ui.motionOn(a)) {
                // Each body row fades and rises 8dp with a start delay of min(80, i*24) ms. Rows 0
                // to 3 start at 0, 24, 48 and 72 ms, and every later row starts at 80 ms.
                for (int i = 0; i < body.getChildCount(); i++) {
                    View c = body.getChildAt(i);
                    c.setAlpha(0f);
                    c.setTranslationY(Ui.dp(a, 8));
                    c.animate()
                            .alpha(1f)
                            .translationY(0)
                            .setStartDelay(Math.min(80, i * 24)) // التأخير لا يتجاوز 80ms
                            .setDuration(160)
                            .setInterpolator(FAST_OUT_SLOW_IN)
                            .start();
                }
            }
        });
        return dlg;
    }

    // ظهور طبقة سوداء شفافة تحت الشريط.
    static void scrimIn(View root, int dur) {
        // The animated value is an alpha byte shifted into the top byte, with RGB left at zero. At
        // its end value, 0x33<<24 gives 0x33000000, black at about 20% opacity.
        root.setBackgroundColor(Color.TRANSPARENT);
        ValueAnimator va = ValueAnimator.ofInt(0, 0x33);
        va.setDuration(dur);
        va.addUpdateListener(
                an -> root.setBackgroundColor(((int) an.getAnimatedValue()) << 24));
        va.start();
    }

    // إغلاق ناعم بنفس المنحنى + تلاشي الطبقة؛ الإغلاق يتم في نهاية الأنيميشن.
    static void close(Dialog dlg, View root) {
        // The slide starts from the current translation, so after a partial drag it continues from
        // where the finger let go. The dialog is dismissed only when the slide ends, and any
        // exception from dismiss is ignored.
        View sheet = ((FrameLayout) root).getChildAt(0);
        ObjectAnimator down = ObjectAnimator.ofFloat(sheet, View.TRANSLATION_Y,
                sheet.getTranslationY(), sheet.getHeight());
        down.setDuration(CLOSE_MS);
        down.setInterpolator(FAST_OUT_SLOW_IN);
        down.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                try {
                    dlg.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        down.start();
        scrimOut(root);
    }

    static void scrimOut(View root) {
        // The fade always starts from 0x33, the value scrimIn ends on.
        ValueAnimator va = ValueAnimator.ofInt(0x33, 0);
        va.setDuration(CLOSE_MS);
        va.addUpdateListener(
                an -> root.setBackgroundColor(((int) an.getAnimatedValue()) << 24));
        va.start();
    }

    static void attachDrag(View handle, View sheet, Dialog dlg, View root) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            // y0 is a raw screen coordinate. Moving the sheet also moves the handle, so a
            // view-relative Y would shift under the finger.
            float y0;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Returning true on DOWN is what lets this listener receive the MOVE and UP
                    // events that follow.
                    case MotionEvent.ACTION_DOWN:
                        y0 = e.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Clamped at 0, so the sheet can be pulled down but never above its
                        // resting place.
                        sheet.setTranslationY(Math.max(0, e.getRawY() - y0));
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releasing past a third of the height closes the sheet; otherwise it
                        // springs back. With a 300px sheet, a release at 101px closes it and one
                        // at 100px snaps back. CANCEL takes the same path so the sheet never stays
                        // half-dragged.
                        if (sheet.getTranslationY() > sheet.getHeight() / 3f) {
                            close(dlg, root);
                        } else {
                            sheet.animate().translationY(0).setDuration(CLOSE_MS)
                                    .setInterpolator(FAST_OUT_SLOW_IN).start();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    // زر مجموعة صغير بحواف دائرية؛ المختار يُلوَّن بلون أساسي.
    static View chip(Context ctx, String label, boolean on, Runnable r) {
        // The selected chip uses bold PRIMARY text on PRIMARY_SOFT. A radius of 999 turns the
        // background into a pill at any width.
        TextView t = Ui.text(ctx, label, 13, on ? Ui.PRIMARY : Ui.MUTED, on);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), 0);
        t.setBackground(Ui.round(on ? Ui.PRIMARY_SOFT : Ui.SURFACE_ALT, 999, ctx));
        t.setClickable(true);
        Ui.pressScale(t);
        t.setOnClickListener(v -> {
            // Haptic feedback fires before the runnable, which usually rebuilds the whole body.
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            r.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(ctx, 32));
        lp.setMargins(Ui.dp(ctx, 3), 0, Ui.dp(ctx, 3), 0);
        t.setLayoutParams(lp);
        return t;
    }

    static void buildMain(EditorActivity a, Dialog dlg, View root, LinearLayout skin,
                          LinearLayout body, Preview preview, int tool, boolean colourable,
                          boolean isHl, int[] group) {
        // Each call clears and rebuilds the whole body, the size section included, so its slider
        // and highlight are reloaded from currentSize every time. The eraser stops after the size
        // section.
        body.removeAllViews();
        sizesSection(a, body, preview, tool, isHl);
        // current is the tool's active color. swatch compares each cell against it to draw the
        // selection mark.
        final int current = isHl ? a.ev.hlColor : a.ev.penColor;
        if (!colourable) return;

        // صف الألوان الأخيرة (يُحفظ تلقائيًا كلما اختير لون).
        int[] recent = Store.recentColors(a);
        // The recent row appears only when history exists, and it shows at most the first eight
        // entries.
        if (recent.length > 0) {
            body.addView(Ui.text(a, "آخر الألوان", 11, Ui.MUTED, false),
                    topGap(a, 8));
            LinearLayout rh = Ui.hbox(a);
            for (int i = 0; i < Math.min(8, recent.length); i++)
                rh.addView(swatch(a, dlg, preview, tool, isHl, recent[i], current, body, skin,
                        root, group));
            HorizontalScrollView rs = new HorizontalScrollView(a);
            rs.setHorizontalScrollBarEnabled(false);
            rs.addView(rh);
            body.addView(rs);
        }
        // شريط المجموعات (أفقي).
        LinearLayout tabs = Ui.hbox(a);
        for (int i = 0; i < GROUP_NAMES.length; i++) {
            final int gi = i;
            // A chip is drawn as selected when its index equals group[0]. Tapping one stores the
            // index and rebuilds the body so the new palette shows.
            tabs.addView(chip(a, GROUP_NAMES[i], group[0] == i, () -> {
                group[0] = gi;
                buildMain(a, dlg, root, skin, body, preview, tool, colourable, isHl, group);
            }));
        }
        HorizontalScrollView scrollTabs = new HorizontalScrollView(a);
        scrollTabs.setHorizontalScrollBarEnabled(false);
        scrollTabs.addView(tabs);
        body.addView(scrollTabs, topGap(a, 10));

        // مربعات الألوان.
        LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.VERTICAL);
        ArrayList<View> cells = new ArrayList<>();
        // Indexes 0 to 3 read the fixed GROUPS arrays. Index 4 reads the saved custom colors,
        // which may be empty.
        int[] palette = group[0] < 4 ? GROUPS[group[0]] : customColors(a);
        for (int c : palette) cells.add(swatch(a, dlg, preview, tool, isHl, c, current, body, skin, root, group));
        // دائرة متدرجة تفتح منتقي الألوان.
        View plus = new View(a);
        GradientDrawable pg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFF5252, 0xFFFFEB3B, 0xFF40C4FF, 0xFFB388FF});
        pg.setShape(GradientDrawable.OVAL);
        plus.setBackground(pg);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34));
        pp.setMargins(Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3));
        plus.setContentDescription("منتقي الألوان");
        plus.setClickable(true);
        Ui.pressScale(plus);
        plus.setOnClickListener(v -> showPicker(a, dlg, root, skin, body, preview, tool, isHl, group));
        plus.setLayoutParams(pp);
        // The picker circle is always the last cell, so it appears even when the custom group is
        // empty.
        cells.add(plus);
        LinearLayout row = null;
        // Cells wrap into rows of five. Eight preset colors plus the picker circle make nine
        // cells, laid out as a row of five and a row of four. row is never null when used, because
        // index 0 always starts a row.
        for (int i = 0; i < cells.size(); i++) {
            if (i % 5 == 0) {
                row = Ui.hbox(a);
                grid.addView(row);
            }
            row.addView(cells.get(i));
        }
        body.addView(grid, topGap(a, 8));
        // The hint appears only under the custom tab while it holds no colors.
        if (group[0] == 4 && palette.length == 0)
            body.addView(Ui.text(a, "اللون الذي تحفظه من المنتقي يظهر هنا", 11,
                    Ui.MUTED, false));
    }

    // ====== قسم الحجم ======
    static void sizesSection(EditorActivity a, LinearLayout body, Preview p, int tool, boolean isHl) {
        boolean isText = tool == EditorView.TEXT;
        body.addView(Ui.text(a, tool == EditorView.ERASER ? "حجم الممحاة" :
                        isHl ? "سمك الماركر" : isText ? "حجم الخط" : "سمك القلم",
                13, Ui.INK, true), topGap(a, 10));
        // سطر وصف + قيمة حيّة (تتغيّر مع السحب/الضغط لإعطاء إحساس فوري بالحجم).
        TextView desc = Ui.text(a, "", 11, Ui.MUTED, false);
        body.addView(desc);
        // range is taken as [min, max] for the slider mapping. The presets drive the quick-pick
        // cells, and paintSize reads the same presets again, so the two must stay in the same
        // order.
        float[] range = EditorActivity.sizeRange(tool);
        float[] pr = EditorActivity.sizePresets(tool);
        LinearLayout hs = Ui.hbox(a);
        // The cells are kept so that paintSize can move the highlight after any size change.
        final FrameLayout[] cells = new FrameLayout[pr.length];
        for (int t = 0; t < pr.length; t++) {
            final int ti = t;
            FrameLayout sq = new FrameLayout(a);
            // Text-size cells show the preset number. Other cells show a bar that thickens by 3dp
            // per preset index: 3dp, 6dp, 9dp and so on.
            if (isText) {
                TextView letter = Ui.text(a, String.valueOf(Math.round(pr[ti])), 15, Ui.INK, true);
                letter.setGravity(Gravity.CENTER);
                sq.addView(letter, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            } else {
                View bar = new View(a);
                bar.setBackground(Ui.round(Ui.MUTED, 999, a));
                sq.addView(bar, new FrameLayout.LayoutParams(Ui.dp(a, 42),
                        Ui.dp(a, 3 + ti * 3), Gravity.CENTER));
            }
            sq.setClickable(true);
            Ui.pressScale(sq);
            sq.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                a.applySize(tool, pr[ti]);
                p.size = pr[ti];
                p.invalidate();
                paintSize(tool, cells, pr[ti]);
                desc.setText(sizeWord(tool, pr[ti]));
            });
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1);
            pp.setMargins(Ui.dp(a, 3), Ui.dp(a, 6), Ui.dp(a, 3), 0);
            hs.addView(sq, pp);
            cells[t] = sq;
        }
        body.addView(hs, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 60)));

        // شريط لضبط الحجم بدقة بين القيم الجاهزة.
        SeekBar sb = Ui.tint(new SeekBar(a));
        // A 0 to 1000 scale gives fine steps, which sizeValue maps linearly onto range.
        sb.setMax(1000);
        // The progress is set before the listener is attached, so the initial position does not
        // call applySize.
        sb.setProgress(sizeProgress(range, a.currentSize(tool)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int pr2, boolean fromUser) {
                // This runs for user drags and for programmatic changes alike, since fromUser is
                // not checked. Each step applies the size, redraws the preview, moves the
                // highlight and updates the description.
                float v = sizeValue(tool, range, pr2);
                a.applySize(tool, v);
                p.size = v;
                p.invalidate();
                paintSize(tool, cells, v);
                desc.setText(sizeWord(tool, v));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        body.addView(sb);
        // The preview, highlight and description are synced to the tool's current size once the
        // section is built.
        p.size = a.currentSize(tool);
        paintSize(tool, cells, a.currentSize(tool));
        desc.setText(sizeWord(tool, a.currentSize(tool)));
        if (tool == EditorView.ERASER)
            body.addView(Ui.text(a,
                    "الممحاة تشيل اللي تحت السنّ بس، والخط ينقسم لو جت في نصه.",
                    11, Ui.MUTED, false), topGap(a, 8));
    }

    /**
     * The value is normalized to 0..1, clamped, and scaled to 0..1000. For a range of [1, 21], a
     * size of 6 gives 0.25, which is 250. Values outside the range pin to the ends.
     */
    static int sizeProgress(float[] range, float v) {
        float f = (v - range[0]) / (range[1] - range[0]);
        return Math.round(Math.max(0, Math.min(1, f)) * 1000);
    }

    /**
     * This is the inverse of sizeProgress, with rounding. The pen keeps one decimal and every other
     * tool gets whole numbers. For a range of [1, 21], progress 333 gives 7.66, which becomes 7.7
     * for the pen and 8 for the rest.
     */
    static float sizeValue(int tool, float[] range, int progress) {
        float v = range[0] + (range[1] - range[0]) * progress / 1000f;
        if (tool == EditorView.PEN) return Math.round(v * 10) / 10f;
        return Math.round(v);
    }

    /**
     * The word depends on where v falls within the tool's range. The text tool shows only the
     * number. The eraser uses three bands split at 0.34 and 0.67. Other tools use quarters and
     * show one decimal.
     */
    static String sizeWord(int tool, float v) {
        float[] range = EditorActivity.sizeRange(tool);
        float f = (v - range[0]) / (range[1] - range[0]);
        if (tool == EditorView.TEXT)
            return "حجم " + Math.round(v);
        if (tool == EditorView.ERASER)
            return (f < 0.34f ? "صغيرة" : f < 0.67f ? "متوسطة" : "كبيرة") + " · " + Math.round(v);
        return (f < 0.25f ? "رفيع" : f < 0.5f ? "متوسط" : f < 0.75f ? "تخين" : "تخين جدًا")
                + " · " + (Math.round(v * 10) / 10f);
    }

    // يميّز زر الحجم المطابق للقيمة الحالية.
    static void paintSize(int tool, FrameLayout[] cells, float v) {
        float[] pr = EditorActivity.sizePresets(tool);
        for (int t = 0; t < cells.length; t++) {
            boolean on = Math.abs(pr[t] - v) < 0.06f;
            View mark = cells[t].getChildAt(0);
            if (mark instanceof TextView) ((TextView) mark).setTextColor(
                    on ? Ui.PRIMARY : Ui.INK);
            else mark.setBackground(Ui.round(on ? Ui.PRIMARY : Ui.MUTED, 999, cells[t].getContext()));
            cells[t].setBackground(on ? Ui.round(Ui.PRIMARY_SOFT, 12, cells[t].getContext()) : null);
        }
    }

    /**
     * The params are full width and wrap-content height, with only a top margin in dp.
     */
    static LinearLayout.LayoutParams topGap(Context c, int dpTop) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = Ui.dp(c, dpTop);
        return p;
    }

    static View swatch(EditorActivity a, Dialog dlg, Preview p, int tool, boolean isHl,
                       int col, int current, LinearLayout body, LinearLayout skin, View root,
                       int[] group) {
        // The swatch is drawn as selected when its color equals the tool's current color.
        View sw = Ui.swatch(a, col, 34, col == current, null);
        Ui.pressScale(sw);
        sw.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // A tap applies the color and records it as recent. It then rebuilds the body, which
            // refreshes the recent row and moves the selection mark. colourable is passed as true
            // because swatches exist only for tools that take a color.
            a.applyColor(tool, col);
            Store.pushRecent(a, col); // يُحفظ كلون أخير
            p.color = col;
            p.invalidate();
            buildMain(a, dlg, root, skin, body, p, tool, true, isHl, group);
        });
        return sw;
    }

    // ====== منتقي الألوان اليدوي (عجلة + إدخال مباشر) ======
    static void showPicker(EditorActivity a, Dialog dlg, View root, LinearLayout skin,
                           LinearLayout body, Preview p, int tool, boolean isHl, int[] group) {
        // The picker replaces the body's content. The size section and palette stay gone until
        // save or back calls buildMain.
        body.removeAllViews();
        Wheel wheel = new Wheel(a);
        // The wheel starts from the preview's color, which holds the tool's current color or the
        // last one applied.
        wheel.setColor(p.color);
        body.addView(wheel, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 190)));

        SeekBar sat = Ui.tint(new SeekBar(a));
        SeekBar val = Ui.tint(new SeekBar(a));
        sat.setMax(100);
        val.setMax(100);
        // The sliders are positioned before any listener is attached, so this setup fires no
        // callbacks.
        sat.setProgress((int) (wheel.sat * 100));
        val.setProgress((int) (wheel.val * 100));
        body.addView(Ui.text(a, "التشبع", 11, Ui.MUTED, false), topGap(a, 6));
        body.addView(sat);
        body.addView(Ui.text(a, "الإضاءة", 11, Ui.MUTED, false));
        body.addView(val);

        LinearLayout hexRow = Ui.hbox(a);
        hexRow.setGravity(Gravity.CENTER_VERTICAL);
        View sample = new View(a);
        sample.setBackground(Ui.round(p.color, 12, a));
        EditText hexInput = new EditText(a);
        hexInput.setSingleLine(true);
        hexInput.setTextDirection(View.TEXT_DIRECTION_LTR); // الرقم يُكتب يسار لليمين حتى في الواجهة العربية
        hexInput.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        hexInput.setGravity(Gravity.CENTER);
        hexInput.setTypeface(Typeface.MONOSPACE);
        hexInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        hexInput.setText(hex(p.color));
        // مزامنة ثنائية: أي تغيير (العجلة أو الشريطين) يحدّث العيّنة وحقل النص، وأي كتابة تحدّث العجلة.
        boolean[] syncing = {false};
        Runnable syncUi = () -> {
            syncing[0] = true;
            int c = wheel.color();
            sample.setBackground(Ui.round(c, 12, a));
            if (!hexInput.hasFocus()) hexInput.setText(hex(c));
            syncing[0] = false;
        };
        // A touch on the wheel changes only hue and saturation, so only the saturation slider
        // needs to follow. That slider's callback then sees fromUser false and returns.
        wheel.onChange = () -> {
            sat.setProgress((int) (wheel.sat * 100));
            syncUi.run();
        };
        SeekBar.OnSeekBarChangeListener sl = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int pr, boolean fromUser) {
                // Programmatic moves are ignored. Otherwise a move caused by the wheel or the hex
                // field would overwrite wheel.sat with a value cut to hundredths.
                if (!fromUser) return;
                // The listener is shared, so it reads both sliders whichever one moved.
                wheel.sat = sat.getProgress() / 100f;
                wheel.val = val.getProgress() / 100f;
                wheel.invalidate();
                syncUi.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        };
        sat.setOnSeekBarChangeListener(sl);
        val.setOnSeekBarChangeListener(sl);
        hexInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence s, int st, int b2, int c) {
            }

            // An optional leading '#' is accepted, but the input is used only at exactly six
            // characters; shorter input waits. Text that is not valid hex throws, and the
            // exception is ignored. Alpha is forced opaque. Six hex digits reach at most 0xFFFFFF,
            // so parseInt cannot overflow. The sample is updated here directly, not through
            // syncUi.
            public void afterTextChanged(Editable e) {
                if (syncing[0]) return;
                String t = e.toString().trim();
                if (t.startsWith("#")) t = t.substring(1);
                if (t.length() != 6) return;
                try {
                    int c = 0xFF000000 | Integer.parseInt(t, 16);
                    wheel.setColor(c);
                    sat.setProgress((int) (wheel.sat * 100));
                    val.setProgress((int) (wheel.val * 100));
                    sample.setBackground(Ui.round(c, 12, a));
                } catch (NumberFormatException ignored) {
                }
            }
        });
        hexRow.addView(sample, new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 44)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, Ui.dp(a, 48), 1);
        lp.setMargins(Ui.dp(a, 10), 0, 0, 0);
        hexRow.addView(hexInput, lp);
        body.addView(hexRow, topGap(a, 8));
        LinearLayout btns = Ui.hbox(a);
        // يحفظ اللون في المخصصة ويستخدمه مباشرة.
        TextView adopt = Ui.btn(a, "حفظ واستخدام", () -> {
            // Saving stores the color in the custom list, applies it, records it as recent,
            // switches to the custom tab at index 4 and rebuilds the body.
            int c = wheel.color();
            addCustom(a, c);
            a.applyColor(tool, c);
            Store.pushRecent(a, c);
            p.color = c;
            p.invalidate();
            group[0] = 4;
            buildMain(a, dlg, root, skin, body, p, tool, true, isHl, group);
        });
        TextView backBtn = Ui.btn(a, "رجوع", () ->
                buildMain(a, dlg, root, skin, body, p, tool, true, isHl, group));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, Ui.dp(a, 48), 1);
        bp.setMargins(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
        btns.addView(adopt, bp);
        btns.addView(backBtn, bp);
        body.addView(btns, topGap(a, 10));
    }

    // معاينة الأداة بالشكل الفعلي (خط/ماركر/ممحاة/نص بالحجم واللون).
    static final class Preview extends View {
        /**
         * ToolSheet writes these fields directly and then calls invalidate.
         */
        int tool;
        int color = 0xFF000000;
        float size = 3;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Preview(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Each tool scales size by its own factor with a dp minimum: highlighter 0.45 with at
         * least 6dp, eraser 0.30 with at least 4dp, and other tools 1.3 with at least 1.2dp. A pen
         * of size 3 at density 2 gets max(2.4, 7.8) = 7.8px.
         */
        float strokePx() {
            float d = getResources().getDisplayMetrics().density;
            if (tool == EditorView.HL) return Math.max(6 * d, size * d * 0.45f);
            if (tool == EditorView.ERASER) return Math.max(4 * d, size * d * 0.30f);
            return Math.max(1.2f * d, size * d * 1.3f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            paint.setColor(tool == EditorView.ERASER ? Ui.MUTED : color);
            // The alpha must be set after setColor, because setColor also replaces the alpha with
            // the color's own.
            if (tool == EditorView.HL) paint.setAlpha(120);
            if (tool == EditorView.TEXT) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                // The text size is 62% of the height, scaled by size/56 and capped at full. At
                // h=100px, size 28 gives 31px. Shifting the baseline down by 0.35 of the text size
                // roughly centers the glyphs vertically.
                paint.setTextSize(h * 0.62f * Math.min(1f, size / 56f));
                canvas.drawText("دفتر", w / 2f, h / 2f + paint.getTextSize() * 0.35f, paint);
                return;
            }
            paint.setStrokeWidth(strokePx());
            path.reset();
            // The S-curve is built from points proportional to width and height, so it scales with
            // whatever size the preview gets.
            path.moveTo(w * 0.10f, h * 0.5f + h * 0.12f);
            path.cubicTo(w * 0.30f, h * 0.5f - h * 0.42f, w * 0.50f, h * 0.5f + h * 0.42f,
                    w * 0.70f, h * 0.5f - h * 0.05f);
            path.quadTo(w * 0.80f, h * 0.5f - h * 0.25f, w * 0.90f, h * 0.5f - h * 0.12f);
            canvas.drawPath(path, paint);
        }
    }

    // عجلة ألوان تفاعلية (HSV): الزاوية تحدد درجة اللون والبعد عن المركز يحدد التشبع؛ الإضاءة من الشريط.
    static final class Wheel extends View {
        /**
         * hue is in degrees, 0 to 360; sat and val run from 0 to 1. val starts at 1, and only the
         * slider or setColor changes it.
         */
        float hue, sat, val = 1f;
        Runnable onChange;
        private final Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wheel(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy) - Ui.dp(getContext(), 4);
            // The sweep places pure hues 60° apart from the positive x axis and turns clockwise in
            // screen coordinates. That matches atan2 with y pointing down, so the touched angle
            // and the drawn hue agree.
            rp.setShader(new SweepGradient(cx, cy, new int[]{
                    0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
                    0xFF0000FF, 0xFFFF00FF, 0xFFFF0000}, null));
            canvas.drawCircle(cx, cy, r, rp);
            // The white center fading to transparent at the rim matches saturation 0 at the center
            // and 1 at the edge. The wheel is always drawn at full brightness, whatever val is.
            gp.setShader(new RadialGradient(cx, cy, r,
                    0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, gp); // أبيض في المنتصف للتشبع
            // مؤشر اللون.
            dp.setShader(null);
            double a = Math.toRadians(hue);
            // The indicator sits at polar coordinates (hue, sat*r) from the center.
            float ix = cx + (float) Math.cos(a) * sat * r;
            float iy = cy + (float) Math.sin(a) * sat * r;
            dp.setStyle(Paint.Style.STROKE);
            dp.setStrokeWidth(Ui.dp(getContext(), 3));
            dp.setColor(0xFFFFFFFF);
            canvas.drawCircle(ix, iy, Ui.dp(getContext(), 10), dp);
            dp.setStrokeWidth(Ui.dp(getContext(), 1));
            dp.setColor(0x66000000);
            canvas.drawCircle(ix, iy, Ui.dp(getContext(), 11.5f), dp);
            dp.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy) - Ui.dp(getContext(), 4);
            float dx = e.getX() - cx, dy = e.getY() - cy;
            double dist = Math.sqrt(dx * dx + dy * dy);
            // Every event, DOWN, MOVE or UP, sets the color. atan2 gives an angle in (-180, 180],
            // which is shifted into [0, 360): a touch straight below the center gives 90°. A touch
            // past the rim clamps sat to 1.
            float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
            hue = ang < 0 ? ang + 360 : ang;
            sat = (float) Math.min(1.0, dist / r);
            // This stops ancestor views from taking over the gesture while the finger moves on the
            // wheel.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            if (onChange != null) onChange.run();
            return true;
        }

        int color() {
            // HSVToColor always returns an opaque color.
            return Color.HSVToColor(new float[]{hue, sat, val});
        }

        void setColor(int c) {
            float[] out = new float[3];
            // Any alpha in c is dropped, because only hue, saturation and value are kept.
            Color.colorToHSV(c, out);
            hue = out[0];
            sat = out[1];
            val = out[2];
            invalidate();
        }
    }
}
