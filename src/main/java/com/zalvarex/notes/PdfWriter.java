/*
 * Builds a minimal PDF in which each page is one full-page JPEG image. addPage() collects each
 * JPEG with its pixel size and point size. write() emits the catalog, page tree, per-page objects,
 * cross-reference table and trailer into a buffer, so that byte offsets are known, then copies the
 * buffer to the stream.
 */
package com.zalvarex.notes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PdfWriter {
    private final List<byte[]> jpegs = new ArrayList<>();
    private final List<int[]> pixelSizes = new ArrayList<>();
    private final List<float[]> pointSizes = new ArrayList<>();

    /**
     * The US locale keeps decimal points as dots in the numbers written into the PDF.
     */
    private static final Locale locale = Locale.US;

    void addPage(byte[] jpeg, int wpx, int hpx, float wpt, float hpt) {
        jpegs.add(jpeg); pixelSizes.add(new int[]{wpx, hpx}); pointSizes.add(new float[]{wpt, hpt});
    }

    void write(OutputStream os) throws IOException {
        final int n = jpegs.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Objects 1 and 2 are the catalog and page tree, then three per page: page i uses 3+3i for
        // the page, the next number for its content and the one after for its image, so two pages
        // use objects 1 to 8.
        int objs = 3 * n + 2;
        // Index 0 stays unused, matching the free entry that opens the xref table.
        int[] off = new int[objs + 1];
        put(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        off[1] = out.size(); put(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        off[2] = out.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        put(out, "2 0 obj\n<< /Type /Pages /Count " + n + " /Kids [ " + kids + "] >>\nendobj\n");

        for (int i = 0; i < n; i++) {
            int po = 3 + 3 * i, co = po + 1, io = po + 2;
            float wpt = pointSizes.get(i)[0], hpt = pointSizes.get(i)[1];
            off[po] = out.size();
            put(out, po + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                    + String.format(locale, "%.2f %.2f", wpt, hpt)
                    + "] /Resources << /XObject << /Im0 " + io + " 0 R >> >> /Contents " + co + " 0 R >>\nendobj\n");
            // Scales the unit-square image to fill the whole media box.
            String content = String.format(locale, "q %.2f 0 0 %.2f 0 0 cm /Im0 Do Q", wpt, hpt);
            off[co] = out.size();
            put(out, co + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");
            off[io] = out.size();
            byte[] jpg = jpegs.get(i);
            put(out, io + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + pixelSizes.get(i)[0] + " /Height " + pixelSizes.get(i)[1]
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.length + " >>\nstream\n");
            out.write(jpg);
            put(out, "\nendstream\nendobj\n");
        }
        int xrefAt = out.size();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs + 1) + "\n0000000000 65535 f \n");
        // Each entry is a 10-digit zero-padded byte offset, which the xref format requires.
        for (int i = 1; i <= objs; i++) xref.append(String.format(locale, "%010d 00000 n \n", off[i]));
        put(out, xref.append("trailer\n<< /Size ").append(objs + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xrefAt).append("\n%%EOF\n").toString());
        out.writeTo(os);
    }

    /**
     * ISO-8859-1 maps each char to one byte, so recorded offsets match the bytes written.
     */
    private static void put(ByteArrayOutputStream o, String s) throws IOException { o.write(s.getBytes("ISO-8859-1")); }
}
