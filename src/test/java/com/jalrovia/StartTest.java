/*
 * Starts the launcher activity of each of two apps under Robolectric, with native graphics on a
 * 411x800dp xhdpi screen. It draws the window into a PNG in target/ and checks that the file is
 * not empty.
 */
package com.jalrovia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each app's launcher activity as a user would, lets it settle and writes a picture of its
 * window to target/: the README's start commands run one method each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class StartTest {

    /**
     * Idles the looper 500 ms so the first layout and draw are done. createBitmap throws if the
     * decor view still has zero width or height. FileOutputStream fails if target/ does not exist.
     */
    static File shot(Activity a, String name) throws Exception {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    @Test public void notes() throws Exception {
        Activity a = Robolectric.setupActivity(com.example.notes.MainPackage.MainActivity.class);
        assertTrue(shot(a, "notes").length() > 0);
    }

    @Test public void notebooks() throws Exception {
        Activity a = Robolectric.setupActivity(com.zalvarex.notes.MainActivity.class);
        assertTrue(shot(a, "notebooks").length() > 0);
    }
}
