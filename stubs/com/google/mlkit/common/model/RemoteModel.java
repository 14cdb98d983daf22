// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.common.model;

/** A model that is fetched before use. */
public abstract class RemoteModel {
    /** The key the model manager remembers a download under. */
    public abstract String getModelName();
}
