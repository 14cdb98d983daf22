package com.zalvarex.notes;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Drives the notebook app's views the way a finger does: taps on labels and icons, and drags. */
final class Drive {
    static void settle() { for (int i = 0; i < 6; i++) ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS); }

    /** Lets worker threads finish, running what they post to the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 300) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
        settle();
    }

    /** The first view under root that matches. */
    interface Match { boolean is(View v); }
    static View find(View root, Match m) {
        if (m.is(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = find(((ViewGroup) root).getChildAt(i), m);
                if (f != null) return f;
            }
        return null;
    }

    static View text(View root, String label) {
        return find(root, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    /** Taps the clickable view that holds the label, as a finger on a menu row or a chip. */
    static void tap(View root, String label) {
        View v = find(root, t -> t instanceof TextView && label.equals(((TextView) t).getText().toString()) && t.isShown());
        if (v == null) throw new AssertionError("no \"" + label + "\" on screen");
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Taps the button that carries the named icon. */
    static void tapIcon(View root, String glyph) {
        View v = find(root, g -> g instanceof Glyph && glyph.equals(((Glyph) g).name) && g.isShown());
        if (v == null) throw new AssertionError("no " + glyph + " icon on screen");
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Presses a button of the alert dialog on top. */
    static void button(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** Types into the first text field of the dialog on top. */
    static void type(String s) { ((android.widget.EditText) find(dialog(), v -> v instanceof android.widget.EditText)).setText(s); }

    /** Taps a row of the menu or dialog on top. */
    static void menu(String label) { tap(dialog(), label); }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = press(v, x0, y0, x1, y1);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    /** A finger put down at x0,y0 and moved to x1,y1, still down; returns its down time. */
    static long press(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int k = 1; k <= 12; k++) {
            float f = k / 12f;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        return t;
    }

    /** A finger along the points x0,y0,x1,y1,... */
    static void trace(View v, float... xy) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int k = 2; k < xy.length; k += 2)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 8, MotionEvent.ACTION_MOVE, xy[k], xy[k + 1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 8 + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        settle();
    }

    static void tapAt(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
