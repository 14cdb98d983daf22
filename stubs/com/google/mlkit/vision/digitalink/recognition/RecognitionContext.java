// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

/** The text before the ink and the size of the area it was written in. */
public class RecognitionContext {
    final String preContext;
    final WritingArea area;
    private RecognitionContext(String preContext, WritingArea area) { this.preContext = preContext; this.area = area; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String preContext = "";
        private WritingArea area;
        public Builder setPreContext(String s) { preContext = s; return this; }
        public Builder setWritingArea(WritingArea w) { area = w; return this; }
        public RecognitionContext build() { return new RecognitionContext(preContext, area); }
    }
}
