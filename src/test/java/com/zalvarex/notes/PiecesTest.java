package com.zalvarex.notes;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the editor's undo, its drawing, and the handwriting reader's path. */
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

    @Test public void scaleUndoAndRedoRestoreTheGeometry() {
        Page p = new Page();
        Item a = stroke(10);
        p.items.add(a);
        Item[] before = {a.copy()};
        a.scaleAbout(100, 10, 2);
        float[] grown = Arrays.copyOf(a.xs, a.pointCount);
        ScaleAction act = new ScaleAction(p, p.items, before);
        act.undo();
        assertEquals(300, a.xs[a.pointCount - 1], .001f);
        assertEquals(6, a.width, .001f);
        act.redo();
        assertArrayEquals(grown, Arrays.copyOf(a.xs, a.pointCount), .001f);
        assertEquals(12, a.width, .001f);
        assertTrue(p.dirty);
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

    @Test public void readPageDeliversThroughInkReader() {
        final boolean[] prepared = {false};
        HandwritingText.prepare(RuntimeEnvironment.getApplication(), () -> prepared[0] = true);
        Drive.settle();
        assertTrue(prepared[0]);
        assertTrue(HandwritingText.ready());
        assertEquals("", HandwritingText.problem());
        final List<String> got = new ArrayList<>();
        List<Item> ink = Arrays.asList(stroke(100), stroke(104), stroke(300));
        HandwritingText.readPage(ink, (text, error) -> { got.add(text); got.add(error); });
        Drive.settle();
        // Two rows recognised, with no model here the words are empty and no error comes back.
        assertEquals(Arrays.asList("", ""), got);
    }
}
