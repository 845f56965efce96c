/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

public class WritingArea {
    public WritingArea(float width, float height) {
    }
}
