/*
 * Builds a dimmed, touch-absorbing overlay with a centered card holding a title, a stage line, a
 * horizontal progressbar and a count caption, and adds it hidden to a content view. show returns
 * the handle at once, and a delayed post reveals it after APPEAR_MS unless done ran first. note,
 * step and done each post to the main looper and check removed, so updates keep their order and
 * anything after done is dropped.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/* a modal progress overlay for a long job: blocks touch under it, shows
   the current stage and, once there is a total, a counted progressbar.
   Only appears after a short delay so a quick job never flashes it.
   Updates may come from any thread; they are posted to the main one. */
final class Busy {
    private static final int APPEAR_MS = 350;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout root;
    private final TextView label, count;
    private final ProgressBar bar;
    /**
     * Touched only on the main thread. Once done sets it, every later update and reveal does
     * nothing.
     */
    private boolean removed;

    private Busy(FrameLayout root, TextView label, ProgressBar bar, TextView count) {
        this.root = root; this.label = label; this.bar = bar; this.count = count;
    }

    static Busy show(Activity activity, String title) {
        return show((ViewGroup) activity.findViewById(android.R.id.content), activity, title);
    }

    static Busy show(final ViewGroup content, Context context, String title) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0x1F000000);
        // Clickable and focusable, so touches and key focus stop at the overlay instead of
        // reaching the views beneath.
        root.setClickable(true);
        root.setFocusable(true);

        LinearLayout card = Ui.vbox(context);
        Ui.rtl(card);
        card.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 16, context));
        card.setElevation(Ui.dp(context, 12));
        int pad = Ui.dp(context, 18);
        card.setPadding(pad, Ui.dp(context, 14), pad, Ui.dp(context, 14));

        TextView heading = Ui.text(context, title, 15, Ui.INK, true);
        card.addView(heading);
        TextView stage = Ui.text(context, "", 11, Ui.MUTED, false);
        stage.setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 8));
        card.addView(stage);

        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives per-mille resolution; step scales done/total into it.
        bar.setMax(1000);
        try {
            bar.getProgressDrawable().setColorFilter(Ui.PRIMARY, PorterDuff.Mode.SRC_IN);
        } catch (Throwable fallback) { /* only a tint */ }
        bar.setScaleX(-1f); /* fills right to left */
        card.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 4)));

        TextView detail = Ui.text(context, "", 11, Ui.MUTED, false);
        detail.setPadding(0, Ui.dp(context, 8), 0, 0);
        card.addView(detail);

        // Card width is screen width minus 64dp, held between 220dp and 320dp. A 360dp-wide screen
        // gives 296dp, a 600dp one 320dp.
        int width = Math.max(Ui.dp(context, 220),
            Math.min(Ui.dp(context, 320), context.getResources().getDisplayMetrics().widthPixels - Ui.dp(context, 64)));
        root.addView(card, new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER));

        // Starts GONE, so a job that finishes within APPEAR_MS is never drawn.
        root.setVisibility(View.GONE);
        content.addView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        final Busy busy = new Busy(root, stage, bar, detail);
        // The delayed reveal goes through the view's own queue; reveal checks removed, so a
        // finished job stays hidden.
        root.postDelayed(new Runnable() {
            @Override public void run() { busy.reveal(); }
        }, APPEAR_MS);
        return busy;
    }

    /* shows a stage note without touching the progressbar */
    void note(final String text) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (removed) return;
                label.setText(text != null ? text : "");
            }
        });
    }

    /* removes the overlay, fading it out when motion is on */
    void done() {
        handler.post(new Runnable() {
            @Override public void run() {
                if (removed) return;
                removed = true;
                final ViewGroup parent = (ViewGroup) root.getParent();
                // An overlay that is already detached has nothing left to remove.
                if (parent == null) return;
                // Only a visible overlay fades out; one that was never revealed is removed at
                // once.
                if (root.getVisibility() == View.VISIBLE && Ui.motionOn(root.getContext()))
                    root.animate().alpha(0f).setDuration(120)
                        .withEndAction(new Runnable() {
                            @Override public void run() { parent.removeView(root); }
                        }).start();
                else parent.removeView(root);
            }
        });
    }

    /* shows the stage name and, if total is positive, the counted
       progressbar with a "done of total" caption below it */
    void step(final int done, final int total, final String name) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (removed) return;
                label.setText(name != null ? name : "");
                // A zero or negative total changes only the stage text and leaves the caption and
                // bar as they were.
                if (total > 0) {
                    // Clamps done into 0..total. With done=7 and total=4 it shows 4 of 4 and a
                    // full bar; with done=1 and total=3 the bar gets round(333.3)=333.
                    int complete = Math.max(0, Math.min(total, done));
                    count.setText(complete + " من " + total);
                    bar.setProgress(Math.round(complete * 1000f / total));
                }
            }
        });
    }

    public void reveal() {
        // Guards against revealing after done or revealing twice.
        if (removed || root.getVisibility() == View.VISIBLE) return;
        root.setVisibility(View.VISIBLE);
        if (Ui.motionOn(root.getContext())) {
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(120).start();
        } else root.setAlpha(1f);
    }
}
