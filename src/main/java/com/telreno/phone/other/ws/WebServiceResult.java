/*
 * Immutable holder for one web-service reply: a numeric return code, its message and an error
 * flag, all fixed by the constructor and only read through getters.
 */
package com.telreno.phone.other.ws;

public class WebServiceResult {
    private int returnCode;

    private String returnMessage;

    private boolean hasError;

    public WebServiceResult(int returnCode, String returnMessage, boolean hasError) {
        this.returnCode = returnCode;
        this.returnMessage = returnMessage;
        this.hasError = hasError;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public boolean hasError() {
        return hasError;
    }
}
