/*
 * Checks a remote JSON manifest for a higher versionCode, downloads the APK into the cache
 * directory, and opens the system installer only after the file's MD5 matches the manifest. check,
 * fetch and install each do their network work on a daemon thread and post the outcome to the main
 * looper, so callbacks arrive on the UI thread. All network access goes through the static
 * transport field, which holds an HttpTransport unless replaced. The usual order is check first,
 * then fetch or install with the Update it delivered. quietToday and markSeen keep a one-entry,
 * per-day record of a version code in shared preferences.
 */
package com.zalvarex.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Background in-app self-updater. Compares the manifest version with the
 * installed one, downloads the APK off the main thread, verifies its MD5 and
 * hands it to the system installer.
 */
final class Updater {

    static final String MANIFEST_URL =
            "https://updates.example/app/version.json";

    /** Master switch for update checks. */
    static boolean UPDATES_ON = false;

    // ── transport seam (real = HTTP) ─────────────────────────────────────────
    interface Transport {
        void file(String url, File dest) throws IOException;   // download → dest
        String text(String url) throws IOException;            // fetch manifest
    }
    /**
     * Volatile, so a transport swapped on one thread is seen by the worker threads that read it.
     */
    static volatile Transport transport = new HttpTransport();

    interface Install {       // main-thread callbacks (never block the worker)
        void done();          // fetched + MD5 OK
        void failed(String reason);
    }
    interface Check {         // background probe verdict (newer version found)
        void newer(Update u);
    }

    static final class Update {
        /**
         * Empty strings rather than null are the defaults, so callers can test length() directly.
         */
        int code; String name = ""; String apkUrl = ""; String md5 = "";
    }

    static final String APK_NAME = "update.apk";
    static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Background probe. Manifest newer than installed → main-thread
     * newer(u); else silence. All throw-swallowed.
     */
    static void check(final Activity a, final Check done) {
        // With the switch off nothing is fetched and done is never called.
        if (!UPDATES_ON) return;
        // Read before the worker starts; on error it is Integer.MAX_VALUE, which no manifest code
        // can exceed, so no update is reported.
        final int installed = installedCode(a);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                // The nanoTime and random suffix makes each manifest URL unique so caches cannot
                // serve a stale copy, e.g. nanoTime 123 and random 45 give ?t=12345.
                Update u = parse(transport.text(MANIFEST_URL + "?t=" + System.nanoTime()
                        + Math.abs(new Random().nextInt())));
                // Only a strictly higher code is reported; an equal or lower code, a null parse
                // result or any exception produces no callback.
                if (u != null && u.code > installed) {
                    main.post(new Runnable() { public void run() {
                        // Exceptions thrown by the caller's callback are swallowed so they do not
                        // escape into the main looper.
                        try { done.newer(u); } catch (Throwable ignored) {}
                    }});
                }
            } catch (Throwable net) {}       // offline/bad manifest → silent
        }}, "update-check");
        // Daemon, so a pending check does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Fetch the APK + verify MD5 SILENTLY. Never blocks the main thread. */
    static void fetch(final Activity a, final Update u, final Install done) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() { public void run() {
            final File dest = new File(a.getCacheDir(), APK_NAME);
            boolean ok = false;
            // At most two attempts; the loop ends as soon as one download matches the MD5.
            for (int i = 0; i < 2 && !ok; i++) {     // 1 retry on failure
                try {
                    transport.file(u.apkUrl, dest);
                    // An empty MD5 in the manifest never counts as success, so an unverifiable
                    // file is always treated as failed.
                    ok = u.md5.length() > 0 && md5(dest).equalsIgnoreCase(u.md5);
                } catch (Throwable net) { ok = false; }
                // Removes a partial or mismatching APK so it is not left in the cache.
                if (!ok) dest.delete();
            }
            final boolean fok = ok;
            main.post(new Runnable() { public void run() {
                // On success the verified file stays at cacheDir/update.apk; a failure always
                // carries the reason fetch.
                try { if (fok) done.done(); else done.failed("fetch"); }
                catch (Throwable ignored) {}
            }});
        }}, "update-fetch");
        t.setDaemon(true);
        t.start();
    }

    /** Fetch the APK on a worker thread; the MD5 is checked BEFORE the
     *  installer opens, so corrupt or tampered bytes never reach the system
     *  installer. Never blocks the main thread. */
    static void install(final Activity a, final Update u, final Install done) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(new Runnable() { public void run() {
            final File dest = new File(a.getCacheDir(), APK_NAME);
            // Unlike fetch there is no retry; the reason tells the caller whether the download
            // (net) or the checksum (md5) failed.
            String fail = null;                          // null = verified OK
            try {
                transport.file(u.apkUrl, dest);
                // Same rule as fetch: a missing MD5 counts as a mismatch.
                if (u.md5.length() == 0
                        || !md5(dest).equalsIgnoreCase(u.md5)) fail = "md5";
            } catch (Throwable net) { fail = "net"; }
            final String ffail = fail;
            main.post(new Runnable() { public void run() {
                if (ffail != null) { dest.delete(); done.failed(ffail); return; }
                // openInstaller runs only after verification, so the installer is handed a file
                // whose MD5 matched.
                if (openInstaller(a, dest)) done.done();
                else done.failed("installer");
            }});
        }}, "update-download");
        t.setDaemon(true);
        t.start();
    }


    /** MD5 of a file → lowercase hex (for pinned-MD5 tamper check). */
    static String md5(File f) throws IOException {
        MessageDigest md;
        // Missing MD5 support surfaces as an IOException, so callers treat it like any read
        // failure.
        try { md = MessageDigest.getInstance("MD5"); }
        catch (NoSuchAlgorithmException e) { throw new IOException("no md5"); }
        FileInputStream in = new FileInputStream(f);
        try {
            // Reads in 8 KB chunks; read returns -1 at end of stream, which stops the loop.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally { in.close(); }
        byte[] d = md.digest();
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            // Each byte becomes two lowercase hex digits, high nibble first; the 0xF mask undoes
            // sign extension, so byte 0xA3 gives a then 3, and 16 digest bytes give 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** This APK's versionCode; on PM error return no-update sentinel. */
    static int installedCode(Activity a) {
        try {
            return a.getPackageManager()
                    .getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Throwable e) { return Integer.MAX_VALUE; }
    }

    static boolean quietToday(Activity a, int code) {
        SharedPreferences p = a.getSharedPreferences("updater", Activity.MODE_PRIVATE);
        // The stored value pairs code and day as code:yyyyMMdd, so it matches only for the same
        // code on the same day; another code or the next day returns false.
        return p.getString("seen", "").equals(code + ":" + today());
    }

    static void markSeen(Activity a, int code) {
        // Overwrites the single seen entry, so only the most recently marked code and day are
        // remembered; apply writes asynchronously.
        a.getSharedPreferences("updater", Activity.MODE_PRIVATE)
         .edit().putString("seen", code + ":" + today()).apply();
    }

    static String today() {
        // Locale.US keeps the digits ASCII so stored and current strings compare exactly; the day
        // follows the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Cached APK exists AND matches expected MD5. */
    static boolean readyFile(Activity a, Update u) {
        try {
            File f = new File(a.getCacheDir(), APK_NAME);
            // Rehashes the whole cached file on every call; an empty expected MD5 or any read
            // error yields false.
            return f.exists() && u.md5.length() > 0 && md5(f).equalsIgnoreCase(u.md5);
        } catch (Throwable e) { return false; }
    }

    /**
     * Parses the version manifest.
     * null = unusable (offline / bad JSON / no apk URL) → silence.
     */
    static Update parse(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Update u = new Update();
            // getInt throws when versionCode is missing or not numeric, which rejects the whole
            // manifest; the other fields are optional.
            u.code = o.getInt("versionCode");
            u.name = o.optString("versionName", "");
            u.apkUrl = o.optString("apk", "");
            // Trimmed and lowercased to match md5's output, though the comparisons also ignore
            // case.
            u.md5 = o.optString("md5", "").trim().toLowerCase();
            // A manifest without an APK URL is rejected even if its code is higher, so check never
            // reports an update with nothing to download.
            if (u.apkUrl.length() == 0) return null;
            return u;
        } catch (Throwable t) { return null; }
    }

    static boolean openInstaller(Activity a, File f) {
        try {
            // The installer gets a content URI built from the file name rather than a file path.
            Uri uri = Uri.parse("content://com.zalvarex.notes.files/" + f.getName());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, MIME_APK);
            // NEW_TASK starts the installer in its own task; the read grant lets the receiving app
            // open the URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(i);      // leave app to system updater
            // True only means the intent was started, not that anything was installed.
            return true;
        } catch (Throwable t) { return false; }   // e.g. no installer
    }

    /** Real HTTP transport: short timeouts, no caching, non-2xx → IOException. */
    static final class HttpTransport implements Transport {
        static HttpURLConnection open(String u) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            // Connect gives up after 8 s and a read after 20 s without data, so a stalled
            // connection ends in an exception rather than a hung worker.
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "Daftari-Updater");
            // getResponseCode sends the request; checking the status here means file and text only
            // ever read 2xx bodies.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return c;
        }
        public void file(String u, File dest) throws IOException {
            HttpURLConnection c = open(u);
            try {
                InputStream in = c.getInputStream();
                FileOutputStream out = new FileOutputStream(dest);
                try {
                    // Copies in 16 KB chunks straight into dest, replacing any earlier file; the
                    // connection is disconnected even if the copy throws.
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } finally { out.close(); in.close(); }
            } finally { c.disconnect(); }
        }
        public String text(String u) throws IOException {
            HttpURLConnection c = open(u);
            try {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                in.close();
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(b.toByteArray(), "UTF-8");
            } finally { c.disconnect(); }
        }
    }
}
