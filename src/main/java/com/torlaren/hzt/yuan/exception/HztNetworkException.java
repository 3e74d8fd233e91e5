package com.torlaren.hzt.yuan.exception;

import java.io.IOException;

/**
 * No connection to the server; the code lies in 10000..19999 and there is no server message.
 */
public class HztNetworkException extends HztException {
    public static final int CODE_NO_CONNECTION = 10000;

    public HztNetworkException(IOException cause) {
        super(CODE_NO_CONNECTION, null);
        initCause(cause);
    }
}
