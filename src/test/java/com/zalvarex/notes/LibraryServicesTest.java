/*
 * Robolectric tests that store notebooks and reminders beforehand through Store and Reminders,
 * then start MainActivity, the library screen, and drive its header menu, dialogs and activity
 * results. Work done off the main thread, such as search, backup, restore and update checks, is
 * awaited with Drive.waitFor, which keeps the main looper turning so results posted back reach
 * dialogs and toasts. Editor launches are read from the activity's started intents, and alarms and
 * notifications from Robolectric shadows. The update test swaps Updater's transport for an
 * in-memory one and switches updates on, and the After method puts both back.
 */
package com.zalvarex.notes;

import static com.zalvarex.notes.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

/** Search, reminders, backup, the crash report and self-update, from the library screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class LibraryServicesTest {
    final Context c = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ctl;
    MainActivity a;

    /**
     * setup runs the library through create, start and resume; settle then lets posted work reach
     * the screen.
     */
    void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        settle();
    }

    /**
     * Opens the header's overflow menu and taps the named row.
     */
    void header(String item) { a.hdrMoreBtn.performClick(); settle(); menu(item); }

    Intent editorStarted() {
        // Drains started intents until one targets EditorActivity; others are consumed and
        // skipped, and null means none started.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(EditorActivity.class.getName())) return i;
        return null;
    }

    /**
     * x, y pairs of a zigzag through six points in a 100 by 60 box.
     */
    static final float[] ZIGZAG = {0, 0, 20, 60, 40, 0, 60, 60, 80, 0, 100, 60};

    @Test public void findsHandwritingAndOpensItsPage() {
        Notebook nb = Store.create(c, "مذاكرة", "عام", 0xFF2F5BEA, 1, 2);
        Item word = new Item();
        word.type = Item.PEN; word.width = 4;
        // The stored word is the zigzag doubled in size and placed at (300, 400) on page 1.
        for (int i = 0; i < ZIGZAG.length; i += 2) word.add(300 + ZIGZAG[i] * 2, 400 + ZIGZAG[i + 1] * 2, 1f);
        nb.pages.get(1).items.add(word);
        Store.save(c, nb);
        start();
        header("بحث بخط اليد");
        View pad = find(dialog(), v -> v instanceof Dialogs.InkPad);
        float[] xy = new float[ZIGZAG.length];
        // The drawn query is the same zigzag at 1.5 times size, 40 px into the pad.
        for (int i = 0; i < xy.length; i += 2) { xy[i] = 40 + ZIGZAG[i] * 1.5f; xy[i + 1] = 40 + ZIGZAG[i + 1] * 1.5f; }
        trace(pad, xy);
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text(dialog(), "نتائج البحث (1)") != null);
        // Clicking the first result opens the editor on page 1 with a four-number box around the
        // hit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent i = editorStarted();
        assertEquals(nb.id, i.getStringExtra("id"));
        assertEquals(1, i.getIntExtra("page", -1));
        assertEquals(4, i.getFloatArrayExtra("hl").length);
    }

    @Test public void asksTheNotebooksAndReadsTheirHandwriting() {
        Notebook nb = Store.create(c, "كيمياء", "كيمياء", 0xFF2F5BEA, 1, 2);
        Item t = new Item();
        // The searched word is typed text on page 1, while page 0 holds only ink.
        t.type = Item.TEXT; t.text = "قانون بويل للغازات"; t.add(100, 100, 1);
        nb.pages.get(1).items.add(t);
        Item ink = new Item();
        ink.type = Item.PEN; ink.add(100, 300, 1); ink.add(200, 310, 1);
        nb.pages.get(0).items.add(ink);
        Store.save(c, nb);
        start();
        header("اسأل كراستك");
        type("بويل");
        tap(dialog(), "ابحث");
        waitFor(() -> dialog() != null && text(dialog(), "نتائج البحث (1)") != null);
        // The handwriting pass went through the reader as well: it was set up, well or not.
        assertNotEquals("لم يُجرّب بعد", InkReader.problem);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent i = editorStarted();
        assertEquals(nb.id, i.getStringExtra("id"));
        assertEquals(1, i.getIntExtra("page", -1));
    }

    void pickTime(Calendar when) {
        // Setting a reminder shows a date picker, then a time picker once the date is confirmed.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    Calendar tomorrowAt(int hour) {
        Calendar k = Calendar.getInstance();
        k.add(Calendar.DAY_OF_MONTH, 1);
        // Seconds and milliseconds are zeroed so the stored time can be compared for exact
        // equality.
        k.set(Calendar.HOUR_OF_DAY, hour); k.set(Calendar.MINUTE, 30); k.set(Calendar.SECOND, 0); k.set(Calendar.MILLISECOND, 0);
        return k;
    }

    @Test public void remindersSetListEditDeleteFireAndReschedule() {
        Notebook nb = Store.create(c, "الحركة", "فيزياء", 0xFF2F5BEA, 1, 1);
        start();
        View card = text(a.list, "الحركة");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick(); settle();
        menu("تذكير");
        Calendar at = tomorrowAt(9);
        pickTime(at);
        // The toast names the day as tomorrow.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تم ضبط التذكير: بكرة"));
        List<Reminders.R> list = Reminders.list(c);
        assertEquals(1, list.size());
        assertEquals(at.getTimeInMillis(), list.get(0).at);
        ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        // The alarm is armed for the same moment as the stored reminder.
        assertEquals(at.getTimeInMillis(), am.getNextScheduledAlarm().triggerAtTime);
        // The list, then a new time for it.
        header("التذكيرات");
        // Reminder rows read as the notebook title, a dot, then Reminders.when of its time.
        menu("الحركة · " + Reminders.when(at.getTimeInMillis()));
        menu("تعديل موعد التذكير");
        Calendar later = tomorrowAt(11);
        pickTime(later);
        assertEquals(later.getTimeInMillis(), Reminders.list(c).get(0).at);
        // Changing the time replaces the alarm; one is still scheduled.
        assertEquals(1, am.getScheduledAlarms().size());
        // The alarm fires: a notification that opens the notebook, and the reminder is done.
        Intent fired = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        new ReminderReceiver().onReceive(c, fired);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("الحركة", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(nb.id, opens.getStringExtra("id"));
        // A fired reminder is removed from the list.
        assertTrue(Reminders.list(c).isEmpty());
        // After a reboot every future reminder is armed again.
        Reminders.add(c, nb.id, nb.title, later.getTimeInMillis());
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(am.getNextScheduledAlarm().operation);
        // The reminder is stored but its alarm is gone, as after a reboot.
        assertTrue(am.getScheduledAlarms().isEmpty());
        // A boot broadcast arms the stored future reminder again.
        new ReminderReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, am.getScheduledAlarms().size());
        // Deleting one from its sheet.
        a.all = Store.list(c);
        header("التذكيرات");
        menu("الحركة · " + Reminders.when(later.getTimeInMillis()));
        menu("حذف التذكير");
        assertTrue(Reminders.list(c).isEmpty());
        assertTrue(am.getScheduledAlarms().isEmpty());
        // Once no reminders remain, the sheet shows its empty message.
        assertNotNull(text(dialog(), "مفيش تذكيرات. اعمل تذكير من قايمة الدفتر ← تذكير"));
    }

    @Test public void backsUpAndRestoresNotebooksRemindersAndSettings() throws Exception {
        Notebook one = Store.create(c, "الحركة", "فيزياء", 0xFF2F5BEA, 1, 1);
        Store.create(c, "الضوء", "فيزياء", 0xFF2F5BEA, 1, 1);
        // One reminder a day ahead, and three settings to check after restore.
        Reminders.add(c, one.id, one.title, System.currentTimeMillis() + 86400000L);
        Store.prefs(c).edit().putInt("lib_view", 2).putFloat("palm_mm", 20f)
                .putLong("last_backup", 1_700_000_000_000L).apply();
        start();
        header("نسخ احتياطي");
        // The backup row names the number of notebooks, two.
        menu("حفظ نسخة من كل الدفاتر (2) في ملف");
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File zip = new File(c.getCacheDir(), "backup.zip");
        // A cache file stands as the chosen save location.
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The backup runs off the main thread; its toast reports the count saved.
        waitFor(() -> "تم حفظ 2 دفتر في النسخة".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(zip.length() > 0);
        // A fresh install: nothing stored, no settings.
        for (Notebook n : Store.list(c)) Store.delete(c, n.id);
        Store.prefs(c).edit().clear().commit();
        Reminders.sp(c).edit().clear().commit();
        ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        assertNull(am.peekNextScheduledAlarm());
        // Reloads the list so the menu reflects the emptied store.
        a.all = Store.list(c);
        header("نسخ احتياطي");
        menu("استعادة دفاتر من ملف نسخة");
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> "تمت استعادة 2 دفتر".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, Store.list(c).size());
        // Restore brings back both notebooks and the reminder.
        assertEquals(1, Reminders.list(c).size());
        // Its alarm is set again.
        assertEquals(Reminders.list(c).get(0).at, am.getNextScheduledAlarm().triggerAtTime);
        assertEquals(2, Store.prefs(c).getInt("lib_view", 0));
        assertEquals(1_700_000_000_000L, Store.prefs(c).getLong("last_backup", 0));
        // The library starts again on the restored view, and the editor on the restored settings.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // The restored lib_view value 2 is the view the library starts in.
        assertEquals(2, again.viewMode);
        EditorActivity ed = Robolectric.buildActivity(EditorActivity.class,
                new Intent(c, EditorActivity.class).putExtra("id", one.id)).setup().get();
        // The restored palm_mm setting reaches the editor's view.
        assertEquals(20f, ed.ev.palmMm, .001f);
    }

    @Test public void crashReportIsSharedOrCleared() {
        // Calling the default uncaught-exception handler records the throwable, which
        // CrashApp.last then returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("boom"));
        assertTrue(CrashApp.last(c).contains("boom"));
        start();
        // The next start shows the crash dialog.
        assertNotNull(text(dialog(), "التطبيق وقع المرة اللي فاتت"));
        button(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The positive button opens a chooser wrapping a send intent whose text holds the message,
        // and the report is cleared.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertNull(CrashApp.last(c));
        CrashApp.save(c, new IllegalStateException("again"));
        start();
        // The negative button clears the report without starting anything.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(CrashApp.last(c));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static String md5(byte[] b) throws Exception {
        // Hex of the MD5 digest, two lowercase digits per byte.
        StringBuilder s = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A transport on this machine: the manifest and the file come from memory. */
    static Updater.Transport local(int code, byte[] apk, String md5) {
        // The manifest returns the given version code and MD5; file writes the given bytes
        // whatever the URL.
        return new Updater.Transport() {
            public String text(String url) {
                return "{\"versionCode\":" + code + ",\"versionName\":\"2.0\",\"apk\":\"local:update\",\"md5\":\"" + md5 + "\"}";
            }
            public void file(String url, File dest) throws java.io.IOException {
                try (FileOutputStream out = new FileOutputStream(dest)) { out.write(apk); }
            }
        };
    }

    @Test public void selfUpdateChecksDownloadsVerifiesAndInstalls() throws Exception {
        byte[] apk = "an update package".getBytes("UTF-8");
        Updater.UPDATES_ON = true;
        // A download that does not match its MD5 is thrown away and shows nothing.
        Updater.transport = local(4, apk, md5("something else".getBytes("UTF-8")));
        start();
        // The "seen" key in the updater preferences marks that a check has finished.
        waitFor(() -> c.getSharedPreferences("updater", 0).contains("seen"));
        assertEquals(View.GONE, a.updateBar.getVisibility());
        // The rejected file is deleted and no update bar shows.
        assertFalse(new File(c.getCacheDir(), "update.apk").exists());
        Updater.transport = local(5, apk, md5(apk));
        a.lastUpdateCheck = 0;   // the 20 s between checks have passed
        // Pausing and resuming runs a new check, now with a matching MD5.
        ctl.pause().resume();
        waitFor(() -> a.updateBar.getVisibility() == View.VISIBLE);
        tap(a.updateBar, "تحديث جاهز");
        // Tapping the ready bar starts the installer with the APK MIME type and hides the bar.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Updater.MIME_APK, install.getType());
        assertEquals(View.GONE, a.updateBar.getVisibility());
        // The installer reads the file through the provider.
        Uri uri = install.getData();
        // The install URI points at ApkProvider rather than at the file path.
        assertEquals(ApkProvider.AUTHORITY, uri.getAuthority());
        // Registers the provider so the resolver can serve the URI.
        Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTHORITY);
        try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        android.database.Cursor cur = c.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cur.moveToFirst());
        assertEquals("DaftariNotes.apk", cur.getString(0));
        // The query returns the file's name in column 0 and its size in column 1.
        assertEquals(apk.length, cur.getLong(1));
    }

    /**
     * Runs after every test so others see updates off and the HTTP transport again.
     */
    @After public void updatesOff() { Updater.UPDATES_ON = false; Updater.transport = new Updater.HttpTransport(); }
}
