/*
 * Turns a notebook's pages into files: image renders one page to PNG, and pdf renders every page
 * to a JPEG and packs them through PdfWriter. Both entry points wrap their rendering in a W and
 * hand it to save. save opens the destination stream, runs the writer, closes the stream and
 * reports where the file landed. Pages are laid out 1000 units wide, so each renderer scales its
 * canvas to map that width onto its bitmap.
 */
package com.zalvarex.notes;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives a page back to the reader as a PNG, or the whole notebook as a PDF.
 *
 * On Android 10 and later both travel through {@link MediaStore} into
 * Pictures or Downloads; before that they go to the app's own external files
 * directory.
 */
final class Exporter {

	/** PDF pages are drawn at twice their natural size. */
	private static final float SCALE = 2f;
	/** Width of a PDF page's image, in pixels. */
	private static final int MAX_PX = 2000;
	private static final int JPEG_Q = 90;

	/** Where the file went. */
	static final class Result {
		Uri uri;
		String where;      // a human-readable path
		String mime;
	}

	/**
	 * save calls write once with an open stream and closes that stream afterwards, even when write
	 * throws.
	 */
	interface W { void write(OutputStream os) throws IOException; }

	// -- public entry points --------------------------------------------------

	static Result image(Context c, Notebook book, final PdfSource pdf, final int idx) throws IOException {
		Page page = book.pages.get(idx);
		return save(c, safe(book.title) + "_" + (idx + 1) + ".png", "image/png", true,
				new W() {
				@Override public void write(OutputStream os) { writePng(page, pdf, os); } });
	}

	static Result pdf(Context c, Notebook book, final PdfSource pdf) throws IOException {
		return save(c, safe(book.title) + ".pdf", "application/pdf", false,
				new W() {
				@Override public void write(OutputStream os) throws IOException {
					writePdf(book, pdf, os); } });
	}

	/** A name fit for a filesystem. */
	static String safe(String s) {
		// Replaces each of \ / : * ? " < > | with an underscore, then trims the ends, so "Math:
		// 1/2 " becomes "Math_ 1_2".
		return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}

	// -- the files ------------------------------------------------------------

	/**
	 * Writes into Pictures (photo) or Downloads, under a "Daftari" folder, through
	 * MediaStore on Android 10 and later, or into the app's external files
	 * directory before that.
	 */
	static Result save(Context c, String name, String mime, boolean photo, W w)
			throws IOException {
		Result r = new Result();
		r.mime = mime;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			// Photos go to Pictures/Daftari and everything else to Download/Daftari, both given as
			// relative paths that the media provider resolves.
			String dir = (photo ? Environment.DIRECTORY_PICTURES
			                    : Environment.DIRECTORY_DOWNLOADS) + "/Daftari";
			v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);

			Uri col = photo ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			Uri u = c.getContentResolver().insert(col, v);
			if (u == null) throw new IOException("insert failed");

			OutputStream os = c.getContentResolver().openOutputStream(u);
			try {
				w.write(os);
			} catch (IOException | RuntimeException e) {
				// A failed write leaves no empty or partial entry in the user's folder.
				c.getContentResolver().delete(u, null, null);
				throw e;
			} finally {
				os.close();
			}

			r.uri = u;
			// On this path where is the relative folder plus name, not an absolute path; the older
			// branch reports an absolute file path.
			r.where = dir + "/" + name;
		} else {
			File base = c.getExternalFilesDir(photo ? Environment.DIRECTORY_PICTURES
			                                        : Environment.DIRECTORY_DOWNLOADS);
			base.mkdirs();
			File f = new File(base, name);
			FileOutputStream os = new FileOutputStream(f);
			try {
				w.write(os);
			} finally {
				os.close();
			}
			r.uri = Uri.fromFile(f);
			r.where = f.getAbsolutePath();
		}
		return r;
	}

	// -- the PDF --------------------------------------------------------------

	/**
	 * Draws each page into a bitmap at SCALE, compresses it as JPEG and hands
	 * those to {@link PdfWriter}.
	 */
	static void writePdf(Notebook book, PdfSource pdf, OutputStream os) throws IOException {
		PdfWriter doc = new PdfWriter();

		// One Paint, reused for every page.
		Paint scratch = new Paint();
		for (Page pg : book.pages) {
			int w = MAX_PX;
			// Width is fixed at 2000 px and height keeps the page's ratio: a page 1414 units high
			// becomes a 2000 x 2828 bitmap, and the canvas scale of 2 maps the 1000-unit width
			// onto it.
			int h = Math.round(pg.height * w / 1000f);
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bmp);
			cv.scale(SCALE, SCALE);

			// The imported PDF page behind the ink, if there is one.
			Bitmap photo = null;
			if (pdf != null && pg.pdfIndex >= 0) {
				// Any failure to render the imported page is swallowed and the export goes on with
				// photo null rather than failing.
				try {
					photo = pdf.render(pg.pdfIndex, MAX_PX);
				} catch (Exception e) {
					photo = null;
				}
			}

			PageRenderer.draw(cv, pg, photo, null, 0, scratch, true);

			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, jpg);
			// Each bitmap is freed as soon as it is compressed, so only one full-size bitmap is
			// alive at a time while the JPEG bytes go on to the writer.
			bmp.recycle();

			// Imported pages, and pages whose shape differs from the notebook's
			// paper, keep their own aspect ratio at A4 width.
			float wW = Notebook.PAPER_W_PT[book.paper];
			float hW = Notebook.PAPER_H_PT[book.paper];
			// A page counts as off-shape when its height per 1000 units differs from the paper's
			// ratio by more than 0.01; such a page is 595.28 pt wide and, at 1414 units high,
			// about 841.7 pt tall.
			if (pg.pdfIndex >= 0 || Math.abs(pg.height / 1000f - Page.RATIO[book.paper]) > 0.01f) {
				wW = 595.28f;
				hW = pg.height * 595.28f / 1000f;
			}

			doc.addPage(jpg.toByteArray(), w, h, wW, hW);
		}
		doc.write(os);
	}

	// -- the image ------------------------------------------------------------

	/** A single page as a PNG, 1600 px wide. */
	static void writePng(Page pg, PdfSource pdf, OutputStream os) {
		int w = 1600;
		// Scale 2 × 0.8 = 1.6 maps the 1000-unit width onto 1600 px, and the same factor sets the
		// height: a page 1414 units high gives 2262 px.
		int h = Math.round(pg.height * SCALE * 0.8f);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);

		cv.scale(SCALE * 0.8f, SCALE * 0.8f);

		Bitmap photo = null;
		if (pdf != null && pg.pdfIndex >= 0) {
			try {
				photo = pdf.render(pg.pdfIndex, 1600);
			} catch (Exception e) {
				photo = null;
			}
		}

		PageRenderer.draw(cv, pg, photo, null, 0, new Paint(), true);
		bmp.compress(Bitmap.CompressFormat.PNG, 95, os);
		bmp.recycle();
	}
}
