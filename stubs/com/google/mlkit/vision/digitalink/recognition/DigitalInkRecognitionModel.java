// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.model.RemoteModel;

/** The downloadable model of one language. */
public class DigitalInkRecognitionModel extends RemoteModel {
    private final DigitalInkRecognitionModelIdentifier id;
    private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier id) { this.id = id; }

    @Override public String getModelName() { return id.tag; }

    public static Builder builder(DigitalInkRecognitionModelIdentifier id) { return new Builder(id); }

    public static class Builder {
        private final DigitalInkRecognitionModelIdentifier id;
        Builder(DigitalInkRecognitionModelIdentifier id) { this.id = id; }
        public DigitalInkRecognitionModel build() { return new DigitalInkRecognitionModel(id); }
    }
}
