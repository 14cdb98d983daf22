/*
 * Installed from Application.onCreate, a default uncaught-exception handler writes a report to
 * crash/last.txt under the app's files directory, overwriting any earlier report. The report holds
 * the version code, Android release, device, a timestamp and the stack trace. The handler then
 * passes the exception to the handler that was there before, so normal crash handling still runs;
 * last reads the report back, or returns null.
 */
package com.zalvarex.notes;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/* Writes an uncaught exception plus phone/app info to one small file that
   can be read back later, then passes the exception on to the previous
   handler. */
public final class CrashApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        install(this); /* Application is already a Context, so it doubles as its own */
    }

    static File file(Context context) {
        File dir = new File(context.getFilesDir(), "crash");
        // The mkdirs result is ignored; a directory that already exists is fine.
        dir.mkdirs();
        return new File(dir, "last.txt");
    }

    static void install(final Context context) {
        // Captured before being replaced so the chain can continue to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Save failures are swallowed so they cannot stop the original exception from
                // reaching previous.
                try { save(context, throwable); } catch (Throwable ignored) {}
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    static String report(Context context, Throwable throwable) {
        StringWriter trace = new StringWriter();
        PrintWriter w = new PrintWriter(trace);
        throwable.printStackTrace(w);
        w.flush();
        // Stays 0 if the package lookup fails.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable ignored) {}
        return "نسخة " + version + " · أندرويد " + Build.VERSION.RELEASE
            + " · " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())
            + "\n\n" + trace.toString();
    }

    static void save(Context context, Throwable throwable) {
        try (FileOutputStream out = new FileOutputStream(file(context))) {
            out.write(report(context, throwable).getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }

    static String last(Context context) {
        File file = file(context);
        // Null means no crash was recorded or the file couldn't be read.
        if (!file.exists()) return null;
        try { return Store.readText(file); } catch (Throwable e) { return null; }
    }
}
