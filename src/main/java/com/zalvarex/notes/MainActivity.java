/*
 * Shows the library of notebooks as a grid of cards, grouped by subject and then by folder, with
 * free-text search, view chips (all, favourites, archive), tag chips and folder collapsing.
 * `render()` rebuilds the whole screen from `all` and a few state fields (`viewMode`, `tagFilter`,
 * `collapsed`, the search text), so every edit first writes metadata through `Store.writeMeta` and
 * then calls `render()`. Slow work runs on plain threads and posts its results back through
 * `mainHandler`: PDF import, backup and restore, duplicating, exporting, and searching text or
 * handwriting. `onResume` reloads `all` from `Store` and asks `Updater` whether a downloaded
 * update is ready. When one is, a bottom bar appears and the floating button and the list are
 * pushed up to make room for it.
 */
package com.zalvarex.notes;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Library: the hub listing every notebook, with new/import/search. */
public class MainActivity extends Activity {

    /**
     * Request codes that `startPicker` passes to the system picker and `onActivityResult` switches
     * on. The PDF import takes its own branch, while backup and restore share one branch that only
     * checks which of the two it is.
     */
    static final int REQ_PDF = 11;
    static final int REQ_BACKUP = 12;
    static final int REQ_RESTORE = 13;

    /** أقسام المكتبة اللي بتقلّب بينهم الشرايح. */
    int viewMode; // 0 الكل · 1 المفضلة · 2 الأرشيف

    /**
     * Each change to the query triggers a full `render()`, and the trimmed text is matched against
     * each notebook's title, subject, folder, tags and extracted text.
     */
    EditText search;
    /**
     * `render()` clears and refills this container on every call; it is null until `onCreate`
     * builds it, which is why `render()` returns early on null.
     */
    LinearLayout list;
    /** العدد تحت العنوان. */
    TextView subTitle;
    /** شرايح قسم المكتبة. */
    LinearLayout viewRow;
    /** التحديث اللي نزل ومستني التثبيت. */
    Updater.Update pending;
    /** فيه تنزيل تحديث شغّال دلوقتي. */
    boolean updateBusy;
    /** آخر عرض عرفنا نرسم بيه الكروت — عشان نعيد حسابها بس لما يتغيّر الحجم. */
    int lastW;
    /** آخر مرة سألنا فيها السيرفر عن تحديث. */
    long lastUpdateCheck;
    /** زر «المزيد» في الهيدر. */
    View hdrMoreBtn;
    /** زر الإضافة العائم — بيترفع فوق شريط التحديث. */
    LinearLayout fab;

    /**
     * The width of this scroll view drives the card sizes in `addGrid` and the column count in
     * `render()`. When it still reports 0, the display width is used instead.
     */
    ScrollView sv;
    LinearLayout tagRow;
    /**
     * Background threads post their UI updates through this handler, because views may only be
     * touched on the main looper.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Snapshot of every notebook from `Store.list`. It is replaced after a delete, restore,
     * duplicate and on every `onResume`; other edits change its elements in place before
     * `render()`.
     */
    ArrayList<Notebook> all = new ArrayList<Notebook>();
    /**
     * Null means no tag filter. A tag chip sets it to its tag, and the "all" chip passes null
     * back.
     */
    String tagFilter = null;

    /** مجلد وموضوع محدّدين مسبقاً لو الدفتر جاي من زر «دفتر جديد» في قسم. */
    String pendingFolder = "", pendingSubject = "عام";

    /** الأقسام والمجلدات المطويّة — عشان الطيّ يفضل سارية بعد كل إعادة بناء للقائمة. */
    final java.util.HashSet<String> collapsed = new java.util.HashSet<String>();

    /** بيقرأ خط اليد في صفحات الدفتر ويضيف الصفحات اللي فيها الكلام. */
    static void inkAsk(Notebook nb, String q, ArrayList<Index.Hit> out) {
        // `done` counts the pages actually sent to the reader, with at most 60 per notebook, so a
        // long notebook cannot hold the search for long. Each page can wait up to 20 seconds.
        int done = 0;
        for (int p = 0; p < nb.pages.size() && done < 60; p++) {
            Page pg = nb.pages.get(p);
            for (Item it : pg.items) {
                // Only pen items with more than one point start a read. Pages without such
                // an item are skipped without calling the reader.
                if (it.type != Item.PEN || it.pointCount <= 1) continue;
                done++;
                // This runs on `runAsk`'s worker thread. The latch turns the reader's callback
                // into a blocking wait so that pages are read one after another.
                final java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
                // A one-element array lets the anonymous callback write the recognised text back.
                // A null result becomes an empty string, which the check below treats as no match.
                final String[] res = {""};
                HandwritingText.readPage(pg.items, new HandwritingText.Cb() {
                    public void done(String text, String error) { res[0] = text == null ? "" : text; l.countDown(); }
                });
                // If the wait times out or is interrupted, `res[0]` is still empty and the page
                // simply adds no hit.
                try { l.await(20, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                // Matching uses the same `Handwriting.containsText` test as the library search
                // box. The snippet is the whole recognised page text, and the score is fixed at 0.
                if (res[0].length() > 0 && Handwriting.containsText(res[0], q)) {
                    Index.Hit h = new Index.Hit();
                    h.nb = nb; h.page = p; h.snippet = res[0]; h.score = 0;
                    out.add(h);
                }
                // `readPage` is given every item on the page, so one qualifying item is enough.
                // The loop then moves on to the next page instead of reading the same page again.
                break;
            }
        }
    }
    /** لون الغلاف المختار للدفتر الجديد. */
    int newColor = 0xFF2F5BEA;

    /**
     * Arabic count wording: 1 and 2 have their own words, 3 to 10 use the plural form, and
     * everything else uses the singular after the number. For example, 7 gives "7 صفحات" and 11
     * gives "11 صفحة". A count of 0 falls through to the last form.
     */
    static String pagesLabel(int n) {
        if (n == 1) return "صفحة واحدة";
        if (n == 2) return "صفحتان";
        if (n >= 3 && n <= 10) return n + " صفحات";
        return n + " صفحة";
    }

    /**
     * Same scheme as `pagesLabel`, but the third branch is `n <= 10` with no lower bound, so 0
     * gives "0 دفاتر". `render()` uses it with `liveNb`, which can be 0 when every notebook is
     * archived.
     */
    static String notebooksLabel(int n) {
        if (n == 1) return "دفتر";
        if (n == 2) return "دفترين";
        if (n <= 10) return n + " دفاتر";
        return n + " دفترًا";
    }

    /**
     * Same wording rules as `notebooksLabel`, used for the number of distinct subjects among
     * notebooks that are not archived.
     */
    static String subjectsLabel(int n) {
        if (n == 1) return "مادة";
        if (n == 2) return "مادتين";
        if (n <= 10) return n + " مواد";
        return n + " مادة";
    }

    /**
     * Overload with no anchor view; `MenuSheet` then receives a null anchor.
     */
    void actions(final Notebook nb) { actions(nb, null); }

    /**
     * Recursively copies a notebook directory. If `src` cannot be listed, only `dst` is created
     * and the method returns. Existing files with the same name in `dst` are overwritten.
     */
    static void copyDir(File src, File dst) throws IOException {
        dst.mkdirs();
        File[] k = src.listFiles();
        if (k == null) return;
        for (File f : k) {
            File to = new File(dst, f.getName());
            if (f.isDirectory()) copyDir(f, to);
            else {
                try (java.io.FileInputStream in = new java.io.FileInputStream(f);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(to)) {
                    // Copies through a 32 KB buffer. The loop stops when `read` returns 0 or less,
                    // which includes the end of the file (-1).
                    byte[] b = new byte[32768]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
            }
        }
    }

    /**
     * Draws a pill-shaped progress bar: a full-width track in `track`, with a `fill` segment whose
     * share of the width is `frac`. The segment is anchored to the right edge, so it grows
     * leftwards, which suits this right-to-left layout.
     */
    static final class ProgressBg extends Drawable {
        final int fill, track; final float frac; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ProgressBg(int f, float fr, int tr){ fill=f; frac=fr; track=tr; }
        /**
         * A corner radius of half the height gives both ends fully round caps.
         */
        @Override public void draw(Canvas c){ android.graphics.Rect b=getBounds(); float r=b.height()/2f;
            p.setColor(track); c.drawRoundRect(new RectF(b), r, r, p);
            // The fill is never narrower than the bar is tall, so a tiny fraction still shows as a
            // round dot. For example, bounds 300 × 9 with `frac` 0.01 give 3, which is raised to
            // 9.
            if (frac>0){ float w=Math.max(b.height(), b.width()*frac);
                p.setColor(fill); c.drawRoundRect(new RectF(b.right-w,b.top,b.right,b.bottom), r, r, p);} }
        /**
         * Alpha and colour filters are ignored; the colours passed in are drawn as they are.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){}
        @Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; } }

    /** شريط «فيه نسخة جديدة» تحت الشاشة. */
    LinearLayout updateBar;

    /**
     * Distinct, non-empty folder names used by notebooks of `subject`. The TreeSet sorts them and
     * removes duplicates, and both move menus list them in this order.
     */
    ArrayList<String> folders(String subject) {
        java.util.TreeSet<String> s = new java.util.TreeSet<String>();
        for (Notebook x : all) if (x.subject.equals(subject) && !x.folder.isEmpty()) s.add(x.folder);
        return new ArrayList<String>(s);
    }

    /**
     * Opens the header menu anchored to the header's "more" button.
     */
    void headerMenu() { headerMenu(hdrMoreBtn); }

    /**
     * Opens an ink-input dialog. Only a non-empty stroke list starts `runInkSearch`; confirming an
     * empty canvas does nothing.
     */
    void inkSearch() {
        Dialogs.ink(this, "اكتب الكلمة التي تبحث عنها", "بحث", new Dialogs.InkCb() {
            public void done(List<Item> strokes) { if (!strokes.isEmpty()) runInkSearch(strokes); }
        });
    }

    /**
     * Rename, merge or delete for a folder: every notebook of the subject in `from` gets `to` and
     * its metadata is rewritten. An empty `to` takes the notebooks out of any folder, and an
     * existing name merges the two folders.
     */
    void moveFolder(String subject, String from, String to) {
        for (Notebook x : all) if (x.subject.equals(subject) && x.folder.equals(from)) {
            x.folder = to; Store.writeMeta(this, x);
        }
        // Collapse keys are "subject/folder" strings, so after a rename they would point at names
        // that no longer exist. Clearing the set re-expands every folder.
        collapsed.clear(); render();
    }

    /**
     * Menu layout: index 0 means no folder, indices 1 to n are the existing folders, and the last
     * index asks for a new name. With two folders `labels` has 4 entries: 3 opens the name prompt,
     * and 2 picks `folders.get(1)`.
     */
    void moveToFolder(final Notebook nb) {
        final ArrayList<String> folders = folders(nb.subject);
        String[] labels = new String[folders.size() + 2];
        labels[0] = "بدون مجلد";
        for (int i = 0; i < folders.size(); i++) labels[i + 1] = folders.get(i);
        labels[labels.length - 1] = "مجلد جديد…";
        Ui.dialog(this, "نقل «" + nb.title + "» إلى").setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // "No folder" is stored as an empty string, which `render()` treats as belonging
                // directly under the subject.
                if (w == 0) { nb.folder = ""; Store.writeMeta(MainActivity.this, nb); collapsed.clear(); render(); return; }
                if (w == labels.length - 1) {
                    askName("مجلد جديد في «" + nb.subject + "»", "", new java.util.function.Consumer<String>() {
                        public void accept(String name) { nb.folder = name; Store.writeMeta(MainActivity.this, nb); collapsed.clear(); render(); }
                    }); return;
                }
                // The menu index is shifted by one because index 0 is the "no folder" entry.
                nb.folder = folders.get(w - 1); Store.writeMeta(MainActivity.this, nb); collapsed.clear(); render();
            }}).show();
    }

    /**
     * Builds the new-notebook form. Callers may preset `pendingFolder` and `pendingSubject` (the
     * folder menu does this) or reset them (the floating button does). The created notebook opens
     * straight away in the editor.
     */
    void newDialog() {
        // Holder array so that the PDF pill's listener, created before the dialog exists, can
        // dismiss it later.
        final AlertDialog[] dlgHolder = new AlertDialog[1];
        final LinearLayout box = Ui.vbox(this);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        Ui.rtl(box);

        final EditText et = new EditText(this);
        et.setHint("اسم الدفتر");
        et.setSingleLine(true);

        final AutoCompleteTextView subject = Ui.ar(new AutoCompleteTextView(this));
        subject.setHint("المادة (مثال: كيمياء عضوية)");
        subject.setSingleLine(true);
        subject.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, subjects()));
        // A threshold of 0 together with `showDropDown` on click shows the list of known subjects
        // before anything is typed.
        subject.setThreshold(0);
        subject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ((AutoCompleteTextView) v).showDropDown(); }});
        // The subject is prefilled only when a folder was preset, which is the "new notebook in
        // this folder" path.
        if (!pendingFolder.isEmpty()) subject.setText(pendingSubject);

        final Spinner tmpl = new Spinner(this);
        tmpl.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"صفحات مسطّرة","مربعات","نقاط","فارغة","مخطط يومي"}));

        box.addView(et);
        box.addView(subject);
        box.addView(Ui.text(this, "قالب الصفحات", 13, Ui.MUTED, false));
        box.addView(tmpl);

        box.addView(Ui.text(this, "لون الغلاف", 13, Ui.MUTED, false));
        LinearLayout colors = Ui.hbox(this);
        final int palette[] = {0xFF2F5BEA,0xFF2E7D32,0xFFD32F2F,0xFFFF6F00,0xFF6A1B9A,0xFF00897B,0xFF424242};
        // Reset to the first palette colour each time, so a choice from an earlier dialog does not
        // carry over unseen.
        newColor = palette[0];
        for (int c : palette) {
            View sw = Ui.swatch(this, c, 32, false, new View.OnClickListener() {
                public void onClick(View v) { newColor = c; }});
            colors.addView(sw);
        }
        box.addView(colors);

        // The pill's click behaviour comes from the listener attached just below, which switches
        // from creating a notebook to picking a PDF.
        TextView pdf = Ui.pill(this, "استيراد ملف PDF بدل ذلك", Ui.PRIMARY_SOFT, Ui.INK,
                new Runnable() { public void run() {} });
        // Maps spinner positions to template codes in label order. The first label maps to 1, and
        // the fourth maps to 0.
        final int[] templateValues = {1,2,3,0,4};
        pdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Carries the typed subject into the PDF import, because `onActivityResult` reads
            // `pendingSubject` when it calls `Store.importPdf`. A blank subject falls back to the
            // default "عام".
            pendingSubject = subject.getText().toString().trim().isEmpty()
                    ? "عام" : subject.getText().toString().trim();
            // The form is closed before the picker starts, so returning from the picker lands on
            // the library.
            dlgHolder[0].dismiss();
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("application/pdf");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startPicker(pick, REQ_PDF);
        }});
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = Ui.dp(this, 16); box.addView(pdf, plp);

        dlgHolder[0] = Ui.dialog(this, "دفتر جديد").setView(box)
            .setPositiveButton("إنشاء", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String title = et.getText().toString().trim();
                    // An empty name is replaced by a default title rather than rejected.
                    if (title.isEmpty()) title = "دفتر جديد";
                    String subj = subject.getText().toString().trim();
                    Notebook nb = Store.create(MainActivity.this, title, subj.isEmpty() ? "عام" : subj,
                            newColor, templateValues[tmpl.getSelectedItemPosition()], 5);
                    // The preset folder is used once and then cleared, so a later notebook does
                    // not land in the same folder by accident. create has already written meta,
                    // so the folder is written again.
                    nb.folder = pendingFolder; pendingFolder = "";
                    Store.writeMeta(MainActivity.this, nb);
                    // The thumbnail is written before the editor opens, so the card has a cover
                    // when the library is shown again.
                    Store.saveThumb(MainActivity.this, nb);
                    open(nb.id, -1, null);
                }})
            .setNegativeButton("إلغاء", null).create();
        dlgHolder[0].show();
    }

    /**
     * Cancelled results and results without data are ignored. Backup and restore return early, so
     * the PDF branch is checked only for `REQ_PDF`.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Both backup and restore need a document URI; with no URI there is nothing to open.
        if ((req == REQ_BACKUP || req == REQ_RESTORE)
                && res == RESULT_OK && data != null && data.getData() != null) {
            final android.net.Uri uri = data.getData();
            final boolean save = req == REQ_BACKUP;
            // Writing or reading the whole archive can be slow, so the stream work runs off the
            // main thread.
            new Thread(new Runnable() { public void run() {
                String msg;
                try {
                    if (save) {
                        // `Store.backup` returns how many notebooks it wrote. Only a positive
                        // count records `last_backup` and `last_backup_count`, which `backupAge`
                        // reads afterwards.
                        int n = Store.backup(MainActivity.this,
                                getContentResolver().openOutputStream(uri));
                        if (n > 0) Store.prefs(MainActivity.this).edit()
                                .putLong("last_backup", System.currentTimeMillis())
                                .putInt("last_backup_count", n).apply();
                        // 0 معناها المكتبة فاضية، مش إننا كتبنا ملف.
                        msg = n > 0 ? "تم حفظ " + n + " دفتر في النسخة"
                                    : "مفيش دفاتر تتحفظ — التطبيق فاضي";
                    } else {
                        int n = Store.restore(MainActivity.this,
                                getContentResolver().openInputStream(uri));
                        // Restored reminders have no alarms yet; arm them like after a reboot.
                        if (n > 0) Reminders.rescheduleAll(MainActivity.this);
                        msg = n > 0 ? "تمت استعادة " + n + " دفتر"
                                    : "الملف ده مفيهوش دفاتر";
                    }
                } catch (Throwable t) {
                    // Any throwable from opening the stream or from the work itself ends in one
                    // generic message per direction. No partial count is reported.
                    msg = save ? "تعذر حفظ النسخة" : "تعذرت الاستعادة: الملف ليس نسخة صالحة";
                }
                final String shown = msg;
                // The toast and the reload both run on the main thread. The list is reloaded even
                // after a backup, which is harmless and keeps one code path.
                mainHandler.post(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, shown, Toast.LENGTH_LONG).show();
                    all = Store.list(MainActivity.this);
                    render();
                }});
            }}).start();
            return;
        }
        // PDF import: the file's display name becomes the title, the subject comes from
        // `pendingSubject`, and progress is shown in a `Busy` dialog until the editor opens.
        if (req == REQ_PDF && res == RESULT_OK && data != null) {
            final android.net.Uri uri = data.getData();
            final Busy busy = Busy.show(this, "استيراد ملف PDF");
            busy.note("بنقرأ الملف");
            new Thread(new Runnable() { public void run() {
                try {
                    String name = "ملف PDF";
                    // Asks the content provider for the file's display name. If there is no
                    // cursor, no row or no such column, the default name is kept.
                    android.database.Cursor c = getContentResolver().query(uri, null, null, null, null);
                    if (c != null) { if (c.moveToFirst()) { int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); if (i >= 0) name = c.getString(i); } c.close(); }
                    // Strips the extension without regard to case, so "Lecture.PDF" becomes
                    // "Lecture".
                    if (name.toLowerCase().endsWith(".pdf")) name = name.substring(0, name.length() - 4);
                    // The step callback runs on this worker thread and reports each processed page
                    // as done out of total to the busy dialog.
                    final Notebook nb = Store.importPdf(MainActivity.this,
                            getContentResolver().openInputStream(uri), name, pendingSubject,
                            new Store.Steps() { public void page(int done, int total) { busy.step(done, total, "بنجهّز الصفحات"); } });
                    final String id = nb.id;

                    // An empty `searchText` means no text was extracted from the PDF. The user is
                    // warned that word search will not find this notebook.
                    final boolean tagged = nb.searchText != null && nb.searchText.trim().length() > 0;
                    mainHandler.post(new Runnable() { public void run() {
                        busy.done();
                        open(id, -1, null);
                        if (!tagged) Toast.makeText(MainActivity.this,
                                "الملف صفحاته صور ممسوحة، فالبحث بالكلمات مش هيلاقيه", Toast.LENGTH_LONG).show();
                    }});
                } catch (final Throwable t) {
                    mainHandler.post(new Runnable() { public void run() {
                        busy.done();
                        // `PdfSource.lastError` equal to "encrypted" picks the password-protected
                        // message; every other failure gets the generic one.
                        Toast.makeText(MainActivity.this,
                                "encrypted".equals(PdfSource.lastError)
                                        ? "الملف محمي بكلمة مرور، أزل الحماية ثم أعد المحاولة"
                                        : "تعذر استيراد الملف: قد يكون تالفاً أو بصيغة غير مدعومة",
                                Toast.LENGTH_LONG).show();
                    }});
                }
            }}).start();
        }
    }

    /**
     * Builds the whole screen in code. A FrameLayout root holds a vertical column (header, search
     * box, view chips, tag chips, the scrolling list) with the floating button and the update bar
     * stacked over its bottom edge.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        // The whole window is laid out right to left, to match the Arabic text.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Handwriting.load(this);

        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Ui.BG);
        LinearLayout top = Ui.vbox(this); Ui.rtl(top); int pad = Ui.dp(this, 18);

        LinearLayout head = Ui.hbox(this);
        head.setPadding(pad, Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 6));
        LinearLayout titles = Ui.vbox(this); Ui.rtl(titles);
        TextView app = Ui.text(this, "دفتري", 24, Ui.INK, true); app.setGravity(Gravity.RIGHT);
        titles.addView(app);
        subTitle = Ui.text(this, "", 11, Ui.MUTED, false);
        subTitle.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        stp.topMargin = Ui.dp(this, 4);
        titles.addView(subTitle, stp);
        head.addView(titles, Ui.lpw(1));
        // The button's click action needs the button itself as the menu anchor, but the button
        // only exists after `iconButton` returns, so the holder is filled afterwards.
        final View[] moreBtnHolder = new View[1];
        View moreBtn = Ui.iconButton(this, "more", 21, 44, Ui.INK, new Runnable() {
            public void run() { headerMenu(moreBtnHolder[0]); }});
        moreBtnHolder[0] = moreBtn;
        hdrMoreBtn = moreBtn;
        head.addView(moreBtn);
        top.addView(head, Ui.lp(-1, -2));

        LinearLayout searchBox = Ui.hbox(this);
        searchBox.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 12, this));
        searchBox.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        searchBox.addView(Ui.icon(this, "search", 18, Ui.MUTED),
                Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)));
        search = Ui.ar(new EditText(this));
        search.setHint("ابحث في الدفاتر والوسوم");
        search.setSingleLine(true);
        search.setHintTextColor(Ui.MUTED); search.setTextColor(Ui.INK);
        search.setTextSize(15); search.setBackgroundColor(0);
        search.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        search.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 4), 0);
        // ما تبانش إلا إذا الحقل فعلاً محدّد.

        search.setCursorVisible(false);
        // The cursor stays hidden until the field is touched and is hidden again when focus
        // leaves, so the idle search box shows no blinking caret.
        search.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
            search.setCursorVisible(true); return false; }});
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) { if (!has) { search.setCursorVisible(false); } } });
        search.addTextChangedListener(new TextWatcher() {
            // Every keystroke rebuilds the full library. There is no delay, so long libraries
            // re-render on each character.
            public void onTextChanged(CharSequence s, int a, int bfr, int c) { render(); }
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) {}});
        searchBox.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        slp.setMargins(pad, Ui.dp(this, 4), pad, Ui.dp(this, 8));
        top.addView(searchBox, slp);

        // شرايح القسم: الكل/المفضلة/الأرشيف.

        viewMode = Store.prefs(this).getInt("lib_view", 0);
        // `viewMode` was just restored from the saved "lib_view" preference, defaulting to 0
        // (all). This row is filled with chips by `render()`.
        HorizontalScrollView vsh = new HorizontalScrollView(this); vsh.setHorizontalScrollBarEnabled(false);
        viewRow = Ui.hbox(this); viewRow.setPadding(pad, 0, pad, 0);
        vsh.addView(viewRow);
        top.addView(vsh, Ui.lp(-1, Ui.dp(this, 44)));

        HorizontalScrollView tsh = new HorizontalScrollView(this);
        tsh.setHorizontalScrollBarEnabled(false);
        tagRow = Ui.hbox(this);
        tagRow.setPadding(pad, 0, pad, 0);
        tsh.addView(tagRow);
        top.addView(tsh, Ui.lp(-1, Ui.dp(this, 42)));

        sv = new ScrollView(this);
        sv.setClipToPadding(false);
        // The 124 dp bottom padding keeps the last cards clear of the floating button. `listPad`
        // changes it while the update bar is shown.
        list = Ui.vbox(this); Ui.rtl(list); list.setPadding(Ui.dp(this, 13), Ui.dp(this, 4), Ui.dp(this, 13), Ui.dp(this, 124));
        sv.setFillViewport(true);
        sv.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // أبعاد الكروت ما بتتظبطش إلا لما السكرول يعرف عرضه الفعلي.

        sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Re-renders when the real width differs from `lastW`, the width the cards were last
            // built for. The call is posted rather than made inside the layout pass, and because
            // `render()` sets `lastW`, the loop stops once the width settles.
            public void onLayoutChange(View v, int L, int T, int R, int B,
                                       int oL, int oT, int oR, int oB) {
                int w = R - L; if (w != lastW && w > 0) v.post(new Runnable() { public void run() { render(); }});
            }});
        top.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // زر «دفتر جديد» بأيقونة جنب الاسم.

        Ui.rtl(fab = Ui.hbox(this));
        // Floating "new notebook" button: an icon and a label on a rounded primary background,
        // pinned to the bottom-left corner of the root.
        fab.setGravity(Gravity.CENTER);
        fab.addView(Ui.icon(this, "plus", 20, 0xFFFFFFFF));
        TextView fabText = Ui.text(this, "دفتر جديد", 15, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams fabTp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        fabTp.setMarginStart(Ui.dp(this, 8));

        fab.addView(fabText, fabTp);
        fab.setBackground(Ui.round(Ui.PRIMARY, 20, this));
        fab.setElevation(Ui.dp(this, 6));
        fab.setPadding(Ui.dp(this, 22), Ui.dp(this, 14), Ui.dp(this, 22), Ui.dp(this, 14));
        fab.setClickable(true);
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The floating button always starts a blank form, clearing any folder or subject left
            // by an earlier folder-menu action.
            pendingFolder = ""; pendingSubject = "عام"; newDialog(); }});
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        flp.setMargins(Ui.dp(this, 20), 0, 0, Ui.dp(this, 22));
        root.addView(fab, flp);

        // The bar exists from the start but stays hidden until `showUpdateBar` decides an update
        // is ready.
        updateBar = buildUpdateBar();
        FrameLayout.LayoutParams ubp = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        ubp.setMargins(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 12));
        updateBar.setVisibility(View.GONE);
        root.addView(updateBar, ubp);
        setContentView(root);
        Ui.rtl(root);

        // Updates are checked before the crash dialog. The crash dialog runs on every create, but
        // shows only if `CrashApp` has a stored report.
        checkUpdate();
        // لو التطبيق وقع المرة اللي فاتت، نعرض تقرير الخطأ.

        crashReport();
    }

    /**
     * Runs each time the library returns to the foreground, for example after the editor closes.
     * The update check is throttled, and `all` is reloaded so edits made elsewhere show up.
     */
    @Override protected void onResume() {
        super.onResume();
        checkUpdate();
        all = Store.list(this); render();
    }

    /** بيسأل عن تحديث، مش أكتر من مرة كل 20 ثانية، ولو لقى نسخة أحدث بينزّلها. */
    void checkUpdate() {
        // At most one check per 20 seconds and never during a download. Calling from `onCreate`
        // and then `onResume` a moment later therefore sends only one request.
        long now = System.currentTimeMillis();
        if (updateBusy || now - lastUpdateCheck < 20000) return;
        lastUpdateCheck = now;
        // Three cases skip a newer version without downloading it: it is already pending,
        // `quietToday` says it was handled today, or another download started in the meantime.
        Updater.check(this, new Updater.Check() { public void newer(final Updater.Update u) {
            if (updateBusy) return;
            if (pending != null && pending.code == u.code) return;
            if (Updater.quietToday(MainActivity.this, u.code)) return;
            updateBusy = true;
            Updater.fetch(MainActivity.this, u, new Updater.Install() {
                // The version is marked seen whether the download succeeds or fails. Only success
                // shows the bar; a failure stays quiet.
                public void done() { updateBusy = false; Updater.markSeen(MainActivity.this, u.code); showUpdateBar(u); }
                public void failed(String m) { updateBusy = false; Updater.markSeen(MainActivity.this, u.code); }
            });
        }});
    }

    /** التطبيق وقع المرة اللي فاتت: بنعرض على المستخدم يبعت التقرير أو يمسحه. */
    void crashReport() {
        // Shows nothing when there is no stored report. Both buttons delete the report file, so
        // the dialog appears only once per crash.
        final String report = CrashApp.last(this);
        if (report == null) return;
        Ui.dialog(this, "التطبيق وقع المرة اللي فاتت")
            .setMessage("لو بعتلي النص ده هعرف أصلحه بسرعة. مفيش حاجة بتتبعت لوحدها.")
            .setPositiveButton("ابعتلي المشكلة", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, "تقرير خطأ — دفتري");
                    send.putExtra(Intent.EXTRA_TEXT, report);
                    try { startActivity(Intent.createChooser(send, "ابعت التقرير")); } catch (Throwable ignored) {}
                    // The file is deleted even if no share target could be opened, because that
                    // exception is caught and ignored just before.
                    CrashApp.file(MainActivity.this).delete();
                }})
            .setNegativeButton("امسح", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { CrashApp.file(MainActivity.this).delete(); }})
            .show();
    }

    /**
     * Whole 24-hour periods since the last successful backup, not calendar days. For example, a
     * backup made 36 hours ago gives 1 ("yesterday"), and 0 means "today".
     */
    String backupAge() {
        long last = Store.prefs(this).getLong("last_backup", 0L);
        if (last == 0L) return "مفيش نسخة لسه";
        long days = (System.currentTimeMillis() - last) / 86400000L;
        if (days <= 0L) return "آخر نسخة النهاردة";
        if (days == 1L) return "آخر نسخة امبارح";
        if (days == 2L) return "آخر نسخة من يومين";
        if (days <= 10L) return "آخر نسخة من " + days + " أيام";
        return "آخر نسخة من " + days + " يوم";
    }

    /**
     * Two-item sheet: the first item creates a new zip file for a backup, and the other opens any
     * file for a restore. The title shows how old the last backup is, and the first item shows how
     * many notebooks would be saved.
     */
    void backupDialog() {
        int n = all == null ? 0 : all.size();
        MenuSheet.items(this, "نسخ احتياطي · " + backupAge(), new String[]{
                "حفظ نسخة من كل الدفاتر (" + n + ") في ملف",
                "استعادة دفاتر من ملف نسخة"
        }, null, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            if (w != 0) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                startPicker(pick, REQ_RESTORE);
                return;
            }
            Intent make = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            make.setType("application/zip");
            make.addCategory(Intent.CATEGORY_OPENABLE);
            // Suggests a file name stamped with today's date. `Locale.US` keeps the digits Western
            // whatever the device locale is.
            make.putExtra(Intent.EXTRA_TITLE,
                    "daftari-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zip");
            startPicker(make, REQ_BACKUP);
        }});
    }

    /** بيسيب مكان تحت القائمة لشريط التحديث. */
    void barSpace(int dpExtra) {
        // Sets the scroll view's bottom margin so the list ends above the update bar. It only acts
        // when the view sits in a LinearLayout, which is how `onCreate` places it.
        if (sv == null) return;
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).bottomMargin = Ui.dp(this, dpExtra);
            sv.setLayoutParams(lp);
        }
    }

    /**
     * Builds the bar with a title and subtitle, a "later" button that only hides the bar, and an
     * install button that calls `startInstall` with itself so it can show progress.
     */
    LinearLayout buildUpdateBar() {
        LinearLayout bar = Ui.hbox(this);
        bar.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 12, this));
        bar.setElevation(Ui.dp(this, 8));
        bar.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));

        LinearLayout txts = Ui.vbox(this); Ui.rtl(txts);
        TextView a = Ui.text(this, "فيه نسخة جديدة", 13, Ui.INK, true);
        a.setGravity(Gravity.RIGHT);
        TextView b = Ui.text(this, "نزلت وجاهزة للتثبيت", 11, Ui.MUTED, false);
        b.setGravity(Gravity.RIGHT);
        txts.addView(a); txts.addView(b);
        bar.addView(txts, Ui.lpw(1));

        TextView later = Ui.text(this, "بعدين", 13, Ui.MUTED, false);
        later.setGravity(Gravity.CENTER);
        later.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        later.setClickable(true);
        later.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { hideUpdateBar(); }});
        bar.addView(later);

        final TextView ok = Ui.text(this, "تحديث جاهز", 13, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(Ui.round(Ui.PRIMARY, 12, this));
        ok.setPadding(Ui.dp(this, 16), Ui.dp(this, 9), Ui.dp(this, 16), Ui.dp(this, 9));
        ok.setClickable(true);
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startInstall(ok); }});
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        op.setMarginStart(Ui.dp(this, 6));
        bar.addView(ok, op);
        return bar;
    }

    /**
     * One library card: the cover, the title with a star for favourites, a meta line, up to two
     * tags, and a writing-progress bar pinned to the bottom. A tap opens the editor and a long
     * press opens the action sheet.
     */
    View card(final Notebook nb) {
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.stroke(Ui.SURFACE, Ui.LINE, 16, this));
        card.setElevation(Ui.dp(this, 2)); card.setClickable(true);

        Cover cov = new Cover(this);
        cov.set(nb, Store.dir(this, nb.id));
        card.addView(cov, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout body = Ui.vbox(this); Ui.rtl(body);
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12));

        LinearLayout namerow = Ui.hbox(this);
        TextView name = Ui.text(this, nb.title, 15, Ui.INK, true);
        name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        namerow.addView(name, Ui.lpw(1));
        if (nb.fav) {
            Glyph star = Ui.icon(this, "star", 15, Ui.PRIMARY);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(Ui.dp(this, 15), Ui.dp(this, 15));
            sl.setMarginStart(Ui.dp(this, 4)); namerow.addView(star, sl);
        }
        body.addView(namerow);

        // Meta line: page count, last-modified day/month, and optional PDF and archived markers,
        // separated by spaced dots. For example: "5 صفحات  ·  3/9  ·  PDF".
        TextView meta = Ui.text(this, pagesLabel(nb.pageCount) + "  ·  "
                + new java.text.SimpleDateFormat("d/M", Locale.US).format(new Date(nb.modified))
                + (nb.hasPdf ? "  ·  PDF" : "")
                + (nb.archived ? "  ·  مؤرشف" : ""), 11, Ui.MUTED, false);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        mp.topMargin = Ui.dp(this, 3); body.addView(meta, mp);

        if (!nb.tags.isEmpty()) {
            LinearLayout tr = Ui.hbox(this);
            LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            trp.topMargin = Ui.dp(this, 6);
            int shown = 0;
            // `shown++ == 2` stops on the third tag, so with tags [a, b, c] only a and b are
            // drawn.
            for (String t : nb.tags) { if (shown++ == 2) break;
                TextView tg = Ui.text(this, t, 11, Ui.PRIMARY, false);
                tg.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
                tg.setBackground(Ui.round(Ui.PRIMARY_SOFT, 6, this));
                LinearLayout.LayoutParams tpp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tpp.setMarginEnd(Ui.dp(this, 4)); tr.addView(tg, tpp);
            }
            body.addView(tr, trp);
        }

        // A weighted empty view fills the leftover height, so in rows with equal heights each
        // card's progress bar sits at the bottom.
        body.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // شريط بنسبة الصفحات المكتوبة فيها.

        if (nb.inked >= 0 && nb.pageCount > 0) {
            // Drawn only when `inked` is not negative and there is at least one page. The fraction
            // is capped at 1; for example, 3 inked pages of 12 fill a quarter in the notebook's
            // cover colour.
            View bg = new View(this);
            bg.setBackground(new ProgressBg(nb.color, Math.min(1f, nb.inked / (float) nb.pageCount), Ui.LINE));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 3));
            bp.topMargin = Ui.dp(this, 8); body.addView(bg, bp);
        }

        card.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Tapping passes the card view to `open`, so the editor grows out of the card's position.
        // A long press anchors the action sheet to the card.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { open(nb.id, -1, null, v); }});
        card.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { actions(nb, v); return true; }});
        return card;
    }

    /**
     * Permanently deletes after confirmation, then reloads `all` from `Store` instead of removing
     * the one entry by hand.
     */
    void confirmDelete(final Notebook nb) {
        Ui.dialog(this, "حذف «" + nb.title + "»؟")
            .setMessage("سيُحذف الدفتر وكل صفحاته وتسجيلاته نهائياً من هذا الجهاز.")
            .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { Store.delete(MainActivity.this, nb.id); all = Store.list(MainActivity.this); render(); }})
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Copies a notebook on a worker thread: loads it, copies its whole directory under a new id,
     * then saves the loaded copy under that id with a suffixed title.
     */
    void duplicate(final Notebook nb) {
        new Thread(new Runnable() { public void run() {
            try {
                Notebook copy = Store.load(MainActivity.this, nb.id);
                // The new id is the current time in base 36 with "c" appended.
                String id = Long.toString(System.currentTimeMillis(), 36) + "c";
                // The directory is copied before `Store.save`, so the saved metadata is the last
                // file written into the new directory.
                copyDir(Store.dir(MainActivity.this, nb.id), Store.dir(MainActivity.this, id));
                copy.id = id; copy.title = nb.title + " (نسخة)";
                Store.save(MainActivity.this, copy);
            } catch (Exception e) { }
            // The list is reloaded whether or not the copy succeeded.
            mainHandler.post(new Runnable() { public void run() { all = Store.list(MainActivity.this); render(); }});
        }}).start();
    }

    /**
     * Folder sheet items, in order: rename (a move to a new name, which merges into an existing
     * folder of that name), new notebook inside, move all notebooks, and delete. Delete moves
     * every notebook to no folder and keeps the notebooks.
     */
    void folderMenu(final String subject, final String folder, View anchor) {
        MenuSheet.items(this, folder, new String[]{
                "إعادة تسمية المجلد", "دفتر جديد جوّه المجلد", "نقل كل دفاتر المجلد", "حذف المجلد"
        }, anchor, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            // A blank name is dropped by `askName`, so a folder can never be renamed to "".
            if (w == 0) askName("اسم المجلد", folder, new java.util.function.Consumer<String>() {
                public void accept(String name) { moveFolder(subject, folder, name); }});
            else if (w == 1) { pendingSubject = subject; pendingFolder = folder; newDialog(); }
            else if (w == 2) {
                // The current folder is removed from the choices so its notebooks cannot be moved
                // onto themselves. The labels use the same layout as `moveToFolder`: no folder
                // first, existing folders, then "new folder…" last.
                final ArrayList<String> folders = folders(subject); folders.remove(folder);
                String[] labels = new String[folders.size() + 2];
                labels[0] = "بدون مجلد"; for (int i = 0; i < folders.size(); i++) labels[i+1] = folders.get(i);
                labels[labels.length - 1] = "مجلد جديد…";
                Ui.dialog(MainActivity.this, "نقل دفاتر «" + folder + "»")
                    .setItems(labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface c, int i) {
                        if (i == labels.length - 1) askName("مجلد جديد في «" + subject + "»", "", new java.util.function.Consumer<String>() {
                            public void accept(String name) { moveFolder(subject, folder, name); }});
                        else moveFolder(subject, folder, i == 0 ? "" : folders.get(i - 1));
                    }}).show();
            } else Ui.dialog(MainActivity.this, "حذف المجلد «" + folder + "»؟")
                .setMessage("الدفاتر تفضل في المكتبة، بس من غير مجلد.")
                .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface c, int e2) { moveFolder(subject, folder, ""); }})
                .setNegativeButton("إلغاء", null).show();
        }});
    }

    /**
     * Shown when the current filters leave no groups. The art variant and the messages depend on
     * whether the library is empty at all, and otherwise on the current view mode.
     */
    void emptyState() {
        LinearLayout box = Ui.vbox(this); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, Ui.dp(this, 64), 0, 0);
        // Variant 0 for an empty library, 1 for a library whose filters hide everything.
        EmptyArt art = new EmptyArt(this, all.isEmpty() ? 0 : 1);
        box.addView(art, new LinearLayout.LayoutParams(Ui.dp(this, 160), Ui.dp(this, 160)));
        enter(art, 0);
        // Priority order: an empty library comes first, then the archive and favourites views, and
        // any other case means the search or tag filter matched nothing.
        String title = all.isEmpty() ? "لا توجد دفاتر بعد"
                : viewMode == 2 ? "مفيش دفاتر مؤرشفة"
                : viewMode == 1 ? "مفيش دفاتر في المفضلة" : "لا نتائج";
        TextView t = Ui.text(this, title, 18, Ui.INK, true);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tp.topMargin = Ui.dp(this, 16);
        box.addView(t, tp);
        String hint = !all.isEmpty()
                ? (viewMode == 2 ? "أرشفة أي دفتر من قائمته الطويلة"
                   : viewMode == 1 ? "ضيف أي دفتر للمفضلة من قائمته الطويلة"
                   : "جرّب كلمة أخرى أو أزل الفلتر")
                : "ابدأ بدفتر جديد من الزر بالأسفل";
        TextView hintV = Ui.text(this, hint, 15, Ui.MUTED, false);
        hintV.setGravity(Gravity.CENTER); box.addView(hintV);
        list.addView(box);
    }

    /** حركة دخول بسيطة: الكارت بيطلع من تحت ويظهر تدريجياً. */
    void enter(View v, int index) {
        // Cards appear one after another, 30 ms apart, with the delay capped at index 6. Index 3
        // starts after 90 ms, and anything from index 6 on starts after 180 ms.
        v.setAlpha(0f); v.setTranslationY(Ui.dp(this, 14));
        v.animate().alpha(1f).translationY(0f)
         .setStartDelay(Math.min(index, 6) * 30L).setDuration(220)
         .setInterpolator(ToolSheet.FAST_OUT_SLOW_IN).start();
    }

    /**
     * Exports on a worker thread and reports where `Exporter` saved the file. A notebook imported
     * from a PDF also opens its stored "source.pdf" and passes it to the exporter.
     */
    void exportPdf(final Notebook nb) {
        Toast.makeText(this, "جارٍ التصدير...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            try {
                Notebook full = Store.load(MainActivity.this, nb.id);
                PdfSource src = full.hasPdf
                        ? PdfSource.open(new File(Store.dir(MainActivity.this, nb.id), "source.pdf"))
                        : null;
                final Exporter.Result r;
                // The source PDF is closed once export has returned or failed; it is only needed
                // while pages are drawn.
                try { r = Exporter.pdf(MainActivity.this, full, src); }
                finally { if (src != null) src.close(); }
                mainHandler.post(new Runnable() { public void run() {
                    Ui.dialog(MainActivity.this, "تم التصدير")
                        .setMessage("حُفظ في: " + r.where)
                        .setPositiveButton("حسناً", null).show();
                }});
            } catch (final Throwable t) {
                mainHandler.post(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, "فشل التصدير: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }});
            }
        }}).start();
    }

    /**
     * Moves the floating button up or down by changing its bottom margin. It only acts when the
     * button sits in the FrameLayout root.
     */
    void fabLift(int dpBottom) {
        if (fab == null) return;
        ViewGroup.LayoutParams lp = fab.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).bottomMargin = Ui.dp(this, dpBottom);
            fab.setLayoutParams(lp);
        }
    }

    /** مجلد جديد أو اسم جديد لمجلد: بيسأل عن الاسم ويسلّمه لو مش فاضي. */
    void askName(String title, String current, final java.util.function.Consumer<String> ok) {
        // `ok` is called only with a trimmed, non-empty name. Saving with a blank field closes the
        // dialog and nothing happens.
        final EditText et = new EditText(this); et.setText(current); et.setHint("اسم المجلد");
        FrameLayout border = new FrameLayout(this);
        border.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), 0);
        border.addView(et);
        Ui.dialog(this, title).setView(border)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String name = et.getText().toString().trim(); if (name.isEmpty()) return;
                    ok.accept(name);
                }})
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Restores the values `onCreate` starts with: the button 22 dp from the bottom, no margin
     * under the list, and 124 dp of list padding.
     */
    void hideUpdateBar() {
        if (updateBar != null) updateBar.setVisibility(View.GONE);
        fabLift(22); barSpace(0); listPad(124);
    }

    /** بيزوّد المسافة تحت القائمة. */
    void listPad(int dpBottom) {
        // Only the bottom padding changes; the other sides repeat the values set in `onCreate` so
        // that they stay the same.
        if (list == null) return;
        list.setPadding(Ui.dp(this, 13), Ui.dp(this, 4), Ui.dp(this, 13), Ui.dp(this, dpBottom));
    }

    /**
     * Subject suggestions for the new and edit forms: two built-in subjects plus every subject in
     * use, sorted and without duplicates.
     */
    String[] subjects() {
        java.util.TreeSet<String> s = new java.util.TreeSet<String>();
        s.add("عام");
        s.add("كيمياء عضوية");
        for (Notebook n : all) s.add(n.subject);
        return s.toArray(new String[0]);
    }

    /**
     * Picks a date and then a time for a reminder, shared by new and existing reminders. For a new
     * one the pickers start at the next full hour, so 14:37 starts at 15:00. An existing one
     * starts at its saved time.
     */
    void remind(final Notebook nb, final Reminders.R r) {
        final Calendar c = Calendar.getInstance();
        if (r != null) c.setTimeInMillis(r.at);
        else { c.add(Calendar.HOUR_OF_DAY, 1); c.set(Calendar.MINUTE, 0); }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { public void onDateSet(
                android.widget.DatePicker dp2, int y, int m, int d) {
            // Only the date is changed here; hour and minute stay as preset until the time picker
            // sets them.
            c.set(y, m, d);
            // The `false` argument makes the time picker use a 12-hour clock. Seconds and
            // milliseconds are zeroed so the stored time is a whole minute.
            new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(android.widget.TimePicker tp, int h, int min) {
                    c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, min);
                    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                    saveReminder(nb, r, c.getTimeInMillis());
                }}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
        }}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The reminder's notebook is looked up by id in the current `all`. Opening or rescheduling
     * refuses with a toast if it is gone, while deleting works either way and reopens the reminder
     * list.
     */
    void reminderActions(final Reminders.R r) {
        MenuSheet.items(this, titleOf(r), new String[]{"فتح الدفتر", "تعديل موعد التذكير", "حذف التذكير"},
            null, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                Notebook nb = null;
                for (Notebook x : all) if (x.id.equals(r.nb)) nb = x;
                if (w == 0) {
                    // الدفتر ممكن يكون اتحذف بعد ما التذكير اتعمل.

                    if (nb == null) { Toast.makeText(MainActivity.this, "هذا الدفتر لم يعد موجودًا", Toast.LENGTH_SHORT).show(); return; }
                    open(nb.id, -1, null);
                } else if (w == 1) {
                    if (nb == null) { Toast.makeText(MainActivity.this, "هذا الدفتر لم يعد موجودًا", Toast.LENGTH_SHORT).show(); return; }
                    remind(nb, r);
                } else { Reminders.delete(MainActivity.this, r.id); remindersList(); }
            }});
    }

    /**
     * Loads the current reminders fresh each time and shows them in the reminder sheet.
     */
    void remindersList() { ReminderSheet.show(this, Reminders.list(this)); }

    /**
     * Edits title, subject and folder together. A blank title or subject keeps the old value, but
     * a blank folder clears it and moves the notebook directly under its subject.
     */
    void renameDialog(final Notebook nb) {
        LinearLayout box = Ui.vbox(this); box.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        final EditText et = new EditText(this); et.setText(nb.title); et.setHint("اسم الدفتر");
        final AutoCompleteTextView subject = Ui.ar(new AutoCompleteTextView(this));
        subject.setText(nb.subject); subject.setHint("المادة (مثال: كيمياء عضوية)");
        subject.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, subjects()));
        subject.setThreshold(0);
        final AutoCompleteTextView folder = Ui.ar(new AutoCompleteTextView(this));
        folder.setText(nb.folder); folder.setHint("المجلد داخل المادة (اختياري)");
        box.addView(et); box.addView(subject); box.addView(folder);
        Ui.dialog(this, "تعديل الدفتر").setView(box)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (!et.getText().toString().trim().isEmpty()) nb.title = et.getText().toString().trim();
                    if (!subject.getText().toString().trim().isEmpty()) nb.subject = subject.getText().toString().trim();
                    nb.folder = folder.getText().toString().trim();
                    Store.writeMeta(MainActivity.this, nb); render();
                }})
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Shows the tags joined with an Arabic comma and a space. On save, the text is split on a
     * Latin comma, an Arabic comma or a newline, and each piece is trimmed. Blanks and duplicates
     * are dropped, so "a، b,a" becomes [a, b].
     */
    void tagsDialog(final Notebook nb) {
        final EditText et = new EditText(this);
        StringBuilder sb = new StringBuilder();
        for (String t : nb.tags) { sb.append(t); sb.append("، "); }
        et.setText(sb.toString());
        Ui.dialog(this, "الوسوم (مفصولة بفاصلة)").setView(et)
            .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    nb.tags.clear();
                    for (String t : et.getText().toString().split("[,،\n]")) {
                        if (!t.trim().isEmpty() && !nb.tags.contains(t.trim())) nb.tags.add(t.trim());
                    }
                    Store.writeMeta(MainActivity.this, nb); render();
                }})
            .setNegativeButton("إلغاء", null).show();
    }

    /**
     * Rebuilds everything below the search box. It counts notebooks for the header and view chips,
     * filters by view mode, builds tag chips from what remains, then groups by subject and folder
     * and lays out the card grids.
     */
    void render() {
        if (list == null) return;
        // Records the width used for this build; the layout listener compares against it to decide
        // whether a resize needs another render.
        lastW = sv.getWidth() > 0 ? sv.getWidth() : getResources().getDisplayMetrics().widthPixels;

        String q = search.getText().toString().trim();

        // عداد العنوان: دفاتر غير المؤرشفة · مواد غير المؤرشفة.
        int liveNb = 0, archNb = 0, favNb = 0; java.util.TreeSet<String> liveSub = new java.util.TreeSet<String>();
        for (Notebook x : all) {
            if (x.archived) { archNb++; continue; }
            liveNb++; if (x.fav) favNb++;
        }
        for (Notebook x : all) if (!x.archived) liveSub.add(x.subject);
        if (all.isEmpty()) subTitle.setText("");
        else subTitle.setText(notebooksLabel(liveNb) + " · " + subjectsLabel(liveSub.size()));

        viewRow.removeAllViews();
        String[] vlabs = {"الكل " + liveNb, "المفضلة " + favNb, "الأرشيف " + archNb};
        for (int v = 0; v < vlabs.length; v++) {
            final int vm = v;
            // Choosing a view chip stores the mode under "lib_view", so the library reopens in the
            // same view.
            View chipv = Ui.chip(this, vlabs[v], viewMode == vm, new Runnable() { public void run() {
                viewMode = vm; Store.prefs(MainActivity.this).edit().putInt("lib_view", vm).apply(); render(); }});
            LinearLayout.LayoutParams cpp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cpp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0); chipv.setLayoutParams(cpp);
            viewRow.addView(chipv);
        }

        // القسم المختار بيحدد اللي بيطلع في البحث والشرايح.

        ArrayList<Notebook> view = new ArrayList<Notebook>();
        // The archive view shows only archived notebooks. The other two show only notebooks that
        // are not archived, and the favourites view also requires `fav`.
        for (Notebook x : all)
            if (viewMode == 2 ? x.archived : !x.archived && (viewMode != 1 || x.fav)) view.add(x);

        tagRow.removeAllViews();
        java.util.TreeSet<String> tags = new java.util.TreeSet<String>();
        for (Notebook x : view) tags.addAll(x.tags);
        // The tag row appears when the visible notebooks have tags, or when a filter is active.
        // The second case keeps the "all" chip available to clear a tag that is no longer shown.
        if (!tags.isEmpty() || tagFilter != null) {
            tagRow.addView(chip("الكل", tagFilter == null, null));
            for (String tag : tags) tagRow.addView(chip(tag, tag.equals(tagFilter), tag));
        }

        list.removeAllViews();
        // بنجمّع الدفاتر حسب المادة، وكل مجموعة بتترتب حسب آخر تعديل.

        TreeMap<String,ArrayList<Notebook>> groups = new TreeMap<String,ArrayList<Notebook>>();
        for (Notebook nb : view) {
            if (tagFilter != null && !nb.tags.contains(tagFilter)) continue;
            // The text searched joins the title, subject, folder, the tag list's string form and
            // the extracted page text, so a query can match any of them.
            if (!q.isEmpty() && !Handwriting.containsText(nb.title + " " + nb.subject + " " + nb.folder + " " + nb.tags + " " + nb.searchText, q)) continue;
            if (!groups.containsKey(nb.subject)) groups.put(nb.subject, new ArrayList<Notebook>());
            groups.get(nb.subject).add(nb);
        }
        // With no matches, the empty state replaces the grid and the method stops.
        if (groups.isEmpty()) { emptyState(); return; }

        // الأعمدة: عمودين على الموبايل، ومن 2 لـ 4 على التابلت حسب العرض.

        int sw = getResources().getConfiguration().screenWidthDp;
        // Screens narrower than 600 dp always get 2 columns. Wider ones fit as many 178 dp columns
        // as the width minus 26 dp allows, kept between 2 and 4; a 700 dp width gives 674 / 178 =
        // 3.
        final int perRow = sw >= 600
                ? Math.max(2, Math.min(4, (lastW - Ui.dp(this, 26)) / Ui.dp(this, 178)))
                : 2;

        for (Map.Entry<String,ArrayList<Notebook>> e : groups.entrySet()) {
            final ArrayList<Notebook> books = e.getValue();
            // Newest first inside each subject, by last-modified time. Subjects themselves come
            // out of the TreeMap in sorted order.
            Collections.sort(books, new Comparator<Notebook>() {
                public int compare(Notebook a, Notebook b) { return Long.compare(b.modified, a.modified); }});
            LinearLayout h = Ui.hbox(this);
            h.setPadding(Ui.dp(this, 6), Ui.dp(this, 20), Ui.dp(this, 6), Ui.dp(this, 8));
            h.addView(Ui.text(this, e.getKey(), 18, Ui.INK, true));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); cp.setMarginEnd(Ui.dp(this, 6));
            h.addView(Ui.text(this, "· " + notebooksLabel(books.size()), 13, Ui.MUTED, false), cp);
            h.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            list.addView(h, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Notebooks without a folder are laid out straight under the subject heading; the
            // folders follow in sorted order.
            ArrayList<Notebook> direct = new ArrayList<Notebook>();
            TreeMap<String,ArrayList<Notebook>> byFolder = new TreeMap<String,ArrayList<Notebook>>();
            for (Notebook x : books) {
                if (x.folder.isEmpty()) direct.add(x);
                else { if (!byFolder.containsKey(x.folder)) byFolder.put(x.folder, new ArrayList<Notebook>()); byFolder.get(x.folder).add(x); }
            }
            addGrid(direct, perRow);
            for (final Map.Entry<String,ArrayList<Notebook>> f : byFolder.entrySet()) {
                final String subject = e.getKey(), folder = f.getKey();
                final String collapseKey = subject + "/" + folder;
                // A folder is shown open unless it is collapsed. A search query forces every
                // folder open so that matches are never hidden.
                final boolean open = !collapsed.contains(collapseKey) || !q.isEmpty();
                LinearLayout fh = Ui.hbox(this);
                fh.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 6));
                fh.addView(Ui.icon(this, "folder", 18, Ui.PRIMARY),
                        Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)));
                TextView ftxt = Ui.text(this, folder + " · " + notebooksLabel(f.getValue().size()), 13, Ui.PRIMARY, true);
                LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                flp.setMarginStart(Ui.dp(this, 6));
                fh.addView(ftxt, flp);
                fh.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                final View[] fbHolder = new View[1];
                View fb = Ui.iconButton(this, "more", 17, 36, Ui.MUTED, new Runnable() {
                    public void run() { folderMenu(subject, folder, fbHolder[0]); }});
                fbHolder[0] = fb;
                fb.setContentDescription("خيارات المجلد");
                fh.addView(fb);
                fh.setClickable(true);
                fh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // `remove` returns false when the key was absent, so the same tap either
                    // expands or collapses the folder.
                    if (!collapsed.remove(collapseKey)) collapsed.add(collapseKey);
                    render(); }});
                list.addView(fh, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                if (open) addGrid(f.getValue(), perRow);
            }
        }
    }

    /** بيدوّر على الكلام في نصوص الدفاتر، وفي خط اليد لو القارئ جاهز. */
    void runAsk(final String q) {
        // Searches every notebook for the phrase, in typed text and, when the handwriting reader
        // is ready, in handwriting, then lists the hits. The notebook list is reloaded inside the
        // thread and each notebook is fully loaded.
        final Busy busy = Busy.show(this, "بندور في دفاترك");
        // The reader's preparation is started without a callback. Readiness is checked again for
        // each notebook, so the handwriting pass only covers notebooks reached after the reader is
        // ready.
        HandwritingText.prepare(getApplicationContext(), null);
        new Thread(new Runnable() { public void run() {
            final ArrayList<Index.Hit> out = new ArrayList<Index.Hit>();
            ArrayList<Notebook> all = Store.list(MainActivity.this);
            for (int i = 0; i < all.size(); i++) {
                busy.step(i, all.size(), "بنقرأ الدفاتر");
                try {
                    Notebook nb = Store.load(MainActivity.this, all.get(i).id);
                    Index.textSearch(nb, q, out);
                    if (HandwritingText.ready()) MainActivity.inkAsk(nb, q, out);
                } catch (Exception ignored) {}
            }
            busy.step(all.size(), all.size(), "خلصنا");
            mainHandler.post(new Runnable() { public void run() {
                busy.done(); showHits(out);
            }});
        }}).start();
    }

    /**
     * Ink search: signatures are computed from the drawn strokes once, on the main thread, then
     * compared against every notebook on a worker thread. A notebook that fails to load is
     * skipped.
     */
    void runInkSearch(final List<Item> strokes) {
        final Busy busy = Busy.show(this, "بحث في الكتابة");
        final List sigs = Handwriting.wordSigs(strokes);
        new Thread(new Runnable() { public void run() {
            final ArrayList<Index.Hit> out = new ArrayList<Index.Hit>();
            ArrayList<Notebook> all = Store.list(MainActivity.this);
            for (int i = 0; i < all.size(); i++) {
                busy.step(i, all.size(), "بنقرأ الدفاتر");
                try { Notebook nb = Store.load(MainActivity.this, all.get(i).id);
                    Index.inkSearch(nb, sigs, out); } catch (Exception ignored) {}
            }
            busy.step(all.size(), all.size(), "خلصنا");
            mainHandler.post(new Runnable() { public void run() { busy.done(); showHits(out); }});
        }}).start();
    }

    /**
     * Times that are not in the future are rejected before anything is stored. The permission
     * request does not stop the reminder from being saved straight away.
     */
    void saveReminder(Notebook nb, Reminders.R existing, long at) {
        if (at <= System.currentTimeMillis()) {
            Toast.makeText(this, "اختر وقتًا لم يفت بعد", Toast.LENGTH_SHORT).show(); return;
        }
        if (Reminders.needsPermission(this)) Reminders.askPermission(this);
        if (existing != null) Reminders.update(this, existing.id, at);
        else Reminders.add(this, nb.id, nb.title, at);
        Toast.makeText(this, "تم ضبط التذكير: " + Reminders.when(at), Toast.LENGTH_LONG).show();
    }

    /**
     * Each hit shows the title, a PDF marker, the 1-based page number and the snippet. Choosing
     * one opens that page, and any hit box is passed as left, top, right, bottom.
     */
    void showHits(final java.util.ArrayList<Index.Hit> hits) {
        if (hits.isEmpty()) {
            Ui.dialog(this, "نتائج البحث").setMessage("لا توجد كلمات مطابقة.")
                .setPositiveButton("حسناً", null).show(); return;
        }
        String[] items = new String[hits.size()];
        for (int i = 0; i < items.length; i++) {
            Index.Hit h = hits.get(i);
            items[i] = h.nb.title + (h.nb.hasPdf ? " · PDF" : "") + " · صفحة " + (h.page + 1)
                    + (h.snippet == null ? "" : " · " + h.snippet);
        }
        Ui.dialog(this, "نتائج البحث (" + items.length + ")")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Index.Hit h = hits.get(w);
                    open(h.nb.id, h.page, h.box == null ? null
                            : new float[]{h.box.left, h.box.top, h.box.right, h.box.bottom});
                }}).show();
    }

    /**
     * Shows the bar only while the activity is alive, the version is newer than the installed one,
     * and its file is ready. It then lifts the button to 84 dp, adds an 80 dp margin under the
     * list and pads the list to 200 dp.
     */
    void showUpdateBar(Updater.Update u) {
        if (updateBar == null || isFinishing() || u == null
                || u.code <= Updater.installedCode(this)) return;

        if (!Updater.readyFile(this, u)) return;
        pending = u;
        updateBar.setVisibility(View.VISIBLE);
        fabLift(84); barSpace(80); listPad(200);
    }

    /**
     * First tries to open the installer on the cached "update.apk" if the file is ready. Otherwise
     * it downloads again through `Updater.install`, with the button disabled and dimmed until a
     * result arrives.
     */
    void startInstall(final TextView btn) {
        if (pending == null) return;

        if (Updater.readyFile(this, pending)
                && Updater.openInstaller(this, new File(getCacheDir(), "update.apk"))) {
            hideUpdateBar(); return;
        }
        btn.setText("بيحمّل…"); btn.setEnabled(false); btn.setAlpha(0.75f);
        Updater.install(this, pending, new Updater.Install() {
            public void done() { hideUpdateBar(); }
            public void failed(String reason) {
                btn.setText("تحديث جاهز"); btn.setEnabled(true); btn.setAlpha(1f);
                // The failure reason picks the message: "md5" means an incomplete download, "net"
                // means a network failure, and anything else means no installer app was found.
                String why = "md5".equals(reason)
                        ? "الملف نزل ناقص، فمثبتوش. جرّب التحديث تاني."
                        : "net".equals(reason)
                                ? "التنزيل فشل. اتأكد إن فيه نت وجرّب تاني."
                                : "مش لاقي مثبّت التطبيقات على الجهاز.";
                Ui.dialog(MainActivity.this, "التحديث").setMessage(why)
                    .setPositiveButton("تمام", null).show();
            }});
    }

    /**
     * Starts a system picker and turns the missing-handler case into a toast instead of a crash.
     */
    void startPicker(Intent i, int req) {
        try { startActivityForResult(i, req); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "لا يوجد تطبيق ملفات على الجهاز لاختيار الملف",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tag chip: selecting it sets `tagFilter` to its tag and re-renders, so passing a null tag
     * gives the chip that clears the filter.
     */
    View chip(String s, boolean on, final String tag) {
        View b = Ui.chip(this, s, on, new Runnable() { public void run() { tagFilter = tag; render(); }});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0); b.setLayoutParams(lp);
        return b;
    }

    /**
     * Uses the notebook's current title when it still exists, otherwise the title stored with the
     * reminder.
     */
    String titleOf(Reminders.R r) {
        for (Notebook n : all) if (n.id.equals(r.nb)) return n.title;
        return r.title;
    }

    /** قايمة إجراءات الدفتر. */
    void actions(final Notebook nb, View anchor) {
        // The sheet position is the `switch` index, so any reordering of the labels must be
        // matched in the `switch` cases. Items 8 and 9 change their labels to match the current
        // favourite and archive state.
        MenuSheet.items(this, nb.title, new String[]{
                "فتح", "إعادة التسمية / المادة", "الوسوم", "لون الغلاف",
                "نسخ الدفتر", "تصدير PDF", "تذكير", "حذف",
                nb.fav ? "إزالة من المفضلة" : "إضافة للمفضلة",
                nb.archived ? "إرجاع من الأرشيف" : "أرشفة",
                "نقل إلى مجلد"
        }, anchor, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            switch (w) {
                case 0: open(nb.id, -1, null); break;
                case 1: renameDialog(nb); break;
                case 2: tagsDialog(nb); break;
                case 3: Dialogs.color(MainActivity.this, nb.color, new Dialogs.ColorCb() { public void picked(int c) {
                    nb.color = c; Store.writeMeta(MainActivity.this, nb); render(); }}); break;
                case 4: duplicate(nb); break;
                case 5: exportPdf(nb); break;
                case 6: remind(nb, null); break;
                case 7: confirmDelete(nb); break;
                case 8: nb.fav = !nb.fav; Store.writeMeta(MainActivity.this, nb); render(); break;
                case 9: nb.archived = !nb.archived; Store.writeMeta(MainActivity.this, nb); render(); break;
                case 10: moveToFolder(nb); break;
        }}});
    }

    /** بيرصّ الكروت في صفوف، كل صف فيه perRow كارت بعرض واحد. */
    void addGrid(ArrayList<Notebook> books, int perRow) {
        // Cell width is the available width (view width minus the 13 dp list padding on each side)
        // minus a 5 dp margin on both sides of every card, shared between the columns, and never
        // under 120 dp. At a density of 1 with a 400 px view and 2 columns: avail 374, cell (374 −
        // 20) / 2 = 177.
        int side = Ui.dp(this, 13), gap = Ui.dp(this, 5);
        int avail = (sv.getWidth() > 0 ? sv.getWidth() : getResources().getDisplayMetrics().widthPixels) - side * 2;
        int cell = Math.max(Ui.dp(this, 120), (avail - gap * 2 * perRow) / Math.max(1, perRow));
        // A single column is capped at 320 dp, and no card can be wider than the row minus its own
        // margins.
        int w = Math.min(perRow == 1 ? Math.min(cell, Ui.dp(this, 320)) : cell, avail - gap * 2);
        LinearLayout row = null;
        // `n` counts the cards placed. After the loop, `n % perRow` is the number of cards in the
        // last row, so 5 cards in 2 columns leave one card and one blank filler.
        int n = 0;
        for (Notebook nb : books) {
            if (n % perRow == 0) {
                row = Ui.hbox(this);
                ((Ui.RtlBox) row).equalHeight = true;
                Ui.rtl(row);
                row.setGravity(Gravity.TOP);
                row.setBaselineAligned(false);
                list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, MATCH_PARENT);
            lp.setMargins(gap, gap, gap, gap);
            View c = card(nb);
            row.addView(c, lp);
            // Only the first 8 cards of each grid animate; later ones appear at once.
            if (n < 8) enter(c, n);
            n++;
        }
        // نكمّل الصف الأخير بفراغات بنفس عرض الكارت.
        if (row != null)
            for (int k = n % perRow; k != 0 && k < perRow; k++)
                row.addView(new View(this), new LinearLayout.LayoutParams(w, 1));
    }

    /** «اسأل كراستك»: بيطلب كلمة أو جملة ويدوّر عليها في الدفاتر. */
    void askNotebook() {
        // Single-field dialog for the ask search. An empty query just closes it, and any other
        // text starts `runAsk`.
        final Dialog dlg = new Dialog(this);
        LinearLayout box = Ui.vbox(this);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, pad, pad, pad);
        Ui.rtl(box);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(Ui.dp(this, 18));
        box.setBackground(bg);
        box.addView(Ui.text(this, "اسأل كراستك", 20, Ui.INK, true));
        TextView sub = Ui.text(this, "اكتب كلمة أو جملة من اللي كتبته، وهو يدور لك الصفحة", 14, Ui.MUTED, false);
        sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        box.addView(sub);
        final EditText et = new EditText(this);
        et.setHint("مثال: قانون بويل");
        et.setSingleLine(true);
        et.setTextSize(17);
        box.addView(et);
        LinearLayout btns = Ui.hbox(this);
        btns.setGravity(Gravity.END);
        btns.setPadding(0, Ui.dp(this, 12), 0, 0);
        btns.addView(Ui.pill(this, "إلغاء", 0, Ui.MUTED, new Runnable() { public void run() { dlg.dismiss(); }}));
        btns.addView(Ui.pill(this, "ابحث", Ui.PRIMARY_SOFT, Ui.PRIMARY, new Runnable() { public void run() {
            String q = et.getText().toString().trim();
            dlg.dismiss();
            if (q.length() > 0) runAsk(q);
        }}));
        box.addView(btns);
        dlg.setContentView(box);
        dlg.show();
        if (dlg.getWindow() != null) {
            // A transparent window lets the rounded white box show its corners. The width is 420
            // dp or the screen width minus 48 dp, whichever is smaller.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dlg.getWindow().setLayout(Math.min(Ui.dp(this, 420),
                    getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 48)), -2);
        }
        et.requestFocus();
    }

    /** قايمة الهيدر: جديد، استيراد، بحث بخط اليد، اسأل كراستك، التذكيرات، نسخ احتياطي. */
    void headerMenu(View anchor) {
        // Header menu items, in order: new notebook, import PDF, handwriting search, ask,
        // reminders; any other index opens the backup sheet.
        MenuSheet.items(this, null, new String[]{
                "دفتر جديد", "استيراد ملف PDF", "بحث بخط اليد", "اسأل كراستك", "التذكيرات",
                "نسخ احتياطي"
        }, anchor, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            if (w == 0) { pendingFolder = ""; pendingSubject = "عام"; newDialog(); }
            else if (w == 1) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.setType("application/pdf");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // A PDF imported from the header menu always lands in the default subject.
                pendingSubject = "عام"; startPicker(pick, REQ_PDF);
            }
            else if (w == 2) inkSearch();
            else if (w == 3) askNotebook();
            else if (w == 4) remindersList();
            else backupDialog();
        }});
    }

    /** بتفتح المحرر. لو الكارت اتبعتلها، بنوسّع الدفتر من نفس الموضع. */
    void open(String id, int page, float[] hit) { open(id, page, hit, null); }

    /**
     * The page extra is added only when `page` is 0 or more, and the highlight only when given.
     * With a measured source view the editor opens with a clip-reveal animation from that view;
     * otherwise it uses the default transition.
     */
    void open(String id, int page, float[] hit, View from) {
        Intent i = new Intent(this, EditorActivity.class);
        i.putExtra("id", id);
        if (page >= 0) i.putExtra("page", page);
        if (hit != null) i.putExtra("hl", hit);
        if (from != null && from.getWidth() > 0)
            startActivity(i, ActivityOptions.makeClipRevealAnimation(from, 0, 0, from.getWidth(), from.getHeight()).toBundle());
        else startActivity(i);
    }
}
