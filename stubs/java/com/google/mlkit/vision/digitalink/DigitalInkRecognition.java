/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

public class DigitalInkRecognition {
    public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
        return new DigitalInkRecognizer(options.model);
    }
}
