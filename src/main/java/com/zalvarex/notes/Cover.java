/*
 * Custom view that draws a notebook cover at a fixed portrait ratio. set copies the accent color
 * and the first page's template, loads thumb.png from the given directory if it exists, and
 * requests a redraw. onDraw then layers the paper, the thumbnail or a drawn pattern, an accent
 * strip, an accent wash and an outline inside a clip rounded at the top. The paints, the clip path
 * and the rects are fields reused on every draw.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.File;

/* a notebook's cover on the shelf, drawn in code: the notebook's
   thumbnail or its first page's paper pattern, with an accent strip and
   an accent wash in the notebook's color. */
final class Cover extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint wash = new Paint();
    private final android.graphics.Path clip = new android.graphics.Path();
    private final RectF box = new RectF(), dst = new RectF();
    private android.graphics.Bitmap thumb;
    /**
     * Defaults before set runs: a blue accent and template 1, which drawPaper draws as ruled.
     */
    private int accent = 0xFF1F4BD8, template = 1;

    Cover(Context context) { super(context); }

    /* portrait: 1.32 times as tall as it is wide */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // At least 1, so a zero width spec still gives a drawable size.
        int width = Math.max(1, MeasureSpec.getSize(wSpec));
        // The height spec is ignored: 200px wide measures 264px tall.
        setMeasuredDimension(width, Math.round(width * 1.32f));
    }

    /* clips to a rectangle rounded at the top corners, paints the paper,
       then the thumbnail (cropped to fill) or the first page's pattern,
       an accent strip along the right edge, an accent wash over the top
       and finally an outline. */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        float radius = Ui.dp(getContext(), 16);
        clip.reset();
        box.set(0, 0, width, height);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left.
        clip.addRoundRect(box, new float[] {
            radius, radius, radius, radius, /* rounded top, square bottom */
            0, 0, 0, 0,
        }, android.graphics.Path.Direction.CW);
        // save/restore limits the clip to the fill layers, so the outline stroked afterwards on
        // the same path is not cut in half.
        canvas.save();
        canvas.clipPath(clip);

        /* the paper itself */
        paint.setColor(0xFFFDFCF9);
        canvas.drawRect(0, 0, width, height, paint);

        android.graphics.Bitmap drawn = thumb;
        // The width check guards the division in the scale below.
        if (drawn != null && drawn.getWidth() > 0) {
            /* fill the whole cover, cropping rather than stretching */
            float scale = Math.max(width / (float) drawn.getWidth(), height / (float) drawn.getHeight());
            float sw = drawn.getWidth() * scale, sh = drawn.getHeight() * scale;
            dst.set((width - sw) / 2f, (height - sh) / 2f, (width + sw) / 2f, (height + sh) / 2f);
            canvas.drawBitmap(drawn, null, dst, bitmapPaint);
        } else {
            drawPaper(canvas, width, height);
        }

        /* the accent strip along the right edge */
        float band = Math.max(Ui.dp(getContext(), 4), width * 0.035f);
        paint.setColor(accent);
        canvas.drawRect(width - band, 0, width, height, paint);

        /* a fade of the accent color over the top third */
        wash.setShader(new android.graphics.LinearGradient(0, 0, 0, height * 0.34f,
            (accent & 0x00FFFFFF) | 0x38000000, accent & 0x00FFFFFF,
            android.graphics.Shader.TileMode.CLAMP));
        // Stops at the strip, so the wash doesn't tint it.
        canvas.drawRect(0, 0, width - band, height * 0.34f, wash);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, Ui.dp(getContext(), 1)));
        paint.setColor(Ui.LINE);
        canvas.drawPath(clip, paint);
        // Restores FILL because the same paint is reused by the next onDraw and by drawPaper.
        paint.setStyle(Paint.Style.FILL);
    }

    /* paints the page's own pattern onto the cover surface */
    private void drawPaper(Canvas canvas, int width, int height) {
        float margin = Ui.dp(getContext(), 12);
        paint.setStrokeWidth(Math.max(1f, width * 0.004f));
        paint.setColor(0xFFD7DEEC);
        // Templates 2 and 4 share the grid, 3 draws dots, 0 is blank, and any other value is
        // ruled.
        switch (template) {
            case 2:
            case 4: { /* grid */
                // The same spacing on both axes keeps the cells square, with 14 rows across the
                // inner height.
                float spacing = (height - margin * 2) / 14f;
                for (float y = margin; y < height - margin; y += spacing)
                    canvas.drawLine(margin, y, width - margin, y, paint);
                for (float x = margin; x < width - margin; x += spacing)
                    canvas.drawLine(x, margin, x, height - margin, paint);
                break;
            }
            case 3: { /* dots */
                float spacing = (height - margin * 2) / 12f;
                paint.setColor(0xFFB9C6DC);
                for (float y = margin; y < height - margin; y += spacing)
                    for (float x = margin; x < width - margin; x += spacing)
                        canvas.drawCircle(x, y, Math.max(1f, width * 0.006f), paint);
                break;
            }
            case 0: break; /* blank */
            default: { /* ruled, with a margin line */
                float spacing = (height - margin * 2) / 16f;
                // Ruled lines start one spacing below the top margin, leaving a clear header band.
                for (float y = margin + spacing; y < height - margin; y += spacing)
                    canvas.drawLine(margin, y, width - margin, y, paint);
                paint.setColor(0xFFF0B7B7); /* the margin line */
                // The margin line sits 12% of the width in from the right margin.
                float strip = width - margin - width * 0.12f;
                canvas.drawLine(strip, margin, strip, height - margin, paint);
                break;
            }
        }
    }

    void set(Notebook book, File dir) {
        accent = book.color;
        // A notebook with no pages falls back to ruled.
        template = book.pages.isEmpty() ? 1 : book.pages.get(0).template;
        thumb = null;
        File previewFile = new File(dir, "thumb.png");
        if (previewFile.exists()) {
            // A failed decode leaves thumb null, and BitmapFactory also returns null for
            // unreadable images, so onDraw draws the pattern instead.
            try { thumb = BitmapFactory.decodeFile(previewFile.getPath()); }
            catch (Throwable e) { thumb = null; }
        }
        invalidate();
    }
}
