// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

/** A recognition language, by its BCP 47 tag. */
public class DigitalInkRecognitionModelIdentifier {
    final String tag;
    private DigitalInkRecognitionModelIdentifier(String tag) { this.tag = tag; }

    /** Null for an empty tag, as for a language with no model. */
    public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String tag) {
        return tag == null || tag.isEmpty() ? null : new DigitalInkRecognitionModelIdentifier(tag);
    }
}
