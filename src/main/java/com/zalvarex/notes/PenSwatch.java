/*
 * Draws one pen choice as a custom view: a rounded well, a disc whose radius follows the pen
 * width, a faint rim for very light colours, a selection outline and an optional width label.
 * Callers update it through set(), which stores the values and requests a redraw.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/*
 * One pen slot in the dock: a rounded well with a disc in the pen's colour, sized by the pen's
 * width, and optionally the width as a number below it.
 */
final class PenSwatch extends View {

    int color = 0xFF000000;
    float width = 3f;
    boolean selected, showNum;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    PenSwatch(Context ctx) {
        super(ctx);
        dp = ctx.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    /** Disc radius for the current width, clamped to 0.4..10. */
    float discRadius() {
        // Width is clamped to 0.4..10 before scaling. With density 2, a width of 3 gives 4 + 7.5 =
        // 11.5 px, and any width above 10 stops at 29 px.
        float toe = Math.max(0.4f, width);
        if (toe > 10f) toe = 10f;
        return 2f * dp + toe * 1.25f * dp;
    }

    @Override
    protected void onDraw(Canvas c) {
        // With the number shown, the disc centre moves up 5 dp to leave room for the label.
        float cx = getWidth() / 2f, cy = getHeight() / 2f - (showNum ? dp * 5f : 0f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(selected ? 0x222F5BEA : 0x0A000000);     // well behind the disc
        c.drawRoundRect(2 * dp, 4 * dp, getWidth() - 2 * dp, getHeight() - 4 * dp, 12 * dp, 12 * dp, p);
        p.setColor(color);                                  // disc = exact colour @ exact toe
        c.drawCircle(cx, cy, discRadius(), p);
        // Each of red, green and blue must be above 0xE8, so pure white gets a rim and pure red
        // does not.
        if ((color >> 16 & 0xFF) > 0xE8 && (color >> 8 & 0xFF) > 0xE8 && (color & 0xFF) > 0xE8) {            // faint rim rescues light inks
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp);
            p.setColor(0x44000000);
            c.drawCircle(cx, cy, discRadius(), p);
        }
        if (selected) {                                     // selection ring
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.5f * dp);
            p.setColor(Ui.PRIMARY);
            c.drawRoundRect(2 * dp, 4 * dp, getWidth() - 2 * dp, getHeight() - 4 * dp, 12 * dp, 12 * dp, p);
        }
        if (showNum) {                                      // the number: light, unboxed
            // Fill is set again because the rim or the ring may have left the shared Paint in
            // stroke mode.
            p.setStyle(Paint.Style.FILL);
            p.setColor(Ui.MUTED);
            p.setTextSize(10 * dp);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(String.format(java.util.Locale.US, "%.1f", width), cx, getHeight() - 9 * dp, p);
        }
    }

    void set(int color, float width, boolean selected) {
        this.color = color;
        this.width = width;
        this.selected = selected;
        invalidate();
    }
}
