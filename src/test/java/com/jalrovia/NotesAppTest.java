/*
 * Robolectric tests that drive the notes app through MainActivity. Each test seeds rows straight
 * into the app's database with DB, starts the activity, and then clicks and types into the real
 * views. It then checks toasts, the stored rows, the RecyclerView rows and which fragment the
 * navigation host has on top. Seeding comes before start, so the first list already shows those
 * rows. Every action that posts work is followed by settle(), or its results would not be visible
 * yet.
 */
package com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.notes.MainPackage.DB;
import com.example.notes.MainPackage.EditFragment;
import com.example.notes.MainPackage.ListFragment;
import com.example.notes.MainPackage.MainActivity;
import com.example.notes.MainPackage.ViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The notes app's jobs, each driven through its own screens as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class NotesAppTest {

    /**
     * Runs the main looper four times, 100 ms of simulated time each, so 400 ms in all. This lets
     * posted tasks, fragment transactions and short delays finish before a test asserts.
     */
    static void settle() { for (int i = 0; i < 4; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }

    /**
     * A new DB helper over the test application on each call. The tests write rows with it before
     * the activity starts and read them back after it acts.
     */
    static DB db() { return new DB(RuntimeEnvironment.getApplication()); }

    /**
     * Each title gets the id maxPlusId returns at that moment, the body "<title> text", the tag
     * #BBDEFB and an empty last field.
     */
    static void seed(String... titles) {
        for (String t : titles) db().addNote(new NoteInfo(db().maxPlusId(), t, t + " text", "#BBDEFB", ""));
    }

    static MainActivity start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        settle();
        return a;
    }

    /**
     * The fragment shown now: the primary navigation fragment inside the nav host's child manager.
     * Tests check its class to know which screen is open.
     */
    static Object current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static RecyclerView list(MainActivity a) { return a.findViewById(R.id.recyclerView); }

    /**
     * Reads the laid-out child at i, not adapter position i, so it only works for rows that are on
     * screen.
     */
    static String title(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString();
    }

    /**
     * Clicks, then settles, so a navigation or toast caused by the click is done before the next
     * line.
     */
    static void click(MainActivity a, int id) { a.findViewById(id).performClick(); settle(); }

    /**
     * Sets the text only, with no settle, since typing posts nothing the tests wait on.
     */
    static void type(MainActivity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * The two seeded notes show in the order they were added, under the toolbar title "Notes".
     */
    @Test public void listsTheNotes() {
        seed("Chemistry", "Physics");
        MainActivity a = start();
        RecyclerView rv = list(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Chemistry", title(rv, 0));
        assertEquals("Physics", title(rv, 1));
        assertEquals("Notes", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.my_toolbar)).getTitle());
    }

    /**
     * An empty form is refused with a toast. The yellow button writes its hex code into the tag
     * field, and that code is stored with the note. After Back the list shows it.
     */
    @Test public void addsANoteAndRefusesEmptyFields() {
        MainActivity a = start();
        click(a, R.id.fab);
        click(a, R.id.btnAdd);
        assertEquals("Sorry, All Fields Are Required ! ", ShadowToast.getTextOfLatestToast());
        type(a, R.id.addTitle, "Lab");
        type(a, R.id.addDescription, "Titration");
        click(a, R.id.btncolorYellow);
        assertEquals("#F0F4C3", ((TextView) a.findViewById(R.id.addTag)).getText().toString());
        click(a, R.id.btnAdd);
        assertEquals("Added Successfully", ShadowToast.getTextOfLatestToast());
        List<NoteInfo> notes = db().viewNotes();
        assertEquals(1, notes.size());
        assertEquals("Lab", notes.get(0).getTitle());
        assertEquals("#F0F4C3", notes.get(0).getTag());
        a.onBackPressed();
        settle();
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    /**
     * With Two and Four deleted, One, Three and Five remain, and the next and previous buttons
     * must jump the gaps.
     */
    @Test public void viewsANoteAndStepsToItsNeighbours() {
        seed("One", "Two", "Three", "Four", "Five");
        db().deleteSingleNote(2);
        db().deleteSingleNote(4);
        MainActivity a = start();
        list(a).getChildAt(0).performClick();
        settle();
        assertTrue(current(a) instanceof ViewFragment);
        TextView t = a.findViewById(R.id.viewTitle);
        assertEquals("One", t.getText().toString());
        // Deleted ids in between are stepped over, both ways.
        click(a, R.id.nextButton);
        assertEquals("Three", t.getText().toString());
        click(a, R.id.nextButton);
        assertEquals("Five", t.getText().toString());
        click(a, R.id.previousButton);
        assertEquals("Three", t.getText().toString());
        click(a, R.id.previousButton);
        assertEquals("One", t.getText().toString());
        // Past the first note it stays on the lowest one.
        click(a, R.id.previousButton);
        assertEquals("One", t.getText().toString());
    }

    /**
     * recreate() tears the activity down and builds it again. The view screen must come back and
     * show the same note from its saved state.
     */
    @Test public void aRecreatedViewScreenShowsItsNoteAgain() {
        seed("Kept");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        list(c.get()).getChildAt(0).performClick();
        settle();
        c.recreate();
        settle();
        assertTrue(current(c.get()) instanceof ViewFragment);
        assertEquals("Kept", ((TextView) c.get().findViewById(R.id.viewTitle)).getText().toString());
    }

    /**
     * Long-pressing a row opens the note's dialog. In these tests its positive button edits and
     * its negative button deletes.
     */
    static AlertDialog longPress(MainActivity a, int row) {
        list(a).getChildAt(row).performLongClick();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Editing changes the title but keeps the stored tag. Back returns to the list.
     */
    @Test public void editsANoteKeepingItsColourAndGoesBack() {
        seed("Draft");
        MainActivity a = start();
        longPress(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current(a) instanceof EditFragment);
        assertEquals("Draft", ((EditText) a.findViewById(R.id.editTitle)).getText().toString());
        type(a, R.id.editTitle, "Final");
        click(a, R.id.btnEdit);
        NoteInfo n = db().viewNotes().get(0);
        assertEquals("Final", n.getTitle());
        assertEquals("#BBDEFB", n.getTag());
        a.onBackPressed();
        settle();
        assertTrue(current(a) instanceof ListFragment);
        // Back on the list again no longer runs the edit screen's handler.
        list(a).getChildAt(0).performClick();
        settle();
        a.onBackPressed();
        settle();
        assertTrue(current(a) instanceof ListFragment);
    }

    /**
     * Deletes the second row, "Drop"; only "Keep" stays in both the database and the list.
     */
    @Test public void deletesOneNoteFromItsDialog() {
        seed("Keep", "Drop");
        MainActivity a = start();
        longPress(a, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, db().viewNotes().size());
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("Keep", title(list(a), 0));
    }

    @Test public void deletesAllNotesFromTheToolbar() {
        seed("A", "B");
        MainActivity a = start();
        // clickMenuItem returns true only if the menu item was found and handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_delete));
        settle();
        assertEquals("All notes have been deleted successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(db().viewNotes().isEmpty());
        assertEquals(0, list(a).getAdapter().getItemCount());
    }

    /**
     * Ids are given explicitly. "bu" occurs only in "buy a bike", so only "Ideas" matches.
     */
    @Test public void searchesByTitleOrTextAndRestoresOnClose() {
        db().addNote(new NoteInfo(1, "Shopping", "milk", "#BBDEFB", ""));
        db().addNote(new NoteInfo(2, "Ideas", "buy a bike", "#BBDEFB", ""));
        db().addNote(new NoteInfo(3, "Work", "report", "#BBDEFB", ""));
        MainActivity a = start();
        SearchView sv = a.findViewById(R.id.searchView);
        sv.setIconified(false);
        // Submitting the query, as the keyboard's search key does, runs the search.
        sv.setQuery("bu", true);
        settle();
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("Ideas", title(list(a), 0));
        // The close button clears the query, and then brings the whole list back.
        View close = sv.findViewById(sv.getContext().getResources().getIdentifier("search_close_btn", "id", "android"));
        assertNotNull(close);
        close.performClick();
        close.performClick();
        settle();
        assertEquals(3, list(a).getAdapter().getItemCount());
    }
}
