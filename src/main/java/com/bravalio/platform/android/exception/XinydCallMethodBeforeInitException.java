package com.bravalio.platform.android.exception;

/**
 * Thrown by the Xinyd methods that need the settings of Xinyd.init when init has not run yet.
 */
public class XinydCallMethodBeforeInitException extends Exception {
    public XinydCallMethodBeforeInitException() {
        super("Xinyd.init must be called first");
    }
}
