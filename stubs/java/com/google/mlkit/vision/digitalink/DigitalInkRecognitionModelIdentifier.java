/* Stand-in (stubs/) for the ML Kit digital-ink API, which no registry here serves: called members only. */
package com.google.mlkit.vision.digitalink;

import com.google.mlkit.common.MlKitException;

import java.util.Arrays;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

public class DigitalInkRecognitionModelIdentifier {
    private static final List<String> KNOWN = Arrays.asList("en-US", "en-GB", "zh-Hani", "zh-Hani-CN", "ja", "ko", "de-DE", "fr-FR", "es-ES");
    private final String tag;

    private DigitalInkRecognitionModelIdentifier(String tag) {
        this.tag = tag;
    }

    /** Throws for a tag that does not parse; gives null for a well-formed tag with no model. */
    public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String tag) throws MlKitException {
        try {
            new Locale.Builder().setLanguageTag(tag);
        } catch (IllformedLocaleException | NullPointerException e) {
            throw new MlKitException("bad language tag: " + tag, MlKitException.INVALID_ARGUMENT);
        }
        return KNOWN.contains(tag) ? new DigitalInkRecognitionModelIdentifier(tag) : null;
    }

    public String getLanguageTag() {
        return tag;
    }
}
