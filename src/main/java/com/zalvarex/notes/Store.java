/*
 * Keeps every notebook on disk as its own folder under the app's files area, holding a JSON
 * metadata file, a binary page file, and any images, thumbnail, PDF or recordings. Listing reads
 * only metadata, while load also decodes the page file through Page.read, and save writes pages
 * before metadata, each through a temporary file that is then renamed. Several methods set the
 * shared static Item.curDir to the notebook folder they work on, so the most recent call decides
 * which folder it points at. Backup and restore move whole notebook folders plus two preference
 * stores through a zip, and restored folders are renamed so they never overwrite existing
 * notebooks.
 */
package com.zalvarex.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// هنا بنخزن المفكرة كلها: كل مفكرة على حِدة في فولدر، صفحاتها بملف pages.bin، وبياناتها بملف meta.json
final class Store {
    /**
     * Called by almost every other method, so the notebooks folder is re-created on demand. The
     * mkdirs result is ignored because it is false when the folder already exists.
     */
    static File root(Context c) {
        File d = new File(c.getFilesDir(), "notebooks");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }
    /**
     * Always creates the folder, even when only reading or deleting. A caller passing an unknown
     * id therefore gets an empty folder without meta.json, which list and backup skip.
     */
    static File dir(Context c, String id) {
        File d = new File(root(c), id);
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /**
     * Folders without meta.json are skipped. A folder whose metadata fails to parse is silently
     * dropped, including one with a single malformed recording entry. A missing or unreadable root
     * gives an empty list.
     */
    static ArrayList<Notebook> list(Context c) {
        ArrayList<Notebook> out = new ArrayList<>();
        File[] files = root(c).listFiles();
        if (files == null) return out;
        for (File f : files) {
            File meta = new File(f, "meta.json");
            if (!meta.exists()) continue;
            try {
                out.add(readMeta(f.getName(), readText(meta)));
            } catch (Exception e) {
            }
        }
        // Arguments are compared in reverse, so the newest modified comes first. With modified
        // values 100 and 200, the notebook at 200 is listed first.
        Collections.sort(out, new Comparator<Notebook>() {
            @Override public int compare(Notebook a, Notebook b) {
                return Long.compare(b.modified, a.modified);
            }
        });
        return out;
    }

    // ميتاداتا المفكرة بس، الصفحات ما بتنقرا إلا يوم الفتح
    static Notebook readMeta(String id, String raw) throws JSONException {
        // Missing scalar keys fall back to defaults. inked defaults to -1, which is distinct from
        // the 0 that save computes for a notebook with no inked pages. Tags and recordings are
        // optional arrays, but inside a recording every field is read with getX. A recording
        // missing any of them throws JSONException out of this method.
        JSONObject o = new JSONObject(raw);
        Notebook nb = new Notebook();
        nb.id = id;
        nb.title = o.optString("title", "دفتر");
        nb.subject = o.optString("subject", "عام");
        nb.folder = o.optString("folder", "");
        nb.fav = o.optBoolean("fav");
        nb.archived = o.optBoolean("archived");
        nb.color = o.optInt("color", 0xFF2F5BEA);
        nb.created = o.optLong("created");
        nb.modified = o.optLong("modified");
        nb.pageCount = o.optInt("pageCount");
        nb.inked = o.optInt("inked", -1);
        nb.hasPdf = o.optBoolean("hasPdf");
        nb.paper = o.optInt("paper", 0);
        nb.searchText = o.optString("text", "");
        JSONArray tags = o.optJSONArray("tags");
        if (tags != null)
            for (int i = 0; i < tags.length(); i++) nb.tags.add(tags.getString(i));
        JSONArray recs = o.optJSONArray("recs");
        if (recs != null)
            for (int i = 0; i < recs.length(); i++) {
                JSONObject ro = recs.getJSONObject(i);
                Recording r = new Recording();
                r.id = ro.getString("id");
                r.file = ro.getString("file");
                r.start = ro.getLong("start");
                r.dur = ro.getLong("dur");
                r.pageId = ro.getLong("page");
                nb.recs.add(r);
            }
        return nb;
    }

    /**
     * Synchronised on the class, the same lock save holds, so a save and a metadata-only write
     * cannot interleave. Keys here must match the ones readMeta reads, including "text" for
     * searchText. Failures are printed and never reach the caller.
     */
    static synchronized void writeMeta(Context c, Notebook nb) {
        try {
            JSONObject o = new JSONObject();
            o.put("title", nb.title);
            o.put("subject", nb.subject);
            o.put("folder", nb.folder);
            o.put("color", nb.color);
            o.put("fav", nb.fav);
            o.put("archived", nb.archived);
            o.put("created", nb.created);
            o.put("modified", nb.modified);
            o.put("pageCount", nb.pageCount);
            o.put("inked", nb.inked);
            o.put("hasPdf", nb.hasPdf);
            o.put("paper", nb.paper);
            o.put("text", nb.searchText);
            JSONArray tags = new JSONArray();
            for (String t : nb.tags) tags.put(t);
            o.put("tags", tags);
            JSONArray recs = new JSONArray();
            for (Recording r : nb.recs) {
                JSONObject ro = new JSONObject();
                ro.put("id", r.id);
                ro.put("file", r.file);
                ro.put("start", r.start);
                ro.put("dur", r.dur);
                ro.put("page", r.pageId);
                recs.put(ro);
            }
            o.put("recs", recs);
            // نكتب عالمؤقت ونبدّل
            File d = dir(c, nb.id);
            File tmp = new File(d, "meta.json.tmp");
            writeText(tmp, o.toString());
            File f = new File(d, "meta.json");
            if (!tmp.renameTo(f)) { //noinspection ResultOfMethodCallIgnored
                f.delete(); //noinspection ResultOfMethodCallIgnored
                tmp.renameTo(f); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item.curDir is pointed at this folder before any Page.read runs. A missing pages.bin is not
     * an error: the notebook then gets one blank page. pageCount is recomputed from the pages
     * actually read, overriding the stored value.
     */
    static Notebook load(Context c, String id) throws Exception {
        File d = dir(c, id);
        Item.curDir = d;
        Notebook nb = readMeta(id, readText(new File(d, "meta.json")));
        File pages = new File(d, "pages.bin");
        if (pages.exists()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(pages), 64 * 1024));
            try {
                // The header is three ints in the order save writes them. The first two are read
                // only to advance the stream, and the third is the page count.
                in.readInt(); // MAGIC
                in.readInt();
                int n = in.readInt();
                for (int i = 0; i < n; i++) nb.pages.add(Page.read(in));
            } finally { in.close(); }
        }
        // Keeps the invariant that a loaded notebook has at least one page.
        if (nb.pages.isEmpty()) nb.pages.add(new Page());
        nb.pageCount = nb.pages.size();
        return nb;
    }

    // كل الصفحات بملف pages.bin: نكتب عالمؤقت ونبدّل، وبعدين الميتاداتا
    static synchronized void save(Context c, Notebook nb) {
        // Counts are refreshed before writing. For example, 5 pages of which 2 hold items give
        // pageCount 5 and inked 2. pages.bin is replaced first and meta.json afterwards, so the
        // metadata written reflects the pages just saved. Any exception is printed and swallowed,
        // so callers cannot detect a failed save.
        try {
            File d = dir(c, nb.id);
            nb.modified = System.currentTimeMillis();
            nb.pageCount = nb.pages.size();
            int inked = 0;
            for (Page p : nb.pages) if (!p.items.isEmpty()) inked++;
            nb.inked = inked;
            File tmp = new File(d, "pages.bin.tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 64 * 1024));
            try {
                // The layout is header, page count, then each page serialised by Page.write. It
                // must stay in step with load and Page.read.
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(nb.pages.size());
                for (Page p : nb.pages) p.write(out);
            } finally { out.close(); }
            File f = new File(d, "pages.bin");
            if (!tmp.renameTo(f)) { //noinspection ResultOfMethodCallIgnored
                f.delete(); //noinspection ResultOfMethodCallIgnored
                tmp.renameTo(f); }
            writeMeta(c, nb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written at the start of every pages.bin by save. load reads both header values back and
     * skips them.
     */
    private static final int MAGIC = 0x4E4F5445; // "NOTE"
    private static final int VERSION = 1;

    // نصغّر الصورة ونحفظها بفولدر المفكرة، وبنرجّع أبعادها
    static String saveImage(Context c, Notebook nb, byte[] bytes, int[] size) throws Exception {
        // A bounds-only decode gives the dimensions without allocating pixels. Input that is not
        // an image leaves them at zero or below and is rejected.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) throw new IOException("not an image");
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > 3600) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);
        if (b == null) throw new IOException("decode failed");
        // Then the bitmap is scaled so its longest side is at most 1800. A 2000×1500 decode gives
        // s=0.9 and becomes 1800×1350. Smaller images keep their size because s≥1 skips scaling.
        float s = 1800.0F / Math.max(b.getWidth(), b.getHeight());
        if (s < 1) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
        boolean alpha = b.hasAlpha();
        Item.curDir = dir(c, nb.id);
        // Images with alpha are stored as PNG and others as JPEG at quality 90. size must have
        // room for two entries and receives the final stored width and height.
        String name = "img_" + System.currentTimeMillis() + (alpha ? ".png" : ".jpg");
        FileOutputStream fo = new FileOutputStream(new File(dir(c, nb.id), name));
        try {
            b.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fo);
        } finally { fo.close(); }
        size[0] = b.getWidth();
        size[1] = b.getHeight();
        return name;
    }

    /**
     * The thumbnail is page one rendered at 260. When the notebook has a PDF, it is rendered with
     * source.pdf opened so the PDF sheet shows. Every failure is ignored, leaving any previous
     * thumb.png in place or none.
     */
    static void saveThumb(Context c, Notebook nb) {
        try {
            if (nb.pages.isEmpty()) return;
            Item.curDir = dir(c, nb.id);
            PdfSource pdf = nb.hasPdf ? PdfSource.open(new File(dir(c, nb.id), "source.pdf")) : null;
            Bitmap b = PageRenderer.thumb(nb.pages.get(0), pdf, 260);
            FileOutputStream out = new FileOutputStream(new File(dir(c, nb.id), "thumb.png"));
            b.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            b.recycle();
            if (pdf != null) pdf.close();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the folder and its contents, then the notebook's reminders.
     */
    static void delete(Context c, String id) {
        deleteRec(dir(c, id));
        // نحذف تذكيرات المفكرة كمان
        Reminders.deleteFor(c, id);
    }
    /**
     * Depth-first: children are removed before their parent because File.delete fails on a
     * non-empty folder.
     */
    static void deleteRec(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRec(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // مفكرة جديدة فيها عدد صفحات فاضية بالقالب المطلوب
    static Notebook create(Context c, String title, String subject, int color, int paper, int pages) {
        // The new notebook is saved immediately, so its folder, pages.bin and meta.json exist on
        // return. With pages 0 it is saved empty, and load would later add one blank page.
        Notebook nb = new Notebook();
        // The id is the millisecond clock in base 36 plus a random number from 0 to 1295 in base
        // 36. 1296 is 36², so the suffix is one or two digits. A random value of 100 gives "2s"
        // (2×36+28).
        nb.id = Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1296), 36);
        nb.title = title;
        nb.subject = subject;
        nb.color = color;
        for (int i = 0; i < pages; i++) {
            Page p = new Page();
            p.template = paper;
            nb.pages.add(p);
        }
        save(c, nb);
        return nb;
    }

    // PDF يصير دفتر كامل، كل ورقة هي صفحة
    static Notebook importPdf(Context c, InputStream in, String title, String subject) throws IOException {
        // Same as the other overload, with no progress callback.
        return importPdf(c, in, title, subject, null);
    }

    // تقدّم الاستيراد: كم صفحة انعملت من أصل الكل
    interface Steps { void page(int done, int total); }

    /**
     * The notebook is created and saved empty first, so a folder exists to receive source.pdf. If
     * filling fails with an IOException or RuntimeException, the whole folder and its reminders
     * are deleted before the exception is rethrown.
     */
    static Notebook importPdf(Context c, InputStream in, String title, String subject, Steps steps) throws IOException {
        Notebook nb = create(c, title, subject, 0xFFD32F2F, 0, 0);
        try {
            return fillFromPdf(c, nb, in, steps);
        } catch (IOException | RuntimeException e) {
            delete(c, nb.id);
            throw e;
        }
    }

    /**
     * The input stream is fully copied and then closed here, so callers must not reuse it. Each
     * PDF sheet becomes one page that references the sheet by pdfIndex, with height scaled to a
     * width of 1000. The search index is built before the save, and the thumbnail after it.
     */
    private static Notebook fillFromPdf(Context c, Notebook nb, InputStream in, Steps steps) throws IOException {
        File pdf = new File(dir(c, nb.id), "source.pdf");
        FileOutputStream out = new FileOutputStream(pdf);
        byte[] buf = new byte[64 * 1024];
        // Copies until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        out.close();
        PdfSource src = PdfSource.open(pdf);
        if (src == null) throw new IOException("bad pdf");
        // نص كل صفحة من الـ PDF يروح بخانة ocr عشان البحث يلاقيه
        List<String> pdfText = null;
        // Catching Throwable means any text extraction failure, including an Error, leaves pdfText
        // null. The import then continues with pages that carry no text.
        try { pdfText = PdfText.pages(readAll(pdf)); } catch (Throwable ignored) { }
        int total = src.count();
        for (int i = 0; i < total; i++) {
            Page p = new Page();
            p.template = Page.T_BLANK;
            p.pdfIndex = i;
            // With a width of 1000 units, an aspect of 1.414 gives a height of 1414.
            p.height = src.aspect(i) * 1000.0F;
            if (pdfText != null && i < pdfText.size())
                p.ocr = pdfTextClip(pdfText.get(i));
            nb.pages.add(p);
            // Progress is reported after each page is added, with done running from 1 to total.
            if (steps != null) steps.page(i + 1, total);
        }
        nb.hasPdf = true;
        Index.index(c, nb);
        save(c, nb);
        saveThumb(c, nb);
        src.close();
        return nb;
    }

    /**
     * Initial buffer capacity is the file length capped at 64 MiB (64<<20 = 67,108,864 bytes). Any
     * exception, such as a missing file, returns null instead of throwing.
     */
    static byte[] readAll(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(f.length(), 64 << 20));
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) { return null; }
    }

    // تنظيف: نشيل الحروف اللي مو مطبوعة، ونقص اللي أطول من 6000 حرف
    static String pdfTextClip(String s) {
        // Tabs and line breaks never appear in the result as such. Each run of them becomes one
        // newline, and a run at the start is dropped. Other characters below 32 are discarded, and
        // spaces are kept. For example, "a\t\tb\n" builds "a\nb\n", and trim gives "a\nb". The cap
        // counts UTF-16 chars.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        boolean lastSpace = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') {
                if (!lastSpace && b.length() > 0) b.append('\n');
                lastSpace = true;
            } else if (c >= 32) {
                b.append(c);
                lastSpace = false;
            }
        }
        String out = b.toString().trim();
        return out.length() > 6000 ? out.substring(0, 6000) : out;
    }

    // لو ما في نص لأي صفحة، نطلع نص الـ PDF ونعبي الخانات الفاضية
    static boolean ensurePdfText(Context c, Notebook nb) {
        // Works only when no page has any text yet. A single non-empty ocr makes it return false
        // without reading the PDF. Page i receives the text of PDF sheet i, for as many as both
        // lists cover. It returns true only if at least one page got text, and only then reindexes
        // and saves, ignoring failures there.
        if (nb == null || !nb.hasPdf || nb.pages.isEmpty()) return false;
        for (Page p : nb.pages) if (p.ocr != null && p.ocr.length() > 0) return false;
        byte[] bytes = readAll(new File(dir(c, nb.id), "source.pdf"));
        if (bytes == null) return false;
        boolean any = false;
        try {
            List<String> txt = PdfText.pages(bytes);
            for (int i = 0; i < nb.pages.size() && i < txt.size(); i++) {
                String s = pdfTextClip(txt.get(i));
                if (s.length() > 0) {
                    nb.pages.get(i).ocr = s;
                    any = true;
                }
            }
        } catch (Throwable t) { return false; }
        if (any) {
            try { Index.index(c, nb); save(c, nb); } catch (Throwable ignored) { }
        }
        return any;
    }

    /**
     * Overwrites the target. Both streams are closed even when the copy fails partway.
     */
    static void copyFile(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        byte[] b = new byte[65536];
        try { for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n); }
        finally { in.close(); out.close(); }
    }

    /**
     * load sets Item.curDir to the destination folder, and the last line points it back at the
     * source. Image items (type 5) are copied under new names into the destination, and the map
     * ensures one source file used by several items is copied once. A linked PDF sheet is rendered
     * and inserted at index 0 as an image item. Only the destination is saved, and the search
     * index is not updated here.
     */
    static void copyPage(Context c, Notebook from, int idx, PdfSource pdf, String to) throws Exception {
        Notebook dst = load(c, to);
        Page p = from.pages.get(idx).duplicate();
        File src = dir(c, from.id), dstDir = dir(c, dst.id);
        HashMap<String, String> files = new HashMap<>();
        for (Item it : p.items)
            if (it.type == Item.IMAGE) {
                String n = files.get(it.text);
                if (n == null) {
                    // The new name keeps the original extension, taken from the last dot onward,
                    // so the image format stays recognisable.
                    n = "img_" + System.nanoTime() + it.text.substring(it.text.lastIndexOf('.'));
                    copyFile(new File(src, it.text), new File(dstDir, n));
                    files.put(it.text, n);
                }
                it.text = n;
            }
        if (p.pdfIndex >= 0 && pdf != null) {
            // ورقة الـ PDF بتنرسم صورة وتروح مع الصفحة
            Bitmap b = pdf.render(p.pdfIndex, 1400);
            if (b != null) {
                String n = "img_" + System.nanoTime() + ".jpg";
                FileOutputStream out = new FileOutputStream(new File(dstDir, n));
                try { b.compress(Bitmap.CompressFormat.JPEG, 88, out); } finally { out.close(); }
                // صورة خلفية تحت كل حبر الصفحة، بعرض وطول الصفحة
                Item bg = new Item();
                bg.type = Item.IMAGE;
                bg.text = n;
                // The background goes on the page's first layer. Its two points, (0,0) and (1000,
                // height), span the full page in the same 1000-wide units used at import.
                bg.layer = p.layers.get(0).id;
                bg.time = 0;
                bg.add(0, 0, 1);
                bg.add(1000, p.height, 1);
                p.items.add(0, bg);
            }
        }
        p.pdfIndex = -1; // نسخ لدفتر تاني، ما يضل مربوط بصفحة كتاب الأصل
        // A fresh id keeps the copy distinct from the duplicated source page.
        p.id = System.nanoTime();
        dst.pages.add(p);
        save(c, dst);
        Item.curDir = dir(c, from.id);
    }

    /**
     * The new colour goes first, any earlier copy of it is dropped, and the list is capped at 10
     * entries. Colours are stored as unsigned decimals via & 0xFFFFFFFFL. For example, 0xFF000000
     * (int -16777216) is stored as 4278190080, and recentColors casts it back to -16777216.
     */
    static void pushRecent(Context c, int color) {
        int[] old = recentColors(c);
        StringBuilder sb = new StringBuilder();
        sb.append(color & 0xFFFFFFFFL);
        int n = 1;
        for (int o : old) {
            // n already counts the new colour, so at most 9 older entries follow it.
            if (o == color || n >= 10) continue;
            sb.append(',').append(o & 0xFFFFFFFFL);
            n++;
        }
        prefs(c).edit().putString("recent", sb.toString()).apply();
    }

    /**
     * An empty or missing value gives an empty array.
     */
    static int[] recentColors(Context c) {
        String s = prefs(c).getString("recent", "");
        if (s.isEmpty()) return new int[0];
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (int) Long.parseLong(parts[i]);
        return out;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Reads the whole file and decodes it as UTF-8, the counterpart of writeText.
     */
    static String readText(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
    /**
     * Replaces any existing contents.
     */
    static void writeText(File f, String s) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    // النسخة الاحتياطية: كل مفكرة بفولدر جوا الزيب، التسجيلات والصور وكل شي معاه
    static int backup(Context c, OutputStream to) throws IOException {
        // The marker entry is written first and restore requires it. Only folders containing
        // meta.json are included, each under "notebooks/<id>/". The returned count is the number
        // of notebook folders included. Closing the zip also closes the caller's stream.
        ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(to));
        int count = 0;
        try {
            z.putNextEntry(new ZipEntry("daftari-backup.txt"));
            z.write("daftari backup v1".getBytes("UTF-8"));
            z.closeEntry();
            File[] dirs = root(c).listFiles();
            if (dirs != null)
                for (File d : dirs)
                    if (d.isDirectory() && new File(d, "meta.json").exists()) {
                        zipDir(z, d, "notebooks/" + d.getName());
                        count++;
                    }
            File hw = new File(c.getFilesDir(), "handwriting.json");
            if (hw.isFile()) {
                z.putNextEntry(new ZipEntry("files/handwriting.json"));
                zipInto(z, hw);
                z.closeEntry();
            }
            // التذكيرات والإعدادات
            z.putNextEntry(new ZipEntry("prefs.json"));
            z.write(prefsDump(c).getBytes("UTF-8"));
            z.closeEntry();
        } finally {
            z.close();
        }
        return count;
    }

    // المفتاح الموجود ما بينكتب فوقه
    private static void prefsRestore(Context c, String json) {
        // Reminders and settings restore into their own stores. Malformed JSON is ignored, and
        // nothing is restored.
        try {
            JSONObject o = new JSONObject(json);
            restorePrefs(Reminders.sp(c), o.optJSONObject("reminders"));
            restorePrefs(prefs(c), o.optJSONObject("settings"));
        } catch (Exception ignored) { }
    }
    /**
     * Only keys the store does not already have are added. Each value goes back with the type JSON
     * gives it: whole numbers as int or long, others as float, so getInt and getLong still work.
     */
    private static void restorePrefs(SharedPreferences sp, JSONObject vals) {
        if (vals == null) return;
        SharedPreferences.Editor e = sp.edit();
        Iterator<String> it = vals.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (sp.contains(k)) continue;
            Object v = vals.opt(k);
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else if (v instanceof Number) e.putFloat(k, ((Number) v).floatValue());
            else e.putString(k, vals.optString(k));
        }
        e.apply();
    }
    /**
     * Both stores are dumped in full through getAll. If one conversion fails, whatever was put
     * before it is still returned.
     */
    private static String prefsDump(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("reminders", new JSONObject(Reminders.sp(c).getAll()));
            o.put("settings", new JSONObject(prefs(c).getAll()));
        } catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * Streams the file into the zip entry the caller has already opened. The caller closes the
     * entry.
     */
    private static void zipInto(ZipOutputStream z, File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) z.write(b, 0, n);
        } finally { in.close(); }
    }

    /**
     * Entry names use '/' whatever the platform separator is. Subfolders are recursed into, and
     * .tmp files left by interrupted writes are skipped.
     */
    private static void zipDir(ZipOutputStream z, File d, String prefix) throws IOException {
        File[] kids = d.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                zipDir(z, k, prefix + "/" + k.getName());
                continue;
            }
            if (k.getName().endsWith(".tmp")) continue; // الملفات المؤقتة ما بتنحفظ
            z.putNextEntry(new ZipEntry(prefix + "/" + k.getName()));
            FileInputStream in = new FileInputStream(k);
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) z.write(b, 0, n);
            in.close();
            z.closeEntry();
        }
    }

    // الاسترجاع بفولدر مؤقت لحاله، والمفكرات الموجودة ما تنلمس
    static int restore(Context c, InputStream in) throws Exception {
        // Everything is unpacked into a fresh cache folder first. The marker is checked only after
        // all entries are read, so its position in the zip does not matter. Only folders holding
        // both meta.json and pages.bin are moved into the notebooks root. The temporary folder,
        // with anything not moved, is always deleted. The result is the number of notebooks added.
        ZipInputStream z = new ZipInputStream(new BufferedInputStream(in));
        File tmp = new File(c.getCacheDir(), "restore_" + System.currentTimeMillis());
        tmp.mkdirs();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        boolean okFile = false;
        try {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.equals("daftari-backup.txt")) { okFile = true; continue; }
                if (!e.isDirectory() && name.equals("files/handwriting.json")) {
                    File hw = new File(c.getFilesDir(), "handwriting.json");
                    // An existing handwriting.json is kept. The zipped copy is used only when none
                    // exists.
                    if (!hw.exists()) {
                        try (FileOutputStream out = new FileOutputStream(hw)) {
                            byte[] b = new byte[65536];
                            for (int n; (n = z.read(b)) > 0; ) out.write(b, 0, n);
                        }
                    }
                    continue;
                }
                if (!e.isDirectory() && name.equals("prefs.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[65536];
                    for (int n; (n = z.read(b)) > 0; ) out.write(b, 0, n);
                    prefsRestore(c, out.toString("UTF-8"));
                    continue;
                }
                if (e.isDirectory() || !name.startsWith("notebooks/")) continue;
                File dest = new File(tmp, name);
                // Rejects any entry whose resolved path would land outside the temporary folder,
                // for example one containing "../".
                if (!dest.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator))
                    throw new IOException("bad entry");
                File parent = dest.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream out = new FileOutputStream(dest)) {
                    byte[] b = new byte[65536];
                    for (int n; (n = z.read(b)) > 0; ) out.write(b, 0, n);
                }
                String[] parts = name.split("/");
                // For "notebooks/abc/meta.json" the parts are notebooks, abc and meta.json, so abc
                // is recorded as a notebook id. Entries directly under notebooks/ are not.
                if (parts.length >= 3) ids.add(parts[1]);
            }
            if (!okFile) throw new IOException("not a backup");
            int added = 0;
            for (String id0 : ids) {
                File d = new File(tmp, "notebooks/" + id0);
                if (!new File(d, "meta.json").exists() || !new File(d, "pages.bin").exists())
                    continue;
                String id = id0;
                // On a clash with an existing folder, the id gets a dash and a base-36 nanosecond
                // suffix, repeating until the name is free. Existing notebooks are never
                // overwritten.
                while (new File(root(c), id).exists())
                    id = id0 + "-" + Long.toString(System.nanoTime(), 36);
                if (!d.renameTo(new File(root(c), id))) throw new IOException("move failed");
                added++;
            }
            return added;
        } finally {
            // Runs on success and failure alike, so nothing is left behind in the cache and the
            // zip, with the stream under it, is closed.
            deleteRec(tmp);
            z.close();
        }
    }
}
