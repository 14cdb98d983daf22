package com.zalvarex.notes;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The rules under the editor's undo and its drawing. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    static Item stroke(float y) {
        Item it = new Item();
        it.type = Item.PEN; it.width = 6; it.shape = Item.P_BALL;
        for (int x = 100; x <= 300; x += 20) it.add(x, y, 1f);
        return it;
    }

    @Test public void replaceUndoAndRedoRestoreThePageInItsOrder() {
        Page p = new Page();
        Item a = stroke(10), b = stroke(20), c = stroke(30), d = stroke(40);
        p.items.addAll(Arrays.asList(a, b, c, d));
        // A selection in tap order, not page order, replaced by one new item.
        Item n = stroke(50);
        ReplaceAction act = new ReplaceAction(p, Arrays.asList(d, b), Arrays.asList(3, 1), Arrays.asList(n));
        act.redo();
        assertEquals(Arrays.asList(a, n, c), p.items);
        act.undo();
        assertEquals(Arrays.asList(a, b, c, d), p.items);
        act.redo();
        assertEquals(Arrays.asList(a, n, c), p.items);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aDrawnStrokeCoversItsPoints() {
        Item it = new Item();
        it.type = Item.PEN; it.width = 8; it.shape = Item.P_BALL;
        it.add(40, 40, 1f); it.add(120, 60, 1f); it.add(200, 160, 1f); it.add(260, 160, 1f);
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        it.draw(new Canvas(b), new Paint());
        for (int i = 0; i < it.pointCount; i++)
            assertEquals(Color.BLACK, b.getPixel(Math.round(it.xs[i]), Math.round(it.ys[i])));
        // Between two points and off the line.
        assertNotEquals(Color.WHITE, b.getPixel(80, 50));
        assertEquals(Color.WHITE, b.getPixel(200, 40));
        // Moving it moves the ink.
        it.translate(0, 20);
        b.eraseColor(Color.WHITE);
        it.draw(new Canvas(b), new Paint());
        assertEquals(Color.WHITE, b.getPixel(40, 40));
        assertNotEquals(Color.WHITE, b.getPixel(40, 60));
    }
}
