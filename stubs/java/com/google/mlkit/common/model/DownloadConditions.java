/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.common.model;

public class DownloadConditions {
    public static class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
