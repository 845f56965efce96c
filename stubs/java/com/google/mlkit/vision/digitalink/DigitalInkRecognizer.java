/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * No handwriting model can be had here: the candidates describe the ink itself, its stroke count
 * and its point count; an empty ink gives no candidate.
 */
public class DigitalInkRecognizer {
    private final DigitalInkRecognitionModel model;
    private boolean closed;

    DigitalInkRecognizer(DigitalInkRecognitionModel model) {
        this.model = model;
    }

    public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("recognizer closed"));
        }
        List<RecognitionCandidate> candidates = new ArrayList<>();
        int points = 0;
        for (Ink.Stroke stroke : ink.getStrokes()) {
            points += stroke.getPoints().size();
        }
        if (!ink.getStrokes().isEmpty()) {
            candidates.add(new RecognitionCandidate("strokes:" + ink.getStrokes().size()));
            candidates.add(new RecognitionCandidate("points:" + points));
        }
        return Tasks.forResult(new RecognitionResult(candidates));
    }

    public void close() {
        closed = true;
    }
}
