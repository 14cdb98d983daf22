/*
 * The icon view. The icon art is not drawn yet: every name shows the same placeholder, one solid
 * rounded square from assets/glyph.png, tinted with the tint so a control's states stay apart.
 * Where the glyph stands alone in its button, with no text beside it, the icon's name is written
 * on the square so the button still says what it does.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

/** أيقونة بالاسم، بحجم ثابت بالـ dp ولون قابل للتغيير. */
final class Glyph extends View {
    private static Bitmap art;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sizeDp;
    String name;
    private int tint = Ui.INK;

    Glyph(Context c, String name, int sizeDp) {
        super(c);
        this.name = name;
        this.sizeDp = sizeDp;
        word.setTextAlign(Paint.Align.CENTER);
        word.setFakeBoldText(true);
        if (art == null) {
            try (InputStream in = c.getAssets().open("glyph.png")) { art = BitmapFactory.decodeStream(in); }
            catch (Exception ignored) { }
        }
    }

    void setName(String name) { this.name = name; invalidate(); }

    void setTint(int argb) { tint = argb; invalidate(); }

    @Override protected void onMeasure(int w, int h) {
        int s = Ui.dp(getContext(), sizeDp);
        setMeasuredDimension(resolveSize(s, w), resolveSize(s, h));
    }

    /** A visible text beside the glyph in the same button already names it. */
    private boolean labelled() {
        if (!(getParent() instanceof ViewGroup)) return false;
        ViewGroup p = (ViewGroup) getParent();
        for (int i = 0; i < p.getChildCount(); i++) {
            View k = p.getChildAt(i);
            if (k instanceof TextView && k.getVisibility() == VISIBLE && ((TextView) k).length() > 0) return true;
        }
        return false;
    }

    @Override protected void onDraw(Canvas c) {
        float s = Math.min(Ui.dp(getContext(), sizeDp), Math.min(getWidth(), getHeight()));
        float l = (getWidth() - s) / 2f, t = (getHeight() - s) / 2f;
        RectF box = new RectF(l, t, l + s, t + s);
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        if (art != null) c.drawBitmap(art, null, box, paint);
        if (name == null || labelled()) return;
        // The word fits the square's width and is dark or light against the tint.
        double lum = (0.299 * Color.red(tint) + 0.587 * Color.green(tint) + 0.114 * Color.blue(tint)) / 255;
        word.setColor(lum > .6 ? Ui.INK : 0xFFFFFFFF);
        word.setTextSize(Math.min(s * .42f, s * 1.7f / Math.max(1, name.length())));
        c.drawText(name, box.centerX(), box.centerY() - (word.ascent() + word.descent()) / 2f, word);
    }
}
