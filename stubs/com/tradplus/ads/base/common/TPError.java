// Stand-in for the TradPlus host SDK's error: a general message, with the network's code and message when known.
package com.tradplus.ads.base.common;

public class TPError {

    private final String msg;
    private String errorCode;
    private String errorMessage;

    public TPError(String msg) {
        this.msg = msg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return msg + " [" + errorCode + "] " + errorMessage;
    }
}
