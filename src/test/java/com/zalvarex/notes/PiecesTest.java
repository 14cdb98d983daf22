/*
 * Unit checks on the editor's pieces: undo and redo of a replacement, pixel coverage and movement
 * of a drawn pen stroke, erasing a stroke's start, resampling of a handwriting cloud, PDF text
 * extraction, and stroke frame timing. Items are built point by point with add().
 */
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

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The rules under the editor's undo and its drawing. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    static Item stroke(float y) {
        Item it = new Item();
        it.type = Item.PEN; it.width = 6; it.shape = Item.P_BALL;
        // Eleven points from x=100 to x=300 in steps of 20, all at one y.
        for (int x = 100; x <= 300; x += 20) it.add(x, y, 1f);
        return it;
    }

    @Test public void replaceUndoAndRedoRestoreThePageInItsOrder() {
        Page p = new Page();
        Item a = stroke(10), b = stroke(20), c = stroke(30), d = stroke(40);
        p.items.addAll(Arrays.asList(a, b, c, d));
        // A selection in tap order, not page order, replaced by one new item.
        Item n = stroke(50);
        // The indices 3 and 1 are d's and b's positions on the page. Removing both leaves [a, c],
        // and n takes the lowest freed slot, 1, which gives [a, n, c].
        ReplaceAction act = new ReplaceAction(p, Arrays.asList(d, b), Arrays.asList(3, 1), Arrays.asList(n));
        act.redo();
        assertEquals(Arrays.asList(a, n, c), p.items);
        // Undo puts b back at index 1 and d at index 3, whatever order the selection listed them
        // in.
        act.undo();
        assertEquals(Arrays.asList(a, b, c, d), p.items);
        act.redo();
        assertEquals(Arrays.asList(a, n, c), p.items);
    }

    /**
     * Native graphics mode gives real rasterised pixels to read.
     */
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

    @Test public void erasingAStrokesStartKeepsTheShapeOfTheRest() {
        Item it = new Item();
        it.type = Item.PEN; it.width = 4; it.shape = Item.P_BALL;
        it.add(0, 0, 1f); it.add(8, 0, 1f); it.add(8, 40, 1f);
        // Erasing around (0, 0) with size 5 leaves one piece, which starts where the cut meets the
        // first segment, at x=5.
        List<Item> left = it.erasePixel(0, 0, 5);
        assertEquals(1, left.size());
        Item rest = left.get(0);
        assertEquals(5, rest.xs[0], .1f);
        // The corner right after the cut stays, so the rest does not cut across it.
        boolean corner = false;
        for (int i = 0; i < rest.pointCount; i++) corner |= rest.xs[i] == 8 && rest.ys[i] == 0;
        assertTrue(corner);
        assertEquals(40, rest.ys[rest.pointCount - 1], 0f);
    }

    @Test public void aGlyphCloudFollowsItsStrokeHoweverFewItsPoints() {
        // The dense path has 101 points up the line x=0 and 60 more along y=100, 161 points in
        // all. The sparse path is just its three corners, and both clouds must match within 1e-3.
        float[] dense = new float[2 * 161];
        for (int i = 0; i <= 100; i++) dense[i * 2 + 1] = i;
        for (int i = 1; i <= 60; i++) { dense[(100 + i) * 2] = i; dense[(100 + i) * 2 + 1] = 100; }
        float[] sparse = {0, 0, 0, 100, 60, 100};
        assertArrayEquals(Handwriting.cloudOf(Arrays.asList(dense)), Handwriting.cloudOf(Arrays.asList(sparse)), 1e-3f);
    }

    @Test public void readsPdfTextThroughIndirectLengthsMarkedContentLineBreaksAndTwoByteFonts() {
        // The text is shown with two-byte codes inside marked content, with T* as a line break
        // between the two shows.
        String content = "BT /Span <</MCID 0>> BDC /F1 12 Tf (\\000\\003\\000\\004) Tj EMC T* (\\000\\003) Tj ET";
        // The stream length is an indirect reference to object 3. The ToUnicode map turns code
        // 0003 into H and 0004 into i, so the expected text is "Hi", a newline, and "H".
        String pdf = "%PDF-1.4\n"
                + "1 0 obj << /Type /Page /Contents 2 0 R /Resources << /Font << /F1 4 0 R >> >> >> endobj\n"
                + "2 0 obj << /Length 3 0 R >> stream\n" + content + "\nendstream endobj\n"
                + "3 0 obj " + content.length() + " endobj\n"
                + "4 0 obj << /Type /Font /Subtype /Type0 /ToUnicode 5 0 R >> endobj\n"
                + "5 0 obj << >> stream\nbeginbfchar <0003> <0048> <0004> <0069> endbfchar\nendstream endobj\n%%EOF";
        // ISO-8859-1 maps each char to one byte, so the length stored in object 3 matches the
        // stream's bytes.
        assertEquals(Arrays.asList("Hi\nH"), PdfText.pages(pdf.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test public void aStrokesP95LeavesOutItsWorstFrame() {
        Perf.penDown();
        // Twenty frames of 1 to 20 ms. The expected p95 is 19, so the single worst frame, 20 ms,
        // is left out.
        for (int k = 1; k <= 20; k++) Perf.frame(k * 1_000_000L);
        Perf.penUp();
        assertEquals(19, Perf.lastStroke().p95Ms, 1e-9);
    }
}
