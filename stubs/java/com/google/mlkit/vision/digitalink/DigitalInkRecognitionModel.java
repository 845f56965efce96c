/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

import java.util.Objects;

public class DigitalInkRecognitionModel {
    private final DigitalInkRecognitionModelIdentifier id;

    private DigitalInkRecognitionModel(DigitalInkRecognitionModelIdentifier id) {
        this.id = Objects.requireNonNull(id);
    }

    public static Builder builder(DigitalInkRecognitionModelIdentifier id) {
        return new Builder(id);
    }

    public DigitalInkRecognitionModelIdentifier getModelIdentifier() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DigitalInkRecognitionModel && ((DigitalInkRecognitionModel) o).id.getLanguageTag().equals(id.getLanguageTag());
    }

    @Override
    public int hashCode() {
        return id.getLanguageTag().hashCode();
    }

    public static class Builder {
        private final DigitalInkRecognitionModelIdentifier id;

        Builder(DigitalInkRecognitionModelIdentifier id) {
            this.id = id;
        }

        public DigitalInkRecognitionModel build() {
            return new DigitalInkRecognitionModel(id);
        }
    }
}
