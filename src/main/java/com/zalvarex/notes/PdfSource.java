/*
 * Opens a PDF for page rendering through Android's PdfRenderer, and falls back to extracting one
 * embedded image when the renderer cannot open the file. count(), aspect() and render() branch on
 * whether renderer is null and use the raw image lists in fallback mode. Rendered bitmaps are
 * cached by page and width in an LRU sized by byte count. Every renderer call holds this object's
 * lock, since PdfRenderer allows only one open page at a time.
 */
package com.zalvarex.notes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PdfSource {
    private final ParcelFileDescriptor fd;
    private final PdfRenderer renderer;
    /**
     * 48 MiB measured in bitmap bytes: a 1000 x 1414 ARGB page takes about 5.6 MB, close to a
     * ninth of it.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
        public int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Fallback image bytes and their {width, height}, index-aligned, set only by loadRaw().
     */
    private List<byte[]> raw; private List<int[]> rawSize;
    
    /**
     * Reset on each open() and set to "encrypted" when the renderer rejects the file with a
     * SecurityException.
     */
    static volatile String lastError;

    private PdfSource(ParcelFileDescriptor pfd, PdfRenderer renderer) { this.fd = pfd; this.renderer = renderer; }

    static PdfSource open(File f) {
        lastError = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer r = new PdfRenderer(pfd);
            // A file with no pages is closed and treated as a failure, so it also goes to the
            // fallback.
            if (r.getPageCount() <= 0) { try { r.close(); pfd.close(); } catch (Exception ignored) {} throw new IllegalStateException("no pages"); }
            return new PdfSource(pfd, r);
        } catch (Throwable e) {
            if (e instanceof SecurityException) lastError = "encrypted";
            // A renderer that failed to open leaves the descriptor to be closed here.
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
        }
        // Reached after any renderer failure, including encryption; null is returned only when no
        // usable image is found.
        PdfSource s = new PdfSource(null, null);
        if (s.loadRaw(f)) return s;
        return null;
    }

    int count() {
        // In fallback mode this is always 1, since loadRaw() keeps at most one image.
        if (renderer == null) return raw.size();
        synchronized (this) { return renderer.getPageCount(); }
    }
    float aspect(int i) {
        if (renderer == null) return (float) rawSize.get(i)[1] / rawSize.get(i)[0];
        synchronized (this) { PdfRenderer.Page p = renderer.openPage(i); float h = (float) p.getHeight() / p.getWidth(); p.close(); return h; }
    }
    Bitmap cached(int i, int widthPx) { return cache.get(i + ":" + widthPx); }
    /**
     * Height is scaled with integer arithmetic and is at least 1: a 1000 x 1414 source at 300 px
     * wide becomes 300 x 424.
     */
    Bitmap render(int i, int widthPx) {
        String k = i + ":" + widthPx;
        Bitmap c = cache.get(k); if (c != null) return c;
        if (renderer == null) { 
            Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(raw.get(i), 0, raw.get(i).length),
                    widthPx, java.lang.Math.max(1, Math.round(rawSize.get(i)[1] * widthPx / rawSize.get(i)[0])), true);
            cache.put(k, b); return b;
        }
        synchronized (this) {
            PdfRenderer.Page p = renderer.openPage(i);
            int h = java.lang.Math.max(1, Math.round(p.getHeight() * widthPx / p.getWidth()));
            Bitmap b = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
            // Filled white first so areas the page leaves unpainted come out white rather than
            // transparent.
            b.eraseColor(0xFFFFFFFF);
            p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            p.close();
            cache.put(k, b);
            return b;
        }
    }
    void close() { if (renderer != null) synchronized (this) { try { renderer.close(); fd.close(); } catch (Exception ignored) {} } }

    // fallback when PdfRenderer fails: pull an embedded image stream straight from the file bytes
    private boolean loadRaw(File f) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[65536]; int n;
            try (FileInputStream in = new FileInputStream(f)) { while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
            byte[] d = out.toByteArray();
            raw = new ArrayList<byte[]>(); rawSize = new ArrayList<int[]>();
            // Only the first image object is used, and its /Width, /Height and /Length are
            // searched from that point on.
            int p = find(d, "/Subtype /Image", 0);
            if (p >= 0) {
                int w = numberAfter(d, "/Width", p), h = numberAfter(d, "/Height", p), len = numberAfter(d, "/Length", p);
                int at = find(d, "stream\n", p);
                // Skips the 7 bytes of "stream\n" to reach the image data.
                int s = at + 7;
                if (at >= 0 && w > 0 && h > 0 && len > 0 && len <= d.length - s) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(d, s, len, o);
                    // The image is kept only if its decoded bounds match the declared size, which
                    // rejects data BitmapFactory cannot read.
                    if (o.outWidth == w && o.outHeight == h) { raw.add(Arrays.copyOfRange(d, s, s + len)); rawSize.add(new int[]{w, h}); }
                }
            }
            return !raw.isEmpty();
        } catch (Throwable e) { return false; }
    }
    /**
     * Plain byte-by-byte search that returns the first match at or after from, or -1.
     */
    private static int find(byte[] d, String needle, int from) {
        byte[] nb = needle.getBytes();
        outer: for (int i = from; i <= d.length - nb.length; i++) {
            for (int j = 0; j < nb.length; j++) if (d[i + j] != nb[j]) continue outer;
            return i;
        }
        return -1;
    }
    /**
     * Parses the decimal number after key, skipping spaces, so "/Width 640" gives 640. Returns -1
     * if the key is missing or the value would overflow int, and 0 if no digit follows.
     */
    private static int numberAfter(byte[] d, String key, int from) {
        int i = find(d, key, from); if (i < 0) return -1; i += key.length();
        int v = 0; while (i < d.length && d[i] == ' ') i++;
        while (i < d.length && d[i] >= '0' && d[i] <= '9') {
            if (v > (Integer.MAX_VALUE - (d[i] - '0')) / 10) return -1;
            v = v * 10 + d[i] - '0'; i++;
        }
        return v;
    }
}
