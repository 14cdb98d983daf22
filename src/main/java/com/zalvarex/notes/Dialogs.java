/*
 * Builds two modal AlertDialogs. color offers recent colors, a fixed palette in rows of five, and
 * HSV sliders with a live preview. Tapping a swatch reports its color and closes at once, while
 * the slider color is reported only through the positive button; both paths also push the color
 * onto the recent list. ink shows an InkPad that records finger strokes as Items and hands them to
 * the callback on confirm.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/* Modal dialogs: a color picker and a handwriting pad. */
final class Dialogs {
    /**
     * Receives the chosen ARGB color; canceling the dialog does not call it.
     */
    interface ColorCb { void picked(int color); }

    static void color(final Context context, int current, final ColorCb colorCb) {
        LinearLayout body = Ui.vbox(context);
        int pad = Ui.dp(context, 16);
        body.setPadding(pad, pad, pad, pad);
        Ui.rtl(body);

        // Single-element arrays let the anonymous listeners read and change these values. dialogs
        // is filled before show, so a swatch tap always finds it set.
        final int[] selected = { current };
        final View preview = new View(context);
        preview.setBackground(Ui.round(current, 12, context));
        final AlertDialog[] dialogs = new AlertDialog[1];

        /* مساحات الألوان الأخيرة، إن وُجدت */
        ArrayList<Integer> recently = new ArrayList<>();
        int[] recent = Store.recentColors(context);
        if (recent.length > 0) {
            body.addView(Ui.text(context, "الألوان الأخيرة", 13, Ui.MUTED, false));
            LinearLayout recentRow = Ui.hbox(context);
            for (final int swatch : recent) {
                // The swatch equal to current is shown as selected.
                recentRow.addView(Ui.swatch(context, swatch, 34, swatch == current, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Store.pushRecent(context, swatch);
                        colorCb.picked(swatch); dialogs[0].dismiss();
                    }
                }));
            }
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.addView(recentRow);
            body.addView(scroll);
        }
        /* لوحة الألوان الجاهزة، ثم لون مخصص عبر أشرطة التمرير */
        body.addView(Ui.text(context, "الألوان", 13, Ui.MUTED, false));
        LinearLayout swatches = null;
        for (int i = 0; i < Ui.PALETTE.length; i++) {
            final int swatch = Ui.PALETTE[i];
            // Every fifth swatch starts a new row, so swatches is assigned at i=0 before first
            // use; a 12-color palette would give rows of 5, 5 and 2.
            if (i % 5 == 0) {
                swatches = Ui.hbox(context);
                body.addView(swatches);
            }
            swatches.addView(Ui.swatch(context, swatch, 40, swatch == current, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Store.pushRecent(context, swatch);
                    colorCb.picked(swatch); dialogs[0].dismiss();
                }
            }));
        }

        body.addView(Ui.text(context, "لون مخصص", 13, Ui.MUTED, false));
        final float[] hsv = new float[3];
        Color.colorToHSV(current, hsv);
        final SeekBar hue = new SeekBar(context);
        final SeekBar saturation = new SeekBar(context);
        final SeekBar brightness = new SeekBar(context);
        hue.setMax(360);
        saturation.setMax(100);
        brightness.setMax(100);
        // The bars are set before the listener is attached, so selected stays exactly current
        // until the user moves one.
        hue.setProgress((int) hsv[0]);
        // Truncates to whole percent: a saturation of 0.457 becomes 45.
        saturation.setProgress((int) (hsv[1] * 100));
        brightness.setProgress((int) (hsv[2] * 100));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Rebuilds the color from all three bars, whichever one moved, scaling saturation
                // and value back to 0..1.
                selected[0] = Color.HSVToColor(new float[] {
                    hue.getProgress(), saturation.getProgress() / 100f, brightness.getProgress() / 100f
                });
                preview.setBackground(Ui.round(selected[0], 12, context));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        };
        hue.setOnSeekBarChangeListener(listener);
        saturation.setOnSeekBarChangeListener(listener);
        brightness.setOnSeekBarChangeListener(listener);
        body.addView(hue);
        body.addView(saturation);
        body.addView(brightness);
        body.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 36)));

        ScrollView page = new ScrollView(context);
        page.addView(body);
        // The positive button reports selected[0]; the negative one dismisses without calling
        // back.
        dialogs[0] = Ui.dialog(context, "اللون").setView(page)
            .setPositiveButton("تطبيق", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Store.pushRecent(context, selected[0]);
                    colorCb.picked(selected[0]);
                }})
            .setNegativeButton("إلغاء", null).create();
        dialogs[0].show();
    }

    interface InkCb { void done(List<Item> strokes); }
    static final class InkPad extends View {
        /**
         * Holds finished strokes and the one in progress; ink hands this same list to its
         * callback.
         */
        final ArrayList<Item> strokes = new ArrayList<>();
        /**
         * The stroke being drawn between DOWN and UP or CANCEL, null otherwise.
         */
        Item cur;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        InkPad(Context context) { super(context); setBackgroundColor(0xFFFFFFFF); }
        void clear() { strokes.clear(); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            paint.reset(); paint.setColor(0xFFE5E9F2); paint.setStrokeWidth(2);
            // Guide line at two thirds of the height, with strokes drawn over it.
            canvas.drawLine(0, getHeight() * 0.66f, getWidth(), getHeight() * 0.66f, paint);
            for (Item stroke : strokes) stroke.draw(canvas, paint);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps scrolling ancestors from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Each stroke is a pen item, width 5 and black; it joins strokes at once so it
                    // draws while the finger moves.
                    cur = new Item(); cur.type = Item.PEN; cur.width = 5; cur.color = 0xFF000000;
                    cur.add(x, y, 1); strokes.add(cur); break;
                case MotionEvent.ACTION_MOVE:
                    if (cur != null) {
                        // Adds the samples batched into this MOVE first, so fast strokes stay
                        // smooth.
                        for (int i = 0; i < event.getHistorySize(); i++)
                            cur.add(event.getHistoricalX(i), event.getHistoricalY(i), 1);
                        cur.add(x, y, 1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Ending only drops cur; the stroke stays in the list.
                case MotionEvent.ACTION_CANCEL: cur = null; break;
            }
            invalidate();
            // Returning true claims the whole gesture so later events keep arriving.
            return true;
        }
    }
    /**
     * ttl titles the dialog and btn labels the confirm button.
     */
    static void ink(Context context, String ttl, String btn, final InkCb inkCb) {
        LinearLayout body = Ui.vbox(context);
        int dp = Ui.dp(context, 12);
        body.setPadding(dp, dp, dp, dp);
        final InkPad inkPad = new InkPad(context);
        body.addView(inkPad, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 180)));
        TextView clear = Ui.pill(context, "مسح", Ui.PRIMARY_SOFT, Ui.INK, new Runnable() {
            @Override public void run() { inkPad.clear(); }
        });
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Places the clear pill one padding step below the pad.
        clearParams.topMargin = dp; body.addView(clear, clearParams);
        Ui.dialog(context, ttl).setView(body)
            .setPositiveButton(btn, new DialogInterface.OnClickListener() {
                // Passes the pad's own list, not a copy.
                @Override public void onClick(DialogInterface dialog, int which) { inkCb.done(inkPad.strokes); }})
            .setNegativeButton("إلغاء", null).show();
    }

}
