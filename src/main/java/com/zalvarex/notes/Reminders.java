/*
 * Notebook reminders. Each one is kept as a single JSON string under its id in its own
 * SharedPreferences file, so backup can dump the store and restore can merge it back key by key.
 * Alarms send ReminderReceiver.FIRE with the "rid" extra; firing posts a notification that opens
 * the notebook and then drops the one-shot reminder.
 */
package com.zalvarex.notes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** تذكيرات الدفاتر: التخزين والمنبّهات والإشعار. */
final class Reminders {
    static final String CHANNEL = "reminders";

    /** One reminder: its id, the notebook id, the notebook title when it was set, and the time. */
    static final class R {
        String id, nb, title;
        long at;
    }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /** Every stored reminder, soonest first. Entries that do not parse are skipped. */
    static List<R> list(Context c) {
        ArrayList<R> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
            R r = parse(e.getKey(), e.getValue());
            if (r != null) out.add(r);
        }
        Collections.sort(out, new Comparator<R>() {
            public int compare(R a, R b) { return Long.compare(a.at, b.at); }
        });
        return out;
    }

    static R get(Context c, String id) {
        return id == null ? null : parse(id, sp(c).getAll().get(id));
    }

    private static R parse(String id, Object v) {
        try {
            JSONObject o = new JSONObject(String.valueOf(v));
            R r = new R();
            r.id = id; r.nb = o.getString("nb"); r.title = o.optString("title"); r.at = o.getLong("at");
            return r;
        } catch (Exception e) { return null; }
    }

    private static void put(Context c, R r) {
        try {
            JSONObject o = new JSONObject();
            o.put("nb", r.nb); o.put("title", r.title); o.put("at", r.at);
            sp(c).edit().putString(r.id, o.toString()).apply();
        } catch (Exception ignored) { }
    }

    static R add(Context c, String nbId, String title, long at) {
        R r = new R();
        r.id = Long.toString(System.currentTimeMillis(), 36); r.nb = nbId; r.title = title; r.at = at;
        while (sp(c).contains(r.id)) r.id += "x";
        put(c, r);
        schedule(c, r);
        return r;
    }

    static void update(Context c, String id, long at) {
        R r = get(c, id);
        if (r == null) return;
        r.at = at;
        put(c, r);
        schedule(c, r);
    }

    static void delete(Context c, String id) {
        alarms(c).cancel(pending(c, id));
        sp(c).edit().remove(id).apply();
    }

    /** Called when a notebook is deleted: its reminders go with it. */
    static void deleteFor(Context c, String nbId) {
        for (R r : list(c)) if (r.nb.equals(nbId)) delete(c, r.id);
    }

    /** Notifications need a runtime grant from Android 13 on. */
    static boolean needsPermission(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    static void askPermission(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 31);
    }

    /** "النهاردة 3:00 م", "بكرة 9:30 ص", otherwise the weekday and d/M. */
    static String when(long at) {
        Calendar now = Calendar.getInstance(), t = Calendar.getInstance();
        t.setTimeInMillis(at);
        Date d = new Date(at);
        String day;
        int diff = t.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
        boolean sameYear = t.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        if (sameYear && diff == 0) day = "النهاردة";
        else if (sameYear && diff == 1) day = "بكرة";
        else day = new SimpleDateFormat("EEEE", new Locale("ar")).format(d) + " "
                + new SimpleDateFormat("d/M", Locale.US).format(d);
        String time = new SimpleDateFormat("h:mm", Locale.US).format(d);
        return day + " " + time + (t.get(Calendar.AM_PM) == Calendar.AM ? " ص" : " م");
    }

    /** The alarm went off: notify, then drop the reminder. A deleted or unknown id does nothing. */
    static void fire(Context c, String rid) {
        R r = get(c, rid);
        if (r == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "التذكيرات", NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(c, CHANNEL);
        } else b = new Notification.Builder(c);
        Intent open = new Intent(c, EditorActivity.class).putExtra("id", r.nb).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(r.title)
                .setContentText("تذكير: وقت المذاكرة في الدفتر ده")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, r.id.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(r.id.hashCode(), b.build());
        sp(c).edit().remove(r.id).apply();
    }

    /** After a reboot or an update the alarms are gone: arm every future one, fire the missed ones. */
    static void rescheduleAll(Context c) {
        long now = System.currentTimeMillis();
        for (R r : list(c)) {
            if (r.at > now) schedule(c, r);
            else fire(c, r.id);
        }
    }

    private static AlarmManager alarms(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    // Extras don't tell PendingIntents apart, so each reminder gets its own data URI.
    private static PendingIntent pending(Context c, String id) {
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.FIRE)
                .setData(Uri.parse("reminder:" + id)).putExtra("rid", id);
        return PendingIntent.getBroadcast(c, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context c, R r) {
        AlarmManager am = alarms(c);
        PendingIntent pi = pending(c, r.id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.at, pi);
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.at, pi);
    }
}
