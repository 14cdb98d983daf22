// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.vision.digitalink.recognition;

/** Width and height of the writing area. */
public class WritingArea {
    final float width, height;
    public WritingArea(float width, float height) { this.width = width; this.height = height; }
}
