// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/**
 * Holds the Downloader that StreamInfo.getInfo fetches through.
 */
public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader downloader, Localization localization, ContentCountry contentCountry) {
        NewPipe.downloader = downloader;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
