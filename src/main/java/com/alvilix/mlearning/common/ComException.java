package com.alvilix.mlearning.common;

/**
 * An error of the app's own jobs (downloads, documents): a category, a code within it and a message.
 */
public class ComException extends Exception {

    public int category;
    public int code;

    public ComException(int category, int code, String message) {
        super(message);
        this.category = category;
        this.code = code;
    }
}
