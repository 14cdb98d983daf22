/*
 * Turns handwritten strokes into text with ML Kit Digital Ink, using the Arabic model. prepare
 * must succeed first: it checks whether the model is downloaded and downloads it if not, then
 * build creates the shared recognizer and sets ready. Every failure goes through fail, which
 * stores a user-facing message in problem. readPage groups strokes into rows with lines, and next
 * recognizes the rows one at a time, each completion starting the next row. All state is static,
 * so there is one recognizer per process, and results arrive asynchronously through the callback.
 */
package com.zalvarex.notes;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.recognition.Ink;
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext;
import com.google.mlkit.vision.digitalink.recognition.WritingArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * يحوّل خطوط الحبر إلى نص عن طريق محرك الكتابة الرقمية من جوجل (Digital Ink)،
 * بعد تنزيل النموذج العربي.
 *
 * كل سطر بيتقري لوحده، مع آخر ٢٠ حرف من النص اللي اتقرا قبله كسياق.
 */
final class InkReader {

    /**
     * Null until build succeeds, which is why readPage checks it alongside ready.
     */
    private static DigitalInkRecognizer recognizer;
    static volatile boolean ready = false;
    public static volatile String problem = "لم يُجرّب بعد";
    /**
     * Stops prepare from starting a second check or download while one is in flight; build and
     * fail both clear it so a later prepare can retry.
     */
    private static boolean busy = false;

    private InkReader() {}

    /**
     * Picks one of two messages by searching the error text; String.valueOf turns a null message
     * into "null", so contains never throws.
     */
    private static String friendly(Throwable t) {
        String m = String.valueOf(t.getMessage());
        if (m.contains("Play") || m.contains("service")) return "جهازك بلا خدمات جوجل بلاي";
        return "تعذر تجهيز نموذج الخط";
    }

    /**
     * Clears both flags, so after any failure prepare starts over from the download check.
     */
    public static void fail(String message) {
        ready = false;
        busy = false;
        problem = message;
    }

    public static void build(DigitalInkRecognitionModel model, Runnable onReady) {
        try {
            recognizer = DigitalInkRecognition.getClient(
                    DigitalInkRecognizerOptions.builder(model).build());
            ready = true;
            problem = "";
            busy = false;
            // onReady runs only after ready is set, so it can call readPage straight away.
            if (onReady != null) onReady.run();
        } catch (Throwable t) {
            fail(friendly(t));
        }
    }

    /**
     * نجهّز الموديل العربي مرة واحدة: لو متنزل بنجهّز، لو لأ بننزّله الأول.
     * onReady بيتنفذ بعد ما يبقى جاهز.
     */
    public static void prepare(Context ctx, Runnable onReady) {
        // Once built, onReady runs at once; while a preparation is in flight, a second caller
        // returns and its onReady is never run.
        if (ready) { if (onReady != null) onReady.run(); return; }
        if (busy) return;
        busy = true;
        try {
            final DigitalInkRecognitionModelIdentifier lang =
                    DigitalInkRecognitionModelIdentifier.fromLanguageTag("ar");
            // A null identifier is reported as unsupported Arabic instead of continuing to build a
            // model.
            if (lang == null) {
                fail("اللغة العربية غير مدعومة في هذا الإصدار");
                return;
            }
            final DigitalInkRecognitionModel model = DigitalInkRecognitionModel.builder(lang).build();
            final RemoteModelManager mgr = RemoteModelManager.getInstance();
            mgr.isModelDownloaded(model).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) { fail(reason(task)); return; }
                // Boolean.TRUE.equals treats a null result as not downloaded, which leads to a
                // download.
                if (Boolean.TRUE.equals(task.getResult())) {
                    build(model, onReady);
                } else {
                    // Default DownloadConditions set no Wi-Fi or charging requirement for the
                    // download.
                    mgr.download(model, new DownloadConditions.Builder().build())
                            .addOnCompleteListener(t2 -> {
                                if (!t2.isSuccessful()) fail(reason(t2));
                                else build(model, onReady);
                            });
                }
            });
        } catch (Throwable t) {
            fail(friendly(t));
        }
    }

    /**
     * يقرأ الصفحة كلها: يقسمها لأسطر حسب مكان الخطوط عمودياً، وجوا كل سطر
     * بيرتب الخطوط من اليمين لليسار.
     */
    public static void readPage(List<Item> all, HandwritingText.Cb callback) {
        // Without a recognizer the callback gets empty text and the stored problem message.
        if (!ready || recognizer == null) { callback.done("", problem); return; }
        try {
            List<List<Item>> rows = lines(all);
            if (rows.isEmpty()) { callback.done("", ""); return; }
            next(rows, 0, "", callback);
        } catch (Throwable e) { callback.done("", friendly(e)); }
    }

    /** أعلى نقطة في الخط (أصغر y). */
    private static float top(Item it) {
        float t = Float.MAX_VALUE;
        for (int j = 0; j < it.pointCount; j++) if (it.ys[j] < t) t = it.ys[j];
        return t;
    }

    /**
     * يقسم الخطوط لأسطر بالتداخل العمودي: الخط بينضم للسطر اللي نطاقه العمودي
     * متداخل معاه أكتر من نص النطاق الأصغر فيهم (والأكبر تداخلاً لو أكتر من سطر)،
     * ولو مفيش بيبدأ سطر جديد.
     */
    static List<List<Item>> lines(List<Item> all) {
        List<Item> strokes = new ArrayList<>();
        // Only pen items with at least two points are used; sorting by top edge builds rows
        // from top to bottom.
        for (Item it : all) if (it.type == Item.PEN && it.pointCount >= 2) strokes.add(it);
        Collections.sort(strokes, new Comparator<Item>() {
            public int compare(Item p, Item q) { return Float.compare(top(p), top(q)); }
        });
        List<List<Item>> lines = new ArrayList<>();
        List<float[]> extents = new ArrayList<>();
        for (Item it : strokes) {
            float tmin = Float.MAX_VALUE, tmax = -Float.MAX_VALUE;
            for (int p = 0; p < it.pointCount; p++) {
                if (it.ys[p] < tmin) tmin = it.ys[p];
                if (it.ys[p] > tmax) tmax = it.ys[p];
            }
            int best = -1;
            float bestOv = 0f;
            for (int i = 0; i < lines.size(); i++) {
                float[] e = extents.get(i);
                // Example: a stroke spanning y 100–140 against a row at 90–130 overlaps by 30. The
                // smaller height is 40, and 30 > 20, so it joins that row, which widens to 90–140.
                float ov = Math.min(tmax, e[1]) - Math.max(tmin, e[0]);
                float denom = Math.min(tmax - tmin, e[1] - e[0]);
                // Avoids a zero threshold when either height is zero; the bar becomes an overlap
                // of 0.5 units.
                if (denom <= 0) denom = 1f;
                if (ov > 0.5f * denom && ov > bestOv) { bestOv = ov; best = i; }
            }
            if (best < 0) {
                lines.add(new ArrayList<>());
                extents.add(new float[]{tmin, tmax});
                best = lines.size() - 1;
            } else {
                // Widening the row's extent lets later strokes match its full span, so a row only
                // ever grows.
                float[] e = extents.get(best);
                e[0] = Math.min(e[0], tmin);
                e[1] = Math.max(e[1], tmax);
            }
            lines.get(best).add(it);
        }
        return lines;
    }

    private static float centreX(Item it) {
        float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
        for (int p = 0; p < it.pointCount; p++) {
            float x = it.xs[p];
            if (x < mn) mn = x;
            if (x > mx) mx = x;
        }
        return (mn + mx) / 2f;
    }

    /** الخطوط بتترتب من اليمين لليسار، وكل نقطة بتاخد وقت مصطنع بفرق 10 مللي ثانية. */
    private static Ink inkOf(List<Item> strokes) {
        // Sorts a copy so the caller's row keeps its order; compare(q, p) orders by descending
        // horizontal centre, so the rightmost stroke comes first.
        List<Item> s = new ArrayList<>(strokes);
        Collections.sort(s, new Comparator<Item>() {
            public int compare(Item p, Item q) { return Float.compare(centreX(q), centreX(p)); }
        });
        Ink.Builder b = Ink.builder();
        // Time keeps rising across strokes, so the recognizer sees one continuous writing order.
        // Example: a 3-point stroke then a 2-point one get times 0, 10, 20 and 30, 40.
        long t = 0;
        for (Item it : s) {
            Ink.Stroke.Builder sb = Ink.Stroke.builder();
            for (int p = 0; p < it.pointCount; p++) {
                sb.addPoint(Ink.Point.create(it.xs[p], it.ys[p], t));
                t += 10;
            }
            b.addStroke(sb.build());
        }
        return b.build();
    }

    /** يقرا السطر رقم i، ويكمل على اللي بعده لما النتيجة توصل. */
    private static void next(List<List<Item>> lines, int i, String acc, HandwritingText.Cb cb) {
        // Past the last row, the gathered text is delivered with an empty error.
        if (i >= lines.size()) { cb.done(acc.trim(), ""); return; }
        try {
            List<Item> interpreted = lines.get(i);
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE,
                  maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (Item it : interpreted) for (int p = 0; p < it.pointCount; p++) {
                float x = it.xs[p], y = it.ys[p];
                if (x < minX) minX = x; if (x > maxX) maxX = x;
                if (y < minY) minY = y; if (y > maxY) maxY = y;
            }
            // Example: with 25 characters read so far, the pre-context is the last 20, from index
            // 5.
            String pre = acc.length() > 20 ? acc.substring(acc.length() - 20) : acc;
            RecognitionContext ctx = RecognitionContext.builder()
                    .setPreContext(pre)
                    .setWritingArea(new WritingArea(Math.max(1f, maxX - minX), Math.max(1f, maxY - minY)))
                    .build();
            recognizer.recognize(inkOf(interpreted), ctx)
                    .addOnCompleteListener(new OnCompleteListener<RecognitionResult>() {
                public void onComplete(Task<RecognitionResult> t) {
                    // On failure, the text read from earlier rows is still delivered together with
                    // the reason.
                    if (!t.isSuccessful()) { cb.done(acc.trim(), reason(t)); return; }
                    List<RecognitionCandidate> c = t.getResult().getCandidates();
                    // Takes the top candidate; an empty candidate list adds nothing, and trim
                    // drops the extra space.
                    String w = c.isEmpty() ? "" : String.valueOf(c.get(0).getText());
                    next(lines, i + 1, (acc + " " + w).trim(), cb);
                }
            });
        } catch (Throwable e) { cb.done(acc.trim(), friendly(e)); }
    }

    public static boolean ready() { return ready; }

    /**
     * بيحوّل سبب فشل المهمة لرسالة للمستخدم، وبيفرّق بين: الإنترنت، تحميل ناقص،
     * جهاز من غير خدمات جوجل بلاي، وخطأ عام.
     */
    public static String reason(Task task) {
        // Classifies by substrings of the exception message, checking network first, so a network
        // download error reports the internet message; "ownload" matches both "Download" and
        // "download".
        Exception e = task.getException();
        String m = (e == null) ? "" : String.valueOf(e.getMessage());
        if (m.contains("network") || m.contains("NETWORK") || m.contains("connection"))
            return "مفيش إنترنت لتحميل نموذج الخط";
        if (m.contains("ownload")) return "تحميل نموذج الخط لم يكتمل";
        if (m.contains("Play") || m.contains("service"))
            return "جهازك بلا خدمات جوجل بلاي";
        return "تعذر تجهيز نموذج الخط";
    }
}
