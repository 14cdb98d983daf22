// Stand-in for ML Kit digital ink, which no registry here serves: only what InkReader calls.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/** Remembers, for this process, which models have been downloaded. */
public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();
    private final Set<String> downloaded = new HashSet<>();

    public static RemoteModelManager getInstance() { return INSTANCE; }

    public synchronized Task<Boolean> isModelDownloaded(RemoteModel m) {
        return Tasks.forResult(downloaded.contains(m.getModelName()));
    }

    public synchronized Task<Void> download(RemoteModel m, DownloadConditions c) {
        downloaded.add(m.getModelName());
        return Tasks.forResult(null);
    }
}
