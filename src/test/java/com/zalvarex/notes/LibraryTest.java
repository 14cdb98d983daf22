/*
 * Drives the library screen of a real MainActivity under Robolectric, clicking its own views,
 * menus and dialogs and then checking what Store has persisted. Each test seeds notebooks on disk
 * with book(), calls start(), and then acts through the helpers statically imported from Drive.
 * Intents that the activity fires are popped one at a time from the shadow activity's queue.
 * Stored notebooks are read back by id.
 */
package com.zalvarex.notes;

import static com.zalvarex.notes.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The library screen's jobs, driven through MainActivity's own views and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class LibraryTest {
    final Context c = RuntimeEnvironment.getApplication();
    MainActivity a;

    Notebook book(String title, String subject, String folder) {
        // Store.create persists the notebook first, so the folder is set afterwards and writeMeta
        // must run again, or the folder would never reach disk.
        Notebook nb = Store.create(c, title, subject, 0xFF2F5BEA, 1, 2);
        nb.folder = folder;
        Store.writeMeta(c, nb);
        return nb;
    }

    void start() {
        // setupActivity runs the activity through its creation and resume, so the list already
        // exists when settle() is called.
        a = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    /**
     * A card counts as visible only if it is found and is on screen, so a filtered card fails this
     * check whether it was removed or just hidden.
     */
    boolean shows(String title) { View v = text(a.list, title); return v != null && v.isShown(); }

    Notebook stored(String id) {
        // Returns null once the id is gone from Store.list; the delete test relies on that.
        for (Notebook n : Store.list(c)) if (n.id.equals(id)) return n;
        return null;
    }

    void actions(String title, String action) {
        // Starts from the title text, and the loop below climbs parents until it reaches the card
        // that takes long clicks.
        View card = text(a.list, title);
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        settle();
        menu(action);
    }

    void header(String item) { a.hdrMoreBtn.performClick(); settle(); menu(item); }

    /**
     * Robolectric pops each started intent from a queue, so successive calls return later intents,
     * and null once none is left.
     */
    Intent nextStarted() { return shadowOf(a).getNextStartedActivity(); }

    @Test public void browsesByViewTagAndFolderAndFiltersLive() {
        // Three notebooks: one favourite with a tag and a folder, one archived, and one with no
        // folder.
        Notebook fav = book("الكيمياء العضوية", "كيمياء", "الباب الأول");
        fav.fav = true; fav.tags.add("مراجعة"); Store.writeMeta(c, fav);
        Notebook old = book("ملخص قديم", "كيمياء", "");
        old.archived = true; Store.writeMeta(c, old);
        book("الحركة", "فيزياء", "");
        start();
        // The archived notebook is hidden in the default view.
        assertTrue(shows("الكيمياء العضوية") && shows("الحركة") && !shows("ملخص قديم"));
        tap(a.getWindow().getDecorView(), "المفضلة 1");
        assertTrue(shows("الكيمياء العضوية") && !shows("الحركة"));
        // The chosen view is persisted in the preferences under lib_view.
        assertEquals(1, Store.prefs(c).getInt("lib_view", 0));
        tap(a.getWindow().getDecorView(), "الأرشيف 1");
        assertTrue(shows("ملخص قديم") && !shows("الكيمياء العضوية"));
        // The count in this label covers the two notebooks that are not archived, out of the three
        // stored.
        tap(a.getWindow().getDecorView(), "الكل 2");
        tap(a.getWindow().getDecorView(), "مراجعة");
        assertTrue(shows("الكيمياء العضوية") && !shows("الحركة"));
        tap(a.getWindow().getDecorView(), "الكل");
        // A folder header folds its notebooks away and back.
        tap(a.list, folderLabel());
        assertFalse(shows("الكيمياء العضوية"));
        tap(a.list, folderLabel());
        assertTrue(shows("الكيمياء العضوية"));
        // The search filters as the text changes, and settle() lets the list rebuild.
        a.search.setText("حركة");
        settle();
        assertTrue(shows("الحركة") && !shows("الكيمياء العضوية"));
    }

    String folderLabel() {
        // A folder header starts with the folder name and " · "; its full text is read back
        // because the part after the separator is not built here.
        View v = find(a.list, x -> x instanceof android.widget.TextView && ((android.widget.TextView) x).getText().toString().startsWith("الباب الأول · "));
        return ((android.widget.TextView) v).getText().toString();
    }

    @Test public void createsANotebookInAFolderAndOpensIt() {
        book("الكيمياء العضوية", "كيمياء", "الباب الأول");
        start();
        // The new notebook's name is typed and confirmed, and the editor opens on the new id.
        tap(a.getWindow().getDecorView(), "دفتر جديد");
        type("كراسة الجبر");
        button(DialogInterface.BUTTON_POSITIVE);
        Intent i = nextStarted();
        assertEquals(EditorActivity.class.getName(), i.getComponent().getClassName());
        Notebook made = stored(i.getStringExtra("id"));
        assertEquals("كراسة الجبر", made.title);
        // Creating a notebook also writes a thumbnail file into its directory.
        assertTrue(new File(Store.dir(c, made.id), "thumb.png").exists());
        // From the folder's menu the new notebook lands in that folder.
        View more = find(a.list, v -> "خيارات المجلد".contentEquals(String.valueOf(v.getContentDescription())));
        more.performClick(); settle();
        menu("دفتر جديد جوّه المجلد");
        type("تمارين الباب الأول");
        button(DialogInterface.BUTTON_POSITIVE);
        Notebook inFolder = stored(nextStarted().getStringExtra("id"));
        assertEquals("الباب الأول", inFolder.folder);
        // The subject is taken from the notebook already in that folder.
        assertEquals("كيمياء", inFolder.subject);
        // A cancelled folder form leaves nothing behind for the header menu's new notebook.
        more.performClick(); settle();
        menu("دفتر جديد جوّه المجلد");
        // This form is cancelled, so the header's new notebook below must get neither that folder
        // nor its subject.
        button(DialogInterface.BUTTON_NEGATIVE);
        header("دفتر جديد");
        type("ملاحظات عامة");
        button(DialogInterface.BUTTON_POSITIVE);
        Notebook loose = stored(nextStarted().getStringExtra("id"));
        assertEquals("", loose.folder);
        // A loose notebook ends up with an empty folder and this default subject.
        assertEquals("عام", loose.subject);
    }

    @Test public void importsAPdfFromThePicker() throws Exception {
        start();
        header("استيراد ملف PDF");
        // The header action opens a picker for a result, with a PDF filter.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", pick.getType());
        File pdf = new File(c.getCacheDir(), "lecture.pdf");
        // Builds a one-page PDF from a 60×80 JPEG placed on a 595.28 by 793.7 page, using the
        // app's own PdfWriter.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
        PdfWriter w = new PdfWriter();
        w.addPage(jpeg.toByteArray(), 60, 80, 595.28f, 793.7f);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pdf)) { w.write(out); }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        final Intent[] opened = new Intent[1];
        // The import finishes asynchronously, so the test polls. Each poll pops the intent, which
        // is why the first one with a component is kept in opened.
        waitFor(() -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent() != null) opened[0] = i;
            return opened[0] != null;
        });
        Notebook nb = Store.load(c, opened[0].getStringExtra("id"));
        assertTrue(nb.hasPdf);
        assertEquals(1, nb.pages.size());
        // The single imported page points at PDF page 0, and the source file is kept beside the
        // notebook.
        assertEquals(0, nb.pages.get(0).pdfIndex);
        assertTrue(new File(Store.dir(c, nb.id), "source.pdf").exists());
    }

    @Test public void opensANotebookFromItsCard() {
        Notebook nb = book("الحركة", "فيزياء", "");
        start();
        View card = text(a.list, "الحركة");
        while (!card.isClickable()) card = (View) card.getParent();
        // A plain tap on the card opens the editor with that notebook's id.
        card.performClick();
        Intent i = nextStarted();
        assertEquals(EditorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(nb.id, i.getStringExtra("id"));
    }

    @Test public void editsANotebookFromItsActionSheet() {
        Notebook nb = book("الحركة", "فيزياء", "");
        start();
        actions("الحركة", "إعادة التسمية / المادة");
        ArrayList<View> fields = new ArrayList<>();
        // The predicate always returns false, so find visits every view and collects the EditTexts
        // in traversal order. Index 0 is the title and index 2 is the folder.
        find(dialog(), v -> { if (v instanceof EditText) fields.add(v); return false; });
        ((EditText) fields.get(0)).setText("قوانين نيوتن");
        ((EditText) fields.get(2)).setText("الفصل الأول");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("قوانين نيوتن", stored(nb.id).title);
        assertEquals("الفصل الأول", stored(nb.id).folder);
        actions("قوانين نيوتن", "الوسوم");
        // Input mixes an Arabic comma and an ASCII comma and repeats a tag. The expected result is
        // split on both commas, with duplicates dropped in first-seen order.
        type("امتحان، مراجعة,امتحان");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(java.util.Arrays.asList("امتحان", "مراجعة"), stored(nb.id).tags);
        actions("قوانين نيوتن", "لون الغلاف");
        // Picks the swatch by its fill colour rather than by position: a bare clickable View whose
        // GradientDrawable colour equals PALETTE[1].
        View sw = find(dialog(), v -> v.getClass() == View.class && v.isClickable()
                && v.getBackground() instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor().getDefaultColor() == Ui.PALETTE[1]);
        sw.performClick(); settle();
        assertEquals(Ui.PALETTE[1], stored(nb.id).color);
        actions("قوانين نيوتن", "إضافة للمفضلة");
        assertTrue(stored(nb.id).fav);
        actions("قوانين نيوتن", "نقل إلى مجلد");
        // Item 2 is followed by typing a name, so it opens a prompt for a new folder name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        type("الفصل الثاني");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("الفصل الثاني", stored(nb.id).folder);
        actions("قوانين نيوتن", "أرشفة");
        assertTrue(stored(nb.id).archived);
    }

    @Test public void duplicatesExportsAndDeletesANotebook() {
        Notebook nb = book("الحركة", "فيزياء", "");
        start();
        actions("الحركة", "نسخ الدفتر");
        // Duplicating runs asynchronously. It is done when two notebooks are stored and the copy's
        // suffixed title shows.
        waitFor(() -> Store.list(c).size() == 2 && shows("الحركة (نسخة)"));
        actions("الحركة", "تصدير PDF");
        // Waits until the export's result dialog appears before confirming it.
        waitFor(() -> dialog() != null && text(dialog(), "تم التصدير") != null);
        dialog();
        button(DialogInterface.BUTTON_POSITIVE);
        actions("الحركة", "حذف");
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored(nb.id));
        // Passes if either the directory or its meta.json is gone.
        assertFalse(Store.dir(c, nb.id).exists() && new File(Store.dir(c, nb.id), "meta.json").exists());
        assertFalse(shows("الحركة"));
    }

    @Test public void folderMenuRenamesMovesAndDeletes() {
        Notebook one = book("الحركة", "فيزياء", "الميكانيكا");
        Notebook two = book("الشغل", "فيزياء", "الميكانيكا");
        Notebook light = book("الضوء", "فيزياء", "البصريات");
        start();
        openFolderMenu("الميكانيكا");
        menu("إعادة تسمية المجلد");
        type("الديناميكا");
        button(DialogInterface.BUTTON_POSITIVE);
        // Renaming a folder rewrites every notebook inside it.
        assertEquals("الديناميكا", stored(one.id).folder);
        assertEquals("الديناميكا", stored(two.id).folder);
        openFolderMenu("الديناميكا");
        menu("نقل كل دفاتر المجلد");
        // The target is found by its label, not by a fixed position in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(itemIndex("البصريات"));
        settle();
        assertEquals("البصريات", stored(one.id).folder);
        assertEquals("البصريات", stored(two.id).folder);
        openFolderMenu("البصريات");
        menu("حذف المجلد");
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting the folder keeps its notebook, clears its folder, and leaves all three
        // notebooks stored.
        assertEquals("", stored(light.id).folder);
        assertEquals(3, Store.list(c).size());
    }

    void openFolderMenu(String folder) {
        // The options button is searched only in the label's parent row, so the right folder's
        // menu opens when several folders are listed.
        View label = find(a.list, v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(folder + " · "));
        View row = (View) label.getParent();
        find(row, v -> "خيارات المجلد".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        settle();
    }

    int itemIndex(String label) {
        android.widget.ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) return i;
        // A missing label fails the test with that label as the message.
        throw new AssertionError(label);
    }

}
