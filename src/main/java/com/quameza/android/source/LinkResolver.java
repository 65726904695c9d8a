/*
 * Turns user-entered link text into a ResolvedSource for downloading.
 */
package com.quameza.android.source;

public interface LinkResolver {
    ResolvedSource resolve(String input);
}
