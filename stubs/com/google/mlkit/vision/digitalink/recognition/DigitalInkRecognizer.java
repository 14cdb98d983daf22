// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;

import java.util.ArrayList;

/** No recognition model exists here: every ink reads as a result with no candidates. */
public class DigitalInkRecognizer {
    final DigitalInkRecognizerOptions options;
    DigitalInkRecognizer(DigitalInkRecognizerOptions options) { this.options = options; }

    public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
        return Tasks.forResult(new RecognitionResult(new ArrayList<RecognitionCandidate>()));
    }
}
