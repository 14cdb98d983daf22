/*
 * Builds and queries per-notebook search data. index joins every page's pageText into
 * book.searchText. textSearch and inkSearch walk the pages and append Hit records to a caller's
 * list: text hits carry a snippet from snippetAround, and ink hits carry the matched word's box
 * and score.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Search over notebooks: by page text (recognised text, typed text items and
 * bookmark names) and by ink, comparing word signatures of handwriting.
 */
final class Index {

	/** Rebuilds the notebook's search text from all its pages. */
	static void index(Context c, Notebook book) {
		Handwriting.load(c);
		for (Page pg : book.pages) {
			if (pg.dirty) {
				pg.dirty = false;
			}
		}
		StringBuilder all = new StringBuilder();
		for (Page pg : book.pages) all.append(pageText(pg)).append('\n');
		book.searchText = all.toString();
		// Capped at 60,000 characters, so text from the later pages of a long notebook is dropped.
		if (book.searchText.length() > 60_000) book.searchText = book.searchText.substring(0, 60_000);
	}

	/** The words a page is searched by — recognised text, the text items, and
	 *  the name of its bookmark. */
	static String pageText(Page pg) {
		StringBuilder s = new StringBuilder(pg.ocr);
		for (Item it : pg.items) {
			// Only text items contribute text; each one follows the recognised text on its
			// own line.
			if (it.type == Item.TEXT) s.append('\n').append(it.text);
		}
		if (pg.bookmark) s.append('\n').append(pg.bookmarkName);
		return s.toString();
	}

	/** A short excerpt of the text around the query: exact match when there
	 *  is one, otherwise the position of the normalised match. */
	static String snippetAround(String text, String query) {
		String flat = text.replace('\n', ' ').replaceAll("\\s+", " ");
		int at = query.length() == 0 ? -1 : flat.indexOf(query);
		if (at < 0) {
			int n = Handwriting.normalize(text).indexOf(Handwriting.normalize(query));
			// When even the normalised text has no match, the excerpt starts at the beginning;
			// otherwise the normalised position is clamped to the last index of flat.
			at = n < 0 ? 0 : Math.min(n, Math.max(0, flat.length() - 1));
		}
		int from = Math.max(0, at - 22);
		int to = Math.min(flat.length(), at + query.length() + 26);
		// With the match at 50 and a 4-character query the window is 28 to 80; the start then
		// moves just past the first space after 28, and the end back to the last space at or
		// before 80, as long as neither crosses into the match.
		if (from > 0) { int sp = flat.indexOf(' ', from); if (sp >= 0 && sp < at) from = sp + 1; }
		if (to < flat.length()) { int sp = flat.lastIndexOf(' ', to); if (sp > at + query.length()) to = sp; }
		String s = flat.substring(from, to).trim();
		if (from > 0) s = "…" + s;
		if (to < flat.length()) s += "…";
		return s;
	}

	/** One search result: a page, and for ink hits the box of the matched word. */
	static final class Hit {
		Notebook nb;
		int page;
		RectF box;          // null for a text hit
		float score;        // for ink: lower is better; for text: always 0
		String snippet;     // what was found, for a text hit
	}

	/** Adds a hit for every page whose text contains the query. */
	static void textSearch(Notebook book, String who, List<Hit> out) {
		for (int i = 0; i < book.pages.size(); i++) {
			String text = pageText(book.pages.get(i));
			if (!Handwriting.containsText(text, who)) continue;
			Hit h = new Hit();
			h.nb = book;
			h.page = i;
			h.score = 0;
			h.snippet = snippetAround(text, who);
			out.add(h);
		}
	}

	static void inkSearch(Notebook book, List<Handwriting.WordSig> sigs, List<Hit> out) {
		inkSearch(book, sigs, out, null);
	}

	/**
	 * Compares every handwritten word on every page with the query words; a
	 * word scoring 0.07 or less is a hit. Reports the pages done so far through
	 * {@code prog}, and sorts the hits best first.
	 */
	static void inkSearch(Notebook book, List<Handwriting.WordSig> queries,
	                      List<Hit> out, IntConsumer prog) {
		for (int i = 0; i < book.pages.size(); i++) {
			Page pg = book.pages.get(i);
			for (Handwriting.WordSig s : Handwriting.wordSigs(pg.items)) {
				// 9 is above the 0.07 threshold, so with an empty query list no word can become a
				// hit.
				float best = 9;
				for (Handwriting.WordSig q : queries) best = Math.min(best, Handwriting.wordScore(q, s));
				if (best <= 0.07f) {
					Hit h = new Hit();
					h.nb = book;
					h.page = i;
					h.box = s.box;
					h.score = best;
					out.add(h);
				}
			}
			// Reports pages finished so far, from 1 up to the page count.
			if (prog != null) prog.accept(i + 1);
		}
		// The sort covers the whole list, including hits added before this call; Collections.sort
		// is stable, so equal scores keep their page order.
		Collections.sort(out, new Comparator<Hit>() {
			@Override public int compare(Hit a, Hit b) {
				return Float.compare(a.score, b.score);
			}
		});
	}
}
