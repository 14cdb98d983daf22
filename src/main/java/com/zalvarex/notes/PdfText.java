/*
 * Extracts plain text from PDF bytes without any PDF library, one string per page. pages() drives
 * the work: index() scans the whole file for "N G obj … endobj" blocks and decodes their stream
 * filters. font() then turns every ToUnicode CMap into a code-to-Unicode map and stores it in a
 * cache keyed by object number. For each page dictionary, resources() maps the page's font names
 * to those cached fonts, text() walks the content stream's operators, and logicalize() reorders
 * lines holding Arabic presentation forms. Fonts must be cached before resources() runs, because
 * it only reads the cache.
 */
package com.zalvarex.notes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

final class PdfText {
    /**
     * Caps both the input size accepted by pages() and the output of inflate() and runLength(), at
     * 64 MiB.
     */
    static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Per-page limit on text() output; it is checked before each token, so one final shown string
     * may push a page past it.
     */
    private static final int MAX_RESULT_CHARS = 400_000;

    /**
     * Maps a literal string's byte-valued chars to Unicode through the font's CMap; with no font
     * or an empty map the raw Latin-1 text is returned. Two-byte fonts join chars big-endian, so
     * 0x00,0x41 gives code 0x0041; an odd trailing char becomes the high byte with a zero low
     * byte.
     */
    static String decode(String raw, Font f) {
        if (f == null || f.uni.isEmpty()) return raw;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); ) {
            int code;
            if (f.twoByte) {
                code = ((raw.charAt(i) & 0xff) << 8);
                if (i + 1 < raw.length()) { code |= raw.charAt(i + 1) & 0xff; i += 2; }
                else i += 1;
            } else code = raw.charAt(i++) & 0xff;
            String s = f.uni.get(code);
            // Unmapped codes fall back to the raw char for single-byte fonts but are dropped for
            // two-byte fonts.
            if (s == null) s = f.twoByte ? "" : String.valueOf((char) code);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Decodes a <…> hex string: with no font every two digits become one char, otherwise groups of
     * 4 or 2 digits are looked up and unmapped groups are dropped. A trailing incomplete group is
     * ignored, so "41424" yields only two lookups at step 2.
     */
    static String decodeHex(String hex, Font f) {
        if (f == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 2 <= hex.length(); i += 2) sb.append((char) PdfText.hex(hex.substring(i, i + 2)));
            return sb.toString();
        }
        int step = f.twoByte ? 4 : 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + step <= hex.length(); i += step) {
            String s = f.uni.get(PdfText.hex(hex.substring(i, i + step)));
            if (s != null) sb.append(s);
        }
        return sb.toString();
    }

    static String extract(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (String page : pages(data)) {
            sb.append(page);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Finds objects by searching for " obj" instead of reading the xref table; a later object with
     * the same number replaces an earlier one. Walking backwards skips whitespace, the generation
     * digits and more whitespace, then reads the object number. For "12 0 obj", p=4, a stops at 2
     * and b at 0, giving "12".
     */
    static Map<Integer, Obj> index(byte[] d) {
        Map<Integer, Obj> map = new HashMap<>();
        // ISO_8859_1 maps each byte to exactly one char, so string indices equal byte offsets and
        // dataStart can index straight into d.
        String s = new String(d, StandardCharsets.ISO_8859_1);
        int p = 0;
        while ((p = s.indexOf(" obj", p)) >= 0) {
            int a = p;
            while (a > 0 && Character.isWhitespace(s.charAt(a - 1))) a--;
            while (a > 0 && Character.isDigit(s.charAt(a - 1))) a--;
            while (a > 0 && Character.isWhitespace(s.charAt(a - 1))) a--;
            int b = a;
            while (b > 0 && Character.isDigit(s.charAt(b - 1))) b--;
            String num = s.substring(b, a).trim();
            int end = s.indexOf("endobj", p); if (end < 0) end = s.length();
            Obj o = new Obj();
            try {
                // A " obj" with no digits before it leaves num empty; parseInt throws and the
                // catch skips that match.
                o.num = Integer.parseInt(num);
                String body = s.substring(p + 4, end);
                int st = body.indexOf("stream");
                if (st >= 0) {
                    o.dict = body.substring(0, st);
                    // 6 is the length of "stream"; a following CR, LF or CRLF is skipped so the
                    // data starts on the next line.
                    int dataStart = p + 4 + st + 6;
                    if (dataStart < s.length() && s.charAt(dataStart) == '\r') dataStart++;
                    if (dataStart < s.length() && s.charAt(dataStart) == '\n') dataStart++;
                    // A positive direct /Length that fits in the file bounds the data; otherwise,
                    // as for a reference such as "/Length 12 0 R", the data runs to "endstream", or
                    // to "endobj" if that is missing.
                    int len = o.dict.matches("(?s).*/Length\\s+\\d+\\s+\\d+\\s+R.*") ? -1 : num(o.dict, "/Length", -1), dataEnd;
                    if (len > 0 && dataStart + len <= s.length()) dataEnd = dataStart + len;
                    else { dataEnd = s.indexOf("endstream", dataStart); if (dataEnd < 0) dataEnd = end; }
                    byte[] raw = new byte[dataEnd - dataStart];
                    System.arraycopy(d, dataStart, raw, 0, raw.length);
                    // When the filters are unsupported or fail, the undecoded bytes are kept so
                    // the object still has a stream.
                    o.stream = decodeFilters(o.dict, raw);
                    if (o.stream == null) o.stream = raw;
                } else o.dict = body;
                map.put(o.num, o);
            } catch (Exception e) { /* objects that cannot be parsed are skipped */ }
            // Resumes after "endobj"; when end was the file length, p passes the end and the next
            // indexOf returns -1, ending the loop.
            p = end + 6;
        }
        return map;
    }

    /**
     * Inflates zlib-wrapped data, keeping at most MAX_BYTES of output, so oversized streams come
     * back truncated rather than failing. It returns null on empty output or on any Throwable,
     * including memory errors. The initial buffer is three times the input, at least 64 bytes.
     */
    static byte[] inflate(byte[] in) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(MAX_BYTES, Math.max(64, in.length * 3)));
            byte[] buf = new byte[16 * 1024];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n != 0) {
                    out.write(buf, 0, Math.min(n, MAX_BYTES - out.size()));
                    if (out.size() >= MAX_BYTES) break;
                }
                else if (inf.needsInput() || inf.needsDictionary()) break;
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Throwable t) { return null; }
        finally { inf.end(); }
    }

    /**
     * Substring test on the dictionary text; dictionaries containing "/Pages" are excluded so
     * page-tree nodes are not read as pages.
     */
    static boolean isPage(String dict) { return dict.contains("/Type") && dict.contains("/Page") && !dict.contains("/Pages"); }

    /**
     * Reads a signed integer after the first occurrence of key, skipping whitespace; "/Length 120"
     * gives 120. A missing key or no digits returns def.
     */
    static int num(String dict, String key, int def) {
        int i = dict.indexOf(key); if (i < 0) return def;
        i += key.length();
        while (i < dict.length() && " \r\n\t".indexOf(dict.charAt(i)) >= 0) i++;
        int s = i; while (i < dict.length() && (Character.isDigit(dict.charAt(i)) || dict.charAt(i) == '-')) i++;
        try { return Integer.parseInt(dict.substring(s, i)); } catch (Exception e) { return def; }
    }

    /**
     * Returns an empty list for null, empty or oversized input. Only the first object number after
     * /Contents is read, so for a contents array only its first stream is used. Page order follows
     * the map's iteration, not the page tree.
     */
    static List<String> pages(byte[] data) {
        List<String> out = new ArrayList<>();
        if (data == null || data.length == 0 || data.length > MAX_BYTES) return out;
        try {
            Map<Integer, Obj> objs = index(data);
            Map<Integer, Font> fcache = new HashMap<>();
            // Every object whose dictionary mentions /Font is cached as a font, including resource
            // dictionaries; those without ToUnicode get an empty map.
            for (Obj o : objs.values()) if (o.dict.contains("/Font")) font(objs, o, fcache);
            for (Obj p : objs.values()) {
                if (!isPage(p.dict)) continue;
                int ref = ref(p.dict, "/Contents");
                if (ref < 0) continue;
                byte[] content = streamOf(objs, ref);
                if (content == null) continue;
                out.add(logicalize(text(content, resources(objs, p.dict, fcache))));
            }
        } catch (Throwable ignore) { /* malformed PDFs keep the pages read so far */ }
        return out;
    }

    /**
     * Returns the first integer after key, skipping whitespace, '<', '>' and '['; the generation
     * number and R are ignored. "/Contents [5 0 R]" gives 5, while "/Resources << /Font" stops at
     * '/' and gives -1.
     */
    static int ref(String dict, String key) {
        int i = dict.indexOf(key); if (i < 0) return -1;
        i += key.length();
        while (i < dict.length() && " \r\n\t/<>[".indexOf(dict.charAt(i)) >= 0 && dict.charAt(i) != '/') i++;
        int s = i; while (i < dict.length() && Character.isDigit(dict.charAt(i))) i++;
        if (i == s) return -1;
        try { return Integer.parseInt(dict.substring(s, i)); } catch (Exception e) { return -1; }
    }

    /**
     * Builds the map from font resource names such as F1 to cached fonts. Resources may be inline
     * in the page or indirect, and /Font may be an inline dictionary or a reference. Resources
     * inherited from a parent node are not consulted.
     */
    static Map<String, Font> resources(Map<Integer, Obj> objs, String pageDict, Map<Integer, Font> cache) {
        Map<String, Font> out = new HashMap<>();
        String rs = pageDict;
        int rr = ref(pageDict, "/Resources");
        if (rr > 0 && objs.containsKey(rr)) rs = objs.get(rr).dict;
        int f = rs.indexOf("/Font"); if (f < 0) return out;
        int q = f + 5; while (q < rs.length() && Character.isWhitespace(rs.charAt(q))) q++;
        // A digit after /Font means an indirect font dictionary; f becomes -1 so the "<<" search
        // starts at the top of that object.
        if (q < rs.length() && Character.isDigit(rs.charAt(q))) {
            int fr = ref(rs, "/Font"); if (fr <= 0 || !objs.containsKey(fr)) return out;
            rs = objs.get(fr).dict; f = -1;
        }
        int start = rs.indexOf("<<", Math.max(f, 0)); if (start < 0) return out;
        // Find the ">>" that closes the font dictionary.
        int depth = 0, i = start;
        // Counts nested "<<" and ">>" to find the pair that closes the font dictionary; other
        // characters advance one at a time.
        while (i < rs.length() - 1) {
            if (rs.charAt(i) == '<' && rs.charAt(i + 1) == '<') depth++;
            else if (rs.charAt(i) == '>' && rs.charAt(i + 1) == '>') { if (--depth == 0) { i++; break; } }
            else { i++; continue; }
            i += 2;
        }
        // After the break i sits on the second '>' of the closing pair, so this step makes the
        // substring include it; if no pair closes, min() clamps to the text length.
        i++;
        int limit = Math.min(i, rs.length());
        String block = rs.substring(start, limit);
        int pos = 0;
        // Each /Name followed directly by digits becomes an entry keyed by the font object number;
        // names without a number, such as nested keys, are skipped. Names whose number is not in
        // the cache are ignored.
        while ((pos = block.indexOf('/', pos)) >= 0) {
            int s = pos + 1; while (s < block.length() && !" \r\n\t/<>[]".contains(String.valueOf(block.charAt(s)))) s++;
            String name = block.substring(pos + 1, s);
            int v = s; while (v < block.length() && " \r\n\t".indexOf(block.charAt(v)) >= 0) v++;
            int vs = v; while (v < block.length() && Character.isDigit(block.charAt(v))) v++;
            if (v > vs) {
                try { Font font = cache.get(Integer.parseInt(block.substring(vs, v))); if (font != null) out.put(name, font); }
                catch (Exception ignore) {}
            }
            // Moving pos to at least the end of the name keeps the scan advancing even when no
            // number followed.
            pos = Math.max(v, s);
        }
        return out;
    }

    /**
     * Null when the object is missing or has no stream.
     */
    static byte[] streamOf(Map<Integer, Obj> objs, int ref) { Obj o = objs.get(ref); return o == null ? null : o.stream; }

    /**
     * Tokenizes a content stream in one pass, tracking the current font, the last eight numeric
     * operands, the TJ array depth, the last Tm y position and a pending separator. The show
     * operators themselves are not matched: every literal or hex string in the stream is shown as
     * soon as it is read.
     */
    static String text(byte[] data, Map<String, Font> fonts) {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder(); int i = 0; Font font = null;
        List<Double> nums = new ArrayList<>(); double lastY = Double.NaN;
        int array = 0;
        // Separator placed before the next shown string: 0, ' ' or '\n'.
        char sep = 0;
        while (i < s.length() && sb.length() < MAX_RESULT_CHARS) {
            char c = s.charAt(i);
            // Comments run to the end of the line; '%' inside a string never reaches here because
            // literals are consumed whole.
            if (c == '%') { i = s.indexOf('\n', i); if (i < 0) break; i++; continue; }
            if (c == '(') {
                StringBuilder lit = new StringBuilder(); int depth = 1; i++;
                // Balanced parentheses nest; \n, \r and \t are translated, up to three octal
                // digits form one char ("\101" gives 'A'), and any other escaped char is kept as
                // itself, so "\(" yields '('.
                while (i < s.length() && depth > 0) { c = s.charAt(i); if (c == '\\') { char n = i + 1 < s.length() ? s.charAt(i + 1) : ' '; if (n=='n') lit.append('\n'); else if (n=='r') lit.append('\r'); else if (n=='t') lit.append('\t'); else if (n>='0'&&n<='7') { int v=0,j=0; while(j<3&&i+1+j<s.length()&&s.charAt(i+1+j)>='0'&&s.charAt(i+1+j)<='7'){v=v*8+s.charAt(i+1+j)-'0';j++;} lit.append((char)v); i+=j-1;} else lit.append(n); i+=2; continue;} if (c=='(') depth++; if (c==')') { depth--; if (depth==0) { i++; break; } } lit.append(c); i++; }
                show(sb, decode(lit.toString(), font), sep); sep = 0; continue;
            }
            // A '<' not followed by '<' starts a hex string; the "<<" of an inline dictionary is
            // skipped as a pair, so its second '<' is not read as one.
            if (c == '<' && i + 1 < s.length() && s.charAt(i + 1) == '<') { i += 2; continue; }
            if (c == '<' && i + 1 < s.length() && s.charAt(i + 1) != '<') {
                int e = s.indexOf('>', i); if (e < 0) break; show(sb, decodeHex(s.substring(i + 1, e), font), sep); sep = 0; i = e + 1; continue;
            }
            // Operand lists are cleared at array bounds so numbers inside a TJ array never feed a
            // later positioning operator.
            if (c == '[') { array++; nums.clear(); i++; continue; }
            if (c == ']') { if (array > 0) array--; nums.clear(); i++; continue; }
            // "/F1 12 Tf" selects a font; a name missing from the page's resources leaves the
            // previous font in use.
            if (c == '/') {
                int s2 = i + 1; while (s2 < s.length() && !" \r\n\t/<>[]()".contains(String.valueOf(s.charAt(s2)))) s2++;
                String name = s.substring(i + 1, s2); int p = s2;
                while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
                int numStart = p;
                while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p)=='.' || s.charAt(p)=='-')) p++;
                if (p > numStart) {
                    while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
                    if (p + 1 < s.length() && s.charAt(p) == 'T' && s.charAt(p + 1) == 'f') { Font nf = fonts.get(name); if (nf != null) font = nf; }
                }
                nums.clear(); i = s2; continue;
            }
            // A lone sign fails to parse and counts as 0.
            if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
                int s2 = i; if (s.charAt(i) == '-' || s.charAt(i) == '+') i++;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i)=='.')) i++;
                double value = 0; try { value = Double.parseDouble(s.substring(s2, i)); } catch (Exception ignore) {}
                // A large negative offset inside a TJ array counts as a word gap.
                if (array > 0 && value < -200) sep = ' ';
                else { nums.add(value); if (nums.size() > 8) nums.remove(0); }
                continue;
            }
            if (Character.isLetter(c)) {
                int s2 = i; while (i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '*')) i++;
                // Operators are read as runs of letters and '*', so T* is one, and the operand
                // window is cleared after each one.
                String op = s.substring(s2, i); int n = nums.size();
                // The last two operands are tx and ty: "0 -14 Td" sets a newline, "30 0 Td" a
                // space, and small moves set nothing.
                if ((op.equals("Td") || op.equals("TD")) && n >= 2) {
                    double ty = nums.get(n - 1), tx = nums.get(n - 2);
                    if (Math.abs(ty) > 0.5) sep = '\n';
                    else if (Math.abs(tx) > 1.0) sep = ' ';
                } else if (op.equals("Tm") && n >= 6) {
                    double y = nums.get(n - 1), x = nums.get(n - 2);
                    if (!Double.isNaN(lastY) && Math.abs(y - lastY) > 0.5) sep = '\n';
                    else if (!Double.isNaN(lastY) && Math.abs(x) > 0.0) sep = ' ';
                    lastY = y;
                } else if (op.equals("T*")) sep = '\n';
                else if (op.equals("BT")) {}
                nums.clear(); continue;
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Separators are written only after existing text, so a page never starts with a space or
     * newline, and neither a second newline nor a space right after a newline is written. Empty
     * text writes nothing, and because callers reset sep anyway, its separator is lost.
     */
    static void show(StringBuilder sb, String t, char sep) {
        if (t == null || t.length() == 0) return;
        if (sb.length() > 0) {
            char last = sb.charAt(sb.length() - 1);
            if (sep == '\n') { if (last != '\n') sb.append('\n'); }
            else if (sep == ' ' && last != ' ' && last != '\n') sb.append(' ');
        }
        sb.append(t);
    }

    /**
     * Fills m from a CMap's bfchar and bfrange sections in the order they appear, taking whichever
     * keyword comes next (11 and 12 are their lengths). Codespace ranges are not read, and later
     * entries replace earlier ones for the same code.
     */
    static void cmap(String s, Map<Integer, String> m) {
        int p = 0;
        while (true) {
            int bf = s.indexOf("beginbfchar", p);
            int rg = s.indexOf("beginbfrange", p);
            if (bf < 0 && rg < 0) return;
            boolean b1 = bf >= 0 && (rg < 0 || bf < rg);
            int a = b1 ? bf + 11 : rg + 12;
            int z = s.indexOf(b1 ? "endbfchar" : "endbfrange", a);
            if (z < 0) z = s.length();
            String body = s.substring(a, z);
            int q = 0;
            while (true) {
                int ls = body.indexOf('<', q); if (ls < 0) break;
                int le = body.indexOf('>', ls); if (le < 0) break;
                int v1 = hex(body.substring(ls + 1, le));
                int after = le + 1;
                if (b1) {
                    int ds = body.indexOf('<', after); if (ds < 0) break;
                    int de = body.indexOf('>', ds); if (de < 0) break;
                    m.put(v1, uni(body.substring(ds + 1, de)));
                    q = de + 1;
                } else {
                    int lv = body.indexOf('<', after); if (lv < 0) break;
                    int le2 = body.indexOf('>', lv); if (le2 < 0) break;
                    int v2 = hex(body.substring(lv + 1, le2));
                    int d = le2 + 1;
                    while (d < body.length() && Character.isWhitespace(body.charAt(d))) d++;
                    // A bracket after the range bounds means one destination string per code,
                    // assigned in order until the array or the range runs out.
                    if (d < body.length() && body.charAt(d) == '[') {
                        // Range mapped through an array of destination strings.
                        int close = body.indexOf(']', d);
                        String arr = body.substring(d + 1, close < 0 ? body.length() : close);
                        int k = 0;
                        for (int x = v1; x <= v2; x++) {
                            int es = arr.indexOf('<', k); if (es < 0) break;
                            int ee = arr.indexOf('>', es); if (ee < 0) break;
                            m.put(x, uni(arr.substring(es + 1, ee)));
                            k = ee + 1;
                        }
                        q = close < 0 ? body.length() : close + 1;
                        continue;
                    }
                    // Otherwise each code gets the start value plus its offset: "<0003> <0005>
                    // <0041>" maps 3, 4 and 5 to A, B and C.
                    int ds = body.indexOf('<', d); if (ds < 0) break;
                    int de2 = body.indexOf('>', ds); if (de2 < 0) break;
                    int v3 = hex(body.substring(ds + 1, de2));
                    // At most 512 codes are taken from one range.
                    for (int x = v1; x <= v2 && x - v1 < 512; x++) m.put(x, uni(hex4(v3 + x - v1)));
                    q = de2 + 1;
                }
            }
            // Continues after the section end; when z was the string length, both searches then
            // fail and the method returns.
            p = z + 1;
        }
    }

    /**
     * Reads UTF-16 code units in groups of four hex digits, skipping zero units; "00410042" gives
     * "AB", and a surrogate pair stays as two chars.
     */
    static String uni(String h) { StringBuilder b = new StringBuilder(); for (int i = 0; i + 4 <= h.length(); i += 4) { int c=hex(h.substring(i,i+4)); if(c!=0) b.append((char)c);} return b.toString(); }

    /** Returns the decoded stream, or null for an unsupported or invalid filter chain. */
    static byte[] decodeFilters(String dict, byte[] raw) {
        // Filter names come from a "[…]" array or a single name and are applied in listed order.
        // Prefix matching accepts names such as "FlateDecode" but not the short forms; decode
        // parameters are not applied.
        List<String> filters = new ArrayList<>();
        int f = dict.indexOf("/Filter");
        if (f >= 0) {
            int a = dict.indexOf('[', f), b = a >= 0 ? dict.indexOf(']', a) : -1;
            if (a >= 0 && b > a) {
                String arr = dict.substring(a + 1, b); int p = 0;
                while ((p = arr.indexOf('/', p)) >= 0) {
                    int q = p + 1; while (q < arr.length() && !Character.isWhitespace(arr.charAt(q)) && "/[]<>".indexOf(arr.charAt(q))<0) q++;
                    filters.add(arr.substring(p + 1, q)); p = q;
                }
            } else {
                // 7 is the length of "/Filter".
                int p = f + 7; while (p < dict.length() && Character.isWhitespace(dict.charAt(p))) p++;
                if (p < dict.length() && dict.charAt(p) == '/') { int q=p+1; while(q<dict.length() && !Character.isWhitespace(dict.charAt(q)) && "/[]<>".indexOf(dict.charAt(q))<0) q++; filters.add(dict.substring(p+1,q)); }
            }
        }
        for (String name : filters) {
            if (name.startsWith("Flate")) raw = inflate(raw);
            else if (name.startsWith("ASCII85")) raw = ascii85(raw);
            else if (name.startsWith("ASCIIHex")) raw = asciiHex(raw);
            else if (name.startsWith("RunLength")) raw = runLength(raw);
            else return null; // DCT, CCITT, JBIG2, etc. are not text streams.
            if (raw == null) return null;
        }
        return raw;
    }

    /**
     * Skips an optional "<~" prefix and stops at '~'. Whitespace is ignored, and 'z' gives four
     * zero bytes only at a group boundary. Any other char outside '!'..'u' returns null. A long
     * holds each five-char group, whose value can exceed 32 bits before the bytes are written
     * big-endian.
     */
    static byte[] ascii85(byte[] src) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(src.length * 5 / 4 + 8);
        int i = 0; if (src.length - 1 > 0 && src[0] == '<' && src[1] == '~') i = 2;
        long tuple = 0; int n = 0;
        while (i < src.length) {
            int c = src[i] & 0xff; if (c=='~') break; i++;
            if (c==' '||c=='\n'||c=='\r'||c=='\t') continue;
            if (c=='z' && n==0) { out.write(0); out.write(0); out.write(0); out.write(0); continue; }
            if (c<'!'||c>'u') return null;
            tuple=tuple*85+(c-'!'); n++;
            if (n==5) { out.write((int)(tuple>>24)); out.write((int)(tuple>>16)&255); out.write((int)(tuple>>8)&255); out.write((int)tuple&255); tuple=0; n=0; }
        }
        // A final group of n chars is padded with 'u' (84) and only n-1 bytes are kept, so two
        // trailing chars give one byte.
        if (n>1) { for(int k=n;k<5;k++) tuple=tuple*85+84; out.write((int)(tuple>>24)); out.write((int)(tuple>>16)&255); out.write((int)(tuple>>8)&255); out.write((int)tuple&255); byte[] all=out.toByteArray(); byte[] trim=new byte[all.length-(5-n)]; System.arraycopy(all,0,trim,0,trim.length); return trim; }
        return out.toByteArray();
    }

    /**
     * Non-hex chars such as whitespace are skipped and '>' ends the data; an odd final digit is
     * padded with zero, so "A" gives 0xA0.
     */
    static byte[] asciiHex(byte[] src) {
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(src.length/2+4); int hi=-1;
        for(byte bt:src){int c=bt&255; if(c=='>')break; int v=c>='0'&&c<='9'?c-'0':c>='a'&&c<='f'?c-'a'+10:c>='A'&&c<='F'?c-'A'+10:-1; if(v<0)continue; if(hi<0)hi=v; else{out.write((hi<<4)|v);hi=-1;}}
        if(hi>=0)out.write(hi<<4); return out.toByteArray();
    }

    /**
     * Length byte c below 128 copies the next c+1 bytes, above 128 repeats the next byte 257-c
     * times (0xFE then 'x' gives "xxx"), and 128 ends the data. Output is checked against
     * MAX_BYTES only between runs.
     */
    static byte[] runLength(byte[] src) {
        java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(src.length*2+8); int i=0;
        while(i<src.length&&out.size()<MAX_BYTES){int c=src[i++]&255; if(c==128)break; if(c<128){for(int k=0;k<=c&&i<src.length;k++)out.write(src[i++]);}else{int v=i<src.length?src[i++]&255:0;for(int k=0;k<257-c;k++)out.write(v);}}
        return out.toByteArray();
    }

    /**
     * Pads to at least four digits so uni() reads the value as one code unit.
     */
    static String hex4(int v) { String h=Integer.toHexString(v); while(h.length()<4)h="0"+h; return h; }

    /**
     * Parses up to the first non-hex char; an empty string gives 0 and "1F" gives 31.
     */
    static int hex(String h) { int v=0; for(int i=0;i<h.length();i++){int d=Character.digit(h.charAt(i),16); if(d<0)break; v=v*16+d;} return v; }

    /**
     * Detects Arabic presentation forms (U+FB50–FDFF and U+FE70–FEFF), which appear in text stored
     * in visual order.
     */
    static boolean visualOrder(String s) { for(int i=0;i<s.length();i++){char c=s.charAt(i); if((c>=0xfb50&&c<=0xfdff)||(c>=0xfe70&&c<=0xfeff)) return true;} return false; }

    /** Reorders text that contains Arabic presentation forms line by line;
     *  other text is returned unchanged. */
    static String logicalize(String s) {
        // Every line, the last included, is rewritten by fixLine() and ends with a newline.
        if (!visualOrder(s)) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int p=0,e;p<=s.length();p=e+1){e=s.indexOf('\n',p); if(e<0)e=s.length(); out.append(fixLine(s.substring(p,e))).append('\n');}
        return out.toString();
    }

    /** Heuristic visual->logical conversion for Arabic RTL PDFs. */
    static String fixLine(String s) {
        // The whole line is reversed char by char before NFKC maps presentation forms to base
        // letters. Reversing first matters because NFKC can expand one ligature into several
        // letters, and those must keep their logical order.
        String rev=Normalizer.normalize(new StringBuilder(s).reverse().toString(),Normalizer.Form.NFKC);
        StringBuilder sb=new StringBuilder(rev.length());
        for(int i=0;i<rev.length();i++){
            char c=rev.charAt(i);
            if(mark(c))continue; // harakat and tatweel are dropped
            // Control chars other than tab are removed.
            if(c<' '&&c!='\t')continue;
            // A run of spaces becomes one space; a single space between two
            // Arabic letters is dropped.
            if(c==' '){
                // j ends on the first char after the space run; "ب ت" joins to "بت", while a run
                // of two or more spaces, or one next to a non-Arabic char, becomes a single space.
                int j=i; while(j<rev.length()&&rev.charAt(j)==' ')j++;
                char a = sb.length()>0 ? sb.charAt(sb.length()-1) : 0;
                char b = j<rev.length() ? rev.charAt(j) : 0;
                if(j-i>1||!arabicLetter(a)||!arabicLetter(b)) sb.append(' ');
                i=j-1;
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * Tests for the Arabic, Arabic Supplement and Arabic Extended-A blocks, which also hold marks
     * and Arabic digits.
     */
    static boolean arabicLetter(char c){return (c>='\u0600'&&c<='\u06ff')||(c>='\u0750'&&c<='\u077f')||(c>='\u08a0'&&c<='\u08ff');}
    /**
     * Harakat, superscript alef, Quranic annotation marks and tatweel.
     */
    static boolean mark(char c){return (c>='\u064b'&&c<='\u065f')||c=='\u0670'||(c>='\u06d6'&&c<='\u06ed')||c=='\u0640';}

    /**
     * dict holds the text before "stream", or the whole body; stream holds decoded bytes, raw
     * bytes if decoding failed, or null.
     */
    static final class Obj { int num; String dict = ""; byte[] stream; }
    /**
     * uni maps character codes to Unicode strings; twoByte selects 16-bit codes in decode() and
     * decodeHex().
     */
    static final class Font { Map<Integer,String> uni = new HashMap<>(); boolean twoByte; }

    /**
     * Fonts are cached by object number, so each is parsed once per document. A composite (Type0)
     * font is two-byte; otherwise any CMap code above 255 makes the whole font two-byte.
     */
    static void font(Map<Integer, Obj> objs, Obj obj, Map<Integer, Font> cache) {
        if(cache.containsKey(obj.num))return;
        Font font=new Font();
        int r;
        if((r=ref(obj.dict,"/ToUnicode"))>0) {
            byte[] stream=streamOf(objs,r);
            if(stream!=null) cmap(new String(stream,StandardCharsets.ISO_8859_1), font.uni);
        }
        font.twoByte=obj.dict.contains("/Type0");
        for(Integer code:font.uni.keySet())if(code>255){font.twoByte=true;break;}
        cache.put(obj.num, font);
    }

}
