/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

public class RecognitionContext {
    private RecognitionContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPreContext(String preContext) {
            return this;
        }

        public Builder setWritingArea(WritingArea area) {
            return this;
        }

        public RecognitionContext build() {
            return new RecognitionContext();
        }
    }
}
