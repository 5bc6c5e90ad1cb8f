package com.bravalio.platform.android.exception;

/**
 * A login that could not reach the platform or could not read its answer.
 */
public class XinydLoginException extends Exception {
    public XinydLoginException(String message) {
        super(message);
    }
}
