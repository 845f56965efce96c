/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.common.model;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModelIdentifier;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** A model is downloaded when its folder exists under files/mlkit_digital_ink_recognition. */
public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    static File modelsDir() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "mlkit_digital_ink_recognition");
    }

    private static File folder(DigitalInkRecognitionModel model) {
        return new File(modelsDir(), model.getModelIdentifier().getLanguageTag());
    }

    @SuppressWarnings("unchecked")
    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<>();
        File[] dirs = modelsDir().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                try {
                    DigitalInkRecognitionModelIdentifier id = DigitalInkRecognitionModelIdentifier.fromLanguageTag(dir.getName());
                    if (id != null) models.add((T) DigitalInkRecognitionModel.builder(id).build());
                } catch (Exception ignored) {
                }
            }
        }
        return Tasks.forResult(models);
    }

    /**
     * Unlike ML Kit, which fetches the model over the network under the given conditions, this
     * stub ignores the conditions and only creates the model's folder.
     */
    public Task<Void> download(DigitalInkRecognitionModel model, DownloadConditions conditions) {
        File dir = folder(model);
        if (dir.isDirectory() || dir.mkdirs()) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new java.io.IOException("cannot create " + dir));
    }

    public Task<Boolean> isModelDownloaded(DigitalInkRecognitionModel model) {
        return Tasks.forResult(folder(model).isDirectory());
    }
}
