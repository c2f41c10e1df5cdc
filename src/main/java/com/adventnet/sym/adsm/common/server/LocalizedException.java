package com.adventnet.sym.adsm.common.server;

/** An error whose message is a bundle key, or a text already localised. */
public class LocalizedException extends Exception {

    /**
     * The message is kept as given: either a bundle key or already-localised text.
     */
    public LocalizedException(String keyOrText) {
        super(keyOrText);
    }
}
