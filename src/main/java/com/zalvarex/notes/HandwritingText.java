/*
 * Forwards handwriting reading to InkReader when that class exists, looking it up once and caching
 * the answer. Each public call either invokes the matching static method by reflection or falls
 * back to a fixed result. As a result, callers never see a missing class or a reflection failure.
 */
package com.zalvarex.notes;

import android.content.Context;

import java.util.List;

/**
 * Sentence-level handwriting reading, available only in builds that contain
 * {@code InkReader}. The implementation is reached by reflection, so every
 * method here has a fallback when it is missing.
 */
final class HandwritingText {

	private static Class<?> impl;
	private static boolean looked;

	private HandwritingText() {}

	private static Class<?> impl() {
		if (!looked) {
			looked = true;
			try {
				// touching the field fails when InkReader is not in this build
				String problem = InkReader.problem;
				impl = InkReader.class;
			} catch (Throwable ignored) {
				impl = null;
			}
		}
		return impl;
	}

	/** Start the reader. Without an implementation the callback runs straight away. */
	static void prepare(Context c, final Runnable ready) {
		Class<?> j = impl();
		if (j == null) { if (ready != null) ready.run(); return; }
		try {
			j.getMethod("prepare", Context.class, Runnable.class).invoke(null, c, ready);
		} catch (Throwable t) {
			// The callback still runs when the call fails, so a caller waiting on it is never left
			// hanging.
			if (ready != null) ready.run();
		}
	}

	/** Is an implementation present at all in this build? */
	static boolean present() { return impl() != null; }

	/** Why reading is unavailable, or an empty string. */
	static String problem() {
		Class<?> j = impl();
		if (j == null) return "نسخة التطبيق دي بلا قارئ خط";
		try { Object p = j.getField("problem").get(null); return p == null ? "" : String.valueOf(p); }
		catch (Throwable t) { return ""; }
	}

	/** Read a whole page of ink as text. {@code done} gets the text, or an
	 *  error string with the text empty. */
	static void readPage(List<Item> ink, final Cb done) {
		Class<?> j = impl();
		// done must not be null; without a reader it is called at once with empty text and the
		// problem message.
		if (j == null) { done.done("", problem()); return; }
		try {
			j.getMethod("readPage", List.class, Cb.class).invoke(null, ink, done);
		} catch (Throwable t) {
			done.done("", "تعذر قراءة الخط");
		}
	}

	/** Is the reader ready to use? */
	static boolean ready() {
		Class<?> j = impl();
		if (j == null) return false;
		try { return Boolean.TRUE.equals(j.getMethod("ready").invoke(null)); }
		catch (Throwable t) { return false; }
	}

	interface Cb {
		void done(String text, String error);
	}
}
