/*
 * Draws one of two fixed empty-state pictures onto a 160-unit square that onDraw centres and
 * scales into the view. The kind passed to the constructor picks the picture. onDraw lays down a
 * tinted backdrop and a ground shadow, calls notebooks or search, then adds sparkles. Every piece
 * shares the one Paint p, so each helper sets its own style, colour and shader before it draws.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Vector illustrations for the two screens that have nothing on them yet: a
 * stack of three notebooks with a pen, or a sheet under a magnifier.
 *
 * KIND: 0 = the library, 1 = a search that found nothing.
 *
 * This is drawing, not a resource: it recolours itself with the theme colours
 * in {@link Ui}.
 */
final class EmptyArt extends View {

	static final int NOTEBOOKS = 0, SEARCH = 1;

	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int kind;

	EmptyArt(Context c, int k) { super(c); this.kind = k; }

	@Override public boolean hasOverlappingRendering() { return false; }

	/**
	 * Draws one notebook whose top-left is (l, t) in grid units before tilting; the save/restore
	 * pair keeps the rotation from leaking into the next notebook or the pen.
	 */
	private void notebook(Canvas cv, float l, float t, float w, float h, int colour, float tiltDeg) {
		cv.save();
		// tilt about the notebook's own centre
		cv.rotate(tiltDeg, l + w / 2, t + h / 2);

		// drop shadow
		p.setStyle(Paint.Style.FILL);
		p.setColor(0x22000000);
		cv.drawRoundRect(new RectF(l + 2, t + 3, l + w + 2, t + h + 3), 8, 8, p);

		// cover
		p.setColor(0xFF000000);
		// The opaque black set just before matters for its alpha, which Paint applies on top of
		// the gradient, so the cover draws fully opaque; the gradient runs corner to corner from a
		// lightened colour to the colour itself.
		p.setShader(new LinearGradient(l, t, l + w, t + h, mix(colour, 0xFFFFFFFF, 0.22f), colour,
				Shader.TileMode.CLAMP));
		cv.drawRoundRect(new RectF(l, t, l + w, t + h), 8, 8, p);
		// The shader must be cleared here, or the spine and cover lines would be filled with the
		// gradient instead of their flat colours.
		p.setShader(null);

		// spine
		p.setColor(mix(colour, 0xFF000000, 0.18f));
		cv.drawRoundRect(new RectF(l + w - 12, t, l + w, t + h), 8, 8, p);
		// This plain rectangle overlaps the inner half of the rounded spine, squaring off those
		// corners so only the outer edge looks rounded.
		cv.drawRect(l + w - 16, t, l + w - 8, t + h, p);

		// lines on the cover, so it reads as a book and not a coloured block
		p.setColor(0xCCFFFFFF);
		cv.drawRoundRect(new RectF(l + 12, t + 16, l + w - 28, t + 22), 3, 3, p);
		p.setColor(0x88FFFFFF);
		cv.drawRoundRect(new RectF(l + 12, t + 28, l + w - 44, t + 33), 2.5f, 2.5f, p);
		cv.restore();
	}

	private void notebooks(Canvas cv, int primary, int surface) {
		// two behind, one in front — the offsets are what make it a stack
		notebook(cv, 28, 44, 50, 72, mix(primary, 0xFF14B8A6, 0.6f), -11f);
		notebook(cv, 82, 40, 50, 74, Ui.ACCENT, 10f);
		notebook(cv, 54, 50, 52, 76, primary, 0f);

		// and a pen laid across the front one
		cv.save();
		// Turns the whole pen 38 degrees anticlockwise about the grid point (104, 112); the pen
		// parts below are laid out horizontally and rely on this rotation.
		cv.rotate(-38, 28 + 76, 50 + 62);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xFFFBBF24);                       // body
		cv.drawRoundRect(new RectF(86, 106, 128, 114), 2, 2, p);
		p.setColor(0xFFF472B6);                       // end cap
		cv.drawRoundRect(new RectF(122, 106, 130, 114), 2, 2, p);
		Path nib = new Path();
		nib.moveTo(86, 106); nib.lineTo(74, 110); nib.lineTo(86, 114); nib.close();
		p.setColor(0xFFF5D6B0);
		cv.drawPath(nib, p);
		Path tip = new Path();
		tip.moveTo(77, 109); tip.lineTo(74, 110); tip.lineTo(77, 111); tip.close();
		p.setColor(0xFF334155);
		cv.drawPath(tip, p);
		cv.restore();
	}

	private void search(Canvas cv, int primary, int surface) {
		// a sheet of writing with its shadow
		p.setStyle(Paint.Style.FILL);
		p.setColor(0x22000000);
		cv.drawRoundRect(new RectF(46, 34, 114, 126), 8, 8, p);
		p.setColor(0xFFFDFCF9);
		cv.drawRoundRect(new RectF(44, 30, 112, 122), 8, 8, p);

		// ruled lines, every other one shorter
		p.setColor(mix(0xFFFDFCF9, primary, 0.18f));
		for (int i = 0; i < 5; i++) {
			float y = 46 + i * 14;
			// Odd rows end 14 units earlier: i = 0 spans x 54 to 102 at y 46, i = 1 spans 54 to 88
			// at y 60, and so on down to i = 4 at y 102.
			cv.drawRoundRect(new RectF(54, y, 102 - (i % 2) * 14, y + 4), 2, 2, p);
		}

		// the magnifier lying on it
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(9);
		p.setColor(primary);
		cv.drawLine(106, 106, 126, 126, p);
		p.setStyle(Paint.Style.FILL);
		// mix always returns an opaque colour, so the mask swaps its alpha for 0xCC and the ruled
		// lines stay faintly visible through the lens.
		p.setColor((mix(surface, primary, 0.12f) & 0x00FFFFFF) | 0xCC000000);
		cv.drawCircle(92, 92, 22, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(7);
		p.setColor(primary);
		cv.drawCircle(92, 92, 22, p);
		p.setStrokeWidth(3);
		p.setColor(0x66FFFFFF);
		cv.drawArc(new RectF(80, 80, 104, 104), 200, 60, false, p);
	}

	/** Four-point sparkle. */
	private void sparkle(Canvas cv, float cx, float cy, float r, int colour) {
		Path s = new Path();
		s.moveTo(cx, cy - r);
		s.quadTo(cx, cy, cx + r, cy);
		s.quadTo(cx, cy, cx, cy + r);
		s.quadTo(cx, cy, cx - r, cy);
		s.quadTo(cx, cy, cx, cy - r);
		p.setStyle(Paint.Style.FILL);
		p.setColor(colour);
		cv.drawPath(s, p);
	}

	@Override protected void onDraw(Canvas cv) {
		int primary = Ui.PRIMARY, surface = Ui.SURFACE;
		// drawn on a fixed 160-unit grid, scaled to whatever we were given
		float s = Math.min(getWidth(), getHeight()) / 160f;
		cv.save();
		cv.translate((getWidth() - 160 * s) / 2, (getHeight() - 160 * s) / 2);
		cv.scale(s, s);

		// a soft round card behind it
		p.setStyle(Paint.Style.FILL);
		p.setColor(mix(surface, primary, 0.10f));
		cv.drawCircle(80, 82, 70, p);
		p.setColor(mix(surface, primary, 0.07f));
		cv.drawCircle(80, 82, 52, p);
		// and a shadow under it
		p.setColor(0x14000000);
		cv.drawOval(new RectF(36, 128, 124, 140), p);

		if (kind == NOTEBOOKS) notebooks(cv, primary, surface);
		else                   search(cv, primary, surface);

		// three stars around it
		sparkle(cv, 128, 38, 6, mix(Ui.ACCENT, surface, 0f));
		sparkle(cv, 30, 52, 4, mix(primary, surface, 0.35f));
		sparkle(cv, 138, 96, 3, mix(primary, surface, 0.35f));

		cv.restore();
	}

	/** Blends the RGB channels of a towards b by t; the result is always opaque. */
	private static int mix(int a, int b, float t) {
		int r = 0xFF000000;
		// Walks red, green, then blue by shifting 16, 8 and 0; the float result is truncated, so
		// 0x00 towards 0xFF at 0.22 gives 56, and mix(0xFF000000, 0xFFFFFFFF, 0.22f) is
		// 0xFF383838.
		for (int s = 16; s >= 0; s -= 8) {
			int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
			r |= ((int) (ca + (cb - ca) * t) & 0xFF) << s;
		}
		return r;
	}
}
