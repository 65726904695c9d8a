// Replacement for NewPipe Extractor (not served on Maven Central): only the members this app calls.
package org.schabi.newpipe.extractor.exceptions;

/**
 * A Downloader may throw this when the site asks for a captcha.
 */
public class ReCaptchaException extends Exception {
}
