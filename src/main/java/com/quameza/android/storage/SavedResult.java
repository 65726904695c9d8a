package com.quameza.android.storage;

import android.net.Uri;

/**
 * The MediaStore entry that ResultStorage.saveToMovies wrote, with the file name it was given.
 */
public final class SavedResult {
    private final Uri uri;
    private final String displayName;

    public SavedResult(Uri uri, String displayName) {
        this.uri = uri;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
