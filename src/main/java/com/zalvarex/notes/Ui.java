/*
 * The look shared by every screen: one light palette as static colours, and small builders for the
 * views the screens assemble in code (text, boxes, pills, chips, icon buttons, swatches, dialogs).
 * Nothing here depends on init having run: the colours have their values from the start and dp
 * reads the display metrics on each call, so the editor may open first, from a notification.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/** ألوان التطبيق وأدوات بناء الواجهة بالكود. */
final class Ui {
    static int PRIMARY = 0xFF2F5BEA, PRIMARY_SOFT = 0xFFE6ECFD, INK = 0xFF1B2233, MUTED = 0xFF6B7280,
            LINE = 0xFFE3E7EF, SURFACE = 0xFFFFFFFF, SURFACE_ALT = 0xFFF3F5F9, BG = 0xFFF5F6FA,
            WORKSPACE = 0xFFE9ECF2, ACCENT = 0xFFF59E0B;
    /** Preset colours, the seven cover colours first; the colour dialog shows them in rows of 5. */
    static int[] PALETTE = { 0xFF2F5BEA, 0xFF2E7D32, 0xFFD32F2F, 0xFFFF6F00, 0xFF6A1B9A, 0xFF00897B,
            0xFF424242, 0xFF0288D1, 0xFFC2185B, 0xFF795548 };

    private Ui() {}

    /** Status and navigation bars in the page colour, with dark icons on it. */
    static void init(Activity a) {
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static Typeface face(boolean bold) { return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT; }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(face(bold));
        return t;
    }

    /**
     * A LinearLayout that can make its children as tall as the tallest one, so the cards of a grid
     * row end level.
     */
    static final class RtlBox extends LinearLayout {
        boolean equalHeight;
        RtlBox(Context c) { super(c); }
        /**
         * A plain LinearLayout leaves match-parent children out of its own height, so a row of
         * cards would fold flat: first every child is measured at its natural height, then the
         * match-parent ones again at the tallest.
         */
        @Override protected void onMeasure(int w, int h) {
            if (!equalHeight || getOrientation() != HORIZONTAL) { super.onMeasure(w, h); return; }
            int n = getChildCount(), tallest = 0;
            int[] kept = new int[n];
            for (int i = 0; i < n; i++) { kept[i] = getChildAt(i).getLayoutParams().height; getChildAt(i).getLayoutParams().height = LayoutParams.WRAP_CONTENT; }
            super.onMeasure(w, h);
            for (int i = 0; i < n; i++) if (getChildAt(i).getVisibility() != GONE) tallest = Math.max(tallest, getChildAt(i).getMeasuredHeight());
            for (int i = 0; i < n; i++) if (kept[i] == LayoutParams.MATCH_PARENT) getChildAt(i).getLayoutParams().height = tallest;
            super.onMeasure(w, h);
            for (int i = 0; i < n; i++) getChildAt(i).getLayoutParams().height = kept[i];
        }
    }

    static LinearLayout hbox(Context c) {
        RtlBox b = new RtlBox(c); b.setOrientation(LinearLayout.HORIZONTAL); b.setGravity(Gravity.CENTER_VERTICAL);
        return b;
    }

    static LinearLayout vbox(Context c) {
        RtlBox b = new RtlBox(c); b.setOrientation(LinearLayout.VERTICAL);
        return b;
    }

    /** Right to left, text included: dialog windows do not inherit the activity's direction. */
    static void rtl(View v) {
        v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        v.setTextDirection(View.TEXT_DIRECTION_RTL);
    }

    static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

    static LinearLayout.LayoutParams lpw(float weight) { return new LinearLayout.LayoutParams(0, WRAP_CONTENT, weight); }

    static GradientDrawable round(int fill, float radiusDp, Context c) { return stroke(fill, 0, radiusDp, c); }

    /** A rounded box; a line colour of 0 means no border, and a border is at least 1 px. */
    static GradientDrawable stroke(int fill, int line, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill); g.setCornerRadius(dp(c, radiusDp));
        if (line != 0) g.setStroke(Math.max(1, dp(c, 1)), line);
        return g;
    }

    /** Press feedback: shrinks a little while pressed. Touches and clicks are left to the caller. */
    static void pressScale(View v) {
        StateListAnimator s = new StateListAnimator();
        s.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofPropertyValuesHolder(v,
                android.animation.PropertyValuesHolder.ofFloat("scaleX", .94f),
                android.animation.PropertyValuesHolder.ofFloat("scaleY", .94f)).setDuration(90));
        s.addState(new int[0], ObjectAnimator.ofPropertyValuesHolder(v,
                android.animation.PropertyValuesHolder.ofFloat("scaleX", 1f),
                android.animation.PropertyValuesHolder.ofFloat("scaleY", 1f)).setDuration(120));
        v.setStateListAnimator(s);
    }

    static void ripple(View v, int fill, float radiusDp, Context c) {
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000),
                fill == 0 ? null : round(fill, radiusDp, c), round(0xFFFFFFFF, radiusDp, c)));
    }

    /** Whether animations are on; with the system animator scale at 0 the fades are skipped. */
    static boolean motionOn(Context c) { return ValueAnimator.areAnimatorsEnabled(); }

    static Glyph icon(Context c, String name, int sizeDp, int tint) {
        Glyph g = new Glyph(c, name, sizeDp);
        g.setTint(tint);
        return g;
    }

    /** A square touch target with the glyph (child 0) centred in it; a null run does nothing. */
    static FrameLayout iconButton(Context c, String glyph, int iconDp, int boxDp, int tint, final Runnable run) {
        FrameLayout b = new FrameLayout(c);
        b.addView(icon(c, glyph, iconDp, tint), new FrameLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp), Gravity.CENTER));
        b.setClickable(true);
        pressScale(b);
        if (run != null) b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); run.run(); } });
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, boxDp), dp(c, boxDp)));
        return b;
    }

    /** A rounded pill; a background of 0 is transparent. */
    static TextView pill(Context c, CharSequence label, int bg, int fg, final Runnable run) {
        TextView t = text(c, label, 14, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        if (bg != 0) t.setBackground(round(bg, 999, c));
        t.setClickable(true);
        pressScale(t);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { run.run(); } });
        return t;
    }

    /** ToolSheet's chip, kept 32dp tall when a caller swaps its layout params. */
    static View chip(Context c, CharSequence label, boolean on, Runnable run) {
        View v = ToolSheet.chip(c, label.toString(), on, run);
        v.setMinimumHeight(dp(c, 32));
        return v;
    }

    /** A centred rounded button; the caller sizes it. */
    static TextView btn(Context c, CharSequence label, final Runnable run) {
        TextView t = text(c, label, 14, PRIMARY, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(PRIMARY_SOFT, 12, c));
        t.setClickable(true);
        pressScale(t);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { run.run(); } });
        return t;
    }

    /** A colour dot; the selected one gets a ring, and very light colours a faint rim. */
    static View swatch(Context c, int color, int sizeDp, boolean selected, View.OnClickListener click) {
        View v = new View(c);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        double lum = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (selected) g.setStroke(dp(c, 3), lum > .6 ? INK : PRIMARY);
        else if (lum > .9) g.setStroke(Math.max(1, dp(c, 1)), LINE);
        v.setBackground(g);
        if (click != null) { v.setClickable(true); v.setOnClickListener(click); }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp));
        lp.setMargins(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3));
        v.setLayoutParams(lp);
        return v;
    }

    static <T extends ProgressBar> T tint(T bar) {
        bar.setProgressTintList(ColorStateList.valueOf(PRIMARY));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        if (bar instanceof android.widget.AbsSeekBar) ((android.widget.AbsSeekBar) bar).setThumbTintList(ColorStateList.valueOf(PRIMARY));
        return bar;
    }

    /** An Arabic input field: right to left, right aligned, the app's text and hint colours. */
    static <T extends TextView> T ar(T v) {
        v.setTextDirection(View.TEXT_DIRECTION_RTL);
        v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        v.setTextColor(INK);
        v.setHintTextColor(MUTED);
        v.setTextLocale(new Locale("ar"));
        v.setImeHintLocales(new LocaleList(new Locale("ar")));
        return v;
    }

    /** A light alert dialog whose window is laid out right to left. */
    static AlertDialog.Builder dialog(Context c, CharSequence title) {
        return new AlertDialog.Builder(c, android.R.style.Theme_Material_Light_Dialog_Alert) {
            @Override public AlertDialog create() {
                AlertDialog d = super.create();
                rtl(d.getWindow().getDecorView());
                return d;
            }
        }.setTitle(title);
    }
}
