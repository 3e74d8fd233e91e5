package com.torlaren.hzt.yuan.exception;

/**
 * No connection to the server; the code lies in 10000..19999.
 */
public class HztNetworkException extends HztException {
    public static final int CODE_NO_CONNECTION = 10000;

    public HztNetworkException(String message) {
        super(CODE_NO_CONNECTION, message);
    }
}
