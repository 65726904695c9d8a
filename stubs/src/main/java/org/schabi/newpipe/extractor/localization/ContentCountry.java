// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.localization;

public final class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }
}
