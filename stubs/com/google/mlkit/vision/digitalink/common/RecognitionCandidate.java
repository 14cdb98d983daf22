// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.common;

/** One reading of the ink. */
public class RecognitionCandidate {
    private final String text;
    public RecognitionCandidate(String text) { this.text = text; }
    public String getText() { return text; }
}
