// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.common;

import java.util.List;

/** The readings of one ink, best first. */
public class RecognitionResult {
    private final List<RecognitionCandidate> candidates;
    public RecognitionResult(List<RecognitionCandidate> candidates) { this.candidates = candidates; }
    public List<RecognitionCandidate> getCandidates() { return candidates; }
}
