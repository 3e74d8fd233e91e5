package com.torlaren.hzt.yuan.exception;

/**
 * A failed call: the HTTP or server error code and the server's message.
 */
public class HztException extends Exception {
    private final int code;
    private final String vellaMessage;

    public HztException(int code, String vellaMessage) {
        super(code + ": " + vellaMessage);
        this.code = code;
        this.vellaMessage = vellaMessage;
    }

    public int getCode() {
        return code;
    }

    public String getVellaMessage() {
        return vellaMessage;
    }
}
