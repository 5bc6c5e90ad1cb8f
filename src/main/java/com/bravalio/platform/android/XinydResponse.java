/*
 * Holds a success flag and message fixed at construction; a successful login passes true and the
 * platform's error_msg.
 */
package com.bravalio.platform.android;

public class XinydResponse {
    private final boolean success;
    private final String msg;

    public XinydResponse(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
